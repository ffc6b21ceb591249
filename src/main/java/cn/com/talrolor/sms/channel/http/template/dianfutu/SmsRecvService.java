/*
 * Receives a message string through parseMsg and writes no record.
 */
package cn.com.talrolor.sms.channel.http.template.dianfutu;

import cn.com.talrolor.sms.channel.http.LogParser;

public class SmsRecvService extends LogParser{
    public void parseMsg(String msg){
    }
}
