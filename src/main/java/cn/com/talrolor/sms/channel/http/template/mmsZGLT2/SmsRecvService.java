/*
 * parseMsg ignores every message given to it, so this handler records nothing.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGLT2;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser {

	public void parseMsg(String msg) {

	}
}
