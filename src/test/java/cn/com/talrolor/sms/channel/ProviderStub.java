/*
 * An in-process HTTP server that plays the provider in the tests. Every request on any path is
 * recorded as "path body". It is answered with 200 and the text set in answers for that path, or
 * an empty body when none is set. Tests fill answers before starting a channel and read requests
 * afterwards.
 */
package cn.com.talrolor.sms.channel;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;

/** A provider for the tests: answers each path with a set text and keeps the bodies it was sent. */
public class ProviderStub {
	private final HttpServer server;
	/**
	 * Concurrent collections are used because the handler runs on server threads while the test
	 * thread reads and writes them.
	 */
	public final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	public ProviderStub() throws IOException {
		// Port 0 lets the system pick a free port; url reads the port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only the path is used, so query strings are neither recorded nor used to choose the
			// answer.
			String path = exchange.getRequestURI().getPath();
			requests.add(path + " " + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			byte[] answer = answers.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
			// With an empty answer the length is 0, which the JDK server treats as chunked with no
			// body.
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}
}
