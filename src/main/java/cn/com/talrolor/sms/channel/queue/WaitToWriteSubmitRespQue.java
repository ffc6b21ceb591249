/*
 * Builds the submit record of one number and part and appends it to its topic. It uses the report
 * record's helpers for the optional fields and the shared tail.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Submit records: putQ takes one number and part of a SendRequest as JSON (put the request itself)
 * and puts its record on the topic sms_submit (inter_submit for a source starting with "inter").
 */
public class WaitToWriteSubmitRespQue {
	private static Logger log = LoggerFactory.getLogger(WaitToWriteSubmitRespQue.class);
	/**
	 * FastDateFormat can be shared between threads, so one static formatter serves all calls.
	 */
	public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * There is only one instance, which holds no state of its own.
	 */
	private static final WaitToWriteSubmitRespQue instance = new WaitToWriteSubmitRespQue();

	public static WaitToWriteSubmitRespQue getInstance() {
		return instance;
	}

	public boolean putQ(String sendJson) {
		// The JSON is bound to a SendRequest, and fields it lacks stay unset.
		return put(JSON.parseObject(sendJson, SendRequest.class));
	}

	/** Puts the submit record of one number and part. */
	public boolean put(SendRequest sendRequest) {
		String topic = WaitToWriteReportQue.isInter(sendRequest) ? "inter_submit" : "sms_submit";
		String submit = getSubmitString(sendRequest);
		// The result is passed back to the caller. A false means the record was not queued.
		boolean send_result = MQFactory.getInstance().send(submit, topic, "submit");
		log.info("send_result:" + send_result + ",submit_topic:" + submit);
		return send_result;
	}

	/**
	 * Tab-separated KEY=VALUE record. RESULT is always 0: DESC carries the outcome (the succ, fail
	 * or network_fail text of system.properties, or the provider's description).
	 */
	public static String getSubmitString(SendRequest sendRequest) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("TASKID=").append(sendRequest.getTaskId());
		buffer.append("\tMESSAGEID=").append(sendRequest.getMsgId());
		buffer.append("\tSEQUENCENO=").append(sendRequest.getSequenceId());
		buffer.append("\tSIZES=").append(sendRequest.getSize());
		buffer.append("\tMDN=").append(sendRequest.getMdn());
		buffer.append("\tNUM=").append(sendRequest.getNum());
		buffer.append("\tRESULT=0");
		buffer.append("\tDESC=");
		// The first matching rule wins. Result "0" gives the succ text. Otherwise a non-empty
		// Result_resc gives the provider's description, "99" gives network_fail, and anything else
		// gives fail. For example, result "2" with an empty Result_resc gives the fail text.
		if ("0".equals(sendRequest.getResult()))
			buffer.append(SystemMessage.getString("succ"));
		else if (sendRequest.getResult_resc() != null && !"".equals(sendRequest.getResult_resc()))
			buffer.append(sendRequest.getResult_resc());
		else if ("99".equals(sendRequest.getResult()))
			buffer.append(SystemMessage.getString("network_fail"));
		else
			buffer.append(SystemMessage.getString("fail"));
		// Unlike the report record, CALLMDN and CONTENT are always written, even when they are
		// absent.
		buffer.append("\tCALLMDN=").append(sendRequest.getCallMdn());
		buffer.append("\tCONTENT=").append(WaitToWriteReportQue.oneLine(sendRequest.getContent()));
		buffer.append("\tSPID=").append(sendRequest.getSpId());
		// A send time of zero or less is replaced by the current time. A request that never
		// recorded its send time is stamped with the moment it is queued.
		buffer.append("\tSEND_TIME=").append(FORMAT.format(
				sendRequest.getSendTime() > 0L ? new Date(sendRequest.getSendTime()) : new Date()));
		buffer.append("\tCHANNELID=").append(sendRequest.getChannelId());
		WaitToWriteReportQue.appendIfPresent(buffer, "SN", sendRequest.getSn());
		WaitToWriteReportQue.appendIfPresent(buffer, "SOURCE", sendRequest.getSource());
		WaitToWriteReportQue.appendIfPresent(buffer, "AGAIN_SEND", sendRequest.getAgain_send());
		WaitToWriteReportQue.appendIfPresent(buffer, "UID", sendRequest.getUserId());
		// STAT_DESC takes its value from the request's extend field.
		WaitToWriteReportQue.appendIfPresent(buffer, "STAT_DESC", sendRequest.getExtend());
		WaitToWriteReportQue.appendTail(buffer, sendRequest);
		return buffer.toString();
	}
}
