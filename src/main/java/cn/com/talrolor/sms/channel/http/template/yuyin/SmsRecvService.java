/*
 * Fulfils the receive contract for this channel without doing any inbound handling, since recv,
 * createRequestmap and processResponse each return null.
 */
package cn.com.talrolor.sms.channel.http.template.yuyin;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import java.util.Map;

/**
 * 不用的业务，各方法均返回null
 * @ClassName: SmsRecvService
 */
public class SmsRecvService extends AbstractBaseReceive {
	

	public String recv() {
		
		return null;
	}

	public Map<String, String> createRequestmap() {
		return null;
	}

	public String processResponse(String resp) {
		return null;
	}



	

	
}
