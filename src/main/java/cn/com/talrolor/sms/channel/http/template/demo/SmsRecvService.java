/*
 * Pulls upstream reply messages from the "replyurl" setting and writes each one as a reply record.
 * The constructor stores the settings. createRequestmap sends the SpCode, LoginName and Password
 * settings as form fields. processResponse reads a form-encoded reply whose first value is a
 * status and whose fourth field carries a JSON array of messages.
 */
package cn.com.talrolor.sms.channel.http.template.demo;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上行拉取
 *
 */

public class SmsRecvService extends AbstractBaseReceive {

    private static Logger log = LoggerFactory.getLogger(cn.com.talrolor.sms.channel.http.template.demo.SmsRecvService.class);

    public SmsRecvService(JSONObject param) {
        this.param = param;
    }

    public String recv() {
        String url = param.getString("replyurl");
        return super.recv(url);
    }

    public Map<String,String> createRequestmap() {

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

    public String processResponse(String resp) {
        // The method returns "1" on every path; replies are recorded only through writerReply.
        String result = "1";
        try {
            if(resp != null && !"".equals(resp)){
                // Expects "key=value" pairs joined by "&". The first value is the status and the
                // fourth holds a JSON array of replies, e.g. "a=0&b=..&c=..&d=[{...}]".
                // The fourth pair is taken whole, so "=" or "&" inside the array is kept.
                String[] row = resp.split("&", 4);
                // The first field must contain "=" followed by a value, or the index error goes to
                // the catch; only status "0" with at least four fields goes on to read replies.
                String stat = row[0].split("=")[1];
                if("0".equals(stat) && row.length > 3){
                    String replys = row[3].split("=", 2)[1];
                    JSONArray resArr = JSONObject.parseArray(replys);
                    // Each array element supplies mdn, content, callmdn and reply_time; a failure
                    // while parsing or reading stops the loop through the catch, leaving earlier
                    // replies written.
                    for(int i = 0; i< resArr.size();i++){
                        JSONObject json = resArr.getJSONObject(i);
                        writerReply(json.getString("mdn"), json.getString("content"),
                                json.getString("callmdn"), json.getString("reply_time"),true);
                    }
                }
            }else{
                log.info("no replys");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp+"_"+ e.getMessage(), e);
        }
        return result;
    }
}
