/*
 * Discards every message passed to parseMsg and writes nothing.
 */
package cn.com.talrolor.sms.channel.http.template.shujuniuMms;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService  extends LogParser
{
	public void parseMsg(String msg){}
}
