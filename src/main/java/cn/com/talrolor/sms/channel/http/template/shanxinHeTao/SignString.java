/*
 * Builds the text this provider signs, joining the fields in their map order and appending the
 * key.
 */
package cn.com.talrolor.sms.channel.http.template.shanxinHeTao;

import java.util.Map;

/**
 * The text this provider's sign covers: the fields in the map's order as key=value pairs joined
 * by "&", then "&key=" and the channel's key.
 */
public class SignString {

	public static String getSign(Map<String, Object> data, String key) {
		StringBuilder sb = new StringBuilder();
		// The order is the map's own iteration order. A HashMap gives no fixed order, so an
		// insertion-ordered map such as LinkedHashMap keeps the sign stable.
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
		}
		return sb.append("key=").append(key).toString();
	}
}
