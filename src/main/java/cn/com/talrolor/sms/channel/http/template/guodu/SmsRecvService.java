/*
 * Handles a template-review callback and records it as a notification stamped with the current
 * time in yyyyMMddHHmmss format. Code "0" maps to result "2". Code "-1" or "4" maps to "0", and
 * anything else maps to "1".
 */
package cn.com.talrolor.sms.channel.http.template.guodu;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt  = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public void parseMsg(String msg){
		try {
			logger.info(msg);
			JSONObject report = JSONObject.parseObject(msg);
			String body = report.getString("body");
			JSONObject bodyJson=JSONObject.parseObject(body);
			String result="1";
			String code = bodyJson.getString("code");
			String templateId = bodyJson.getString("templateId");
			String desc=bodyJson.getString("msg");
			if("0".equals(code)){
				result="2";
			}else if("-1".equals(code)||"4".equals(code)){
				result="0";
			}else{
				result="1";
			}
			String notifyTime = fdt.format(new Date());
			// Unlike the submit path, this call passes no local template id, only the gateway's
			// templateId.
			writerNotify(result, desc,templateId, notifyTime);
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
		}

	}
}
