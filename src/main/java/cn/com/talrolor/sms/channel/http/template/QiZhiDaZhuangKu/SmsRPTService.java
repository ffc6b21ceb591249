/*
 * Parses report messages whose "body" field is itself a JSON string holding code, message and
 * data.batch. On code "200", each item in data.value is mapped from its md5 back to a number
 * through the hash stored under the batch at submit time. A report is written for it, as DELIVRD
 * for status "0" or with the status and "KY" otherwise, and that hash field is removed. Any other
 * code writes one report for the whole batch, with an empty number and the channel's message.
 */
package cn.com.talrolor.sms.channel.http.template.QiZhiDaZhuangKu;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    @Override
	public void parseMsg(String msg) {
		try {
			logger.info("QiZhiDaZhuangKu"+" SmsRPTService:"+msg);
			JSONObject jsonObject = JSONObject.parseObject(msg);
			 String report = jsonObject.getString("body");
			 JSONObject body = JSONObject.parseObject(report);
			 String code = body.getString("code");//返回状态码
			 String message = body.getString("message");
			 JSONObject data = body.getJSONObject("data");
			 String batch =  data.getString("batch");//批次号
			 // code is dereferenced here, so a body without code throws and the message is only
			 // logged.
			 if(code.equals("200")) {
				 JSONArray value =  data.getJSONArray("value");
				 for(int i=0;i<value.size();i++) {
					 String result="1";
					 JSONObject item = value.getJSONObject(i);
					 String md5 =  item.getString("md5");//号码的md5,即hash中的field
					 String status =  item.getString("status");//状态报告
					 String mdn= JedisUtil.hget(batch, md5);//通过md5获取手机号码
					 if(status.equals("0")) {
						 result="0";
						 writerReport(result,"DELIVRD",batch,mdn,fdt.format(new Date()));
					 }else {
						 writerReport(status,"KY",batch,mdn,fdt.format(new Date()));
					 }
					 JedisUtil.hdel(batch, md5);
				 }
			 }else {
				//失败
				 writerReport(code,message,batch,"",fdt.format(new Date()));
			 }
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}
}
