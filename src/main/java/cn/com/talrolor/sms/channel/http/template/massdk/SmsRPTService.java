/*
 * Pulls delivery status reports from the SDK client and turns each into a report record. recv
 * reads the connection settings, logs in on the first call or after a failed one, fetches the
 * pending list and passes each entry to responseSdk, which maps the status and writes it.
 */
package cn.com.talrolor.sms.channel.http.template.massdk;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.mascloud.model.StatusReportModel;
import com.mascloud.sdkclient.Client;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls status reports through its own client, which logs in once on the first poll, and
 * writes each report.
 */
public class SmsRPTService extends AbstractBaseReceive {
	private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
    /**
     * Stays null until a login succeeds; a failed login sets it back to null so the next recv
     * tries again.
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
		
		// Each call fetches whatever reports the client returns for this poll; an empty list
		// writes nothing.
		List<StatusReportModel> statusReportlist = client.getReport();
		log.info(" size : " + statusReportlist.size());
		if( statusReportlist != null && statusReportlist.size() > 0 ){
			for (StatusReportModel statusReport : statusReportlist) {
				responseSdk(statusReport);
			}
		}
		// Returns "" on every path, including a failed login.
		return "";
	}

	@Override
	public Map<String, String> createRequestmap() {
		return null;
	}

	/**
	 * Status "CM:0000" becomes DELIVRD with result "0", and any other status is replaced by its
	 * error code with result "1". smsId is the message group set at send time.
	 */
	public void responseSdk(StatusReportModel statusReportModel) {
		String result = "1";
		try {
			if( statusReportModel != null ){
				String mdn = statusReportModel.getMobile();
				String smsId = statusReportModel.getMsgGroup();
				String stat = statusReportModel.getReportStatus();
				String message = statusReportModel.getErrorCode();
				// The record's time comes from getSubmitDate.
				String reportTime = statusReportModel.getSubmitDate();
				
				String desc = stat;
				if( "CM:0000".equals(stat) ){
					desc = "DELIVRD";
					result = "0";
				}else{
					desc = message;
				}
				log.info( "result:" + result + ",desc:" + desc + ",smsId:" + smsId + ",mdn:" + mdn + ",reportTime:" + reportTime);
				writerReport(result, desc, smsId, mdn, reportTime);
			}else{
				log.info("no reports");
			}						
		} catch (Exception e) {
			e.printStackTrace();
			log.error(statusReportModel.getReportStatus()+"_" + e.getMessage(), e);
		}
	}

	@Override
	public String processResponse(String resp) {
		return null;
	}

}
