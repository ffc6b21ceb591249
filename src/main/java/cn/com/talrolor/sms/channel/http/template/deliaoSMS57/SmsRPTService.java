/*
 * Polls the gateway for delivery reports. recv posts the map from createRequestmap to the
 * configured reporturl through the base class, and processResponse turns each qualifying row into
 * a writerReport call. The param object must be supplied through the constructor before recv,
 * since every method reads it. processResponse returns "1" on every path, so its value carries no
 * success meaning.
 */
package cn.com.talrolor.sms.channel.http.template.deliaoSMS57;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主动拉取状态报告
 */
public class SmsRPTService extends AbstractBaseReceive {

	private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public SmsRPTService(JSONObject param) {
		this.param = param;
	}
	
	@Override
	public String recv() {
		String url = param.getString("reporturl");
		return super.recv(url);
	}
	
	@Override
	public Map<String, String> createRequestmap() {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String account = param.getString("account");
			String password = param.getString("password");
			param_map.put("account", account);
			param_map.put("password", password);
			// The batch size is the fixed string "1000" and is not read from param.
			param_map.put("size", "1000");
			param_map.put("rt", "json");
			param_map.put("action", "report");
		} catch (Exception e) {
			// An exception here only prints the stack trace, and the map is returned as filled so
			// far.
			e.printStackTrace();
		}
		return param_map;
	}
	
	@Override
	public String processResponse(String resp) {
		// Each report is written with the raw stat as its description, "0" only for DELIVRD.
		String result = "1";
		try {
			if (resp!=null && !"".equals(resp)) {
				JSONObject res = JSONObject.parseObject(resp);
				// A status other than "0" is dropped without a log line.
				if ("0".equals(res.getString("status"))){
					JSONArray list = res.getJSONArray("list");
					for (int i=0; i<list.size(); i++) {
						JSONObject row = list.getJSONObject(i);
						//只处理flag为1的记录
						if ("1".equals(row.getString("flag"))) {
							String smsId = row.getString("mid");
							String mdn = row.getString("mobile");
							String stat = row.getString("stat");
							String reportTime = row.getString("time");
							String subno = row.getString("accessCode");
							
							String desc = stat;
							
							// Both patterns include seconds, so a 14-digit time keeps its value
							// and a "yyyy-MM-dd HH:mm:ss" time only loses its separators. A row
							// whose time matches neither pattern is logged and skipped, and later
							// rows still run.
							String[] parsePatterns = {"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"};
							try {
								Date d = DateUtils.parseDate(reportTime, parsePatterns);
								String new_reportTime = fdt.format(d);
								writerReport("DELIVRD".equals(desc) ? "0" : "1", desc, smsId, mdn, new_reportTime);
							} catch (Exception ex) {
								log.error(row.toJSONString() + "_" + ex.getMessage(), ex);
							}
						}
					}
				}
			} else {
				// A null or empty body is treated as having no pending reports.
				log.info("no reports");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(resp + "_" + e.getMessage(), e);
		}
		return result;
	}
}
