/*
 * Polls the gateway for delivery reports and records each one. recv sends a GET to the configured
 * report URL with the account and MD5-hashed password from createRequestmap. It logs the exchange
 * with the password masked and passes the body to processResponse. When subStat is r:000,
 * processResponse walks the resDetail rows, maps each row's status and time to the report format,
 * and calls the inherited writerReport once per row.
 */
package cn.com.talrolor.sms.channel.http.template.feiyu;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.http.BaseReceive;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
     * Shared across threads, which FastDateFormat allows; produces the yyyyMMddHHmmss report time.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    @Override
    public String recv() {
        String url = param.getString("reporturl");
        String result = "1";
        long begin = System.currentTimeMillis();
        Map<String, String> param_map = createRequestmap();
        try {
            if (null != param_map) {
                String resp = HttpClientUtil.get(url, param_map, "utf-8");
                long duration = System.currentTimeMillis() - begin;
                log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + maskPassword(param_map) + ",resp:" + resp + " (" + duration + "ms)");
                result = processResponse(resp);
            }
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - begin;
            log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + maskPassword(param_map) + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
        }
        return result;
    }

    /**
     * 日志输出用的参数副本，隐藏密码
     */
    private static Map<String, String> maskPassword(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        // Working on a copy leaves the map that was sent unchanged.
        Map<String, String> masked = new HashMap<String, String>(map);
        if (masked.containsKey("password")) {
            masked.put("password", "******");
        }
        return masked;
    }

    /**
     * 获取公用的请求map参数
     *
     * @return
     */
    public Map<String, String> createRequestmap() {
        // account is put before hashing, so if hashing throws the map holds only account and recv
        // still sends it.
        Map<String, String> param_map = new HashMap<String, String>();
        try {
        	String account = param.getString("account");
            String password = param.getString("password");

            param_map.put("account", account);
            param_map.put("password", MD5Util.getMD5(password));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return param_map;
    }

    /**
     * 返回流水结果处理
     *
     * @param resp
     * @return
     */
    public String processResponse(String resp) {
        // result reflects only the last row processed, so a row with stat r:000 followed by a row
        // with any other stat returns "1".
        String result = "1";
        try {
        	if (null != resp && !"".equals(resp)) {
                JSONObject resJson = JSONObject.parseObject(resp);
                // A response without subStat, or with any value other than r:000, writes nothing
                // and returns "1".
                if (resJson.containsKey("subStat")) {
                	String subStat = resJson.getString("subStat");
                    if ("r:000".equals(subStat)) {
                        JSONArray resDetail = resJson.getJSONArray("resDetail");
                        if (null != resDetail) {
                            for (int i = 0; i < resDetail.size(); i++) {
                                JSONObject row = resDetail.getJSONObject(i);
                                //smsId,phoneNumber,stat,statDes,revTime
                                String smsId = row.getString("smsId");
                                String mdn = row.getString("phoneNumber");
                                String stat = row.getString("stat");
                                String statDes = row.getString("statDes");
                                String revTime = row.getString("revTime");

                                String desc = stat;
                                // r:000 maps to the standard DELIVRD status. Any other stat is
                                // replaced by the gateway's statDes text, so the raw stat code is
                                // not kept.
                                if ("r:000".equals(stat)){
                                	desc="DELIVRD";
                                }
                                else{
                                	desc=statDes;
                                }
                                // revTime is accepted as yyyyMMddHHmm or yyyy-MM-dd HH:mm:ss and
                                // rewritten as yyyyMMddHHmmss, so a 12-digit value gains seconds
                                // "00". A null or unparsable revTime is logged and the current
                                // time is used, so later rows in the same response are still written.
                                String reportTime;
                                try {
                                    Date d = DateUtils.parseDate(revTime, new String[]{"yyyyMMddHHmm","yyyy-MM-dd HH:mm:ss"});
                                    reportTime = fdt.format(d);
                                } catch (Exception e) {
                                    log.error(channelId + ",revTime:" + revTime + ",smsId:" + smsId + "_" + e.getMessage(), e);
                                    reportTime = fdt.format(new Date());
                                }
                                // A row reports "0" whenever desc is DELIVRD, which covers r:000
                                // and any row whose statDes is literally DELIVRD.
                                result = "DELIVRD".equals(desc) ? "0" : "1";
                                writerReport(result, desc, smsId, mdn, reportTime);
                            }
                        }
                    }
                }

            } else {
                log.info("no reports");
            }

        } catch (Exception e) {
            // A parse failure or an exception from writerReport stops the remaining rows; rows
            // already written stay written.
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }

    public static void main(String[] args) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    	// Checks that the class can be loaded by name and created through its no-argument
    	// constructor as a BaseReceive.
    	BaseReceive receive = (BaseReceive) Class.forName("cn.com.talrolor.sms.channel.http.template.feiyu.SmsRPTService").newInstance();
    	System.out.println(receive);
    	
    }
}
