/*
 * Wraps one pooled Apache HttpClient 4 client for GET, form, JSON, raw-text, XML and multipart
 * calls. Every public form builds its request and funnels into execute, which applies the headers,
 * runs the call and reads the body as text. The many overloads only fill in defaults: utf-8,
 * application/json, no Base64 and no headers.
 */
package cn.com.talrolor.sms.channel.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * HTTP calls to the providers (Apache HttpClient 4.5). Each answers the response body, whatever the
 * status, and throws when the provider cannot be reached. Timeouts: http.timeout (ms) of
 * system.properties.
 */
public class HttpClientUtil {
	/**
	 * Read once at class load. It bounds connecting, waiting for response data and waiting for a
	 * free pooled connection alike.
	 */
	private static final int TIMEOUT = SystemMessage.getInteger("http.timeout", 30000);
	/**
	 * Allows at most 200 open connections overall and 100 to one host. A 101st concurrent call to
	 * the same host waits up to TIMEOUT for a connection.
	 */
	private static final CloseableHttpClient client = HttpClients.custom().setMaxConnTotal(200)
			.setMaxConnPerRoute(100).setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT)
					.setSocketTimeout(TIMEOUT).setConnectionRequestTimeout(TIMEOUT).build())
			.build();

	private static String execute(HttpRequestBase request, Map<?, ?> headers, String charset) throws IOException {
		if (headers != null) {
			for (Map.Entry<?, ?> header : headers.entrySet()) {
				// String.valueOf turns a null key or value into the text "null", and setHeader
				// replaces any header of the same name.
				request.setHeader(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
			}
		}
		try (CloseableHttpResponse response = client.execute(request)) {
			HttpEntity entity = response.getEntity();
			// Answers null when the response has no body. charset is used only when the response
			// does not declare one.
			return entity == null ? null : EntityUtils.toString(entity, charset);
		}
	}

	/**
	 * A null map gives an empty list, so the form body is empty or no query is added. Pairs follow
	 * the map's iteration order.
	 */
	private static List<NameValuePair> pairs(Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
		return pairs;
	}

	/** GET with the parameters in the query string. */
	public static String get(String url, Map<String, String> params, String charset) throws Exception {
		URIBuilder builder = new URIBuilder(url).setCharset(Charset.forName(charset));
		builder.addParameters(pairs(params));
		return execute(new HttpGet(builder.build()), null, charset);
	}

	public static String get(String url, String charset) throws Exception {
		return get(url, charset, null);
	}

	public static String get(String url, String charset, Map<String, String> headers) throws Exception {
		// The url is used as given, so any query in it must already be encoded.
		return execute(new HttpGet(url), headers, charset);
	}

	/** Form post (application/x-www-form-urlencoded) in UTF-8. */
	public static String post(String url, Map<String, String> params) throws Exception {
		return post(url, params, "utf-8");
	}

	public static String post(String url, Map<String, String> params, String charset) throws Exception {
		return post(url, params, charset, null);
	}

	public static String post(String url, Map<String, String> params, String charset, Map<String, String> headers)
			throws Exception {
		HttpPost post = new HttpPost(url);
		// The entity encodes names and values in charset and sets the
		// application/x-www-form-urlencoded content type.
		post.setEntity(new UrlEncodedFormEntity(pairs(params), charset));
		return execute(post, headers, charset);
	}

	/** Posts the JSON object as an application/json body. */
	public static String post(String url, JSONObject json, String charset) throws Exception {
		// The cast picks the Map overload over the one taking a String content type, because a
		// bare null would fit both.
		return post(url, json, charset, false, (Map<String, String>) null);
	}

	public static String post(String url, JSONObject json, String charset, Map<String, String> headers)
			throws Exception {
		return post(url, json, charset, false, headers);
	}

	/** isBase64: the JSON text goes Base64-encoded as the body. */
	public static String post(String url, JSONObject json, String charset, boolean isBase64) throws Exception {
		return post(url, json, charset, isBase64, (Map<String, String>) null);
	}

	public static String post(String url, JSONObject json, String charset, boolean isBase64,
			Map<String, String> headers) throws Exception {
		return post(url, toJSONString(json), charset, isBase64, "application/json", headers);
	}

	public static String post(String url, JSONObject json, String charset, boolean isBase64, String contentType)
			throws Exception {
		return post(url, toJSONString(json), charset, isBase64, contentType, null);
	}

	/** A value that stands twice in json is written out twice, not as a $ref to the first. */
	private static String toJSONString(JSONObject json) {
		return JSON.toJSONString(json, SerializerFeature.DisableCircularReferenceDetect);
	}

	public static String postFumeiti(String url, JSONObject json, String charset, boolean isBase64)
			throws Exception {
		// Behaves the same as post with isBase64 and application/json.
		return post(url, json, charset, isBase64);
	}

	/** Posts a body that is already built, as application/json. */
	public static String post(String url, String body, String charset) throws Exception {
		return post(url, body, charset, null);
	}

	public static String post(String url, String body, String charset, Map<String, String> headers)
			throws Exception {
		return post(url, body, charset, false, "application/json", headers);
	}

	public static String post(String url, String body, String charset, boolean isBase64, String contentType)
			throws Exception {
		return post(url, body, charset, isBase64, contentType, null);
	}

	private static String post(String url, String body, String charset, boolean isBase64, String contentType,
			Map<String, String> headers) throws Exception {
		if (isBase64) {
			// Base64 is taken of the body's bytes in charset, so "{}" is sent as "e30=".
			body = Base64.encodeBase64String(body.getBytes(charset));
		}
		HttpPost post = new HttpPost(url);
		// The charset is added to the content type, as in application/json; charset=utf-8.
		post.setEntity(new StringEntity(body, ContentType.create(contentType, charset)));
		return execute(post, headers, charset);
	}

	public static String postXml(String url, String xml, String charset) throws Exception {
		return postXml(url, xml, charset, null);
	}

	public static String postXml(String url, String xml, String charset, Map<String, String> headers)
			throws Exception {
		// Same as the plain post, but with text/xml as the content type.
		return post(url, xml, charset, false, "text/xml", headers);
	}

	/** Multipart post: each file under its field name, then the text fields. */
	public static String postFile(String url, Map<String, File> files, Map<String, String> params,
			Map<String, String> headers, String charset) throws Exception {
		// Text fields are added first, so they come before the files in the body.
		MultipartEntityBuilder builder = multipart(params, charset);
		if (files != null) {
			for (Map.Entry<String, File> file : files.entrySet()) {
				// Each file is sent as application/octet-stream under its own file name.
				builder.addBinaryBody(file.getKey(), file.getValue());
			}
		}
		return postMultipart(url, builder, headers, charset);
	}

	/** Multipart post with several files under one field name. */
	public static String postFile2(String url, Map<String, List<File>> files, Map<String, String> params,
			Map<String, String> headers, String charset) throws Exception {
		MultipartEntityBuilder builder = multipart(params, charset);
		if (files != null) {
			for (Map.Entry<String, List<File>> field : files.entrySet()) {
				// Files that share a field name are added in list order. An empty list adds
				// nothing, and a null list throws.
				for (File file : field.getValue()) {
					builder.addBinaryBody(field.getKey(), file);
				}
			}
		}
		return postMultipart(url, builder, headers, charset);
	}

	private static MultipartEntityBuilder multipart(Map<String, String> params, String charset) {
		// RFC6532 mode lets part headers, such as file names, carry non-ASCII text in the
		// builder's charset.
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.RFC6532)
				.setCharset(Charset.forName(charset));
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Each text part declares text/plain in charset, so non-ASCII values keep their
				// encoding.
				builder.addTextBody(entry.getKey(), entry.getValue(), ContentType.create("text/plain", charset));
			}
		}
		return builder;
	}

	private static String postMultipart(String url, MultipartEntityBuilder builder, Map<String, String> headers,
			String charset) throws Exception {
		HttpPost post = new HttpPost(url);
		// The multipart entity, with its generated boundary, is built only here, once all parts
		// have been added.
		post.setEntity(builder.build());
		return execute(post, headers, charset);
	}
}
