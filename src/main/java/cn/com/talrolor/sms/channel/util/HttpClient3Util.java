/*
 * Sends form or JSON POSTs through one shared commons-httpclient 3 client. Its multithreaded
 * connection manager lets many threads call at once.
 */
package cn.com.talrolor.sms.channel.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * The providers' calls that go through commons-httpclient 3: a form post, or a JSON body. Each
 * answers the response body and throws when the provider cannot be reached.
 */
public class HttpClient3Util {
	private static final HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());

	static {
		// http.timeout (default 30000 ms) bounds both connecting and each wait for response data.
		int timeout = SystemMessage.getInteger("http.timeout", 30000);
		client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
		client.getHttpConnectionManager().getParams().setSoTimeout(timeout);
	}

	public static String post(String url, Map<String, String> params, String charset) throws Exception {
		PostMethod post = new PostMethod(url);
		// The content charset decides how the form parameters are encoded in the body.
		post.getParams().setContentCharset(charset);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			post.addParameter(entry.getKey(), entry.getValue());
		}
		return execute(post, charset);
	}

	public static String post(String url, JSONObject json, String charset) throws Exception {
		PostMethod post = new PostMethod(url);
		post.setRequestEntity(new StringRequestEntity(json.toJSONString(), "application/json", charset));
		return execute(post, charset);
	}

	private static String execute(PostMethod post, String charset) throws Exception {
		try {
			client.executeMethod(post);
			// The body is decoded in the caller's charset whatever the HTTP status.
			// releaseConnection in finally returns the connection to the manager even when the
			// call throws.
			return new String(post.getResponseBody(), charset);
		} finally {
			post.releaseConnection();
		}
	}
}
