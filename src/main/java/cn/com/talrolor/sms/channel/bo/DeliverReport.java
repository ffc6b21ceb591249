/*
 * Immutable value: the constructor sets every field, and the class has getters only.
 */
package cn.com.talrolor.sms.channel.bo;

/**
 * A delivery report of one message part: result 0 for delivered, desc the provider's status
 * (DELIVRD when delivered), reportTime as the provider gave it.
 */
public class DeliverReport {
	/**
	 * A long result, unlike the String result that SendRequest carries.
	 */
	private long result;
	private String mdn;
	private String callMdn;
	private String msgId;
	private String desc;
	/**
	 * Kept as a string in the provider's own format; it is not parsed here.
	 */
	private String reportTime;

	public DeliverReport(long result, String mdn, String callMdn, String msgId, String desc, String reportTime) {
		this.result = result;
		this.mdn = mdn;
		this.callMdn = callMdn;
		this.msgId = msgId;
		this.desc = desc;
		this.reportTime = reportTime;
	}

	public long getResult() {
		return result;
	}

	public String getMdn() {
		return mdn;
	}

	public String getCallMdn() {
		return callMdn;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getDesc() {
		return desc;
	}

	public String getReportTime() {
		return reportTime;
	}
}
