/*
 * Takes reply messages for this channel but does nothing with them.
 */
package cn.com.talrolor.sms.channel.http.template.yunhu2_yuyintongzhi;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService  extends LogParser{

	@Override
	public void parseMsg(String msg) {
	}

}
