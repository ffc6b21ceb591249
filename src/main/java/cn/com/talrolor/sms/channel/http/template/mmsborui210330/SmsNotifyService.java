/*
 * Handles template notifications. parseMsg unwraps the JSON "body". When the body carries
 * "content", it is treated as a template to register: a multimedia request is built from it,
 * signed, posted to addTempUrl, and the returned modeId is recorded through writerNotify.
 * Otherwise the body is a review-status callback whose status is mapped to a result code. The path
 * fields are resolved from SystemMessage once, when the class loads.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210330;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1、发送：
 * 提交：code返回码，呆报备后端相应mms表
 * 回执：按modeId匹配，
 */
public class SmsNotifyService extends LogParser {
	
	Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	/**
	 * FastDateFormat is thread-safe, so a single instance serves every call.
	 */
	private final FastDateFormat yyyyMMddHHmmssData = FastDateFormat.getInstance("yyyyMMddHHmmss");
	// 附件的路径
	private static String file = SystemMessage.getString("attached_path")+File.separator;
	// 服务地址
	private static String resourceIp = SystemMessage.getString("resourceIp");
	// 下边是视频，图片，音频存放的文件路径
	private static String file_video = file + "video" + File.separator;
	/**
	 * With attached_path "/data" on a "/"-separator system this is "/data/image/".
	 */
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;

    @Override
    public void parseMsg(String message) {
        long currentTimeMillis = System.currentTimeMillis();
		JSONObject response = JSONObject.parseObject(message);
    	// The message wraps its payload as a JSON string under "body", so it is parsed twice.
    	String body = response.getString("body");
		JSONObject jBody = JSONObject.parseObject(body);
		//是否为本地的模版发送
		String localTemplate = jBody.getString("local_template");
		String spid = jBody.getString("spid");
		String data = jBody.getString("content");
		
		// Non-empty content selects template registration; otherwise processRecvTemplateNotify
		// re-parses the same body string as a review callback.
		if(data != null && data.length() > 0 ) {
			// local_template： 本地模版的时候不为空
			processSendTemplateNotify(data, spid,localTemplate);
		} else {
        	logger.info("调用 >> 处理接收审核模版通知");
			processRecvTemplateNotify(body);
		}
		long time = System.currentTimeMillis() - currentTimeMillis;
		logger.info("SmsNotifyService处理完成,花费时间:{}ms",time);
    }
    
    /**
     * 处理发送模版通知 mms 在线模版
     */
	private void processSendTemplateNotify(String data,String spid,String localTemplate) {
		JSONObject dataObj = JSONObject.parseObject(data);
		JSONArray mmsbody = dataObj.getJSONArray("mmsbody");

    	JSONObject requestParamsMap = new JSONObject();
        String appId = this.param.getString("appId");
        String appKey = this.param.getString("appKey");
        String name = dataObj.getString("subject");
        // Whole seconds since the epoch as text: 12345 ms gives "12".
        String timestamp = String.valueOf( System.currentTimeMillis() / 1000L);
        
//        Msg Subject
        requestParamsMap.put("appId", appId);
        requestParamsMap.put("title", name);
        // subject fills both title and name, and appears twice in the sign below.
        requestParamsMap.put("name", name);
        
//        content
        JSONArray content = new JSONArray(); 
		// Only four types produce entries: "txt" sends its body as literal text, while "video",
		// "image" and "media" become <resourceIp>/sms-admin/attached/<dir>/<spid>/<filename>, with
		// "media" labelled "audio". Any other type is dropped.
		for(Object o : mmsbody) {
			JSONObject jBody = (JSONObject) o;
			String filename = null;
			String send_file = null;
			if("txt".equals( jBody.getString("type"))) {
				JSONObject ContentFile = new JSONObject();
				ContentFile.put("content", jBody.getString("body"));
				ContentFile.put("type", "text");
				content.add(ContentFile);
			}else if("video".equals( jBody.getString("type"))) {
				JSONObject ContentFile = new JSONObject();
				filename = jBody.getString("body");
				send_file = resourceIp + "/sms-admin/attached/video/" + spid + "/" + filename;
				ContentFile.put("content", send_file);
				ContentFile.put("type", "video");
				content.add(ContentFile);
			}else if("image".equals( jBody.getString("type"))) {
				JSONObject ContentFile = new JSONObject();
				filename = jBody.getString("body");
				send_file = resourceIp + "/sms-admin/attached/image/" + spid + "/" + filename;
				ContentFile.put("content", send_file);
				ContentFile.put("type", "image");
				content.add(ContentFile);
			}else if("media".equals( jBody.getString("type"))) {
				JSONObject ContentFile = new JSONObject();
				filename = jBody.getString("body");
				send_file = resourceIp + "/sms-admin/attached/media/" + spid + "/" + filename;
				ContentFile.put("content", send_file);
				ContentFile.put("type", "audio");
				content.add(ContentFile);
			}
		}
		// The same toJSONString output goes into the sign, so the array must not change between
		// these two uses.
		requestParamsMap.put("context", content.toJSONString());

//        target时间戳
        requestParamsMap.put("timestamp",timestamp);
        StringBuffer buffer = new StringBuffer();
        // The sign order is appKey, appId, name, name, context, timestamp, with no separators.
        buffer.append(appKey)
                .append(appId)
                .append(name)
                .append(name)
                .append(content.toJSONString())
                .append(timestamp);
        // If hashing throws, sign stays null and the request is still sent.
        String sign = null;
        try {
            sign = MD5Util.getMD5(buffer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestParamsMap.put("sign", sign);
        String url = this.param.getString("addTempUrl");
        logger.info("请求地址URL:{}请求参数:{}",url,requestParamsMap.toJSONString());
        String response = null;
        try {
			// A failed post leaves response null, so nothing is written back.
			response = HttpClientUtil.post(url,requestParamsMap,"UTF-8");
		} catch (Exception e) {
			logger.error("SmsNotifyService :: processSendTemplateNotify => 审核模版请求异常:{}", e.getMessage(), e);
		}
        logger.info("返回数据:{}",response);

        if(response !=null && response.length()>0){
            JSONObject resJson = JSONObject.parseObject(response);
            String code = resJson.getString("code");
			// Every writerNotify from this path carries the fixed text "material".
			String msg = "material";
			String format = yyyyMMddHHmmssData.format(new Date());
			/*
			 * 模版发送成功
			 * {"code": 0, "msg": "success", "rets":  "{\"modeId"："a2f50efa526cc2d9a3b8b0faee498a4f\"}"}
			 */
			if("0".equals(code)){
				// rets holds a JSON string rather than an object, so it is parsed again to reach
				// modeId.
				JSONObject jsonObject = JSONObject.parseObject(resJson.getString("rets"));
				String modeId = jsonObject.getString("modeId");
				writerNotify(code, msg, modeId,format,localTemplate);
			}else{
				// A non-zero code is recorded with an empty modeId.
				writerNotify(code, msg, "",format,localTemplate);
			}
		}
	}
	
	/**
	 * 处理 接收模版审核通知
	 */
	private void processRecvTemplateNotify(String body) {
		logger.info("接受模版审核通知的参数:{}",body);
		JSONObject bodyJson = JSONObject.parseObject(body);
		//1：审核中   2：审核通过  4：审核失败
		String modeId = bodyJson.getString("modeId");
		String reason = bodyJson.getString("reason");
		// Status maps to a different result code: "2" gives "2" with "成功", "4" gives "0" with the
		// reason, and anything else gives "1" with an empty message.
		String status = bodyJson.getString("status");
		bodyJson.getString("modifyTime");
		String msg = "";
		String result = "";
		if("2".equals(status)) {
			result = "2";
			msg = "成功";
		}else if("4".equals(status)) {
			result = "0";
			msg = reason;
		}else {
			//其他状态（如审核中）返回 1
			result = "1";
		}
		
		// Uses the four-argument writerNotify, with no local-template flag.
		writerNotify(result, msg, modeId ,yyyyMMddHHmmssData.format(new Date()));
    }

}
