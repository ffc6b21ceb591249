/*
 * Builds the signature field by sorting the request fields by key, joining them as key=value,
 * adding the api key at the end and hashing the result with SHA-256.
 */
package cn.com.talrolor.sms.channel.http.template.mmsChuanglan;

import cn.com.talrolor.sms.channel.util.SHA256Util;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.TreeMap;

/** The "signature" field of the provider's requests. */
public class SignUtil {

	/**
	 * Lower-case hex SHA-256 of the fields "key=value" joined by "&" in key order (values that are not
	 * text as JSON, null values left out), followed by "&key=" and the api key.
	 */
	public static String sha256(Map<String, ?> map, String apikey) {
		StringBuilder sb = new StringBuilder();
		// The TreeMap copy sorts the keys by natural String order, whatever the order of the
		// caller's map.
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(map).entrySet()) {
			Object value = entry.getValue();
			if (value != null) {
				// Every pair, the last one included, ends with "&". For example, {b:1, a:"x"} with
				// key K hashes "a=x&b=1&key=K".
				sb.append(entry.getKey()).append('=').append(value instanceof String ? value : JSON.toJSONString(value)).append('&');
			}
		}
		return SHA256Util.getSHA256(sb.append("key=").append(apikey).toString());
	}
}
