/*
 * Parses an upstream-reply push and writes one reply record for each data entry that has both msg
 * and mobile. The extend field is passed as the called number, and the reply time is the local
 * time of parsing. A leading "86" country prefix is removed from the mobile before it is written.
 */
package cn.com.talrolor.sms.channel.http.template.yunpian;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{

	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject reply = JSONObject.parseObject(msg);
			// An empty or null top-level object writes nothing.
			if(reply!=null && reply.size()>0){
				JSONArray replys = reply.getJSONArray("data");
				for(int i=0;i<replys.size();i++){
					JSONObject jsonObject = replys.getJSONObject(i);
					//接收回复信息入库进程
					String content = jsonObject.getString("msg");
					String mdn = jsonObject.getString("mobile");
					String callMdn = jsonObject.getString("extend");
					String replytime = fdt.format(new Date());
					logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content);
					if (mdn != null && content!=null) {
						// "86123" is written as "123"; numbers without the prefix are left
						// unchanged.
						if(mdn.startsWith("86")){
							mdn = mdn.substring(2);
						}
						writerReply(mdn, content, callMdn, replytime, true);
					}
					// duration counts from the start of parseMsg, so each later entry's figure
					// includes the time spent on earlier entries.
					long duration = System.currentTimeMillis() - begin;
					logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+
							",moTime:"+replytime + "(" + duration + "ms)");
				}
				
			}
		} catch (Exception e) {
			logger.error(msg + "_"+e.getMessage() , e);
		}
	}

}
