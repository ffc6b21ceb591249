/*
 * Turns one channel's delivery reports, replies and notices into tab-separated records and appends
 * them to MQ topics. writerReport looks up the submit records cached in Redis database 6 under
 * arv_ keys built from channelKey. It writes one report per cached part through putReport and
 * deletes each key, or falls back to a SendRequest built from the report when nothing is cached.
 * writerReply and writerNotice build their lines directly and pass free text through oneLine, so
 * that text cannot break a record apart.
 */
package cn.com.talrolor.sms.channel.http;

import cn.com.talrolor.sms.channel.bo.DeliverReport;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.queue.WaitToWriteReportQue;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The writers that the polled receivers and the pushed parsers share: reports, replies and notices
 * of one channel, put on their MQ topics.
 */
class RecordWriter {
	private static Logger log = LoggerFactory.getLogger(RecordWriter.class);

	/** The channel_key of param when it has one, else the channel id: the key of the Redis caches. */
	static String channelKey(String channelId, JSONObject param) {
		// A null param and a missing or empty channel_key both fall back to channelId. For
		// example, {"channel_key":"k"} gives "k", and an empty param with channelId "c1" gives
		// "c1".
		String channel_key = param == null ? null : param.getString("channel_key");
		return channel_key == null || "".equals(channel_key) ? channelId : channel_key;
	}

	/**
	 * Writes the report of each part that the submit side cached for smsId and mdn (arv_ keys of
	 * database 6, msgId smsId_mdn_part, smsId_part or, written under an empty number, smsId__part) and
	 * drops those keys; a report whose submit is not cached is written with what the report itself
	 * holds.
	 */
	static void writerReport(String channelId, JSONObject param, String result, String desc, String smsId,
			String mdn, String reportTime) {
		String prefix = "arv_" + channelKey(channelId, param) + "_";
		// Only the exact text "0" counts as delivered. Any other result, null included, becomes
		// code 1.
		long code = "0".equals(result) ? 0L : 1L;
		int written = 0;
		// The three key shapes are tried in order, and the first shape that has any cached part
		// ends the search. With channel key c1, smsId s and mdn 138, the keys tried are
		// arv_c1_s_138_0, arv_c1_s_0 and arv_c1_s__0, each followed by _1, _2 and so on.
		for (String msgId : new String[] { smsId + "_" + mdn, smsId, smsId + "_" }) {
			// Parts are numbered from 0 without gaps. The first missing index ends this shape, so
			// a cached part 2 is never reached when part 1 is absent.
			for (int i = 0;; i++) {
				String arrive_key = prefix + msgId + "_" + i;
				SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
				if (sendRequest == null) {
					break;
				}
				putReport(sendRequest, new DeliverReport(code, mdn, sendRequest.getCallMdn(), sendRequest.getMsgId(),
						desc, reportTime));
				// The key is deleted only after its report has been handed to putReport. A
				// repeated report for the same message then finds nothing cached and takes the
				// fallback path.
				JedisUtil.del(6, arrive_key);
				written++;
			}
			// One match under a shape is enough, so a message cached under smsId_mdn is never also
			// looked up under the shorter shapes.
			if (written > 0) {
				return;
			}
		}
		// No cached submit was found, so the record can only carry what the report gives: channel,
		// number and smsId. SPID, TASKID and the other submit fields come from an otherwise empty
		// SendRequest.
		SendRequest sendRequest = new SendRequest();
		sendRequest.setChannelId(channelId);
		sendRequest.setMdn(mdn);
		sendRequest.setMsgId(smsId);
		putReport(sendRequest, new DeliverReport(code, mdn, "", smsId, desc, reportTime));
	}

	private static void putReport(SendRequest sendRequest, DeliverReport report) {
		// The topic follows the source of the submit. The fallback SendRequest has no source, so
		// its report always goes to sms_report.
		String topic = WaitToWriteReportQue.isInter(sendRequest) ? "inter_report" : "sms_report";
		String record = WaitToWriteReportQue.getReportString(sendRequest, report);
		boolean send_report = MQFactory.getInstance().send(record, topic, "report");
		log.info("send_report:" + send_report + ",report_topic:" + record);
	}

	/**
	 * Writes a reply (uplink message) to sms_reply. An empty callMdn is taken from the cache that a
	 * submit with cacheCallmdn left for this number (call_ key).
	 */
	static void writerReply(String channelId, JSONObject param, String mdn, String content, String callMdn,
			String replyTime, boolean isMMS) {
		if (callMdn == null || "".equals(callMdn)) {
			// The cached calling number is read under the channel key and the replying number. A
			// miss keeps the original null or empty value.
			String cached = JedisUtil.get("call_" + channelKey(channelId, param) + "_" + mdn);
			callMdn = cached == null ? callMdn : cached;
		}
		String record = "MDN=" + mdn + "\tCALLMDN=" + callMdn + "\tCONTENT=" + WaitToWriteReportQue.oneLine(content)
				+ "\tREPLY_TIME=" + replyTime + "\tCHANNELID=" + channelId + "\tISMMS=" + (isMMS ? 1 : 0);
		boolean send_reply = MQFactory.getInstance().send(record, "sms_reply", "reply");
		log.info("send_reply:" + send_reply + ",reply_topic:" + record);
	}

	/**
	 * Writes a notice (template or signature audit, upload result) to topic: RESULT, DESC, the
	 * provider's ID, TIME and, when given, the platform's LOCAL_ID it answers and
	 * the extra fields.
	 */
	static void writerNotice(String topic, String channelId, String result, String desc, String id, String time,
			String localId, String extra) {
		// RESULT, DESC, ID, TIME and CHANNELID are always present. Only DESC is passed through
		// oneLine, so the other values are written as given.
		String record = "RESULT=" + result + "\tDESC=" + WaitToWriteReportQue.oneLine(desc) + "\tID=" + id + "\tTIME="
				+ time + "\tCHANNELID=" + channelId;
		if (localId != null) {
			record += "\tLOCAL_ID=" + localId;
		}
		if (extra != null) {
			record += "\t" + extra;
		}
		boolean send_notice = MQFactory.getInstance().send(record, topic, "notice");
		log.info("send_notice:" + send_notice + "," + topic + ":" + record);
	}
}
