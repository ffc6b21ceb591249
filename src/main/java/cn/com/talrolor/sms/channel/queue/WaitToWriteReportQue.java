/*
 * Builds the report record from the submit's SendRequest and the provider's DeliverReport as one
 * tab-separated line, and chooses its topic from the source. The helpers oneLine, appendIfPresent
 * and appendTail are shared with the submit record, so both records end with the same optional
 * fields and the same tail.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.bo.DeliverReport;
import cn.com.talrolor.sms.channel.bo.SendRequest;

import com.alibaba.fastjson.JSONObject;

/**
 * Report records: the tab-separated KEY=VALUE line of a message part's delivery report, on the
 * topic sms_report (inter_report for a source starting with "inter").
 */
public class WaitToWriteReportQue {

	public static boolean isInter(SendRequest sendRequest) {
		// A null source counts as domestic.
		return sendRequest.getSource() != null && sendRequest.getSource().startsWith("inter");
	}

	/** Line breaks become form feeds and tabs go, so that text cannot split a record. */
	public static String oneLine(String text) {
		if (text == null) {
			return null;
		}
		// Each line-break character becomes one form feed, and tabs are removed, because tabs
		// separate the fields. For example, "a\r\nb\tc" gives "a\f\fbc".
		return text.replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", "");
	}

	static void appendIfPresent(StringBuffer buffer, String key, String value) {
		// Null and empty values leave the key out entirely rather than writing "KEY=".
		if (value != null && !"".equals(value)) {
			buffer.append("\t").append(key).append("=").append(value);
		}
	}

	/** DYNCKEY (only when FCID or GID is there), CMPPCALL and APITYPE close both records. */
	static void appendTail(StringBuffer buffer, SendRequest sendRequest) {
		// FCID and GID are gathered into one JSON value. For example, FCID "f1" with an empty GID
		// gives DYNCKEY={"FCID":"f1"}.
		JSONObject DYNCKEY = new JSONObject();
		if (sendRequest.getFcid() != null && !"".equals(sendRequest.getFcid())) {
			DYNCKEY.put("FCID", sendRequest.getFcid());
		}
		if (sendRequest.getGid() != null && !"".equals(sendRequest.getGid())) {
			DYNCKEY.put("GID", sendRequest.getGid());
		}
		if (!DYNCKEY.isEmpty()) {
			buffer.append("\tDYNCKEY=").append(DYNCKEY.toJSONString());
		}
		// CMPPCALL and APITYPE are always written, even when the other tail fields are absent.
		buffer.append("\tCMPPCALL=").append(sendRequest.getCmppCall());
		buffer.append("\tAPITYPE=").append(sendRequest.getApiType());
	}

	/**
	 * The report of one part of the message that sendRequest describes: MESSAGEID, MDN, RESULT and DESC
	 * from the report, ARRIVE_TIME its time, the rest from the submit (SENDTIME its raw milliseconds).
	 */
	public static String getReportString(SendRequest sendRequest, DeliverReport report) {
		StringBuffer buff = new StringBuffer();
		buff.append("SPID=").append(sendRequest.getSpId());
		buff.append("\tMESSAGEID=").append(report.getMsgId());
		buff.append("\tCHANNELID=").append(sendRequest.getChannelId());
		String callMdn = sendRequest.getCallMdn();
		// The submit's calling number wins, and the report's is used only when the submit has
		// none. A report written without a cached submit therefore carries the report's own, which
		// may be empty.
		buff.append("\tCALLMDN=").append(callMdn == null || "".equals(callMdn) ? report.getCallMdn() : callMdn);
		buff.append("\tMDN=").append(report.getMdn());
		buff.append("\tNUM=").append(sendRequest.getNum());
		buff.append("\tRESULT=").append(report.getResult());
		buff.append("\tDESC=").append(report.getDesc());
		buff.append("\tARRIVE_TIME=").append(report.getReportTime());
		buff.append("\tTASKID=").append(sendRequest.getTaskId());
		buff.append("\tSIZES=").append(sendRequest.getSize());
		// This is the raw milliseconds value, not the formatted time that the submit record
		// writes.
		buff.append("\tSENDTIME=").append(sendRequest.getSendTime());
		// Content is passed through oneLine so line breaks and tabs cannot split the record.
		appendIfPresent(buff, "CONTENT", oneLine(sendRequest.getContent()));
		appendIfPresent(buff, "SN", sendRequest.getSn());
		appendIfPresent(buff, "SOURCE", sendRequest.getSource());
		appendIfPresent(buff, "AGAIN_SEND", sendRequest.getAgain_send());
		appendIfPresent(buff, "UID", sendRequest.getUserId());
		appendIfPresent(buff, "PRICE", sendRequest.getPrice());
		appendTail(buff, sendRequest);
		return buff.toString();
	}
}
