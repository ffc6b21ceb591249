/*
 * Parser whose parseMsg returns at once, dropping each incoming message unprocessed.
 */
package cn.com.talrolor.sms.channel.http.template.lengjingNullCheck;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser {

	@Override
	public void parseMsg(String msg) {
		return;
	}
	
}
