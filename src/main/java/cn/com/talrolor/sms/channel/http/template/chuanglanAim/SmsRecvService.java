/*
 * Parser whose parseMsg override takes no action on any message.
 */
package cn.com.talrolor.sms.channel.http.template.chuanglanAim;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser{

	@Override
	public void parseMsg(String msg) {

	}

}
