/*
 * Exercises the request formats of an MMS HTTP interface. It builds a signed token request from a
 * username and password and posts it, writes phone numbers into a numbered text file, and
 * assembles a template body with text, image and video parts encoded through ImageBase64Util.
 * getTokenParam signs the body the same way as GetToken.getTokenParam and also prints the digest.
 * main only tests a lookup in an empty map.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD;

import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Demo {
	static String username = "YOUR_USERNAME";
	static String password = "YOUR_PASSWORD";
	/**
	 * Captured once, when the class is loaded.
	 */
	static Long timestamp = System.currentTimeMillis();

	public static void main(String[] args) {

		JSONObject requestStr = new JSONObject();

		try {
			Map<String, String> tokens = new HashMap<String, String>();
			if (null == tokens.get("111") || "".equals(tokens.get("111"))) {
				System.out.println(111);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Posts the signed body to the token path and prints the raw reply. Unlike GetToken.login, it
	 * does not extract a token.
	 */
	public static void login() throws Exception {

		String send_url = "http://203.0.113.10:9000";

		JSONObject json1 = JSONObject.parseObject(getTokenParam(username, password));
		System.out.println(json1.toJSONString());

		String resp = HttpClientUtil.post(send_url + "/api/v1/user/token", json1, "utf-8");

		System.out.println(resp + ",参数：" + json1.toString());

	}

	public static void creatFile(String mdn) {
		// Joins the comma-separated numbers with CRLF and no trailing line break, so "a,b" becomes
		// "a\r\nb".
		String mdns[] = mdn.split(",");
		StringBuffer mobileTxt = new StringBuffer();
		for (int i = 0; i < mdns.length; i++) {
			if (i == mdns.length - 1) {
				mobileTxt.append(mdns[i]);
			} else {
				mobileTxt.append(mdns[i]);
				mobileTxt.append("\r\n");
			}
		}
		String phones = mobileTxt.toString();

		int order = 1;
		File mobile = new File("D:\\mms\\233s" + order + ".txt");
		// Counts n up from 1 and writes into the first 233s<n>.txt that does not yet exist, using
		// the writeFile of the boruiMMS CreateFileUtil.
		while (true) {

			mobile = new File("D:\\mms\\233s" + order + ".txt");
			if (!mobile.exists()) {
				cn.com.talrolor.sms.channel.http.template.boruiMMS.CreateFileUtil.writeFile(phones,
						"D:\\mms\\233s" + order + ".txt");
				break;
			}
			order++;
		}

	}

	/**
	 * 根据用户名和密码生成带签名的获取 token 请求包体
	 * @param username
	 * @param password
	 * @return
	 */
	public static String getTokenParam(String username, String password) {

		// TreeMap keeps keys sorted, so the JSON that is digested has the stable key order
		// content, id, option.
		TreeMap<String, Object> requestMap = new TreeMap<>();

		TreeMap<String, String> id = new TreeMap<String, String>();
		TreeMap<String, Object> content = new TreeMap<String, Object>();
		TreeMap<String, Object> option = new TreeMap<String, Object>();

		String reqtime = String.valueOf(System.currentTimeMillis());
		content.put("username", username);
		content.put("password", password);
		option.put("reqtime", reqtime); // 毫秒时间戳

		requestMap.put("id", null);
		requestMap.put("option", option);
		requestMap.put("content", content);

		// The digest is taken over the body before sign exists. sign is then added and the whole
		// map serialized again with sorted fields, so a receiver can drop sign and recompute the
		// value.
		String requestJson = JSON.toJSONString(requestMap);

		try {
			System.out.println(Md5Util.getMd5Base64(requestJson));
			// If the digest throws, the body is still returned, just without a sign key.
			requestMap.put("sign", Md5Util.getMd5Base64(requestJson));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String jsonString = JSONObject.toJSONString(requestMap, SerializerFeature.SortField);

		return jsonString;
	}

	public static void createTemplate() {
		try {

			JSONObject json = new JSONObject();
			// Each body part is an object with content_data and content_type. The image and video
			// parts carry whatever ImageBase64Util.encodeImage returns for the file.
			json.put("mms_title", "【示例】示例视频测试");
			json.put("mms_type", "multipart/mixed");
			json.put("mmstemplate", "0");

			JSONArray content = new JSONArray();
			JSONObject content1 = new JSONObject();
			content1.put("content_data", "短信测试121321");
			content1.put("content_type", "text/plain");

			content.add(content1);

			JSONObject content2 = new JSONObject(); // content_data 图片
			String file1 = ImageBase64Util.encodeImage("D:\\mms\\123.jpg");
			content2.put("content_data", file1);
			content2.put("content_type", "image/jpeg");
			content.add(content2);

			JSONObject content3 = new JSONObject(); // content_data 视频
			String file2 = ImageBase64Util.encodeImage("D:\\mms\\att020.mp4");
			content3.put("content_data", file2);
			content3.put("content_type", "video/mp4");

			content.add(content3);

			json.put("mmsbody", content);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
