/*
 * Turns delivery-report callbacks into writerReport calls. The body field must hold JSON of type
 * REPORT, and each dataList entry is handed to createReport with its state, phone, doneTime and
 * uuid. createReport normalizes the time to yyyyMMddHHmmss and maps the state to a result and a
 * status text. An exception on any entry is logged once and stops the remaining entries.
 */
package cn.com.talrolor.sms.channel.http.template.mmsXuanWu;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    public void parseMsg(String msg) {
        String result = "1";
        try {
            logger.info(msg);
            JSONObject report  =JSONObject.parseObject(msg);
            logger.info(report.toJSONString());
            JSONObject body  =JSONObject.parseObject(report.getString("body"));
            logger.info(body.toJSONString());
            if (null !=report && "REPORT".equals(body.get("type"))) {
                JSONArray dataList = body.getJSONArray("dataList");
                for (Object data : dataList) {
                    JSONObject json = JSONObject.parseObject(data.toString());
                    String reportStatus = json.getString("state");
                    String mobile = json.getString("phone");
                    String receiveDate = json.getString("doneTime");
                    String errorCode = "";
                    String msgGroup = json.getString("uuid");
                    createReport(reportStatus,mobile,errorCode,receiveDate,msgGroup);
                }
            }
        }catch (Exception e){
           logger.error(msg+"_"+e.getMessage(),e);
        }
    }


    private void createReport(String reportStatus,String mobile,String errorCode,String receiveDate,String msgGroup
    ) throws ParseException {
        long begin = System.currentTimeMillis();
        logger.info(reportStatus+","+mobile+","+errorCode+","+receiveDate+","+msgGroup);
        String result ="1";
        String[] parsePatterns = new String[] {"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"};
        // The time is parsed before the null check below, so a missing doneTime throws and no
        // record is written.
        Date d = DateUtils.parseDate(receiveDate,parsePatterns);
        String new_reportTime = fdt.format(d);

        // States "0" and "9" give result "0" with status DELIVRD; any other state is passed
        // through as the status with result "1".
        if("0".equals(reportStatus)||"9".equals(reportStatus)){
            result ="0";
            errorCode="DELIVRD";
        } else {
            errorCode=reportStatus;
        }
        // Skips the record when uuid, phone or state is null.
        if (msgGroup!=null&&mobile!=null&&reportStatus!=null) {
            writerReport(result, errorCode, msgGroup, mobile, new_reportTime);
        }
        long duraction = System.currentTimeMillis() - begin;
        logger.info("msgid :"+msgGroup+",mobile:"+mobile+",status:"+errorCode+",new_reportTime:"+new_reportTime+"(" + duraction + "ms)");
    }


}
