/*
 * Builds the Authorization header for the gateway. getAuthorization posts the account as JSON to
 * sendurl + "/authSubmit/" with a SeqId header and reads the short token from the reply's "data"
 * field. It then returns token + "." + MD5(token + "." + MD5(account)), with each MD5 in uppercase
 * hex. getMD5 is also used by the sender to build its request token.
 */
package cn.com.talrolor.sms.channel.http.template.guodu;

import cn.com.talrolor.sms.channel.util.HttpClientUtil;

import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取short token
 */
public class Authorization {

    private static Logger log = LoggerFactory.getLogger(Authorization.class);

    public static String getAuthorization(String SeqId,String account,String sendurl) {
        // If the request or parsing fails, auth stays "" and the value returned is "." followed by
        // a hash.
        String auth = "";
        try {
            String response = post(SeqId, account,sendurl);
            JSONObject json = JSONObject.parseObject(response);
            auth = json.getString("data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String authorization = auth + "." +getMD5(auth + "." + getMD5(account));
        log.info("authorization obtained");
        return authorization;
    }

    /**
     * Returns 32 uppercase hex digits. The bytes come from the platform default charset. A null
     * str throws inside the try, so "" is returned.
     */
    public static String getMD5(String str) {
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());
            for (byte by : md5.digest()) {
                sb.append(String.format("%02X", by));
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    public static String post(String SeqId,String account,String sendurl) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content","application/x-www-form-urlencoded");
        headers.put("Accept", "text/plain");
        headers.put("SeqId", SeqId);
        JSONObject json = new JSONObject();
        json.put("account", account);
        return HttpClientUtil.post(sendurl + "/authSubmit/", json, "utf-8", false ,headers);
    }

    /**
     * 生成指定范围的随机数
     */
    public static Integer random(Integer start,Integer end){
        // Both bounds are inclusive: random(1, 6) computes nextInt(6) + 1, giving 1 to 6. When end
        // < start, nextInt throws.
        Random random = new Random();
        int number = random.nextInt((end - start + 1)) + start;
        return number;
    }

    public static void main(String[] args) {
        // Runs a live authorization request with placeholder values and prints the result.
        System.out.print(getAuthorization("YOUR_SEQ_ID", "YOUR_ACCOUNT","http://203.0.113.10:4600/gddc"));
    }
}
