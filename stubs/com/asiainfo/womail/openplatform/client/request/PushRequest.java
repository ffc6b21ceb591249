package com.asiainfo.womail.openplatform.client.request;

/** Stand-in for the requests of the mail platform's push calls (see WoMailOPSDK). */
public class PushRequest {

	/** One mail and SMS task for one recipient, by the platform's template ids. */
	public static class SendNcEmailAndSmsTask {
		private String appId;
		private String emailTemplateId;
		private String smsTemplateId;
		private String recipient;
		private String emailTemplateContext;
		private String smsTemplateContext;

		public String getAppId() {
			return appId;
		}

		public SendNcEmailAndSmsTask setAppId(String appId) {
			this.appId = appId;
			return this;
		}

		public String getEmailTemplateId() {
			return emailTemplateId;
		}

		public SendNcEmailAndSmsTask setEmailTemplateId(String emailTemplateId) {
			this.emailTemplateId = emailTemplateId;
			return this;
		}

		public String getSmsTemplateId() {
			return smsTemplateId;
		}

		public SendNcEmailAndSmsTask setSmsTemplateId(String smsTemplateId) {
			this.smsTemplateId = smsTemplateId;
			return this;
		}

		public String getRecipient() {
			return recipient;
		}

		public SendNcEmailAndSmsTask setRecipient(String recipient) {
			this.recipient = recipient;
			return this;
		}

		public String getEmailTemplateContext() {
			return emailTemplateContext;
		}

		public SendNcEmailAndSmsTask setEmailTemplateContext(String emailTemplateContext) {
			this.emailTemplateContext = emailTemplateContext;
			return this;
		}

		public String getSmsTemplateContext() {
			return smsTemplateContext;
		}

		public SendNcEmailAndSmsTask setSmsTemplateContext(String smsTemplateContext) {
			this.smsTemplateContext = smsTemplateContext;
			return this;
		}
	}
}
