/*
 * Sends a text message to an HTTP endpoint set in the inherited `param` settings, then turns the
 * JSON reply into submit and report records on a message queue. `sendSms` applies rate control
 * first and then posts through the parent class. `createRequestmap` builds a form map whose one
 * entry is an MD5 digest of the recipient list. `processResponse` treats code "0" with result "1"
 * as success, and `writerSuccRecord` expands that into one record per recipient and per message
 * part; every other outcome goes to `writerSubmit`. `putFailSubmitAndReport` turns each record
 * into tab-separated KEY=VALUE lines with `getSubmitString` and `getReportString`.
 */
package cn.com.talrolor.sms.channel.http.template.paipaidai;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	/**
	 * FastDateFormat is thread-safe, so these static instances can be shared by concurrent sends;
	 * FORMAT renders SEND_TIME in submit lines and REPORT_FORMAT renders ARRIVE_TIME in report
	 * lines.
	 */
	public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * Each connection instance has its own limiter, and every send passes it the same `param`
	 * settings.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	
	/**
	 * 中文短信发送
	 */
	public String sendSms(SendRequest sendRequest)  {
		//速率控制模拟
		Integer speed = param.getInteger("speed");
		// A positive "speed" setting throttles through controlSpeed; if the setting is missing,
		// zero or negative, getSpeed is called with the settings instead.
		if(speed != null && speed >0){
			speedUtil.controlSpeed(speed, param);
		}else {
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");
		// Posts to the configured sendurl as UTF-8 and returns the parent's result unchanged.
		return super.sendSms(send_url,sendRequest,"utf-8",true,false);
	}
	
	
	/**
	 * 获取请求参数
	 */
	public  Map<String,String> createRequestmap(SendRequest sendRequest) {
		Map<String,String> param_map = new HashMap<String,String>();
		try{
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			// Windows, old Mac and Unix line breaks each become a single form feed; "\r\n" is
			// replaced first, so "a\r\nb" becomes "a\fb" and not "a\f\fb".
			content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
			String callMdn = sendRequest.getCallMdn();
			// Only one trailing comma is removed: "111,222," becomes "111,222". A null recipient
			// list throws here, and the catch below then returns an empty map.
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			
			String prefix = param.getString("prefix");
			if(prefix != null && !"".equals(prefix)){
				// Only the lengths are compared, not the contents: with prefix "1069" and callMdn
				// "106912", srcId becomes "12". If callMdn is not longer than the prefix, srcId
				// stays empty.
				if(callMdn.length() > prefix.length()){
					srcId = callMdn.substring(prefix.length());
				}
			}
			
			// The digest is taken over the whole comma-separated list after the trailing comma is
			// trimmed.
			String data = MD5Util.getMD5(mdn);
			
			param_map.put("data", data);
			
		}catch(Exception e){
			// Any failure is logged, and the map is returned as filled so far, which may be empty.
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		
		return param_map;
	}

	/**
	 * 处理返回结果
	 */
	public  String processResponse(SendRequest sendRequest,String resp)  {
		// These defaults stay in place for a null response, for a failed parse and for any
		// rejection that does not overwrite desc.
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";

		try{
			if(resp != null){
				JSONObject res = JSONObject.parseObject(resp);
				// Success needs both code "0" and result "1". desc is still "conn:fail" when
				// passed on, but it never shows in the DESC field because getSubmitString prints
				// the success text whenever the result is "0".
				if("0".equals(res.getString("code"))){
					String status = res.getString("result");
					if("1".equals(status)){
						result = "0";
						smsId = res.getString("msgGroup");
						writerSuccRecord(sendRequest, result, desc);
					}else{
						desc = "不准入";
						writerSubmit(sendRequest, result, desc, smsId,false);
					}
				}else{
					// For any code other than "0", the reply's own message becomes the description
					// written with the failed submit.
					desc=res.getString("message");
					writerSubmit(sendRequest, result, desc, smsId,false);
				}
			}else{
				//无响应
				writerSubmit(sendRequest, result, desc, smsId,false);
			}
		}catch(Exception e){
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(),e);
			writerSubmit(sendRequest, result, desc, smsId,false);
		}
		// Returns "0" only on success and "1" in every other case.
		return result;
	}
	
	
	/**
	 * 成功记录处理
	 * @param sendRequest
	 * @param result
	 * @param desc
	 */
	public  void writerSuccRecord(SendRequest sendRequest, String result, String desc) {
		try{
			// Writes one record per recipient and part: recipients "a,b" with size 2 give four
			// records, each with a new 32-character hex id. The shared request is overwritten on
			// each pass, so afterwards it holds the last recipient and part.
			int size = sendRequest.getSize();
			String mdn_str = sendRequest.getMdn();
			if(mdn_str!=null){
				String[] mdns = mdn_str.split(",");
				if(mdns!=null && mdns.length>0){
					for (int j = 0; j < mdns.length; j++) {
						String mdn = mdns[j];
						for (int i = 0; i < size; i++) {
							String msgId = j+"_"+mdn+"_"+i;
							sendRequest.setResult(result);
							sendRequest.setNum(i);
							sendRequest.setMdn(mdn);
							String uuid = UUID.randomUUID().toString().replace("-","").toLowerCase();
							sendRequest.setMsgId(uuid);
							sendRequest.setSendTime(System.currentTimeMillis());
							// The description is filled only if none was set, so the value from
							// the first pass carries over to every later record.
							if(sendRequest.getResult_resc()==null || "".equals(sendRequest.getResult_resc())){
								sendRequest.setResult_resc(desc);
							}
							// The setters above must run before this call, because the record
							// strings are built from the request's current fields.
							putFailSubmitAndReport(sendRequest);
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			log.error("_"+e.getMessage(),e);
		}
	}
	
	/**
	 * 写入提交记录，成功时同时写入回执
	 * @param sendRequest
	 */
	public static void putFailSubmitAndReport(SendRequest sendRequest){
		String submit = getSubmitString(sendRequest);
		String report = getReportString(sendRequest);
		String topic = "sms_submit";
		String topic_report = "sms_report";
		// A source beginning with "inter" sends both records to the inter_* topics instead of the
		// sms_* topics.
		if(sendRequest.getSource()!=null && sendRequest.getSource().startsWith("inter")){
			topic = "inter_submit";
			topic_report = "inter_report";
		}
		// The send outcome is only logged; nothing here retries a failed send.
		boolean send_result = MQFactory.getInstance().send(submit, topic,"submit");
		log.info("send_result:"+send_result+",submit_topic:"+submit);
		//成功
		if("0".equals(sendRequest.getResult())){
			boolean send_report = MQFactory.getInstance().send(report, topic_report,"report");
			log.info("send_report:"+send_report+",report_topic:"+report);
		}
	}
	
	/**
	 * 返回submit
	 * @param sendRequest
	 * @return
	 */
	public static String getSubmitString(SendRequest sendRequest){
		// Each field is KEY=VALUE and fields are separated by tabs. A null String getter is
		// written as the text "null", as StringBuffer.append does.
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
		buffer.append("RESULT="+0);
		buffer.append("\t");
		buffer.append("DESC=");
		// DESC is chosen in this order: the success text for result "0", then any stored
		// description, then the network-failure text for "99", then the generic failure text.
		if("0".equals(sendRequest.getResult())){
			buffer.append(SystemMessage.getString("succ"));
		}else if(sendRequest.getResult_resc()!=null && !"".equals(sendRequest.getResult_resc())){
			buffer.append(sendRequest.getResult_resc());
		}else if("99".equals(sendRequest.getResult())){
			buffer.append(SystemMessage.getString("network_fail"));
		}else{
			buffer.append(SystemMessage.getString("fail"));
		}
		buffer.append("\t");
		buffer.append("CALLMDN=");
		buffer.append(sendRequest.getCallMdn());
		buffer.append("\t");
		buffer.append("CONTENT=");
		// Here "\r\n" becomes two form feeds, unlike createRequestmap. Tabs are removed so that
		// the content cannot split a field.
		buffer.append(sendRequest.getContent().replaceAll("\r\n","\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t",""));
		buffer.append("\t");
		buffer.append("SPID=");
		buffer.append(sendRequest.getSpId());
		buffer.append("\t");
		buffer.append("SEND_TIME=");
		// A send time of zero or less falls back to the current time.
		if(sendRequest.getSendTime()>0){
			buffer.append(FORMAT.format(new Date(sendRequest.getSendTime())));
		}else{
			buffer.append(FORMAT.format(new Date()));
		}
		buffer.append("\t");
		buffer.append("CHANNELID=");
		buffer.append(sendRequest.getChannelId());
		String sn = sendRequest.getSn();
		// Optional fields are added only when non-empty, and each brings its own leading tab.
		if(sn != null && !"".equals(sn)){
			buffer.append("\t");
			buffer.append("SN=");
			buffer.append(sn);
		}
		String source = sendRequest.getSource();
		if(source != null && !"".equals(source)){
			buffer.append("\t");
			buffer.append("SOURCE=");
			buffer.append(source);
		}
		String again_send = sendRequest.getAgain_send();
		if(again_send != null && !"".equals(again_send)){
			buffer.append("\t");
			buffer.append("AGAIN_SEND=");
			buffer.append(again_send);
		}
		String uid = sendRequest.getUserId();
		if(uid != null && !"".equals(uid)){
			buffer.append("\t");
			buffer.append("UID=");
			buffer.append(uid);
		}
		
		// The request's extend value is written under the key STAT_DESC.
		String srcId = sendRequest.getExtend();
		if(srcId != null && !"".equals(srcId)){
			buffer.append("\t");
			buffer.append("STAT_DESC=");
			buffer.append(srcId);
		}
		// FCID and GID are grouped into one JSON value, for example {"FCID":"x"}, and the key is
		// left out when both are empty.
		JSONObject DYNCKEY = new JSONObject();
		String fcid = sendRequest.getFcid();
		if(fcid != null && !"".equals(fcid)){
			DYNCKEY.put("FCID", fcid);
		}
		String gid = sendRequest.getGid();
		if(gid != null && !"".equals(gid)){
			DYNCKEY.put("GID", gid);
		}
		if(!DYNCKEY.isEmpty()){
			buffer.append("\t");
			buffer.append("DYNCKEY=");
			buffer.append(DYNCKEY.toJSONString());
		}
		// CMPPCALL and APITYPE are always written, and they read "null" when unset.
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
	 * 返回回执
	 * @param sendRequest
	 * @return
	 */
	public static String getReportString(SendRequest sendRequest){
		StringBuffer buff = new StringBuffer();
		String spid = sendRequest.getSpId();
		buff.append("SPID=");
		buff.append(spid);
		buff.append("\t");//SP编号
		buff.append("MESSAGEID=");
		buff.append(sendRequest.getMsgId());
		buff.append("\t");//消息标识
		buff.append("CHANNELID=");
		buff.append(sendRequest.getChannelId());
		buff.append("\t");//短信中心
		String callMdn = sendRequest.getCallMdn();
		buff.append("CALLMDN=");
		buff.append(callMdn);
		buff.append("\t");//主叫号码
		String mdn = sendRequest.getMdn();
		buff.append("MDN=");
		buff.append(mdn);
		buff.append("\t");//被叫号码
		buff.append("NUM=");
		buff.append(sendRequest.getNum());
		buff.append("\t");//号码序号
		buff.append("RESULT=");
		// Every report line carries RESULT=0 and DESC=DELIVRD, whatever the gateway returned.
		buff.append(0);
		buff.append("\t");//结果
		buff.append("DESC=");
		buff.append("DELIVRD");
		buff.append("\t");//信息
		buff.append("ARRIVE_TIME=");
		Random r1 = new Random();
		// nextInt(8) gives 0 to 7, so the arrival time is 1 to 8 seconds from now; a draw of 7
		// adds 8000 ms.
		buff.append(REPORT_FORMAT.format(new Date(System.currentTimeMillis()+(r1.nextInt(8)+1)*1000)));
		buff.append("\t");//到达时间
		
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
		// SENDTIME is written as raw epoch milliseconds, while the submit line uses formatted
		// text.
		buff.append(sendTime);
		buff.append("\t");
		//短信内容
		String content = sendRequest.getContent();
		if(content != null && !"".equals(content)){
			buff.append("CONTENT=");
			//处理换行符
			buff.append(sendRequest.getContent().replaceAll("\r\n","\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t",""));
			buff.append("\t");
		}
		String sn = sendRequest.getSn();
		if(sn != null && !"".equals(sn)){
			buff.append("\t");
			buff.append("SN=");
			buff.append(sn);
		}
		String source = sendRequest.getSource();
		if(source != null && !"".equals(source)){
			buff.append("\t");
			buff.append("SOURCE=");
			buff.append(source);
		}
		String again_send = sendRequest.getAgain_send();
		if(again_send != null && !"".equals(again_send)){
			buff.append("\t");
			buff.append("AGAIN_SEND=");
			buff.append(again_send);
		}
		String uid = sendRequest.getUserId();
		if(uid != null && !"".equals(uid)){
			buff.append("\t");
			buff.append("UID=");
			buff.append(uid);
		}
		// PRICE appears only in report lines.
		String price = sendRequest.getPrice();
		if(price != null && !"".equals(price)){
			buff.append("\t");
			buff.append("PRICE=");
			buff.append(price);
		}
		
		JSONObject DYNCKEY = new JSONObject();
		String fcid = sendRequest.getFcid();
		if(fcid != null && !"".equals(fcid)){
			DYNCKEY.put("FCID", fcid);
		}
		String gid = sendRequest.getGid();
		if(gid != null && !"".equals(gid)){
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
	
	
	
}
