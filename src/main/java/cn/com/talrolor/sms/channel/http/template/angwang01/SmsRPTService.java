/*
 * Polls the channel's report URL for delivery reports and writes one report record for each line.
 * recv can first sleep for sleepTime seconds while holding a lock, then calls the base recv with
 * reporturl. createRequestmap supplies the account and password. processResponse expects a leading
 * field, one comma, then newline-separated records of &-joined key=value pairs, each parsed by
 * conversionJSON.
 */
package cn.com.talrolor.sms.channel.http.template.angwang01;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends AbstractBaseReceive {

	private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
	/**
	 * The sleep happens while this lock is held, so threads sharing this object wait one after
	 * another rather than all at once.
	 */
	private Integer lock = 1;

	@Override
	public String recv() {
		if (param.containsKey("sleepTime") && param.getString("sleepTime") != null
				&& !"".equals(param.getString("sleepTime"))) {

			synchronized (lock) {

				try {
					String sleepTime = param.getString("sleepTime");
					log.info("sleepTime:" + sleepTime + ",thread:" + Thread.currentThread().getName());

					// sleepTime is in seconds; for example "5" sleeps 5000 ms. A non-numeric value
					// throws NumberFormatException, which this catch does not handle.
					Thread.sleep(Integer.valueOf(sleepTime) * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

		}
		String url = param.getString("reporturl");
		return super.recv(url);
	}

	@Override
	public Map<String, String> createRequestmap() {
		Map<String, String> param_map = new HashMap<String, String>();

		try {

			String account = param.getString("account");
			String pswd = param.getString("pswd");

			param_map.put("account", account);
			param_map.put("pswd", pswd);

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
				// The split has no limit, so a reply containing more than one comma yields more
				// than two fields and nothing is written.
				String[] respArr = resp.split(",");
				
				if(respArr != null && respArr.length == 2 && !"".equals(respArr[1]) && respArr[1] != null && !"\"\"".equals(respArr[1])) {

					// Each line is one record; for example "pn=1&bid=2&sc=DELIVRD&st=t" gives the
					// mobile, message id, status and time.
					String[] reportArr = respArr[1].split("\n");
					for (String report : reportArr) {
						JSONObject json = conversionJSON(report);
						if (json != null) {
							String mdn = json.getString("pn");
							String smsId = json.getString("bid");
							String stat = json.getString("sc");
							String reportTime = json.getString("st");							
							String errCode = json.getString("pid");

								// The provider status "sc" is passed as desc; DELIVRD gives result "0".
								String desc=stat;
								result = "DELIVRD".equals(desc) ? "0" : "1";

							writerReport(result, desc, smsId, mdn, reportTime);
						}
					}
				}
			} else {
				log.info("no reports");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(resp + "_" + e.getMessage(), e);
		}
		// Returns the result of the last record written, or "1" if none was written.
		return result;

	}

	private JSONObject conversionJSON(String resp_str) {
		// Null or empty lines return null, and the caller skips them.
		if (resp_str != null && !"".equals(resp_str)) {
			JSONObject json = new JSONObject();
			String[] split1 = resp_str.split("&");
			for (int i = 0; i < split1.length; i++) {
				String row = split1[i];
				// A limit of -1 keeps an empty value, so "pid=" is stored as "".
				String[] split = row.split("=", -1);
				json.put(split[0], split[1]);
			}
			return json;
		}
		return null;
	}

}
