/*
 * Accepts inbound messages for this channel but ignores them, since parseMsg does nothing.
 */
package cn.com.talrolor.sms.channel.http.template.dongxin;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser {
	
	public void parseMsg(String msg) {
	}
}
