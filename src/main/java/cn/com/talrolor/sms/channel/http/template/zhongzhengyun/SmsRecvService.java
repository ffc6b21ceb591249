/*
 * Polls the gateway for inbound replies. recv uses the configured reply URL, and createRequestmap
 * supplies uid and pwd. processResponse parses the XML reply, whose root text holds '|'-separated
 * replies of four '/'-separated fields (number, content, port, time). Each reply is recorded
 * through writerReply against the configured prefix.
 */
package cn.com.talrolor.sms.channel.http.template.zhongzhengyun;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive {

    private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);

    public String recv() {
        String url = param.getString("replyurl");
        return super.recv(url);
    }

    public Map<String, String> createRequestmap() {
        Map<String, String> param_map = new HashMap<String, String>();

        try {

            String uid = param.getString("uid");
            String pwd = param.getString("pwd");

            param_map.put("uid", uid);
            param_map.put("pwd", pwd);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return param_map;
    }

    // 解析返回结果
    public String processResponse(String resp) {
        // Never reassigned, so "1" is returned on every path.
        String result = "1";
        try {
            if (resp != null && !"".equals(resp)) {

                // 禁止DOCTYPE，防止外部实体注入
                SAXReader reader = new SAXReader();
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document document = reader.read(new StringReader(resp));
                Element employees = document.getRootElement();
                // A root text of "Null" means there are no replies.
                if (employees.getTextTrim() != null && !"Null".equals(employees.getTextTrim())) {
                    String replys = employees.getTextTrim();
                    String[] split = replys.split("\\|");
                    for (int i = 0; i < split.length; i++) {
                        String reply = split[i];
                        String[] split2 = reply.split("/");
                        // A reply whose content itself contains '/' splits into more than four
                        // fields and is skipped.
                        if (split2.length == 4) {
                            String mdn = split2[0];
                            String content = split2[1];
                            String port = split2[2];
                            String reply_time = split2[3];
                            String prefix = param.getString("prefix");
                            // The called number recorded is the configured prefix, taken as-is for
                            // every reply.
                            String callMdn = prefix;

                            // The reply time is passed on as received, without reformatting.
                            writerReply(mdn, content, callMdn, reply_time, true);
                        }
                    }
                }
            } else {
                log.info("no replys");
            }

        } catch (Exception e) {
            // Malformed XML or a rejected DOCTYPE ends handling of the whole response, as does an
            // exception while recording a reply.
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        }

        return result;
    }

}
