/*
 * Turns queued template-approval messages from the dakehu channel into HTTP submissions and status
 * records. parseMsg reads the JSON "body" and picks a path: a template submission, which posts to
 * the configured notifyurl and records the outcome, or a review callback, whose status is recorded
 * directly. The submission path builds the same fields twice, once as the JSON payload and once in
 * a sorted map that getSign hashes into the "sign" field. Credentials, URLs and the template type
 * come from the inherited param object.
 */
package cn.com.talrolor.sms.channel.http.template.dakehu;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
  private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
  private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
  public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
  public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
  private Map<String, String> template= new HashMap<String, String>();

  @Override
  public void parseMsg(String msg) {    
    try {
   logger.info("msg:"+msg);
   JSONObject body = JSONObject.parseObject(msg);
        JSONObject report = JSONObject.parseObject(body.getString("body"));
        // A report carrying "content" is a new template to submit; any other non-empty report is
        // treated as a review result for an existing template.
        if(report.getString("content")!=null&&report.getString("content")!=null) {
          String channelid = report.getString("channelid");
           String content=report.getString("content");
           String des=report.getString("desc");
           String example=report.getString("example");
           String spid=report.getString("spid");
           String local_template= report.getString("local_template");
           
           String name=report.getString("name");
        
           JSONArray materialIds=report.getJSONArray("materialIdsArray");
           Map<String, String> headers = new HashMap<String, String>();
           String username=param.getString("username");
           String password=param.getString("password");
           
           
           String templateType=param.getString("templateType");
           
           
           headers.put("X-Auth-Username",username);
           headers.put("X-Auth-Password",password);
           String url=param.getString("notifyurl");
           String templateCallBackUrl=param.getString("templateCallBackUrl");
           // Placeholders written as "{$" become "{" before the split, so the "{" test below also
           // sees them; "a{$p0}%#%a1" becomes "a{p0}%#%a1".
           if(content.contains("{$")) {
            content=content.replace("{$", "{");
           }
           
           // template text and sample text are separated by %#%
           String[] contents=content.split("%#%");
           String demo=example;
           // Without the separator, the sample is the separate "example" field; with it,
           // "a{p0}%#%a1" gives template "a{p0}" and sample "a1".
           if(contents.length>1) {
            demo=contents[1];
           }
           List<String>  fileList= new ArrayList<String>();
           if(materialIds!=null&&materialIds.size()>0) {
             // Each entry is passed to ImageBase64Util.encodeImage as a path, and its result is
             // kept in the same order for fileList.
             for(int i=0;i<materialIds.size();i++) {
               String path=materialIds.getString(i);
               String base64Str=ImageBase64Util.encodeImage(path);
               fileList.add(base64Str);
             }
           }
           
           
           JSONObject params= new JSONObject();
           
           // Must hold the same fields as params, except "sign", because the signature is computed
           // only from this map; a field added to one but not the other makes the signature
           // disagree with the payload.
           TreeMap<String,Object> treemap= new TreeMap<String,Object>();
           treemap.put("templateInfo", contents[0]);
           // A missing or empty templateType falls back to "DX" in both the map and the payload.
           if(!StringUtil.isNullOrEmpty(templateType)) {
             treemap.put("templateType", templateType);
           }else {
             treemap.put("templateType", "DX");
           }
           
           treemap.put("templateCallBackUrl", templateCallBackUrl);
           treemap.put("templateDemo", demo);
           // The parameter order in "desc" is sent only when the template, after the "{$" rewrite,
           // contains a placeholder.
           if(content.contains("{")) {
             treemap.put("templateParamRank", des);
             params.put("templateParamRank", des);
            
           }
           params.put("templateInfo", contents[0]);
           if(!StringUtil.isNullOrEmpty(templateType)) {
             params.put("templateType", templateType);
           }else {
             params.put("templateType", "DX");
           }
         
           params.put("templateCallBackUrl", templateCallBackUrl);
           params.put("templateDemo", demo);
           if(fileList.size()>0) {
             params.put("fileList", fileList);
             treemap.put("fileList", fileList);
           }
           logger.info("treemap:"+JSONObject.toJSONString(treemap));
           params.put("sign", getSign(treemap));
           // params is turned into a string and parsed again, so the post gets a fresh JSONObject
           // built from the serialized form.
           String resp =HttpClientUtil.post(url, JSONObject.parseObject(JSONObject.toJSONString(params)), "utf-8", false, headers);
           logger.info("param:"+JSONObject.toJSONString(params)+",header："+headers.keySet()+",响应："+resp+",url:"+url);
           JSONObject res = JSONObject.parseObject(resp);
           String desc = "material";
           String MsgID;
           // Failure is the default: result stays "1" and time stays null unless the gateway
           // returns message "OK" and data code "0000".
           String result = "1";
           String time=null;
           if("OK".equals(res.getString("message"))) {
             String respStr = res.getString("data");
             JSONObject respJson = JSONObject.parseObject(respStr);
             if ("0000".equals(respJson.getString("code"))) {
               // On success the gateway's templateId becomes the message id, and the current time,
               // formatted as yyyyMMddHHmmss, is recorded; on failure the gateway's "msg" text
               // takes its place.
               MsgID = respJson.getString("templateId");
               logger.info("打印的MsgId为:" + MsgID);
               Date d = new Date();
               time = fdt.format(d);
               result = "0";
             } else {
               MsgID = respJson.getString("msg");
             }
           }else {
             MsgID=res.getString("msg");
           }
           writerNotifySms(result, desc, MsgID,time, local_template);
        }else if(report.size()>0) {
          String MsgID=report.getString("templateId");
          String CheckState=report.getString("mtStatus");
          String Reason=report.getString("mtMsg");
        String new_reportTime=fdt.format(new Date());
        String desc=Reason;
        String result="1";
        // A mtStatus of "1" records result "2"; any other value, including a missing one, records
        // "0".
        if("1".equals(CheckState))
        {
          result="2";
        }
        else
        {
          result="0";
        }
        writerNotifySms(result, desc, MsgID,new_reportTime);
        } 
    } catch (Exception e) {
      logger.error("报错信息：" + msg + "_" + e.getMessage(), e);
    }

  }
  /**
   * Prints the sample text with every {p<digits>} placeholder replaced by a fixed word;
   * "12{p0}3{p1}13" gets two replacements.
   */
  public static void main(String[] args) {
    String  content ="【测试】12{p0}3{p1}13";
    content=content.replaceAll("\\{p[0-9]{1,}\\}","变量");
    System.out.println(content);
 
  }
  /**
   * Joins the non-null entries as key=value pairs with "&", in the TreeMap's ascending key order,
   * then returns the MD5 of that string. For example, {templateDemo=d, templateInfo=i,
   * templateType=DX}, with a null templateCallBackUrl skipped, becomes
   * "templateDemo=d&templateInfo=i&templateType=DX". A list value enters the string through its
   * toString form.
   */
  public static String getSign(TreeMap<String, Object> requestMap) throws Exception {
    String sign = "";
    Iterator<Entry<String, Object>> iterator = requestMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Entry<String, Object> next = iterator.next();
      if (next.getValue() == null) {
        continue;
      }
      // The first pair gets no leading "&"; a blank sign also means an empty map hashes an empty
      // string.
      if (StringUtils.isBlank(sign)) {
        sign = next.getKey() + "=" + next.getValue().toString();
      } else {
        sign += "&" + next.getKey() + "=" + next.getValue().toString();
      }
    }
    logger.info("++++++sign:"+sign);
    sign = MD5Util.getMD5(sign);
    return sign;
  }
 
}
