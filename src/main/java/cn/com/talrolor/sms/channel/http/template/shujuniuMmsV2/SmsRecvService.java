/*
 * Accepts inbound messages for this channel and discards them unprocessed.
 */
package cn.com.talrolor.sms.channel.http.template.shujuniuMmsV2;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser {
    public void parseMsg(String msg) {
    }
}
