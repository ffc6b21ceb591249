/*
 * Handles notify callbacks whose "body" field holds a JSON payload. A message containing "content"
 * is a material submission. Its mmsbody parts become text, video and image entries, with media
 * read from the attached_path folders and Base64-encoded. The entries are posted, signed, to the
 * gateway's createTemplate endpoint, and writerNotify records the returned template id or error.
 * Any other message is a template review report, whose status list is reduced to one result and
 * recorded. replaceAllVar rewrites {$vN} placeholders in text as #p_N#. materialPath rejects media
 * paths that resolve outside their base folder.
 */
package cn.com.talrolor.sms.channel.http.template.mmsVmsV2;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务定制的Notity接收处理类
 * 
 */
public class SmsNotifyService extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss"); 
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	/**
	 * Media files are looked up as base/video/<spid>/<name> or base/image/<spid>/<name> under this
	 * attached_path folder.
	 */
	private static String file = SystemMessage.getString("attached_path")+File.separator;
	

	private static String file_video = file+"video"+File.separator;
	private static String file_image = file+"image"+File.separator;
	
    
	public void parseMsg(String msg) {
		try {
				logger.info("msg:"+msg);
			
				String url = param.getString("sendurl")+"/mms/createTemplate";
				String userCode = param.getString("userCode");
				String passWord = param.getString("passWord");
				
				String operator = param.getString("operator");
				JSONObject body = JSONObject.parseObject(msg);
				
				// Routing needs a non-null body and the substring "content" anywhere in the raw
				// message; all other messages fall to the report branch.
				if(body.getString("body") != null  && body.getString("body") != null && msg.contains("content")) {
					String time = fdt.format(new Date());
					String pwd = MD5Util.getMD5(userCode+passWord+time);
					
					JSONObject report = JSONObject.parseObject(body.getString("body"));
					@SuppressWarnings("unused")
					String channelId = report.getString("channelid");
					String content = report.getString("content"); 
					
					String id = report.getString("spid");
					String local_template = report.getString("local_template");
					
					JSONObject contents = JSONObject.parseObject(content);
					
					String subject = contents.getString("subject");
					String mmsContent = contents.getString("mmsbody");
					JSONArray jsonContent = JSONArray.parseArray(mmsContent);
					
					JSONObject param_map = new JSONObject();
					JSONArray mmsbody = new JSONArray();
					JSONObject ContentFile = new JSONObject();
					String signtxt = null;
					String filename = null;
					String send_file = null;
					
					// index is the part's 1-based position in the source array. Parts of other
					// types are skipped but still use up a position, so types txt, audio, image
					// give indexes 1 and 3.
					for(int i=0;i<jsonContent.size();i++) {
						JSONObject contentA = jsonContent.getJSONObject(i);
						//文本
						if("txt".equals(contentA.getString("type"))) {
							String txtContent = contentA.getString("body");
							
							// The sign comes from the first text part for which ReplaceSignUtil
							// finds one. It is then stripped from that part and from every later
							// text part.
							if(signtxt==null||"".equals(signtxt)) {
								signtxt = ReplaceSignUtil.hasSign(contentA.getString("body"));
							}
							
							if(StringUtils.isNotBlank(signtxt)) {
								txtContent = txtContent.replace(signtxt,"");
							}	
							
							if(txtContent.contains("{$v")) {
								txtContent = replaceAllVar(txtContent);
							}
							
							ContentFile = new JSONObject();
							ContentFile.put("index", i+1);
							ContentFile.put("name", "txt");
							ContentFile.put("content", txtContent);
							
							mmsbody.add(ContentFile);
						}else
							//视频
							if("video".equals(contentA.getString("type"))) {	
							ContentFile = new JSONObject();
							filename = contentA.getString("body");
							// The part's body is the file name. It is sent as the name, and the
							// file's Base64 text is sent as the content.
							send_file = ImageBase64Util.encodeImage(materialPath(file_video, id, filename));
							
							ContentFile.put("index", i+1);
							ContentFile.put("name", filename);
							ContentFile.put("content", send_file);
							mmsbody.add(ContentFile);
						}else
							//图片
							if("image".equals(contentA.getString("type"))) {	
							ContentFile = new JSONObject();
							filename = contentA.getString("body");
							send_file = ImageBase64Util.encodeImage(materialPath(file_image, id, filename));
							
							ContentFile.put("index", i+1);
							ContentFile.put("name", filename);
							ContentFile.put("content", send_file);
							mmsbody.add(ContentFile);
						}
					}
					
					param_map.put("userCode", userCode);
					param_map.put("passWord", pwd);
					param_map.put("time", time);
					param_map.put("title", subject);
					// A missing sign becomes an empty string, and the 【 】 brackets are dropped, so
					// 【X】 is sent as X.
					param_map.put("smsSign", StringUtils.defaultString(signtxt).replaceAll("\\【|\\】", ""));
					// Each digit present in operator adds its carrier key with value 3: "13" adds
					// cu and ct. A null operator throws and is logged by the outer catch.
					if(operator.contains("1")) {
						param_map.put("cu", 3);
					}
					if(operator.contains("2")) {
						param_map.put("cm", 3);
					}
					if(operator.contains("3")) {
						param_map.put("ct", 3);
					}
					param_map.put("contents", mmsbody);
					
					String resp = HttpClientUtil.post(url, param_map,"utf-8");
					logger.info("param_map:"+param_map+"响应："+resp+",url:"+url);
					JSONObject res = JSONObject.parseObject(resp);
				
					String ResMsg = res.getString("msg");

					String desc = "material";
					String result ="1";
					String MsgID = "";
					String notifyTime=fast2.format(new Date());
					// Resolution code "0" records result "0" with the new templateId. Otherwise
					// result "1" is recorded with the gateway's msg in the id slot. The
					// description is always "material", and local_template is passed along.
					if("0".equals(res.getString("resCode"))) {
						MsgID = res.getString("templateId");
						result = "0";
					}else {
						MsgID = ResMsg;
					}
					writerNotify(result,desc,MsgID,notifyTime,local_template);
				}else {
					//状态报告
					JSONObject reportb = JSONObject.parseObject(msg);			
					JSONObject bodys = JSONObject.parseObject(reportb.getString("body"));
					String MsgID = bodys.getString("templateId");
					
					// State "1" gives result "2" and stops the loop. State "2" gives "1", and
					// anything else gives "0". A "1" anywhere decides the outcome; otherwise the
					// last entry's state decides it. States [2,0] give "0", and [2,1,2] give "2".
					// desc is the msg of the last entry examined.
					JSONArray reports = JSONArray.parseArray(bodys.getString("status"));
					String result ="0";
					String desc="";
					// An empty status list records nothing.
					if(reports.size()>0) {
						String new_reportTime=fdt.format(new Date());
						for(int i=0;i<reports.size();i++) {
							JSONObject report = reports.getJSONObject(i);
							
							String CheckState = report.getString("state");
							desc = report.getString("msg");

							if("1".equals(CheckState)){
								result = "2";//不通过
								break;
							}else if("2".equals(CheckState)){
								result = "1";//通过
							}else{
								result = "0";//待提交
							}
						}
						
						writerNotify(result,desc,MsgID,new_reportTime);
					}
				}
			
		} catch (Exception e) {
			logger.error("报错"+msg+"_"+e.getMessage(),e);
		}

	}
	
	/**
	 * Both paths are made canonical before comparing, so an id or filename containing ".." that
	 * escapes base throws IllegalArgumentException. parseMsg logs it, and the template is not
	 * posted. The path returned is the uncanonicalized one.
	 */
	private static String materialPath(String base, String id, String filename) throws IOException {
		String path = base + id + "/" + filename;
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IllegalArgumentException("invalid material path: " + id + "/" + filename);
		}
		return path;
	}
	
	//将内容中的{$vN}变量替换为#p_N#
	public static String replaceAllVar(String tempContent){   
		String temp="";
		//是否处于变量{$...}之中
		boolean falg=false;
		boolean isAdd=true;
		if(null==tempContent||"".equals(tempContent))
			return temp;
		
		char tempChar[]=tempContent.toCharArray();
		// Characters outside a variable are copied. "{$" starts a variable and skips the '$'. The
		// first character inside the variable writes "#p_", the digits after "{$v" and "#", and
		// the rest up to '}' is dropped. "a{$v12}b" becomes "a#p_12#b"; null or empty input
		// returns "".
		for(int i=0;i<tempChar.length;i++){
			if( tempChar[i]=='{'&& tempChar[i+1]=='$'){
				falg=true;
				i++;
			}
			//删除字符
			if(falg){
				if(isAdd){	//每个变量只输出一次替换后的内容
					temp+="#p_";
					for(int j=i+2;j<tempChar.length&&Character.isDigit(tempChar[j]);j++){
						temp+=tempChar[j];
					}
					temp+="#";
					isAdd=false;
				}
			}
			//不删除
			else{
				temp+=tempChar[i];	
			}
			//遇到}结束当前变量
			if(tempChar[i]=='}'){
				falg=false;	//结束判断
				isAdd=true;
			}
			
		}
	
		return temp;
	}

}
