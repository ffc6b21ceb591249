/*
 * Turns call-status callbacks into report records; the outer JSON carries the report as a JSON
 * string under body, from which taskid, callee and feesec are read.
 */
package cn.com.talrolor.sms.channel.http.template.junyukeji;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    private static FastDateFormat fdt=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    public SmsRPTService() {
        super();
    }
    public void parseMsg(String msg){
        String result="1";
        try {
            logger.info("junyukeji:"+msg);
            JSONObject body1=JSONObject.parseObject(msg);
            String report = body1.getString("body");
            JSONObject body=JSONObject.parseObject(report);
            String taskid=body.getString("taskid");
            Integer feesec=body.getInteger("feesec");
            String mobile = "";
            mobile=body.getString("callee");
            // The report time is the processing time, formatted as yyyy-MM-dd HH:mm:ss, not a time
            // taken from the report.
            String new_reportTime=fdt.format(new Date());
            String desc="DELIVRD";
            // A present feesec marks the report as delivered, with result 0 and description
            // DELIVRD. The start, end and answer times and the fee are gathered into JSON only for
            // the log line.
            if(feesec!=null){
                String starttime=body.getString("starttime");
                String endtime=body.getString("endtime");
                String fee=body.getString("fee");
                String answertime=body.getString("answertime");

                JSONObject json=new JSONObject();
                json.put("starttime",starttime);
                json.put("endtime",endtime);
                json.put("answertime",answertime);
                json.put("fee",fee);
                json.put("feesec",feesec);

                result= "0";
                logger.info("junyukeji:"+json.toJSONString());
                writerReport(result, desc, taskid, mobile, new_reportTime);
            }
            else if(feesec==null){
                desc = body.getString("status");
                writerReport(result, desc, taskid, mobile, new_reportTime);
            }
        } catch (Exception e) {
           // A parse failure is logged with the raw message, and no report is written.
           logger.error(msg+"_" + e.getMessage(), e);
        }
    }
}
