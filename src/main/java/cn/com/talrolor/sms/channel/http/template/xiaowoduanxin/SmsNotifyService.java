/*
 * Handles template-channel notifications, each a JSON object whose "body" field holds another JSON
 * text. When that body has content, parseMsg strips the signature and looks up its id in the map
 * kept by SpInfoHandler. It then signs and posts a template-creation request and records the
 * returned template id or error through writerNotifySms with the local template id. Any other
 * non-empty body is read as a template audit result and recorded with a pass or reject code. Every
 * failure, including a missing body, is logged and swallowed.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowoduanxin;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser{
    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * Maps signature text to signature id and is replaced on each creation message by the
     * handler's current map.
     */
    private Map<String,String> template = new HashMap<String,String>();
    /**
     * Created once, with the channel id of the first creation message, and reused for all later
     * messages whatever their channel.
     */
    private SpInfoHandler spinfohandler =null;

    @Override
    public void parseMsg(String msg) {
        try {
            logger.info("msg:"+msg);
            JSONObject body = JSONObject.parseObject(msg);
        	String send_url = param.getString("sendurl");
            send_url = send_url + "/rest/v1.0/template/create";
        	JSONObject report = JSONObject.parseObject(body.getString("body"));
            if(report.getString("content")!=null&&report.getString("content")!=null) {
            	String channelid = report.getString("channelid");//通道id
            	if(spinfohandler ==null) {
            		spinfohandler = new SpInfoHandler(channelid);
            	}
            	template = spinfohandler.getSpInfoMap();
            	String content = report.getString("content");//模板内容
            	String spid = report.getString("spid");//企业编码
            	String local_template = report.getString("local_template");//本地模板id
            	String name = report.getString("name");//模板名称
            	// The template type comes from the "type2" parameter and defaults to 2 when unset.
            	Integer type = param.getInteger("type2");//模板类型
            	if(type==null) {
            		type=2;
            	}
            	Integer sign_position = 1;//签名位置
            	Integer sms_type = 0;//下发短信种类
            	String api_key = param.getString("api_key");
                String secret_key = param.getString("secret_key");
                String url = param.getString("url");
                //时间戳，单位秒
                Number timestamp=System.currentTimeMillis()/1000;
                logger.info("打印的信息为：name："+name+",type:"+type+",sms_type:"+sms_type+",sign_position: "+sign_position+",sign_id: ");
                
                String signtxt = null;
                JSONArray ContentList = new JSONArray();
                JSONObject Contentfile = new JSONObject();
                Contentfile.put("type", 0);
                //替换签名
                String txt = content;
                // signtxt is null at this point, so the signature comes from
                // ReplaceSignUtil.hasSign. If that returns null, String.replace below throws and
                // the message is only logged.
                if (signtxt == null || "".equals(signtxt)) {
                    signtxt = ReplaceSignUtil.hasSign(content);
                }
                // context is a one-element JSON array whose element has type 0 and the content
                // without its signature as material.
                Contentfile.put("material", txt.replace(signtxt, ""));
                ContentList.add(Contentfile);
              
                	// A signature missing from the file leaves sign_id null, and the text "null"
                	// then enters the signed string.
                	String sign_id = template.get(signtxt);
                	String contentMMS = ContentList.toJSONString();
                	// The signed string is "POST" + URL + key=value pairs in alphabetical key
                	// order + secret key. It must list exactly the fields put in params below,
                	// with the same values, or the signature will not match them.
                	String urlencode = URLEncoder.encode("POST" + send_url + "api_key=" + api_key + "context=" + contentMMS + "name=" + name  +
                			"sign_id=" + sign_id + "sign_position=" + sign_position + "sms_type=" +sms_type+
                			"timestamp=" + timestamp + "type=" + type + secret_key, "utf-8");
                	logger.info("URLEncode编码后的字符串为:"+urlencode);
                	String sign =MD5Util.getMD5(urlencode);
                	logger.info("经过MD5加密后的字符串为:"+sign);
                	logger.info("获取到的内容信息为:"+ContentList);
                	Map<String,String> params = new HashMap<String,String>();
                	params.put("name", name);
                	params.put("type", type.toString());
                	params.put("sms_type", sms_type+"");
                	params.put("api_key", api_key);
                	params.put("context", contentMMS);
                	params.put("sign_position", sign_position+"");
                	params.put("sign_id", sign_id);
                	params.put("timestamp", timestamp.toString());
                	params.put("sign", sign);
                	logger.info("timestamp"+timestamp);
                	logger.info("param:"+JSONObject.toJSONString(params));
                	
                	String resp =  HttpClientUtil.post(send_url, params, "utf-8");              //http请求
            	
            	logger.info("param:"+JSONObject.toJSONString(params)+",响应："+resp+",url:"+send_url);
            	JSONObject res = JSONObject.parseObject(resp);
            	String desc = "material";
            	String result = "1";
            	
                String  MsgID = null;
                String time = null;
            	// On ret_code "200" the nested resp string is parsed for template_id and the
            	// current time is recorded with result "0". Otherwise error_msg fills the id slot,
            	// time stays null and the result stays "1".
            	if("200".equals(res.getString("ret_code"))){
            		String respStr = res.getString("resp");
            		JSONObject respJson = JSONObject.parseObject(respStr);
            		MsgID  = respJson.getString("template_id");
            		logger.info("打印的MsgId为:"+MsgID);
            		Date d = new Date();
            		time = fdt.format(d);
            		result="0";
            	}else {
            		MsgID = res.getString("error_msg");
            	}
                
                this.writerNotifySms(result, desc, MsgID, time, local_template);
            } else if(report.size() > 0){
            	String  MsgID    = report.getString("template_id");
                String CheckState = report.getString("template_status");
                String unicomStatus = report.getString("unicomStatus");//联通模板状态
                String mobileStatus = report.getString("mobileStatus");//移动模板状态
                String telcomStatus = report.getString("telcomStatus");//电信模板状态
                String Reason = report.getString("error_msg");
                String new_reportTime = fdt.format(new Date());
                String desc = Reason;
                String result = "1";
                // The result is "0" only when none of the overall and three carrier statuses
                // equals "0"; a missing status counts as not "0". Any single "0" gives "2", e.g.
                // unicomStatus "1" with mobileStatus "0" gives "2".
                if(!"0".equals(unicomStatus)&&!"0".equals(mobileStatus)&&!"0".equals(telcomStatus)&&!"0".equals(CheckState)) {
                	result = "0";
                }else {
                	result = "2";
                }
                this.writerNotifySms(result, desc, MsgID, new_reportTime);
            }
        } catch (Exception e) {
            logger.error("报错信息："+msg+"_"+e.getMessage(),e);
        }

    }
}
