/*
 * Polls the gateway for delivery reports. recv passes the configured report URL to the parent's
 * recv, and createRequestmap supplies only uid and pwd. processResponse parses the XML reply,
 * whose root text holds '|'-separated reports of five '/'-separated fields. Each report is
 * recorded through writerReport, with its time rewritten into the compact form held by fdt.
 */
package cn.com.talrolor.sms.channel.http.template.zhongzhengyun;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends AbstractBaseReceive {

    private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);

    /**
     * Output format for report times written through writerReport.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    public String recv() {
        String url = param.getString("reporturl");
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
                // A root text of "Null" means the gateway had no reports.
                if (employees.getTextTrim() != null && !"Null".equals(employees.getTextTrim())) {
                    String reports = employees.getTextTrim();
                    // String.split drops trailing empty pieces, so a trailing "|" adds no empty
                    // record. The sample in main yields one record.
                    String[] split = reports.split("\\|");
                    for (int i = 0; i < split.length; i++) {
                        String report = split[i];
                        String[] split2 = report.split("/");
                        // Records without exactly five fields are skipped without a log entry.
                        if (split2.length == 5) {
                            String smsId = split2[0];
                            String uid = split2[1];
                            String mdn = split2[2];
                            String stat = split2[3];
                            String reportTime = split2[4];

                            String desc = stat;

                            // Accepts either pattern. For example, "2017-1-5 16:08:45" matches the
                            // second pattern and is written as "20170105160845". A time matching
                            // neither pattern throws, and the outer catch then abandons every
                            // remaining report.
                            Date d = DateUtils.parseDate(reportTime, new String[]{"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"});
                            String new_reportTime = fdt.format(d);


                            // Only a status of exactly "DELIVRD" maps to "0"; any other status
                            // maps to "1" and is kept as the description.
                            writerReport("DELIVRD".equals(desc) ? "0" : "1", desc, smsId, mdn, new_reportTime);
                        }

                    }
                }
            } else {
                log.info("no reports");
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Prints each record of a sample report string and its field count, which is 5 for the sample.
     */
    public static void main(String[] args) {
        String reports = "0105160556637232/testuser001/13800000000/DELIVRD/2017-1-5 16:08:45|";
        String[] split = reports.split("\\|");
        for (int i = 0; i < split.length; i++) {
            System.out.println(split[i]);
            String[] split2 = split[i].split("/");
            System.out.println(split2.length);
        }

    }

}
