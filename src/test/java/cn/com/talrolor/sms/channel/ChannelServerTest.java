/*
 * Drives each channel end to end through ChannelTestBase. start builds a one-channel server from
 * the given parameters, and send publishes a request to that channel's sms_send_ queue. The
 * provider stub records what the channel posted and replies with canned bodies keyed by path.
 * Reports and replies are either pushed over HTTP to /<channelId>/<service> or polled by the
 * channel from the stub. Each test then checks the records the channel writes to the Redis lists,
 * such as sms_submit, sms_report and sms_reply, using Records.take with the count it expects.
 * Tests that start several templates stop the server before each new start, because start replaces
 * the server field and tearDown stops only the last server.
 */
package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.junit.Test;

/**
 * The jobs of the channel program, run through the server that the start builds: sends from the MQ
 * topic to a provider stub, pushed and polled reports, replies, and the records they leave in Redis.
 */
public class ChannelServerTest extends ChannelTestBase {

	@Test
	public void formSendWritesOneSubmitPerNumberAndPartAndPushedReportFindsThem() throws Exception {
		// The smsId S1 in this canned answer becomes the prefix of every submit's MESSAGEID, which
		// has the form smsId_number_partIndex.
		provider.answers.put("/send", "{\"subStat\":\"r:000\",\"smsId\":\"S1\"}");
		String channelId = start("aitaoydwd", "sendurl", provider.url("/send"), "username", "acc", "password", "pw");
		// Two numbers times size 2 gives four submits, one for each number and part.
		send(channelId, "13800000001,13800000002", 2);

		// The expected ids fix the order: both parts of the first number come first, then both
		// parts of the second, so index 3 is the second number's part 1.
		List<String> submits = Records.take("sms_submit", 4);
		assertEquals(4, submits.size());
		assertEquals("S1_13800000001_0", Records.field(submits.get(0), "MESSAGEID"));
		assertEquals("S1_13800000002_1", Records.field(submits.get(3), "MESSAGEID"));
		assertEquals("DELIVRD", Records.field(submits.get(0), "DESC"));
		// Both numbers go out in a single form request, joined by a comma that is URL-encoded as
		// %2C.
		assertTrue(provider.requests.get(0).contains("mobile=13800000001%2C13800000002"));

		// The push names only msgid and phone, yet it must produce two reports, one for each part
		// stored for that number. nstat 0 must map to DELIVRD. revTime in "yyyy-MM-dd HH:mm:ss"
		// form, with + for the space, must come back as yyyyMMddHHmmss in ARRIVE_TIME.
		assertEquals(200, push("/" + channelId + "/SmsRPTService",
				"msgid=S1&phone=13800000001&nstat=0&revTime=2026-12-15+10%3A00%3A00"));
		List<String> reports = Records.take("sms_report", 2);
		assertEquals(2, reports.size());
		assertEquals("S1_13800000001_0", Records.field(reports.get(0), "MESSAGEID"));
		assertEquals("S1_13800000001_1", Records.field(reports.get(1), "MESSAGEID"));
		assertEquals("DELIVRD", Records.field(reports.get(0), "DESC"));
		// task1 came from the send, not from the push, so the report can only carry it if it was
		// matched to the stored submit.
		assertEquals("task1", Records.field(reports.get(0), "TASKID"));
		assertEquals("20261215100000", Records.field(reports.get(0), "ARRIVE_TIME"));
	}

	@Test
	public void pushedReplyLandsOnSmsReplyAndUnknownReceiverIsRefused() throws Exception {
		String channelId = start("aitaoydwd", "sendurl", provider.url("/send"));
		// The leading 86 must be stripped from phoneNumber, and the percent-encoded UTF-8 content
		// must be decoded before it is stored.
		assertEquals(200, push("/" + channelId + "/SmsRecvService",
				"subCode=106900&phoneNumber=8613800000001&content=%E5%A5%BD"));
		List<String> replies = Records.take("sms_reply", 1);
		assertEquals(1, replies.size());
		assertEquals("13800000001", Records.field(replies.get(0), "MDN"));
		assertEquals("106900", Records.field(replies.get(0), "CALLMDN"));
		assertEquals("好", Records.field(replies.get(0), "CONTENT"));
		// An unknown service on a known channel and an unknown channel id both answer 404.
		assertEquals(404, push("/" + channelId + "/NoSuchService", ""));
		assertEquals(404, push("/unknown/SmsRPTService", ""));
	}

	@Test
	public void aReplyPushedToTheReportEndpointKeepsTheReplyTimeForm() throws Exception {
		String channelId = start("borui01");
		// A reply body posted to the report endpoint of this template is written to sms_reply, and
		// push_time in yyyyMMddHHmmss form is reshaped to yyyy-MM-dd HH:mm:ss.
		assertEquals(200, push("/" + channelId + "/SmsRPTService",
				"{\"mobile\":\"8613800000001\",\"content\":\"TD\",\"ecnum\":\"1069\",\"push_time\":\"20240102030405\"}",
				"application/json"));
		String reply = Records.take("sms_reply", 1).get(0);
		assertEquals("13800000001", Records.field(reply, "MDN"));
		assertEquals("2024-01-02 03:04:05", Records.field(reply, "REPLY_TIME"));
	}

	@Test
	public void jsonSendPostsTheRequestAsJson() throws Exception {
		provider.answers.put("/zt", "{\"code\":\"0\",\"msgid\":\"Z1\",\"msg\":\"ok\"}");
		String channelId = start("zhongtong", "sendurl", provider.url("/zt"), "uid", "u3", "password", "pw");
		send(channelId, "13900000000", 1);
		List<String> submits = Records.take("sms_submit", 1);
		assertEquals(1, submits.size());
		assertEquals("Z1_13900000000_0", Records.field(submits.get(0), "MESSAGEID"));
		// Each entry in provider.requests is the path, a space, then the body, so cutting "/zt "
		// leaves only the posted JSON.
		JSONObject posted = JSONObject.parseObject(provider.requests.get(0).substring("/zt ".length()));
		assertEquals("u3", posted.getString("uid"));
		assertEquals("13900000000", posted.getString("mobile"));
	}

	@Test
	public void polledReportLandsOnSmsReport() throws Exception {
		provider.answers.put("/report", "<returnsms><statusbox><mobile>13700000000</mobile><taskid>M1</taskid>"
				+ "<status>10</status><errorcode>0</errorcode><receivetime>2026-12-15 10:00:00</receivetime>"
				+ "<extno>12</extno></statusbox></returnsms>");
		// No send is made here, so the report can only come from the channel polling reporturl.
		// Status 10 must map to DELIVRD, and taskid must become MESSAGEID.
		start("maiyuan", "reporturl", provider.url("/report"), "replyurl", provider.url("/reply"), "userid", "u",
				"password", "p", "loop_rpt_time", 200);
		List<String> reports = Records.take("sms_report", 1);
		assertEquals(1, reports.size());
		assertEquals("DELIVRD", Records.field(reports.get(0), "DESC"));
		assertEquals("13700000000", Records.field(reports.get(0), "MDN"));
		assertEquals("M1", Records.field(reports.get(0), "MESSAGEID"));
	}

	@Test
	public void receiversBuiltWithTheirParamPollReportsAndReplies() throws Exception {
		provider.answers.put("/report", "{\"status\":\"0\",\"list\":[{\"flag\":\"1\",\"mid\":\"R1\","
				+ "\"mobile\":\"13800000001\",\"stat\":\"DELIVRD\",\"time\":\"20261215120000\"}]}");
		provider.answers.put("/reply", "{\"status\":\"0\",\"list\":[{\"flag\":\"0\",\"mobile\":\"13800000002\","
				+ "\"content\":\"hi\",\"time\":\"20261215120001\",\"accessCode\":\"12\"}]}");
		// The report and reply receivers are both built from this one param. The reply's CALLMDN
		// is the prefix 1069 followed by the accessCode 12.
		start("deliaoSMS57", "reporturl", provider.url("/report"), "replyurl", provider.url("/reply"), "prefix", "1069",
				"loop_rpt_time", 60000);
		List<String> reports = Records.take("sms_report", 1);
		assertEquals(1, reports.size());
		assertEquals("R1", Records.field(reports.get(0), "MESSAGEID"));
		assertEquals("20261215120000", Records.field(reports.get(0), "ARRIVE_TIME"));
		assertEquals("0", Records.field(reports.get(0), "RESULT"));
		List<String> replies = Records.take("sms_reply", 1);
		assertEquals(1, replies.size());
		assertEquals("106912", Records.field(replies.get(0), "CALLMDN"));
	}

	@Test
	public void aTemplatesOwnJsonPostIsUsedForTheThreeArgumentSend() throws Exception {
		provider.answers.put("/hx", "{\"code\":\"0\",\"messageId\":\"H1\"}");
		String channelId = start("hongxi", "sendurl", provider.url("/hx"), "account", "a", "password", "p");
		send(channelId, "13800000007", 1);
		List<String> submits = Records.take("sms_submit", 1);
		assertEquals(1, submits.size());
		assertEquals("H1_13800000007_0", Records.field(submits.get(0), "MESSAGEID"));
		JSONObject posted = JSONObject.parseObject(provider.requests.get(0).substring("/hx ".length()));
		assertEquals("13800000007", posted.getString("mobile"));
	}

	@Test
	public void aValueSharedByTwoNumbersIsPostedTwiceNotAsAReference() throws Exception {
		// The answer carries no message ids; this test only looks at the body that was posted.
		provider.answers.put("/bw", "{\"code\":\"VMS00000\",\"data\":[]}");
		String channelId = start("mmsbaiwu", "sendurl", provider.url("/bw"), "userId", "u", "userPwd", "p");
		JSONObject request = new JSONObject();
		request.put("vars", "[{\"v1\":\"a\"}]");
		// The one vars object is carried for both numbers. Serializing the same object twice could
		// come out as a fastjson $ref, which is why the body is checked for two literal copies
		// instead.
		send(channelId, "13800000005,13800000006", 1, "hello", request);
		String posted = request("/bw");
		assertFalse(posted, posted.contains("$ref"));
		assertEquals(2, StringUtils.countMatches(posted, "{\"v1\":\"a\"}"));
	}

	@Test
	public void reportFindsASubmitWrittenUnderAnEmptyNumber() throws Exception {
		// The answer has no message id, so the submit id is built from the key K and the taskId,
		// then an empty number field, then part 0, which gives "Ktask1__0".
		provider.answers.put("/sx", "{\"rcode\":\"200\"}");
		String channelId = start("shanxinhangduan", "sendurl", provider.url("/sx"), "key", "K");
		send(channelId, "13800000010", 1);
		assertEquals("Ktask1__0", Records.field(Records.take("sms_submit", 1).get(0), "MESSAGEID"));
		// The push names billingid Ktask1 together with a real mobile, and it must still find the
		// submit written under the empty number and copy its TASKID and SPID.
		assertEquals(200, push("/" + channelId + "/SmsRPTService",
				"{\"billingid\":\"Ktask1\",\"mobile\":\"13800000010\",\"code\":\"0\"}", "application/json"));
		String report = Records.take("sms_report", 1).get(0);
		assertEquals("task1", Records.field(report, "TASKID"));
		assertEquals("sp1", Records.field(report, "SPID"));
	}

	@Test
	public void sendsCarryTheirFieldsInTheFormTheProviderReads() throws Exception {
		// haifouPm: the values of every vars object, comma-separated
		String channelId = start("haifouPm", "sendurl", provider.url("/hf"));
		JSONObject request = new JSONObject();
		request.put("vars", "[{\"lastFour\":\"1234\"},{\"lastFour\":\"5678\"}]");
		send(channelId, "13800000001", 1, "hello", request);
		String form = request("/hf");
		// The lastFour values of the two vars objects are joined with a comma, which the form
		// encodes as 1234%2C5678.
		assertTrue(form, form.contains("varMethod=1234%2C5678"));
		server.stop();

		// migu: Chinese text arrives as it was sent
		channelId = start("migu", "sendurl", provider.url("/mg"));
		send(channelId, "13800000001", 1, "你好");
		// This template posts to sendurl plus /api/sendvms, and the message text is URL-encoded as
		// UTF-8.
		form = request("/mg/api/sendvms");
		assertTrue(form, form.contains("msg=" + URLEncoder.encode("你好", "UTF-8")));
		server.stop();

		// shanxinHeTao and shanxinHeTao2: each number is sent as its MD5
		for (String template : new String[] { "shanxinHeTao", "shanxinHeTao2" }) {
			channelId = start(template, "sendurl", provider.url("/" + template));
			send(channelId, "13800000001", 1);
			// The posted JSON holds a "data" string, which is itself JSON containing the phone
			// array.
			JSONObject data = JSONObject.parseObject(JSONObject.parseObject(request("/" + template)).getString("data"));
			assertEquals(template, MD5Util.getMD5("13800000001"), data.getJSONArray("phone").getString(0));
			server.stop();
		}

		// shanxinhangduan: the token covers the number without its trailing comma
		channelId = start("shanxinhangduan", "sendurl", provider.url("/sx"), "key", "K");
		// The trailing comma in mdn must not reach the token, which is the upper-case MD5 of the
		// callMdn 106900, the number and the current date as yyyy-MM-dd.
		send(channelId, "13800000010,", 1);
		String date = FastDateFormat.getInstance("yyyy-MM-dd").format(new Date());
		assertEquals(MD5Util.getMD5("106900" + "13800000010" + date).toUpperCase(),
				JSONObject.parseObject(request("/sx")).getString("token"));
	}

	@Test
	public void unreachableProviderIsRecordedAsFailure() throws Exception {
		int closed;
		// Binding to port 0 and closing the socket leaves a port that nothing listens on, so every
		// connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String channelId = start("aitaoydwd", "sendurl", "http://127.0.0.1:" + closed + "/send");
		send(channelId, "13800000003", 1);
		List<String> submits = Records.take("sms_submit", 1);
		assertEquals(1, submits.size());
		assertEquals("conn:fail", Records.field(submits.get(0), "DESC"));
		// With no provider answer, "0" takes the place of the provider id in the MESSAGEID.
		assertEquals("0_13800000003_0", Records.field(submits.get(0), "MESSAGEID"));
		server.stop();

		// these templates answer an unreachable provider with the failure record too
		for (String template : new String[] { "yunshang", "yimei", "rongyida" }) {
			send(start(template, "sendurl", "http://127.0.0.1:" + closed + "/send"), "13800000003", 1);
			submits = Records.take("sms_submit", 1);
			assertEquals(template, 1, submits.size());
			assertEquals(template, "0_13800000003_0", Records.field(submits.get(0), "MESSAGEID"));
			server.stop();
		}
	}

	@Test
	public void anAnswerThatCannotBeReadIsRecordedAsFailure() throws Exception {
		// The templates post to different subpaths of sendurl, so each path is given the same
		// unreadable answer.
		for (String path : new String[] { "/send", "/send/mms/send", "/send/engineSendPre/sms/send" }) {
			provider.answers.put(path, "busy");
		}
		// tbsms sends only the numbers its pre-check at sendurl1 gives back
		provider.answers.put("/pre", "{\"result\":\"0\",\"data\":{\"datami\":\"13800000003\"}}");
		for (String template : new String[] { "aitaoydwd", "yunshang", "tbsms", "mmsVmsV2", "liantong5g", "deliaoSMS57",
				"smslengjing" }) {
			send(start(template, "sendurl", provider.url("/send"), "sendurl1", provider.url("/pre")), "13800000003", 1);
			List<String> submits = Records.take("sms_submit", 1);
			assertEquals(template, 1, submits.size());
			// Each template must still write exactly one submit, and its DESC must end in ":fail".
			assertTrue(template, Records.field(submits.get(0), "DESC").endsWith(":fail"));
			server.stop();
		}
	}

	@Test
	public void aSendWithoutCallerNumberWritesEachNumbersSubmit() throws Exception {
		provider.answers.put("/my", "<returnsms><returnstatus>Success</returnstatus><taskID>T1</taskID></returnsms>");
		String channelId = start("maiyuan", "sendurl", provider.url("/my"), "userid", "u", "password", "p");
		JSONObject request = new JSONObject();
		// An explicit null callMdn is kept, because send fills in 106900 only when the key is
		// absent.
		request.put("callMdn", null);
		send(channelId, "13800000001,13800000002", 1, "hello", request);
		List<String> submits = Records.take("sms_submit", 2);
		assertEquals(2, submits.size());
		// Index 1 is the second number, which shows both numbers were written even without a
		// caller number.
		assertEquals("T1_13800000002_0", Records.field(submits.get(1), "MESSAGEID"));
	}

	@Test
	public void aTwilioReportArrivesAtTheTimeItIsPushed() throws Exception {
		String channelId = start("Twilio");
		FastDateFormat format = FastDateFormat.getInstance("yyyyMMddHHmmss");
		// yyyyMMddHHmmss has a fixed width, so comparing these strings orders them the same way as
		// the times they stand for.
		String before = format.format(new Date());
		assertEquals(200, push("/" + channelId + "/SmsRPTService", "To=%2B8613800000001&MessageSid=SM1&MessageStatus=delivered"));
		String arrived = Records.field(Records.take("sms_report", 1).get(0), "ARRIVE_TIME");
		assertTrue(arrived, arrived.compareTo(before) >= 0 && arrived.compareTo(format.format(new Date())) <= 0);
	}

	@Test
	public void speedControlHoldsAChannelToItsSpeed() throws InterruptedException {
		JSONObject param = new JSONObject();
		param.put("channelId", "speedtest");
		SpeedControlUtil speedUtil = new SpeedControlUtil();
		// Sleeping to the next whole second makes the seven calls start at a second boundary.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		long begin = System.currentTimeMillis();
		// Seven calls at a speed of 3 cannot all fit in one second, so at least 1000 ms must pass.
		for (int i = 0; i < 7; i++) {
			speedUtil.controlSpeed(3, param);
		}
		assertTrue(System.currentTimeMillis() - begin >= 1000);
		// Both records taken must take the form cs_speedtest_<...>_3.
		List<String> seconds = Records.take("sms_channel_speed", 2);
		assertEquals(2, seconds.size());
		for (String second : seconds) {
			assertTrue(second, second.startsWith("cs_speedtest_") && second.endsWith("_3"));
		}
	}
}
