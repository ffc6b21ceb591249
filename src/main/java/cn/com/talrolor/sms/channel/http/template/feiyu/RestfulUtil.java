/*
 * Static helpers that call JSON HTTP endpoints and download files over HttpURLConnection. The
 * three restfulInvoke overloads follow the same steps: open the connection, set headers, write the
 * JSON body as UTF-8 if one is given, require status 200, then read the response line by line into
 * one string. They differ only in the extra ProjectCode and ProjectName headers. An IOException is
 * logged and turns into a null return, while a non-200 status reaches the caller as a
 * RuntimeException. The getFileInputStream pair fetch a file by its ID, and closeStream lets each
 * finally block close streams that may still be null.
 */
package cn.com.talrolor.sms.channel.http.template.feiyu;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: restful方式请求地址工具类.
 */
public class RestfulUtil {

    private static final Logger log = LoggerFactory.getLogger(RestfulUtil.class);

    /**
     * Only this exact status counts as success; any other code, including other 2xx codes such as
     * 201 or 204, makes the request methods fail.
     */
    private static int SUCCESS = 200;

    /**
     * Sends objectParam as a JSON body with the given HTTP method and returns the response text.
     * It returns null after an IOException, and a non-200 status leaves as a RuntimeException once
     * the finally block has released the connection.
     */
    public static String restfulInvoke(String url, String type, JSONObject objectParam) {
        URL targetUrl = null;
        HttpURLConnection httpConnection = null;
        OutputStream output = null;
        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        ByteArrayOutputStream baos = null;
        try {
            targetUrl = new URL(url);
            httpConnection = (HttpURLConnection) targetUrl.openConnection();
            httpConnection.setDoOutput(true);
            httpConnection.setUseCaches(false);
            httpConnection.setRequestMethod(type);
            httpConnection.setRequestProperty("Content-Type", "application/json");
            // With a null objectParam no body is written and the output stream is never opened, so
            // output stays null for the cleanup below.
            if (null != objectParam) {
                String param = objectParam.toString();
                output = httpConnection.getOutputStream();
                output.write(param.getBytes("utf-8"));
                output.flush();
            }
            // This call makes the request complete and blocks until the response status arrives.
            int responseCode = httpConnection.getResponseCode();
            if (SUCCESS != responseCode) {
                log.error("request restful failed,HTTP error code:" + responseCode);
                // RuntimeException is not an IOException, so the catch below does not handle it
                // and it reaches the caller.
                throw new RuntimeException("Failed : HTTP error code : " + responseCode);
            }
            in = httpConnection.getInputStream();
            isr = new InputStreamReader(in, "utf-8");
            br = new BufferedReader(isr);
            baos = new ByteArrayOutputStream();
            String line = "";
            // LineIterator strips line terminators, so a body with the two lines {"a":1} and
            // {"b":2} comes back as {"a":1}{"b":2}.
            LineIterator iterator = new LineIterator(br);
            while (iterator.hasNext()) {
                line = iterator.next();
                // Each decoded line is turned back into bytes with the platform default charset,
                // and the return below decodes them with that same default.
                baos.write(line.getBytes());
            }
            baos.flush();
            byte[] bArray = baos.toByteArray();
            return new String(bArray);
        } catch (IOException e) {
            log.error(e.getMessage());
        } finally {
            // Cleanup runs on success, on IOException and on the non-200 exception alike.
            // closeStream skips any stream that was never opened.
            if (null != httpConnection) {
                httpConnection.disconnect();
            }
            closeStream(output);
            closeStream(in);
            closeStream(isr);
            closeStream(br);
            closeStream(baos);
        }
        return null;
    }

    /**
     * Same steps as the three-argument overload, plus an Accept-Charset header and a ProjectCode
     * header that carries projectCode.
     */
    public static String restfulInvoke(String url, String type, JSONObject objectParam, String projectCode) {
        URL targetUrl = null;
        HttpURLConnection httpConnection = null;
        OutputStream output = null;
        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        ByteArrayOutputStream baos = null;
        try {
            targetUrl = new URL(url);
            httpConnection = (HttpURLConnection) targetUrl.openConnection();
            httpConnection.setDoOutput(true);
            httpConnection.setUseCaches(false);
            httpConnection.setRequestMethod(type);
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setRequestProperty("Accept-Charset", "UTF-8");
            httpConnection.setRequestProperty("ProjectCode", projectCode);

            if (null != objectParam) {
                String param = objectParam.toString();
                output = httpConnection.getOutputStream();
                output.write(param.getBytes("utf-8"));
                output.flush();
            }
            int responseCode = httpConnection.getResponseCode();
            if (SUCCESS != responseCode) {
                log.error("request restful failed,HTTP error code:" + responseCode);
                throw new RuntimeException("Failed : HTTP error code : " + responseCode);
            }
            in = httpConnection.getInputStream();
            isr = new InputStreamReader(in, "utf-8");
            br = new BufferedReader(isr);
            baos = new ByteArrayOutputStream();
            String line = "";
            LineIterator iterator = new LineIterator(br);
            while (iterator.hasNext()) {
                line = iterator.next();
                baos.write(line.getBytes());
            }
            baos.flush();
            byte[] bArray = baos.toByteArray();
            return new String(bArray);
        } catch (IOException e) {
            log.error(e.getMessage());
        } finally {
            if (null != httpConnection) {
                httpConnection.disconnect();
            }
            closeStream(output);
            closeStream(in);
            closeStream(isr);
            closeStream(br);
            closeStream(baos);
        }
        return null;
    }

    /**
     * Same steps again, sending both the ProjectCode and ProjectName headers in addition to
     * Accept-Charset.
     */
    public static String restfulInvoke(String url, String type, JSONObject objectParam, String projectCode, String projectName) {
        URL targetUrl = null;
        HttpURLConnection httpConnection = null;
        OutputStream output = null;
        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        ByteArrayOutputStream baos = null;
        try {
            targetUrl = new URL(url);
            httpConnection = (HttpURLConnection) targetUrl.openConnection();
            httpConnection.setDoOutput(true);
            httpConnection.setUseCaches(false);
            httpConnection.setRequestMethod(type);
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setRequestProperty("Accept-Charset", "UTF-8");
            httpConnection.setRequestProperty("ProjectCode", projectCode);
            httpConnection.setRequestProperty("ProjectName", projectName);

            if (null != objectParam) {
                String param = objectParam.toString();
                output = httpConnection.getOutputStream();
                output.write(param.getBytes("utf-8"));
                output.flush();
            }
            int responseCode = httpConnection.getResponseCode();
            if (SUCCESS != responseCode) {
                log.error("request restful failed,HTTP error code:" + responseCode);
                throw new RuntimeException("Failed : HTTP error code : " + responseCode);
            }
            in = httpConnection.getInputStream();
            isr = new InputStreamReader(in, "utf-8");
            br = new BufferedReader(isr);
            baos = new ByteArrayOutputStream();
            String line = "";
            LineIterator iterator = new LineIterator(br);
            while (iterator.hasNext()) {
                line = iterator.next();
                baos.write(line.getBytes());
            }
            baos.flush();
            byte[] bArray = baos.toByteArray();
            return new String(bArray);
        } catch (IOException e) {
            log.error(e.getMessage());
        } finally {
            if (null != httpConnection) {
                httpConnection.disconnect();
            }
            closeStream(output);
            closeStream(in);
            closeStream(isr);
            closeStream(br);
            closeStream(baos);
        }
        return null;
    }

    /**
     * @Description: 根据文件ID获取文件InputStream.
     * @param fileID 文件服务器中的文件标识，字符串类型
     */
    public static InputStream getFileInputStream(String url, String fileID) {
        // Returns the open response stream, or null when the URL is malformed, the connection
        // fails or the status is not 200. The connection is not disconnected here, so the caller
        // owns the stream and must close it.
        URL targetUrl = null;
        HttpURLConnection httpConnection = null;
        InputStream in = null;
        try {
            // The ID is appended as the ID query parameter exactly as given, with no encoding, so
            // url must not already contain a query string.
            targetUrl = new URL(url + "?ID=" + fileID);
            httpConnection = (HttpURLConnection) targetUrl.openConnection();
            httpConnection.setDoOutput(true);
            httpConnection.setUseCaches(false);
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setRequestProperty("Accept-Charset", "UTF-8");

            int responseCode = httpConnection.getResponseCode();
            // Unlike restfulInvoke, this RuntimeException is caught by the Exception handler
            // below, so a non-200 status gives null instead of an exception.
            if (SUCCESS != responseCode) {
                throw new RuntimeException("Failed : HTTP error code : " + responseCode);
            }
            in = httpConnection.getInputStream();
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return in;
    }

    /**
     * @Description: 根据文件ID获取文件，并保存到本地指定路径.
     * @param fileID
     *            文件服务器中的文件标识，字符串类型
     * @param filepath
     *            本地保存文件路径
     */
    public static File getFileInputStream(String url, String fileID, String filepath) {
        // Downloads the file to filepath and creates missing parent directories first. It returns
        // the File, or null after logging if any step fails.
        URL targetUrl = null;
        try {
            targetUrl = new URL(url + "?ID=" + fileID);
            // The parent is everything before the last '/', so "/data/sms/a.txt" gives
            // "/data/sms". A path with no '/' makes lastIndexOf return -1, substring throws, and
            // the method returns null.
            String parent = filepath.substring(0, filepath.lastIndexOf("/"));
            File dir = new File(parent);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new Exception("文件夹创建失败！");
                }
            }
            File file = new File(filepath);
            // copyURLToFile opens the URL itself, streams the body into the file, replacing any
            // existing file, and closes both ends.
            FileUtils.copyURLToFile(targetUrl, file);
            return file;
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return null;
    }

    /**
     * 关闭流.
     * @param stream 输入输出流.
     */
    public static void closeStream(Closeable stream) {
        // A null stream is ignored and a failing close is only logged, so a finally block can call
        // this for each of its streams in turn.
        if (null != stream) {
            try {
                stream.close();
            } catch (IOException e) {
                log.error("close stream error: ", e);
            }
        }
    }
    /**
     * 调用测试
     * */
    public static void main(String [] args){
    	// Manual test: parses a sample send request and posts it, then prints the response body or
    	// null.
    	String ss="{\"content\":\"【示例】验证码:123413\",\"subCode\":\"\",\"smsType\":\"wdlt\",\"account\":\"demo_account\",\"password\":\"PASSWORD_MD5_PLACEHOLDER\",\"mobile\":\"13800000000\",\"version\":\"1.0\"}";
    	JSONObject ob=JSONObject.parseObject(ss);
    	String post=null;
		String url="http://sms.api.aiofish.com/rest/sms/sendSms";
    	try {
    		// restfulInvoke throws on a non-200 status, which is why this call is wrapped.
    		post = RestfulUtil.restfulInvoke(url, "POST", ob);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	System.out.println(post);
    	
    }
}
