/*
 * Handles a delivery report whose JSON field "body" carries XML. The code reads the address,
 * messageId, deliveryStatus and description from deliveryInfo and reduces the address to a bare
 * national number. It then records a success or failure through writerReport. Any parse error or
 * missing element is logged, and nothing is recorded.
 */
package cn.com.talrolor.sms.channel.http.template.jituanCspSmsZiDingYi;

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

    public void parseMsg(String msg) {
        String result = "1";
        try {
            logger.info("jituanCspSmsZiDingYi SmsRPTService:" + msg);
            JSONObject body = JSONObject.parseObject(msg);

            String report = body.getString("body");
            SAXReader reader = new SAXReader();
            // 禁止DOCTYPE，防止外部实体注入
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(new StringReader(report));
            Element request = document.getRootElement();
            Element deliveryInfo = request.element("deliveryInfo");
            String mobile = deliveryInfo.element("address").getTextTrim();

            // A SIP address such as "sip:+8613800000000@host" keeps the part before "@" minus
            // "sip:+86", giving "13800000000". A tel address only loses "tel:+86".
            if (mobile.contains("@")) {
                String[] mobileGroup = mobile.split("@");
                mobile = mobileGroup[0];
                mobile = mobile.replace("sip:+86", "");
            } else {
                mobile = mobile.replace("tel:+86", "");
            }

            String msgId = deliveryInfo.element("messageId").getTextTrim();
            String status = deliveryInfo.element("deliveryStatus").getTextTrim();
            // The description element is optional and may yield null, which is then passed on as
            // the failure description.
            String description = deliveryInfo.elementTextTrim("description");
            // The report time is when this service handled the report, not a time sent by the
            // platform.
            String new_reportTime = fdt.format(new Date());
            String desc = description;

            //DeliveredToTerminal DeliveredToNetwork

            if ("DeliveredToTerminal".equals(status) || "DeliveredToNetwork".equals(status)) {
                result = "0";
                desc = "DELIVRD";
            }
            writerReport(result, desc, msgId, mobile, new_reportTime);
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
