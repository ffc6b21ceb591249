/*
 * Sends SMS through an HTTP gateway that works from templates, and turns the gateway's reply into
 * queue records. sendSms(SendRequest) applies speed control and creates the channel's template
 * reader on first use. It then delegates to sendSms(url, request, charset), which builds form
 * parameters, posts them and passes the reply to processResponse. Parameters are built by first
 * looking for a stored template whose text equals the content exactly, and otherwise by extracting
 * variables with TemplateStringUtilV2. A zero error_code writes submit and report records to the
 * message queue; every other outcome goes to the inherited writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.juhe;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat REPORT_FORMAT  = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * One speed controller per connection instance, fed the channel's param settings on every
	 * send.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	/**
	 * Stays null until the first sendSms(SendRequest) call; containTemplate and the
	 * TemplateStringUtilV2 fallback both read it, so request building depends on that call having
	 * run.
	 */
	private TemplateReadThread templateReadThread = null;
	
	public String sendSms(SendRequest sendRequest) {
		Integer speed = param.getInteger("speed");
		// A positive configured speed is enforced through controlSpeed; a missing, zero or
		// negative value goes to getSpeed instead.
		if(speed != null && speed.intValue() > 0){
			speedUtil.controlSpeed(speed, param);
		}else {
			speedUtil.getSpeed(param);
		}
		// The lock makes concurrent first sends on this instance create only one template reader;
		// the reader is keyed by the request's channel id, not the channelId field.
		synchronized(channelId){
			if(templateReadThread == null){
				//加载模板
				templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
			}
		}
		
		String send_url = param.getString("sendurl");
		return sendSms(send_url,sendRequest,"utf-8");
	}

	/**
	 * Returns null; the send path builds its parameters with createRequestmapJSON instead.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}

	public Map<String, String> createRequestmapJSON(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn(); // 手机号
			String content = sendRequest.getContent(); // 短信内容
			// CRLF is replaced before lone CR and LF, so a Windows line break becomes a single
			// form feed: "a\r\nb" gives "a\fb", not "a\f\fb".
			content = content.replace("\r\n", "\f").replace("\r", "\f") .replace("\n", "\f");
			String callMdn = sendRequest.getCallMdn();
			// Strips one trailing comma from a comma-separated number list, e.g.
			// "13800000000,13900000000," becomes "13800000000,13900000000".
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix"); 
			String key = param.getString("key");
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
		
			content = content.replace("\r\n", "\f").replace("\r", "\f") .replace("\n", "\f");
			// An exact match against a stored template text means the content has no variables, so
			// only the template id is sent.
			String[] templates= containTemplate(content);//是否包含模板，包含，获取模板id，模板变量
			
			String newContent = content;
			if(templates != null){
				newContent = templates[0];//读取
				log.info("第一个if中的newContent为："+newContent);
			}else{
				// Fallback: pattern-match the content against the templates, then pull variable
				// name/value pairs out of it using the matched template text in templates[2].
				TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
				templates = templateStringUtilV2.matcheTemplate(content);
				log.info("template为空"+templates);
				if(templates != null){
					log.info("进入第二个if");
					String template_str =  templates[2];//模板内容
					Map<String, String> su = templateStringUtilV2.getVarAndKey(content, template_str);
				
					newContent = templates[0];
					
					if(su!=null && su.size() > 0){
						//#变量名#=变量值&#变量名#=变量值&#变量名#=变量值
						StringBuffer tplValueSb = new StringBuffer();
						// Builds "#name#=value&..."; any '#', '&' or '=' inside a value is
						// percent-escaped first so it cannot be read as a delimiter.
						for(Map.Entry entry : su.entrySet()){
							String keyV = (String)entry.getKey();
							String value = (String)entry.getValue();
							value = value.replace("#", "%23");
							value = value.replace("&", "%26");
							value = value.replace("=", "%3D");
							tplValueSb.append("#");
							tplValueSb.append(keyV);
							tplValueSb.append("#=");
							tplValueSb.append(value);
							tplValueSb.append("&");
						}
						String tplValue = tplValueSb.toString();
						// Drops the final '&'; su is known to be non-empty here, so the string has
						// at least one entry.
						tplValue = tplValue.substring(0, tplValue.length()-1);
						// The single-argument encode uses the platform default charset. Example:
						// code=12#3 becomes "#code#=12%233" and then "%23code%23%3D12%25233".
						tplValue = java.net.URLEncoder.encode(tplValue);
						param_map.put("tplValue", tplValue);
					}
				}
			}
			param_map.put("key", key);
			// Holds the template id when either match succeeded; when neither matched, the raw
			// content is sent as tplId.
			param_map.put("tplId", newContent);
			param_map.put("mobile", mdn);
		} catch (Exception e) {
			// Any exception returns the map with only the entries put before the failure, which
			// may leave it empty.
			log.error("md5 password fail_"+ e.getMessage(), e);
		}
		return param_map;
	}
	
	/**
	 * Returns "0" only when error_code is the string "0"; a null reply, a non-zero code or a parse
	 * error returns "1" and is recorded through writerSubmit.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if(resp != null){
				JSONObject res = JSONObject.parseObject(resp);
				if ("0".equals(res.getString("error_code"))) { 
					result = "0";
					// The desc passed here only fills result_resc when that is empty; the submit
					// record prints the success message for result "0" regardless.
					writerSuccRecord(sendRequest,result, desc, smsId);
				}else {
					// The gateway's reason text becomes the failure description; it is null if the
					// reply has no reason field.
					desc = res.getString("reason"); 
					writerSubmit(sendRequest, result, desc, smsId, false);
				}
			}else{
				writerSubmit(sendRequest, result, desc, smsId, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(), e);
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;
	}
	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn(); 
		long begin = System.currentTimeMillis(); 
		Map<String, String> param_map = createRequestmapJSON(sendRequest); 
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			// 日志中不输出接口密钥
			Map<String, String> log_map = new HashMap<String, String>(param_map);
			log_map.remove("key");
			// If the post throws, this default reply reaches processResponse; it has no
			// error_code, so the failure branch runs with a null reason.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				resp = HttpClientUtil.post(send_url, param_map, charset);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:"
						+ JSONObject.parseObject(JSON.toJSONString(log_map)) + ",resp:" + resp + " (" + duration
						+ "ms)");
			} catch (Exception e){
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + log_map + ",resp:"
						+ e.getMessage() + " (" + duration + "ms)",e);
			}
			try{
				// If processResponse itself throws, the result stays "1".
				result = processResponse(sendRequest, resp);
			}catch(Exception e){
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + log_map + ",processResponse:"
						+ e.getMessage() + " (" + duration + "ms)",e);
			}
		}
		return result;
	}

	/**
	 * For every comma-separated number it writes size records, each with a fresh 32-character
	 * lowercase UUID and the current send time. It mutates the shared request, so afterwards mdn
	 * holds the last number. Example: "a,b" with size 2 gives four records, num 0 and 1 for each
	 * number.
	 */
	public void writerSuccRecord(SendRequest sendRequest, String result, String desc, String smsId) {
		try {
			int size = sendRequest.getSize();
			String mdn_str = sendRequest.getMdn();
			if(mdn_str != null){
				String[] mdns = mdn_str.split(",");
				if(mdns !=null && mdns.length > 0){
					for(int j = 0;j < mdns.length;j ++){//手机号
						String mdn = mdns[j]; 
						for (int i = 0; i < size; i++) {
							sendRequest.setResult(result);
							sendRequest.setNum(i);
							sendRequest.setMdn(mdn);
							String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
							sendRequest.setMsgId(uuid);
							sendRequest.setSendTime(System.currentTimeMillis());
							// result_resc is set only once, so the first description written
							// sticks for every later record.
							if (sendRequest.getResult_resc() == null || "".equals(sendRequest.getResult_resc()))
								sendRequest.setResult_resc(desc);
							putFailSubmitAndReport(sendRequest);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("_" + e.getMessage(), e);
		}
	}

	/**
	 * Always publishes the submit record, but publishes a report only when the result is "0";
	 * sources starting with "inter" use the inter_* topics.
	 */
	public static void putFailSubmitAndReport(SendRequest sendRequest) {

		String submit = getSubmitString(sendRequest);
		String report = getReportString(sendRequest);
		String topic = "sms_submit";
		String topic_report = "sms_report";
		if(sendRequest.getSource() != null && sendRequest.getSource().startsWith("inter")){
			topic = "inter_submit";
			topic_report = "inter_report";
		}
		boolean send_result = MQFactory.getInstance().send(submit,topic,"submit");
		log.info("send_result:" + send_result + ",submit_topic:"+submit);
		
		if("0".equals(sendRequest.getResult())){
			boolean send_report = MQFactory.getInstance().send(report,topic_report,"report");
			log.info("send_report:" + send_report+ ",report_topic:"+report);
		}
	}
	
	/**
	 * Builds a tab-separated KEY=VALUE line; RESULT is written as 0 in every case, and DESC is, in
	 * priority order, the success message, result_resc, the network-failure message for "99", or
	 * the generic failure message.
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
		buffer.append("RESULT=0");
		
		buffer.append("\t");
		buffer.append("DESC=");
		if ("0".equals(sendRequest.getResult()))
			buffer.append(SystemMessage.getString("succ"));
		else if (sendRequest.getResult_resc() != null && !"".equals(sendRequest.getResult_resc()))
			buffer.append(sendRequest.getResult_resc());
		else if("99". equals(sendRequest.getResult()))
			buffer.append(SystemMessage.getString("network_fail"));
		else buffer.append(SystemMessage.getString("fail"));
		
		buffer.append("\t");
		buffer.append("CALLMDN=");
		buffer.append(sendRequest.getCallMdn());

		buffer.append("\t");
		buffer.append("CONTENT=");
		// Unlike the request body, CRLF becomes two form feeds here; tabs are removed so they
		// cannot split the field list.
		buffer.append(sendRequest.getContent().replaceAll("\r\n", "\f\f").replaceAll("\n", "\f")
				.replaceAll("\r", "\f").replaceAll("\t", ""));

		buffer.append("\t");
		buffer.append("SPID=");
		buffer.append(sendRequest.getSpId());
		
		
		buffer.append("\t");
		buffer.append("SEND_TIME=");
		// A send time of zero or below falls back to the current time.
		if(sendRequest.getSendTime() > 0l)
			buffer.append(FORMAT.format(new Date(sendRequest.getSendTime())));
		else buffer.append(FORMAT.format(new Date()));

		buffer.append("\t");
		buffer.append("CHANNELID=");
		buffer.append(sendRequest.getChannelId());
		
		String sn = sendRequest.getSn();
		if (sn != null && !"".equals(sn)) {// 流水号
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
		if (again_send != null && !"".equals(again_send)) {// 再次提交短信唯一标识
			buffer.append("\t");
			buffer.append("AGAIN_SEND=");
			buffer.append(again_send);
		}
		String uid = sendRequest.getUserId();// userId
		if (uid != null && !"".equals(uid)) {// userid
			buffer.append("\t");
			buffer.append("UID=");
            buffer.append(uid);
		}
		// The request's extend value is written under the STAT_DESC key.
		String srcId = sendRequest.getExtend();
		if (srcId != null && !"".equals(srcId)) {// 扩展码
			buffer.append("\t");
			buffer.append("STAT_DESC=");
			buffer.append(srcId);
		}
		// FCID and GID are grouped into one JSON field that is written only when at least one of
		// them is non-empty.
		JSONObject DYNCKEY = new JSONObject();
		String fcid = sendRequest.getFcid();// fcid
		if (fcid != null && !"".equals(fcid)) {
			DYNCKEY.put("FCID", fcid);
		}
		String gid = sendRequest.getGid();// gid
		if (gid != null && !"".equals(gid)) {
			DYNCKEY.put("GID", gid);
		}
		if(!DYNCKEY.isEmpty()){
			buffer.append("\t");
			buffer.append("DYNCKEY=");
			buffer.append(DYNCKEY.toJSONString());
		}
		String cmppCall = sendRequest.getCmppCall();// 用户号码
		// CMPPCALL and APITYPE are always appended; StringBuffer writes a null value as the text
		// "null".
		buffer.append("\t");
		buffer.append("CMPPCALL=");
		buffer.append(cmppCall);

		String apiType = sendRequest.getApiType();// 接口类型
		buffer.append("\t");
		buffer.append("APITYPE=");
		buffer.append(apiType);
		return buffer.toString();
	}
	
	/**
	 * Builds a report line marked RESULT=0 and DESC=DELIVRD. Unlike the submit line, it writes
	 * SENDTIME as raw epoch milliseconds and includes PRICE.
	 */
	public static String getReportString(SendRequest sendRequest){
		StringBuffer buff = new StringBuffer();
		String spid = sendRequest.getSpId();
		buff.append("SPID="+spid);
		buff.append("\t");
		buff.append("MESSAGEID="+sendRequest.getMsgId());
		buff.append("\t");
		buff.append("CHANNELID="+sendRequest.getChannelId());
		buff.append("\t");
		String callMdn = sendRequest.getCallMdn();
		buff.append("CALLMDN="+callMdn);
		buff.append("\t");
		String mdn = sendRequest.getMdn();
		buff.append("MDN="+mdn);
		buff.append("\t");
		buff.append("NUM="+sendRequest.getNum());
		buff.append("\t");
		buff.append("RESULT=0");
		buff.append("\t");
		buff.append("DESC=DELIVRD");
		buff.append("\t"); 
		buff.append("ARRIVE_TIME=");
		Random r1 = new Random();
		// nextInt(8) gives 0–7, so the arrival time is 1 to 8 seconds after now; e.g. a draw of 4
		// gives now+5s, formatted as yyyyMMddHHmmss.
		buff.append(REPORT_FORMAT.format(new Date(System.currentTimeMillis() + (r1.nextInt(8) + 1) * 1000)));
		buff.append("\t");
		String taskid = sendRequest.getTaskId();
		buff.append("TASKID="+taskid); 
		buff.append("\t");
		int size = sendRequest.getSize();
		buff.append("SIZES="+size);
		buff.append("\t");
		long sendTime = sendRequest.getSendTime();
		buff.append("SENDTIME="+sendTime);
		buff.append("\t");
		
		String content = sendRequest.getContent();
		if(content != null && !"".equals(content)){
			buff.append("CONTENT=");
			buff.append(sendRequest.getContent().replaceAll("\r\n", "\f\f")
					.replaceAll("\n", "\f")
					.replaceAll("\r", "\f")
					.replaceAll("\t", ""));
			buff.append("\t");
		}
		String sn = sendRequest.getSn();
		if (sn != null && !"".equals(sn)) {// 流水号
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
		if (again_send != null && !"".equals(again_send)) {// 再次提交短信唯一标识
			buff.append("\t");
			buff.append("AGAIN_SEND=");
			buff.append(again_send);
		}
		
		String uid = sendRequest.getUserId();// userId
		if (uid != null && !"".equals(uid)) {// userId
			buff.append("\t");
			buff.append("UID=");
			buff.append(uid);
		}
		String price = sendRequest.getPrice();// 单条短信金额
		if(price != null && !"".equals(price)){
			buff.append("\t");
			buff.append("PRICE="); 
			buff.append(price);
		}
		JSONObject DYNCKEY = new JSONObject();
		String fcid = sendRequest.getFcid();// fcid
		if (fcid != null && !"".equals(fcid)) {
			DYNCKEY.put("FCID", fcid);
		}
		String gid = sendRequest.getGid();// gid
		if (gid != null && !"".equals(gid)) {
			DYNCKEY.put("GID", gid);
		}
		if(!DYNCKEY.isEmpty()){
			buff.append("\t");
			buff.append("DYNCKEY=");
			buff.append(DYNCKEY.toJSONString());
		}
		String cmppCall = sendRequest.getCmppCall();// 用户号码
		buff.append("\t");
		buff.append("CMPPCALL=");
		buff.append(cmppCall);

		String apiType = sendRequest.getApiType();// 接口类型
		buff.append("\t");
		buff.append("APITYPE=");
		buff.append(apiType);

		return buff.toString();
	}
	
	/**
	 * 模板相关代码
	 *
	 */
	public String[] containTemplate(String smsContent)
	{
		// Scans the loaded rows in order and returns the first one whose index 1 equals the
		// content exactly. A row that throws, such as one that is too short, is logged and
		// skipped. Null content, an empty list or no match all return null.
		List<String[]> list = templateReadThread.getTemplate();
		if(list != null && list.size() > 0)
		{
			for(int i = 0;i < list.size();i ++)
			{
				try{
					//0 shortName  1 签名模板 ,2 模板  模板变量【验证码】我是#code#key:shortName+"_"+template;
					String[] templates = list.get(i);
					String template_str = templates[1];
					if(smsContent == null || !smsContent.equals(template_str))
						continue;
					return templates;
				}catch(Exception e)
				{
					e.printStackTrace();
					log.error("audit template:"+e);
				}
			}
			return null;
		}else
		    return null;
	}
}
