/*
 * Sends template SMS messages through one HTTP gateway and records each submit result. sendSms
 * applies the configured rate limit, appends the send path to the configured base URL and passes
 * the request on with UTF-8. createRequestmap builds the signed form fields, and processResponse
 * turns the gateway's JSON reply into a submit record. Each request carries a daily token that is
 * shared through TokenUtil's static map and fetched on the first use each day for each channel.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowodx;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMdd");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
		// 请求链接地址
		String url = param.getString("url");
		// A positive speed throttles sending to that rate; a missing or non-positive value falls
		// back to getSpeed on the same config.
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0) {
			// 速度设定
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		// 请求链接地址
		url += "/mms/api/send.jhtml";
		return sendSms3(url, sendRequest, "UTF-8");
	}


	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("sendRequest:"+sendRequest);
		// 提交数据
		Map<String, String> param_map = new HashMap<>();
		try {
			String mdn = sendRequest.getMdn();
			// 获取短信模板
			String msgID = sendRequest.getChannelTemplateId();
			String channelid = sendRequest.getChannelId();
			//入参信息 此处用于取值
			String spId = param.getString("spIdp");
			String key = param.getString("key");
			// Tokens are cached per day: the key is today's yyyyMMdd followed by the channel id,
			// so a new day or an unseen channel misses and triggers a fetch before the second
			// lookup.
			String token = TokenUtil.token.get(fdt.format(new Date())+channelid);
			if(token==null||"".equals(token)){
				TokenUtil.getTokens(spId, key, channelid);
				token = TokenUtil.token.get(fdt.format(new Date())+channelid);
			}

			// Only one trailing comma is removed, e.g. "a,b," becomes "a,b"; the phone list sent
			// must match the one inside the signature.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}

			// Seconds since the epoch, not milliseconds; the same value is both signed and sent.
			String timestamp = Long.toString(System.currentTimeMillis()/1000);
			String sign = MD5Util.getMD5("msgId=" + msgID + "&phones=" + mdn + "&spId=" + spId + "&timestamp=" + timestamp
					+ "&token=" + token+"&key="+key).toUpperCase();
			param_map.put("spId", spId);// 用户名
			param_map.put("token", token);// 令牌
			param_map.put("msgId", msgID);// 模板ID
			param_map.put("phones", mdn);// 手机号码，多个以英文逗号分隔
			// With template variables, only the first object of the JSON array is sent, and the
			// signature is recomputed with params placed in alphabetical key order between msgId
			// and phones.
			if(sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())){
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				JSONObject params = vars.getJSONObject(0);
				param_map.put("params", params.toJSONString());
				sign = MD5Util.getMD5("msgId=" + msgID + "&params="+params.toJSONString()+"&phones=" + mdn + "&spId=" + spId + "&timestamp=" + timestamp
						+ "&token=" + token+"&key="+key).toUpperCase();
			}

			param_map.put("timestamp", timestamp);
			param_map.put("sign", sign);
		} catch (Exception e) {
			// Any failure is logged and the partly filled map is still returned.
			log.error("md5 password fail_" + e.getMessage(), e);
		}

		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// 成功失败
		String result = "1";
		// 短信ID与描述
		String smsId = "0";
		// Defaults describe a failed submit: result "1", id "0" and "conn:fail"; a null response
		// writes no record and returns "1".
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				// Gateway code "0" means accepted, with the message id in data; any other code
				// keeps result "1" and takes msg as the description.
				if ("0".equals(res.getString("code"))) {
					result = "0";
					smsId = res.getString("data");
				} else {
					desc = res.getString("msg");
				}
				writerSubmit(sendRequest, result, desc, smsId, false);
			}
		} catch (Exception e) {
			// On a parse error the record is still written with whatever values were set before
			// the failure.
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}	
}
