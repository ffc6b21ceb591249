/*
 * The template upload request. Its content field holds the NotifyContentParams as JSON text, and
 * ts and sign come from the base class.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210406;

/** Request body of a template upload: its name, channel, audit notice address and content (JSON). */
public class NotifyParams extends BaseRequestParams {
	private String name;
	private String channel;
	private String notifyUrl;
	/**
	 * A JSON string, not an object, so the content travels as a single text field.
	 */
	private String content;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
