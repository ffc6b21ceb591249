/*
 * Sends SMS through an HTTP gateway that takes form parameters and answers with an &-separated
 * key=value string. sendSms throttles through a shared SpeedControlUtil and may sleep under a
 * lock. It then hands the URL to the base class, which builds the body with createRequestmap and
 * passes the gateway reply to processResponse. Each processResponse call writes one submit record
 * through writerSubmit. Credentials, prefix, speed, sleep time and URL all come from the inherited
 * param object.
 */
package cn.com.talrolor.sms.channel.http.template.deliao0107;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	//控制发送速度
    private static SpeedControlUtil speedUtil = new SpeedControlUtil();
    /**
     * The boxed value 1 comes from the Integer cache, so all instances synchronize on the same
     * object and their sleeps run one after another.
     */
    private Integer lock = 1;
    
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		
		//控制速度，先读取配置，没有则读取默认速度
		Integer speed = param.getInteger("speed");
		if (speed!=null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		//等待
		if (param.containsKey("sleepTime")
				&& param.getString("sleepTime") != null
				&& !"".equals(param.getString("sleepTime"))) {
			// The sleep runs while the lock is held, so concurrent senders queue: with sleepTime
			// "2" and three threads arriving together, the third starts sending about six seconds
			// after they arrived.
			synchronized (lock) {
		    	try {
		    		String sleepTime = param.getString("sleepTime");
	    			log.info("sleepTime:"+sleepTime+",thread:"+Thread.currentThread().getName());
	    			// sleepTime is in seconds; a non-numeric value throws NumberFormatException,
	    			// which is not caught here and leaves sendSms.
	    			Thread.sleep(Integer.valueOf(sleepTime)*1000);
		    	} catch (InterruptedException e) {
		    		e.printStackTrace();
		    	}
	    	}
		}
		return super.sendSms(send_url, sendRequest);
	}
	
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			if (mdn.endsWith(",")) {
				// Drops only one trailing comma, so "a,b," becomes "a,b".
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			// The extension is cut from callMdn by the prefix length alone, without comparing the
			// leading characters: prefix "1069" and callMdn "106912" give "12". A callMdn no
			// longer than the prefix gives no extension.
			if (prefix!=null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			String username = param.getString("account");
			String password = param.getString("pswd");
			String timestamp = fast.format(new Date());
	
			param_map.put("timestamp", timestamp);
			param_map.put("username", username);
			
			// The password field carries the MD5 of the configured password followed by the same
			// timestamp sent in the timestamp field, so both must come from this one format call.
			String sign = cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util.getMD5(password+timestamp);
			param_map.put("password", sign);
			
			param_map.put("mobiles", mdn);
			param_map.put("content", content);
			if (srcId!=null && !"".equals(srcId)) {
				param_map.put("extno", srcId);
			}
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}

		return param_map;
	}
	
	/*
	 * 响应以&分隔：首段以=0结尾表示提交成功，第三段的值为消息ID
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		
		try {
			if (resp != null) {
				String[] ss = resp.split("&");
				// Success needs the first segment to end in "=0": for example, "a=0&b=&c=77" gives
				// result "0" and smsId "77".
				if (ss!=null && ss.length >1 && ss[0].endsWith("=0")) {
					result = "0";
					smsId = ss[2].split("=")[1];
				} else {
					// On failure, desc becomes the text from the last "description" to the end,
					// such as "description=xyz"; without that word it stays "conn:fail".
					if (ss!=null && ss.length >= 1 && resp.contains("description")) {
						desc = resp.substring(resp.lastIndexOf("description"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
			// Returns whatever result was set before the exception, and the finally block still
			// records it.
			return result;
		} finally {
			// Runs on every path, so each call writes one submit record with the values current at
			// that moment.
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;
	}
	
	/**
	 * Prints the substring that processResponse would take as desc for a sample failure reply.
	 */
	public static void main(String[] args) {
		String str = "result=状态码&faillist=失败列表&balance=当前余额&linkid=网关序号&description=错误描述";
		System.out.println(str.substring(str.lastIndexOf("description")));
	}
}
