/*
 * Parses an inbound-reply message whose body field is a JSON object string with a total count and
 * an upstreams array, writing each reply with a caller number rebuilt from the configured prefix
 * and a local timestamp.
 */
package cn.com.talrolor.sms.channel.http.template.gaoxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public void parseMsg(String msg) {	
		try {
			logger.info(msg);
			JSONObject report = JSONObject.parseObject(msg);
			String body = report.getString("body");
			JSONObject bodyJson = JSONObject.parseObject(body);
			String total = bodyJson.getString("total");
			// A total of "0" only logs; any other value, including a missing one, reads upstreams.
			if(!"0".equals(total)){
				JSONArray array = bodyJson.getJSONArray("upstreams");
				for(int i =0 ; i < array.size(); i++){
					JSONObject single = array.getJSONObject(i);
					String extendNumber = single.getString("extendNumber");
					String message = single.getString("message");
					String mobile = single.getString("mobile");
					Date date = new Date();
			        String replytime = fdt.format(date);
			        String prefix = param.getString("prefix");
			        // A missing prefix counts as empty, e.g. prefix "1069" and extendNumber "12"
			        // give "106912".
			        String callmdn = (prefix == null ? "" : prefix) + extendNumber;
			        // The mobile is passed as received, and entries without mobile or message are
			        // skipped.
			        if(mobile != null && message != null){
			        	writerReply(mobile, message, callmdn, replytime, true);
			        	logger.info("mobile:"+mobile+",callmdn:"+callmdn+",message:"+message+",replytime:"+replytime);
			        }
				}
			}else{
				logger.info("上行信息获取为空");
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}
}
