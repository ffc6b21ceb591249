/*
 * Sends SMS through an HTTP form channel and records each submit outcome. sendSms applies the
 * speed setting, then passes the "sendurl" setting, the request and a UTF-8 charset to the
 * inherited sendSms. createRequestmap and processResponse override the base class hooks for
 * building the form fields and for reading the XML reply. processResponse turns a root element
 * whose returnstatus is "Success" into result "0" with the taskID as message id, turns anything
 * else into "1", and then writes the submit record.
 */
package cn.com.talrolor.sms.channel.http.template.demo;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信发送连接
 */
public class SmsConnection extends AbstractBaseConnection {

    private static Logger log = LoggerFactory.getLogger(cn.com.talrolor.sms.channel.http.template.demo.SmsConnection.class);
    /**
     * The limiter is static, so every instance of this class shares one SpeedControlUtil and its
     * state.
     */
    private static SpeedControlUtil speedUtil = new SpeedControlUtil();

    /**
     * <p> 短信发送方法
     * 发送短信和处理回调接口；自定义结构有特俗要求时需重写该方法
     * @param sendRequest  短信发送实例类，包含任务id，需要发送的手机号，短信内容等信息
     * @return 发送结果：0 成功，1 失败
     */
    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");
        //速度控制方法
        Integer speed = param.getInteger("speed");
        // A positive "speed" setting throttles to that rate; a missing, zero or negative value
        // falls back to getSpeed on the same settings.
        if(speed != null && speed > 0){
            speedUtil.controlSpeed(speed, param);
        }else {
            speedUtil.getSpeed(param);
        }
        return super.sendSms(send_url, sendRequest, "utf-8");
    }

    /**
     * <p> 构造需要发给上游的请求参数
     * @param sendRequest  短信发送实例类，包含任务id，需要发送的手机号，短信内容等信息
     * @return 普通发送方式必须实现的接口
     */
    @Override
    public Map<String,String> createRequestmap(SendRequest sendRequest) {

        Map<String, String> param_map = new HashMap<>();
        String srcId = "";
        String mdn = sendRequest.getMdn();
        String content = sendRequest.getContent();
        String callMdn = sendRequest.getCallMdn();
        //缺省值控制
        String prefix = param.getString("prefix");
        // srcId is whatever follows the first prefix.length() characters of callMdn, e.g. prefix
        // "1069" (4 chars) and callMdn "106912" give "12"; it stays empty when callMdn is not
        // longer than the prefix.
        if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
            srcId = callMdn.substring(prefix.length());
        }
        // Only one trailing comma is removed, e.g. "a,b," becomes "a,b".
        if (mdn.endsWith(",")) {
            mdn = mdn.substring(0, mdn.lastIndexOf(","));
        }

        String userid = param.getString("userid");
        String password = param.getString("password");
        String account = param.getString("account");
        param_map.put("userid", userid);
        param_map.put("account", account);
        param_map.put("password", password);
        param_map.put("content", content);
        param_map.put("mobile", mdn);
        param_map.put("action", "send");

        // sendTime is always sent empty, and extno carries the extension, which is empty when no
        // prefix applies.
        param_map.put("sendTime", "");
        param_map.put("extno", srcId);
        return param_map;
    }

    /**
     * <p> 解析请求返回值，形成写入数据库的标准json格式
     * @param sendRequest  短信发送实例类，包含任务id，需要发送的手机号，短信内容等信息
     * @param resp  HttpClientUtil.post(send_url, param_map, charset) 请求结果
     * @return 普通发送方式必须实现的接口
     */
    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        // The defaults mean failure: result "1", message id "0" and the connection failure
        // description, kept unless a parsed reply overrides them.
        String result = "1";
        String smsId = "0";
        String desc = "connection:fail";
        try {
            try {
            // A null reply or the literal "1" skips parsing, so the record is written with the
            // defaults.
            if(resp != null && !"1".equals(resp)){
                //禁止解析外部实体
                SAXReader reader = new SAXReader();
                // These three features stop the reader from loading external entities or DTDs
                // referenced in the reply.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = reader.read(new StringReader(resp));
                Element employees =document.getRootElement();
                // Without a returnstatus element the defaults stand; any status text other than
                // "Success" keeps result "1" and takes the message element's text as the
                // description.
                if(employees.element("returnstatus") != null){
                    Element returnstatus= employees.element("returnstatus");
                    String stat = returnstatus.getTextTrim();
                    if("Success".equals(stat)){
                        result = "0";
                        // On success the taskID text becomes the message id passed to
                        // writerSubmit.
                        smsId = employees.element("taskID").getTextTrim();
                    }else{
                        desc = employees.element("message").getTextTrim();
                    }
                }
            }
            } catch (Exception e) {
                result = "1";
                log.error(resp +"_" +e.getMessage(), e);
            }
            // Reached for null replies too. When parsing or a missing taskID/message element
            // throws, the result is recorded as "1" after a log entry.
            writerSubmit(sendRequest,result,desc,smsId,true);
        } catch (Exception e) {
            // Only writerSubmit can throw into this outer catch, because the inner catch takes
            // every parsing failure, so the result returned is whatever was set before it.
            e.printStackTrace();
            log.error(resp +"_" +e.getMessage(), e);
        }
        return result;
    }
}
