/*
 * Tests that drive the channel folders sending through a provider SDK, each against the provider
 * stub. Every test starts a channel with key/value settings and puts canned answers into
 * `provider.answers`, keyed by request path. It then sends messages, or pushes requests to the
 * channel's served endpoints, and reads the resulting `sms_submit`, `sms_report` and `sms_reply`
 * records through `Records.take`. `provider.requests` records each call as the path, a space, then
 * the body. Tests that start a second channel call `server.stop()` first. Template files are
 * written before sending and deleted in `finally`.
 */
package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.http.template.massdk.SpInfoHandler;
import cn.com.talrolor.sms.channel.http.template.wocheng.DESUtil;
import cn.com.talrolor.sms.channel.util.CustomMessage;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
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

	/** Registers the channel's templates (TemplateReadThread's file); the caller deletes it. */
	private static File templates(String channelId, String rows) throws Exception {
		// The file is named after the channel id under `template_path`, and `mkdirs` creates the
		// folder on a first run. The column layout depends on the channel, as the xiangcheng and
		// wocheng callers show.
		File file = new File(SystemMessage.getString("template_path"), channelId + "_template");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), rows.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static JSONObject posted(String request) {
		// A recorded request is "path body", so the JSON starts after the first space; for example
		// "/landingCall {...}" yields the object.
		return JSONObject.parseObject(request.substring(request.indexOf(' ') + 1));
	}

	/**
	 * The stub address is split into a bare host and a separate port, so the SDK reaches the stub
	 * only by joining the two. The method returns the started channel's id.
	 */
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
		// The message id joins the provider's callSid, the mobile and index 0, giving
		// C1_13800000001_0.
		assertEquals("C1_13800000001_0", Records.field(Records.take("sms_submit", 1).get(0), "MESSAGEID"));
		JSONObject call = posted(provider.requests.get(0));
		// The signature prefix 【签名】 is not part of the spoken text.
		assertEquals("请回电", call.getString("text"));
		assertEquals("acc", call.getString("accountSid"));

		// The report is pushed as XML to the channel's own endpoint; state 0 is recorded as
		// DELIVRD.
		push("/" + channelId + "/ReportLogParser", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><callSid>C1</callSid>"
				+ "<number>13800000001</number><state>0</state><duration>8</duration></request>");
		String report = Records.take("sms_report", 1).get(0);
		assertEquals("DELIVRD", Records.field(report, "DESC"));
		push("/" + channelId + "/ReplyLogParser", "msg=yes&mobile=8613800000001&destcode=106900");
		String reply = Records.take("sms_reply", 1).get(0);
		// The reply mobile arrives as 8613800000001 and is recorded without the 86.
		assertEquals("13800000001", Records.field(reply, "MDN"));
		assertEquals("yes", Records.field(reply, "CONTENT"));
	}

	@Test
	public void ronglianVoiceVerifyRecordsTheProvidersRefusal() throws Exception {
		String channelId = ronglian("ronglianVoiceVerify", "/voiceVerify", "{\"statusCode\":\"111139\",\"statusMsg\":\"no\"}");
		send(channelId, "13800000002", 1, "【签名】1234");
		String submit = Records.take("sms_submit", 1).get(0);
		// A refusal code from the provider is kept as the submit record's DESC.
		assertEquals("111139", Records.field(submit, "DESC"));
		assertEquals("1234", posted(provider.requests.get(0)).getString("verifyCode"));
	}

	@Test
	public void xiangchengSendsTheTemplateVariablesAsATask() throws Exception {
		provider.answers.put("/push", "{\"smsTaskId\":\"T9\",\"emailTaskId\":\"E9\"}");
		String channelId = start("xiangcheng", "send_url", provider.url("/push"), "username", "u", "password", "p", "appId",
				"a1");
		// Row one matches with \d+ and fills its ${code} placeholder. Row two matches with .+
		// wildcards and has no placeholder.
		File templates = templates(channelId, "【样例】验证码\\d+，请勿泄漏\t【样例】验证码${code}，请勿泄漏\tSMS1\tMAIL1\n"
				+ "【样例】.+您好.+，再见\t【样例】您好，再见\tSMS2\tMAIL2\n");
		try {
			send(channelId, "13800000003", 1, "【样例】验证码5678，请勿泄漏");
			// Content that matches no row is recorded as GB:0013 and posts nothing, which is why
			// the next task read below is request 1.
			send(channelId, "13800000004", 1, "no template");
			List<String> submits = Records.take("sms_submit", 2);
			assertEquals("T9_13800000003_0", Records.field(submits.get(0), "MESSAGEID"));
			assertEquals("GB:0013", Records.field(submits.get(1), "DESC"));
			JSONObject task = posted(provider.requests.get(0));
			assertEquals("SMS1", task.getString("smsTemplateId"));
			// The ${code} placeholder lines up with \d+ in the pattern, so the 5678 in the content
			// becomes {"code":"5678"}.
			assertEquals("{\"code\":\"5678\"}", task.getString("smsTemplateContext"));

			// a template without placeholders sends no variables, whatever the content adds
			send(channelId, "13800000005", 1, "【样例】李四您好张三，再见");
			assertEquals("T9_13800000005_0", Records.field(Records.take("sms_submit", 1).get(0), "MESSAGEID"));
			task = posted(provider.requests.get(1));
			assertEquals("SMS2", task.getString("smsTemplateId"));
			assertEquals("{}", task.getString("smsTemplateContext"));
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
		// The assertion message prints every recorded request, to show what the login actually
		// sent.
		assertTrue(provider.requests.toString(), provider.requests.get(0).contains("\"apId\":\"ap\""));

		// a channel of another account in the same process polls through its own login
		server.stop();
		provider.answers.put("/mas2/login", "{\"success\":true}");
		provider.answers.put("/mas2/mo", "{\"mos\":[{\"mobile\":\"13800000006\",\"smsContent\":\"TD\",\"sendTime\":\"x\"}]}");
		start("aliyun", "sendurl", provider.url("/mas2"), "ecName", "ec", "secretKey", "s", "apId", "ap2", "prefix", "1070",
				"loop_rpt_time", 60000);
		assertEquals("13800000006", Records.field(Records.take("sms_reply", 1).get(0), "MDN"));
	}

	@Test
	public void baiduSendsThroughItsSdkToTheConfiguredEndpoint() throws Exception {
		// The answer carries one entry per mobile: code 1000 for success and 1003 with message
		// "bad" for a failure.
		provider.answers.put("/api/v3/sendsms", "{\"requestId\":\"r1\",\"code\":\"1000\",\"message\":\"ok\",\"data\":["
				+ "{\"code\":\"1000\",\"message\":\"ok\",\"mobile\":\"+8613800000006\",\"messageId\":\"M6\"},"
				+ "{\"code\":\"1003\",\"message\":\"bad\",\"mobile\":\"+8613800000007\",\"messageId\":\"M7\"}]}");
		String channelId = start("baidu", "sendurl", provider.url(""), "ak", "a", "sk", "s", "senderid", "S1");
		// Both numbers go out in one request, comma-joined, each with a + prefix.
		send(channelId, "8613800000006,8613800000007", 1, "你好");
		List<String> submits = Records.take("sms_submit", 2);
		assertTrue(provider.requests.get(0).contains("\"mobile\":\"+8613800000006,+8613800000007\""));
		// The +86 prefix appears as 0086 in the message id: M6_008613800000006_0.
		assertEquals("M6_008613800000006_0", Records.field(submits.get(0), "MESSAGEID"));
		assertEquals("bad", Records.field(submits.get(1), "DESC"));
	}

	@Test
	public void wochengPostsTheTaskEncryptedAndTakesItsPushedSubmitResponse() throws Exception {
		// Deleting the key in Redis database 6 means the wait below sees only the entry from this
		// send.
		JedisUtil.del(6, "task113800000008");
		provider.answers.put("/wo", "{\"code\":\"20000\"}");
		String channelId = start("wocheng", "sendurl", provider.url("/wo"), "partnerId", "P1", "key", "k3y-8ch4rs");
		File templates = templates(channelId, "S1,E1\t【沃】账单\\d+元\t【沃】账单#fee#元\n");
		try {
			send(channelId, "13800000008", 1, "【沃】账单12元");
			// The wait polls every 100 ms for up to 10 s until the task entry exists. The pushed
			// submit response below names that task.
			long end = System.currentTimeMillis() + 10000;
			while (JedisUtil.getObject(6, "task113800000008") == null && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			String request = provider.requests.get(0);
			assertTrue(request, request.startsWith("/wo "));
			// The body is a JSON array whose first element is DES-encrypted with the configured
			// key. The test decrypts it to check that #fee# took the 12 from the content.
			String task = DESUtil.decrypt("k3y-8ch4rs", JSONArray.parseArray(request.substring(4)).getString(0));
			assertEquals("12", JSONObject.parseObject(task).getJSONObject("context").getString("fee"));
			// The submit record appears only after this push, and its id uses the pushed
			// smsSequenceId Q1.
			push("/" + channelId + "/SmsRecvService", "{\"smsTaskUuid\":\"task113800000008\",\"smsSequenceId\":\"Q1\"}");
			String submit = Records.take("sms_submit", 1).get(0);
			assertEquals("Q1_13800000008_0", Records.field(submit, "MESSAGEID"));
		} finally {
			templates.delete();
		}
	}

	@Test
	public void massdkSendsByTemplateIdAndFetchesReportsAndReplies() throws Exception {
		// Each line of the template file is "id,content", for example TPL1 for 验证码1234.
		File spFile = new File(CustomMessage.getString("sync_file_path"), "mastemplate/template.txt");
		spFile.getParentFile().mkdirs();
		Files.write(spFile.toPath(), "TPL1,验证码1234\n".getBytes(StandardCharsets.UTF_8));
		Records.clear("sms_submit_yx");
		provider.answers.put("/mas/login", "{\"success\":true}");
		provider.answers.put("/mas/sendTSMS", "{\"code\":1}");
		provider.answers.put("/mas/report", "{\"reports\":[{\"mobile\":\"13800000011\",\"msgGroup\":\"G1\","
				+ "\"reportStatus\":\"CM:0000\",\"submitDate\":\"20240102030405\"}]}");
		provider.answers.put("/mas/mo", "{\"mos\":[{\"mobile\":\"13800000012\",\"smsContent\":\"TD\",\"sendTime\":\"x\"}]}");
		String channelId = start("massdk", "sendurl", provider.url("/mas"), "ecName", "ec", "secretKey", "s", "apId", "ap",
				"sign", "sg", "prefix", "1069", "loop_rpt_time", 60000);
		// The report and the reply come from polling that starts with the channel, before any
		// send; CM:0000 becomes DELIVRD.
		assertEquals("DELIVRD", Records.field(Records.take("sms_report", 1).get(0), "DESC"));
		assertEquals("1069", Records.field(Records.take("sms_reply", 1).get(0), "CALLMDN"));
		send(channelId, "13800000010", 1, "【签名】验证码1234");
		send(channelId, "13800000010", 1, "【签名】no template");
		// A matched template gives a 32-character hex id.
		assertTrue(Records.field(Records.take("sms_submit", 1).get(0), "MESSAGEID").matches("[0-9a-f]{32}_13800000010_0"));
		// Content without a template goes to `sms_submit_yx` with DESC NOTEMPLATEID instead of
		// `sms_submit`.
		assertEquals("NOTEMPLATEID", Records.field(Records.take("sms_submit_yx", 1).get(0), "DESC"));
		String sent = provider.requests.stream().filter(r -> r.startsWith("/mas/sendTSMS")).findFirst().get();
		assertEquals("TPL1", posted(sent).getString("templateId"));

		// a channel of another account in the same process sends and polls through its own login
		server.stop();
		for (String path : new String[] { "/login", "/sendTSMS", "/report", "/mo" }) {
			// Each /mas answer is copied under /mas2 with 1380000001 changed to 1390000001. This
			// keeps the second channel's reports and replies apart from the first channel's.
			provider.answers.put("/mas2" + path, provider.answers.get("/mas" + path).replace("1380000001", "1390000001"));
		}
		channelId = start("massdk", "sendurl", provider.url("/mas2"), "ecName", "ec", "secretKey", "s", "apId", "ap2",
				"sign", "sg", "prefix", "1069", "loop_rpt_time", 60000);
		assertEquals("13900000011", Records.field(Records.take("sms_report", 1).get(0), "MDN"));
		assertEquals("13900000012", Records.field(Records.take("sms_reply", 1).get(0), "MDN"));
		send(channelId, "13800000010", 1, "【签名】验证码1234");
		// This read only drains the submit record; the check is that the request went to /mas2.
		Records.take("sms_submit", 1);
		assertTrue(provider.requests.toString(), provider.requests.stream().anyMatch(r -> r.startsWith("/mas2/sendTSMS")));

		// a template file shorter than its tmp copy is not read yet, and is read on the next pass once whole
		File done = new File(spFile.getParentFile(), "sp_file.done");
		File tmp = new File(spFile.getParentFile(), "sp_file.tmp");
		try {
			// The tmp copy holds the whole line, the template file only a cut-off part, and an
			// empty done marker is present. The first `process` call therefore finds the file
			// shorter than its tmp copy and skips it.
			Files.write(tmp.toPath(), "TPL2,验证码5678\n".getBytes(StandardCharsets.UTF_8));
			Files.write(spFile.toPath(), "TPL2,验证码".getBytes(StandardCharsets.UTF_8));
			Files.write(done.toPath(), new byte[0]);
			SpInfoHandler.getInstance().process();
			Files.write(spFile.toPath(), "TPL2,验证码5678\n".getBytes(StandardCharsets.UTF_8));
			// Once the file matches its copy, this pass loads TPL2.
			SpInfoHandler.getInstance().process();
			// Clearing the recorded requests makes `findFirst` below pick this send's request.
			provider.requests.clear();
			send(channelId, "13800000010", 1, "【签名】验证码5678");
			Records.take("sms_submit", 1);
			sent = provider.requests.stream().filter(r -> r.startsWith("/mas2/sendTSMS")).findFirst().get();
			assertEquals("TPL2", posted(sent).getString("templateId"));
		} finally {
			// Only the marker and the tmp copy are removed; template.txt keeps the TPL2 line.
			done.delete();
			tmp.delete();
		}
	}
}
