/*
 * Polls the audit status of templates uploaded by SmsNotifyService. recv targets the configured
 * url plus "/http/auditResultSuperSms". recv(url, charset) walks every productid in the "yuefan"
 * hash, queries those mapped to this instance's channelId, and passes each reply to
 * processResponse(resp, key). That method reports and removes a finished entry and leaves a
 * pending one for the next poll.
 */
package cn.com.talrolor.sms.channel.http.template.yuefan;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive {

	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);

	private FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	@Override
	public String recv() {
		String url = param.getString("url");
		url = url + "/http/auditResultSuperSms";
		// The two-argument recv below is used, with UTF-8 as the charset.
		return recv(url, "utf-8");
	}
	
	@Override
	public String recv(String url, String charset) {
		String result = "1";
		Map<String, String> param_map = createRequestmap();
		long begin = 0;
		
		// The hash length is read outside the try, so an exception from this call leaves recv
		// uncaught.
		Long len =JedisUtil.hlen("yuefan");
		log.info("param_map" + JSONObject.toJSONString(maskPassword(param_map)) + "，悦凡待审核个数：" + len);
		try {

			if (param_map != null) {
				if (len>0) {
					// The hash holds productids for all channels; entries mapped to another
					// channel are only logged and skipped.
					Set<String> keys = JedisUtil.hkeys("yuefan");
					for (String key : keys) {
						String cl =  JedisUtil.hget("yuefan",key);
						if (cl.equals(channelId)) {
							JSONObject messageJson = new JSONObject();
							messageJson.put("productid", key);
							String messageBase64 = Base64Self.encodeBase64(messageJson);
							// Each query reuses the same account and password entries and
							// overwrites "message" with the Base64 of {"productid": key}.
							param_map.put("message", messageBase64);
							
							begin = System.currentTimeMillis();
							String resp = HttpClientUtil.post(url, param_map, charset);
							long duration = System.currentTimeMillis() - begin;
							log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + maskPassword(param_map) + "模板编号" + key
									+ ",resp:" + resp + " (" + duration + "ms)" + url);

							// 处理返回的数据
							result = processResponse(resp,key);

						}else {
							log.info(channelId + "暂无待审核模板");
						}
					}
				} else {
					log.info(channelId + "暂无待审核模板");
				}
			}
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + maskPassword(param_map) + ",resp:"
					+ e.getMessage() + " (" + duration + "ms)", e);
		}

		return result;
	}

	// Copy of the request parameters with the password hidden, for logging
	private static Map<String, String> maskPassword(Map<String, String> param_map) {
		if (param_map == null) {
			return null;
		}
		// Works on a copy so the map used for the request keeps the real password hash.
		Map<String, String> masked = new HashMap<String, String>(param_map);
		if (masked.containsKey("password")) {
			masked.put("password", "******");
		}
		return masked;
	}

	@Override
	public Map<String, String> createRequestmap() {

		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String account = param.getString("account");
			String password = param.getString("password");
			String passwordMD5 = MD5Util.getMD5(password);
			param_map.put("account", account);
			param_map.put("password", passwordMD5);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		// On a hashing failure the map lacks the password entry and the request is still
		// attempted.
		return param_map;
	}

	/**
	 * Returns null; recv in this class calls the two-argument overload instead.
	 */
	@Override
	public String processResponse(String resp) {

		return null;
	}

	/**
	 * Maps the provider's audit code to the status reported for the productid key. "0" gives "2"
	 * and "2" gives "0", each deleting the key and writing a notify. "1" leaves the key in the
	 * hash so the next poll asks again. Any other code also returns "1" and keeps the key.
	 */
	public String processResponse(String resp,String key) {

		String result = "1";

		try {
			if (resp != null && !"".equals(resp)) {

				JSONObject body = JSONObject.parseObject(resp);
				String MsgID = key;
				
				String code = body.getString("code");
				String desc = body.getString("msg");
				// The notify time is the moment of this poll, in yyyyMMddHHmmss form, since the
				// reply carries no time.
				String new_reportTime = fdt.format(new Date());
				if ("0".equals(code)) {
					result = "2";
					JedisUtil.hdel("yuefan", key);
					// Uses the four-argument writerNotify, passing the provider's msg text as the
					// description.
					writerNotify(result, desc, MsgID, new_reportTime);

				} else if ("1".equals(code)) {
					result = "1";
				}else if ("2".equals(code)) {
					result = "0";
					JedisUtil.hdel("yuefan", key);
					writerNotify(result, desc, MsgID, new_reportTime);
				}

			} else {
				log.info("no replys");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(resp + "_" + e.getMessage(), e);
		}

		return result;
	}

}
