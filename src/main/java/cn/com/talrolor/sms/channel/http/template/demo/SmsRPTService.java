/*
 * Pulls delivery status reports from the "reporturl" setting and writes one report record per
 * entry. The constructor stores the channel's JSON settings in the inherited param field, which
 * both other methods read. recv hands the URL to the inherited recv, and createRequestmap supplies
 * the account fields with action "query". processResponse parses the XML reply and maps each
 * statusbox to a writerReport call.
 */
package cn.com.talrolor.sms.channel.http.template.demo;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 状态报告拉取
 *
 */

public class SmsRPTService extends AbstractBaseReceive {

    private static Logger log = LoggerFactory.getLogger(cn.com.talrolor.sms.channel.http.template.demo.SmsRPTService.class);

    public SmsRPTService(JSONObject param) {
        this.param = param;
    }

    public String recv() {
        String url = param.getString("reporturl");
        return super.recv(url);
    }

    public Map<String,String> createRequestmap() {

        Map<String, String> param_map = new HashMap<>();

        try {
            String userid = param.getString("userid");
            String password = param.getString("password");
            String account = param.getString("account");
            param_map.put("userid", userid);
            param_map.put("account", account);
            param_map.put("password", password);
            // Action "query" marks this as a report pull, where the send connection uses "send".
            param_map.put("action", "query");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return param_map;
    }

    @Override
    public String processResponse(String resp) {
        // The method returns "1" on every path; results reach storage only through writerReport.
        String result = "1";
        try {
            if(resp != null && !"".equals(resp)){
                //禁止解析外部实体
                SAXReader reader = new SAXReader();
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = reader.read(new StringReader(resp));
                Element employees =document.getRootElement();
                // An errorstatus element at the root ends processing with nothing written.
                if(employees.element("errorstatus") != null){
                    return result;
                }else if(employees.element("statusbox") != null){
                    // Each statusbox needs mobile, taskid, status, errorcode and receivetime
                    // children; a missing one throws into the catch, which skips the remaining
                    // entries while those already written stay written.
                    List<Element> listmessage = employees.elements("statusbox");
                    for(int k=0;k<listmessage.size();k++){
                        Element statusbox = listmessage.get(k);
                        String mdn = statusbox.element("mobile").getTextTrim();
                        String smsId = statusbox.element("taskid").getTextTrim();
                        String stat = statusbox.element("status").getTextTrim();
                        String message = statusbox.element("errorcode").getTextTrim();
                        String reportTime = statusbox.element("receivetime").getTextTrim();
                        String desc = stat;
                        // Status "10" maps to DELIVRD and result "0". "20" uses the errorcode text
                        // as the description, and any other code keeps the raw status, both with
                        // result "1". E.g. status "20" with errorcode "E1" writes result "1" and
                        // description "E1".
                        if("10".equals(stat)){
                            desc = "DELIVRD";
                        }else if("20".equals(stat)){
                            desc = message;
                        }
                        writerReport("DELIVRD".equals(desc) ? "0" : "1", desc,
                                smsId,mdn,reportTime);
                    }
                }
            }else{
                log.info("no reports");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp+"_"+ e.getMessage(), e);
        }
        return result;
    }
}
