/*
 * Accepts reply messages for this channel and does nothing with them.
 */
package cn.com.talrolor.sms.channel.http.template.smsCaixiu;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser {
    public void parseMsg(String msg) {}
}
