/*
 * Records an SMS send as failed without contacting any carrier, producing the submit and
 * delivery-report records a real send would. sendSms throttles through SpeedControlUtil, picks a
 * failure description and calls writerFailRecord. writerFailRecord splits the comma-separated
 * numbers and calls putFailSubmitAndReport once per number. That method emits one submit record
 * per message segment to MQ, then pushes the matching reports either straight to MQ or, when a
 * delay applies, into a Redis sorted set. getSubmitString and getReportString build the
 * tab-separated KEY=VALUE lines those records carry.
 */
package cn.com.talrolor.sms.channel.http.template.defaultfail;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.XuniSendRuleConfigSyncHandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{


	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	/**
	 * FastDateFormat is thread-safe, so this shared static instance can format SEND_TIME from
	 * concurrent senders.
	 */
	public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Produces the compact 14-digit ARRIVE_TIME value used in reports.
	 */
	private static DateTimeFormatter REPORT_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	/**
	 * Read once at class load from SystemMessage with "NOROUTE" as the supplied default; sendSms
	 * uses it when the configured fail-description list is blank.
	 */
	public static String reportfail_desc = SystemMessage.getString("reportfail_desc", "NOROUTE");

	public static AtomicInteger index = new AtomicInteger();
	
	/**
	 * Per-connection throttle state, used only by sendSms.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
		
	/**
	 * 由父类调用生成request map
	 * @param sendRequest
	 */
	public  Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}

	/**
	 * 由父类调用具体处理服务端返回结果
	 * @param sendRequest
	 * @param resp
	 */
	public  String processResponse(SendRequest sendRequest,String resp){
		return null;
	}
	
	/**
	 * The result is always "1"; only the description varies, and the records are written before
	 * returning.
	 */
	public  String sendSms(SendRequest sendRequest) {
		// A positive "speed" parameter throttles this call through controlSpeed; otherwise
		// getSpeed is called with the same parameters.
		Integer speed = this.param.getInteger("speed");
		if(speed != null && speed.intValue() > 0) {
			speedUtil.controlSpeed(speed,this.param);
		} else {
			speedUtil.getSpeed(this.param);
		}
		
		String result = "1";
		String desc = "NOROUTE";
		// A null channel or channel "0" keeps the fixed "NOROUTE" description; any other channel
		// draws one at random from the configured list.
		if(sendRequest.getChannelId() != null && !("0".equals(sendRequest.getChannelId()))) {
			String xuniFailDesc = XuniSendRuleConfigSyncHandler.getInstance().getXuniSendRuleMap("xuni_failDesc");//虚拟失败描述
			if(StringUtils.isBlank(xuniFailDesc)) {
				xuniFailDesc = reportfail_desc;
			}
			if (StringUtils.isNotBlank(xuniFailDesc)) {
				List<String> failDescList = Arrays.asList(xuniFailDesc.split(","));
				if (failDescList != null && failDescList.size() > 0) {
					// Uniform pick, e.g. "A,B,C" gives nextInt(3), so each entry has a
					// one-in-three chance.
					desc = failDescList.get(ThreadLocalRandom.current().nextInt(failDescList.size()));
				}
			}
		}

		String selectType = sendRequest.getSelectType();
		// Checked after the random pick, so a "nosign" select type always overrides it with
		// "nocsign".
		if (selectType != null && selectType.startsWith("nosign")) {
			desc = "nocsign";
		}
		writerFailRecord(sendRequest, result, desc);
		return result;
	}

	/**
	 * Failures are logged and swallowed, so an exception on one number stops the numbers after it
	 * without reaching the caller.
	 */
	public static void writerFailRecord(SendRequest sendRequest, String result, String desc) {
		try {
			String mdn_str = sendRequest.getMdn();
			if (mdn_str == null) {
				return;
			}
			String[] mdns = mdn_str.split(",");
			if (mdns == null || mdns.length <= 0) {
				return;
			}
			String varsStr = sendRequest.getVars();
			String vars = null;
			JSONArray array = null;
			// A JSON object string applies the same variables to every number, while a JSON array
			// supplies one element per number by index.
			if (varsStr != null && varsStr.startsWith("{")) {
				vars = varsStr;
			} else if (varsStr != null && varsStr.startsWith("[")) {
				array = JSONArray.parseArray(varsStr);
			}

			// The base content is captured before the loop because setContent overwrites it on the
			// shared request; without this, each number's variables would pile onto the previous
			// ones.
			String content = sendRequest.getContent();
			for (int j = 0; j < mdns.length; j++) {
				String mdn = mdns[j];
				String source = sendRequest.getSource();
				// Only MMS sources get variables appended after a "#"; other sources keep their
				// content unchanged.
				if (source != null && source.contains("mms")) {
					if (StringUtils.isNotBlank(sendRequest.getVars())) {
						if (vars != null) {
							sendRequest.setContent(content + "#" + vars);
						} else if (array != null && array.size() > j) {
							String varValue = array.getString(j);
							sendRequest.setContent(content + "#" + varValue);
						} else {
							sendRequest.setContent(content);
						}
					} else {
						sendRequest.setContent(sendRequest.getContent());
					}
				}
				putFailSubmitAndReport(sendRequest, result, desc, mdn);
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.error("_" + e.getMessage(), e);

		}
	}

	/**
	 * Mutates the shared request for each segment, so callers see the last segment's msgId, num
	 * and send time afterwards.
	 */
	private static void putFailSubmitAndReport(SendRequest sendRequest, String result, String desc, String mdn) {
		String spId = sendRequest.getSpId();
		LocalDateTime now = LocalDateTime.now();
		int s = 0;
		String spSubfix = XuniSendRuleConfigSyncHandler.getInstance().getXuniSendRuleMap("sp_subfix");
		String xuniDelayTime = XuniSendRuleConfigSyncHandler.getInstance().getXuniSendRuleMap("xuni_delay_time");
		// A missing or non-numeric delay setting counts as 0, so reports are sent at once.
		Integer delayTime = NumberUtils.toInt(xuniDelayTime, 0);
		if (StringUtils.isNotBlank(spSubfix) && delayTime > 0) {
			List<String> list = Arrays.asList(spSubfix.split(","));
			if (list != null && list.size() > 0 && list.contains(spId)) {
				// nextInt(delayTime) yields 0..delayTime-1, so a delay of 5 gives s between 2 and
				// 6 seconds; the shifted time becomes both the report ARRIVE_TIME and the
				// sorted-set score.
				s = ThreadLocalRandom.current().nextInt(delayTime) + 2; //2~delayTime+1秒
				now = now.plusSeconds(s);
			}
		}
		// A resend marked "arrive" goes to its own submit topic, but an "inter" source overrides
		// both topics below.
		String topic = "sms_submit_yx";
		String again = sendRequest.getAgain_send();
		if ("arrive".equals(again)) {
			topic = "sms_submit_yx_as";
		}

		String topic_report = "sms_report_yx";
		if (sendRequest.getSource() != null && sendRequest.getSource().startsWith("inter")) {
			topic = "inter_submit";
			topic_report = "inter_report";
		}
		// Each segment becomes its own submit/report pair; a size of 0 produces neither.
		int size = sendRequest.getSize();
		// Computed once, so every segment of this number reports the same arrival time.
		String reportTime = now.format(REPORT_FORMAT);
		List<String> reports = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			sendRequest.setResult(result);
			sendRequest.setNum(i);
			sendRequest.setMdn(mdn);
			String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
			sendRequest.setMsgId(uuid);
			sendRequest.setSendTime(System.currentTimeMillis());
			// Only fills an empty description, so a description already on the request wins and
			// the first segment's value carries to later segments and numbers.
			if (sendRequest.getResult_resc() == null || "".equals(sendRequest.getResult_resc())) {
				sendRequest.setResult_resc(desc);
			}

			String submit = getSubmitString(sendRequest);
			String report = getReportString(sendRequest, reportTime);
			reports.add(report);
			// Submits are sent inside the loop while reports are held, so every submit for this
			// number goes out before any of its reports.
			boolean send_result = MQFactory.getInstance().send(submit, topic, "submit");
			log.info(topic + ",send_result:" + send_result + ",submit_topic:" + submit);
		}
		// s is non-zero only when a delay was drawn, since its minimum is 2.
		if (s > 0) {
			for (String report : reports) {
				String delayed_report = "delayed_report_yx";
				if (sendRequest.getSource() != null && sendRequest.getSource().startsWith("inter")) {
					delayed_report = "delayed_inter_report";
				}
				// The score is the delayed time read as UTC+8 epoch seconds, so members become due
				// in that order.
				JedisUtil.zadd(delayed_report, report,
						now.toEpochSecond(ZoneOffset.of("+8")));
				log.info("delayed_topic:" + delayed_report + ",report:" + report);
			}
		} else {
			// Without a delay the reports go to MQ at once, on the inter or default report topic.
			for (String report : reports) {
				boolean send_report = MQFactory.getInstance().send(report, topic_report, "report");
				log.info(topic_report + ",send_report:" + send_report + ",report_topic:" + report);
			}
		}
	}

	/**
	 * Counts the day's failed submit responses per channel, then a per-second success ("rs_") or
	 * failure ("rf_") counter.
	 */
	private static void getSpeed(String channelId, String result) {
		FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
		String key = "stat_"+sdf.format(new Date())+"_submitresp_fail_"+ channelId;
		JedisUtil.incr(key);
		long currentsecond = System.currentTimeMillis() / 1000;
			key = "rs_"+ channelId+"_"+currentsecond;
			if(!"0".equals(result)){
				key = "rf_"+ channelId+"_"+currentsecond;
			}
			long value = JedisUtil.incr(key);
			// The first increment of a per-second key sets its 180-second expiry and queues it
			// once on "sms_channel_report_speed"; later increments only log.
			if (value == 1) {
				JedisUtil.expire(key,180);//3分钟
				JedisUtil.lpush("sms_channel_report_speed", new String[]{key});
			} else {
				log.info(key + ":" + value);
			}
	}

	/**
	 * Builds a tab-separated KEY=VALUE line; the optional SN, SOURCE, AGAIN_SEND, UID, STAT_DESC
	 * and DYNCKEY fields appear only when non-empty.
	 */
	public static String getSubmitString(SendRequest sendRequest) {
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("TASKID=");
		buffer.append(sendRequest.getTaskId() );
		buffer.append("\t");
		buffer.append("MESSAGEID=");
		buffer.append(sendRequest.getMsgId());
		buffer.append("\t");
		buffer.append("SEQUENCENO=");
		buffer.append(sendRequest.getSequenceId());
		buffer.append("\t");
		buffer.append("SIZES=");
		buffer.append(sendRequest.getSize());
		buffer.append("\t");
		buffer.append("MDN=");
		buffer.append(sendRequest.getMdn());
		buffer.append("\t");
		buffer.append("NUM=");
		buffer.append(sendRequest.getNum());
		buffer.append("\t");
		buffer.append("RESULT=");
		buffer.append(sendRequest.getResult());
		buffer.append("\t");
		buffer.append("DESC=");
		// The description comes from "succ" for result "0", else the request's own description,
		// else "network_fail" for "99" or "fail" for anything else.
		if ("0".equals(sendRequest.getResult())) {
			buffer.append(SystemMessage.getString("succ"));
		}else {
			if (sendRequest.getResult_resc() != null && !"".equals(sendRequest.getResult_resc())) {
				buffer.append(sendRequest.getResult_resc());	
			} else{
				if ("99".equals(sendRequest.getResult())) {
					buffer.append(SystemMessage.getString("network_fail"));
				} else {
					buffer.append(SystemMessage.getString("fail"));
				}
			}
		}
		buffer.append("\t");
		buffer.append("CALLMDN=");
		buffer.append(sendRequest.getCallMdn());
		buffer.append("\t");
		buffer.append("CONTENT=");
		// Line breaks become form feeds and tabs are removed, so the content can't break the
		// tab-separated fields.
		buffer.append(sendRequest.getContent().replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
		buffer.append("\t");
		buffer.append("SPID=");
		buffer.append(sendRequest.getSpId());
		buffer.append("\t");
		buffer.append("SEND_TIME=");
		// A send time of 0 or less falls back to the current time.
		if (sendRequest.getSendTime() > 0) {
			buffer.append(FORMAT.format(new Date(sendRequest.getSendTime())));
		} else {
			buffer.append(FORMAT.format(new Date()));
		}
		buffer.append("\t");
		buffer.append("CHANNELID=");
		buffer.append(sendRequest.getChannelId());
		String sn = sendRequest.getSn();
		if (sn != null && !"".equals(sn)) {
			buffer.append("\t");
			buffer.append("SN=");
			buffer.append(sn);
		}
		String source = sendRequest.getSource();
		if (source != null && !"".equals(source)) {
			buffer.append("\t");
			buffer.append("SOURCE=");
			buffer.append(source);
		}
		String again_send = sendRequest.getAgain_send();
			if (again_send != null && !"".equals(again_send)) {
				buffer.append("\t");
				buffer.append("AGAIN_SEND=");
				buffer.append(again_send);
		}
			String uid = sendRequest.getUserId();
			if (uid != null && !"".equals(uid)) {
				buffer.append("\t");
				buffer.append("UID=");
				buffer.append(uid);
			}
			
			String srcId = sendRequest.getExtend();
			if (srcId != null && !"".equals(srcId)) {
				buffer.append("\t");
				buffer.append("STAT_DESC=");
				buffer.append(srcId);
			}

		// FCID and GID are grouped into one JSON value, and the key is omitted when both are
		// empty.
		JSONObject DYNCKEY = new JSONObject();
		String fcid = sendRequest.getFcid();
		if (fcid != null && !"".equals(fcid)) {
			DYNCKEY.put("FCID", fcid);
		}
		String gid = sendRequest.getGid();
		if (gid != null && !"".equals(gid)) {
			DYNCKEY.put("GID", gid);
		}
		if (!DYNCKEY.isEmpty()) {
			buffer.append("\t");
			buffer.append("DYNCKEY=");
			buffer.append(DYNCKEY.toJSONString());
		}
		String cmppCall = sendRequest.getCmppCall();
		buffer.append("\t");
		buffer.append("CMPPCALL=");
		buffer.append(cmppCall);
		String apiType = sendRequest.getApiType();
		buffer.append("\t");
		buffer.append("APITYPE=");
		buffer.append(apiType);
		return buffer.toString();
	}

	
	/**
	 * Mirrors getSubmitString's format but always reports RESULT=1 and takes the arrival time from
	 * the caller.
	 */
	public static String getReportString(SendRequest sendRequest, String reportTime) {
	
		StringBuffer buff = new StringBuffer();
		String spid = sendRequest.getSpId();
		buff.append("SPID=");
		buff.append(spid);
		buff.append("\t");

		buff.append("MESSAGEID=");
		buff.append(sendRequest.getMsgId());
		buff.append("\t");

		buff.append("CHANNELID=");
		buff.append(sendRequest.getChannelId());
		buff.append("\t");

		String callMdn = sendRequest.getCallMdn();
	    buff.append("CALLMDN=");
		buff.append(callMdn);
		buff.append("\t");
		
		String mdn = sendRequest.getMdn();
		buff.append("MDN=");
		buff.append(mdn);
			
		buff.append("\t");
		buff.append("NUM=");
		buff.append(sendRequest.getNum());
			
		buff.append("\t");
		buff.append("RESULT=");
		buff.append("1");
		
		buff.append("\t");
		String desc = "NOROUTE";
		// Uses contains here, while sendSms uses startsWith; a "nosign" select type replaces any
		// stored description.
		String selectType = sendRequest.getSelectType();
		if (selectType != null && selectType.contains("nosign")) {
			desc = "nocsign";
		}else {
			if (sendRequest.getResult_resc() != null && !"".equals(sendRequest.getResult_resc())) {
				desc = sendRequest.getResult_resc();
			}
		}
		
		buff.append("DESC=" + desc);
		 buff.append("\t");
		 buff.append("ARRIVE_TIME=");
		 buff.append(reportTime);
		 buff.append("\t");
		 
		 String taskid = sendRequest.getTaskId();
		 buff.append("TASKID=");
		 buff.append(taskid);
		 buff.append("\t");
		 
		 int size = sendRequest.getSize();
		 buff.append("SIZES=");
		 buff.append(size);
		 buff.append("\t");
		 
		 // Written as raw epoch milliseconds, not formatted like the submit's SEND_TIME.
		 long sendTime = sendRequest.getSendTime();
		 buff.append("SENDTIME=");
		 buff.append(sendTime);
		 
		 String sn = sendRequest.getSn();
		 if(sn != null && !"".equals(sn)) {
			 buff.append("\t");
			 buff.append("SN=");
			 buff.append(sn);
		 }
		 String source = sendRequest.getSource();
		 if(source != null && !"".equals(source)) {
			 buff.append("\t");
			 buff.append("SOURCE=");
			 buff.append(source);
		 }
		 String again_send = sendRequest.getAgain_send();
		 if(again_send != null && !"".equals(again_send)) {
			 buff.append("\t");
			 buff.append("AGAIN_SEND=");
			 buff.append(again_send);
		 }
		 String uid = sendRequest.getUserId();
			if (uid != null && !"".equals(uid)) {
				buff.append("\t");
				buff.append("UID=");
				buff.append(uid);
			}
		 String price = sendRequest.getPrice();
		 if(price != null && !"".equals(price)) {
			 buff.append("\t");
			 buff.append("PRICE=");
			 buff.append(price);
		 }
		 JSONObject DYNCKEY = new JSONObject();
		 String fcid = sendRequest.getFcid();
		if (fcid != null && !"".equals(fcid)) {
			DYNCKEY.put("FCID", fcid);
		 }
		 String gid = sendRequest.getGid();
		if (gid != null && !"".equals(gid)) {
			DYNCKEY.put("GID", gid);
		 }
		if (!DYNCKEY.isEmpty()) {
			 buff.append("\t");
			 buff.append("DYNCKEY=");
			 buff.append(DYNCKEY.toJSONString());
		 }
		 
		 String cmppCall = sendRequest.getCmppCall();
		 buff.append("\t");
		 buff.append("CMPPCALL=");
		 buff.append(cmppCall);
		 
			
		buff.append("\t");
		// Fixed marker added to every report this class produces, instead of the request's API
		// type used in submits.
		buff.append("APITYPE={\"smtfail\":1}");
		String content = sendRequest.getContent();
		if (content != null && !"".equals(content)) {
			buff.append("\t");
			buff.append("CONTENT=");
			// Content is optional here and cleaned the same way as in the submit line.
			buff.append(sendRequest.getContent().replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
		}
		return buff.toString();
	}

}
