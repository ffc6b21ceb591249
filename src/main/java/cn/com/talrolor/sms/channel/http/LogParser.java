/*
 * Base class of pushed receivers. ChannelServer gets one per channel and class from
 * ConnectFactory, which sets channelId and param through init. A connection can set them itself
 * through setChannelId. parseMsg receives each HTTP request as JSON, and templates usually answer
 * it through the writer methods here. Most of those go through RecordWriter to the topic they
 * name; writerReportAim sends straight to the MQ.
 */
package cn.com.talrolor.sms.channel.http;

import cn.com.talrolor.sms.channel.bo.DeliverAimReport;
import cn.com.talrolor.sms.channel.mq.MQFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A pushed receiver: the HTTP receiver hands each request to /channelId/ClassName to parseMsg as one
 * JSON object (each query and form parameter as a string field, the raw body as "body").
 */
public abstract class LogParser {
	/**
	 * Null when setChannelId was given a null or empty param.
	 */
	protected JSONObject param;
	protected String channelId;

	public abstract void parseMsg(String msg);

	public String getChannelId() {
		return channelId;
	}

	/**
	 * Package-private; ConnectFactory calls it right after construction.
	 */
	void init(String channelId, JSONObject param) {
		this.channelId = channelId;
		this.param = param;
	}

	/** For a parser that a connection keeps for itself: its channel and param (JSON, none when empty). */
	public void setChannelId(String channelId, String param) {
		// ("ch1", "{\"a\":1}") gives param {"a":1}; ("ch1", "") gives a null param.
		init(channelId, param == null || "".equals(param) ? null : JSONObject.parseObject(param));
	}

	public void writerReport(String result, String desc, String msgId, String mdn, String reportTime) {
		RecordWriter.writerReport(channelId, param, result, desc, msgId, mdn, reportTime);
	}

	public void writerReply(String mdn, String content, String callMdn, String replyTime, boolean isMMS) {
		RecordWriter.writerReply(channelId, param, mdn, content, callMdn, replyTime, isMMS);
	}

	/** Template audit notices: topic sms_notify. */
	public void writerNotify(String result, String desc, String templateId, String time) {
		writerNotify(result, desc, templateId, time, null);
	}

	public void writerNotify(String result, String desc, String templateId, String time, String localTemplate) {
		RecordWriter.writerNotice("sms_notify", channelId, result, desc, templateId, time, localTemplate, null);
	}

	/** Audit notices of SMS (not MMS) templates: topic sms_notify_sms. */
	public void writerNotifySms(String result, String desc, String templateId, String time) {
		writerNotifySms(result, desc, templateId, time, null);
	}

	public void writerNotifySms(String result, String desc, String templateId, String time, String localTemplate) {
		RecordWriter.writerNotice("sms_notify_sms", channelId, result, desc, templateId, time, localTemplate, null);
	}

	/** A signature created at the provider: topic sms_sign_create. */
	public void writerCrateSign(String result, String signId, String time, String localSignId) {
		// signId fills both the desc and the id positions of the notice.
		RecordWriter.writerNotice("sms_sign_create", channelId, result, signId, signId, time, localSignId, null);
	}

	/** A signature's audit: topic sms_sign_check. */
	public void writerCheckSign(String result, String reason, String signId, String time) {
		RecordWriter.writerNotice("sms_sign_check", channelId, result, reason, signId, time, null, null);
	}

	/** A flash-message report with the provider's code: topic sms_report_shanxin. */
	public void writerReportShanXin(String result, String desc, String msgId, String mdn, String reportTime,
			String code) {
		// The number and the provider's code travel in the last argument as tab-separated pairs,
		// for example "MDN=a\tCODE=x".
		RecordWriter.writerNotice("sms_report_shanxin", channelId, result, desc, msgId, reportTime,
				null, "MDN=" + mdn + "\tCODE=" + code);
	}

	/** Audit notices of smart-message (Aim) templates and resources: topic sms_notify_aim. */
	public void writerNotifyAim(String result, String desc, String templateId, String time) {
		writerNotifyAim(result, desc, templateId, time, null);
	}

	public void writerNotifyAim(String result, String desc, String templateId, String time, String localTemplate) {
		RecordWriter.writerNotice("sms_notify_aim", channelId, result, desc, templateId, time, localTemplate, null);
	}

	/** A smart-message delivery report, as JSON: topic sms_report_aim. */
	public void writerReportAim(DeliverAimReport report) {
		// Goes to the MQ directly rather than through RecordWriter, with "report" as its third
		// argument.
		MQFactory.getInstance().send(JSON.toJSONString(report), "sms_report_aim", "report");
	}
}
