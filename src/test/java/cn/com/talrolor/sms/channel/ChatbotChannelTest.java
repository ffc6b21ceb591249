/*
 * startWithChatbots starts a CSP template and writes its chatbot map as JSON to
 * conf/template/<channelId><suffix>, and the files list has that file removed after each test.
 * Sends go through the base class, and the stub answers on the OMA outbound path of whichever
 * chatbot is chosen. The MMS tests push a template to SmsNotifyService and read the uploaded files
 * listed in the Redis list mms_cb_up_file. They decode the MMS body file with readPart and
 * uintvar, checking each part's headers byte for byte. The last test feeds the same OMA report and
 * reply XML to each CSP template in turn.
 */
package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2.ContentType;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng.ChatbotWeight;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng.WeightRoundRobin;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * 5G (CSP chatbot) channels: the chatbot picked by the message's signature, the weighted choice
 * among a signature's chatbots, the chatbot MMS template encoded as an MMS body and uploaded, and
 * the OMA reports and replies of the CSP folders.
 */
public class ChatbotChannelTest extends ChannelTestBase {
	/**
	 * The messageId M1 in this answer becomes the prefix of the submit's MESSAGEID.
	 */
	private static final String OK = "<msg:outboundMessageRequest xmlns:msg=\"urn:oma:xml:rest:netapi:messaging:1\">"
			+ "<messageId>M1</messageId></msg:outboundMessageRequest>";
	/**
	 * Files a test creates or causes. removeFiles deletes them after each test, and deleteQuietly
	 * ignores any that do not exist.
	 */
	private final List<File> files = new ArrayList<File>();

	private String startWithChatbots(String template, String file, String json) throws Exception {
		String channelId = start(template, "sendurl", provider.url("/csp"), "apiVersion", "v1", "cpsId", "cps1");
		File chatbots = new File("conf/template", channelId + file);
		Files.write(chatbots.toPath(), json.getBytes(StandardCharsets.UTF_8));
		files.add(chatbots);
		return channelId;
	}

	@After
	public void removeFiles() {
		for (File file : files) {
			FileUtils.deleteQuietly(file);
		}
	}

	/**
	 * The stub's answers are keyed by this path, which carries the chatbot's full address after
	 * "sip:".
	 */
	private static String outbound(String chatbot) {
		return "/csp/messaging/group/v1/outbound/sip:" + chatbot + "/requests";
	}

	@Test
	public void disanfangCspPostsForTheSignaturesChatbotAndFailsASignatureWithout() throws Exception {
		provider.answers.put(outbound("bot1@csp.test"), OK);
		// The map is keyed by the signature at the start of the message content.
		String channelId = startWithChatbots("disanfangCSP", "_chatbot_all",
				"{\"【通知】\":[{\"chatbot\":\"bot1@csp.test\",\"csptoken\":\"tk1\"}]}");
		send(channelId, "13800000001", 1, "【通知】您的快递已到");
		String submit = Records.take("sms_submit", 1).get(0);
		assertEquals("M1_13800000001_0", Records.field(submit, "MESSAGEID"));
		// CALLMDN is the part of the chatbot address before "@".
		assertEquals("bot1", Records.field(submit, "CALLMDN"));
		String posted = provider.requests.get(0);
		assertTrue(posted, posted.startsWith(outbound("bot1@csp.test") + " <?xml"));
		assertTrue(posted, posted.contains("<destinationAddress>tel:+8613800000001</destinationAddress>"));
		// The signature is dropped from smsBodyText.
		assertTrue(posted, posted.contains("<smsBodyText>您的快递已到</smsBodyText>"));

		send(channelId, "13800000001", 1, "【其他】您好");
		// A signature missing from the map fails the submit without posting anything, so the
		// request count stays at 1.
		assertEquals("未找到chatbot", Records.field(Records.take("sms_submit", 1).get(0), "DESC"));
		assertEquals(1, provider.requests.size());
	}

	@Test
	public void sendsAreSharedAmongASignaturesChatbotsByWeight() throws Exception {
		provider.answers.put(outbound("a@csp.test"), OK);
		provider.answers.put(outbound("b@csp.test"), OK);
		String channelId = startWithChatbots("disanfangCSPduoxiancheng", "_chatbot_all", "{\"【通知】\":["
				+ "{\"chatbot\":\"a@csp.test\",\"csptoken\":\"ta\"},{\"chatbot\":\"b@csp.test\",\"csptoken\":\"tb\"}]}");
		// Each send waits for its submit, so the requests are recorded in send order.
		for (int i = 0; i < 4; i++) {
			send(channelId, "1380000000" + i, 1, "【通知】第" + i + "条");
			Records.take("sms_submit", 1);
		}
		List<String> chatbots = new ArrayList<String>();
		for (String request : provider.requests) {
			// Picks out the chatbot name between "sip:" and "@".
			chatbots.add(request.substring(request.indexOf("sip:") + 4, request.indexOf("@")));
		}
		// With two entries given equal treatment, the sends alternate between them.
		assertEquals(Arrays.asList("a", "b", "a", "b"), chatbots);

		// Over 8 rounds "a" comes up 6 times and "b" 2 times, a 3:1 share that matches the 3 and 1
		// passed in. The expected string also fixes the order in which they interleave.
		WeightRoundRobin robin = new WeightRoundRobin(
				Arrays.asList(new ChatbotWeight("a", "ta", 0, 3), new ChatbotWeight("b", "tb", 1, 1)));
		StringBuilder rounds = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			rounds.append(robin.round().getChatbot());
		}
		assertEquals("aabaaaba", rounds.toString());
	}

	/**
	 * Starts disanfangCSPMms2 with a chatbot for 【通知】 and pushes the template L1 of spid sp1: the text
	 * part 【通知】你好, then a part of each type and file.
	 */
	private void pushMmsChatbotTemplate(String... typesAndFiles) throws Exception {
		// The upload path is answered with "204".
		provider.answers.put("/csp/Content", "204");
		String channelId = startWithChatbots("disanfangCSPMms2", "_mms_chatbot",
				"{\"【通知】\":{\"chatbot\":\"bot1@csp.test\",\"csptoken\":\"tk1\"}}");
		// sms_notify and mms_cb_up_file are not cleared in setUp, so they are emptied here before
		// each push.
		Records.clear("sms_notify", "mms_cb_up_file");
		// Passing true keeps the keys in insertion order.
		JSONObject body = new JSONObject(true);
		body.put("spid", "sp1");
		body.put("channelid", channelId);
		body.put("local_template", "L1");
		StringBuilder parts = new StringBuilder("{\"type\":\"txt\",\"body\":\"【通知】你好\"}");
		for (int i = 0; i < typesAndFiles.length; i += 2) {
			// Each type and file pair becomes one part, placed after the text part.
			parts.append(",{\"type\":\"" + typesAndFiles[i] + "\",\"body\":\"" + typesAndFiles[i + 1] + "\"}");
		}
		body.put("content", "{\"subject\":\"S\",\"mmsbody\":[" + parts + "]}");
		assertEquals(200, push("/" + channelId + "/SmsNotifyService", body.toJSONString()));
	}

	@Test
	public void aChatbotMmsTemplateIsEncodedAsAnMmsBodyAndUploaded() throws Exception {
		File image = new File("data/attached/image/sp1/chatbot-test.png");
		image.getParentFile().mkdirs();
		// A blank 4x2 PNG is enough to serve as an image part.
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", image);
		files.add(image);
		// Registered so a thumbnail written under the thum_ prefix is also deleted.
		files.add(new File(image.getParent(), "thum_chatbot-test.png"));
		pushMmsChatbotTemplate("image", image.getName());

		String notice = Records.take("sms_notify", 1).get(0);
		assertEquals("0", Records.field(notice, "RESULT"));
		assertEquals("L1", Records.field(notice, "LOCAL_ID"));
		assertEquals(2, provider.requests.size());
		// The upload to /csp/Content is the second request the stub receives.
		assertTrue(provider.requests.get(1).startsWith("/csp/Content "));

		List<String> parts = JedisUtil.lrange(0, "mms_cb_up_file", 0, -1);
		// Index 0 of the list is the MMS body file, and index 2 is the text file.
		assertEquals("mms", JSONObject.parseObject(parts.get(0)).getString("type"));
		File mmsFile = new File(JSONObject.parseObject(parts.get(0)).getString("file"));
		files.add(mmsFile);
		ByteArrayInputStream in = new ByteArrayInputStream(Files.readAllBytes(mmsFile.toPath()));
		// The first byte is the part count: 3, for the SMIL, text and image parts, all of which
		// are read before the stream ends.
		assertEquals(3, in.read());
		File textFile = new File(JSONObject.parseObject(parts.get(2)).getString("file"));
		files.add(textFile);
		String text = textFile.getName();
		// The SMIL part has a Content-ID but no Content-Location.
		byte[] smil = readPart(in, ContentType.encodeContentType("application/smil"), "\"<mms.smil>", null);
		// The SMIL refers to the text part by its file name and to the image part by its own file
		// name.
		assertTrue(new String(smil, StandardCharsets.UTF_8).contains("<text region = \"Text\" src = \"" + text
				+ "\"/>\n<img region = \"Image\" src = \"chatbot-test.png\"/>"));
		// The text part holds the body without its signature.
		assertArrayEquals("你好".getBytes(StandardCharsets.UTF_8),
				readPart(in, ContentType.encodeContentType("text/plain"), text, text));
		assertArrayEquals(Files.readAllBytes(image.toPath()),
				readPart(in, ContentType.encodeContentType("image/png"), "chatbot-test.png", "chatbot-test.png"));
		assertEquals(-1, in.read());
	}

	@Test
	public void aVideoPartIsUploadedWithTheDefaultThumbnail() throws Exception {
		File video = new File("data/attached/video/sp1/chatbot-test.mp4");
		video.getParentFile().mkdirs();
		Files.write(video.toPath(), new byte[] { 1, 2, 3 });
		files.add(video);
		pushMmsChatbotTemplate("video", video.getName());

		assertEquals("0", Records.field(Records.take("sms_notify", 1).get(0), "RESULT"));
		List<String> parts = JedisUtil.lrange(0, "mms_cb_up_file", 0, -1);
		files.add(new File(JSONObject.parseObject(parts.get(0)).getString("file")));
		files.add(new File(JSONObject.parseObject(parts.get(2)).getString("file")));
		// The second file listed is the video part.
		assertEquals("video", JSONObject.parseObject(parts.get(1)).getString("type"));
		// No thumbnail is supplied, so the upload names default_bofang.jpeg.
		assertTrue(provider.requests.get(0).contains("filename=\"default_bofang.jpeg\""));
	}

	@Test
	public void audioPartsArePackedIntoTheMmsBody() throws Exception {
		File audio = new File("data/attached/media/sp1/chatbot-test.amr");
		audio.getParentFile().mkdirs();
		Files.write(audio.toPath(), new byte[] { 7, 8, 9 });
		files.add(audio);
		pushMmsChatbotTemplate("audio", audio.getName());
		assertEquals("0", Records.field(Records.take("sms_notify", 1).get(0), "RESULT"));
		List<String> parts = JedisUtil.lrange(0, "mms_cb_up_file", 0, -1);
		File mmsFile = new File(JSONObject.parseObject(parts.get(0)).getString("file"));
		files.add(mmsFile);
		File textFile = new File(JSONObject.parseObject(parts.get(2)).getString("file"));
		files.add(textFile);
		ByteArrayInputStream in = new ByteArrayInputStream(Files.readAllBytes(mmsFile.toPath()));
		// Again three parts: SMIL, text and audio.
		assertEquals(3, in.read());
		readPart(in, ContentType.encodeContentType("application/smil"), "\"<mms.smil>", null);
		readPart(in, ContentType.encodeContentType("text/plain"), textFile.getName(), textFile.getName());
		assertArrayEquals(new byte[] { 7, 8, 9 },
				readPart(in, ContentType.encodeContentType("audio/amr"), audio.getName(), audio.getName()));

		// three parts or more take one slide each
		server.stop();
		// A text part plus two audio parts makes three parts, so the list has a file at index 3.
		pushMmsChatbotTemplate("audio", audio.getName(), "audio", audio.getName());
		assertEquals("0", Records.field(Records.take("sms_notify", 1).get(0), "RESULT"));
		parts = JedisUtil.lrange(0, "mms_cb_up_file", 0, -1);
		files.add(new File(JSONObject.parseObject(parts.get(0)).getString("file")));
		files.add(new File(JSONObject.parseObject(parts.get(3)).getString("file")));
	}

	/** One part: header length and data length (uintvar), then the headers as expected, then the data. */
	private static byte[] readPart(ByteArrayInputStream in, byte[] contentType, String id, String location)
			throws Exception {
		// Both lengths come before the headers, and the header length comes first.
		int headersLength = uintvar(in);
		byte[] data = new byte[uintvar(in)];
		byte[] headers = new byte[headersLength];
		in.read(headers);
		in.read(data);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(contentType);
		// 0xc0 and 0x8e are the short-integer codes of Content-ID and Content-Location, and each
		// value ends with a NUL byte.
		expected.write(0xc0);
		expected.write(id.getBytes(StandardCharsets.UTF_8));
		expected.write(0);
		if (location != null) {
			expected.write(0x8e);
			expected.write(location.getBytes(StandardCharsets.UTF_8));
			expected.write(0);
		}
		assertArrayEquals(expected.toByteArray(), headers);
		return data;
	}

	/**
	 * Each byte gives 7 low bits, and a set high bit means another byte follows. For example, 0x81
	 * 0x05 gives (1 << 7) | 5 = 133.
	 */
	private static int uintvar(ByteArrayInputStream in) {
		int value = 0;
		int b;
		do {
			b = in.read();
			value = (value << 7) | (b & 0x7f);
		} while ((b & 0x80) != 0);
		return value;
	}

	@Test
	public void theCspFoldersTurnOmaReportsAndRepliesIntoRecords() throws Exception {
		String report = "<msg:deliveryInfoNotification xmlns:msg=\"urn:oma:xml:rest:netapi:messaging:1\"><deliveryInfo>"
				+ "<address>tel:+8613800000001</address><messageId>M1</messageId>"
				+ "<deliveryStatus>DeliveredToTerminal</deliveryStatus><description>ok</description>"
				+ "</deliveryInfo></msg:deliveryInfoNotification>";
		String reply = "<msg:inboundMessageNotification xmlns:msg=\"urn:oma:xml:rest:netapi:messaging:1\"><inboundMessage>"
				+ "<destinationAddress>sip:bot1@csp.test</destinationAddress><senderAddress>sip:+8613800000001@csp.test"
				+ "</senderAddress><bodyText>收到</bodyText></inboundMessage></msg:inboundMessageNotification>";
		// Every template must turn the same XML into the same records.
		for (String template : new String[] { "YD5G", "disanfangCSP", "disanfangCSPAim", "disanfangCSPGuankongSms",
				"disanfangCSPMms", "disanfangCSPMms2", "disanfangCSPduoxiancheng", "disanfangCSPstm",
				"jituanCspSmsZiDingYi" }) {
			String channelId = start(template);
			push("/" + channelId + "/SmsRPTService", report);
			// A report without a description must still map to DELIVRD.
			push("/" + channelId + "/SmsRPTService", report.replace("<description>ok</description>", ""));
			push("/" + channelId + "/SmsRecvService", reply);
			// plain text made of Base64 characters stays as sent; text marked as base64 is decoded
			push("/" + channelId + "/SmsRecvService", reply.replace("收到", "test"));
			push("/" + channelId + "/SmsRecvService",
					reply.replace("<bodyText>收到", "<contentEncoding>base64</contentEncoding><bodyText>5pS25Yiw"));
			// The five pushes must give two reports and three replies.
			List<String> reports = Records.take("sms_report", 2);
			assertEquals(template, 2, reports.size());
			String record = reports.get(0);
			assertEquals(template, "13800000001", Records.field(record, "MDN"));
			assertEquals(template, "DELIVRD", Records.field(record, "DESC"));
			assertEquals(template, "DELIVRD", Records.field(reports.get(1), "DESC"));
			List<String> replies = Records.take("sms_reply", 3);
			assertEquals(template, "13800000001", Records.field(replies.get(0), "MDN"));
			assertEquals(template, "收到", Records.field(replies.get(0), "CONTENT"));
			assertEquals(template, "test", Records.field(replies.get(1), "CONTENT"));
			// YD5G stores the text as sent
			assertEquals(template, "YD5G".equals(template) ? "5pS25Yiw" : "收到", Records.field(replies.get(2), "CONTENT"));
			server.stop();
		}
	}
}
