/*
 * Handles one JSON push from the channel and chooses by its type field. A "submit" push becomes a
 * delivery report, and a "recieve" push becomes an inbound reply, each handed to the LogParser
 * writers. The result and the reply text may arrive Base64-encoded, so isBase64 decides whether to
 * decode before values are compared or stored. Any failure is caught and logged with the raw
 * message.
 */
package cn.com.talrolor.sms.channel.http.template.dianfutu;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt  = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    public void parseMsg(String msg){
        try {
            logger.info("dianfutu SmsRPTService:" + msg);
            // A blank body writes nothing.
            if(StringUtils.isBlank(msg)){
                return;
            }
            JSONObject body = JSONObject.parseObject(msg);
            String requestId = body.getString("requestid");
            String type = body.getString("type");
            String called = body.getString("called");
            if("submit".equals(type)){
                String rptResult = body.getString("result");
                if(!StringUtils.isBlank(rptResult)){
                    // Decoding runs first so the "success" check below compares plain text.
                    if(isBase64(rptResult) == true){
                        rptResult = new String(Base64.getDecoder().decode(rptResult), StandardCharsets.UTF_8);
                    }
                }
                String desc = body.getString("desc");
                String result = "1";
                // Case is ignored, so "SUCCESS" gives result "0" and desc "DELIVRD". Anything
                // else, including a missing result, gives "1" with the decoded result as desc.
                if(!StringUtils.isBlank(rptResult) && "success".equalsIgnoreCase(rptResult)){
                    result = "0";
                    desc = "DELIVRD";
                }else{
                    result = "1";
                    desc = rptResult;
                }
                // The report time is when this push is handled, not a time taken from the message.
                writerReport(result, desc, requestId, called, fdt.format(new Date()));
            }else if("recieve".equals(type)){
                String text = body.getString("text");//回复内容
                String caller = body.getString("caller");
                if(!StringUtils.isBlank(caller)){
                    // The checks run in order, so "+8613800000000" loses "+86" and becomes
                    // "13800000000".
                    if(caller.startsWith("+86")){
                        caller = caller.substring(3);
                    }
                    if(caller.startsWith("86")){
                        caller = caller.substring(2);
                    }
                }
                if(!StringUtils.isBlank(text)){
                    if(isBase64(text) == true){
                        text = new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
                    }
                }
                writerReply(caller,text, "", fdt.format(new Date()), false);
            }
        }catch(Exception e){
            logger.error(msg + "_" + e.getMessage(),e);
        }
    }
    /**
     * 是否是base64编码
     */
    public boolean isBase64(String str){
        // Only length and alphabet are checked, so any text of 4n characters that decodes counts
        // as encoded.
        if ((str == null) || (str.length() % 4 != 0 )) {
            return false;
        }
        try{
            Base64.getDecoder().decode(str);
        }catch(IllegalArgumentException e){
            return false;
        }
        return true;
    }

}
