/*
 * Polls delivery reports from the provider. recv points the inherited recv(url) at the configured
 * url plus "/http/reportSuperSms", and createRequestmap supplies the account and the MD5 of the
 * password. processResponse reads a JSON reply whose "data" array is handled only when "code" is
 * "0". Each entry becomes one writerReport call with a DELIVRD or errcode description.
 */
package cn.com.talrolor.sms.channel.http.template.yuefan;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends AbstractBaseReceive{
	private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
	/**
	 * Report times are always passed on in yyyyMMddHHmmss form.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	@Override
	public String recv() {
		String url = param.getString("url");
		url = url + "/http/reportSuperSms";
		return super.recv(url);
		
	}

	@Override
	public Map<String, String> createRequestmap() {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String account = param.getString("account");
			String password = param.getString("password");
			String passwordMD5 = MD5Util.getMD5(password);
			param_map.put("account", account);
			param_map.put("password", passwordMD5);
		} catch (Exception e) {
			log.error("报错" + e.getMessage(), e);

		}
		// If hashing fails, the map still holds the account but no password entry.
		return param_map;
	}

	@Override
	public String processResponse(String resp) {
		// The returned value is the status of the last entry processed. It stays "1" for an empty
		// reply, a non-zero code, an empty data array, or an exception before any entry.
		String result = "1";
		try {
			if (resp != null && !"".equals(resp)) {
				JSONObject res = JSONObject.parseObject(resp);
				if ("0".equals(res.getString("code"))) {
					JSONArray datas = res.getJSONArray("data");
					for (int i = 0; i < datas.size(); i++) {
						JSONObject data = datas.getJSONObject(i);
						String smsId = data.getString("msgid");
						String mdn = data.getString("phone");
						String revTime = data.getString("revTime");
						String desc = "";
						// Falls back to the current time when the entry has no revTime.
						String reportTime = fdt.format(new Date());
						if (revTime != null && !"".equals(revTime)) {
							// Both minute-precision twelve-digit values and dash-separated values
							// with seconds are accepted; the former gets seconds "00" on
							// reformatting. An unparseable value throws, and the remaining entries
							// in this reply are not reported.
							String[] parsePatterns = {"yyyyMMddHHmm", "yyyy-MM-dd HH:mm:ss" };
							Date d = DateUtils.parseDate(revTime, parsePatterns);
							reportTime = fdt.format(d);
						}
						// nstat "0" counts as delivered; any other value reports the provider's
						// errcode as the description.
						if ("0".equals(data.getString("nstat"))) {
							result = "0";
							desc = "DELIVRD";
						} else {
							result = "1";
							desc = data.getString("errcode");
						}

						// 发送上游状态报告
						writerReport(result, desc, smsId, mdn,reportTime);

					}
				}else{
					log.info("yuefan状态报告请求或没有状态报告失败，原因："+res.getString("msg"));
				}

			} else {
				log.info("no reports");
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.error("_" + e.getMessage(), e);
		}
		return result;
	}
}
