/*
 * Sends SMS through an HTTP channel in two steps, and writes submit and report records for the
 * numbers it does not send. sendSms first posts the number list to the sendurl1 endpoint and keeps
 * the numbers returned in the datami field. It records every other number with result "1" and desc
 * "nomi", then hands the datami numbers to the inherited two-argument sendSms. processResponse
 * reads the XML reply of a send and writes it through writerSubmit. writerSuccRecord,
 * putFailSubmitAndReport and the two string builders turn a SendRequest into tab-separated
 * KEY=value lines and publish them to message queue topics. The request object is changed in place
 * along the way, so the order of these calls matters.
 */
package cn.com.talrolor.sms.channel.http.template.tbsms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Channel settings come from the inherited param object: speed, sendurl, sendurl1, spid1, password
 * and prefix.
 */
public class SmsConnection extends AbstractBaseConnection {
	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * FORMAT stamps SEND_TIME in submit lines, and REPORT_FORMAT stamps ARRIVE_TIME in report
     * lines.
     */
    public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * Each connection instance has its own speed limiter, and sendSms calls it before every send.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	@Override
	public String sendSms(SendRequest sendRequest) {
		// 流速代码
		Integer speed = param.getInteger("speed");
		// A positive speed setting throttles through controlSpeed. A missing, zero or negative one
		// only calls getSpeed with the same param.
		if (speed != null && speed.intValue() > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		
		String send_url = param.getString("sendurl"); 
		String send_url1 = param.getString("sendurl1");
		log.info("mdn:"+sendRequest.getMdn()+",sendurl:"+send_url);
		
		String mdn = sendRequest.getMdn();
		// Only one trailing comma is dropped, so "138,139," becomes "138,139" before it is sent as
		// mobiles and split into the list.
		if (mdn.endsWith(",")) {
			mdn = mdn.substring(0, mdn.lastIndexOf(","));
		}
		// The list starts with every number. The numbers the lookup returns are filtered out
		// below, leaving those that will not be sent.
		List<String> mdnBNoMi = Arrays.asList(mdn.split(","));
		String miMdn = null;
		
		Map<String, String> param_map = new HashMap<String, String>();
		String spid = param.getString("spid1");
		String password = param.getString("password");
		
		param_map.put("spid", spid);
		param_map.put("password", password);
		param_map.put("mobiles", mdn);
		
		// This stays null when the post throws, so the JSON check below finds nothing and every
		// number becomes a "nomi" record.
		String resp1 = null;
		try {
			long begin = System.currentTimeMillis();
			resp1 = HttpClientUtil.post(send_url1, param_map, "UTF-8");
			long duration = System.currentTimeMillis() - begin;
			log.info("xiaomiZKChannelId:"+sendRequest.getChannelId()+
					",param_map:"+JSONObject.toJSONString(param_map)+",resp:"+resp1+",time:"+duration+"ms");
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		JSONObject json = JSONObject.parseObject(resp1);
		if(json!= null) {
			String result = json.getString("result");
			// Only a result of "0" with a non-blank data.datami counts as a list to send. Any
			// other reply leaves miMdn null.
			if("0".equals(result)) {
				String data = json.getString("data");
				JSONObject dataJson = JSONObject.parseObject(data);
				if(StringUtils.isNotBlank(dataJson.getString("datami"))) {
					miMdn = dataJson.getString("datami");
					String[] datami = miMdn.split(",");
					for(String mi:datami) {
						// Each pass builds a new list without that number, so every copy of it is
						// removed. For example, [138, 139] with datami "139" leaves [138].
						mdnBNoMi = mdnBNoMi.stream().filter(e -> !mi.equals(e)).collect(Collectors.toList());
					}
				}
			}
		}
		
		if (mdnBNoMi.size() > 0) {
			for (String m:mdnBNoMi) {
				// writerSuccRecord overwrites the request's mdn, result, num, msgId and send time,
				// so the setMdn below has to come after this loop to put the send list back.
				writerSuccRecord(sendRequest, "1", "nomi", m);
			}
		}
		if (miMdn != null && miMdn.length() > 0) {
			sendRequest.setMdn(miMdn);
			// The datami string becomes the destination, not the original list, and the overload's
			// return value goes back to the caller.
			return sendSms(send_url, sendRequest);
		}
		// This is reached when the lookup returned no number, after every number has been
		// recorded.
		return "1";
	}
	
	/**
	 * Builds the form fields for a send from the request and the channel settings: spid, password,
	 * the prefix as ac, the numbers and the content. Any exception is logged, and the map comes
	 * back with only what was put before it. For example, it is empty when mdn is null, or when a
	 * prefix is set and the caller number is null.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
            
            String prefix= param.getString("prefix");
            if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
            	srcId = callMdn.substring(prefix.length());
            }
            
            String spid = param.getString("spid1");
    		String password = param.getString("password");

            param_map.put("spid", spid);
            param_map.put("password", password);
            // A null prefix is stored as a null value under ac.
            param_map.put("ac", prefix);
            param_map.put("mobiles", mdn);
            param_map.put("content", content);
        } catch (Exception e) {
            log.error("md5 password fail_"+e.getMessage(), e);
        }
        return param_map;
	}
	
	/**
	 * Reads an XML reply whose root holds result, taskid and desc. A null reply is still recorded
	 * as result "1", desc "conn:fail", smsId "0", and so is a reply that cannot be parsed.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				SAXReader reader = new SAXReader();
				// External entities and external DTD loading are switched off, so parsing the
				// reply fetches no outside content.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document document = reader.read(new StringReader(resp));
				Element employees = document.getRootElement();
				// A missing result, taskid or desc element throws, and the catch logs it. The
				// record is still written with the values set so far, so a "0" result without
				// taskid goes out as result "0" with smsId "0" and desc "conn:fail".
				String status = employees.element("result").getTextTrim();
				if ("0".equals(status)) {
					result = "0";
					smsId = employees.element("taskid").getTextTrim();
				} else {
					desc = employees.element("desc").getTextTrim();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(), e);
		} finally {
			// This runs once per call, whether parsing succeeded, failed or was skipped.
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;
	}
	
    /**
     * Writes one submit-and-report pair per message part, size times, each under a fresh
     * 32-character msgId made from a UUID without dashes. Nothing is written when mdn is null or
     * empty or when size is zero or less. The given desc is used only if the request has no
     * result_resc yet, so an earlier description wins.
     */
    public void writerSuccRecord(SendRequest sendRequest, String result, String desc, String mdn) {
        try {
            int size = sendRequest.getSize();
            if (mdn != null && mdn.length() > 0) {
                for (int i = 0; i < size; i++) {
                	sendRequest.setResult(result);
                	// num runs from 0 to size-1, so a 3-part message yields NUM 0, 1 and 2.
                	sendRequest.setNum(i);
                	sendRequest.setMdn(mdn);
                    String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                	sendRequest.setMsgId(uuid);
                    sendRequest.setSendTime(System.currentTimeMillis());
                    if (sendRequest.getResult_resc() == null || "".equals(sendRequest.getResult_resc())) {
                        sendRequest.setResult_resc(desc);
                    }
                    putFailSubmitAndReport(sendRequest);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("_" + e.getMessage(), e);
        }
    }
    
    /**
     * Both lines are built from the request's current state before anything is sent. A source
     * starting with "inter" sends them to inter_submit and inter_report instead of sms_submit and
     * sms_report.
     */
    public static void putFailSubmitAndReport(SendRequest sendRequest) {
        String submit = getSubmitString(sendRequest);
        String report = getReportString(sendRequest);
        String topic = "sms_submit";
        String topic_report = "sms_report";

        if (sendRequest.getSource() != null && sendRequest.getSource().startsWith("inter")) {
            topic = "inter_submit";
            topic_report = "inter_report";
        }
        // The two send results are only logged, not returned or retried, so a failed publish shows
        // up only in the log.
        boolean send_result = MQFactory.getInstance().send(submit, topic, "submit");
        log.info("send_result:" + send_result + ",submit_topic:" + submit);
        boolean send_report = MQFactory.getInstance().send(report, topic_report, "report");
        log.info("send_report:" + send_report + ",report_topic:" + report);
    }
    
    /**
     * Builds one tab-separated KEY=value line. The fixed keys come in a set order, and SN, SOURCE,
     * AGAIN_SEND, UID, STAT_DESC and DYNCKEY are added only when they have a value.
     */
    public static String getSubmitString(SendRequest sendRequest) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TASKID=");
        buffer.append(sendRequest.getTaskId());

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
        // DESC uses the success text for result "0". Otherwise it uses the request's own
        // description, then the network failure text for result "99", then the generic failure
        // text.
        if ("0".equals(sendRequest.getResult())) {
            buffer.append(SystemMessage.getString("succ"));
        } else {
            if (sendRequest.getResult_resc() != null && !"".equals(sendRequest.getResult_resc())) {
                buffer.append(sendRequest.getResult_resc());
            } else if ("99".equals(sendRequest.getResult())) {
                buffer.append(SystemMessage.getString("network_fail"));
            } else {
                buffer.append(SystemMessage.getString("fail"));
            }
        }

        buffer.append("\t");
        buffer.append("CALLMDN=");
        buffer.append(sendRequest.getCallMdn());

        buffer.append("\t");
        buffer.append("CONTENT=");
        // Line breaks become form feeds (CRLF as two) and tabs are removed, so the content cannot
        // split the record into extra fields or lines.
        buffer.append(sendRequest.getContent().replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f")
                .replaceAll("\t", ""));

        buffer.append("\t");
        buffer.append("SPID=");
        buffer.append(sendRequest.getSpId());

        buffer.append("\t");
        buffer.append("SEND_TIME=");
        // A send time of zero or less falls back to the current time.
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

        // The extend value is written under the key STAT_DESC.
        String srcId = sendRequest.getExtend();
        if (srcId != null && !"".equals(srcId)) {
            buffer.append("\t");
            buffer.append("STAT_DESC=");
            buffer.append(srcId);
        }
        // FCID and GID are packed into one JSON value, for example {"FCID":"a"} when only FCID is
        // set. The key is left out when both are empty.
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
        // CMPPCALL and APITYPE are always written, as the text null when they are unset.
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
     * Builds the matching report line, which marks result "0" as DELIVRD and any other result as
     * submitFail:2.
     */
    public static String getReportString(SendRequest sendRequest) {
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
        buff.append(sendRequest.getResult());

        buff.append("\t");
        buff.append("DESC=");

        if ("0".equals(sendRequest.getResult())) {
            buff.append("DELIVRD");
        } else {
            buff.append("submitFail:2");
        }

        buff.append("\t");
        buff.append("ARRIVE_TIME=");
        Random r1 = new Random();
        // The arrival time is now plus 1 to 8 whole seconds, since nextInt(8) gives 0 to 7.
        buff.append(REPORT_FORMAT.format(new Date(System.currentTimeMillis()
                + (r1.nextInt(8) + 1) * 1000)));

        buff.append("\t");
        String taskid = sendRequest.getTaskId();
        buff.append("TASKID=");
        buff.append(taskid);

        buff.append("\t");
        int size = sendRequest.getSize();
        buff.append("SIZES=");
        buff.append(size);

        buff.append("\t");
        long sendTime = sendRequest.getSendTime();
        buff.append("SENDTIME=");
        // SENDTIME is the raw millisecond value, unlike SEND_TIME in the submit line.
        buff.append(sendTime);

        buff.append("\t");
        String content = sendRequest.getContent();
        if (content != null && !"".equals(content)) {
            buff.append("CONTENT=");
            buff.append(sendRequest.getContent().replaceAll("\r\n", "\f\f")
                    .replaceAll("\n", "\f").replaceAll("\r", "\f")
                    .replaceAll("\t", ""));
            buff.append("\t");
        }

        String sn = sendRequest.getSn();
        if (sn != null && !"".equals(sn)) {
            buff.append("\t");
            buff.append("SN=");
            buff.append(sn);
        }

        String source = sendRequest.getSource();
        if (source != null && !"".equals(source)) {
            buff.append("\t");
            buff.append("SOURCE=");
            buff.append(source);
        }

        String again_send = sendRequest.getAgain_send();
        if (again_send != null && !"".equals(again_send)) {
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

        // PRICE appears only in the report line.
        String price = sendRequest.getPrice();
        if (price != null && !"".equals(price)) {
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

        String apiType = sendRequest.getApiType();
        buff.append("\t");
        buff.append("APITYPE=");
        buff.append(apiType);
        return buff.toString();
    }
    
    /**
     * Prints [123]: the list split from "13800000000,123" with the first number filtered out, the
     * same filter step that sendSms applies.
     */
    public static void main(String[] args) {
		List<String> mdnBNoMi = Arrays.asList("13800000000,123".split(","));
		mdnBNoMi = mdnBNoMi.stream().filter(e -> !"13800000000".equals(e)).collect(Collectors.toList());
		System.out.println(mdnBNoMi);
	}
}
