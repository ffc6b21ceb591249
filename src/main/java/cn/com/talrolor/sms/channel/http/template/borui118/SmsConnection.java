/*
 * Sends outbound SMS for a token-based channel. sendSms paces the call, then posts through the
 * base class's sendSms3, which uses createRequestmap for the form and processResponse for the
 * reply. createRequestmap takes a daily token from TokenUtil, wraps the message text in a JSON
 * object under params, adds ext from the calling number and signs everything with getSign. The
 * signing helpers sort keys, drop sign and blank values, join them as key=value pairs with &,
 * append &key= plus the key, and take an uppercase MD5 hex.
 */
package cn.com.talrolor.sms.channel.http.template.borui118;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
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

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	 

	/**
	 * Unlike the static pacer in the other channel's class, each connection instance has its own
	 * SpeedControlUtil.
	 */
	private  SpeedControlUtil speedUtil = new SpeedControlUtil();

	 
	/**
     * 
     * 发送短信调用send_url接口
     */
	@Override
	public String sendSms(SendRequest sendRequest) {

		// 初始化参数
		String send_url = param.getString("sendurl");

		Integer speed = param.getInteger("speed");

		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		
		 
		return super.sendSms3(send_url, sendRequest, "UTF-8");
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";

			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();

			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}

			String prefix = param.getString("prefix");

			// Only the prefix length is used, not its characters. For example, prefix 1069 with
			// callMdn 106912 gives ext 12, and no ext is sent when callMdn is not longer than the
			// prefix.
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}

			
			String spId = param.getString("spId");
			String msgId = param.getString("msgId");
			String key = param.getString("key");
			
			String timestamp = fast.format(new Date());
			
			
			param_map.put("timestamp", timestamp);
			param_map.put("spId", spId);
			param_map.put("msgId", msgId);
			// getToken may make an HTTP call, at most once per day per spId. It returns an empty
			// string when no token is available, and the request still goes out.
			param_map.put("token", TokenUtil.getToken(param));
			param_map.put("phones", mdn);
			
			// The message text travels as a JSON string such as {"params":"hello"}, not as raw
			// text.
			JSONObject params = new JSONObject();
			params.put("params", content);
			param_map.put("params",params.toString());
			
			if(srcId!=null&&!"".equals(srcId)) {
				param_map.put("ext",srcId);
			}
        	
        	// This must come after every put, because the sign covers the fields already in the
        	// map, including ext and the wrapped params.
        	param_map.put("sign",getSign(param_map,key));
			
        	

		} catch (Exception e) {
			// On failure the partly filled map is returned, possibly without token or sign.
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// 0成功，1失败
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			/*
            회신 결과
            회신 필드명	필드설명	데이터유형
            code	코드번호	Int
            data	메시지ID	String
            msg	설명	String
			 */
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				String code = res.getString("code");
				// Success only when code reads back as the text 0; data then becomes the submit
				// id, otherwise msg becomes the description.
				if ("0".equals(code)) {
					result = "0";
					smsId = res.getString("data"); 
				} else {
					desc = res.getString("msg");
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}finally {
			// finally records the submit exactly once, whether parsing succeeded, threw or resp
			// was null.
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;
	}
	
	 /**
     * 获取签名
     * @param params 参数
     * @param key 密钥
     * @return sign result
     */
    public static String getSign(Map<String, String> params, String key) {

        try {
            // Any exception here yields null, which is then stored as the sign value.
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

        // The sort is case-sensitive String order, so a send request signs as ext, msgId, params,
        // phones, spId, timestamp, token.
        Collections.sort(keys);

        for (int i = 0; i < keys.size(); i++) {

            // The sign key itself is skipped, so re-signing a map that already holds sign gives
            // the same result. Null values, empty values and the literal text null are left out.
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
        // For data spId=a&timestamp=b and key k, the hashed text is spId=a&timestamp=b&key=k.
        signData.append(content == null ? "" : "&");
        signData.append("key=").append(key);
        
        return DigestUtils.md5Hex(signData.toString().getBytes("utf-8")).toUpperCase();
    }
    
    public static boolean ifNotNull(Object obj){
        // The equals checks compare against String literals, so only a String value can match
        // empty or null.
        if (obj != null && !"".equals(obj) && !"null".equals(obj)) {
            return true;
        }
        return false;
    }

    /**
     * Prints to standard error the sign and timestamp for a map holding only spId and timestamp.
     */
    public static void main(String[] args) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String timestamp = sdf.format(new Date());
   	
        Map<String, String> map = new HashMap<>();
        map .put("spId","YOUR_SP_ID"); 
        map .put("timestamp",timestamp); 
        
        String sign = getSign(map, "YOUR_SECRET_KEY");
        System.err.println(sign);
        System.err.println(timestamp);
    }

}
