/*
 * parseMsg discards every message it is given and does nothing with it.
 */
package cn.com.talrolor.sms.channel.http.template.mmsYunTongXin;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser{

	
	@Override
	public void parseMsg(String msg) {
		
	}

}
