package cn.com.talrolor.sms.channel.http.template.smsZhuanYun;

import cn.com.talrolor.sms.channel.http.LogParser;

/**
 * Uplink replies for this channel are received and discarded; nothing is written.
 */
public class SmsRecvService extends LogParser{
	
	@Override
	public void parseMsg(String msg) {
		// Uplink messages are not processed for this channel.
	}

}
