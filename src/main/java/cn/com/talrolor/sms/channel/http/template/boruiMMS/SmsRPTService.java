/*
 * Records delivery reports. The message is JSON whose "body" is XML
 * Request/receptStatusList/ReceptStatus, and each entry's taskId, msisdn and status go to the
 * inherited writerReport. Status "0" maps to result "0" with desc "DELIVRD". Any other status
 * gives result "1" with the raw status code as desc.
 */
package cn.com.talrolor.sms.channel.http.template.boruiMMS;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @title SmsRPTService
 */
public class SmsRPTService extends LogParser{

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class); 
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public void parseMsg(String msg) {
		String result = "1";
		try{
			long begin = System.currentTimeMillis();
			
			logger.info(msg);
			
			JSONObject body = JSONObject.parseObject(msg);
			
        	String report = body.getString("body");
        	
        	Document document = DocumentHelper.parseText(report);
			
			Element request = document.getRootElement();
			
			Element receptStatusList =request.element("receptStatusList");

            List<Element> receptStatus = receptStatusList.elements("ReceptStatus");

            if(receptStatus.size()>0){

                for(Element ele : receptStatus){
                    // Reset for each entry so that one delivered entry does not mark later ones
                    // delivered.
                    result = "1";
                    String msgId = ele.element("taskId").getTextTrim();
                    String mobile =ele.element("msisdn").getTextTrim();
                    //成功(0,"发送成功"),失败(1,"发送失败,请检查短信格式"),网络错误(2,"网络错误"),广州网络错误(3,"网络错误");(4,"浙江网络错误");(5,"北京接口参数错误")
                    String status=ele.element("status").getTextTrim();
                    // Report time is the local processing time.
                    String new_reportTime = fdt.format(new Date());
                    String desc = status;
                    if("0".equals(status)){
                        result = "0";
                        desc = "DELIVRD";
                    }
                    writerReport(result, desc, msgId, mobile,new_reportTime);
                }

            }
        
		}catch (Exception e) {
			// A missing element stops the loop here; entries before it were already written.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
