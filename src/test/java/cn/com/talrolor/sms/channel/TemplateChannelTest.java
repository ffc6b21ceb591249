/*
 * Checks channels that send a message as a provider template listed in
 * conf/template/<channelId>_template. That file is tab-separated: a template id, a second column,
 * and a pattern whose placeholders mark the variables. The file name needs the id that start
 * returns, so each test writes the file after the channel starts. removeTemplates deletes it after
 * each test.
 */
package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.junit.After;
import org.junit.Test;

/**
 * Channels that send a message as the provider's registered template: the match against the
 * channel's template file, the variables pulled out of the message, and the file's reload.
 */
public class TemplateChannelTest extends ChannelTestBase {
	private File templates;

	private String startWithTemplates(String template, String rows, Object... keyValues) throws Exception {
		String channelId = start(template, keyValues);
		templates = new File("conf/template", channelId + "_template");
		Files.write(templates.toPath(), rows.getBytes(StandardCharsets.UTF_8));
		return channelId;
	}

	@After
	public void removeTemplates() {
		templates.delete();
	}

	/**
	 * Decodes the request once as UTF-8, so assertions can compare the Chinese text as written.
	 */
	private String posted(int i) throws Exception {
		return URLDecoder.decode(provider.requests.get(i), "UTF-8");
	}

	@Test
	public void juheSendsTheTemplateIdWithVariablesByKeyAndReloadsTheFile() throws Exception {
		provider.answers.put("/juhe", "{\"error_code\":0}");
		// The message fits the third column, so #code# takes 8899 and #min# takes 5, and both are
		// sent under their own keys in template order.
		String channelId = startWithTemplates("juhe", "T100\t【验证】您好\t【验证】您的验证码是#code#，#min#分钟有效\n",
				"sendurl", provider.url("/juhe"), "key", "k");
		send(channelId, "13800000001", 1, "【验证】您的验证码是8899，5分钟有效");
		assertEquals("DELIVRD", Records.field(Records.take("sms_submit", 1).get(0), "DESC"));
		assertTrue(posted(0), posted(0).contains("tplId=T100"));
		// The variables arrive as one encoded value, so they need a second decode.
		assertTrue(posted(0), URLDecoder.decode(posted(0), "UTF-8").contains("#code#=8899&#min#=5"));

		// A message that fits no row is sent with its own text as tplId.
		send(channelId, "13800000001", 1, "【验证】明天见");
		Records.take("sms_submit", 1);
		assertTrue(posted(1), posted(1).contains("tplId=【验证】明天见"));

		// The new row T200 fits 明天见, with #what# taking 见. The modification time is pushed 2 s
		// ahead so it differs from the first write, even where the file system keeps coarse times.
		Files.write(templates.toPath(), "T200\t\t【验证】明天#what#\n".getBytes(StandardCharsets.UTF_8));
		templates.setLastModified(System.currentTimeMillis() + 2000);
		send(channelId, "13800000001", 1, "【验证】明天见");
		Records.take("sms_submit", 1);
		assertTrue(posted(2), posted(2).contains("tplId=T200"));
	}

	@Test
	public void chuanglan253SendsTheValuesInTemplateOrder() throws Exception {
		provider.answers.put("/cl", "{\"code\":\"200000\",\"data\":\"{\\\"callId\\\":\\\"C9\\\"}\"}");
		String channelId = startWithTemplates("chuanglan253", "V1\t\t【通知】${name}您好，余额${amount}元\n",
				"sendurl", provider.url("/cl"));
		// name takes 张,三 and amount takes 12.5. param joins them with ASCII commas in template
		// order, so the comma inside the name is expected as the full-width ，.
		send(channelId, "13800000001", 1, "【通知】张,三您好，余额12.5元");
		assertEquals("C9_13800000001_0", Records.field(Records.take("sms_submit", 1).get(0), "MESSAGEID"));
		assertTrue(posted(0), posted(0).contains("templateId=V1"));
		assertTrue(posted(0), posted(0).contains("param=张，三,12.5"));
	}

	@Test
	public void miguSmsFilesMessagesByPatternAndFailsTheRest() throws Exception {
		String templateId = "M" + System.nanoTime();
		String channelId = startWithTemplates("miguSms", templateId + "\t【咪咕】您的验证码是\\d{4,6}\t【咪咕】您的验证码是#code#\n",
				"sendurl", provider.url("/migu"));
		// The second column, \d{4,6}, needs four to six digits, so 123 is failed with template
		// null.
		send(channelId, "13800000001", 1, "【咪咕】您的验证码是123");
		List<String> submits = Records.take("sms_submit", 1);
		assertEquals("template null", Records.field(submits.get(0), "DESC"));

		send(channelId, "13800000001", 1, "【咪咕】您的验证码是123456");
		File summary = new File("data/migu_summary_file",
				templateId + "_" + FastDateFormat.getInstance("yyyyMMdd").format(System.currentTimeMillis()) + "_1.txt");
		// The summary file is written apart from send, so the test polls for up to 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!summary.exists() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(new String(Files.readAllBytes(summary.toPath()), StandardCharsets.UTF_8).contains("您的验证码是123456"));
		summary.delete();
	}
}
