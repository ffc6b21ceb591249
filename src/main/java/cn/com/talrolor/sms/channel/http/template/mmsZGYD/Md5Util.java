/*
 * Makes this provider's request signs by taking the MD5 digest and giving it in Base64, not in
 * hex.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD;

import cn.com.talrolor.sms.channel.util.Base64Encoder;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/** The request signs of the provider: Base64 of the MD5 digest. */
public class Md5Util {

	/** Base64 of the MD5 digest of str's UTF-8 bytes. */
	public static String getMd5Base64(String str) {
		// The 16-byte MD5 digest itself is encoded, not a hex string of it.
		return String.valueOf(Base64Encoder.encode(DigestUtils.md5(str.getBytes(StandardCharsets.UTF_8))));
	}

	/** getMd5Base64 of the map as JSON with its keys sorted. */
	public static String getSign(Map<String, ?> map) {
		// SortField orders the keys, so two maps with the same entries sign the same whatever
		// their insertion order.
		return getMd5Base64(JSONObject.toJSONString(map, SerializerFeature.SortField));
	}
}
