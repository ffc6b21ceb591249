/*
 * Fetches an access token from the gateway and caches it in a static map that the send and upload
 * code share. The map key is the yyyyMMdd date followed by the channel id, so each channel gets a
 * new token each day. Callers look up today's key and call getTokens when the lookup misses, then
 * look it up again.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowodx;

import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenUtil {
	private static Logger logger = LoggerFactory.getLogger(TokenUtil.class);
	public static Map<String,String> token = new HashMap<String,String>();
	static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	static FastDateFormat fdt2 = FastDateFormat.getInstance("yyyyMMdd");
	public static void getTokens(String spId,String key,String channelId) throws Exception{
		Map<String, String> param_map = new HashMap<String, String>();
		String timestamp = fdt.format(new Date());
		param_map.put("timestamp", timestamp);
		param_map.put("spId",spId);
		// The token request is signed over spId and timestamp with the key appended, hashed with
		// MD5 and uppercased.
		String sign = cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util.getMD5("spId="+spId+"&timestamp="+timestamp+"&key="+key).toUpperCase();
		param_map.put("sign", sign);
		try {
			String resp = HttpClientUtil.post("http://jf.icartoons.cn/mms/api/getToken.jhtml", param_map, "utf-8");
			// 日志中屏蔽token值
			logger.info("响应：" + (resp == null ? null : resp.replaceAll("\"token\"\\s*:\\s*\"[^\"]*\"", "\"token\":\"***\"")));
			JSONObject res = JSONObject.parseObject(resp);
			// Only code "0" stores a token; any other reply or a failed request leaves the map
			// unchanged, so the caller's second lookup finds no new entry.
			if ("0".equals(res.getString("code"))) {
				token.put(fdt2.format(new Date())+channelId, res.getString("token"));
				logger.info("token获取成功，channelId:"+channelId);
			} else {
				logger.info("提交失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
