/*
 * Polls the gateway for uplink messages. recv posts the map from createRequestmap to the
 * configured replyurl through the base class, and processResponse passes each qualifying row to
 * writerReply. param must be set through the constructor, and processResponse returns "1" on every
 * path.
 */
package cn.com.talrolor.sms.channel.http.template.deliaoSMS57;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主动拉取上行短信
 */
public class SmsRecvService extends AbstractBaseReceive {

	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);

	public SmsRecvService(JSONObject param) {
		this.param = param;
	}
	
	@Override
	public String recv() {
		String url = param.getString("replyurl");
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
			param_map.put("size", "1000");
			param_map.put("rt", "json");
			// The request is the same as the report poll except for action "mo".
			param_map.put("action", "mo");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}
	
	@Override
	public String processResponse(String resp) {
		String result = "1";
		try {
			if (resp!=null && !"".equals(resp)) {
				JSONObject res = JSONObject.parseObject(resp);
				if ("0".equals(res.getString("status"))){
					JSONArray list = res.getJSONArray("list");
					for (int i=0; i<list.size(); i++) {
						JSONObject row = list.getJSONObject(i);
						// Rows are kept only when flag is "0", whereas the report poll keeps flag
						// "1".
						if ("0".equals(row.getString("flag"))) {
							String mid = row.getString("mid");
							String mdn = row.getString("mobile");
							String content = row.getString("content");
							String reply_time = row.getString("time");
							String extno = row.getString("accessCode");
							String prefix = param.getString("prefix");
							// The receiving number is rebuilt as prefix plus access code: prefix
							// "1069" and accessCode "88" give "106988". With no prefix configured,
							// only the access code remains.
							String callMdn = (prefix == null ? "" : prefix) + extno;
							// The gateway time is passed on as received, without the reformatting
							// applied to report times.
							writerReply(mdn, content, callMdn, reply_time, true);
						}
					}
				}
			} else {
				// A null or empty body only logs and returns "1".
				log.info("no replys");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(resp + "_" + e.getMessage(), e);
		}
		return result;
	}
}
