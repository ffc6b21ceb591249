/*
 * Submits SMS sends to an HTTP channel and records the outcome of each submit. sendSms applies the
 * speed setting and picks the "/option" or "/send" endpoint. It then calls sendSms3, which builds
 * a JSON body with createRequestmap1, posts it, and passes the reply to processResponse for
 * writerSubmit. The inherited param config supplies the URL, speed, SiID and Key. Each request is
 * signed with the MD5 of SiID, the formatted current time and Key.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClient3Util;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Created on the first sendSms call; createRequestmap1 later reads the class-level
	 * TemplateReadThread.template map.
	 */
	private TemplateReadThread templateReadThread = null;
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	public String sendSms(SendRequest sendRequest) {
		if (templateReadThread == null) {
			templateReadThread = new TemplateReadThread();
		}
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		// A configured positive speed goes to controlSpeed; a missing, zero or negative value goes
		// to getSpeed instead.
		if (speed != null && speed > 0)
			speedUtil.controlSpeed(speed, param);
		else
			speedUtil.getSpeed(param);

		// This test matches the one in createRequestmap1, so the endpoint suffix and the Method
		// field agree: a sendurl ending in "/api" becomes ".../api/option" when vars are present.
		if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
			send_url = send_url + "/option";
		} else {
			send_url = send_url + "/send";
		}

		return sendSms3(send_url, sendRequest, "UTF-8");
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("sendRequest:" + sendRequest);
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId = sendRequest.getChannelTemplateId();
			// Drops one trailing comma, so "a,b," becomes "a,b"; the "m" entry carries this
			// trimmed list as is.
			if (mdn.endsWith(","))
				mdn = mdn.substring(0, mdn.lastIndexOf(","));

			String prefix = param.getString("prefix");
			// Strips as many leading characters as the prefix is long, without checking that they
			// match: prefix "1065" and callMdn "106512" give "12".
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length())
				srcId = callMdn.substring(prefix.length());

			String SiID = param.getString("SiID");
			String Key = param.getString("Key");
			String tid = param.getString("tid");
			JSONArray mdnArr = new JSONArray();
			String[] mdns = mdn.split(",");
			for (int i = 0; i < mdns.length; i++) {
				mdnArr.add(mdns[i]);
			}
			// The one timestamp string feeds both the MD5 input SiID+Date+Key and the Date field,
			// so both must come from this single call.
			String Date1 = fast2.format(new Date());
			String Authenticator = MD5Util.getMD5(SiID + Date1 + Key);
			param_map.put("Authenticator", Authenticator);
			param_map.put("SiID", SiID);
			param_map.put("Date", Date1);
			param_map.put("tid", tid);
			param_map.put("m", mdn);

			if(channelTemplateId!=null){
				// The template id is used if set, else the content; the first "】" becomes "|" and
				// then the first "【" is removed, so "【Sign】Hello" gives "Sign|Hello".
				param_map.put("MsgID", channelTemplateId.replaceFirst("】", "|").replaceFirst("【", ""));
			}else{
				param_map.put("MsgID", content.replaceFirst("】", "|").replaceFirst("【", ""));
			}

			param_map.put("Method", "send");

		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	/**
	 * Returns a new JSONObject on every path, so sendSms3's null check on it never trips; on an
	 * exception it holds whatever was put before the failure.
	 */
	public JSONObject createRequestmap1(SendRequest sendRequest)  {
		JSONObject param_map = new JSONObject();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId = sendRequest.getChannelTemplateId();
			if (mdn.endsWith(","))
				mdn = mdn.substring(0, mdn.lastIndexOf(","));

			String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length())
				srcId = callMdn.substring(prefix.length());

			String SiID = param.getString("SiID");
			String Key = param.getString("Key");
			String[] mdns = mdn.split(",");
			String Date1 = fast2.format(new Date());
			String Authenticator = MD5Util.getMD5(SiID + Date1 + Key);

			param_map.put("Authenticator", Authenticator);
			param_map.put("SiID", SiID);
			param_map.put("Date", Date1);
			// Phones is sent as a JSON array of the comma-separated numbers.
			param_map.put("Phones", mdns);

			if(channelTemplateId!=null){
				param_map.put("MsgID", channelTemplateId.replaceFirst("】", "|").replaceFirst("【", ""));
			}else{
				param_map.put("MsgID", content.replaceFirst("】", "|").replaceFirst("【", ""));
			}

			if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
				param_map.put("Method", "option");
				JSONArray  Content = new JSONArray();
				// The template entry for this id is a JSON object mapping frame names to
				// comma-separated variable names, e.g. {"1-1":"v1,v2"}.
				String vars = TemplateReadThread.template.get(channelTemplateId);
				JSONObject jsonVar = JSONObject.parseObject(vars);
				// Only the first object of the vars JSON array is used. With vars
				// [{"v1":"A","v2":"B"}] and the template above, Content becomes
				// [{"Frame":"1-1","Param":{"v1":"A","v2":"B"}}].
				JSONObject var = JSONArray.parseArray(sendRequest.getVars()).getJSONObject(0);
				log.info("Vars" + vars);
				if(jsonVar != null) {
					Set<Map.Entry<String, Object>> set = jsonVar.entrySet();
					for (Iterator<Map.Entry<String, Object>> iter = set.iterator(); iter.hasNext();) {
						JSONObject json = new JSONObject();
						Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
						json.put("Frame",entry.getKey());
						String[] vs = entry.getValue().toString().split(",");
						JSONObject Param = new JSONObject();
						for(String v : vs){
							Param.put(v, var.get(v));
						}
						json.put("Param",Param);
						Content.add(json);
					}
				}else{
					log.info("没有拿到参数对应的帧顺序");
				}
				param_map.put("Content", Content);
			} else {
				param_map.put("Method", "send");
			}
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}
	
	@Override
	public String sendSms3(String send_url, SendRequest sendRequest, String charset) {
		// Stays "1" (failure) and no request is made if mdn is null or empty.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		long duration = 0;
		sendRequest.getSize();
		JSONObject param_map = createRequestmap1(sendRequest);
		if (!"".equals(mdn) && null != mdn && param_map != null) {
			log.info(this.channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map);
			// If the post throws, resp keeps "1" and processResponse still runs. It calls
			// writerSubmit on both its normal and its exception path.
			String resp = "1";
			try {
				resp = HttpClient3Util.post(send_url, param_map, charset);
				log.info(this.channelId + "," + Thread.currentThread().getName() + ":resp:" + resp);
			} catch (Exception e) {
				duration = System.currentTimeMillis() - begin;
				log.error(
						this.channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map + ",resp:"
								+ e.getMessage() + " (" + duration + "ms)",
						e);
			}
			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				duration = System.currentTimeMillis() - begin;
				log.error(this.channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map
						+ ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			// Measured from method entry, so the logged time covers building the body, the post
			// and processResponse.
			duration = System.currentTimeMillis() - begin;
			log.info(this.channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map + ",resp:"
					+ resp + " (" + duration + "ms)");

		}
		return result;
	}

	/**
	 * ResCode "1000" gives result "0" and TransID as smsId. Any other code keeps "1", with ResMsg
	 * as desc. A null resp keeps desc "conn:fail" and smsId "0".
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				if ("1000".equals(res.getString("ResCode"))) {
					result = "0";
					smsId = res.getString("TransID");
				} else {
					desc = res.getString("ResMsg");
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}

		return result;
	}
	/**
	 * Prints the replace form next to the replaceFirst form. On this sample, replace also rewrites
	 * the second bracketed phrase, while replaceFirst changes only the leading sign pair.
	 */
	public static void main(String[] args) {
		String content = "【示例金融】尊敬的联通客户，您领取的专属权益【示例金融30天免息券】已到账，请前往联通手机营业厅APP-沃信用分-借现金查看使用。回TD退订 ";
		System.out.println(content.replace("】","|").replace("【",""));
		System.out.println(content.replaceFirst("】","|").replaceFirst("【",""));
	}

}
