/*
 * Writes simulated delivery reports instead of reading them from a gateway. processResponse makes
 * a DELIVRD report for every comma-separated recipient and every part index. Each report gets its
 * own arrival time, a random number of seconds ahead. Reports are appended through one shared
 * FileIntervalWriter. recv and the one-argument processResponse return null.
 */
package cn.com.talrolor.sms.channel.http.template.defaultSuccess;

import cn.com.talrolor.sms.channel.bo.DeliverReport;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.queue.WaitToWriteReportQue;
import cn.com.talrolor.sms.channel.util.CustomMessage;
import cn.com.talrolor.sms.channel.util.FileIntervalWriter;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends AbstractBaseReceive {

    private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    private static String loop_rpt_time = SystemMessage.getString("loop_rpt_time");
    
    private static String url = CustomMessage.getString("report_url");
    
    private static String spId = CustomMessage.getString("spId");
    
    private static String username = CustomMessage.getString("username");
    
    private static String password = CustomMessage.getString("password");

    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    
    private SendRequest sendRequest;
    
    /**
     * Lower and upper bounds in seconds for the simulated arrival delay, defaulting to 5 and 20.
     */
    private static Integer delay_min_time = CustomMessage.getInteger("delay_min_time",5);
    
    private static Integer delay_max_time = CustomMessage.getInteger("delay_max_time",20);
    
    private static String delay_arrive_path= SystemMessage.getString("delay_arrive_path","/data/flume/fail/delay_arrive/");

    /**
     * Static, so all instances append to the same delay_arrive_ files under delay_arrive_path.
     */
    private static FileIntervalWriter arrive_writer = new FileIntervalWriter(delay_arrive_path, "delay_arrive_");


    /**
     * Query credentials taken from CustomMessage, with action fixed to "query".
     */
    @Override
    public Map<String, String> createRequestmap(){
        Map<String, String> param_map = new HashMap<String, String>();

        try {

            param_map.put("userid", spId);
            param_map.put("account", username);
            param_map.put("password",password);
            param_map.put("action", "query");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return param_map;
    }

    @Override
    public String processResponse(String resp,SendRequest  sendRequest){
        String result = "0";
        String desc="DELIVRD";
        try {
            int size = sendRequest.getSize();
            String mdn_str = sendRequest.getMdn();
            if(mdn_str != null) {
                String[] mdns = mdn_str.split(",");
                if(mdns != null && mdns.length > 0){
                    for(int j=0; j < mdns.length; j++){
                        String mdn = mdns[j];
                        for(int i=0;i<size;i++) {
                            // The id is taskId_mdn_partIndex, so "T1", "100" and part 0 give
                            // "T1_100_0". Unlike the UUID ids in SmsConnection, the same input
                            // gives the same id.
                            String msgId = sendRequest.getTaskId()+"_"+mdn+"_"+i;
                            sendRequest.setNum(i);
                            sendRequest.setSendTime(System.currentTimeMillis());
                            writerReport(result, desc, sendRequest.getTaskId(),mdn, getReportTime(), sendRequest,msgId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Math.random is below 1, so the cast truncates the offset to min..max-1. The defaults 5 and
     * 20 give 5 to 19 seconds. Each part draws its own value.
     */
    private String getReportTime(){
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND,
                (int)(delay_min_time+Math.random()*( delay_max_time - delay_min_time)));
        return fdt.format(cal.getTime());
    }
    
    @Override
    public String processResponse(String resp){
        return null;
    }

    private void writerReport(String result, String desc, String smsId, String mdn, String reportTime, SendRequest sendRequest,String msgId){
        // A failure is caught here, so one bad report is logged under its task id and the other
        // parts still get written.
        try {
            String callMdn = "";
            log.info("mdn:"+mdn+",callMdn:"+callMdn+",msgID:"+smsId+",stat:"+desc+",sendRequest:"+sendRequest);
            DeliverReport deliverReport = new DeliverReport(0L,mdn,callMdn,msgId,desc,reportTime);
            String mgs = WaitToWriteReportQue.getReportString(sendRequest, deliverReport);
            arrive_writer.writeRecord(mgs);
        } catch (Exception e) {
            e.printStackTrace();
            log.error(smsId +"_"+ e.getMessage(),e);
        }
    }


    @Override
    public String recv() {
        return null;
    }
}
