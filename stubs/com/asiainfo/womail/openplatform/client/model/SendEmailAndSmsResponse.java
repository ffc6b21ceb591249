package com.asiainfo.womail.openplatform.client.model;

/** Stand-in for the answer of the mail platform's sendNcEmailAndSmsTask (see WoMailOPSDK): the ids of the tasks made. */
public class SendEmailAndSmsResponse {
	private String emailTaskId;
	private String smsTaskId;
	private String smsSequenceId;

	public String getEmailTaskId() {
		return emailTaskId;
	}

	public void setEmailTaskId(String emailTaskId) {
		this.emailTaskId = emailTaskId;
	}

	public String getSmsTaskId() {
		return smsTaskId;
	}

	public void setSmsTaskId(String smsTaskId) {
		this.smsTaskId = smsTaskId;
	}

	public String getSmsSequenceId() {
		return smsSequenceId;
	}

	public void setSmsSequenceId(String smsSequenceId) {
		this.smsSequenceId = smsSequenceId;
	}
}
