/*
 * Polls an HTTP gateway for replies sent by handset users and records each one. recv appends the
 * reply path to the configured sendurl and calls the inherited recvJson. createRequestmap supplies
 * userid, a hashed pwd and a timestamp, and processResponse writes one writerReply for each entry
 * of the reply's mos array.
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

public class SmsRecvService extends AbstractBaseReceive {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("MMddHHmmss");

    public Map<String, String> createRequestmap() {
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String userid = param.getString("userid");
            String pwd = param.getString("pwd");
            String t = fdt.format(new Date());
            // Same digest as the sender: userid, a fixed zero literal, pwd and the MMddHHmmss
            // timestamp t, concatenated in that order.
            String md5 = MD5Util.getMD5(userid + "00000000" + pwd + t);

            param_map.put("userid", userid);
            param_map.put("pwd", md5);
            param_map.put("timestamp", t);

        } catch (Exception e) {
            // Errors leave a partial or empty map, which is still returned.
            logger.error("mengwangSms SmsRecvService createRequestmap error!" + e.getMessage(), e);
        }
        return param_map;
    }

    public String processResponse(String resp) {
        // Always "1"; results appear only through writerReply.
        String result = "1";
        try {
            if (resp != null && !"".equals(resp)) {
                JSONObject jsonObject = JSONObject.parseObject(resp);
                int code = jsonObject.getInteger("result");
                // Only result 0 is processed; a missing mos array throws into the catch and ends
                // processing, while replies already written are kept.
                if (code == 0) {
                    JSONArray mos = jsonObject.getJSONArray("mos");
                    for (int i = 0; i < mos.size(); i++) {
                        String rptStatus = "1";
                        String desc = "";
                        JSONObject item = mos.getJSONObject(i);
                        String msgid = item.getString("msgid");
                        String mobile = item.getString("mobile");
                        String rtime = item.getString("rtime");
                        String content = item.getString("content");
                        String spno = item.getString("spno");

                        // Each reply keeps the gateway's rtime and passes spno as the third
                        // argument; the final flag is true here, whereas the pushed-reply handler
                        // passes false.
                        writerReply(mobile, content, spno, rtime, true);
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
        // Reply endpoint path appended to the configured base URL.
        send_url = send_url + "/sms/v2/std/get_mo";
        String result = recvJson(send_url);
        return result;
    }

}
