/*
 * pushTemplate posts the platform's notify body, made of a text part and an image part of spid
 * sp1. The channel reads the image from data/attached/image/sp1 and uploads the template in the
 * provider's own form. Each test decodes that upload from the stub's recorded request, then reads
 * the audit notice from sms_notify through RESULT, ID and LOCAL_ID. Where a provider template id
 * comes back, the test sends by channelTemplateId and checks the submit. registerSign writes the
 * per-channel signature file that one template reads, and each test deletes that file in a finally
 * block.
 */
package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * MMS templates pushed to /<channelId>/SmsNotifyService: built from the files under attached_path,
 * uploaded to the provider, the audit notice on sms_notify; a send by the provider's template id.
 */
public class MmsTemplateTest extends ChannelTestBase {
	/**
	 * The file that the image part sample.jpg resolves to. The tests compare uploaded bytes
	 * against it and rely on it being present, since none of them creates it.
	 */
	private static final File IMAGE = new File("data/attached/image/sp1/sample.jpg");

	/** The body the platform pushes: a template of a text part and an image part of spid sp1. */
	private int pushTemplate(String channelId, String image) throws Exception {
		JSONArray parts = new JSONArray();
		parts.add(JSONObject.parseObject("{\"type\":\"txt\",\"body\":\"【Shop】hello\"}"));
		parts.add(JSONObject.parseObject("{\"type\":\"image\",\"body\":\"" + image + "\"}"));
		JSONObject content = new JSONObject();
		content.put("subject", "News");
		// mmsbody is stored as a JSON string inside content, and content is in turn a string
		// inside the body.
		content.put("mmsbody", parts.toJSONString());
		JSONObject body = new JSONObject();
		body.put("spid", "sp1");
		body.put("local_template", "L1");
		body.put("channelid", channelId);
		body.put("content", content.toJSONString());
		return push("/" + channelId + "/SmsNotifyService", body.toJSONString(), "application/json");
	}

	/** The channel's MMS signature file: 【Shop】 has the provider's id S77. */
	private static File registerSign(String channelId) throws Exception {
		File signs = new File("conf/template", channelId + "_mms_template");
		signs.getParentFile().mkdirs();
		// Each line holds a signature and its provider id separated by a tab.
		Files.write(signs.toPath(), "【Shop】\tS77\n".getBytes(StandardCharsets.UTF_8));
		return signs;
	}

	@Test
	public void zippedUploadThenSendByTemplateId() throws Exception {
		Records.clear("sms_notify");
		provider.answers.put("/gd/authSubmit/", "{\"data\":\"AUTH\"}");
		// The data field of this answer is itself a JSON string that holds the templateId.
		provider.answers.put("/gd/templateSubmit/", "{\"state\":\"0\",\"data\":\"{\\\"templateId\\\":\\\"T9\\\"}\"}");
		provider.answers.put("/gd/gdMmsSubmit/",
				"{\"state\":0,\"data\":[{\"code\":\"1000\",\"mobile\":\"13800000001\",\"msg\":\"ok\",\"msgld\":\"M1\"}]}");
		String channelId = start("guodu", "sendurl", provider.url("/gd"), "account", "acc", "password", "pw", "SeqId", "1");
		assertEquals(200, pushTemplate(channelId, "sample.jpg"));

		List<String> notices = Records.take("sms_notify", 1);
		assertEquals("0", Records.field(notices.get(0), "RESULT"));
		assertEquals("T9", Records.field(notices.get(0), "ID"));
		assertEquals("L1", Records.field(notices.get(0), "LOCAL_ID"));
		JSONObject layout = JSONObject.parseObject(request("/gd/templateSubmit/")).getJSONObject("layout");
		assertEquals("【Shop】", layout.getString("sign"));
		Map<String, byte[]> zip = new HashMap<String, byte[]>();
		// The material field carries a zip archive encoded as hex.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Hex.decodeHex(layout.getString("material"))))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				// Folder names are stripped from the entry names. The text part is stored as 1.txt
				// and no longer carries its signature.
				zip.put(entry.getName().replaceAll(".*/", ""), IOUtils.toByteArray(in));
			}
		}
		assertEquals("hello", new String(zip.get("1.txt"), StandardCharsets.UTF_8));
		assertArrayEquals(Files.readAllBytes(IMAGE.toPath()), zip.get("sample.jpg"));

		// Built directly rather than through send, so it carries only the provider template id and
		// no content.
		JSONObject send = new JSONObject();
		send.put("mdn", "13800000001");
		send.put("channelId", channelId);
		send.put("channelTemplateId", "T9");
		send.put("size", 1);
		MQFactory.getInstance().send(send.toJSONString(), "sms_send_" + channelId, "send");
		List<String> submits = Records.take("sms_submit", 1);
		assertEquals(1, submits.size());
		// Only the M1 prefix is checked here.
		assertTrue(Records.field(submits.get(0), "MESSAGEID").startsWith("M1"));
		assertEquals("T9", JSONObject.parseObject(request("/gd/gdMmsSubmit/")).getString("templateId"));
	}

	@Test
	public void base64UploadCarriesTheSignatureIdOfTheMmsTemplateFileAndAuditIsNoticed() throws Exception {
		Records.clear("sms_notify");
		provider.answers.put("/tl/ps/api/addTemplate", "{\"code\":\"0\",\"rets\":{\"modeId\":\"MD1\"}}");
		String channelId = start("mmsTianLi", "sendurl", provider.url("/tl"), "appKey", "k", "secret", "s");
		File signs = registerSign(channelId);
		try {
			assertEquals(200, pushTemplate(channelId, "sample.jpg"));
		} finally {
			// Deleted in finally, so a failed push never leaves the file behind.
			signs.delete();
		}
		List<String> notices = Records.take("sms_notify", 1);
		assertEquals("0", Records.field(notices.get(0), "RESULT"));
		assertEquals("MD1", Records.field(notices.get(0), "ID"));
		JSONObject upload = JSONObject.parseObject(request("/tl/ps/api/addTemplate"));
		// msgSign is the id S77 that registerSign assigned to 【Shop】.
		assertEquals("S77", upload.getString("msgSign"));
		JSONObject image = JSONObject.parseObject(upload.getString("content")).getJSONArray("mmsbody").getJSONObject(1);
		// The image part's body is the Base64 form of the file bytes.
		assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(IMAGE.toPath())), image.getString("body"));

		// A later audit push with ydStatus 4 must give RESULT 0 for the same ID, MD1.
		assertEquals(200, push("/" + channelId + "/SmsNotifyService", "{\"modeId\":\"MD1\",\"ydStatus\":\"4\"}", "application/json"));
		List<String> audits = Records.take("sms_notify", 1);
		assertEquals("0", Records.field(audits.get(0), "RESULT"));
		assertEquals("MD1", Records.field(audits.get(0), "ID"));
	}

	@Test
	public void missingAttachmentUploadsNothingAndRefusedTemplateGivesFailedNotice() throws Exception {
		Records.clear("sms_notify");
		provider.answers.put("/tl/ps/api/addTemplate", "{\"code\":\"9\",\"msg\":\"bad template\"}");
		String channelId = start("mmsTianLi", "sendurl", provider.url("/tl"), "appKey", "k", "secret", "s");
		File signs = registerSign(channelId);
		try {
			// A missing attachment is still answered with 200, but nothing is uploaded and no
			// notice is written.
			assertEquals(200, pushTemplate(channelId, "missing.jpg"));
			assertTrue(provider.requests.isEmpty());
			assertEquals(0L, (long) JedisUtil.llen("sms_notify"));

			assertEquals(200, pushTemplate(channelId, "sample.jpg"));
		} finally {
			signs.delete();
		}
		// The only notice comes from the second push, which the provider refused with code 9.
		List<String> notices = Records.take("sms_notify", 1);
		assertEquals("1", Records.field(notices.get(0), "RESULT"));
		// For a refusal, ID carries the provider's message instead of an id.
		assertEquals("bad template", Records.field(notices.get(0), "ID"));
		assertEquals("L1", Records.field(notices.get(0), "LOCAL_ID"));
	}

	@Test
	public void auditSentAsGetParametersIsNoticed() throws Exception {
		Records.clear("sms_notify");
		String channelId = start("mmsCaixiu", "sendurl", provider.url("/cx"), "appid", "a", "apikey", "k");
		// This audit arrives as GET parameters. Status T must give RESULT 2, and content must
		// become DESC.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + channelId
				+ "/SmsNotifyService?mms_id=T1&status=T&content=ok").openConnection();
		assertEquals(200, connection.getResponseCode());
		String notice = Records.take("sms_notify", 1).get(0);
		assertEquals("2", Records.field(notice, "RESULT"));
		assertEquals("T1", Records.field(notice, "ID"));
		assertEquals("ok", Records.field(notice, "DESC"));
	}

	@Test
	public void packageUploadedByFtpIsSentByItsTemplateId() throws Exception {
		Records.clear("sms_notify");
		provider.answers.put("/br/spi/sendZMMS", "<Response><resultCode>5000</resultCode><taskid>TK1</taskid></Response>");
		String channelId = start("boruiMMS", "sendurl", provider.url("/br"), "username", "bu", "intervaltime", "0");
		assertEquals(200, pushTemplate(channelId, "sample.jpg"));
		// The upload gives two notices: RESULT 0 carrying the generated id, then RESULT 2.
		List<String> notices = Records.take("sms_notify", 2);
		assertEquals(2, notices.size());
		assertEquals("0", Records.field(notices.get(0), "RESULT"));
		assertEquals("2", Records.field(notices.get(1), "RESULT"));
		String templateId = Records.field(notices.get(0), "ID");
		// The package folder sits under the miguMms path, then sp1/<templateId>. Its first entry
		// is the zip, and a copy of it must appear in data/ftp_inbox.
		File folder = new File(SystemMessage.getString("miguMms"), "sp1/" + templateId);
		String zip = folder.list()[0];
		File uploaded = new File("data/ftp_inbox", zip);
		try {
			assertTrue(uploaded.exists());
			JSONObject send = new JSONObject();
			send.put("channelTemplateId", templateId);
			// The content is empty, so the send is identified only by the template id.
			send(channelId, "13800000001", 1, "", send);
			assertEquals("TK1_13800000001_0", Records.field(Records.take("sms_submit", 1).get(0), "MESSAGEID"));
			assertTrue(request("/br/spi/sendZMMS").contains("<mmsPackageName>" + zip + "</mmsPackageName>"));
		} finally {
			// The folder and the uploaded copy are both removed even if an assertion fails.
			FileUtils.deleteQuietly(folder);
			uploaded.delete();
		}
	}
}
