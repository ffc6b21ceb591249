/*
 * Accepts upstream messages for this channel and discards them, because parseMsg does nothing.
 */
package cn.com.talrolor.sms.channel.http.template.mmsErXiang;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser{

	@Override
	public void parseMsg(String msg) {
	}
	
}
