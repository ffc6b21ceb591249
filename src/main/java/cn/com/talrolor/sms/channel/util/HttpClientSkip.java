/*
 * Posts JSON with Apache HttpClient 4 through one client that accepts any server certificate and
 * host name. Each call sets optional headers, sends the body and returns the response text.
 */
package cn.com.talrolor.sms.channel.util;

import com.alibaba.fastjson.JSONObject;

import java.security.GeneralSecurityException;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * JSON posts to providers whose HTTPS certificate is not checked (self-signed servers): the
 * certificate and host name checks are skipped.
 */
public class HttpClientSkip {
	private static final CloseableHttpClient client = build();

	/**
	 * The client is built once, when the class loads. An SSL setup failure surfaces there as an
	 * IllegalStateException, which leaves the class unusable.
	 */
	private static CloseableHttpClient build() {
		try {
			return HttpClients.custom()
					.setSSLContext(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build())
					.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String post(String url, Map<String, String> headers, JSONObject json) throws Exception {
		HttpPost post = new HttpPost(url);
		if (headers != null) {
			// setHeader replaces any earlier header of the same name.
			headers.forEach(post::setHeader);
		}
		post.setEntity(new StringEntity(json.toJSONString(), ContentType.APPLICATION_JSON));
		try (CloseableHttpResponse response = client.execute(post)) {
			// The response's declared charset wins, and utf-8 applies only when it names none.
			// Closing the response in try-with-resources frees the connection.
			return EntityUtils.toString(response.getEntity(), "utf-8");
		}
	}
}
