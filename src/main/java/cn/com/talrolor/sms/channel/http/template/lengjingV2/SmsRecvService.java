/*
 * Parser whose parseMsg returns at once, discarding every message it is given.
 */
package cn.com.talrolor.sms.channel.http.template.lengjingV2;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser {

	@Override
	public void parseMsg(String msg) {
		//上行数据
		return;
	}

}
