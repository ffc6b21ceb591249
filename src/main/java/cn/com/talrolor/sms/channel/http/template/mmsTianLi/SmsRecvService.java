/*
 * Accepts messages through parseMsg and discards them without any action.
 */
package cn.com.talrolor.sms.channel.http.template.mmsTianLi;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService  extends LogParser {

	@Override
	public void parseMsg(String msg) {
		
	}

}
