/*
 * Turns a delivery-report callback into one writerReport call per entry of the inner JSON's
 * deliveryInfoList. Each entry's messageId, its sender address without a leading "tel:+86", and a
 * status-derived result are written with the current time. Eight status values count as delivered
 * ("0", "DELIVRD"); any other yields "1" with an error code. When errorCode is blank, errorMessage
 * is shortened to word initials cut to seven characters, and the raw status is the last fallback.
 */
package cn.com.talrolor.sms.channel.http.template.telecomUnicomCspSms;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    @Override
    public void parseMsg(String msg) {
        logger.info(channelId + ",telecomCspSms msg:" + msg);
        String body;
        try {
            if(StringUtil.isNullOrEmpty(msg)){
                return;
            }
            String status;
            String result = "1", desc = "";
            JSONObject report = JSONObject.parseObject(msg);
            body = report.getString("body");
            if(!StringUtil.isNullOrEmpty(body)){
                JSONObject jsonObject = JSONObject.parseObject(body);
                JSONArray deliveryInfoList = jsonObject.getJSONArray("deliveryInfoList");
                // A missing deliveryInfoList or senderAddress throws inside the loop; the catch
                // logs it and the remaining entries are not written.
                for (int i = 0; i < deliveryInfoList.size(); i++) {
                    JSONObject item = deliveryInfoList.getJSONObject(i);
                    // body is reused to hold the message id passed to writerReport.
                    body = item.getString("messageId");
                    status = item.getString("status");
                    String senderAddress = item.getString("senderAddress");
                    if(senderAddress.startsWith("tel:+86")){
                        senderAddress = senderAddress.replace("tel:+86","");
                    }
                    if ("sent".equals(status)||"delivered".equals(status)||"displayed".equals(status)||
                            "deliveredToNetwork".equals(status)||"MMSDelivered".equals(status)||"AIMDisplayed".equals(status)||
                            "CH5Delivered".equals(status)||"CH5Displayed".equals(status)) {
                        // Both branches assign result and desc, so no value carries over from the
                        // previous entry.
                        result = "0";
                        desc = "DELIVRD";
                    } else {
                        result = "1";
                        desc = item.getString("errorCode");
                        if(StringUtils.isBlank(desc)){
                            desc = item.getString("errorMessage");
                            desc = specialTrans(desc);
                            desc = firstNChars(desc,7);
                        }
                        if(StringUtils.isBlank(desc)){
                            desc = status;
                        }
                    }
                    writerReport(result, desc, body,senderAddress, fdt.format(new Date()));
                }
            }
        } catch (Exception e) {
            logger.info(channelId + ",telecomCspSms error!" + e.getMessage(),e);
        }
    }
    /**
     * Builds an acronym from upper-cased word initials, so "message not found" gives "MNF";
     * consecutive spaces produce empty tokens, which are skipped, and blank input returns "".
     */
    private String specialTrans(String msg){
        try{
            if(StringUtils.isBlank(msg)){
                return "";
            }
            StringBuilder sb = new StringBuilder();
            String[] others = msg.split(" ");
            for(String o:others){
                if(o.isEmpty()){
                    continue;
                }
                sb.append(Character.toUpperCase(o.charAt(0)));
            }
            return sb.toString();
        }catch (Exception e){
            logger.error("specialTrans error!"+e.getMessage(),e);
            return "";
        }
    }
    /**
     * Returns at most n leading characters, so "ABCDEFGHI" with n = 7 gives "ABCDEFG"; blank input
     * returns "" so the caller falls back to the status.
     */
    public String firstNChars(String str, int n) {
        if(StringUtils.isBlank(str)){
            return "";
        }
        return str.length() > n ? str.substring(0, n) : str;
    }
}
