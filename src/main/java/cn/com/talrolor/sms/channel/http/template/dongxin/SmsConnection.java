/*
 * Sends template SMS over HTTP. sendSms applies rate control, creates the channel's template
 * source on first use, and builds the template-send URL before handing off to the inherited HTTP
 * send. createRequestmap turns a request into form fields, matching the content first exactly
 * against known templates and then by pattern to extract variable values. processResponse reads
 * the per-number results and writes submit records. templateReadThread is created only in sendSms,
 * so calling createRequestmap or containTemplate before it fails on a null reference.
 */
package cn.com.talrolor.sms.channel.http.template.dongxin;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");
	/**
	 * Created on the first sendSms from that request's channel id; later requests reuse it
	 * whatever their channel id.
	 */
	private TemplateReadThread templateReadThread = null;
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	public String sendSms(SendRequest sendRequest) {
		// A positive speed setting goes to controlSpeed; a missing, zero or negative one falls
		// back to getSpeed with the same configuration.
		Integer speed = param.getInteger("speed");
		if(speed!=null && speed>0){
			speedUtil.controlSpeed(speed,param);
		}else{
			speedUtil.getSpeed(param);
		}
				
		if(templateReadThread==null){
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
		}
						
		String send_url = param.getString("sendurl");
		String clientid = param.getString("clientid");
		send_url = send_url+"/sms-partner/access/"+clientid+"/templatesms";
		
		return sendSms(send_url, sendRequest, "UTF-8", true, false);
	}
	
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String,String> param_map = new HashMap<String,String>();
		try {
			String  srcId = "";
			String content = sendRequest.getContent();
			// Each line-break form (CRLF, lone CR, lone LF) becomes one form feed, so CRLF yields
			// a single form feed; the template matching below sees this converted text.
			content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
			String mobile = sendRequest.getMdn();
			String clientid =  param.getString("clientid");
			String password = param.getString("password");
			// Only the MD5 of the configured password is sent.
			password = MD5Util.getMD5(password);
			String callMdn = sendRequest.getCallMdn();
			
			// Removes a single trailing comma, so a,b, becomes a,b.
			if(mobile.endsWith(",")){
				mobile = mobile.substring(0,mobile.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			// The extend code is the caller number with the first prefix-length characters cut
			// off: prefix 1069 and caller 106912 give 12. The prefix's characters are not
			// compared, and a caller no longer than the prefix leaves extend empty.
			if(prefix!=null && !"".equals(prefix) && callMdn.length()>prefix.length()){
				srcId  =  callMdn.substring(prefix.length());
			}
			
			// An exact text match supplies only a template id, with no param field. Otherwise
			// TemplateStringUtilV2 pattern matching supplies both the id and the variable values.
			String[] templates = containTemplate(content);
			String templetId = null;
			String vars = "";
			if(templates!=null){
				templetId  =  templates[0];
			}else{
				TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
				templates  = templateStringUtilV2.matcheTemplate(content);
				if(templates!=null){
					String template_str = templates[2];
					ArrayList<String> values = templateStringUtilV2.getVarAndVal(content,template_str);
					templetId  =  templates[0];
					// Values are joined with | and the trailing | is cut below, so [a, b] becomes
					// a|b. With no values, substring throws, and the catch returns a map without
					// templateid and the later fields.
					for(int i=0;i<values.size();i++){
						vars = vars+values.get(i)+"|";
					}
					log.info(vars);
					param_map.put("param", vars.substring(0, vars.length()-1));
				}
			}
			// When neither match succeeds, templateid is put as null.
			param_map.put("templateid", templetId);
			param_map.put("clientid", clientid);
			param_map.put("password", password);
			param_map.put("mobile", mobile);
			param_map.put("extend", srcId);
		} catch (Exception e) {
			log.error("fail_"+e.getMessage(),e);
		}
		return param_map;
	}
	
	/**
	 * Returns the first template entry whose second element equals the content exactly. Returns
	 * null when nothing matches, when the list is null or empty, or when the content is null. An
	 * entry that throws, such as one with fewer than two elements, is logged and skipped.
	 */
	public String[] containTemplate(String smsContent) {
		List<String[]> list = templateReadThread.getTemplate();
		if(list!=null && list.size()>0){
			for (int i=0;i<list.size();i++) {			 
			  try {  
				String[] templates = list.get(i);
				String template_str = templates[1];
				if(smsContent==null || !smsContent.equals(template_str))
					continue;				
				log.info("<"+template_str+"><"+smsContent+">");
				return templates;
			  } catch (Exception e) {
				e.printStackTrace();
				log.error("audit template:" + e);
			  }
			}
		}else
			return null;
		return null;
	}

	/**
	 * Expects a JSON object whose data array holds one entry per number. Returns the last entry's
	 * result, or 1 when resp is null, data is empty or parsing fails.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		
		try {
			if(resp!=null){
				JSONObject res = JSONObject.parseObject(resp);
				JSONArray data = res.getJSONArray("data");
				
				boolean IsNullPhone = false;
				String nullPhoneDesc = desc;
				for (int i = 0; i < data.size(); i++) {
					JSONObject r = (JSONObject) data.get(i);
					// Each entry starts from failure defaults, so no value carries over from the
					// previous number.
					result = "1"; smsId = "0"; desc = "conn:fail";
					
					if("0".equals(r.getString("code"))){
						result = "0";
						smsId = r.getString("sid");
					}else{
						desc = r.getString("msg");
					}
					
					String mobile = (String)r.get("mobile");
					if(StringUtils.isNotBlank(mobile)){
						writerSubmit(sendRequest,result,desc,smsId,false,mobile);
					}else{
						// Failed entries without a mobile are merged into one whole-request submit
						// record that uses the last such description. Successful entries without a
						// mobile are not recorded.
						if(!"0".equals(r.getString("code"))){
							IsNullPhone = true;
							nullPhoneDesc = desc;
						}
					}
				}
				if(IsNullPhone){
					writerSubmit(sendRequest,"1",nullPhoneDesc,"0",false);
				}
			}
		} catch (Exception e) {
			// Writes one whole-request record with whatever result, desc and smsId were last set,
			// even if records for earlier entries were already written.
			writerSubmit(sendRequest,result,desc,smsId,false);
			
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(),e);
		}
		
		return result;
	}	
}
