/*
 * Builds the message field by encoding a JSON object's text in Base64.
 */
package cn.com.talrolor.sms.channel.http.template.yuefan;

import cn.com.talrolor.sms.channel.util.Base64Encoder;

import com.alibaba.fastjson.JSONObject;

/** The "message" field of the provider's requests: a JSON object in Base64. */
public class Base64Self {

	/** Base64 of json's text in UTF-8. */
	public static String encodeBase64(JSONObject json) {
		return Base64Encoder.encodeString(json.toJSONString());
	}
}
