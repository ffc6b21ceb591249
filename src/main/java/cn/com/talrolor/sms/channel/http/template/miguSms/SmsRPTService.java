/*
 * Handles delivery-report messages. The outer JSON carries a "body" string that is parsed a second
 * time. Each entry's mobile is decrypted with AESUtil under the channel aesKey. If the body has a
 * fileName, entries come from "report" and are reported under that name; otherwise they come from
 * "mobiles" and are reported under batchNo. Status "000000" becomes "0" with DELIVRD, any other
 * status becomes "1" with the status as the description, and an error stops the rest of the
 * message after logging.
 */
package cn.com.talrolor.sms.channel.http.template.miguSms;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg) {
		try
		{
			logger.info("miguSms SmsRPTService:"+msg);
			JSONObject body = JSONObject.parseObject(msg);
			String body1=body.getString("body");
			JSONObject jsonObject=JSONObject.parseObject(body1);
			if(jsonObject==null) {
				return;
			}
			String aesKey = param.getString("aesKey");
			String fileName = jsonObject.getString("fileName");
			if(!StringUtil.isNullOrEmpty(fileName)){
				JSONArray report=jsonObject.getJSONArray("report");
				if(report==null) {
					return;
				}
				for(int i=0;i<report.size();i++)
				{
					JSONObject item=report.getJSONObject(i);
					String mdn =item.getString("mobile");
					// AESUtil.decrypt returns null when decryption fails, and the report is then
					// written with a null number.
					mdn = AESUtil.decrypt(mdn, aesKey, "AES/GCM/NoPadding");
					String status =item.getString("status");
					String result;
					String desc;
					if("000000".equals(status))
					{
						result="0";
						desc="DELIVRD";
					}
					else
					{
						result="1";
						desc=status;
					}
					// The report time is when the message was processed, since no time is taken
					// from the message.
					writerReport(result,desc,fileName,mdn,fdt.format(new Date()));
				}
			}else{
				JSONArray mobiles=jsonObject.getJSONArray("mobiles");
				String batchNo = jsonObject.getString("batchNo");
				if(mobiles==null)
				{
					return;
				}
				for(int i=0;i<mobiles.size();i++)
				{
					JSONObject item=mobiles.getJSONObject(i);
					String mdn =item.getString("mobile");
					mdn = AESUtil.decrypt(mdn, aesKey, "AES/GCM/NoPadding");
					String status =item.getString("status");
					String result;
					String desc;
					if("000000".equals(status))
					{
						result="0";
						desc="DELIVRD";
					}
					else
					{
						result="1";
						desc=status;
					}
					writerReport(result,desc,batchNo,mdn,fdt.format(new Date()));
				}
			}

		}
		catch (Exception e)
		{
			logger.error(msg+"_"+e.getMessage(),e);

		}

		return;
	}
	/**
	 * Uses a different scheme from AESUtil: AES/ECB/PKCS5Padding with Base64 input. The key
	 * string's bytes are taken in the platform default charset, so they must come to 16, 24 or 32
	 * bytes. Exceptions reach the caller.
	 */
	public static String decrypt(String cipherText, String aesKey) throws Exception {
		// 构造AES密钥
		SecretKeySpec keySpec = new SecretKeySpec(aesKey.getBytes(), "AES");

		// 创建AES解密器
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec);

		// Base64解码密文
		byte[] decoded = Base64.getDecoder().decode(cipherText);

		// 解密文本
		byte[] decrypted = cipher.doFinal(decoded);

		// 将解密的字节转换成字符串
		return new String(decrypted, "UTF-8");
	}
}
