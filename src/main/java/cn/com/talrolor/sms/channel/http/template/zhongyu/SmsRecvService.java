/*
 * Turns an inbound reply JSON into a reply record. It reads content, mobile and receivetime,
 * normalises the time to yyyy-MM-dd HH:mm:ss, strips a leading 86 from the number and calls
 * writerReply. The service number is always empty because the message carries none.
 */
package cn.com.talrolor.sms.channel.http.template.zhongyu;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 上行处理类 
 */
public class SmsRecvService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	@Override
	public void parseMsg(String msg) {
		try{	
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject detail = JSONObject.parseObject(msg);
			// A null or empty JSON object writes nothing.
			if(detail!=null&&detail.size()>0){
				String content = detail.getString("content");    //上行内容
				String mdn = detail.getString("mobile");     //终端号码
				String moTime = detail.getString("receivetime");     //回复时间
				String callMdn = "";    //特服号     无字段
				String replytime = fdt.format(new Date());
				if(moTime != null){
				    // receivetime may be yyyyMMddHHmm or yyyy-MM-dd HH:mm, and both patterns are
				    // tried. Seconds come out as 00. An unparseable value throws, so the catch
				    // skips the reply; a missing value leaves the current time.
				    String [] parsePatterns = {"yyyyMMddHHmm","yyyy-MM-dd HH:mm"};
				    Date d = DateUtils.parseDate(moTime, parsePatterns);
                    replytime = fdt.format(d);
                }

				logger.info("callmdn:"+callMdn+",mobile:"+mdn
						+",content:"+content+",moTime:"+ moTime);

				// callMdn is never null here, so in practice only mdn and content gate the write.
				if (mdn!= null && content != null && callMdn != null) {
					// A number starting with 86 loses those two digits, so "86" followed by the
					// subscriber number becomes just the subscriber number.
					if (mdn.startsWith("86")) {
						mdn = mdn.substring(2);
					}

					writerReply(mdn,content,callMdn,replytime, true);
				}

				long duration = (System.currentTimeMillis() - begin);
				logger.info("mobile:"+mdn+",callmdn:"+callMdn
						+",content:"+content+",moTime:"+ replytime+ "("+duration+"ms)");
			}
		}catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}
}
