/*
 * Polls the Alibaba Cloud IDaaS Doraemon QuerySmsReports API for the delivery reports of the
 * configured application. Each returned item goes to response, which records it through
 * writerReport. recv returns "" on every path and prints and swallows exceptions, so a failed poll
 * writes no reports and reports no error to its caller. createRequestmap and processResponse
 * return null.
 */
package cn.com.talrolor.sms.channel.http.template.aliyun;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.idaas_doraemon.model.v20210520.QuerySmsReportsRequest;
import com.aliyuncs.idaas_doraemon.model.v20210520.QuerySmsReportsResponse;
import com.aliyuncs.profile.DefaultProfile;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends AbstractBaseReceive {
	private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");  
	
	@Override
	public String recv() {
		try {
			param.getString("sendurl");
			String accessKeyId=param.getString("accessKeyId");
			String accessSecret=param.getString("accessSecret");
			String applicationExternalId=param.getString("applicationExternalId");
			// A new SDK client is built on every poll.
			IAcsClient iAcsClient = ascClient(accessKeyId,accessSecret);
			QuerySmsReportsRequest request=new QuerySmsReportsRequest();
			request.setAppId(applicationExternalId);
			QuerySmsReportsResponse acsResponse = iAcsClient.getAcsResponse(request);
			List<QuerySmsReportsResponse.SmsReportsItem> statusReportlist = acsResponse.getSmsReports();
			log.info(" aliyunResponse : "+ JSONObject.toJSONString(acsResponse));
			// A null or empty report list writes nothing.
			if (statusReportlist != null && statusReportlist.size() > 0) {
				for (QuerySmsReportsResponse.SmsReportsItem statusReport : statusReportlist) {
					response(statusReport);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";

	}
	

    public Map<String, String> createRequestmap() {
		return null;
	}


    /**
     * Registers the same region, product and endpoint as the sending connection's ascClient, so
     * reports are queried from the same service the messages were sent through.
     */
    public IAcsClient ascClient(String accessKeyId,String accessKeySecret) {
        String regionId = "cn-hangzhou";
        String product = "yundun-common";
        String endpoint = "idaas-doraemon.aliyuncs.com";
        DefaultProfile profile =
                DefaultProfile.getProfile(regionId, accessKeyId, accessKeySecret);
        DefaultProfile.addEndpoint(regionId, product, endpoint);
        return new DefaultAcsClient(profile);
    }
    
	/**
	 * Code "0" gives desc "DELIVRD" and result "0", any other code passes the item's stat text as
	 * desc with result "1".
	 */
	public void response(QuerySmsReportsResponse.SmsReportsItem statusReportModel) {
		String result="1";
		try {
			if (statusReportModel != null) {
				String mdn = statusReportModel.getMobile();
				String smsId = (statusReportModel.getEventId());
				String stat = statusReportModel.getCode();
				String message = statusReportModel.getStat();
				// The report time is the moment of processing, formatted as yyyyMMddHHmmss, not a
				// time taken from the item.
				String reportTime = fdt.format(new Date());
				String desc = stat;
                if ("0".equals(stat)) {
                	desc="DELIVRD";
                	result="0";
                }else {
                	desc=message;
                }
				log.info("result:" + result + ",desc:" + desc + ",smsId:" + smsId + ",mdn:" + mdn + ",reportTime:"
						+ reportTime);
				writerReport(result, desc, smsId, mdn, reportTime);
			} else {
				// A null item is only logged and writes no report.
				log.info("no reports");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String processResponse(String resp) {
		return null;
	}

	

}
