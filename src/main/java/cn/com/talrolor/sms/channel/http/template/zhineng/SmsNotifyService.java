/*
 * Handles two kinds of callback. When the parsed body has content, it uploads a template as a
 * multipart POST to /api/template_file, sending a name, the channel token and one media file, with
 * a login first if no token exists. It then records the returned template_sn through writerNotify
 * together with local_template. Any other non-empty body is an audit report, and its CheckState is
 * mapped to a result code. replaceAllVar and getAllVars rewrite {$name} placeholders as numbered
 * variables, using the shared varIndex counter.
 */
package cn.com.talrolor.sms.channel.http.template.zhineng;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends  LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	// Channels whose token refresh thread has been started.
	private static final Set<String> tokenThreads = ConcurrentHashMap.newKeySet();
	private static FastDateFormat fdt=FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd=FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Media is read from attached_path/media/<spid>/<name>. The base path is built once, when the
	 * class loads.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "media" + File.separator;
	 /**
	  * Counter used by both placeholder methods. Each method sets it back to 1 before returning,
	  * so numbering starts again for every text.
	  */
	 Integer varIndex=1;
	    /****
	     *
	     {"subject":"iiiii","mmsbody":"[{\"type\": \"text\",\"body\": \"hello! 内容\"},{\"type\": \"media\",\"body\": \"1622547371048_kbIWa5Gl.jpeg\"}]","local_template":"1"}

	     {
     "MsgID": "202105311950079101778",
     "Reason": "审核通过",
     "CheckState": "0",
     "Date": "20210531195049"
     }
	     ******/
	    public void parseMsg(String msg){
	        String info = null;
	        try {
	            logger.info("msg:" + msg);
	            JSONObject body = JSONObject.parseObject(msg);
	            // The report is nested as a JSON string in "body". If body is missing, report is
	            // null, the next line throws, and the catch logs the message.
	            JSONObject report=JSONObject.parseObject(body.getString("body"));
	            String sendurl = param.getString("sendurl");
	            if (report.getString("content")!=null&&report.getString("content")!=null) {
	                String channelId = report.getString("channelid");
	                if(null==GetToken.tokens.get(channelId)||"".equals(GetToken.tokens.get(channelId))) {
	                	try {
	                		String accessKeyId=param.getString("accessKeyId");
	                		String accessKeySecret=param.getString("accessKeySecret");
	                		String  send_url = param.getString("sendurl") + "/api/token";//发送web地址
	                		GetToken getToken = new GetToken(accessKeyId, accessKeySecret, send_url, channelId);
	                		getToken.login();
	                		if (tokenThreads.add(channelId)) getToken.start();
	                	}catch (Exception e) {
	        				e.printStackTrace();
	        			}
	                }
	                HttpClient httpclient = new HttpClient();
	                sendurl = sendurl + "/api/template_file";
	                PostMethod post = new PostMethod(sendurl);
	                post.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET,"UTF-8");
	                String content=report.getString("content");
	                String spid=report.getString("spid");
					String local_template=report.getString("local_template");
	                JSONObject contents = JSONObject.parseObject(content);
	                String Subject = contents.getString("subject");


	                String mmsContent  = contents.getString("mmsbody");
	                JSONArray jsonContent = JSONArray.parseArray(mmsContent);

	                // The slots are fixed: 0 holds the name, 1 the token and 2 the media file.
	                // When the body lists several media items, each one overwrites slot 2, so only
	                // the last is sent.
	                Part[] part = new Part[3];

	                for (int i = 0; i < jsonContent.size(); i++) {
	                        JSONObject contentA = jsonContent.getJSONObject(i);

	                        if ("media".equals(contentA.getString("type"))) {

	                            // A name that resolves outside the media folder, for example
	                            // through "..", throws. That ends this message in the catch
	                            // without any upload.
	                            File send_file = resolveMediaFile(spid, contentA.getString("body"));
	                            part[2] = new FilePart("voicefile",send_file);

	                        }

	                    }

	                // The token is read after the possible login above, so a token obtained during
	                // this call is the one sent.
	                String token=GetToken.tokens.get(channelId);
	                part[0]=new StringPart("name",Subject,"UTF-8");
	                part[1]=new StringPart("token",token,"UTF-8");
	                MultipartRequestEntity mrp=new MultipartRequestEntity(part,post.getParams());
	                post.setRequestEntity(mrp);
	                httpclient.executeMethod(post);
	                info=new String(post.getResponseBody(),"UTF-8");
	                logger.info("响应：" + info);
	                JSONObject res = JSONObject.parseObject(info);
					String ResMsg  = res.getString("msg");

					String desc="material";
					String result="1";
					String MsgID;
					String time =null;
					// On code "0" the id is template_sn and the time is now in yyyyMMddHHmmss
					// form. Otherwise the server's msg text is passed in the id position and the
					// time stays null.
					if("0".equals(res.getString("code"))) {
						JSONObject data = res.getJSONObject("data");
						 MsgID = data.getString("template_sn");

						Date d = new Date();
						time = fdt.format(d);
						result = "0";
					}else {

						MsgID = ResMsg;


					}

					writerNotify(result,desc, MsgID,time,local_template);

	            }else
	            if(report.size()>0) {
	                String reportTime=report.getString("Date");
	                String MsgID=report.getString("MsgID");
	                String CheckState=report.getString("CheckState");
	                String Reason=report.getString("Reason");
	                String new_reportTime=fdt.format(new Date());
	                // The Date field is accepted in either pattern and always written back as
	                // yyyyMMddHHmmss. When it is absent or empty, the current time is used.
	                if(reportTime!=null&&!"".equals(reportTime)) {
	                    Date d=DateUtils.parseDate(reportTime,new String[] {"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
	                    new_reportTime=fdt.format(d);
	                }
	                String desc=Reason;
	                String result="1";
	                // CheckState "10" maps to "2" and "0" maps to "0"; every other value,
	                // including null, maps to "1".
	                if("10".equals(CheckState)) {
	                    result="2";
	                }else if("0".equals(CheckState)) {
	                    result="0";
	                }else {
	                    result="1";
	                }
					writerNotify(result,desc, MsgID,new_reportTime);
	            }
	        }
	        catch (Exception e) {
	            logger.error(msg + "_" + e.getMessage(), e);
	        }
	    }
	    


	    /**
	     * Both paths are made canonical before the check, which resolves ".." and symbolic links.
	     * Path.startsWith compares whole name elements, so a sibling folder such as "media2" does
	     * not count as inside "media".
	     */
	    private static File resolveMediaFile(String spid, String name) throws IOException {
	        File send_file = new File(file_video + spid + "/" + name);
	        File base = new File(file_video).getCanonicalFile();
	        if (!send_file.getCanonicalFile().toPath().startsWith(base.toPath())) {
	            throw new IOException("media file outside media folder: " + spid + "/" + name);
	        }
	        return send_file;
	    }

	    /***
	     * 把文本中的{$xxx}依次替换为$v1$、$v2$...
	     * @param tempContent
	     * @return
	     */

	    public String replaceAllVar(String tempContent) {
	        // A "{" directly followed by "$" opens a placeholder, and i++ skips the "$". One $vN$
	        // is written per placeholder, and everything up to and including "}" is dropped. For
	        // example, "a{$x}b{$y}" becomes "a$v1$b$v2$". A "{" without "$" is copied as it is. An
	        // unclosed "{$" drops the rest of the text after its variable.
	        String temp="";
	        boolean falg=false;
	        boolean isAdd=true;
	        if(null!=tempContent&&!"".equals(tempContent)) {
	            char[] chars = tempContent.toCharArray();
	            for(int i=0;i<chars.length;i++) {
	                if(chars[i]=='{'&&i+1<chars.length&&chars[i+1]=='$') {
	                    falg=true;
	                    i++;
	                }
	                if(falg) {
	                    if(isAdd) {
	                        temp+="$v"+(varIndex)+"$";
	                        isAdd=false;
	                        varIndex++;
	                    }
	                }else {
	                    temp+=chars[i];
	                }
	                if(chars[i]=='}') {
	                    falg=false;
	                    isAdd=true;
	                    continue;
	                }
	            }
	        }
	        varIndex=1;
	        return temp;
	    }
	    
	    /**
	     * Uses the same scan as replaceAllVar but returns only the variable names, so "a{$x}b{$y}"
	     * gives "v1,v2". The trailing comma is removed, and null or empty input gives "".
	     */
	    public String getAllVars(String tempContent) {
	        String temp="";
	        boolean falg=false;
	        boolean isAdd=true;
	        if(null!=tempContent&&!"".equals(tempContent)) {
	            char[] chars = tempContent.toCharArray();
	            for(int i=0;i<chars.length;i++) {
	                if(chars[i]=='{'&&i+1<chars.length&&chars[i+1]=='$') {
	                    falg=true;
	                    i++;
	                }
	                if(falg) {
	                    if(isAdd) {
	                        temp+="v"+(varIndex)+",";
	                        isAdd=false;
	                        varIndex++;
	                    }
	                }
	                if(chars[i]=='}') {
	                    falg=false;
	                    isAdd=true;
	                    continue;
	                }
	            }
	        }
	        if(temp.endsWith(","))
	            temp=temp.substring(0,temp.length()-1);
	        varIndex=1;
	        return temp;
	    }

}
