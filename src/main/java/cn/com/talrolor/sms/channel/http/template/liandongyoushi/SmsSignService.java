/*
 * Handles two kinds of message whose "body" is a JSON string. When the body carries "content", a
 * sign is submitted to the gateway's addSign endpoint with a supporting image read from the local
 * sign directory, and the outcome is recorded via writerCrateSign. Otherwise the body is an audit
 * callback, whose per-operator statuses are reduced to one result for writerCheckSign. The gateway
 * URL and credentials come from the inherited param configuration. Any exception, including a
 * rejected file path, is logged and ends processing without writing a record.
 */
package cn.com.talrolor.sms.channel.http.template.liandongyoushi;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.SHA256Util;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 联动优势  签名提交及签名审核状态回执处理
 */
public class SmsSignService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsSignService.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");  

    /**
     * Base attachment directory from configuration, with a trailing separator; signature images
     * live under its mmsSign subdirectory, in one folder per spid.
     */
    private static String file = SystemMessage.getString("attached_path")+File.separator;
    private static String file_sign = file+"mmsSign"+File.separator;
	
	
	public void parseMsg(String sms) {
		try {
			logger.info("联动优势签名msg:"+sms);
			JSONObject smsObj = JSONObject.parseObject(sms);
			String bodyStr=smsObj.getString("body");
			JSONObject report = JSONObject.parseObject(bodyStr);
			if(report.getString("content")!=null) {//签名内容
				
				String sendurl=param.getString("sendurl");
				sendurl=sendurl+"/openApi/addSign";
				String content = report.getString("content");
				
				String spid = report.getString("spid");
				String sign = report.getString("sign");
				// Strips the full-width brackets, so "【Demo】" is submitted as "Demo".
				sign=sign.replace("【", "");
				sign=sign.replace("】", "");
				String extNum = report.getString("extNum")==null?"":report.getString("extNum");
				String local_signid = report.getString("local_signid");

				JSONObject contents = JSONObject.parseObject(content);
				String mmsContent = contents.getString("signBody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				String filename = "";
		        String fileExt = "";
		        String fileData = "";
		        // Each entry overwrites filename, fileExt and fileData, so only the last image in
		        // signBody is sent; an empty array leaves all three empty.
		        for(int i=0;i<jsonContent.size();i++) {
		        	JSONObject contentA = jsonContent.getJSONObject(i);
			        filename = contentA.getString("body");
			        fileExt = getFileExtension(filename);
			        String pathname=file_sign+spid+"/"+filename;
			        logger.info("彩信签名文件路径:"+pathname);
			        // Runs before the file is read, so a name such as "../x.png" that resolves
			        // outside the sign directory aborts the submission.
			        checkInSignDir(pathname);
			        fileData = ImageBase64Util.encodeImage(pathname);
		        }
		        
				String acctId=param.getString("acctId");
				String apiKey=param.getString("apiKey");
				String secretKey=param.getString("secretKey");
				String receiptUrl=param.getString("receiptUrl");

				long t=System.currentTimeMillis();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("timestamp", t);
				jsonObject.put("acctId", acctId);

				// The token is the SHA-256 of apiKey, the JSON text of the timestamp/acctId object
				// and secretKey, concatenated in that order; the same timestamp t is also placed
				// in the request body.
				String token= SHA256Util.getSHA256(apiKey+jsonObject+secretKey);
				Map<String, String> header = new HashMap<String,String>();
				header.put("content-type", "application/json; charset=utf-8");
				header.put("token", token);
				header.put("apiKey", apiKey);

				JSONObject param_json = new JSONObject();
				param_json.put("acctId", acctId);
				// Uses the platform default charset for the sign bytes before Base64 encoding.
				String base64Sign = Base64.getEncoder().encodeToString(sign.getBytes());
				param_json.put("sign", base64Sign);
				param_json.put("loa", fileData);
				param_json.put("loaType", fileExt);
				param_json.put("timestamp", t);
				param_json.put("receiptUrl", receiptUrl);
				
				long st=System.currentTimeMillis();
				String resp = HttpClientUtil.post(sendurl, param_json, "utf-8", false, header);
				long et=System.currentTimeMillis();
				logger.info("sendurl:"+sendurl+"，param:"+param_json+",resp："+resp+",t:"+(et-st)+"ms");
				if(!StringUtil.isNullOrEmpty(resp)) {
					JSONObject res = JSONObject.parseObject(resp);
					String ResMsg = res.getString("message");//异常原因
					String code = res.getString("code");
					String signId = "";
					String result="fail";
					// Only code "200" counts as success; on any other code the gateway message is
					// stored in the signId slot, so the failure reason is kept.
					if("200".equals(code)) {
						JSONObject data = res.getJSONObject("data");
						signId = data.getString("signId");//创建成功后返回的签名ID
						result="success";
					}else {
						signId = ResMsg;
					}

					Date d1 = new Date();
					String time = fast2.format(d1);
					writerCrateSign(result, signId, time, local_signid);
				}else {
					writerCrateSign("fail", "resp null", fast2.format(new Date()), local_signid);
				}
				
			}else {
				String result="1";
				String gwSignId = report.getString("gwSignId");//建立签名时网关下发的全局唯一ID #平台生成的该参数，通知客户使用。
				JSONArray auditStatus = report.getJSONArray("auditStatus");//审核状态
				String reasonMsg="";
				String lt_statut="";
				String lt_reason="";
				String dx_statut="";
				String dx_reason="";
				String yd_statut="";
				String yd_reason="";
				// Later entries for the same operator overwrite earlier ones, and operator names
				// other than the three listed are ignored.
				for(int i=0;i<auditStatus.size();i++) {
					JSONObject item = auditStatus.getJSONObject(i);
					String status = item.getString("status");
					String reason = item.getString("reason");
					String operator = item.getString("operator");
					if("mobile".equalsIgnoreCase(operator)) {
						yd_statut=status;
						yd_reason=reason;
					}else if("unicom".equalsIgnoreCase(operator)){
						lt_statut=status;
						lt_reason=reason;
					}else if("telecom".equalsIgnoreCase(operator)){
						dx_statut=status;
						dx_reason=reason;
					}	
				}
				
				/*
				 	审核状态  0=未审核，1=审核成功，2=审核失败
				 * */
				String notifyTime = formatter.format(new Date());
				// Only the mobile operator's status decides the result: 1 gives "2", 2 gives "0"
				// with its reason. Status 0 or no mobile entry leaves "1" with an empty reason.
				if("1".equals(yd_statut)) {
					result="2";
					reasonMsg="成功";
				}else if("2".equals(yd_statut)){
					result="0";
					reasonMsg=yd_reason;
				}else if("0".equals(yd_statut)) {
				}			
				
				//回执审核结果
				writerCheckSign(result, reasonMsg, gwSignId, notifyTime);
			}
		} catch (Exception e) {
			logger.error("报错"+ sms + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * Resolves both paths canonically, which removes ".." and follows links, and compares them by
	 * path components, so a sibling such as mmsSign2 is not treated as inside mmsSign; the
	 * directory itself is also rejected.
	 */
	private void checkInSignDir(String pathname) throws IOException {
		File base = new File(file_sign).getCanonicalFile();
		File target = new File(pathname).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
			throw new IllegalArgumentException("sign file not under sign directory: " + pathname);
		}
	}

	/**
	 * Returns the text after the last dot: "a.b.png" gives "png", "name." gives "", and a null
	 * name or one without a dot gives "".
	 */
	private String getFileExtension(String fileName) {
		if (fileName != null && fileName.lastIndexOf(".") != -1) {
			return fileName.substring(fileName.lastIndexOf(".") + 1);
		}
		return "";
	}

}
