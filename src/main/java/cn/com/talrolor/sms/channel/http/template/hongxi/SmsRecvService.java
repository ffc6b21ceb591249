/*
 * Polls the provider for reply messages. recv hands the configured replyurl to the inherited recv,
 * and createRequestmap sends only the account and password, with no paging or time window.
 * processResponse reads the "data" array from a reply with code "200" and stores each entry
 * through writerReply. It passes the configured prefix as the called number and the receive time
 * reformatted to yyyyMMddHHmmss. main parses an embedded sample reply and prints its records
 * without calling any service method.
 */
package cn.com.talrolor.sms.channel.http.template.hongxi;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive{

	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public String recv() {
		String url = param.getString("replyurl");
		return super.recv(url);
    }

    public Map<String, String> createRequestmap() {
        Map<String, String> param_map = new HashMap<String, String>();

        try {
			String account = param.getString("account");
			String password = param.getString("password");
			
			param_map.put("account", account);
            param_map.put("password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return param_map;

    }

    public String processResponse(String resp) {
        String result = "1";
        try {
            if (resp != null && !"".equals(resp)) {
            	
                JSONObject respotJson = JSONObject.parseObject(resp);
                if (respotJson.containsKey("code") && "200".equals(respotJson.getString("code"))) {

                    // Unlike the report reply, "data" here is the array of replies itself.
                    JSONArray reports = respotJson.getJSONArray("data");

                    for (int i = 0; i < reports.size(); i++) {
                        JSONObject report = reports.getJSONObject(i);

                        String mdn = report.getString("mobile");
                        String content = report.getString("content");

                        String receiveTime = report.getString("receiveTime");
                        
                        // Every reply gets the configured prefix as its called number; no
                        // extension is taken from the reply.
                        String prefix = param.getString("prefix");
						String callMdn = prefix ;

                        // receiveTime is required. A missing value makes parseDate throw, and
                        // because the catch sits outside the loop, the remaining replies in this
                        // response are not written. A value in the sample's yyyy-MM-dd HH:mm:ss
                        // form matches the second pattern.
                        Date d = DateUtils.parseDate(receiveTime, new String[]{"yyyyMMddHHmm", "yyyy-MM-dd HH:mm:ss"});
                        String reply_time = fdt.format(d);
                        writerReply(mdn, content, callMdn, reply_time,true);
                    }
                }
            } else {
                log.info("no replys");
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        }
        // result is never reassigned, so this always returns "1", whether or not replies were
        // written.
        return result;
    }
    
    public static void main(String[] args) {
		// Sample reply in the shape processResponse expects: code "200" and a "data" array whose
		// entries carry mobile, content and receiveTime.
		String resp = "{\n" + 
				"    \"code\": \"200\",\n" + 
				"    \"data\": [\n" + 
				"        {\n" + 
				"            \"account\": \"admin\",\n" + 
				"            \"content\": \"好的\",\n" + 
				"            \"messageId\": \"18062121192022080\",\n" + 
				"            \"mobile\": \"13000000000\",\n" + 
				"            \"receiveTime\": \"2018-06-21 21:19:00\"\n" + 
				"        }\n" + 
				"    ],\n" + 
				"    \"message\": \"成功\"\n" + 
				"} ";
		JSONObject respotJson = JSONObject.parseObject(resp);
		System.out.println(respotJson);
        if (respotJson.containsKey("code") && "200".equals(respotJson.getString("code"))) {

            JSONArray reports = respotJson.getJSONArray("data");
            System.out.println(reports);

            for (int i = 0; i < reports.size(); i++) {
                JSONObject report = reports.getJSONObject(i);

                String mdn = report.getString("mobile");
                String content = report.getString("content");

                String receiveTime = report.getString("receiveTime");
                System.out.println(report);
            }
        }

	}

}
