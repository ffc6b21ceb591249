/*
 * Receive service whose methods contact nothing: recv reads sendurl and returns an empty string,
 * and the remaining methods all return null, so callers get no request map and no reports from
 * this channel.
 */
package cn.com.talrolor.sms.channel.http.template.mmsTFN;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService  extends AbstractBaseReceive{

	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);
	private FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	
	public String recv() {
		String send_url = param.getString("sendurl");
		return "";
	}

	public String recv(String send_url, String charset) {
		return null;
	}

	public Map<String, String> createRequestmap() {
		return null;
	}

	public String processResponse(String resp, String sequenceId) {
		return null;
	}


	public String processResponse(String msg) {
		return null;
	}

}
