/*
 * Polls the gateway for incoming reply messages and records them. recv builds the getmo.asp URL
 * from "sendurl" and the credentials, then hands it to the inherited recv(url). processResponse
 * splits the body text into records by ";" and each record into phone|text|caller. It calls
 * writerReply once for each record.
 */
package cn.com.talrolor.sms.channel.http.template.guanggaoyingxiao;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive {
	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	/**
	 * 请求参数直接拼接在URL中，此处返回空map
	 */
	public Map<String, String> createRequestmap() {
		return new HashMap<String, String>();
	}

	/**
	 * 处理上行回复数据，并写入回复记录
	 * 
	 * @param resp
	 */
	public String processResponse(String resp) {
		// result is never reassigned, so this method returns "1" in every case.
		String result = "1";
		try {
			if (resp != null && !"".equals(resp)) {// 返回格式为 手机号码|内容|caller ，多条以;分隔
				Document jsoup = Jsoup.parse(resp);
				Element element = jsoup.body();
				String rspResult = element.text();
				// The status texts "0", "1" and "2", like an empty body, write nothing.
				if (StringUtil.isNullOrEmpty(rspResult) || "1".equals(rspResult) || "2".equals(rspResult) || "0".equals(rspResult)) { // 1数据格式有问题,2username密码错误,0是没有上行短信
				} else {
					String[] data = rspResult.split(";");
					for (String datum : data) {
						// The pipe is escaped because split takes a regex. "13800000000|hi|106"
						// gives phone "13800000000", text "hi" and caller "106".
						String[] info = datum.split("\\|");
						String phone = info[0];
						String text = info[1];
						String caller = info[2];
						// The reply time is the local time of processing, because the record
						// carries no time of its own.
						String reply_time = fdt.format(new Date());
						writerReply(phone, text, caller, reply_time, true);
					}
				}
			} else {
				log.info("no replys");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("guanggaoyingxiao SmsRecvService fail! " + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * 获取上行回复短信
	 */
	public String recv() {
		log.info("guanggaoyingxiao SmsRecvService recv");
		String url = param.getString("sendurl");
		url = url + "/pushsms1069/getmo.asp";
		String username = param.getString("username");
		String userpwd = param.getString("userpwd");
		String urlParam = "?username=" + username + "&userpwd=" + userpwd;
		url = url + urlParam;
		return super.recv(url);
	}
}
