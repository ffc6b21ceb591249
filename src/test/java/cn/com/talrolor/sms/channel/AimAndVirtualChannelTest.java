/*
 * Starts channels through ChannelTestBase and checks what they leave. For Aim it checks the JSON
 * posted to the provider stub and the records of pushed reports and template audits. For the
 * virtual channels it checks one submit and one report per number and part, or the failure topics.
 * Tests that change the send rules rewrite the rules file and restore it afterwards, each time
 * setting its modification time ahead so that XuniSendRuleConfigSyncHandler sees a new time and
 * rereads it.
 */
package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Smart-message (Aim) channels, and the virtual channels that answer every message by their send
 * rules (conf/xuni_send_rule.properties).
 */
public class AimAndVirtualChannelTest extends ChannelTestBase {
	private static final File RULES = new File("conf/xuni_send_rule.properties");
	/**
	 * The rules file's bytes before this test's first rewrite; null means the test never touched
	 * it, so restore leaves the file alone.
	 */
	private byte[] rules;
	private File[] channelFiles = new File[0];

	@After
	public void restore() throws Exception {
		for (File file : channelFiles) {
			file.delete();
		}
		if (rules != null) {
			Files.write(RULES.toPath(), rules);
			// Four seconds ahead rather than the two that rules uses, so a restore right after the
			// last rewrite still gets a time the handler has not cached.
			RULES.setLastModified(System.currentTimeMillis() + 4000);
		}
	}

	private void rules(String text) throws Exception {
		if (rules == null) {
			rules = Files.readAllBytes(RULES.toPath());
		}
		Files.write(RULES.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// Setting a time ahead of the clock makes it differ from the handler's cached time even
		// when two writes fall within the same second.
		RULES.setLastModified(System.currentTimeMillis() + 2000);
	}

	@Test
	public void aimSendUsesTheChannelsAimTemplate() throws Exception {
		provider.answers.put("/aim", "{\"code\":0,\"msgId\":\"A1\",\"phoneList\":[{\"phone\":\"13800000001\"}]}");
		String channelId = start("dongxin5gSms", "sendurl", provider.url("/aim"), "account", "a", "token", "t");
		// The template row's second field is empty, so split gives three fields; the assertions
		// expect the post to take 88 and the text from the _aim row for T5, bot1 as the chatbot
		// id, and the variable's value 1234 as the number's param.
		channelFiles = new File[] { new File("conf/template", channelId + "_template"), new File("conf/template", channelId + "_aim") };
		Files.write(channelFiles[0].toPath(), "T5_bot1\t\t【移动】您的验证码是#v1#\n".getBytes(StandardCharsets.UTF_8));
		Files.write(channelFiles[1].toPath(), "T5\t88\t您有一条新消息\n".getBytes(StandardCharsets.UTF_8));
		send(channelId, "13800000001", 1, "【移动】您的验证码是1234");
		// The expected message id joins the provider's msgId, the number and part index 0 with
		// underscores.
		assertEquals("A1_13800000001_0", Records.field(Records.take("sms_submit", 1).get(0), "MESSAGEID"));
		JSONObject posted = JSONObject.parseObject(provider.requests.get(0).substring("/aim ".length()));
		assertEquals(88, posted.getIntValue("aimTemplateId"));
		assertEquals("您有一条新消息", posted.getString("smsContent"));
		assertEquals("bot1", posted.getString("ydChatBotId"));
		assertEquals("1234", posted.getJSONArray("phoneList").getJSONObject(0).getString("param"));
	}

	@Test
	public void aimReportAndTemplateAuditComeOutOnTheirTopics() throws Exception {
		String channelId = start("baiwuAim");
		push("/" + channelId + "/SmsRPTService", "{\"requestId\":\"R1\",\"pushTime\":\"2026-12-15 10:00:00\","
				+ "\"factoryType\":\"HuaWei\",\"modelId\":\"M1\",\"aimUrl\":\"u\",\"custFlag\":\"c\",\"status\":0}",
				"application/json");
		// The pushed JSON report is expected to map requestId to msgId and modelId to tplId, and
		// to gain the channel id.
		JSONObject report = JSONObject.parseObject(Records.take("sms_report_aim", 1).get(0));
		assertEquals("R1", report.getString("msgId"));
		assertEquals("M1", report.getString("tplId"));
		assertEquals(channelId, report.getString("channelId"));

		push("/" + channelId + "/SmsRPTService?type=template", "{\"msgBody\":{\"modelId\":\"M1\",\"auditState\":\"2\","
				+ "\"factoryInfoList\":[{\"factoryType\":\"HuaWei\",\"state\":\"1\"}]}}", "application/json");
		String notice = Records.take("sms_notify_aim", 1).get(0);
		assertEquals("1", Records.field(notice, "RESULT"));
		assertEquals("100000000:M1", Records.field(notice, "ID"));
	}

	@Test
	public void defaultSuccessDeliversEachPartAndDelaysListedSps() throws Exception {
		String channelId = start("defaultSuccess");
		JSONObject source = new JSONObject();
		source.put("source", "api");
		send(channelId, "13800000001,13800000002", 2, "hello", source);
		// Two numbers times two parts give four submits and four reports, and the last report
		// carries the last submit's id.
		List<String> submits = Records.take("sms_submit", 4);
		List<String> reports = Records.take("sms_report", 4);
		assertEquals(4, reports.size());
		assertEquals(Records.field(submits.get(3), "MESSAGEID"), Records.field(reports.get(3), "MESSAGEID"));
		assertEquals("DELIVRD", Records.field(reports.get(0), "DESC"));
		// a request without source is delivered as well
		send(channelId, "13800000005", 1);
		assertEquals(1, Records.take("sms_submit", 1).size());
		assertEquals(1, Records.take("sms_report", 1).size());

		// With sp1 listed and a delay of up to ten seconds, no report comes out within the
		// two-second wait; instead one member sits in the delayed_report_hl sorted set, which
		// setUp cleared.
		rules("sp_subfix=sp0,sp1\nxuni_delay_time=10\n");
		send(channelId, "13800000003", 1, "hello", source);
		Records.take("sms_submit", 1);
		assertTrue(Records.take("sms_report", 1, 2000).isEmpty());
		assertEquals(1L, (long) JedisUtil.getJedis(0).zcard("delayed_report_hl"));

		// The delay is off but this channel is named as the unknown channel, so the submit still
		// appears and the report is dropped.
		rules("xuni_delay_time=0\nxuni_unkown_channel=" + channelId + "\n");
		send(channelId, "13800000004", 1, "hello", source);
		assertEquals(1, Records.take("sms_submit", 1).size());
		assertTrue(Records.take("sms_report", 1, 2000).isEmpty());
	}

	@Test
	public void defaultFailAnswersWithFailures() throws Exception {
		String channelId = start("defaultfail");
		JSONObject source = new JSONObject();
		source.put("source", "api");
		send(channelId, "13800000001", 1, "hello", source);
		// defaultfail writes to the _yx topics, and its submit carries NOROUTE.
		assertEquals("NOROUTE", Records.field(Records.take("sms_submit_yx", 1).get(0), "DESC"));
		assertEquals(1, Records.take("sms_report_yx", 1).size());
	}
}
