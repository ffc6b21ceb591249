/*
 * Accepts notify messages for this channel and ignores every one of them.
 */
package cn.com.talrolor.sms.channel.http.template.haifouPm;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsNotifyService extends LogParser {

    @Override
    public void parseMsg(String msg) {
        // 该通道不处理此类消息
    }
}
