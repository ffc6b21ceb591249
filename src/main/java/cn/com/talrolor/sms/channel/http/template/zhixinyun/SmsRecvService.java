/*
 * Polls the gateway for inbound replies (MO messages) and stores each through writerReply. recv
 * posts to replyurl via the base class with the credentials from createRequestmap. processResponse
 * converts each reply's time to yyyyMMddHHmmss. It also rebuilds the full called number from the
 * configured prefix and the reply's extension.
 */
package cn.com.talrolor.sms.channel.http.template.zhixinyun;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive {
    private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);

    //yyyyMMddHHmmss
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    /**
     * @Function: 获取状态上行
     * @return
     */
    @Override
    public String recv() {
        String url = param.getString("replyurl");
        return super.recv(url);
    }

    @Override
    public Map<String, String> createRequestmap() {
        //创建参数map
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            // 获取连接用户信息
            String accesskey = param.getString("accesskey");
            String secret = param.getString("secret");
            // 组装提交参数
            param_map.put("accesskey", accesskey);
            param_map.put("secret", secret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param_map;
    }

    @Override
    public String processResponse(String resp) {
        // result is never reassigned, so the method returns "1" on every path, whether or not
        // replies were written.
        String result = "1";
        try {
            if (resp != null && !"".equals(resp)) {
                JSONObject json = JSONObject.parseObject(resp);
                if (json.containsKey("code") && "0".equals(json.getString("code"))) {
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject report = data.getJSONObject(i);
                        String replyTime = report.getString("receiveTime");
                        String mdn = report.getString("mobile");
                        String content = report.getString("content");
                        String extno = report.getString("extNo");

                        //解析时间
                        String[] parsePatterns = {"yyyyMMddHHmm", "yyyy-MM-dd HH:mm:ss"};
                        // Both patterns are tried in order. A time that matches neither throws,
                        // and the catch ends processing of the remaining replies in this batch.
                        Date d = DateUtils.parseDate(replyTime, parsePatterns);
                        //格式化时间
                        String reply_time = fdt.format(d);
                        String prefix = param.getString("prefix");
                        // The prefix is put in front of the extension the gateway reports. With
                        // prefix "1069" and extNo "88" the called number is "106988". A null
                        // prefix is treated as empty. A null extNo would be concatenated as the
                        // text "null".
                        String callMdn = (prefix == null ? "" : prefix) + extno;
                        writerReply(mdn, content, callMdn, reply_time,true);
                    }
                }
            } else {
                log.info("no replys");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        }

        return result;
    }
}
