/*
 * Accepts inbound-message callbacks, but parseMsg does nothing with the message.
 */
package cn.com.talrolor.sms.channel.http.template.shipinduanxin;

import cn.com.talrolor.sms.channel.http.LogParser;

/**
 * 视频短信模板
 */
public class SmsRecvService extends LogParser{
    public void parseMsg(String msg) {
    }
}
