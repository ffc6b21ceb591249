/*
 * Polls the provider for delivery reports. recv posts a signed request to the configured report
 * URL. The request carries appId, MD5 of appKey and a hex epoch-seconds timestamp, and its token
 * header is MD5 of the Base64 of the body. processResponse walks the returned "report" array and
 * writes one writerReport call per entry. The returned value is the last report's result, or "1"
 * when none is processed or a request step fails.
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

public class SmsRPTService extends AbstractBaseReceive {

	private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
	/**
	 * Report times are normalized to 14 digits (yyyyMMddHHmmss) before being written.
	 */
	public static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	@Override
	public String recv() {
		String url = param.getString("reporturl");
		return recvJson(url,"utf-8");
	}

	@Override
	public Map<String, String> createRequestmap() {
		Map<String, String> param_map = new HashMap<String, String>();
		// An exception while building leaves the map partly filled but still returned. The log
		// line and the request then go out with whatever entries exist.
		try {
			
			String appId = param.getString("appId");
			String appKey = MD5Util.getMD5(param.getString("appKey"));
			// A fresh hex timestamp is taken on every poll, and the token computed later covers
			// it.
			String timestamp = Long.toHexString(Instant.now().getEpochSecond());
			
			param_map.put("appId", appId);
			param_map.put("appKey", appKey);
			param_map.put("timestamp", timestamp);
		}catch(Exception e) {
			e.printStackTrace();
		}
		log.info("rpt parma_map: "+param_map);
		return param_map;
	}

	@Override
	public String processResponse(String resp) {
		String result = "1";
		String smsId = "";
		String desc = "fail";
		try {
			if (resp == null || "".equals(resp)) {
				log.info("no reports");
			} else {
				JSONObject respJson = JSONObject.parseObject(resp);
				// A reply without status 0 writes nothing and returns "1".
				if(respJson != null && respJson.getInteger("status").equals(0)) {
					JSONArray report = respJson.getJSONArray("report");
					if(report != null && report.size() > 0) {
						for(int i=0 ;i<report.size(); i++) {
							JSONObject json = report.getJSONObject(i);
							// recvStatus "1" means delivered and is written as "DELIVRD". Any
							// other value uses remark as the description. A missing recvStatus
							// throws, and the outer catch abandons the remaining entries.
							if (json.getString("recvStatus").equals("1")) {
		                            result = "0";
		                            desc = "DELIVRD";
							}else{
			                        result = "1";
			                       desc = json.getString("remark");
							}
							smsId = json.getString("msgId");
							String mdn = json.getString("phone");
							String report_time = json.getString("recvTime");
							// recvTime may be 14 compact digits or the dashed form with spaces.
							// Both are rewritten as 14 digits. Any other format throws and ends
							// the loop.
							Date d = DateUtils.parseDate(report_time,new String[] {"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
							String reportTime = fdt.format(d);
							log.info("yunxintong writerReport: result:"+result+" desc:"+desc+" smsId:"+smsId+" mdn:"+mdn+" reportTime:"+reportTime);
							writerReport(result,desc,smsId,mdn,reportTime);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(resp+"_"+e.getMessage(),e);
		}
		// Because result is overwritten per entry, this reflects only the final report. For
		// example, a delivered report followed by a failed one returns "1".
		return result;
	}

	/**
	 * Builds the request map and copies it into a JSONObject through a JSON round trip. It signs
	 * the body into the token header, posts it and hands the reply to processResponse. Any
	 * exception, including a failed post, is logged with the elapsed time and leaves the result
	 * "1".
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
     * Same signing as for submits: MD5 over the Base64 of the JSON's UTF-8 text, with an empty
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
