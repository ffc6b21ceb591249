/*
 * Polls an HTTP gateway for delivery reports and records each one. recv appends the report path to
 * the configured sendurl and calls the inherited recvJson, and processResponse turns the JSON
 * reply into writerReport calls. createRequestmap builds the authentication fields userid, hashed
 * pwd and timestamp in the same way as the sender's JSON body.
 */
package cn.com.talrolor.sms.channel.http.template.mengwangSms;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends AbstractBaseReceive {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    /**
     * MMddHHmmss gives the ten-digit timestamp, e.g. "0315142530", which is sent and also hashed
     * with the credentials.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("MMddHHmmss");

    public Map<String, String> createRequestmap() {
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String userid = param.getString("userid");
            String pwd = param.getString("pwd");
            String t = fdt.format(new Date());
            // The digest input is userid, a fixed zero literal, pwd and t in that order; only the
            // digest goes out as pwd.
            String md5 = MD5Util.getMD5(userid + "00000000" + pwd + t);

            param_map.put("userid", userid);
            param_map.put("pwd", md5);
            param_map.put("timestamp", t);

        } catch (Exception e) {
            // On failure the map may be empty or partial, but it is still returned and never null.
            logger.error("mengwangSms SmsRPTService createRequestmap error!" + e.getMessage(), e);
        }
        return param_map;
    }

    public String processResponse(String resp) {
        // Always returns "1"; the outcome shows only through the writerReport calls.
        String result = "1";
        try {
            if (resp != null && !"".equals(resp)) {
                JSONObject jsonObject = JSONObject.parseObject(resp);
                int code = jsonObject.getInteger("result");
                // A non-zero result or an empty reply writes no reports.
                if (code == 0) {
                    JSONArray rpts = jsonObject.getJSONArray("rpts");
                    // A missing rpts array, or an item without status, throws into the catch and
                    // stops the loop; reports already written for earlier items stay written.
                    for (int i = 0; i < rpts.size(); i++) {
                        String rptStatus = "1";
                        String desc = "";
                        JSONObject item = rpts.getJSONObject(i);
                        String msgid = item.getString("msgid");
                        String mobile = item.getString("mobile");
                        int status = item.getInteger("status");
                        String errcode = item.getString("errcode");
                        String errdesc = item.getString("errdesc");
                        String rtime = item.getString("rtime");

                        // Status 0 maps to "0" with "DELIVRD"; any other status records "1" with
                        // the gateway's errcode as the description.
                        if (status == 0) {
                            rptStatus = "0";
                            desc = "DELIVRD";
                        } else {
                            desc = errcode;
                        }

                        writerReport(rptStatus, desc, msgid, mobile, rtime);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("mengwangSms SmsRPTService processResponse error!" + e.getMessage(), e);
        }
        return result;
    }

    public String recv() {
        String send_url = param.getString("sendurl");
        // Report endpoint path appended to the configured base URL.
        send_url = send_url + "/sms/v2/std/get_rpt";
        String result = recvJson(send_url);
        return result;
    }

}
