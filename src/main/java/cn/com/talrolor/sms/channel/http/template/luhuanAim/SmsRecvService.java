/*
 * Fetches reply messages from the address configured as replyurl and records each one. recv hands
 * that address to the inherited recv, createRequestmap supplies SpCode, LoginName and Password,
 * and processResponse reads the reply text and calls writerReply once per JSON entry.
 */
package cn.com.talrolor.sms.channel.http.template.luhuanAim;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上下行任务
 */
public class SmsRecvService extends AbstractBaseReceive {

    private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);

    public String recv() {
        String url = param.getString("replyurl");
        return super.recv(url);
    }

    /**
     * 创建请求地址
     *
     * @return
     */

    public Map<String, String> createRequestmap() {
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String spCode = param.getString("SpCode");
            String loginName = param.getString("LoginName");
            String password = param.getString("Password");
            param_map.put("SpCode", spCode);
            param_map.put("LoginName", loginName);
            param_map.put("Password", password);

        } catch (Exception e) {
            // Failures only print the stack trace, and the returned map may be partly filled.
            e.printStackTrace();
        }
        return param_map;
    }


    /**
     * 解析回复短信
     */
    public String processResponse(String resp) {
        String result = "1";
        try {
            if (resp != null && !"".equals(resp)) {
                // Positional: pair 1 is the code, pair 4 holds a JSON array of replies. An "&" in
                // reply text splits the JSON, so parsing fails into the catch.
                String[] row = resp.split("&");
                // A first pair without = throws an index error, which the catch below logs; any
                // code other than 0 records nothing.
                String code = row[0].split("=")[1];
                if ("0".equals(code)) {
                    if (row.length > 3) {
                        // Splitting with limit 2 keeps every = after the first inside the JSON, so
                        // reply text such as a=b survives; with three or fewer pairs nothing is
                        // read.
                        String replys = row[3].split("=", 2)[1];
                        JSONArray resArr = JSONObject.parseArray(replys);
                        for (int i = 0; i < resArr.size(); i++) {
                            JSONObject json = resArr.getJSONObject(i);
                            // Each array element is read by the keys mdn, content, callmdn and
                            // reply_time, and a missing key passes null.
                            this.writerReply(json.getString("mdn"), json.getString("content"), json.getString("callmdn"), json.getString("reply_time"), false);
                        }
                    }
                }

            } else {
                log.info(this.channelId + ",no replys");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(this.channelId + "," + resp + "_" + e.getMessage(), e);
        }
        // Stays "1" on every path, since result is never reassigned.
        return result;
    }


}
