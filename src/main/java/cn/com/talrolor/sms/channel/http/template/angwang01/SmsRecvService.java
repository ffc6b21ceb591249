/*
 * Polls replyurl for upstream replies and writes each one through writerReply. It uses the same
 * sleep-under-lock and account/password request map as the report poller. processResponse splits
 * the reply once at the first comma, then parses each line with a conversionJSON that allows '&'
 * inside values. The sender's extension is joined to the configured prefix to rebuild the called
 * number.
 */
package cn.com.talrolor.sms.channel.http.template.angwang01;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive {
	
	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);
	/**
	 * The sleep in recv happens while this lock is held, so threads sharing this object sleep one
	 * after another.
	 */
	private Integer lock = 1;
	@Override
	public String recv() {
		if(param.containsKey("sleepTime") && param.getString("sleepTime") != null && !"".equals(param.getString("sleepTime"))) {
			
			synchronized(lock) {
				
				 try {
					 String sleepTime = param.getString("sleepTime");
					 log.info("sleepTime:"+sleepTime+",thread:"+Thread.currentThread().getName());
					 
					   // sleepTime is in seconds; a non-numeric value throws
					   // NumberFormatException, which escapes this catch.
					   Thread.sleep(Integer.valueOf(sleepTime)*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			
		}
	 		String url = param.getString("replyurl");
			return super.recv(url);
	}
	
	@Override
	public Map<String, String> createRequestmap() {

		Map<String,String> param_map = new HashMap<String, String>();
		
		try {
			
			String account = param.getString("account");
			String pswd = param.getString("pswd");

			param_map.put("account", account);
			param_map.put("pswd", pswd);

			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;

	}
	
	@Override
	public String processResponse(String resp) {
		String result = "1";
		try {
			if(resp != null && !"".equals(resp)) {
			// A limit of 2 keeps commas inside message text, so only the first comma separates the
			// leading field from the records.
			String[] respArr = resp.split(",", 2);
			
			// An empty body, or one that is exactly two quote characters, means there are no
			// replies.
			if(respArr != null && respArr.length == 2 && !"".equals(respArr[1]) && respArr[1] != null && !"\"\"".equals(respArr[1])) {
				
				String[] reportArr = respArr[1].split("\n");
				for(String report:reportArr) {
				JSONObject json = conversionJSON(report);
				if(json != null) {
					String mdn = json.getString("pn");
					String content=json.getString("msg");
					String extno = json.getString("ext");
					String reply_time = json.getString("ct");
					String prefix = param.getString("prefix");
					// Example: prefix "1069" and ext "12" give callMdn "106912"; a null prefix
					// adds nothing.
					String callMdn = (prefix == null ? "" : prefix) + extno;
					
					writerReply(mdn,content,callMdn,reply_time, true);
					
				}
				}
			}
				
		}else {
				log.info("no replys");
			}
	} catch (Exception e) {  
		e.printStackTrace();
		log.error(resp+"_"+e.getMessage(), e);
	}
	// Always returns "1"; replies are recorded only through writerReply.
	return result;
		
		
	}
	
	
	/**
	 * Parses one &-separated key=value record. Each value runs up to the next &-separated key=value pair.
	 */
	private JSONObject conversionJSON(String resp_str) {
		if(resp_str != null && !"".equals(resp_str)) {
		JSONObject json = new JSONObject();
		String[] split1 = resp_str.split("&");
		// lastKey tracks the most recent key, so a fragment without '=' is added back to that
		// key's value together with its '&'. Example: "msg=a&b&ct=1" gives msg "a&b" and ct "1". A
		// fragment that comes before any key is dropped.
		String lastKey = null;
		for(int i = 0;i<split1.length;i++) {
			String row = split1[i];
			// A limit of 2 keeps later '=' characters in the value: "msg=x=y" gives "x=y".
			String[] split = row.split("=", 2);
			if(split.length == 2) {
				json.put(split[0], split[1]);
				lastKey = split[0];
			} else if(lastKey != null) {
				json.put(lastKey, json.getString(lastKey) + "&" + row);
			}
		}
		return json;}
		return null;
	}
	
	 /**
	  * Checks that the sample empty reply, whose second field is two quote characters, is
	  * rejected, so nothing is printed.
	  */
	 public static void main(String[] args) {
		 String resp="20191219161920,\"\"";
		 String[] respArr = resp.split(",");
		 
		 if(respArr != null && respArr.length==2 && !"".equals(respArr[1]) && respArr[1] !=null && !"\"\"".equals(respArr[1])) {
			 
			 System.out.println(respArr[1]);
		 }
	 }
	
	

}
