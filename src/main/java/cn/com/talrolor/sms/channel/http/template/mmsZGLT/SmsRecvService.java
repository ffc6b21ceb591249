/*
 * Accepts inbound messages for this channel and does nothing with them.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGLT;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser {

	public void parseMsg(String msg) {

	}
}
