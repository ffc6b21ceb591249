/*
 * Fetches mobile-originated replies through the mascloud SDK Client and records each MoModel
 * through writerReply. recv logs in on the first call and reuses the same client on later calls.
 * createRequestmap and processResponse return null.
 */
package cn.com.talrolor.sms.channel.http.template.aliyun;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.mascloud.model.MoModel;
import com.mascloud.sdkclient.Client;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive {
	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);
	Client client = null;

	@Override
	public String recv() {
		String send_url = param.getString("sendurl");
		String ecName = param.getString("ecName");
		String secretKey = param.getString("secretKey");
		String apId = param.getString("apId");
		param.getString("sign");
		// Login runs only while client is null. Its result is logged but not checked, so a failed
		// login still keeps the client and later calls do not log in again.
		if (client == null) {
			client = Client.getInstance();
			log.info("isLogin:" + client.login(send_url, apId, secretKey, ecName));
		}
		for (MoModel moModel : client.getMO()) {
			responseSdk(moModel);
		}
		return "";
	}

	@Override
	public Map<String, String> createRequestmap() {
		return null;
	}

	public String responseSdk(MoModel moModel) {
		String result = "1";
		try {
			if (moModel != null) {
				String mdn = moModel.getMobile();
				String content = moModel.getSmsContent();
				String reply_time = moModel.getSendTime();
				String prefix = param.getString("prefix");
				// The called number recorded for every reply is the configured prefix, not a value
				// from the message. The SDK's send time is passed through unchanged as the reply
				// time.
				String callMdn = prefix;
				log.info("mdn:" + mdn + ",content:" + content + ",callMdn:" + callMdn + ",reply_time:" + reply_time);
				writerReply(mdn, content, callMdn, reply_time, true);

			} else {
				log.info("no replys");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(moModel.getSmsContent() + "_" + e.getMessage(), e);
		}
		// responseSdk returns "1" on every path; failures are visible only in the log.
		return result;
	}

	@Override
	public String processResponse(String resp) {
		return null;
	}

}
