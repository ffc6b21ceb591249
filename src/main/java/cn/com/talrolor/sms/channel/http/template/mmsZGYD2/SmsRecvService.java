/*
 * Accepts inbound messages through the LogParser hook and discards them, since parseMsg is empty.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD2;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser {

	@Override
	public void parseMsg(String msg) {
	}

}
