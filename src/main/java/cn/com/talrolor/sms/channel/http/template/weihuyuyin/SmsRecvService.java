/*
 * parseMsg accepts a message and does nothing with it.
 */
package cn.com.talrolor.sms.channel.http.template.weihuyuyin;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser {

    public void parseMsg(String msg) {
    }
}
