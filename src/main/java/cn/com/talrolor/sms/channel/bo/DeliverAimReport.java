/*
 * Mutable fastjson bean; LogParser.writerReportAim serializes it with fastjson and sends it on the
 * sms_report_aim topic.
 */
package cn.com.talrolor.sms.channel.bo;

/**
 * A smart-message (Aim) delivery report: which message, when it was shown (countime, epoch seconds),
 * through which phone maker's template, and the error code of a failure. It travels as fastjson JSON.
 */
public class DeliverAimReport {
	private String msgId;
	/**
	 * A primitive long, so a report whose JSON lacks countime reads back as 0 rather than null.
	 */
	private long countime;
	private String factoryType;
	private String tplId;
	private String factoryTplId;
	private String aimUrl;
	private String channelId;
	private String msgType;
	private String custId;
	/**
	 * Only a failure carries one; every String field is null when it is absent from the JSON.
	 */
	private String errorCode;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public long getCountime() {
		return countime;
	}

	public void setCountime(long countime) {
		this.countime = countime;
	}

	public String getFactoryType() {
		return factoryType;
	}

	public void setFactoryType(String factoryType) {
		this.factoryType = factoryType;
	}

	public String getTplId() {
		return tplId;
	}

	public void setTplId(String tplId) {
		this.tplId = tplId;
	}

	public String getFactoryTplId() {
		return factoryTplId;
	}

	public void setFactoryTplId(String factoryTplId) {
		this.factoryTplId = factoryTplId;
	}

	public String getAimUrl() {
		return aimUrl;
	}

	public void setAimUrl(String aimUrl) {
		this.aimUrl = aimUrl;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getCustId() {
		return custId;
	}

	public void setCustId(String custId) {
		this.custId = custId;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
