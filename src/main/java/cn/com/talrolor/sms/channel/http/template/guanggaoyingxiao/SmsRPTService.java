/*
 * Fetches delivery reports from the gateway and records each one. recv builds the
 * getreport_new.asp URL from "sendurl" with the username and password in the query, then hands it
 * to the inherited recv(url). processResponse reads the body text as records of the form
 * id,phone,status,time separated by ";". It calls writerReport once for each record.
 */
package cn.com.talrolor.sms.channel.http.template.guanggaoyingxiao;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends AbstractBaseReceive {
	private static Logger logger = LoggerFactory.getLogger(cn.com.talrolor.sms.channel.http.template.junyukeji.SmsRPTService.class);

	/**
	 * 请求参数直接拼接在URL中，此处返回空map
	 */
	public Map<String, String> createRequestmap() {
		// Returns an empty map, because recv puts the parameters in the URL itself.
		return new HashMap<String, String>();
	}

	/**
	 * 处理报告，并写入报告结果
	 * 
	 * @param resp
	 */
	public String processResponse(String resp) {
		// Returns the result of the last record written, or "1" when there are none. For
		// "a,138,10,t;b,139,20,t", a is written as "0", b as "1", and "1" is returned.
		String result = "1";
		try {
			if (resp != null && !"".equals(resp)) {
				// 返回报告格式为 消息标识,手机号码,状态码,时间 ，多条以;分隔
				Document jsoup = Jsoup.parse(resp);
				Element element = jsoup.body();
				String rspResult = element.text();

				if (StringUtil.isNullOrEmpty(rspResult) || "1".equals(rspResult) || "2".equals(rspResult)) { // 1 无数据, 2 无此账户
				} else {
					String[] data = rspResult.split(";");
					for (String datum : data) {
						// Fields are read by position. A record with fewer than four fields
						// throws; the catch logs it, and later records are not written.
						String[] info = datum.split(",");
						String num = info[0];
						String phone = info[1];
						String desc = info[2];
						String time = info[3];
						// Only status "10" counts as delivered.
						result = "1";
						if (desc.equals("10")) {
							result = "0";
						}
						writerReport(result, desc, num, phone, time);
					}
				}
			} else {
				logger.info("no reports");
			}
		} catch (Exception e) {
			logger.error("guanggaoyingxiao SmsRPTSerivce fail! " + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * 获取报告，并调用处理方法进行入库处理
	 */
	public String recv() {
		logger.info("guanggaoyingxiao SmsRPTSerivce recv");
		String url = param.getString("sendurl");
		url = url + "/pushsms1069/getreport_new.asp";
		String username = param.getString("username");
		String userpwd = param.getString("userpwd");
		String urlParam = "?username=" + username + "&userpwd=" + userpwd;
		url = url + urlParam;
		return super.recv(url);
	}
}
