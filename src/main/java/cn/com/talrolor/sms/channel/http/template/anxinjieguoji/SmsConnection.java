/*
 * Sends SMS to an HTTP endpoint as form fields and reads its "msgid,status" text reply. sendSms
 * calls sendSmsJson. That method builds the fields with createRequestmap, posts them with
 * HttpClientUtil, and passes the body to processResponse, which records the outcome through
 * writerSubmit. Log lines use maskPass copies, so the pass field shows as ***.
 */
package cn.com.talrolor.sms.channel.http.template.anxinjieguoji;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	
	/**
	 * Maps nonzero status codes to the description stored for a failed submission; a code not
	 * listed gives a null description.
	 */
	static private Map<String,String> responMap = new HashMap<>();
	static{
		responMap.put("01", "提交参数异常");
		responMap.put("04", "发送时间参数异常");
		responMap.put("05", "短信内容解析异常");
		responMap.put("10", "IP认证失败");
		responMap.put("11", "帐户认证失败");
		responMap.put("12", "扩展号长度异常");
		responMap.put("13", "手机号异常");
		responMap.put("14", "违禁词异常");
		responMap.put("15", "帐户余额不足");
		responMap.put("16", "单日条数限制");
		responMap.put("17", "信息检查失败");
		responMap.put("18", "同一手机号，当日发送条数过多");
		responMap.put("20", "保存数据异常");
	}
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		log.info("anxinjieguoji : sendurl="+send_url);
		String result=sendSmsJson(send_url, sendRequest, "UTF-8");
		return result;
	}
	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest,String charset) {
		log.info("anxinjieguoji : sendRequest="+sendRequest.toString());
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest);
		log.info("anxinjieguoji : param_map="+maskPass(param_map).toString());
		// A request with an empty or null number is not sent and returns "1" without a submission
		// record from this method.
		if(!"".equals(mdn) && mdn != null && param_map != null){
			// If the post throws, resp stays "1"; processResponse then finds no status part and
			// records the default failure.
			String resp = "1";
			try{
				resp = HttpClientUtil.post(send_url, param_map);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + maskPass(param_map) + ",resp:" + resp + " ("+ duration +"ms)");
			}catch(Exception e){
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + maskPass(param_map) + ",resp:" + e.getMessage() + " ("+ duration +"ms)",e);
			}
			try{
				result=processResponse(sendRequest, resp);
			}catch(Exception e){
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + maskPass(param_map) + ",processResponse:" + e.getMessage() + " ("+ duration +"ms)",e);
			}			
		}
		return result;
	}
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		 
		try {		
		 	String srcId = "";
		    String mdn = sendRequest.getMdn();	    
		    String content = sendRequest.getContent();	    
		    String callMdn = sendRequest.getCallMdn();	    
		    if(mdn.endsWith(",")){
		    	mdn = mdn.substring(0, mdn.lastIndexOf(","));
		    }	    
		    String prefix = param.getString("prefix");
		    // subid is the part of callMdn after the prefix's length, e.g. prefix "1069" with
		    // callMdn "106912" gives "12". It is sent only when non-empty, and only the prefix
		    // length is compared, not its characters.
		    if(prefix!=null && !"".equals(prefix)){
		    	if(callMdn.length()>prefix.length()){
		    		srcId = callMdn.substring(prefix.length());
		    	}
		    }		    
		    String uid = param.getString("uid");
		    String password = param.getString("password");				
		
		    param_map.put("name", uid);
		    param_map.put("pass", password);
		    param_map.put("mobiles", mdn);
		    param_map.put("content", content);		    
		    if(srcId != null && !"".equals(srcId)){
		    	param_map.put("subid", srcId);
		    }
		   
		} catch (Exception e) {
			// A failure here, such as a null number, returns the map holding only the fields added
			// before it.
			log.error("md5 password fail_" + e.getMessage(), e);
		}

		return param_map;
	}
	/**
	 * Copies the map, so the request being sent keeps its real password.
	 */
	private static Map<String, String> maskPass(Map<String, String> map) {
		Map<String, String> copy = new HashMap<String, String>(map);
		if (copy.containsKey("pass")) {
			copy.put("pass", "***");
		}
		return copy;
	}
	public String processResponse(SendRequest sendRequest, String resp){
		//01	提交参数异常	
		//04	发送时间参数异常	
		//05	短信内容解析异常	
		//10	IP认证失败	
		//11	帐户认证失败	
		//12	扩展号长度异常	
		//13	手机号异常	
		//14	违禁词异常	
		//15	帐户余额不足	
		//16	单日条数限制	
		//17	信息检查失败	
		//18	同一手机号，当日发送条数过多	
		//20	保存数据异常	

		//返回信息：response=Zs,00
		//Zs为接口返回的msgid，00为短信接收状态

		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";	
		try {
			if (resp != null) {
				// Line breaks and tabs are removed first, so "abc123,00\n" yields status "00"
				// rather than "00\n".
				resp=resp.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");
				String[] respRetu=resp.split(",");
				// "abc123,00" succeeds with id abc123, while "abc123,15" keeps result "1" with the
				// mapped balance text. A body without a comma throws here, and the catch returns
				// "1".
				if ("00".equals(respRetu[1])){
					result = "0";
					smsId = respRetu[0];
					desc = "conn:success";
				} else {
					desc = responMap.get(respRetu[1]);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
			return result;
		}finally{
			// finally runs on both the normal path and the catch path, so each response that
			// reaches here is recorded once.
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;
	}
}
