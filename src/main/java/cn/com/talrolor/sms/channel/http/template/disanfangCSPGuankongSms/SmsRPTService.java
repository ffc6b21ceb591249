/*
 * Turns delivery reports, which are JSON whose "body" holds XML, into report records. It reads the
 * address, messageId, deliveryStatus and optional description from deliveryInfo and calls
 * writerReport. DeliveredToTerminal or DeliveredToNetwork is recorded as "0" with "DELIVRD"; any
 * other status is recorded as "1" with the description.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPGuankongSms;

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

/**
 * 触达态接收上行模块
 *
 */
public class SmsRPTService extends LogParser{

    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    @Override
    public void parseMsg(String msg) {
        String result = "1";
        try {
            logger.info("disanfangCSPGuankongSms:"+msg);
            JSONObject body = JSONObject.parseObject(msg);
            String report = body.getString("body");
            // 禁止DOCTYPE，防止外部实体注入
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(new StringReader(report));
            Element request = document.getRootElement();
            Element deliveryInfo = request.element("deliveryInfo");
            String mobile =deliveryInfo.element("address").getTextTrim();
            // A SIP address is cut at "@" and loses "sip:+86", so "sip:+86NNN@host" gives "NNN";
            // otherwise only "tel:+86" is removed.
            if(mobile.contains("@")) {
            	String mobileGroup[] = mobile.split("@");
            	mobile = mobileGroup[0];
            	mobile = mobile.replace("sip:+86", "");
            }else {
            	mobile = mobile.replace("tel:+86", "");
            }
            String msgId = deliveryInfo.element("messageId").getTextTrim();
            String status = deliveryInfo.element("deliveryStatus").getTextTrim();
            // elementTextTrim returns null when the element is absent, whereas the
            // element(...).getTextTrim calls above throw in that case.
            String description = deliveryInfo.elementTextTrim("description");
            String new_reportTime = fdt.format(new Date());
            String desc = description;
            if("DeliveredToTerminal".equals(status) || "DeliveredToNetwork".equals(status)) {
            	result = "0";
            	desc = "DELIVRD";
            }
            writerReport(result, desc, msgId, mobile, new_reportTime);
        } catch (Exception e) {
            logger.error(msg+"_"+e.getMessage(), e);
        }
    }
}
