/*
 * Sends SMS through an HTTP channel whose replies are key=value pairs joined by '&'. sendSms
 * applies throttling from the shared param settings and then hands the URL and request to the base
 * class. createRequestmap builds the spid/pwd/das/sm/command fields. processResponse parses the
 * reply with conversionJSON and records the outcome with writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.angwang02;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    
    private SpeedControlUtil speedUtil = new SpeedControlUtil();
       
    /**
     * Throttling runs before the send: a positive speed setting goes to controlSpeed, while a
     * missing, zero or negative one falls back to getSpeed, both reading the same param object.
     */
    public String sendSms(SendRequest sendRequest) {

        String send_url = param.getString("sendurl");

        // 取得流速
        Integer speed = param.getInteger("speed");
        if(speed!=null && speed>0) {
            speedUtil.controlSpeed(speed, param);
        }else {
            speedUtil.getSpeed(param);
        }
              
        return super.sendSms(send_url, sendRequest);
    }
  
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        Map<String, String> param_map = new HashMap<String, String>();
         
        try {       
            String srcId = "";
            
            String mdn = sendRequest.getMdn();   
            
            String content = sendRequest.getContent();   
            
            String callMdn = sendRequest.getCallMdn();   
            // Only a trailing comma is removed, so "13800000000,13900000000," becomes
            // "13800000000,13900000000" and the whole list is sent in das.
            if(mdn.endsWith(",")){
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }   
            
            String prefix = param.getString("prefix");
            if(prefix!=null && !"".equals(prefix)){
                if(callMdn.length()>prefix.length()){
                    srcId = callMdn.substring(prefix.length());
                }
            }
            
            String spid = param.getString("account");
            String pwd = param.getString("pwd");            
       
            param_map.put("spid", spid);
            param_map.put("pwd", pwd);
            param_map.put("das", mdn);
            // 内容按GBK编码后转十六进制
            param_map.put("sm", ChangeCharset.encodeHex(content.getBytes("GBK")));
            param_map.put("command", "MT_REQUEST");           
            
           
        } catch (Exception e) {
            log.error("md5 password fail_" + e.getMessage(), e);
        }

        return param_map;
    }
    public String processResponse(SendRequest sendRequest, String resp) {
        // These defaults describe a failed submission and are what gets recorded when the reply is
        // empty, unparseable or rejected.
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";        

        try {
            if (resp != null && !"".equals(resp)) {
                // command=MT_RESPONSE&spid=J20001&mtstat=ACCEPTD&status=0&msgid=20214430&custid=   

                JSONObject parseObject = conversionJSON(resp);

                if (parseObject != null && parseObject.size() > 0) {
                    // Only status "0" counts as accepted, with msgid taken as the id; any other
                    // status, e.g. "5", becomes the description, and an absent status leaves desc
                    // null.
                    if (parseObject.getString("status") != null && "0".equals(parseObject.getString("status"))) {
                        result = "0";
                        smsId = parseObject.getString("msgid");
                    } else {
                        desc = parseObject.getString("status");
                    }
                }
            }          

            // 保存信息
            writerSubmit(sendRequest, result, desc, smsId, false);

        } catch (Exception e) {
            // A parsing failure still records the submission, using the default failure values.
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }

        return result;
    
    }

    /**
     * Splits on '&' and then on the first '=' only, so "custid=" yields custid mapped to an empty
     * string; a pair with no '=' makes split[1] throw, and processResponse catches that.
     */
    private JSONObject conversionJSON(String resp_str) {

        JSONObject json = new JSONObject();
        if(resp_str == null) {
            return json;
        }
        
        String[] split1 = resp_str.split("&");
        for (int i = 0; i < split1.length; i++) {
            String row = split1[i];
            String[] split = row.split("=" ,2);
            json.put(split[0], split[1]);
        }

        return json;
    }
    
  /**
   * Runs the same parsing on a sample reply and prints the resulting JSON.
   */
  public static void main(String[] args) {
      String resp_str="command=MT_RESPONSE&spid=J20001&mtstat=ACCEPTD&status=0&msgid=20214430&custid=";

      JSONObject json = new JSONObject();
      
      String[] split1 = resp_str.split("&");
      for (int i = 0; i < split1.length; i++) {
          String row = split1[i];
          String[] split = row.split("=" ,2);
          json.put(split[0], split[1]);
      }           
     System.out.println(json);
}
}
