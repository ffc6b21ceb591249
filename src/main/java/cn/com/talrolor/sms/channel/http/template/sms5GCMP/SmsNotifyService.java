/*
 * Handles two kinds of callback for a template channel: a registration request, which is signed
 * and posted to the configured notify URL, and a later review-status push for that template.
 * parseMsg unwraps the message's body string into a JSON object and picks the kind by whether
 * content is present. The registration path builds a sorted map, hands it to getSign, posts the
 * signed fields with credential headers from the inherited param settings, and maps the reply to a
 * result code. Both paths end in writerNotifySms, and any exception is logged against the raw
 * message instead of being rethrown.
 */
package cn.com.talrolor.sms.channel.http.template.sms5GCMP;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
    private static Logger logger = LoggerFactory
            .getLogger(SmsNotifyService.class);

    private static FastDateFormat fdt = FastDateFormat
            .getInstance("yyyyMMddHHmmss");

    public static FastDateFormat fast2 = FastDateFormat
            .getInstance("yyyy-MM-dd HH:mm:ss");

    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

    private Map<String, String> template = new HashMap<>();

    @Override
    public void parseMsg(String msg) {
        try {
            logger.info("msg:" + msg);
            // The payload sits as a JSON string under body, so it has to be parsed a second time.
            JSONObject body = JSONObject.parseObject(msg);
            JSONObject report = JSONObject.parseObject(body.getString("body"));
            // 首次发送的信息
            if (report.getString("content") != null
                    && report.getString("content") != null) {
                // Of the fields read here, content, desc and local_template are the ones that feed
                // the request and the final record.
                String channelId = report.getString("channelid");
                String content = report.getString("content"); // 模板内容
                String des = report.getString("desc");// 模板参数顺序
                String spId = report.getString("spid");
                String local_template = report.getString("local_template");
                String name = report.getString("name");

                // Credentials travel as headers rather than in the signed fields, so they take no
                // part in the sign.
                Map<String, String> headers = new HashMap<String, String>();
                // 用户名
                String username = param.getString("username");
                // 密码
                String password = param.getString("password");
                headers.put("X-Auth-Username", username);
                headers.put("X-Auth-Password", password);
                String url = param.getString("notifyurl");
                String templateCallBackUrl = param
                        .getString("templateCallBackUrl");
                Map<String, String> params = new HashMap<>();
                // The TreeMap keeps keys in natural order, which getSign needs to produce a
                // repeatable string. params carries the same fields plus sign and is what gets
                // sent.
                TreeMap<String, Object> treemap = new TreeMap<>();
                // 长模板编码标识
                treemap.put("templateInfo", content);
                // 长模板编码类型
                treemap.put("templateType", "DX");
                // 长模板回调地址
                treemap.put("templateCallBackUrl", templateCallBackUrl);
                // The parameter order is added to both maps only when the template text contains a
                // brace, which keeps the signed fields and the sent fields in step.
                if (content.contains("{")) {
                    treemap.put("templateParamRank", des);
                    params.put("templateParamRank", des);
                }
                params.put("templateInfo", content);
                params.put("templateType", "DX");
                params.put("templateCallBackUrl", templateCallBackUrl);
                logger.info("treemap:" + JSONObject.toJSONString(treemap));
                params.put("sign", getSign(treemap));
                // params is round-tripped through a JSON string to get the JSONObject type that
                // the post helper takes.
                String resp = HttpClientUtil
                        .post(
                                url,
                                JSONObject
                                        .parseObject(JSONObject
                                                .toJSONString(params)),
                                "utf-8", false, headers);
                logger.info("param:" + JSONObject.toJSONString(params) + ","
                        + "响应：" + resp + ",url:" + url);
                JSONObject res = JSONObject.parseObject(resp);
                // These defaults describe a failure: result "1", no time, and MsgID later filled
                // with the provider's error text.
                String desc = "material";
                String result = "1";
                String time = null;
                String MsgID = null;
                // Success needs message OK at the top level and also code 0000 inside the data
                // string. In that case MsgID holds the returned templateId, result becomes "0" and
                // time is now in yyyyMMddHHmmss. Any other reply leaves result "1" and puts the
                // provider's msg text into MsgID.
                if ("OK".equals(res.getString("message"))) {
                    String respStr = res.getString("data");
                    JSONObject respJson = JSONObject.parseObject(respStr);
                    if ("0000".equals(respJson.getString("code"))) {
                        MsgID = respJson.getString("templateId");
                        logger.info("打印的MsgId为:" + MsgID);
                        result = "0";
                        Date d = new Date();
                        time = fdt.format(d);
                    } else {
                        MsgID = respJson.getString("msg");
                    }
                } else {
                    MsgID = res.getString("msg");
                }
                writerNotifySms(result, desc, MsgID, time, local_template);
            } else if (report.size() > 0) {
                // 状态推送回来的信息
                String MsgID = report.getString("templateId");
                // A non-empty body without content lands here. mtStatus "1" maps to result "2";
                // every other value, including a missing one, maps to "0". The mtMsg text becomes
                // desc, and the recorded time is when the push was processed.
                String CheckState = report.getString("mtStatus");
                String Reason = report.getString("mtMsg");
                String new_reportTime = fdt.format(new Date());
                String desc = Reason;
                String result = "1";
                if ("1".equals(CheckState)) {
                    // 审核失败

                    result = "2";
                } else {
                    // 通过

                    result = "0";
                }
                writerNotifySms(result, desc, MsgID, new_reportTime);
            }
        } catch (Exception e) {
            logger.error("报错信息：" + msg + "_" + e.getMessage(), e);
        }
    }

    /**
     * Builds key=value pairs in the map's sorted key order, joins them with &, and returns the MD5
     * of that string. For example, templateCallBackUrl=u, templateInfo=c and templateType=DX give
     * templateCallBackUrl=u&templateInfo=c&templateType=DX before hashing. Every value must be
     * non-null, because toString is called on it.
     */
    @SuppressWarnings("rawtypes")
    public static String getSign(TreeMap<String, Object> requestMap)
            throws Exception {
        String sign = "";
        Iterator<Map.Entry<String, Object>> iterator = requestMap.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Map.Entry next = (Map.Entry) iterator.next();
            if (StringUtils.isBlank(sign)) {
                sign = ((String) next.getKey()) + "="
                        + next.getValue().toString();
            } else {
                sign += "&" + (String) next.getKey() + "="
                        + next.getValue().toString();
            }
        }
        logger.info("++++++sign:" + sign);
        sign = MD5Util.getMD5(sign);
        return sign;
    }
}
