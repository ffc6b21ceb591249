/*
 * Sends form-encoded POST requests through one HttpClient that is built once in a static
 * initializer and shared by every caller. getInstance returns a lazily created singleton.
 * getHttpData adds the map entries as UTF-8 form parameters, runs the request and returns the
 * response body. It returns null for a blank URL or when any exception is thrown.
 */
package cn.com.talrolor.sms.channel.http.template.xindazhong;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
    private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);
    /**
     * Built on a multi-threaded connection manager, so concurrent getHttpData calls share one pool
     * of connections.
     */
    private static HttpClient httpclient = null;
    private static HttpUtil api = null;

    static {
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams params = connectionManager.getParams();
        // The pool allows at most 500 connections per host and 500 overall; timeouts are in
        // milliseconds, 5 s to connect and 30 s waiting for data.
        params.setDefaultMaxConnectionsPerHost(500);
        params.setMaxTotalConnections(500);
        params.setConnectionTimeout(5000);
        params.setSoTimeout(30000);
        httpclient = new HttpClient(connectionManager);
    }

    /**
     * Synchronized so that two threads racing on first use cannot each create an instance.
     */
    public static synchronized HttpUtil getInstance() {
        if (api == null) {
            api = new HttpUtil();
        }
        return api;
    }


    public String getHttpData(String url, Map<String, String> map) {
        long begin = System.currentTimeMillis();
        String response = null;
        if (url == null || "".equals(url)) {
            return null;
        }
        PostMethod post = new PostMethod(url);
        try {
            // Form values are encoded as UTF-8 instead of the library default charset.
            post.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "utf-8");
            // A null map sends a POST with no parameters.
            if (map != null) {
                Iterator iterator = map.keySet().iterator();
                String key = null;
                String value = null;
                while (iterator.hasNext()) {
                    key = (String) iterator.next();
                    value = map.get(key);
                    post.addParameter(key, value);
                }
            }

            // The body is returned whatever the HTTP status code; only a thrown exception, such as
            // a timeout, turns the result into null.
            httpclient.executeMethod(post);
            response = post.getResponseBodyAsString();
            long end = System.currentTimeMillis();

            if (logger.isDebugEnabled()) {
                logger.debug(map + " response string:" + response + "(" + (end - begin) + "ms)");
            }
        } catch (Exception e) {
            logger.error(map + "_" + e.getMessage(), e);
        } finally {
            // Hands the connection back to the shared pool on every path; otherwise each call
            // would hold a pooled connection until the 500-connection limit is reached.
            post.releaseConnection();
        }
        return response;
    }


}
