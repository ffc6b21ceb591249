/*
 * Builds and posts one multimedia send request per SendRequest as a form body, then records the
 * outcome. sendSms applies the configured speed setting and calls sendSmsJson. sendSmsJson builds
 * the parameters with createRequestmap, posts them, and passes the reply to processResponse.
 * processResponse writes one submit record through writerSubmit and returns "0" for success or "1"
 * otherwise. The send URL, speed, uid and password come from the param settings object.
 */
package cn.com.talrolor.sms.channel.http.template.shujuniuMms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 彩信
 */
public class SmsConnection extends AbstractBaseConnection
{
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) 
	{
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		// A missing or non-positive speed skips controlSpeed and only calls getSpeed with the same
		// settings.
		if(speed!=null&&speed>0){
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}
	
	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest,String charset) 
	{
		// Stays "1" when the number is null or empty; then nothing is posted and no submit record
		// is written.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();	
		// Parameters are built before the number check. With a null number, createRequestmap fails
		// inside its own catch and returns an empty map, and the check below then skips the post.
		Map<String, String> param_map =createRequestmap(sendRequest);
		if(!"".equals(mdn) && mdn!=null && param_map!=null)
	    {
			// If the post throws, resp stays "1" and processResponse still runs, so a transport
			// failure still produces a failure record with the conn:fail description.
			String resp = "1";
			try 
			{
				resp = HttpClientUtil.post(send_url, param_map, charset);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":" + "param:" + param_map + ",resp:" + resp + " (" + duration + "ms)");
			}
			catch (Exception e) 
			{
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":" + "param:" + param_map + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			try
			{
				result = processResponse(sendRequest,resp);
			}
			catch (Exception e)
			{
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":"  + "param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}	
	    }
	    return result;
	}
	
	/**
	 * 构造http请求参数
	 **/
	public JSONObject createRequest(SendRequest sendRequest)
	{
		JSONObject param_map = new JSONObject();
		try
    	{
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			// Only one trailing comma is removed, e.g. "111,222," becomes "111,222".
			if(mdn.endsWith(","))
			{
				mdn = mdn.substring(0,  mdn.lastIndexOf(","));
			}
			String uid = param.getString("uid");
    		String password = param.getString("password");
    		// The same tm string is sent as Time and appended to the password before hashing, so
    		// Pwd and Time always come from one call.
    		String tm = fdt.format(new Date());
    		param_map.put("Uid", uid);
    		param_map.put("Pwd", MD5Util.getMD5(password + tm));
    		// Mid below is everything after the first 】. With no 】, indexOf gives -1 and the whole
    		// content is used.
    		param_map.put("Phones", mdn);
    		//彩信
    		param_map.put("Mid", content.substring(content.indexOf("】")+1,content.length()));
    		param_map.put("Time", tm);
    		param_map.put("METHOD", "SendMessage");
    	}
    	catch (Exception e)
    	{
    		// Any failure here, including a null number or content, is only logged, and the keys
    		// already put are returned.
    		log.error("md5 password fail_" + e.getMessage(), e);
    	}
		return param_map;
	}
	
	/**
	 * 构造http请求参数
	 **/
	public Map<String,String> createRequestmap(SendRequest sendRequest)
	{
		Map<String,String> param_map = new HashMap<String,String>();
		try
    	{
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			if(mdn.endsWith(","))
			{
				mdn = mdn.substring(0,  mdn.lastIndexOf(","));
			}
			String uid = param.getString("uid");
    		String password = param.getString("password");
    		String tm = fdt.format(new Date());
    		//【示例应用】a4a95751dbe5c77-abcd+C8cnWg&efgh+C8cnWg
    		content  = content.substring(content.indexOf("】")+1,content.length());
    		// Example: "【Sig】M1-k1+v1&k2+v2" leaves "M1-k1+v1&k2+v2", so Mid is "M1" and Content
    		// is the string {"k1":"v1","k2":"v2"}. Content lacking any of "-", "&" or "+", even a
    		// single pair such as "M1-k1+v1", is sent whole as Mid.
    		if(content.contains("-")&&content.contains("&")&&content.contains("+")){
        		String Mid = content.substring(0,content.indexOf("-"));
        		//参数内容
        		String paramContent = content.substring(content.indexOf("-")+1,content.length());
        		
        		JSONObject parCon = new JSONObject();
        		String[]parmKeys = paramContent.split("&");
        		for(int i=0;i<parmKeys.length;i++)
        		{
        			String parmValue = parmKeys[i];
        			// Splits on a literal plus through the class [+]. A pair without "+" leaves
        			// one element, so parmValues[1] throws, and the map comes back without Mid,
        			// Content or credentials.
        			String[]parmValues = parmValue.split("[+]");
        			parCon.put(parmValues[0], parmValues[1]);
        		}
        		param_map.put("Mid", Mid);
        		param_map.put("Content", parCon.toJSONString());
    		}else{
    			param_map.put("Mid", content);
    		}
    		param_map.put("Uid", uid);
    		param_map.put("Pwd", MD5Util.getMD5(password + tm));
    		param_map.put("Phones", mdn);
    		param_map.put("Time", tm);
    		param_map.put("METHOD", "SendMessage");
    	}
    	catch (Exception e)
    	{
    		log.error("md5 password fail_" + e.getMessage(), e);
    	}
		return param_map;
	}
	
	/**
	 * 处理响应结果
	 **/
	public String processResponse(SendRequest sendRequest, String resp) 
	{
		// These defaults describe a failure with no usable reply. Only ResCode D0012 changes the
		// result to "0" and takes TransID as the message id; any other code records ResMsg.
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try
		{
			if(resp!=null)
			{	
				JSONObject respJson = JSONObject.parseObject(resp);
				if(respJson.containsKey("ResCode"))
				{
					if("D0012".equals(respJson.getString("ResCode")))
					{
						result = "0";
						smsId = respJson.getString("TransID");
					}
					else
					{
						desc = respJson.getString("ResMsg");
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		finally
		{
			// Runs even when parsing throws, so each call records one submit outcome with whatever
			// values were set before the failure.
			this.writerSubmit(sendRequest, result, desc, smsId,false);
		}
		return result;
	}
	
	//a4a95751dbe5c77-abcd+C8cnWg&efgh+C8cnWg
	public static void main(String []args){
		// Prints everything before the first "-", the bracketed prefix included, because unlike
		// createRequestmap it does not cut at 】 first.
		String content  = "【示例应用】a4a95751dbe5c77-abcd+C8cnWg&efgh+C8cnWg";
		String Mid = content.substring(0,content.indexOf("-"));
		System.out.println(Mid);
	}
}
