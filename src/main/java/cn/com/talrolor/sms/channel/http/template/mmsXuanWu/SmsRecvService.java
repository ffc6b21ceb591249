/*
 * Turns reply callbacks into writerReply calls: the body field holds JSON with mobile, content,
 * ecnum and deliver_time. One record is written when mobile, content and ecnum are all present.
 */
package cn.com.talrolor.sms.channel.http.template.mmsXuanWu;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");


	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			param.getString("auditurl");
			JSONObject body  =JSONObject.parseObject(msg);
			JSONObject reply  =JSONObject.parseObject(body.getString("body"));
			if (null !=reply && reply.size()>0) {
				String content = reply.getString("content");
				String mdn = reply.getString("mobile");
				String moTime = reply.getString("deliver_time");
				String callMdn = reply.getString("ecnum");
				String replytime = fdt.format(new Date());
				// deliver_time has minute precision, compact or dashed, and is rewritten as
				// yyyy-MM-dd HH:mm:ss with zero seconds. Without it, the receipt time is used.
				if (moTime!=null && !"".equals(moTime)) {
					String[] parsePatterns = new String[] {"yyyyMMddHHmm","yyyy-MM-dd HH:mm"};
					Date d = DateUtils.parseDate(moTime,parsePatterns);
					replytime = fdt.format(d);
				}
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);
				if(mdn!=null&&content!=null&&callMdn!=null) {
					// Strips a leading 86, e.g. "8612345678901" becomes "12345678901".
					if(mdn.startsWith("86")){
						mdn=mdn.substring(2);
					}
					writerReply(mdn, content , callMdn, replytime,true);
				}
				long duraction = System.currentTimeMillis() - begin;
				logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"(" + duraction + "ms)");
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}


}
