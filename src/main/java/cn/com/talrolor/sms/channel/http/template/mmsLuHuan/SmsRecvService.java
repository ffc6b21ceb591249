/*
 * Polls an SMS gateway for two things in turn: inbound replies, fetched with a plain-text login
 * form and passed to writerReply, and the review state of pending templates, queried one template
 * at a time with an MD5-hashed login. Pending templates live in the Redis hash "luhuan", keyed by
 * template id with the owning channel id as value. A template leaves that hash once the gateway
 * reports approval or rejection, and writerNotify records the outcome. recv() runs the reply poll
 * first and catches its failures, so a reply outage does not stop the status poll.
 */
package cn.com.talrolor.sms.channel.http.template.mmsLuHuan;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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
	/**
	 * FastDateFormat is thread-safe, so one instance serves every call.
	 */
	private FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public String recv() {
		try {
			// Both polls share the configured "sendurl" base and differ only in path.
			String reply_url = param.getString("sendurl") + "/sms/Api/reply.do";
			this.getReply(reply_url, "utf-8");
		} catch (Exception e) {
			log.error("mmsLuHuan SmsRecvService get reply error:" + e.getMessage(),e);
		}
		// The status URL goes to the one-argument recv inherited from AbstractBaseReceive.
		String url = param.getString("sendurl") + "/sms/templateStatus";
		return this.recv(url);
	}

	
	/**  
	 * @Description 上行回复轮询
	 */
	public String getReply(String url, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = this.createRequestmap2();

		try {
			if (param_map != null) {
				String resp = HttpClientUtil.post(url, param_map, charset);
				long duration = System.currentTimeMillis() - begin;
				// Logging the copy from maskPwd keeps the plain password in the form out of the
				// log.
				log.info(channelId + "," + Thread.currentThread().getName()
						+ ":sendurl:" + url + ",param:" + maskPwd(param_map, "Password")
						+ ",resp:" + resp + " (" + duration + "ms)");
				result = this.processResponse(resp);
			}
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName()
					+ ":sendurl:" + url + ",param:"
					+ maskPwd(param_map, "Password") + ",error:" + e.getMessage() + " ("
					+ duration + "ms)", e);
		}

		return result;
	}

	/**  
	 * @Description 上行轮询参数
	 */
	public Map<String, String> createRequestmap2() {

		// Builds the reply-poll form with the password as configured, unlike createRequestmap,
		// which hashes it. If reading the config throws, the map is returned with whatever keys
		// were put before the failure.
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String spCode = param.getString("spid");
			String loginName = param.getString("login");
			String password = param.getString("pwd");

			param_map.put("SpCode", spCode);

			param_map.put("LoginName", loginName);
			param_map.put("Password", password);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}

	/**  
	 * @Description 模板状态
	 */
	public String recv(String url, String charset) {
		String result = "1";
		// One map object serves every pending template, and templateIds is overwritten for each
		// matching key.
		Map<String, String> param_map = this.createRequestmap();
		long begin = 0;
		// hlen counts entries for all channels, so the loop below still filters by stored channel
		// id.
		Long len = JedisUtil.hlen("luhuan");
		log.info("param_map"+JSONObject.toJSONString(maskPwd(param_map, "pwd"))+"，幻影待审核个数："+len);
		try {
			if (param_map != null) {
				if(len>0){
					Set<String> keys = JedisUtil.hkeys("luhuan");
					for(String key :keys){
						String cl = JedisUtil.hget("luhuan", key);
						if(cl.equals(channelId)){
							param_map.put("templateIds", key);
							begin = System.currentTimeMillis();
							// Converts the map to a JSONObject so the JSONObject overload of
							// HttpClientUtil.post is used.
							String jsonS = JSON.toJSONString(param_map);
							JSONObject json = JSONObject.parseObject(jsonS);
							String resp = HttpClientUtil.post(url, json, charset);
							long duration = System.currentTimeMillis() - begin;
							log.info(channelId + "," + Thread.currentThread().getName()
									+ ":param:" + maskPwd(param_map, "pwd") + "模板编号"+key
									+ ",resp:" + resp + " (" + duration + "ms)"+url);
							// The returned result reflects only the last matching template. An
							// exception on any key leaves the loop, so later keys wait for the
							// next poll.
							result = this.processResponse(resp,key);
						}else{
							log.info(channelId+"暂无待审核模板");
						}
					}
				}else{
					log.info(channelId+"暂无待审核模板");
				}
				
			}
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName()
					+ ":param:" + maskPwd(param_map, "pwd") + ",resp:"
					+ e.getMessage() + " (" + duration + "ms)", e);
		}

		return result;
	}

	
	/**  
	 * @Description 模板状态查询参数
	 */
	public Map<String, String> createRequestmap() {

		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String spid = param.getString("spid");
			String login = param.getString("login");
			String pwd = param.getString("pwd");
			// The gateway expects the upper-case MD5 hex of login followed by the raw password;
			// login "a" and pwd "b" hash the string "ab".
			pwd = MD5Util.getMD5(login + pwd).toUpperCase();

			param_map.put("spid", spid);
			param_map.put("login", login);
			param_map.put("pwd", pwd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}

	/**
	 * 解析模板状态，state 为 1 或 2 时移出待审核队列并通知
	 */
	public String processResponse(String resp,String key) {
		String result = "1";
		try {
			if (resp != null && !"".equals(resp)) {
				JSONObject body = JSONObject.parseObject(resp);

				String MsgID = key;
				String code = body.getString("result");
				String desc = body.getString("desc");
				String new_reportTime = fdt.format(new Date());

				// Any code other than "0" keeps result "1" and leaves the key in Redis, so the
				// template is queried again on the next poll.
				if ("0".equals(code)) {
					String templateIds = body.getString("templateIds");
					JSONArray  temJson= JSONArray.parseArray(templateIds);
					// Only the first element is read because each request names a single template
					// id.
					JSONObject json = JSONObject.parseObject(temJson.get(0).toString());
					String state = json.getString("state");
					// State "1" gives result "2" and state "2" gives result "0". Both are final,
					// so the key is deleted before notifying. State "0" or any other value keeps
					// the template pending.
					if("1".equals(state)){
						result = "2";
						JedisUtil.hdel("luhuan",key);
						this.writerNotify(result, desc, MsgID, new_reportTime);
					}else if("0".equals(state)){
						result = "1";
					}else if("2".equals(state)){
						result = "0";
						JedisUtil.hdel("luhuan",key);
						this.writerNotify(result, desc, MsgID, new_reportTime);
					}
					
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

	/**
	 * 解析上行
	 */
	public String processResponse(String resp) {
		String result = "1";
		try {
			if (resp != null && !"".equals(resp)) {

				// Expects '&'-joined key=value pairs, where the first value is the code and the
				// fourth is a JSON array of replies. "r=0&a=1&b=2&c=[...]" gives code "0" and
				// replies "[...]". Only the first '=' of a pair splits key from value, and the
				// fourth value keeps any '&' it contains.
				String[] row = resp.split("&", 4);
				String code = row[0].split("=")[1];

				if ("0".equals(code)) {
					// Without a fourth pair there are no replies to record, even when the code is
					// "0".
					if (row.length > 3) {
						String replys = row[3].split("=", 2)[1];					
						JSONArray resArr = JSONObject.parseArray(replys);
						for(int i=0;i<resArr.size();i++){
							JSONObject json =resArr.getJSONObject(i);
							this.writerReply(json.getString("mdn"),
									json.getString("content"), json.getString("callmdn"), 
									json.getString("reply_time"), true);
						}							
					}
				}
			} else {
				log.info(channelId + ",no replys");
			}
		} catch (Exception e) {
			log.error(channelId + "," + resp + "_" + e.getMessage(), e);
		}
		return result;
	}

	// 日志中隐藏密码
	private static Map<String, String> maskPwd(Map<String, String> map, String pwdKey) {
		if (map == null) {
			return null;
		}
		// Masks a copy so the posted map keeps the real password. A null map gives null, and a map
		// without the key is copied unchanged.
		Map<String, String> copy = new HashMap<String, String>(map);
		if (copy.containsKey(pwdKey)) {
			copy.put(pwdKey, "******");
		}
		return copy;
	}

}
