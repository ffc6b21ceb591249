/*
 * Fetches delivery reports from the gateway address configured as reporturl and records them. recv
 * hands that address to the inherited recv, and createRequestmap supplies the account fields
 * SpCode, LoginName and Password. processResponse turns the reply text into one writerReport call
 * per usable row, stamping each with the local time of parsing.
 */
package cn.com.talrolor.sms.channel.http.template.luhuanAim;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上下行任务
 */
public class SmsRPTService extends AbstractBaseReceive {


    private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);

    /**
     * Formats the moment a report is parsed, not a time taken from the gateway reply.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    private static String parsePattern = "([^=&]+)=([^&]*)"; //锁定=之后不包括=或&字符的子串
    /**
     * Each find() yields one key=value pair; the value stops at the next & and may be empty or
     * contain =.
     */
    private static Pattern pattern = Pattern.compile(parsePattern);

    public String recv() {
        String url = param.getString("reporturl");
        return super.recv(url);
    }

    /**
     * 创建请求地址
     *
     * @return
     */

    public Map<String, String> createRequestmap() {
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String spCode = param.getString("SpCode");
            String loginName = param.getString("LoginName");
            String password = param.getString("Password");
            param_map.put("SpCode", spCode);
            param_map.put("LoginName", loginName);
            param_map.put("Password", password);

        } catch (Exception e) {
            // A failure only prints the stack trace, and the returned map may be partly filled.
            e.printStackTrace();
        }
        return param_map;
    }


    /**
     * 解析回执
     * 响应为 key=value 以&连接，RESULT=0 时 OUT 中每条回执以;分隔
     * 每条回执格式：SMS_ID,NUMBER,SUBMSG,ERRCODE
     */
    public String processResponse(String resp) {
        String result = "1";
        try {
            if (resp != null && !"".equals(resp)) {
                log.info(this.channelId + ",processResponse:" + resp);
                java.util.Properties map = new java.util.Properties();
                Matcher m = pattern.matcher(resp);
                while (m.find()) {
                    String key = m.group(1).trim();
                    String value = m.group(2).trim();
                    // Keys are upper-cased, so result, Result and RESULT all land under RESULT; a
                    // repeated key keeps its last value.
                    map.put(key.toUpperCase(), value);
                }
                if (map != null && map.size() > 0) {
                    // If the reply has pairs but no RESULT key, result becomes null and that null
                    // is returned.
                    result = (String) map.get("RESULT");
                    if ("0".equals(result)) {
                        result = "0";
                        String out = (String) map.get("OUT");
                        if (StringUtils.isNotBlank(out)) {
                            // Trace: OUT=id1,111,DELIVRD,ok;id2,222,UNDELIV,e1 yields two reports,
                            // the first with status 0 and the second with 1. Since pairs stop at
                            // &, OUT cannot carry an & itself.
                            String[] outArr = out.split(";");
                            if (outArr != null && outArr.length > 0) {
                                for (int i = 0; i < outArr.length; i++) {
                                    String[] outRow = outArr[i].split(",");
                                    // Rows with fewer than four fields are skipped; each other row
                                    // is reported with field 4 as desc, and result "0" only for stat DELIVRD.
                                    if (outRow != null && outRow.length >= 4) {
                                        String smsId = outRow[0];
                                        String mdn = outRow[1];
                                        String stat = outRow[2];
                                        String desc = outRow[3];
                                        // Passes status, then desc, smsId, mdn and the current
                                        // time formatted as yyyyMMddHHmmss.
                                        this.writerReport("DELIVRD".equals(stat) ? "0" : "1", desc, smsId, mdn, fdt.format(new Date()));
                                    }
                                }
                            }
                        }
                    } else {
                        log.info(this.channelId + ",result:" + result);
                    }
                }

            } else {
                log.info(this.channelId + ",no reports");
            }
        } catch (Exception e) {
            log.error(this.channelId + "," + resp + "_" + e.getMessage(), e);
        }
        return result;
    }
}
