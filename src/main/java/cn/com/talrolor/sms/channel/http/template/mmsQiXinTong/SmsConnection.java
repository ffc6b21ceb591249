/*
 * Submits template SMS for one channel. sendSms applies the configured speed limit and hands the
 * sendurl setting to the inherited three-argument sendSms. createRequestmap builds the
 * CpName/CpPassword form fields, recipients and template content from a SendRequest.
 * processResponse reads the JSON reply's code and smsid, writes the submit outcome and returns "0"
 * or "1".
 */
package cn.com.talrolor.sms.channel.http.template.mmsQiXinTong;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信提交处理流程类
 */
public class SmsConnection extends AbstractBaseConnection {
	/** 打印日志类 **/
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public  static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss"); // 日期格式化
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss"); // 日期格式化
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd"); // 日期格式化
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	/**
	 * 该方法负责提交短信到运营商
	 * @param sendRequest
	 */
	@Override
	public String sendSms(SendRequest sendRequest) {
		//发送速度控制
		Integer speed = param.getInteger("speed");		
		// A positive speed setting is enforced directly; a missing or non-positive one leaves the
		// rate to speedUtil.getSpeed with the same settings.
		if(speed != null && speed>0){
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");	
		return sendSms(send_url, sendRequest, "UTF-8");
	}
	/**
	 * 拼接请求参数
	 * @param sendRequest
	 */
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("sendRequest:" + sendRequest);
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = ""; 
			String mdn = sendRequest.getMdn();//手机号码
			String content = sendRequest.getContent();//短信內容
			String callMdn = sendRequest.getCallMdn();//扩展号
			String channelTemplateId = sendRequest.getChannelTemplateId();
			// A single trailing comma is removed, so "138,139," becomes "138,139".
			if(mdn.endsWith(",")) {//去掉最后一个","
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			//从本地号码中截取扩展码 通道获取的前段号码和请求拼接且号码前段位一致进行取值
			String prefix = param.getString("prefix");
			if(prefix!=null && !"".equals(prefix)) {
				if(callMdn.length()>prefix.length()) { //取前缀之后的全部号码
					srcId = callMdn.substring(prefix.length()); 
				}
			}

			String CpName =  param.getString("cpid");
			String CpPassword =  param.getString("cppwd");
			param_map.put("CpName", CpName);
			param_map.put("CpPassword", CpPassword);
			param_map.put("DesMobile", mdn);
			param_map.put("smsid", sendRequest.getTaskId());
			// Each vars object becomes "<templateId>|^*-|v1=..,v2=.." and objects are joined with
			// "-~-". Template T with [{"v1":"a","v2":"b"},{"v1":"c"}] gives
			// "T|^*-|v1=a,v2=b-~-T|^*-|v1=c".
			if(sendRequest.getVars()!=null && !"".equals(sendRequest.getVars())) { //变量短信
				StringBuffer  sb  = new StringBuffer();
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				for(int i=0;i<vars.size();i++) {
					JSONObject var = vars.getJSONObject(i);
					if(i>0) {
						sb.append("-~-"); //分隔符
					}
					sb.append(channelTemplateId);
					sb.append("|^*-|"); //分隔符
					// Keys are read as v1 to vN, where N is the object's key count, so keys with
					// other names are not read.
					int lenth = var.size();
					for(int i1=1;i1<=lenth;i1++) {
						String val = var.getString("v"+i1);
						if(i1>1) {
							sb.append(",");
						}
						sb.append("v"+i1);
						sb.append("=");
						sb.append(val);
					}
				}
				String Content = sb.toString();
				param_map.put("Content", Content);
			}else{
				// Without variables the content is the channel template id alone.
				param_map.put("Content", channelTemplateId);
			}
			return param_map;
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		// Any exception while building the fields yields null instead of a map.
		return null;
	}
	@Override
	public String processResponse(SendRequest sendRequest,String resp){
		//短信发送结果处理成功写成功回执文件 反之为失败
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if(resp!=null){
				JSONObject res = JSONObject.parseObject(resp);
				// A code other than "0" becomes the failure description.
				if("0".equals(res.getString("code"))){
					result = "0"; 
					smsId = res.getString("smsid");
				}else{
					desc = res.getString("code");
				}
			}
			this.writerSubmit(sendRequest,result, desc, smsId, false);
		} catch (Exception e) {
			// If parsing fails, the submit is still written, with whatever values were set before
			// the error.
			this.writerSubmit(sendRequest,result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId  + "_" + e.getMessage(),e);
		}
		return result;
	}
}
