/*
 * Sends SMS through an HTTP gateway and turns the gateway's answer into downstream records.
 * sendSms(SendRequest) applies the channel's speed setting and then calls sendSms(url, request,
 * charset), which builds a signed, AES-encrypted form with createRequestmap, posts it, and hands
 * the reply to processResponse. processResponse takes one of three paths: success records sent as
 * submit and report lines to MQ topics, per-number audit tasks pushed to a Redis list, or the
 * inherited writerSubmit failure path. The SendRequest is shared and mutated along the way,
 * because the record writers overwrite its number, message id, index and send time for each record
 * they emit.
 */
package cn.com.talrolor.sms.channel.http.template.kxCheck;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.AesUtil;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.MdnRegexUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory
			.getLogger(  SmsConnection.class);
	/**
	 * FastDateFormat instances can be shared across threads, unlike SimpleDateFormat. FORMAT
	 * stamps SEND_TIME in submit lines, and REPORT_FORMAT stamps ARRIVE_TIME and the audit
	 * createtime.
	 */
	public static FastDateFormat FORMAT=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat REPORT_FORMAT=FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	/**
	 * Held per connection instance, so any pacing state it keeps is not shared with other
	 * SmsConnection objects.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	/**
	 * Gives isValid its three number patterns, and is shared by all instances.
	 */
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();

	
	/**
	 * A positive "speed" setting goes to controlSpeed; a missing, zero or negative one goes to
	 * getSpeed. Both get the channel's param before the post to "sendurl" is made in UTF-8.
	 */
	public String sendSms( SendRequest sendRequest) {
		
		Integer speed=param.getInteger("speed");
		if(speed!=null && speed>0){
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");
		return  sendSmsJson(send_url, sendRequest, "utf-8");
	}
	
	/**
	 * Returns a map that is never null, but it may be empty or partly filled. If any step throws,
	 * for example on a null mdn or content, the error is logged and the fields put so far are
	 * returned.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest){
		log.info("sendRequest:"+JSONObject.toJSONString(sendRequest));
		 Map<String, String> param_map = new HashMap<String,String>();
		try {
			 String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			// 内容中的换行替换为\f
			content = content.replace("\r\n", "\f").replace("\r", "\f")
					.replace("\n", "\f");
			String callMdn = sendRequest.getCallMdn();
			// Only one trailing comma is dropped: "a,b," becomes "a,b".
			if( mdn.endsWith(",") ){
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
				
			}
			
			 String apiId = param.getString("apiId");
			 String secret = param.getString("secret");
			 String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix)) {
				if (callMdn.length() > prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			}
			// Milliseconds since the epoch, sent as text. The same value goes into the sign, so
			// the two must match.
			String timesTamp = System.currentTimeMillis() + "";
			// 生成签名：MD5(apiId+ secret+ timesTamp)的后16位
			String sign = MD5Util.getMD5(apiId + secret + timesTamp)
					.substring(16);
			
			param_map.put("apiId", apiId);
			param_map.put("timesTamp", timesTamp);
			param_map.put("sign", sign);
			param_map.put("mobiles", mdn);
			// The content is encrypted with the 16-character sign as the key, which is why the
			// sign has to be computed before this point.
			param_map.put("smsContent",AesUtil.aesEncrypt(content,sign));
		
		} catch (Exception e) {
			log.error("fail_"+e.getMessage(), e);
		}
		return param_map;
	}
	
	/**
	 * The return value starts as "1" and is never reassigned, so every call returns "1". Results
	 * are reported only through the record writers it calls.
	 */
	public String processResponse( SendRequest sendRequest,String resp) {
		String result="1";
		String smsId="0";
		String desc="conn:fail";
		try {
			if (resp != null) {
				// The outer "status" is checked first. Only when it is "0" is "data" parsed as a
				// second JSON object carrying its own status fields.
				JSONObject res = JSONObject.parseObject(resp);
				
				String code= res.getString("status");
				String reBody = res.getString("data");
				if("0".equals(code)) {
					JSONObject data = JSONObject.parseObject(reBody);
					String status = data.getString("status");
					String phoneStatus = data.getString("phoneStatus");
					String smsStatus = data.getString("smsStatus");
					
					// The inner status takes precedence. smsStatus is read only when status is
					// neither "1" nor "-1".
					if("1".equals    (status) ) {
						writerSuccRecord(sendRequest, "1",desc);
					}else if( "-1".equals    (status) ) {
						// srcId is the caller number with as many leading characters removed as
						// the prefix has. For example, callMdn "106901234" with prefix "10690"
						// gives "1234". It stays empty when there is no prefix or the caller
						// number is not longer than the prefix.
						String callMdn = sendRequest.getCallMdn();
						String srcId = "";
						 String prefix = param.getString("prefix");
						if (prefix != null && !"".equals(prefix)) {
							if (callMdn.length() > prefix.length()) {
								srcId = callMdn.substring(prefix.length());
							}
						}
						// One audit task is written per comma-separated number.
						String[] allows=sendRequest.getMdn().split(",");//手机号码
						for (int i = 0; i < allows.length; i++) {
							
							sendAudit(sendRequest,srcId,allows[i]);
						}
					}else if("1".equals    (smsStatus) ) {
						// "allows" and "deays" are JSON arrays of numbers. Each number in allows
						// gets success records, and each number in deays goes to writerSubmit.
						String allows = data.getString("allows");
						String deays = data.getString("deays");
						if (StringUtils.isNotBlank(allows)) {
							JSONArray json = JSONArray.parseArray(allows);
							for (int i = 0; i < json.size(); i++) {
								String m =json.getString(i);
								writerSuccRecord(sendRequest, "1",desc,m);
							}
						}
						if (StringUtils.isNotBlank(deays)) {
							JSONArray json = JSONArray.parseArray(deays);
							for (int i = 0; i < json.size(); i++) {
								String m =json.getString(i);
								// code is always "0" on this path, so each failed number carries
								// desc "0".
								desc=code;
								writerSubmit(sendRequest, result, desc, smsId, false,m);
							}
						}
					}else {
						// For example, smsStatus "2" gives desc "sms2", and a missing smsStatus
						// gives "smsnull".
						desc="sms"+smsStatus;
						writerSubmit(sendRequest, result, desc, smsId, false);
					}
				}else {
					// Any outer status other than "0", including a missing one, becomes the
					// failure desc as is.
					desc=code;
					writerSubmit(sendRequest, result, desc, smsId, false);
				}
			} else {
				writerSubmit(sendRequest, result, desc, smsId, false);// 全部失败
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(),
					e);
			// Any parse or writer error marks the whole request as failed with desc "conn:fail".
			writerSubmit(sendRequest, result, desc, smsId, false);// 全部失败
		}
		return result;
		
	}
	/**
	 * Nothing is posted when mdn is null or empty, and "1" is returned. Otherwise the method
	 * returns whatever processResponse returns.
	 */
	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		String result="1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest);
		Map<String, String> header = new HashMap<>();
		header.put("Content-Type", "application/x-www-form-urlencoded");
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			// This is the fallback reply when the post throws. It has no "status" key, so
			// processResponse sends it down the failure path with a null desc.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				resp = HttpClientUtil.post(send_url, param_map, charset, header);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName()
						+ ":param:" + JSONObject.parseObject(JSON.toJSONString(param_map)) + ",resp:"
						+ resp + " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName()
						+ ":param:" + param_map + ",resp:"
						+ e.getMessage() + " (" + duration + "ms)",e);
			}
			
			try {
				// processResponse catches its own exceptions, so this catch only sees errors
				// thrown from inside its catch block.
				result = processResponse(     sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName()
						+ ":param:" + param_map   + ","+"processResponse:"
						+ e.getMessage() + " (" + duration + "ms)", e);
			}
		}
		return result;
	}

	/**
	 * 
	 * 根据mdnmd5返回原mdn
	 * 
	 * @param mdn_str
	 * @param mdnMD5
	 * @return
	 * @throws Exception
	 */
	public String getMdn(String mdn_str, String mdnMD5) throws Exception {
		// Hashes each comma-separated number with MD5Util and returns the first one whose hash
		// equals mdnMD5.
		if (mdn_str != null) {
			String mdns[] = mdn_str.split(",");
			if (mdns != null && mdns.length > 0) {
				for (int j = 0; j < mdns.length; j++) {
					String mdn = mdns[j];
					String md5 = MD5Util.getMD5(mdn);
					if (md5.equals(mdnMD5)) {
						return mdn;
					}
				}
			}
		}
		// When mdn_str is null or no hash matches, the fixed fallback number is returned instead
		// of null.
		return "13000000000";
	}
	
	/**
	 * Emits size records for each comma-separated number. For example, "a,b" with size 2 gives
	 * four submit/report pairs with NUM 0,1,0,1, and size 0 emits nothing. Afterwards the
	 * request's mdn holds only the last number.
	 */
	public void writerSuccRecord(SendRequest sendRequest, String result,String desc) {
		try {
			
			int size = sendRequest.getSize();
			if (sendRequest.getMdn() != null) {
				String[] mdns;

				mdns = sendRequest.getMdn().split(",");

				if (mdns != null && mdns.length > 0) {
					for (String mdn : mdns) {

						// Every record gets a fresh 32-character lowercase UUID message id and the
						// current time as its send time.
						for (int i = 0; i < size; i++) {
							sendRequest.setResult(result);
							sendRequest.setNum(i);
							sendRequest.setMdn(mdn);
							String uuid = UUID.randomUUID().toString()
									.replace("-", "").toLowerCase();
							sendRequest.setMsgId(uuid);
							sendRequest.setSendTime(System.currentTimeMillis());
							// result_resc is set only while it is empty, so the first desc sticks
							// for every later record of the same request.
							if (sendRequest.getResult_resc() == null
									|| "".equals(sendRequest.getResult_resc())) {
								sendRequest.setResult_resc(desc);
							}
							putFailSubmitAndReport(sendRequest);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.error("_"+e.getMessage(), e);
		}
	}
	
	/**
	 * Same as the other overload but for a single given number, and it skips splitting the
	 * request's mdn.
	 */
	public void writerSuccRecord(SendRequest sendRequest, String result,String desc,String mdn) {
		try {
			int size = sendRequest.getSize();
			for (int i = 0; i < size; i++) {
				sendRequest.setResult(result);
				sendRequest.setNum(i);
				sendRequest.setMdn(mdn);
				String uuid = UUID.randomUUID().toString().replace("-", "")
						.toLowerCase();
				sendRequest.setMsgId(uuid);
				sendRequest.setSendTime(System.currentTimeMillis());
				if (sendRequest.getResult_resc() == null
						|| "".equals(sendRequest.getResult_resc())) {
					sendRequest.setResult_resc(desc);
				}
				putFailSubmitAndReport(sendRequest);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("_"+e.getMessage(), e);
		}
	}
	
	/**
	 * Both MQ send results are only logged. A failed send is not retried and does not stop the
	 * report from being sent.
	 */
	public static void putFailSubmitAndReport( 
				SendRequest sendRequest) {
		String submit = getSubmitString(  sendRequest );
		String report = getReportString(   sendRequest  );
		String topic="sms_submit";
		String topic_report="sms_report";
		// A source starting with "inter" switches both messages to the inter_submit and
		// inter_report topics.
		if(sendRequest.getSource()!=null && sendRequest.getSource().startsWith("inter")){
			topic="inter_submit";
			topic_report="inter_report";
		}
		// 发送submit
		boolean send_result = MQFactory.getInstance().send(submit, topic, "submit");
		log.info("send_result:"+send_result+",submit_topic:"+submit);
		// 发送report
		boolean send_report = MQFactory.getInstance().send(report, topic_report, "report");
		log.info("send_report:"+send_report+",report_topic:"+report);
		
	}
	
	
	/**
	 * Builds one tab-separated KEY=VALUE line. Tabs are stripped from the content because tab is
	 * the field separator, and a null content throws here.
	 */
	public static String getSubmitString(  SendRequest sendRequest) {
		StringBuffer buffer;
		
		
		buffer = new StringBuffer();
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
		// RESULT is written as "0", with the "succ" text as DESC, whatever the request's own
		// result is.
		buffer.append("0");
		buffer.append("\t");

		buffer.append("DESC=");
		buffer.append(SystemMessage.getString("succ"));
		buffer.append("\t");

		buffer.append("CALLMDN=");
		buffer.append(sendRequest.getCallMdn());

		buffer.append("\t");
		buffer.append("CONTENT=");
		// Unlike the gateway form, a CRLF becomes two \f characters here.
		buffer.append(sendRequest.getContent().
							replaceAll("\r\n", "\f\f").
							replaceAll("\n", "\f").
							replaceAll("\r", "\f").
							replaceAll("\t", ""));// 替换内容中的换行字符和制表符

		buffer.append("\t");
		buffer.append("SPID=");
		buffer.append(sendRequest.getSpId());
		
		buffer.append("\t");
		buffer.append("SEND_TIME=");
		// A send time of zero or less is replaced by the time the line is built.
		if (sendRequest.getSendTime() > 0) {
			buffer.append(FORMAT.format(new Date(sendRequest.getSendTime())));

		} else {
			buffer.append(FORMAT.format(new Date()));
		}
		buffer.append("\t");
		buffer.append("CHANNELID=");
		buffer.append(sendRequest.getChannelId());
		// SN, SOURCE, AGAIN_SEND, UID and STAT_DESC are added only when non-empty. STAT_DESC
		// carries the request's extend value.
		String sn = sendRequest.getSn();
		if(sn!=null && !"".equals(sn)){
			buffer.append("\t");
			buffer.append("SN=");
			buffer.append(sn);
		}
		
		String source = sendRequest.getSource();
		if(source!=null && !"".equals(source)){
			buffer.append("\t");
			buffer.append("SOURCE=");
			buffer.append(source);
		}
		String again_send = sendRequest.getAgain_send();
		if(again_send!=null && !"".equals(again_send)){
			buffer.append("\t");
			buffer.append("AGAIN_SEND=");
			buffer.append(again_send);
		}
		
		String uid = sendRequest.getUserId();
		if(uid!=null && !"".equals(uid)){
			buffer.append("\t");
			buffer.append("UID=");
			buffer.append(uid);
		}
		String srcId = sendRequest.getExtend();
		if(srcId!=null && !"".equals(srcId)){
			buffer.append("\t");
			buffer.append("STAT_DESC=");
			buffer.append(srcId);
		}
		
		
		// FCID and GID are grouped into one JSON field, which is left out entirely when both are
		// empty.
		JSONObject DYNCKEY=new JSONObject();
		String fcid = sendRequest.getFcid();
		if(fcid!=null && !"".equals(fcid)){
			DYNCKEY.put("FCID", fcid);
			
		}
		String gid = sendRequest.getGid();
		if(gid!=null && !"".equals(gid)){
			DYNCKEY.put("GID", gid);
		}
		if(!DYNCKEY.isEmpty()){
			buffer.append("\t");
			buffer.append("DYNCKEY=");
			buffer.append(DYNCKEY.toJSONString());
		}
		
		// Always appended, so a null value is written as the text "null".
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
	 * Builds the tab-separated report line. DESC is DELIVRD only when the request's result is "0"
	 * and BF001 for anything else, including null.
	 */
	public static String getReportString( 
			SendRequest sendRequest){
		StringBuffer buff = new StringBuffer();
		String spid=sendRequest.getSpId();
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
			buff.append("BF001");
		}
		buff.append("\t");
		
		buff.append("ARRIVE_TIME=");
		// nextInt(8) yields 0 to 7, so the arrival time lands 1 to 8 seconds after the line is
		// built.
		Random r1=new Random();
		buff.append(REPORT_FORMAT.format(new Date(System.currentTimeMillis()
				+ (r1.nextInt(8)+1) * 1000)));
		buff.append("\t");

		String taskid = sendRequest.getTaskId();			
		buff.append("TASKID=");
		buff.append(taskid);
		buff.append("\t");

		int size = sendRequest.getSize();			
		buff.append("SIZES=");
		buff.append(size);
		buff.append("\t");
		
		// Written as raw epoch milliseconds, unlike the formatted SEND_TIME in the submit line.
		long sendTime = sendRequest.getSendTime();			
		buff.append("SENDTIME=");
		buff.append(sendTime);
		buff.append("\t");
		
		String content = sendRequest.getContent();
		// CONTENT is written only when the content is non-empty, so a null content does not throw
		// here.
		if(content!=null && !"".equals(content)){
			buff.append("CONTENT=");
			buff.append(sendRequest.getContent().
										replaceAll("\r\n", "\f\f").
										replaceAll("\n", "\f").
										replaceAll("\r", "\f").
										replaceAll("\t", ""));// 替换内容中的换行字符和制表符
			buff.append("\t");
		}
		String sn = sendRequest.getSn();
		if(sn!=null && !"".equals(sn)){
			buff.append("\t");
			buff.append("SN=");
			buff.append(sn);
		}
		
		String source = sendRequest.getSource();
		if(source!=null && !"".equals(source)){
			buff.append("\t");
			buff.append("SOURCE=");
			buff.append(source);
		}
		String again_send = sendRequest.getAgain_send();
		if(again_send!=null && !"".equals(again_send)){
			buff.append("\t");
			buff.append("AGAIN_SEND=");
			buff.append(again_send);
		}
		String uid = sendRequest.getUserId();
		if(uid!=null && !"".equals(uid)){
			buff.append("\t");
			buff.append("UID=");
			buff.append(uid);
		}
		
		
		String price = sendRequest.getPrice();
		if(price!=null && !"".equals(price)){
			buff.append("\t");
			buff.append("PRICE=");
			buff.append(price);
		}
		
		JSONObject DYNCKEY=new JSONObject();
		String fcid = sendRequest.getFcid();
		if(fcid!=null && !"".equals(fcid)){
			DYNCKEY.put("FCID", fcid);
			
		}
		String gid = sendRequest.getGid();
		if(gid!=null && !"".equals(gid)){
			DYNCKEY.put("GID", gid);
		}
		if(!DYNCKEY.isEmpty()){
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
	 * Builds one audit-task row for a single number, counted as one message, and hands it to
	 * writeImTaskRecord.
	 */
	public void sendAudit(SendRequest sendRequest,String extendAccessNum,String mdn  ) {
		
		// The segment count of the content, for example 2 for 71 characters.
		int len=getLen(sendRequest.getContent());
		
		
		   // A LinkedHashMap keeps insertion order, so the keys appear in the pushed line in the
		   // order they are put.
		   Map<String, String> map=new LinkedHashMap<>();
		   
		   	   map.put("opt", "insert");// 插入sql
		   	   map.put("table", "sms_api_audit_task");// 表名sms_api_audit_task
		   	   Date time= new Date();
		   	   map.put("createtime", REPORT_FORMAT.format(time));
		   	   map.put("id", sendRequest.getTaskId());
		       map.put("sp_id", sendRequest.getSpId());
		       map.put("content", sendRequest.getContent());
		       map.put("total", "1"); // 总短信数量
		       map.put("status", "1");
		       map.put("send_type", "1000");
		       map.put("task_type", "1");
		       map.put("audit_reason", "limit");
		       map.put("createid", sendRequest.getUserId());
		       int allNumber=len;
		       map.put("allnumber", String.valueOf(allNumber));
		        //0 未知 1-联通 2-电信 3-移动 4-国际
			   	int otype=isValid(mdn);
		       // At most one carrier column is set. Codes 0 and 4 set none of the three.
		       if(otype==1) {
		    	   map.put("unicomnumber", "1");
		    	   }
		       if(otype==2) {
		    	   map.put("telecomnumber", "1");
		    	   }
		       if(otype==3) {
		    	   map.put("mobilenumber", "1");
		    	   }
		       // Null extension, sn and msgFmt become empty strings, so they are not written as
		       // "null".
		       map.put("extendAccessNum", extendAccessNum==null?"":extendAccessNum);
		       map.put("sn", sendRequest.getSn()==null?"":sendRequest.getSn());
		       map.put("msgFmt", sendRequest.getMsgFmt()==null?"":sendRequest.getMsgFmt());
		       map.put("cron_time", "");
		       writeImTaskRecord(map);
		
	 }
	
	/**
	 * Joins the map as tab-separated UPPERCASE_KEY=value pairs and left-pushes the line onto the
	 * Redis list "api_sms_task". Errors are logged and not rethrown, and a null map is ignored.
	 */
	public void writeImTaskRecord(Map<String, String> map) {
		
		if (map != null) {
			long begin = System.currentTimeMillis();
			try {
				StringBuffer buffer = new StringBuffer();
				Iterator<String> it = map.keySet().iterator();
				int n = 0;
				while (it.hasNext()) {

					String key = it.next();
					String value = map.get(key);
					// Only the content value is cleaned. Its tabs become spaces so they cannot
					// split a field, while other values are written as they are, with null as
					// "null".
					if ("content".equals(key)&&value!=null) {
						if(value.contains("\t")){
							value = value.replace("\t", " ");
						}
					}
					// The tab goes before every pair except the first, so the line has no leading
					// or trailing separator.
					if (n > 0) {
						buffer.append("\t");
					}
					buffer.append(key.toUpperCase()).append("=").append(value);
					n++;
				}
				Long mq_size=0L;
			
				mq_size = JedisUtil.lpush("api_sms_task",
							 buffer .toString());

				log.info(buffer.toString() + ",mqsize:" + mq_size + "("
						+ (System.currentTimeMillis() - begin) + "ms)");
		
			} catch (Exception e) {
				e.printStackTrace();
				log.error(map.toString() +"_"+ e.toString());

			}
		} 
	}
	
	/**
	 * Counts UTF-16 characters. Content of up to 70 characters is one segment, and anything longer
	 * is split into segments of 67, rounded up. A null content throws.
	 */
	public int getLen(String smsContent) {
		int length=1;
		if(smsContent.length()<=70) {
			length=1;
		}else {
			// For example, 71 gives 70/67+1 = 2, 134 gives 2, and 135 gives 3.
			length=(smsContent.length()-1)/67+1;
		}
		
		return length;
	}
	
	/**
	 * The first pattern that matches wins, so their order decides the code when a number fits more
	 * than one. A null mdn throws.
	 */
	public static int isValid(String mdn) {
		if(mdnRegexUtil.getLt().matcher(mdn).matches()) {
			return 1;
		}else if(mdnRegexUtil.getDx().matcher(mdn).matches()) {
			return 2;
		}else if(mdnRegexUtil.getYd().matcher(mdn).matches()) {
			return 3;
		} else if (mdn.startsWith("00") && mdn.length() <= 20) {
			return 4;
		}else {
			return 0;
		}
	}
}
