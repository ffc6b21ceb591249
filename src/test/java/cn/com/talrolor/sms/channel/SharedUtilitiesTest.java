/*
 * Runs four channel templates against the scripted provider and checks both what they post and
 * what they record. Each test sets the provider's answer for a path, starts a channel, sends, then
 * takes rows from a record table and reads provider.requests. Each entry there is the path, a
 * space and the body, which is why bodies are read after that prefix.
 */
package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.Test;

/**
 * The jobs of the folders that lean on the shared HTTP, message and signature utilities, run
 * through the server that the start builds.
 */
public class SharedUtilitiesTest extends ChannelTestBase {

	@Test
	public void kxCheckAuditsEachNumberUnderItsCarrier() throws Exception {
		// data holds JSON written as a string rather than as an object, and its inner status is
		// -1.
		provider.answers.put("/kx", "{\"status\":\"0\",\"data\":\"{\\\"status\\\":\\\"-1\\\"}\"}");
		String channelId = start("kxCheck", "sendurl", provider.url("/kx"), "apiId", "a", "secret", "s");
		// Prefixes 130, 133 and 138 belong to China Unicom, China Telecom and China Mobile, and
		// 8888 belongs to none, so each carrier count is expected to be 1.
		send(channelId, "13012345678,13312345678,13812345678,8888", 1);
		// One audit row is expected per number, so 8888 gets a row too.
		List<String> audits = Records.take("api_sms_task", 4);
		assertEquals(4, audits.size());
		String all = String.join("\n", audits);
		assertTrue(all, all.contains("UNICOMNUMBER=1"));
		assertTrue(all, all.contains("TELECOMNUMBER=1"));
		assertTrue(all, all.contains("MOBILENUMBER=1"));
		JSONObject posted = JSONObject.parseObject(provider.requests.get(0).substring("/kx ".length()));
		assertEquals(24, posted.getString("smsContent").length());
	}

	@Test
	public void hbTongYongMatchesEachHashedNumberBack() throws Exception {
		// Results come back keyed by each number's MD5 rather than the number. The test expects
		// successful 0 to map back to DELIVRD for 13800000001, and 1 to 已有用户 for 13800000002.
		provider.answers.put("/hb", "{\"code\":\"200\",\"userVos\":[{\"successful\":\"0\",\"value\":\""
				+ MD5Util.getMD5("13800000001") + "\"},{\"successful\":\"1\",\"value\":\""
				+ MD5Util.getMD5("13800000002") + "\"}]}");
		String channelId = start("HbTongYong", "sendurl", provider.url("/hb"), "channel", "HB");
		send(channelId, "13800000001,13800000002", 1);
		List<String> submits = Records.take("sms_submit", 2);
		assertEquals(2, submits.size());
		assertEquals("13800000001", Records.field(submits.get(0), "MDN"));
		assertEquals("DELIVRD", Records.field(submits.get(0), "DESC"));
		assertEquals("13800000002", Records.field(submits.get(1), "MDN"));
		assertEquals("已有用户", Records.field(submits.get(1), "DESC"));
		JSONObject posted = JSONObject.parseObject(provider.requests.get(0).substring("/hb ".length()));
		// The serial number is the channel setting HB followed by 20 digits.
		assertTrue(posted.getString("serialNumber").matches("HB\\d{20}"));
	}

	@Test
	public void dy1SendsTheSignatureInItsOwnField() throws Exception {
		provider.answers.put("/dy", "{\"code\":\"0\",\"batchId\":\"B1\"}");
		String channelId = start("dy1", "sendurl", provider.url("/dy"), "username", "u", "password", "p");
		// The trailing bracketed signature is expected in sign, and only the text before it in
		// content, both percent-encoded.
		send(channelId, "13800000001", 1, "您的验证码是1234【好运】");
		List<String> submits = Records.take("sms_submit", 1);
		// MESSAGEID joins batchId, the number and 0 with underscores.
		assertEquals("B1_13800000001_0", Records.field(submits.get(0), "MESSAGEID"));
		String posted = provider.requests.get(0);
		assertTrue(posted, posted.contains("sign=%E3%80%90%E5%A5%BD%E8%BF%90%E3%80%91"));
		assertTrue(posted, posted.contains("content=%E6%82%A8%E7%9A%84%E9%AA%8C%E8%AF%81%E7%A0%81%E6%98%AF1234&")
				|| posted.endsWith("content=%E6%82%A8%E7%9A%84%E9%AA%8C%E8%AF%81%E7%A0%81%E6%98%AF1234"));
	}

	@Test
	public void wushangDXMmsSendsAFullBatchOfOneTemplateAtOnce() throws Exception {
		provider.answers.put("/ws", "{\"retCode\":\"200\",\"taskId\":\"W1\"}");
		String channelId = start("wushangDXMms", "sendurl", provider.url("/ws"), "wushangId", "w", "signSecret", "s");
		// A message with no template id after the signature is failed with 模板格式不规范, and nothing is
		// posted for it.
		send(channelId, "13900000000", 1, "【签】no template");
		assertEquals("模板格式不规范", Records.field(Records.take("sms_submit", 1).get(0), "DESC"));
		// Each message names template T77 and one variable after the dash, so 【签】T77-name+n5 gives
		// the variable name with the value n5. All 2001 messages are expected in a single request.
		for (int i = 0; i < 2001; i++) {
			send(channelId, String.valueOf(13800000000L + i), 1, "【签】T77-name+n" + i);
		}
		// The post can arrive after send returns, so the test polls every 200 ms for up to 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (provider.requests.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		JSONObject posted = JSONObject.parseObject(provider.requests.get(0).substring("/ws ".length()));
		assertEquals("T77", posted.getString("templateId"));
		assertEquals(2001, posted.getString("mobiles").split(",").length);
		assertEquals("n2000", posted.getJSONArray("vars").getJSONObject(2000).getString("name"));
		List<String> submits = Records.take("sms_submit", 2001);
		assertEquals(2001, submits.size());
		assertEquals("W1_13800000000_0", Records.field(submits.get(0), "MESSAGEID"));
	}
}
