/*
 * Shared fixture for the channel tests. setUp creates a fresh provider stub and empties the Redis
 * lists the tests read. start runs a ChannelServer for one channel on a free port, send publishes
 * a send request, and push posts to that server. request waits for the stub to receive a given
 * path.
 */
package cn.com.talrolor.sms.channel;

import cn.com.talrolor.sms.channel.mq.MQFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;

/**
 * Runs channels through the server that the start builds, against a provider stub, and reads their
 * records from Redis.
 */
public abstract class ChannelTestBase {
	/**
	 * Created again in each setUp, so answers and requests never carry over from one test to the
	 * next.
	 */
	protected ProviderStub provider;
	protected ChannelServer server;
	/**
	 * Set only by start, so push works only after start has been called.
	 */
	protected int port;

	@Before
	public void setUp() throws Exception {
		provider = new ProviderStub();
		// Emptied before every test, so the lists hold only records written by this test.
		Records.clear("sms_submit", "sms_report", "sms_reply", "sms_channel_speed", "api_sms_task", "sms_notify_aim",
				"sms_report_aim", "sms_submit_yx", "sms_report_yx", "delayed_report_hl");
	}

	@After
	public void tearDown() {
		// server stays null when a test never called start.
		if (server != null) {
			server.stop();
		}
		provider.stop();
	}

	protected String start(String template, Object... keyValues) throws Exception {
		JSONObject param = new JSONObject();
		// The random suffix makes every channel id unique, so queues and files keyed by it never
		// collide between tests.
		String channelId = template + "-" + UUID.randomUUID();
		param.put("channelId", channelId);
		param.put("template_name", template);
		// Keys and values alternate. Keys must be Strings and the count must be even. Values keep
		// their type, so an int such as loop_rpt_time stays a number.
		for (int i = 0; i < keyValues.length; i += 2) {
			param.put((String) keyValues[i], keyValues[i + 1]);
		}
		JSONArray channels = new JSONArray();
		channels.add(param);
		server = new ChannelServer(channels);
		// Port 0 lets the system choose a free port, and start returns the one it chose.
		port = server.start(0);
		return channelId;
	}

	protected static void send(String channelId, String mdn, int size) {
		send(channelId, mdn, size, "hello");
	}

	protected static void send(String channelId, String mdn, int size, String content) {
		send(channelId, mdn, size, content, new JSONObject());
	}

	/**
	 * Sends a SendRequest of these fields and those that request already holds; a callMdn that request
	 * holds, null included, stays.
	 */
	protected static void send(String channelId, String mdn, int size, String content, JSONObject request) {
		// These keys overwrite any of the same name that request already holds.
		request.put("mdn", mdn);
		request.put("content", content);
		request.put("size", size);
		request.put("channelId", channelId);
		request.put("spId", "sp1");
		request.put("taskId", "task1");
		if (!request.containsKey("callMdn")) {
			request.put("callMdn", "106900");
		}
		MQFactory.getInstance().send(request.toJSONString(), "sms_send_" + channelId, "send");
	}

	protected int push(String path, String form) throws Exception {
		return push(path, form, "application/x-www-form-urlencoded");
	}

	protected int push(String path, String body, String contentType) throws Exception {
		// setDoOutput(true) makes HttpURLConnection send a POST. getResponseCode returns error
		// codes such as 404 without throwing.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return connection.getResponseCode();
	}

	/** The body of the first request that the provider took on path, waited for up to 10 s. */
	protected String request(String path) throws InterruptedException {
		// Polls every 50 ms and returns null once 10 s pass. Requiring the space after path means
		// "/mg" does not match "/mg/api/sendvms".
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (String request : provider.requests) {
				if (request.startsWith(path + " ")) {
					return request.substring(path.length() + 1);
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

}
