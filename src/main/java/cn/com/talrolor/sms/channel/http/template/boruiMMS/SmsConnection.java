/*
 * Sends a stored MMS package through an HTTP gateway by naming it, not by uploading content.
 * sendSms waits a configured interval, applies rate control, then calls the inherited sendSmsXml
 * with the gateway's sendZMMS URL. createRequestmap and processResponse override base-class hooks.
 * The first builds the XML request body from the inherited param settings and the zip file found
 * in the template directory. The second turns the gateway's XML reply into a submit record via
 * writerSubmit. The zip it names is the one SmsNotifyService leaves under the miguMms directory.
 */
package cn.com.talrolor.sms.channel.http.template.boruiMMS;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @title SmsConnection
 */
public class SmsConnection extends AbstractBaseConnection{

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

	public static FastDateFormat fast=FastDateFormat.getInstance("yyyyMMddHHmmss");

	public static FastDateFormat fast2=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public static FastDateFormat fastd=FastDateFormat.getInstance("yyyyMMdd");

	/**
	 * Root of the stored packages, laid out as <root>/<spId>/<templateId>/. It ends with a
	 * separator so that later paths can be joined by plain concatenation.
	 */
	private static String file=SystemMessage.getString("miguMms")+File.separator;

	/**
	 * Rate-limiter state held per connection instance.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	/**
	 * synchronized, so sends on one instance run one at a time and each waits intervaltime ms
	 * before the request. Example: intervaltime "500" allows at most two sends per second per
	 * instance, plus request time.
	 */
	public synchronized String sendSms(SendRequest sendRequest) {
		String send_url=param.getString("sendurl")+"/spi/sendZMMS";

		String intervaltime= param.getString("intervaltime");
		try {
			log.info("咪咕彩信访问间隔时间："+intervaltime);
			// A missing or non-numeric intervaltime makes Long.valueOf throw
			// NumberFormatException; it is logged and the send goes on without a pause.
			Thread.sleep(Long.valueOf(intervaltime));
		} catch (NumberFormatException e) {
			log.info(e.toString());
			e.printStackTrace();
		} catch (InterruptedException e) {
			log.info(e.toString());
			e.printStackTrace();
		}
		// A positive speed setting is passed to controlSpeed; null, zero or a negative value calls
		// getSpeed with the same param instead.
		Integer speed = param.getInteger("speed");
		if(speed!=null && speed>0){
			speedUtil.controlSpeed(speed,param);
		}else{
			speedUtil.getSpeed(param);
		}

		return sendSmsXml(send_url, sendRequest, "UTF-8");

	}

	/**
	 * 组装请求参数
	 * @param sendRequest 发送请求
     * @return 含 xml 请求报文的参数
     */
	@Override
	public Map<String,String> createRequestmap(SendRequest sendRequest) {
		log.info("sendRequest:"+sendRequest);
		Map<String,String> param_map=new HashMap<String,String>();
		try{

			String srcId = "";
			String mdn=sendRequest.getMdn();
			String content=sendRequest.getContent();
			String callMdn=sendRequest.getCallMdn();
			String channelTemplateId=sendRequest.getChannelTemplateId();
			String spId=sendRequest.getSpId();
			// Removes only the final trailing comma, e.g. "a,b," becomes "a,b".
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			// srcId is callMdn with the prefix removed, and only when callMdn is longer than the
			// prefix, e.g. prefix "1065" and callMdn "106512" give "12". If callMdn is null while
			// a prefix is set, the outer catch returns an empty map.
			if(prefix!=null && !"" .equals(prefix)){
				if( callMdn.length()>prefix.length() ){
					srcId=callMdn.substring(prefix.length());
				}
			}
			String username=param.getString("username");
			String pwd=param.getString("pwd");
			String sendPort=param.getString("sendPort");
			//彩信名
			File[] mmsTemplate = new File(file+spId+ File.separator +channelTemplateId).listFiles();

			String mmsPackageName=mmsTemplate[0].getName();

			log.info("mmsPackageName:"+mmsPackageName+",spId:"+spId+",templateId:"+channelTemplateId);

			String currTime=fast2.format(new Date());

			StringBuilder sbxml = new StringBuilder();
			// The gateway request carries credentials, sender port, recipients and the package
			// name. Only "to" and the package name come from the request and the disk; the rest
			// comes from param.
			sbxml.append("<?xml version='1.0' encoding='UTF-8'?>");
			sbxml.append("<Request>");
			sbxml.append("<username>");
			sbxml.append(username);
			sbxml.append("</username>");
			sbxml.append("<pwd>");
			sbxml.append(pwd);
			sbxml.append("</pwd>");
			sbxml.append("<sendPort>");
			sbxml.append(sendPort);
			sbxml.append("</sendPort>");
			sbxml.append("<to>");
			sbxml.append(mdn);
			sbxml.append("</to>");
			sbxml.append("<mmsPackageName>");
			sbxml.append(mmsPackageName);
			sbxml.append("</mmsPackageName>");
			sbxml.append("</Request>");
			String xml=sbxml.toString();
			param_map.put("xml",xml);

		}catch(Exception e){
			// Any failure above ends up here whatever its cause, and the method returns a map with
			// no "xml" entry.
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}

	/**
	 * result becomes "0" only when the reply parses and resultCode is exactly "5000"; smsId is
	 * then the taskid. Any other code is stored as desc. A null resp or a missing resultCode keeps
	 * "conn:fail". writerSubmit runs on every path, including malformed XML. If the reply is
	 * "5000" but has no taskid, result is already "0" when the NullPointerException hits, so the
	 * catch records "0" with smsId "0".
	 */
	@Override
	public String processResponse(SendRequest sendRequest,String resp) {

		String result="1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if(resp!= null){
				Document document = DocumentHelper.parseText(resp);
				Element response = document.getRootElement();
//				<?xml version="1.0" encoding="UTF-8"?>
//				<Response><resultCode>5000</resultCode><taskid>0064884716bd06c8ca21</taskid></Response>
//				1.当下行彩信被接收后，将回应该请求并返回任务 ID（不保证任务合法性）；                    resultCode为5000时，即为提交成功
//				 2.当请求中下行彩信数据有ERROR字段时将认为彩信附件下载失败；
				if(response.element("resultCode")!=null) {
					String resultCode = response.element("resultCode").getTextTrim();
					//5000：提交成功
					if ("5000".equals(resultCode)) {
						result = "0";
						smsId = response.element("taskid").getTextTrim();
					} else {
						desc = resultCode;
					}
				}
			}

			writerSubmit(sendRequest, result, desc, smsId, false);
		}catch (Exception e) {
			writerSubmit(sendRequest,result,desc, smsId,false);
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(), e);
		}
		return  result;
	}

/**
 <Response>
<resultCode>1000</resultCode>
</Response>
参数说明：resultCode
xml解析错误
1003
移动发送网络环境错误
1004
移动下发短信失败
1005
移动接口获取参数错误
1000
数据组装错误


*/
	public static void main(String [] args){
		// Manual test: builds a request like createRequestmap's and posts it to a fixed gateway
		// endpoint. It then parses a sample delivery report the way SmsRPTService does and prints
		// each taskId.
		Map<String,String> param_map=new HashMap<String,String>();
		String currTime=fast2.format(new Date());
		StringBuffer sbxml = new StringBuffer();
		sbxml.append("<?xml version='1.0' encoding='UTF-8'?>");
		sbxml.append("<Request>");
		sbxml.append("<username>");
		sbxml.append("demo_user");
		sbxml.append("</username>");
		sbxml.append("<pwd>");
		sbxml.append("PASSWORD");
		sbxml.append("</pwd>");
		sbxml.append("<sendPort>");
		sbxml.append("1065000000000");
		sbxml.append("</sendPort>");
		sbxml.append("<to>");
		sbxml.append("13800000000");
		sbxml.append("</to>");
		sbxml.append("<mmsPackageName>");
		sbxml.append("20201224140701_demo_user_01.zip");
		sbxml.append("</mmsPackageName>");
		sbxml.append("</Request>");
		String xml=sbxml.toString();
		param_map.put("xml",xml);

		// Report shape: JSON whose "body" string holds XML Request/receptStatusList/ReceptStatus
		// entries.
		String reportxml = "{\"body\":\"<?xml version='1.0' encoding='UTF-8'?><Request>" +
				" <receptStatusList>" +
				"<ReceptStatus>" +
				"<taskId>10010789</taskId>" +
				"<msisdn>13800000000</msisdn>" +
				"<status>0</status>" +
				"<downloadStatus>0</downloadStatus>" +
				" <description></description></ReceptStatus></receptStatusList></Request>\"}";


		try {
			String resp2 = HttpClientUtil.postXml("http://203.0.113.10:8514/spi/sendZMMS",xml,"utf-8");

			JSONObject body = JSONObject.parseObject(reportxml);

			String report = body.getString("body");

			Document document = DocumentHelper.parseText(report);
			Element request = document.getRootElement();
			Element receptStatusList =request.element("receptStatusList");

			List<Element> receptStatus = receptStatusList.elements("ReceptStatus");

			if(receptStatus.size()>0){

				for(Element ele : receptStatus){
					String msgId = ele.element("taskId").getTextTrim();
					String mobile =ele.element("msisdn").getTextTrim();
					//成功(0,"发送成功"),失败(1,"发送失败,请检查短信格式"),网络错误(2,"网络错误"),广州网络错误(3,"网络错误");(4,"浙江网络错误");(5,"北京接口参数错误")
					String status=ele.element("status").getTextTrim();
					String desc = status;

					System.out.println(msgId);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
