/*
 * Parses inbound reply callbacks. The JSON field deliver is split into rows on ';', and each row's
 * fields are separated by ',' or '|'. Each row with exactly six fields becomes one writerReply
 * call, and the extension number is passed as the called number.
 */
package cn.com.talrolor.sms.channel.http.template.yidao;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	@Override
	public void parseMsg(String msg) {
		try {
			// begin is taken once per message, so each logged duration counts from the start of
			// the message, not from the start of its row.
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject json = JSONObject.parseObject(msg);
			String deliver = json.getString("deliver");
			if (deliver != null && !"".equals(deliver)) {
				deliver = deliver.replaceAll("\\|", ",");
				String[] rows = deliver.split(";");
				for (int i = 0; i < rows.length; i++) {
					String[] row = rows[i].split(",");
					// Other field counts are skipped. Indexes 0, 1, 3 and 5 hold content, extno,
					// mobile and time.
					if (row.length == 6) {
						String content = row[0];
						String extno = row[1];
						String mdn = row[3];
						String reply_time = row[5];
						String callMdn = extno;
						writerReply(mdn, content, callMdn, reply_time, true);

						long duration = System.currentTimeMillis() - begin;
						logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + reply_time + "(" + duration + "ms)");
					}
				}
			}
		} catch (Exception e) {
			// An exception in any row stops the remaining rows.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
