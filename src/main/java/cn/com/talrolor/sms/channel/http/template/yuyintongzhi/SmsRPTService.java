/*
 * Parses callback reports for this voice channel from queued messages whose body is a JSON string.
 * A template event maps the review status to a result and records it with writerNotify. A CallEnd
 * event records the call outcome for the called number with writerReport, keyed by callUUID. Other
 * events, and bodies that parse to null, write nothing. Any exception is logged without writing.
 */
package cn.com.talrolor.sms.channel.http.template.yuyintongzhi;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService  extends LogParser{
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);

    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    @Override
    public void parseMsg(String msg) {

        // The result starts at "1", so a CallEnd with a non-zero or missing hangupCause is written
        // as a failure, with hangupReason as the description.
        String result = "1";
        try {
            logger.info("yuyintongzhi:"+msg);
            JSONObject msgs = JSONObject.parseObject(msg);
            String report = msgs.getString("body");
            JSONObject detail = JSONObject.parseObject(report);
            if(detail != null){
                String event = detail.getString("event");
                //{"event":"template","status":"4","descr":"DELIVRD","review_time":"20221014220551","template_sn":"100e3kv6978gm7o7eau3bb-5637"}
                if("template".equals(event)){
                    String MsgID = detail.getString("template_sn");
                    String status = detail.getString("status");
                    String desc = detail.getString("descr");
                    String reportTime = detail.getString("review_time");
                    String new_reportTime = fdt.format(new Date());
                    if (null != reportTime && !"".equals(reportTime)) {
                        Date d = DateUtils.parseDate(reportTime, new String[] { "yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss" });
                        new_reportTime = fdt.format(d);
                    }

                    // Status 3 maps to 2, status 4 to 0 and anything else to 1. For example, the
                    // sample above with status 4 is written as 0 with descr DELIVRD.
                    if("3".equals(status)){
                        result = "2";
                    }else if("4".equals(status)){
                        result = "0";
                    }else{
                        result = "1";
                    }

                    writerNotify(result, desc, MsgID, new_reportTime);
                }else if ("CallEnd".equals(event)){
                    String messageId = detail.getString("callUUID");
                    String mobile = detail.getString("called");
                    String code = detail.getString("hangupCause");
                    String answerTime = detail.getString("answerTime");
                    String startTime = detail.getString("startTime");
                    String endCallTime = detail.getString("endTime");
                    String duration = detail.getString("duration");
                    String desc = detail.getString("hangupReason");
                    // The timing fields are gathered only for the log line below.
                    JSONObject sn = new JSONObject();
                    sn.put("answerTime",answerTime);
                    sn.put("startTime",startTime);
                    sn.put("endCallTime",endCallTime);
                    sn.put("duration",duration);

                    // The report time written is the moment this report is handled, in
                    // yyyyMMddHHmmss.
                    String rtime = fdt.format(new Date());
                    String new_reportTime = fdt.format(new Date());
                    if (null != code && !"".equals(code)) {
                        Date d = DateUtils.parseDate(rtime, new String[] { "yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss" });
                        new_reportTime = fdt.format(d);
                    }
                    // A call counts as delivered only when hangupCause is 0 and answerTime is not
                    // blank. The description then becomes DELIVRD.
                    if("0".equals(code)){
                        if(StringUtils.isNotBlank(answerTime)){
                            result = "0";
                            desc = "DELIVRD";
                        }else{
                            result = "1";
                        }
                    }
                    // A missing called number is written as an empty string.
                    if(mobile==null){mobile="";}
                    logger.info("yuyintongzhi:"+sn.toJSONString());
                    writerReport(result, desc, messageId, mobile, new_reportTime);
                }

            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
