/*
 * Builds and sends MMS requests over HTTP and records the outcome of each one. sendSms paces
 * sending according to the configured speed, then passes the send address, the request and the
 * UTF-8 charset to the inherited sender. createRequestmap turns a SendRequest into form fields
 * using channel settings from this.param. processResponse reads the JSON reply, decides success or
 * failure and writes a submit record through writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.mmsAngwang;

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

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	@Override
	public String sendSms(SendRequest sendRequest)  {
		// The send address is the configured base address with "/mt.ashx" appended.
		String send_url = this.param.getString("sendurl") + "/mt.ashx";
		Integer speed = this.param.getInteger("speed");
		//平滑发送
		if(speed != null && speed > 0) {
			this.speedUtil.controlSpeed(speed, this.param);
		}else {
			this.speedUtil.getSpeed(this.param);
		}
		return super.sendSms(send_url, sendRequest, "utf-8");
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String,String>();
		try
		{
			// Stays empty unless the prefix rule below applies, so "ext" is then sent as an empty
			// string.
			String srcId = "";
			String mdn = sendRequest.getMdn();
			sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String prefix = this.param.getString("prefix");
			// Only as many leading characters as the prefix has are cut off, and they are not
			// compared with the prefix. For example, prefix "1069" and callMdn "10690123" give
			// srcId "0123". A callMdn no longer than the prefix leaves srcId empty.
			if(prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length())
			{
				srcId = callMdn.substring(prefix.length());
			}
			// Removes one trailing comma from a number list, so "a,b," becomes "a,b".
			if(mdn.endsWith(","))
			{
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			/*可替换变量处理*/
			String msg = "";
			// vars is a JSON array of objects. Every value of every object is joined with "|", in
			// each object's key iteration order. For example, [{"a":"x"},{"b":"y"}] gives "x|y".
			if(sendRequest.getVars()!=null && !"".equals(sendRequest.getVars())) {
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				StringBuffer sb = new StringBuffer();
				for(int i=0;i<vars.size();i++){
					JSONObject var = vars.getJSONObject(i);
					for(String str : var.keySet()) {
						sb.append(var.getString(str));
						sb.append("|");
		            }
				}
				msg = sb.toString();
				// Drops the trailing "|". An array with no values leaves msg empty.
				if(msg.length() > 0) {
					msg = msg.substring(0,msg.length()-1);
				}
			}
			param_map.put("msg", msg);
			String account = this.param.getString("account");
			String pswd = this.param.getString("pswd");
			param_map.put("account", account);
			param_map.put("pswd", pswd);
			param_map.put("mms_id", sendRequest.getChannelTemplateId());
			param_map.put("pn", mdn);
			param_map.put("ext", srcId);
			// processResponse parses the reply as JSON.
			param_map.put("rf", "json");
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// These defaults are what gets recorded when resp is null: failure "1", id "0" and a
		// connection failure text.
		String result = "1";
		String smsId = "0";
		String desc = "connection:fail";
		try {			
			if(resp!=null) {
				JSONObject reapJson = JSONObject.parseObject(resp);
				// A "result" of "0" means success, and "seq" becomes the message id. Any other
				// result code is copied into desc while result stays "1".
				if("0".equals(reapJson.getString("result"))) {
					result = "0";
					smsId = reapJson.getString("seq");
				}else {
					desc = reapJson.getString("result");
				}
				
			}
			//写回执数据
			this.writerSubmit(sendRequest, result, desc, smsId, true);
		} catch (Exception e) {
			e.printStackTrace();
			//写回执数据
			this.writerSubmit(sendRequest, result, desc, smsId, true);	
			log.error(resp + "_" + e.getMessage(), e);
		}
		// Returns "0" only when the reply's result was "0".
		return result;
	}
	
	/**
	 * Standalone demo that splits a three-field comma-separated string and prints its second and
	 * third fields.
	 */
	public static void main(String[] args) {
		String resp = "20191219162515,0,537957971";
		String[] respArr = resp.split(",");
		if(respArr!=null && respArr.length == 3) {
			System.out.println(respArr[1]);
			System.out.println(respArr[2]);
		}
	}
}
