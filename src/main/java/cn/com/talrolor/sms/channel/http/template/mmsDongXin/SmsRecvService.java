/*
 * Every upstream message for this channel is accepted and ignored, because parseMsg has an empty
 * body.
 */
package cn.com.talrolor.sms.channel.http.template.mmsDongXin;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser {

    public void parseMsg(String msg) {
    }
}
