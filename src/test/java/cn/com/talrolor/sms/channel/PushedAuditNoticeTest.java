/*
 * Pushes a mmsZGDX3 audit for two templates as a JSON array in the request body. It then checks
 * that one notice per element is written, in array order, each with the template id and a mapped
 * result.
 */
package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** A pushed mmsZGDX3 audit, read from the request body, writes one notice per template with its id and result. */
public class PushedAuditNoticeTest extends ChannelTestBase {

	@Test
	public void mmsZGDX3AuditIsReadFromTheBody() throws Exception {
		Records.clear("sms_notify");
		String channelId = start("mmsZGDX3", "sendurl", provider.url("/zg"), "appkey", "k", "appsecret", "s");
		// Status "0" must map to RESULT "2" and status "2" to RESULT "0", as the assertions below
		// check.
		assertEquals(200, push("/" + channelId + "/SmsNotifyService",
				"[{\"template_id\":\"Z1\",\"status\":\"0\"},{\"template_id\":\"Z2\",\"status\":\"2\"}]", "application/json"));

		List<String> notices = Records.take("sms_notify", 2);
		assertEquals(2, notices.size());
		assertEquals("Z1", Records.field(notices.get(0), "ID"));
		assertEquals("2", Records.field(notices.get(0), "RESULT"));
		assertEquals("Z2", Records.field(notices.get(1), "ID"));
		assertEquals("0", Records.field(notices.get(1), "RESULT"));
		assertEquals(channelId, Records.field(notices.get(1), "CHANNELID"));
	}
}
