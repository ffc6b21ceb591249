/*
 * Report parser for this channel; parseMsg ignores every message it receives.
 */
package cn.com.talrolor.sms.channel.http.template.lengjingNullCheck;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRPTService extends LogParser {

	@Override
	public void parseMsg(String msg) {
		return;
	}
	
}
