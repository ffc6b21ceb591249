/*
 * Accepts uplink messages for this channel and ignores every one of them.
 */
package cn.com.talrolor.sms.channel.http.template.haifouPm;

import cn.com.talrolor.sms.channel.http.LogParser;

/**
 * 上行Recv
 */
public class SmsRecvService extends LogParser {

    @Override
    public void parseMsg(String msg) {
        // 该通道不处理上行消息
    }
}
