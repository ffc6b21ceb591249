/*
 * Accepts uplink callbacks; parseMsg discards every message.
 */
package cn.com.talrolor.sms.channel.http.template.mmsMengWang;

import cn.com.talrolor.sms.channel.http.LogParser;

/**
 * 上行解析回调监听类
 * */
public class SmsRecvService extends LogParser {

	@Override
	public void parseMsg(String msg) {

	}
	
}
