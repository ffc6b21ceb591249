/*
 * Receives inbound messages for this channel and discards them, since parseMsg is empty.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZhuTong;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser {

    @Override
    public void parseMsg(String msg) {

    }
}
