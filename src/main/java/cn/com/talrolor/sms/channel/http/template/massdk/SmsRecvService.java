/*
 * Pulls uplink messages from the SDK client and records each as a reply. recv logs in on the first
 * call or after a failed one, fetches the pending list and hands each message to responseSdk. That
 * method writes the sender, the text, the send time and the configured prefix as the called
 * number.
 */
package cn.com.talrolor.sms.channel.http.template.massdk;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.mascloud.model.MoModel;
import com.mascloud.sdkclient.Client;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls uplink messages through its own client, which logs in once on the first poll, and
 * writes each one as a reply.
 */
public class SmsRecvService extends AbstractBaseReceive {
	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);
    /**
     * Null until a login succeeds; reset to null on failure so the next poll logs in again.
     */
    Client client = null ;

	@Override
	public String recv() {
	    String send_url = param.getString("sendurl");
	    String ecName = param.getString("ecName");
	    String secretKey = param.getString("secretKey");
	    String apId = param.getString("apId");
	    String sign = param.getString("sign");
	    
	    log.info("send_url:" + send_url + ",ecName:" + ecName
                + ",apId:" + apId + ",sign:" + sign + ",client:" + client);
	    
		if( client == null ){
			client = Client.getInstance();
			boolean isLoggedin = client.login(send_url, apId, secretKey ,ecName);
			log.info("isLogin:" + isLoggedin);
			if( !isLoggedin ){
				client = null;
				return "";
			}
		}
		
		List<MoModel> deliverList =client.getMO();
		log.info("--------size:" + deliverList.size());
		if( deliverList != null && deliverList.size() > 0){

			for (MoModel moModel : deliverList){
				responseSdk(moModel);
			}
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
		    if( moModel != null ){
		        String mdn = moModel.getMobile();
		        String content = moModel.getSmsContent();
	            String reply_time = moModel.getSendTime();
	            
	            String prefix = param.getString("prefix");
	            // Every reply gets the same called number, the channel's prefix setting, not a
	            // per-message number; e.g. prefix "106" is stored for all replies.
	            String callMdn = prefix;
	            
		        log.info("mdn:"+mdn+",content:"+content+",callMdn:"+ callMdn + ",reply_time:" + reply_time);
		        writerReply(mdn, content,callMdn, reply_time,true);
		    }else{
				log.info("no replys");
		    }
		} catch (Exception e) {
			e.printStackTrace();
			log.error(moModel.getSmsContent() + "_" + e.getMessage(), e);			
		}

		// Always "1"; recv ignores the value.
		return result;
	}

	@Override
	public String processResponse(String resp) {
		return null;
	}
}
