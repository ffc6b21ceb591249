/*
 * Processes template messages whose "body" is a JSON string. When the body has "content", a
 * template is registered: the text before the first "%#%" has its sign removed and is posted with
 * the name and a signId looked up from the shared sign reader, and the gateway's reply goes to
 * writerNotifySms with the local template id. Otherwise the body is an audit callback whose
 * details are reduced to one result. Errors, including a missing field or a failed parse, are
 * logged and drop the message.
 */
package cn.com.talrolor.sms.channel.http.template.liantong5g;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SMSChannelSignReadThread;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 联通5G模版提交及模版状态回执处理
 */
public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

	/**
	 * Static, so all instances share one sign reader, created on the first template submission
	 * with that instance's channelId.
	 */
	private static SMSChannelSignReadThread channelSignReadThread = null;

	public void parseMsg(String s) {
		
		try {
			logger.info("liantong5g SmsNotifyService msg:" + s);
			JSONObject json = JSONObject.parseObject(s);
			JSONObject report = JSONObject.parseObject(json.getString("body"));
			
			if(report.getString("content")!=null || report.getString("content")!=null) {
				
				/*
				 	{
					    "desc": "备案完成！",
					    "name": "合车位置",
					    "spid": "1229",
					    "content": "复制此消息，打开链接，查看合车位置%#%您已有%%车牌号%%正赶往\n%%地点%%，车牌号为：%%车牌号%%，请%%起点%%大门等候。-平台",
					    "channelid": "3",
					    "status": "1",
					    "example": "车牌号：，地点：，起点：",
					    "insert_time": "20220105152833",
					    "local_template": "610253"
				 	}
				 */
				
				if(channelSignReadThread==null) {
					channelSignReadThread = new SMSChannelSignReadThread(channelId);
				}
				
				String chId=report.getString("channelid");
				String content=report.getString("content");
				String desc=report.getString("desc");
				String example=report.getString("example");
				String spid=report.getString("spid");
				String local_template=report.getString("local_template");
				String name=report.getString("name");
				
				String send_url = param.getString("notifyUrl");
				String custAppId = param.getString("custAppId");
				String custPwd = param.getString("custPwd");
				String type = param.getString("type");
				
				// Rewrites "{$" to "${", so "{$name}" becomes "${name}" in the text sent.
				if(content.contains("{$")) {
					content = content.replace("{$", "${");
				}
				// Only contents[0], the text before the first "%#%", is submitted; text without
				// the marker is sent whole.
				String[] contents = content.split("%#%");
				
				String sign=ReplaceSignUtil.hasSign(content);
				String signId=channelSignReadThread.template.get(sign);
				
				// The headers are signed the same way as sends: an MD5 of the SHA-256 hex of
				// custAppId, custPwd, the timestamp and the nonce.
				String uuid = UUID.randomUUID().toString().replace("-", "");
				long t = System.currentTimeMillis();
				//2. hash算法为sha256得到32字节数据data
				String sha256Hex = DigestUtils.sha256Hex(custAppId+custPwd+t+uuid);
				//3. md5(data) 生成 16进制小写的字符串
				String token = MD5Util.getMD5(sha256Hex);
				
				JSONObject params = new JSONObject();
				Map<String, String> header = new HashMap<String,String>();
				header.put("custAppId", custAppId);//用户注册后分配的账号
		        header.put("timestamp", t+"");//时间戳
				header.put("nonce", uuid);//发送请求时由客户端生成的一串长度是32位的随机英文字符或数字
				header.put("signature", token);//签名
				header.put("version", "v1");//版本号
				
				String content1=contents[0];
				content1=content1.replace(sign, "");
				params.put("templateContent", content1);
				params.put("templateName", name);
				params.put("signId", signId);
				
				
				// type is sent only when it is configured and non-empty.
				if(!StringUtil.isNullOrEmpty(type)) {
					params.put("type", type);
				}
				
				String resp = HttpClientUtil.post(send_url, params, "utf-8", false, header);
				logger.info("param:"+params.toJSONString()+",header:"+JSONObject.toJSONString(header)+",resp："+resp+",url:"+send_url);

				JSONObject res = JSONObject.parseObject(resp);
				
				String desc_ = "material";
				String result="1";
				String time=null;
				
				// retCode 0 takes the gateway's templateId, a yyyyMMddHHmmss time and result "0";
				// any other code stores errorMsg in its place, with a null time and result "1".
				int retCode = res.getInteger("retCode");
				String MsgID;
				
				if(retCode==0) {
					
					MsgID = res.getString("templateId");
					Date d = new Date();
					time = fdt.format(d);
					result="0";
				}else {
					MsgID=res.getString("errorMsg");
				}
				
				//提交模版
				writerNotifySms(result, desc_, MsgID, time,local_template);
			}else {
				//状态回调：任一明细状态为0即视为审核通过
				String result="1";
				String templateId=report.getString("templateId");
				JSONArray details = report.getJSONArray("details");
				boolean flag=false;
				String desc="";
				// Stops at the first detail with status 0, so desc comes from that entry; with
				// none, desc is the last entry's description, and an empty list gives result "0"
				// with desc "".
				for(int i=0;i<details.size();i++) {
					JSONObject item = details.getJSONObject(i);
					int status = item.getInteger("status");
					desc=item.getString("description");
					String detailType=item.getString("type");
					if(status==0) {
						flag=true;
					}
					if(flag) {
						break;
					}
				}
				
				if(flag) {
					result="2";
				}else {
					result="0";
				}
				
				// Uses the four-argument overload without a local template id, with a yyyy-MM-dd
				// HH:mm:ss time.
				writerNotifySms(result, desc, templateId, fast2.format(new Date()));
			}
				
		} catch (Exception e) {
			logger.error("liantong5g SmsNotifyService error："+e.getMessage()+",msg:"+s,e);
		}
	}
}
