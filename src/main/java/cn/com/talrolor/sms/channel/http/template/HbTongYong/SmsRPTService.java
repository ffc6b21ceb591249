/*
 * Subclass of LogParser whose parseMsg override takes a message and returns without acting on it,
 * so messages routed here produce no output.
 */
package cn.com.talrolor.sms.channel.http.template.HbTongYong;

import cn.com.talrolor.sms.channel.http.LogParser;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    @Override
    public void parseMsg(String msg) {
        String result = "1";
    }
}
