/*
 * Handles call-platform callbacks that arrive as plain JSON, not wrapped in "body". An event of
 * "template" is a template audit result, whose status is mapped to a result and written with
 * writerNotify. Every other event is a call status report, whose hangup cause and answer time
 * decide the result written with writerReport.
 */
package cn.com.talrolor.sms.channel.http.template.zhineng;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt=FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	/**
	 * 模板的审核回调:
	 * {
	 *   "event":"template",
	 *   "template_sn":"TS20210531890496",
	 *   "status":"3",  状态 1审核中  3审核不通过  4通过
	 *   "review_time":"20210531181935",
	 *   "descr":"审核不通过"
	 * }
	 * 其他事件按呼叫状态报告处理。
	 */

	@Override
	public void parseMsg(String msg) {
		// The result starts as "1", so any case not matched below is recorded as a failure.
		String result="1";
		try {
			logger.info("zhineng:"+msg);
			JSONObject detail = JSONObject.parseObject(msg);
			if (detail != null) {
                String event = detail.getString("event");
                if("template".equals(event)) {
                	String MsgID=detail.getString("template_sn");
                	String status = detail.getString("status");
                    String desc=detail.getString("descr");
                    String reportTime =detail.getString("review_time");
                    String new_reportTime=fdt.format(new Date());
                    // review_time is accepted in either pattern and stored as yyyyMMddHHmmss. When
                    // it is absent or empty, the current time is used.
                    if(reportTime!=null&&!"".equals(reportTime)) {
                        Date d=DateUtils.parseDate(reportTime,new String[] {"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
                        new_reportTime=fdt.format(d);
                    }
                    // Status "3" (rejected) maps to "2" and "4" (approved) maps to "0". "1" (under
                    // review) and any other value map to "1".
                    if("3".equals(status)) {
                    	result="2";
                    }else if("4".equals(status)) {
                    	result="0";
                    }else
                    	result="1";
                    writerNotify(result,desc, MsgID,new_reportTime);
                }else {
                	String messageId =detail.getString("callUUID");   //本次呼叫的流水号
                    String mobile=detail.getString("called");   //被叫号码
                    String code=detail.getString("hangup_cause"); //挂机原因
                    String answerTime = detail.getString("answerTime"); //接听时间
                    String startTime =detail.getString("startTime"); //开始时间
                    String endCallTime =detail.getString("endCallTime");  //呼叫结束时间
                    String duration  = detail.getString("duration"); //通话时长
                    // These timing fields are collected only for the log line below and are not
                    // passed to writerReport.
                    JSONObject sn=new JSONObject();
                    sn.put("answerTime", answerTime);
                    sn.put("startTime", startTime);
                    sn.put("endCallTime", endCallTime);
                    sn.put("duration", duration);
                    // rtime is the current time, and parsing it back with its own pattern yields
                    // the same second. The report time is therefore the processing time whether or
                    // not a hangup cause is present.
                    String rtime= fdt.format(new Date());
                    String new_reportTime=fdt.format(new Date());
                    if(code!=null&&!"".equals(code)) {
                        Date d=DateUtils.parseDate(rtime,new String[] {"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
                        new_reportTime=fdt.format(d);
                    }
                    String desc=code;
                    // Only NORMAL_CLEARING with a non-blank answerTime counts as delivered, with
                    // desc "DELIVRD". NORMAL_CLEARING without an answer, and every other cause,
                    // give "1" with the cause as desc.
                    if("NORMAL_CLEARING".equals(code)) {
                    	if(StringUtils.isNotBlank(answerTime)) {
                    		result="0";
                    		desc="DELIVRD";
                    	}else {
                    		result="1";
                    		desc=code;
                    	}
                    }
                    
                    // A missing called number is written as "" rather than null.
                    if(mobile==null)
                    	mobile="";
        			//写入状态报告
        			logger.info("zhineng:"+sn.toJSONString());
        			writerReport(result, desc, messageId, mobile, new_reportTime);
                }
				
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
