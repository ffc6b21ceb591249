/*
 * Accepts uplink messages on this channel and discards them without processing.
 */
package cn.com.talrolor.sms.channel.http.template.junyukeji;

import cn.com.talrolor.sms.channel.http.LogParser;

/* 上行消息不处理 */
public class SmsRecvService   extends LogParser {
    @Override
    public void parseMsg(String msg) {
    }
}
