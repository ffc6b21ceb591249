/*
 * Gets this provider's token and sign from the borui118 TokenUtil, packing the token inputs into a
 * JSONObject for it.
 */
package cn.com.talrolor.sms.channel.http.template.xindazhong;

import cn.com.talrolor.sms.channel.http.template.borui118.TokenUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * This provider signs and authorizes as the borui118 one does: its TokenUtil does the work.
 */
public class SiginUtil {

	/** The day's token of spId, asked at tokenurl with the key. */
	public static String getToken(String spId, String key, String tokenurl) {
		JSONObject param = new JSONObject();
		param.put("spId", spId);
		param.put("key", key);
		// The three values go under the keys spId, key and token_url, the names that
		// TokenUtil.getToken reads from a channel's param.
		param.put("token_url", tokenurl);
		return TokenUtil.getToken(param);
	}

	public static String getSign(Map<String, String> params, String key) {
		return TokenUtil.getSign(params, key);
	}
}
