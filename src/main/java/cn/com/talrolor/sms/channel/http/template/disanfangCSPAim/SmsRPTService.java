/*
 * Turns a delivery report into a status record through writerReport. The message is a JSON
 * envelope whose "body" field holds XML, and the fields used are deliveryInfo's address,
 * messageId, deliveryStatus and description. Only DeliveredToTerminal and DeliveredToNetwork count
 * as success. A parse error or a missing element is logged, and no report is written.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPAim;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");


    @Override
    public void parseMsg(String msg) {
        String result = "1";
        try {
            long begin = System.currentTimeMillis();
            logger.info(msg);
            JSONObject body = JSONObject.parseObject(msg);
            String report = body.getString("body");

            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(new StringReader(report));    //将字符串转为XML
            Element request = document.getRootElement();    //获取根节点

            Element deliveryInfo = request.element("deliveryInfo");
            String mobile = deliveryInfo.element("address").getTextTrim();
            // A SIP address keeps the part before "@" without "sip:+86", so
            // "sip:+8613800000000@host" gives "13800000000"; a tel address only loses "tel:+86".
            if(mobile.contains("@")){
                String mobileGroup[] = mobile.split("@");
                mobile = mobileGroup[0];
                mobile = mobile.replace("sip:+86","");
            }else{
                mobile = mobile.replace("tel:+86","");
            }
            String msgId = deliveryInfo.element("messageId").getTextTrim();
            String status = deliveryInfo.element("deliveryStatus").getTextTrim();
            // elementTextTrim gives null when description is absent, so a failed report may carry
            // a null desc.
            String description = deliveryInfo.elementTextTrim("description");
            String new_reportTime = fdt.format(new Date());
            String desc = description;
            // Success is recorded as "0" with "DELIVRD"; any other status keeps "1" and the
            // gateway's description.
            if ("DeliveredToTerminal".equals(status)||"DeliveredToNetwork".equals(status)) {
                result = "0";
                desc = "DELIVRD";
            }
            writerReport(result, desc, msgId, mobile, new_reportTime);

        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
