/*
 * Runs every channel listed in a JSON file and exposes the channels' pushed receivers over HTTP.
 * The constructor indexes the channels by channelId, and start then works through each one. For a
 * channel whose template has a sender, it starts one thread that reads send requests from the MQ
 * and another that forwards later submit parts to the shared submit queue. It also starts
 * whichever polled receivers the template provides, and finally opens one HttpServer that routes
 * each request to a parser built for that channel and class. All these threads share the running
 * flag, and stop clears that flag, interrupts the threads and closes the server.
 */
package cn.com.talrolor.sms.channel;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.http.BaseConnection;
import cn.com.talrolor.sms.channel.http.ConnectFactory;
import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.queue.WaitToWriteSubmitRespQue;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel program. For each channel of the channel file (a JSON array of channels' param
 * objects) it sends every SendRequest that arrives on the MQ topic sms_send_<channelId> through the
 * template's SmsConnection (and writes as submit records the parts that its template puts on
 * process_sms_submit_<channelId>), starts the template's polled SmsRPTService and SmsRecvService,
 * and serves its LogParser classes at http://<http.host>:<http.port>/<channelId>/<ClassName>.
 */
public class ChannelServer {
	private static Logger log = LoggerFactory.getLogger(ChannelServer.class);
	/**
	 * Class names looked up in each template as polled receivers; a template that has neither
	 * class gets no polling thread.
	 */
	private static final String[] POLLED = { "SmsRPTService", "SmsRecvService" };

	/**
	 * Keyed by channelId, so a later entry with the same channelId replaces an earlier one, and an
	 * entry without channelId makes the constructor throw, since ConcurrentHashMap rejects null
	 * keys.
	 */
	private final Map<String, JSONObject> channels = new ConcurrentHashMap<String, JSONObject>();
	/**
	 * Keyed "channelId/ClassName", for example "ch1/Rpt"; computeIfAbsent stores nothing when the
	 * factory answers null, so an unknown class is looked up again on every request.
	 */
	private final Map<String, LogParser> parsers = new ConcurrentHashMap<String, LogParser>();
	/**
	 * Holds both the MQ reader threads and the polled receivers, so that stop can interrupt all of
	 * them.
	 */
	private final List<Thread> threads = new ArrayList<Thread>();
	private HttpServer server;
	/**
	 * Read by every readLoop thread, so it is volatile and a write from stop or sleep is seen by
	 * them all.
	 */
	private volatile boolean running = true;

	public static void main(String[] args) throws Exception {
		String file = args.length > 0 ? args[0] : "conf/channels.json";
		JSONArray channels = JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		// The port comes from the http.port setting (8080 when unset); start returns once the
		// threads and the server are up.
		new ChannelServer(channels).start(SystemMessage.getInteger("http.port", 8080));
	}

	public ChannelServer(JSONArray channels) {
		for (int i = 0; i < channels.size(); i++) {
			JSONObject param = channels.getJSONObject(i);
			this.channels.put(param.getString("channelId"), param);
		}
	}

	/** Starts every channel and the HTTP receiver on port (0: any free port); answers the port. */
	public int start(int port) throws IOException {
		for (JSONObject param : channels.values()) {
			String template_name = param.getString("template_name");
			// Cached per channelId; null when the template only receives, in which case neither MQ
			// reader thread is started for the channel.
			BaseConnection connection = ConnectFactory.getConnection(template_name, param);
			String channelId = param.getString("channelId");
			if (connection != null) {
				startThread(channelId + "-send", () -> readLoop("sms_send_" + channelId,
						msg -> connection.sendSms(JSON.parseObject(msg, SendRequest.class))));
				// Templates that answer a submit later (wocheng) hand its parts on here.
				startThread(channelId + "-submit", () -> readLoop("process_sms_submit_" + channelId,
						WaitToWriteSubmitRespQue.getInstance()::putQ));
			}
			// A template may supply none, one or both polled classes; each one found runs as its
			// own thread.
			for (String className : POLLED) {
				AbstractBaseReceive receive = ConnectFactory.getReceive(template_name, className, param);
				if (receive != null) {
					threads.add(receive);
					receive.start();
				}
			}
			log.info("channel " + channelId + " started, template " + template_name);
		}
		server = HttpServer.create(new InetSocketAddress(SystemMessage.getString("http.host", "127.0.0.1"), port), 0);
		server.createContext("/", this::receive);
		server.setExecutor(Executors.newFixedThreadPool(SystemMessage.getInteger("http.threads", 16)));
		server.start();
		log.info("HTTP receiver on port " + server.getAddress().getPort());
		// Reads the bound port back, so a caller that passed 0 learns which port the system
		// picked.
		return server.getAddress().getPort();
	}

	public void stop() {
		// The read loops see this only after their current take returns, so they can stop up to
		// one take later.
		running = false;
		// A polled receiver returns as soon as it is interrupted in its sleep, and a read loop
		// interrupted in sleep also clears running.
		threads.forEach(Thread::interrupt);
		if (server != null) {
			// A delay of 0 closes the server without waiting for exchanges that are still in
			// progress.
			server.stop(0);
		}
	}

	private void startThread(String name, Runnable job) {
		Thread thread = new Thread(job, name);
		// Daemon threads do not hold the JVM open on their own.
		thread.setDaemon(true);
		threads.add(thread);
		thread.start();
	}

	/** Hands each message that arrives on topic to job. */
	private void readLoop(String topic, Consumer<String> job) {
		while (running) {
			String msg = null;
			try {
				// Waits on the topic with a limit of 1 and returns null when nothing arrived, so
				// the loop checks running between takes.
				msg = MQFactory.getInstance().take(topic, 1);
				if (msg != null) {
					// If job throws, the message is logged together with the error and dropped; it
					// is never handed to job again.
					job.accept(msg);
				}
			} catch (Exception e) {
				log.error(topic + "," + msg + "_" + e.getMessage(), e);
				// Pauses only when take itself failed, so a failing MQ is retried once per second
				// instead of in a tight loop, while a failed job moves straight on to the next
				// message.
				if (msg == null) {
					sleep();
				}
			}
		}
	}

	private void sleep() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// running is shared, so one interrupted read thread ends every read loop, not only its
			// own.
			running = false;
		}
	}

	/**
	 * /<channelId>/<ClassName>: the query and form parameters as string fields, the raw body, when the
	 * request has one, as "body".
	 */
	private void receive(HttpExchange exchange) throws IOException {
		// "/ch1/Rpt" splits to ["", "ch1", "Rpt"], which has length 3; "/ch1/Rpt/" gives the same
		// array because split drops trailing empty strings, while "/ch1" (length 2) gets a 404.
		String[] path = exchange.getRequestURI().getPath().split("/");
		LogParser parser = null;
		if (path.length == 3 && channels.containsKey(path[1])) {
			JSONObject param = channels.get(path[1]);
			// One parser instance per channel and class serves every HTTP worker thread, so
			// parseMsg may run on several threads at once.
			parser = parsers.computeIfAbsent(path[1] + "/" + path[2],
					key -> ConnectFactory.getParser(param.getString("template_name"), path[2], param));
		}
		if (parser == null) {
			answer(exchange, 404, "no such receiver");
			return;
		}
		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		// An ordered object, so query parameters come before form parameters, and a form value
		// replaces a query value with the same key.
		JSONObject msg = new JSONObject(true);
		addParameters(msg, exchange.getRequestURI().getRawQuery());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		// The form parameters are added only for url-encoded bodies; the raw body is still stored
		// as "body" in either case.
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			addParameters(msg, body);
		}
		if (!body.isEmpty()) {
			msg.put("body", body);
		}
		// The 200 answer is sent only after parseMsg returns.
		parser.parseMsg(msg.toJSONString());
		answer(exchange, 200, "ok");
	}

	private static void addParameters(JSONObject msg, String query) throws IOException {
		if (query == null || query.isEmpty()) {
			return;
		}
		// "a=1&b" yields {"a":"1","b":""}; an empty pair, as in "a=1&&c=2", adds the key "" with
		// the value "".
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			// URLDecoder also turns '+' into a space, in keys as well as values.
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			msg.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The declared length is the UTF-8 byte count ("ok" is 2 bytes), so the body must be
		// written in full before the stream closes.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
