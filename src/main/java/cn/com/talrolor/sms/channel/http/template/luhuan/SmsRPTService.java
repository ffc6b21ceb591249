/*
 * Polls delivery reports. recv queries the configured reporturl through the base class, and
 * createRequestmap supplies the three credential fields. processResponse parses the key=value&...
 * reply. When RESULT is "0", it splits OUT into per-message rows and records each one through
 * writerReport.
 */
package cn.com.talrolor.sms.channel.http.template.luhuan;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends AbstractBaseReceive {

	private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);

	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	// 表单参数解析表达式
	private static String parsePattern = "([^=&]+)=([^&]*)";
	/**
	 * Values end at the next '&', so OUT is read correctly only while it contains no '&'.
	 */
	private static Pattern pattern = Pattern.compile(parsePattern);

	public String recv() {
		String url = param.getString("reporturl");
		return super.recv(url);
	}

	@Override
	public Map<String, String> createRequestmap() {
		Map<String, String> param_map = new HashMap<>();
		try {
			String SpCode = param.getString("SpCode");
			String LoginName = param.getString("LoginName");
			String Password = param.getString("Password");
			param_map.put("SpCode", SpCode);
			param_map.put("LoginName", LoginName);
			param_map.put("Password", Password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}

	@Override
	public String processResponse(String resp) {
		String result = "1";
		try {
			if (resp != null && !"".equals(resp)) {
				log.info(channelId + ",processResponse:" + resp);
				Properties map = new Properties();
				Matcher m = pattern.matcher(resp);
				while (m.find()) {
					String key = m.group(1).trim(); // key
					String value = m.group(2).trim(); // value
					map.put(key.toUpperCase(), value);
				}
				if (map != null && map.size() > 0) {
					// A reply without a RESULT key makes this null, and that null is returned.
					result = (String) map.get("RESULT");
					if ("0".equals(result)) {
						// OUT格式：TaskID1,发送手机号,stat,desc;TaskID2,发送手机号2,stat2,desc2...
						result = "0";
						String out = (String) map.get("OUT");
						if (StringUtils.isNotBlank(out)) {
							// For example, "T1,13800000000,DELIVRD,ok;T2,13900000000,UNDELIV,x"
							// gives two reports, the first with status "0" and the second with
							// "1". Rows with fewer than four fields are skipped.
							String[] outArr = out.split(";");
							if (outArr != null && outArr.length > 0) {
								for (int i = 0; i < outArr.length; i++) {
									String[] outRow = outArr[i].split(",");
									if (outRow != null && outRow.length >= 4) {
										String smsId = outRow[0];
										String mdn = outRow[1];
										String stat = outRow[2];
										String desc = outRow[3];
										// Only "DELIVRD" counts as delivered. The time recorded is
										// when the report was polled, not a time from the gateway.
										writerReport("DELIVRD".equals(stat) ? "0" : "1", desc, smsId, mdn, fdt.format(new Date()));
									}
								}
							}
						}
					}else {
						log.info(channelId + ",result:"+result);
					}
				}
			} else {
				// An empty reply returns the default "1".
				log.info(channelId + ",no reports");
			}
		} catch (Exception e) {
			log.error(channelId + "," + resp + "_" + e.getMessage(), e);
		}
		return result;
	}
}
