package com.mascloud.model;

/** Stand-in for the cloud MAS SDK's uplink message (see com.mascloud.sdkclient.Client): one message of getMO. */
public class MoModel {
	private String mobile;
	private String smsContent;
	private String sendTime;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getSmsContent() {
		return smsContent;
	}

	public void setSmsContent(String smsContent) {
		this.smsContent = smsContent;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
}
