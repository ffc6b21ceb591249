/*
 * Sends SMS through an HTTP gateway that takes one JSON request per task. sendSms throttles by the
 * configured speed, createRequestJson builds the body, and processResponse writes one submit
 * record per phone from the gateway's result array. Template sends look up the signature that
 * SmsNotifyService stored in the Redis hash "mcwx" under the channel template id, and append it to
 * the template content.
 */
package cn.com.talrolor.sms.channel.http.template.mmsMCWX;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat
			.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat
			.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
		String send_url = this.param.getString("sendurl");
		Integer speed = this.param.getInteger("speed");

		if (speed != null && speed.intValue() > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}

		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	@Override
	public String sendSmsJson(String sendurl, SendRequest sendRequest, String charect) {
		JSONObject param_json = this.createRequestJson(sendRequest);
		String result = "1";
		String resp = "1";
		long begin = System.currentTimeMillis();
		try {

			// If the post throws, result stays "1" and no submit record is written, since only
			// processResponse writes them.
			resp = HttpClientUtil.post(sendurl, param_json, "utf-8",false);

			long duration = System.currentTimeMillis() - begin;
			result = this.processResponse(sendRequest, resp);
			log.info(channelId + "," + Thread.currentThread().getName()
					+ ":param:" + maskPassword(param_json) + ",resp:" + resp + " ("
					+ duration + "ms)");

		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName()
					+ ":param:" + maskPassword(param_json) + ",resp:"
					+ e.getMessage() + " (" + duration + "ms)", e);
		}

		return result;
	}

	public JSONObject createRequestJson(SendRequest sendRequest) {
		log.info("sendRequest:"+sendRequest);
		JSONObject param_map = new JSONObject();

		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId = sendRequest.getChannelTemplateId();
			// Drops one trailing comma, so "138,139," becomes "138,139" and the split below yields
			// no empty phone.
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}

			String prefix = this.param.getString("prefix");
			if ((prefix != null) && (!"".equals(prefix))
					&& (callMdn.length() > prefix.length())) {
				srcId = callMdn.substring(prefix.length());
			}
			String userid = this.param.getString("userId");
			String password = this.param.getString("password");
			Long now = Long.valueOf(System.currentTimeMillis());

			// The body takes the shape {"id": taskId, "method": "send", "params": {"userid",
			// "password", "submit": [{"phone", "content"}]}}.
			param_map.put("id", sendRequest.getTaskId());

			param_map.put("method", "send");
			
			List<String> list = Arrays.asList(mdn.split(","));

			JSONObject params = new JSONObject();

			params.put("userid", userid);
			params.put("password", password);

			JSONArray submit = new JSONArray();
			
			if(channelTemplateId != null && !"".equals(channelTemplateId)){
				String sign = JedisUtil.hget("mcwx", channelTemplateId);
				// With vars, the i-th object in the vars array belongs to the i-th phone, giving
				// one submit entry per phone. If vars outnumber phones, list.get throws and the
				// returned object has no "params".
				if( sendRequest.getVars()!= null && !"".equals(sendRequest.getVars())){
					StringBuffer sb = new StringBuffer();
					JSONArray  vars = JSONArray.parseArray(sendRequest.getVars());
					// 每个号码对应一组变量，内容格式：templateId=编号#变量名=值#...签名
					for(int i=0;i<vars.size();i++){
						String param = null;
						JSONObject var = vars.getJSONObject(i);
						JSONObject json = new JSONObject();
						String phone = list.get(i);
						// Pairs are joined with '#': template 12 with vars {"name":"Li"} gives
						// "templateId=12#name=Li" followed by the signature.
						for(String str:var.keySet()){
							if(param==null){
								param = str+"="+var.getString(str);
							}else{
								param +="#" + str+"="+var.getString(str);
							}
						}
						json.put("phone", phone);
						json.put("content","templateId="+channelTemplateId+"#"+param+sign);
						submit.add(json);
					}
					
				}else{
					// Without vars, one entry carries the whole comma-separated phone list.
					JSONObject json = new JSONObject();
					json.put("content","templateId="+channelTemplateId+sign);
					json.put("phone", mdn);
					submit.add(json);
				}
			}else{
				// Non-template sends pass the content through unchanged, again with all phones in
				// one entry.
				JSONObject json = new JSONObject();
				json.put("content", content);
				json.put("phone", mdn);
				submit.add(json);
			}
			params.put("submit",submit);
			param_map.put("params", params);
			
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}

		return param_map;
	}

	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc ="conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				// Expects {"result": [{"phone", "return", "msgid", "info"}]}. A "return" of "0"
				// means accepted and msgid becomes the record id; otherwise info becomes the
				// description.
				JSONArray reses = res.getJSONArray("result");
				for(int i=0;i<reses.size();i++){
					JSONObject res2 = (JSONObject) reses.get(i);
					String mdn = res2.getString("phone");
					// Each phone gets its own result and submit record; the last phone's result is
					// returned.
					result = "1"; smsId = "0"; desc = "conn:fail";
					if("0".equals(res2.getString("return"))){
						result="0";
						smsId= res2.getString("msgid");
					}else{
						desc = res2.getString("info");
					}
					this.writerSubmit(sendRequest, result, desc, smsId, false,mdn);
				}
			}
		} catch (Exception e) {
			// On a parse failure, one record without a phone is written with the values reached so
			// far, for example "1", "0" and "conn:fail" if nothing was parsed.
			this.writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		// Returns null; sendSmsJson builds its body with createRequestJson instead.
		return null;
	}

	// 日志中隐藏密码
	private static String maskPassword(JSONObject json) {
		// The round trip through a JSON string deep-copies the request, so masking leaves the
		// posted object untouched.
		JSONObject copy = JSONObject.parseObject(json.toJSONString());
		JSONObject params = copy.getJSONObject("params");
		if (params != null && params.containsKey("password")) {
			params.put("password", "******");
		}
		return copy.toJSONString();
	}

}
