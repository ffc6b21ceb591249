/*
 * Handles a pushed delivery-report message. parseMsg parses the JSON text, reads its rpts array
 * and records each entry with the inherited writerReport. Blank messages are ignored, and any
 * parse or field error is logged and ends processing.
 */
package cn.com.talrolor.sms.channel.http.template.mengwangSmsPush;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    /**
     * The report time is the local receive time in this format, not a time taken from the message.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");



    public void parseMsg(String msg) {
        try {
            logger.info("mengwangSmsPush SmsRPTService msg:" + msg);
            if(StringUtils.isBlank(msg)){
                return;
            }
            JSONObject json = JSONObject.parseObject(msg);
            String rptsStr = json.getString("rpts");
            // rpts is read as text and parsed again, so the field may hold either a JSON array or
            // a string containing one.
            JSONArray rpts = JSONArray.parseArray(rptsStr);
            for (int i = 0; i < rpts.size(); i++) {
                JSONObject item = rpts.getJSONObject(i);
                String msgId = item.getString("msgid");
                String mobile = item.getString("mobile");
                String status = item.getString("status");
                String errcode = item.getString("errcode");
                String result = "1";
                String desc = "";
                // Status is compared as text, so only "0" counts as delivered; anything else,
                // including a missing status, records "1" with errcode as the description.
                if("0".equals(status)){
                    result = "0";
                    desc = "DELIVRD";
                }else{
                    desc = errcode;
                }
                writerReport(result, desc, msgId, mobile, fdt.format(new Date()));
            }

        }catch(Exception e){
            logger.error("mengwangSmsPush SmsRPTService error!"+e.getMessage(),e);
        }
    }




}
