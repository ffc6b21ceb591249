/*
 * Reads a reply-query XML response and passes each callbox reply to writerReply. The caller number
 * on every reply is the configured prefix. createRequestmap supplies the query credentials, and
 * recv returns null.
 */
package cn.com.talrolor.sms.channel.http.template.defaultSuccess;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.util.CustomMessage;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive {

    private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);

    private static String loop_sm_time = SystemMessage.getString("loop_sm_time");

    private static String url = CustomMessage.getString("reply_url");

    private static String spId = CustomMessage.getString("spId");

    private static String username = CustomMessage.getString("username");

    private static String password = CustomMessage.getString("password");

    private static String prefix = CustomMessage.getString("prefix");

    public static String channelId = CustomMessage.getString("channelId");



    public SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static FastDateFormat dft = FastDateFormat.getInstance("yyyyMMddHHmmss");



    /**
     * Builds the same credential map as the report query, with action "query".
     */
    @Override
    public Map<String, String> createRequestmap(){
        Map<String, String> param_map = new HashMap<String, String>();

        try {

            param_map.put("userid", spId);
            param_map.put("account", username);
            param_map.put("password",password);
            param_map.put("action", "query");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return param_map;
    }
    
    @Override
    public String processResponse(String resp){
        String result = "1";
        try {
            if(resp != null && !"".equals(resp)){
                // 禁止DOCTYPE，防止外部实体注入
                SAXReader reader = new SAXReader();
                // Any response with a DOCTYPE fails to parse and ends in the catch.
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document document = reader.read(new StringReader(resp));
                Element employees = document.getRootElement();
                // An errorstatus child of the root skips every callbox.
                if(employees.element("errorstatus") != null){
                    return result;
                }
                if(employees.element("callbox") != null){
                    // A callbox without mobile, content or receivetime throws and stops the loop.
                    // Replies already written are kept.
                    List<Element> listmessage= employees.elements("callbox");
                    for (int k = 0; k < listmessage.size(); k++) {
                        Element statusbox = listmessage.get(k);
                        String mdn = statusbox.element("mobile").getTextTrim();
                        String content = statusbox.element("content").getTextTrim();
                        String reply_time = statusbox.element("receivetime").getTextTrim();
                        // Taken from configuration, not from the XML.
                        String callMdn = prefix ;
                        writerReply(mdn,content,callMdn,reply_time,true);
                    }
                }
            }else{
                log.info("no replys");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }


    @Override
    public String recv() {
        return null;
    }
}
