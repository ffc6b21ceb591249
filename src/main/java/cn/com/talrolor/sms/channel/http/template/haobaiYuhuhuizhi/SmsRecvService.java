/*
 * Accepts incoming messages for this channel and ignores them, since parseMsg does nothing.
 */
package cn.com.talrolor.sms.channel.http.template.haobaiYuhuhuizhi;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser {
    public void parseMsg(String msg) {
    }
}
