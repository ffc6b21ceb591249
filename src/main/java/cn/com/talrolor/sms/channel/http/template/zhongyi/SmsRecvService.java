/*
 * Accepts inbound messages for this channel and ignores them; parseMsg has an empty body.
 */
package cn.com.talrolor.sms.channel.http.template.zhongyi;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser {

	@Override
	public void parseMsg(String msg) {
	}
}
