/*
 * Obtains an access token with a client-credentials grant by posting app_id and app_secret, and
 * keeps it in one static field. getToken reads that field and setToken overwrites it. A res_code
 * other than "0", or any exception, leaves the previous token in place.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX2;

import cn.com.talrolor.sms.channel.util.HttpClientUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenUtil {
	private static Logger logger = LoggerFactory.getLogger(TokenUtil.class);
	/**
	 * Null until a fetch succeeds or setToken is called.
	 */
	private static String token;

	public static void getTokens(String app_id, String app_secret) {
		Map<String, String> param_map = new HashMap<String, String>();
		param_map.put("grant_type", "client_credentials");
		param_map.put("app_id", app_id);
		param_map.put("app_secret", app_secret);
		try {
			String resp = HttpClientUtil.post("https://oauth.api.189.cn/emp/oauth2/v3/access_token", param_map,
					"utf-8");
			JSONObject res = JSONObject.parseObject(resp);
			// 响应中含 access_token，只记录结果码
			logger.info("响应：" + res.getString("res_code"));
			if ("0".equals(res.getString("res_code"))) {
				token = res.getString("access_token");
			} else {
				logger.info("提交失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getToken() {
		return token;
	}

	public static void setToken(String token) {
		TokenUtil.token = token;
	}

}
