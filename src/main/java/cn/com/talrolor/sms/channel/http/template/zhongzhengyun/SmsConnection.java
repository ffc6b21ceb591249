/*
 * Sends SMS through an HTTP form gateway whose settings (URL, speed, prefix, credentials) come
 * from the inherited param object. sendSms applies throttling through a SpeedControlUtil shared by
 * all instances, then passes the configured send URL and UTF-8 to the parent's sendSms.
 * createRequestmap turns a SendRequest into the uid, pwd, msg, tos, extno and otime fields.
 * processResponse reads the gateway's XML reply as a numeric message id and records the outcome
 * once through writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.zhongzhengyun;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");

    /**
     * Static, so throttling state is shared by every instance of this connection class.
     */
    private static SpeedControlUtil speedUtil = new SpeedControlUtil();

    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");
        Integer speed = param.getInteger("speed");
        // A configured speed above zero goes to controlSpeed; a null, zero or negative speed goes
        // to getSpeed instead.
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }

        return super.sendSms(send_url, sendRequest, "utf-8");
    }

    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        Map<String, String> param_map = new HashMap<String, String>();

        try {
            // Stays empty unless an extension can be cut from the calling number, so extno is
            // always sent, possibly as an empty string.
            String srcId = "";
            // 手机号 , 分隔多个
            String mdn = sendRequest.getMdn();
            // 签名已在模板中
            String content = sendRequest.getContent();

            String callMdn = sendRequest.getCallMdn();

            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix)) {// 有扩展码配置
                // The extension is whatever follows the first prefix-length characters, e.g.
                // prefix "1069" and callMdn "106912" give "12". A callMdn no longer than the
                // prefix gives no extension, and a null callMdn throws into the catch below.
                if (callMdn.length() > prefix.length()) {// 有扩展码位数
                    srcId = callMdn.substring(prefix.length());
                }
            }

            // Only one trailing comma is removed, e.g. "a,b," becomes "a,b".
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            String uid = param.getString("uid");
            String pwd = param.getString("pwd");

            param_map.put("uid", uid);
            param_map.put("pwd", pwd);
            param_map.put("msg", content);
            param_map.put("tos", mdn);
            param_map.put("extno", srcId);
            param_map.put("otime", "");

        } catch (Exception e) {
            // Every put comes after the steps that can throw, so on an exception an empty map is
            // returned.
            log.error("md5 password fail_" + e.getMessage(), e);
        }

        return param_map;
    }

    // 解析返回结果
    public String processResponse(SendRequest sendRequest, String resp) {
        // These defaults are what get recorded when resp is null or parsing fails partway.
        String result = "1";
        String smsId = "0";
        String desc = "connection:fail";
        try {

            if (resp != null) {
                // Any reply containing the substring "xml" is treated as XML. Other text skips
                // parsing.
                if (resp.contains("xml")) {// xml格式
                    // 禁止DOCTYPE，防止外部实体注入
                    SAXReader reader = new SAXReader();
                    reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    Document document = reader.read(new StringReader(resp));
                    Element employees = document.getRootElement();
                    if (employees.getTextTrim() != null) {
                        String returnstatus = employees.getTextTrim();
                        try {
                            // The root text is read as a signed number. For "0106120218011881",
                            // the value is at least zero, so result becomes "0" and smsId keeps
                            // the text with its leading zero. A negative number stays a failure,
                            // with that number as desc.
                            Long id = Long.valueOf(returnstatus);
                            if (id < 0) {
                                desc = returnstatus;
                            } else {
                                result = "0";
                                smsId = returnstatus;
                            }
                        } catch (Exception e) {
                            log.info("resp:" + resp);
                            desc = returnstatus;

                        }
                    }
                } else {// 非xml格式
                    // A plain-text reply such as "少参数: otime" is recorded verbatim as the failure
                    // description.
                    desc = resp;
                }

            }
            writerSubmit(sendRequest, result, desc, smsId, true);
        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
            // Malformed XML, or a reply rejected for its DOCTYPE, still gets a submit record,
            // carrying the values reached so far.
            writerSubmit(sendRequest, result, desc, smsId, true);
        }
        return result;
    }

    /**
     * Scratch check of dom4j parsing against sample replies. res2 is not XML, so parseText throws
     * and the stack trace is printed.
     */
    public static void main(String[] args) {
        String resp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<string xmlns=\"http://tempuri.org/\">\n" +
                "     0106120218011881\n" +
                "</string>";
        String res = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<string  xmlns=\"http://tempuri.org/\">\n" +
                "Null\n" +
                "</string>";
        String res2 = "少参数: otime";
        try {
            Document document = DocumentHelper.parseText(res2);
            Element employees = document.getRootElement();
            System.out.println(employees.getTextTrim());
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }
}
