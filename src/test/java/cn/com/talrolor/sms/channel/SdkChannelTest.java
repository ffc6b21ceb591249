package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The folders that send through a provider's SDK, run through the server that the start builds: the
 * replacements of stubs/ and the served SDKs that take their address from the channel, against the
 * provider stub.
 */
public class SdkChannelTest extends ChannelTestBase {

	private static JSONObject posted(String request) {
		return JSONObject.parseObject(request.substring(request.indexOf(' ') + 1));
	}

	private String ronglian(String template, String path, String answer) throws Exception {
		provider.answers.put(path, answer);
		URL url = new URL(provider.url(""));
		return start(template, "sendurl", "http://127.0.0.1", "port", String.valueOf(url.getPort()), "accountSid", "acc",
				"auth_token", "tok", "appId", "app", "playTimes", "2", "respUrl", "http://127.0.0.1/back");
	}

	@Test
	public void ronglianCallsAndTakesItsPushedReportsAndReplies() throws Exception {
		String channelId = ronglian("ronglian", "/landingCall",
				"{\"statusCode\":\"000000\",\"data\":{\"LandingCall\":{\"callSid\":\"C1\"}}}");
		send(channelId, "13800000001", 1, "【签名】请回电");
		assertEquals("C1_13800000001_0", Records.field(Records.take("sms_submit", 1).get(0), "MESSAGEID"));
		JSONObject call = posted(provider.requests.get(0));
		assertEquals("请回电", call.getString("text"));
		assertEquals("acc", call.getString("accountSid"));

		push("/" + channelId + "/ReportLogParser", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><callSid>C1</callSid>"
				+ "<number>13800000001</number><state>0</state><duration>8</duration></request>");
		String report = Records.take("sms_report", 1).get(0);
		assertEquals("DELIVRD", Records.field(report, "DESC"));
		push("/" + channelId + "/ReplyLogParser", "msg=yes&mobile=8613800000001&destcode=106900");
		String reply = Records.take("sms_reply", 1).get(0);
		assertEquals("13800000001", Records.field(reply, "MDN"));
		assertEquals("yes", Records.field(reply, "CONTENT"));
	}

	@Test
	public void ronglianVoiceVerifyRecordsTheProvidersRefusal() throws Exception {
		String channelId = ronglian("ronglianVoiceVerify", "/voiceVerify", "{\"statusCode\":\"111139\",\"statusMsg\":\"no\"}");
		send(channelId, "13800000002", 1, "【签名】1234");
		String submit = Records.take("sms_submit", 1).get(0);
		assertEquals("111139", Records.field(submit, "DESC"));
		assertEquals("1234", posted(provider.requests.get(0)).getString("verifyCode"));
	}

	@Test
	public void xiangchengSendsTheTemplateVariablesAsATask() throws Exception {
		provider.answers.put("/push", "{\"smsTaskId\":\"T9\",\"emailTaskId\":\"E9\"}");
		String channelId = start("xiangcheng", "send_url", provider.url("/push"), "username", "u", "password", "p", "appId",
				"a1");
		File templates = new File(SystemMessage.getString("template_path"), channelId + "_template");
		templates.getParentFile().mkdirs();
		Files.write(templates.toPath(), "【样例】验证码\\d+，请勿泄漏\t【样例】验证码${code}，请勿泄漏\tSMS1\tMAIL1\n".getBytes(StandardCharsets.UTF_8));
		try {
			send(channelId, "13800000003", 1, "【样例】验证码5678，请勿泄漏");
			send(channelId, "13800000004", 1, "no template");
			List<String> submits = Records.take("sms_submit", 2);
			assertEquals("T9_13800000003_0", Records.field(submits.get(0), "MESSAGEID"));
			assertEquals("GB:0013", Records.field(submits.get(1), "DESC"));
			JSONObject task = posted(provider.requests.get(0));
			assertEquals("SMS1", task.getString("smsTemplateId"));
			assertEquals("{\"code\":\"5678\"}", task.getString("smsTemplateContext"));
		} finally {
			templates.delete();
		}
	}

	@Test
	public void aliyunFetchesRepliesThroughTheMasClient() throws Exception {
		provider.answers.put("/mas/login", "{\"success\":true}");
		provider.answers.put("/mas/mo", "{\"mos\":[{\"mobile\":\"13800000005\",\"smsContent\":\"TD\",\"sendTime\":\"2024-01-02 03:04:05\"}]}");
		start("aliyun", "sendurl", provider.url("/mas"), "ecName", "ec", "secretKey", "s", "apId", "ap", "prefix", "1069",
				"loop_rpt_time", 60000);
		String reply = Records.take("sms_reply", 1).get(0);
		assertEquals("13800000005", Records.field(reply, "MDN"));
		assertEquals("1069", Records.field(reply, "CALLMDN"));
		assertTrue(provider.requests.toString(), provider.requests.get(0).contains("\"apId\":\"ap\""));
	}
}
