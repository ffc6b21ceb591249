/*
 * Obtains and caches an access token per spId, refreshing it at most once per calendar day.
 * getToken is synchronized, so concurrent senders wait while one thread posts spId, timestamp and
 * a sign to token_url. The token and the day it was fetched are kept in two static maps. The
 * signing helpers use the same sorted key=value scheme as send requests, with &key= plus the key
 * appended before hashing.
 */
package cn.com.talrolor.sms.channel.http.template.borui118;

import cn.com.talrolor.sms.channel.util.HttpClient3Util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenUtil {
	
	private static Logger log = LoggerFactory.getLogger(TokenUtil.class);
	
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	 
	/**
	 * Keyed by spId, and read and written only inside getToken, which holds the class lock.
	 */
	private  static  Map<String, String> token_map = new HashMap<String, String>();
	
	/**
	 * Holds the yyyyMMdd day on which each spId's token was fetched.
	 */
	private  static  Map<String, String> token_time_map = new HashMap<String, String>();
	
	public static synchronized String getToken(JSONObject param) {
		

		String spId = param.getString("spId");
		String key = param.getString("key");
		String token_url = param.getString("token_url");
		
		String token = token_map.get(spId);
		String token_time = token_time_map.get(spId);
		
		// Freshness is by local calendar day, so a token fetched just before midnight is fetched
		// again after it.
		String now = fastd.format(new Date());
		
		log.info("now:"+now+",token_time:"+token_time);
		
		// 每天重新获取一次token
		if(token==null||token_time==null||!now.equals(token_time)) {
			// A refetch also happens when no token has been stored yet for this spId.
			Map<String, String> map = new HashMap<String, String>();
			
			String timestamp = fast.format(new Date());
			
			map .put("spId",spId);
			map .put("timestamp",timestamp);
			
			String sign = getSign(map, key); 
			
			map.put("sign",sign);
			
			log.info(spId+","+Thread.currentThread().getName()+":param_map:"+map);
			
			try {
				String resp = HttpClient3Util.post(token_url, map, "utf-8");
				log.info(spId+","+Thread.currentThread().getName()+":param_map:"+map+"resp received:"+(resp != null));
			    // A response without a token field stores null with today's date, and the
			    // token==null check then forces a refetch on the next call. A failed post keeps
			    // and returns the previously cached token, even one from an earlier day.
			    if (resp != null) {
			    		JSONObject resJson = JSONObject.parseObject(resp);
			    		token = resJson.getString("token");
			    	token_map.put(spId, resJson.getString("token"));
			    	token_time_map.put(spId, now);
			    	
			    }
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e.getMessage(), e);
				log.info(spId+","+Thread.currentThread().getName()+":param_map:"+map);
			}
		}
		
		// Never returns null; callers get an empty string when no token exists.
		return token==null?"":token;
	}
	


    /**
     * 获取签名
     * @param params 参数
     * @param key 密钥
     * @return sign result
     */
    public static String getSign(Map<String, String> params, String key) {

        try {
            return sign(getSignData(params), key);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取签名数据
     * @param params 参数列表
     * @return sign data
     */
    public static String getSignData(Map<String, String> params) {

        StringBuffer content = new StringBuffer();

        // 按照key做首字母升序排列
        List<String> keys = new ArrayList<String>(params.keySet());

        Collections.sort(keys);

        for (int i = 0; i < keys.size(); i++) {

            // The filter matches the send-side helper: sign and null, empty or literal null values
            // are excluded.
            String key = keys.get(i);

            // 空串不参与签名
            if (!"sign".equals(key) && ifNotNull(params.get(key))) {
                if (content.length() > 0) {
                    content.append("&");
                }
                content.append(key);
                content.append("=");
                content.append(params.get(key));
            }
        }

        return content.toString();
    }

    /**
     * 签名
     * @param content 参数
     * @param key 密钥
     * @return sign result
     */
    public static String sign(String content, String key) throws Exception {

        StringBuilder signData = new StringBuilder(content);
        signData.append(content == null ? "" : "&");
        signData.append("key=").append(key);
        
        // The result is 32 uppercase hex characters.
        return DigestUtils.md5Hex(signData.toString().getBytes("utf-8")).toUpperCase();
    }
    
    public static boolean ifNotNull(Object obj){
        if (obj != null && !"".equals(obj) && !"null".equals(obj)) {
            return true;
        }
        return false;
    }

}
