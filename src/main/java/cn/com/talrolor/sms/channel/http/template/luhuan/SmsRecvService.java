/*
 * Polls inbound replies. recv queries the configured replyurl through the base class, and
 * createRequestmap supplies the three credential fields. processResponse records each entry of the
 * reply's JSON array through writerReply. The result variable is never reassigned, so
 * processResponse returns "1" on every path.
 */
package cn.com.talrolor.sms.channel.http.template.luhuan;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive {

	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);

	public String recv() {
		String url = param.getString("replyurl");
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
				// Fields are read by position, not by name: field 0 is the result flag and field 3
				// is the JSON array of replies, taken whole.
				String[] row = resp.split("&", 4);
				// 0为有回复信息
				String result_for_reply = row[0].split("=")[1];
				// When the reply has fewer than four fields, no replies are recorded even if the
				// flag is "0".
				if ("0".equals(result_for_reply) && row.length > 3) {
					// The limit of 2 keeps any '=' inside the JSON, just as the limit of 4 above
					// keeps any '&' inside it.
					String replys = row[3].split("=", 2)[1];
					JSONArray resArr = JSONObject.parseArray(replys);
					for (int i = 0; i < resArr.size(); i++) {
						JSONObject json = resArr.getJSONObject(i);
						// Each reply object is read by the keys mdn, content, callmdn and
						// reply_time.
						writerReply(json.getString("mdn"), json.getString("content"), json.getString("callmdn"), json.getString("reply_time"), true);
					}
				}
			} else {
				log.info(channelId + ",no replys");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(channelId + "," + resp + "_" + e.getMessage(), e);
		}
		return result;
	}
}
