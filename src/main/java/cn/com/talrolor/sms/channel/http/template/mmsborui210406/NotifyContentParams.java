/*
 * Holds the content of a template upload: a subject, a signature and the ordered list of parts.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210406;

import java.util.List;

/** The content of a template upload: subject, signature and the parts. */
public class NotifyContentParams {
	private String subject;
	private String signature;
	/**
	 * Each Body is one part. Its bodyType tells whether body holds the text itself or an address.
	 */
	private List<Body> mmsbody;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public List<Body> getMmsbody() {
		return mmsbody;
	}

	public void setMmsbody(List<Body> mmsbody) {
		this.mmsbody = mmsbody;
	}

	/** One part: type (text, image, video), extType (file extension), bodyType (1 text, 0 URL) and body. */
	public static class Body {
		private String type;
		private String extType;
		/**
		 * Kept as text, so the values are the strings "1" and "0".
		 */
		private String bodyType;
		private String body;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getExtType() {
			return extType;
		}

		public void setExtType(String extType) {
			this.extType = extType;
		}

		public String getBodyType() {
			return bodyType;
		}

		public void setBodyType(String bodyType) {
			this.bodyType = bodyType;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}
	}
}
