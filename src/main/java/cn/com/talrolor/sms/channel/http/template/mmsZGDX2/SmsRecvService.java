/*
 * parseMsg is empty, so every upstream message is dropped.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX2;

import cn.com.talrolor.sms.channel.http.LogParser;

/**
 * Sms 上行消息解析
 */
public class SmsRecvService extends LogParser {

    @Override
    public void parseMsg(String msg) {
    	
    }
}
