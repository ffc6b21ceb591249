/*
 * Records inbound replies. parseMsg unwraps the envelope's "body" string, reads the sender mobile,
 * the extension number extNo and the text, and passes them to writerReply with the receipt time.
 * An empty or missing body writes nothing, and parse errors are only logged.
 */
package cn.com.talrolor.sms.channel.http.template.chuangrui;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public void parseMsg(String msg) {
		String mobile = "";
		try {
			logger.info("chuangrui SmsRecvService:"+msg);
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			if(report!=null && !"".equals(report)){
				JSONObject bodyJson = JSONObject.parseObject(report);
				mobile = bodyJson.getString("mobile");
				String extNo = bodyJson.getString("extNo");
				String content = bodyJson.getString("content");
				writerReply(mobile, content, extNo, fdt.format(new Date()), false);
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}


}
