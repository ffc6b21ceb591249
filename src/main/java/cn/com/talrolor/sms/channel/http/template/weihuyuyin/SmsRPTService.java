/*
 * Turns one pushed voice-platform callback into a status record. The incoming message is JSON
 * whose "body" field holds a second JSON string, and that inner object's "event" picks the branch.
 * "TemplateReviewEvent" maps the review status to a result code and writes it with writerNotify.
 * "CallEnd" writes a delivery report with writerReport, and the result is "0" only when the call
 * had a positive duration. Any parsing or writing failure is logged with the raw message and the
 * callback is dropped.
 */
package cn.com.talrolor.sms.channel.http.template.weihuyuyin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(
        cn.com.talrolor.sms.channel.http.template.junyukeji.SmsRPTService.class);

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Starts with result "1" (not successful) and overwrites it only where a branch decides
     * otherwise.
     */
    public void parseMsg(String msg) {
        String result = "1";
        try {
            logger.info("微呼语音:" + msg);
            //json字符串
            JSONObject body1 = JSONObject.parseObject(msg);
            // If msg is null or not JSON, this line or the parse above throws, and the catch at
            // the end logs it.
            String report = body1.getString("body");
            JSONObject body = JSONObject.parseObject(report);
            if (body != null) {
                //TemplateReviewEvent 模板状态通知,CallEnd 通话结束
                String event = body.getString("event");
                if ("TemplateReviewEvent".equals(event)) {
                    //模板提交回调
                    String MsgID = body.getString("template_sn");
                    String status = body.getString("status");
                    String desc = body.getString("desc");
                    //审核时间
                    String reportTime = body.getString("review_time");
                    //默认现在时间
                    String new_reportTime = fdt.format(new Date());
                    // A missing or empty review_time keeps the current time as the report time.
                    if (reportTime == null || "".equals(reportTime)) {
                    } else {
                        //转成标准时间
                        Date d = DateUtils.parseDate(reportTime, new String[]{"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"});
                        new_reportTime = fdt.format(d);
                    }
                    // Status "3" becomes "2" and "4" becomes "0". Any other status, including a
                    // missing one, stays "1".
                    if ("3".equals(status)) {
                        //3，拒绝
                        result = "2";
                    } else if ("4".equals(status)) {
                        //4，审核通过
                        result = "0";
                    } else {
                        result = "1";
                    }
                    // The template serial number takes the place of the message id in the
                    // notification.
                    writerNotify(result, desc, MsgID, new_reportTime);
                } else if ("CallEnd".equals(event)) {
                    // In this branch the report time is always the current time; no time field
                    // from the callback is used.
                    String taskid = body.getString("taskSn");
                    //接通时长
                    Integer duration = body.getInteger("duration");
                    String mobile = body.getString("called");
                    //默认现在时间
                    String new_reportTime = fdt.format(new Date());
                    String desc = "DELIVRD";
                    // A missing or non-positive duration counts as unanswered: result stays "1"
                    // and the hang-up reason replaces DELIVRD.
                    if (duration == null || duration <= 0) {
                        //未接通，以挂机原因作为描述
                        desc = body.getString("hangupGname");
                        writerReport(result, desc, taskid, mobile, new_reportTime);
                    } else {
                        String starttime = body.getString("startTime");
                        String endtime = body.getString("endTime");
                        String answertime = body.getString("answerTime");
                        // The call times are collected only for the log line below; writerReport
                        // gets no timing data.
                        JSONObject json = new JSONObject();
                        json.put("starttime", starttime);
                        json.put("endtime", endtime);
                        json.put("answertime", answertime);
                        json.put("duration", duration);
                        result = "0";
                        logger.info("微呼语音:" + json.toJSONString());
                        writerReport(result, desc, taskid, mobile, new_reportTime);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
