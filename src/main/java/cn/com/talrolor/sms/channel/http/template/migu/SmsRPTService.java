/*
 * Polls the endpoint at the configured base address plus "/api/getmr" for delivery reports. recv
 * sends a signed GET with fields from createRequestmap, logs the call with its duration and passes
 * the body to processResponse. processResponse writes one report per row through the inherited
 * writerReport when the JSON status is "SEC". The value returned is the result of the last row
 * written, or "1" when none was written or the call failed.
 */
package cn.com.talrolor.sms.channel.http.template.migu;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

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
 * 状态报告接收
 */
public class SmsRPTService extends AbstractBaseReceive {

	private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public SmsRPTService(){
	}
	
	@Override
	public String recv(){
		String send_url = param.getString("sendurl");
		send_url = send_url + "/api/getmr";
		return recv(send_url,"utf-8");
	}
	
	/**
	 * Each call takes a new millisecond ts. The sign is the uppercase MD5 of apikey, ts and uid,
	 * joined in that order.
	 */
	public Map<String, String> createRequestmap() {
		Map<String,String> param_map = new HashMap<String,String>();
		try{
			String uid = param.getString("uid");
			Long ts = System.currentTimeMillis();
			String apikey = param.getString("apikey");
			String sign = MD5Util.getMD5(apikey+ts+uid).toUpperCase();
			
			param_map.put("uid", uid);
			param_map.put("ts", ts+"");
			param_map.put("sign", sign);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return param_map;
	}
	
	@Override
	public String processResponse(String resp) {
		String result = "1";
		try{
			if(resp != null && !"".equals(resp)){
				
				JSONObject res = JSONObject.parseObject(resp);
				if("SEC".equals(res.getString("status"))){
					// A missing "data" array throws on size and ends in the catch below.
					JSONArray data = res.getJSONArray("data");
					for(int i=0;i<data.size();i++){
						JSONObject row = data.getJSONObject(i);
						String smsId = row.getString("messageid");
						String mdn = row.getString("mobile");
						String revTime = row.getString("receive");
						String desc = "";
						// reportTime is now unless the row carries "receive". That text is tried
						// against three patterns in order, so text in "yyyy-MM-dd HH:mm" form is
						// rewritten as yyyyMMddHHmmss with seconds 00. Text matching none of the
						// patterns throws and stops the rest of the batch.
						String reportTime = fdt.format(new Date());
						if(revTime != null && !"".equals(revTime)){
							Date d = DateUtils.parseDate(revTime, new String[]{"yyyyMMddHHmm","yyyy-MM-dd HH:mm","yyyy-MM-dd HH:mm:ss"});
							reportTime = fdt.format(d);
						}
						
						// A resp of "DELIVRD" gives result "0"; any other value, null included,
						// becomes desc with result "1".
						if("DELIVRD".equals(row.getString("resp"))){
							result = "0";
							desc = "DELIVRD";
						}else{
							result = "1";
							desc = row.getString("resp");
						}
						writerReport(result, desc, smsId, mdn, reportTime);
					}
				}else{
					// Any status other than "SEC" writes nothing and only logs the "Message"
					// field.
					log.info("boruiMMS024状态报告请求或没有状态报告失败，原因：" + res.getString("Message"));
				}
			}else{
				log.info("no reports");
			}
		}catch(Exception e){
			e.printStackTrace();
			log.error("_" + e.getMessage(), e);
		}
		return result;
	}
	
	public String recv(String url,String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap();
		try{
			if(param_map != null){
				String resp = HttpClientUtil.get(url, param_map, charset);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:"+param_map+",resp:"+resp+" ("+duration+"ms)");
				result = processResponse(resp);
			}
		}catch(Exception e){
			// A failed HTTP call is logged with the request fields and elapsed time, and "1" is
			// returned.
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":param:"+param_map+",resp:"+e.getMessage()+" ("+duration+"ms)", e);
		}
		return result;
	}
}
