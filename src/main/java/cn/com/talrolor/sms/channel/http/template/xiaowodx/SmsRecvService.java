/*
 * Receives inbound messages for this channel and ignores them; parseMsg does nothing.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowodx;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser {

	@Override
	public void parseMsg(String msg) {
	}
}
