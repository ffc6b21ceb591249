/*
 * Polls the provider for upstream replies, following the same signed-request flow as report
 * polling but against the configured reply URL. Each element of the returned "reply" array becomes
 * one writerReply call, using submitSrcId as the called number and recvTime as the reply time.
 * Phone numbers are written as received, with no "86" stripping.
 */
package cn.com.talrolor.sms.channel.http.template.yunxintong;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive {

	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);
	/**
	 * Reply times are written as 14 digits (yyyyMMddHHmmss).
	 */
	public static FastDateFormat fdt = FastDateFormat.getInstance(
            "yyyyMMddHHmmss");

	@Override
	public String recv() {
		String url = param.getString("replyurl");
		return recvJson(url,"utf-8");
	}

	@Override
	public Map<String, String> createRequestmap() {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String appId = param.getString("appId");
			// As in report polling, only the MD5 of appKey is sent, with a fresh hex epoch-seconds
			// timestamp.
			String appKey = MD5Util.getMD5(param.getString("appKey"));
			String timestamp = Long.toHexString(Instant.now().getEpochSecond());
			
			param_map.put("appId", appId);
			param_map.put("appKey", appKey);
			param_map.put("timestamp", timestamp);
		}catch(Exception e) {
			e.printStackTrace();
		}
		log.info("recv parma_map: "+param_map);
		return param_map;
	}

	@Override
	public String processResponse(String resp) {
		// Nothing in this method changes result, so it returns "1" both when replies are written
		// and when parsing fails.
		String result = "1";
		String smsId = "";
		try {
			if (resp == null || "".equals(resp)) {
				log.info("no reply");
			} else {
				JSONObject respJson = JSONObject.parseObject(resp);
				// Replies are read only when status is 0. Otherwise the poll writes nothing.
				if(respJson != null && respJson.getInteger("status").equals(0)) {
					JSONArray report = respJson.getJSONArray("reply");
					if(report != null && report.size() > 0) {
						for(int i=0 ;i<report.size(); i++) {
							JSONObject json = report.getJSONObject(i);
							String mdn = json.getString("phone");
							String callMdn = json.getString("submitSrcId");
							String content = json.getString("msgContent");
							String report_time = json.getString("recvTime");
							// Both the compact and the dashed time formats are accepted. Any other
							// format throws, and the outer catch skips the rest of the batch.
							Date d = DateUtils.parseDate(report_time,new String[] {"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
							String reply_time = fdt.format(d);
							log.info("yunxintong writerReply: mdn: "+mdn+" content: "+content+" callMdn: "+callMdn+" reply_time: "+reply_time+" readcache: "+false);
							// The final argument is false here, whereas the pushed-reply handlers
							// pass true.
							writerReply(mdn, content, callMdn, reply_time,false);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(resp+"_"+e.getMessage(),e);
		}
		return result;
	}

	/**
	 * Builds, signs and posts the poll request, then passes the response to processResponse.
	 * Exceptions are logged with the elapsed time and the request map, and the call returns "1".
	 */
	public String recvJson(String url, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap();
		Map<String,String> header = new HashMap<String, String>();
		try {
			if (param_map != null) {
				JSONObject paramJson = JSONObject
						.parseObject(JSON.toJSONString(param_map));
				header.put("token",getToken(paramJson));
				String resp = HttpClientUtil.post(url, paramJson,charset,header);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + ","
						+ Thread.currentThread().getName() + ":paramJson:" + paramJson
						+ ",resp:" + resp +" ("+duration+"ms)");
                result = processResponse(resp);
            }
        } catch(Exception e){
            long duration = System.currentTimeMillis() - begin;
            log.error(channelId+","+Thread.currentThread().getName()+":param:" + param_map +",resp:" + e.getMessage()+" ("+duration+"ms)",e);
        }
		return result;
    }

    /**
     * Produces the token header value: MD5 of the Base64 of the JSON's UTF-8 text, or an empty
     * string if hashing throws.
     */
    public String getToken(JSONObject paramJson){
        String token = "";
        byte[] bytes = paramJson.toString().getBytes(StandardCharsets.UTF_8);
        String base64String = Base64.getEncoder().encodeToString(bytes);
        try {
            token = MD5Util.getMD5(base64String);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;

    }
}
