/*
 * Polls the gateway for delivery reports and turns each report into a call to writerReport. recv
 * posts to the configured reporturl through the base class, which uses createRequestmap for the
 * credentials and passes the body to processResponse. Report times are normalised to
 * yyyyMMddHHmmss before writing.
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

public class SmsRPTService extends AbstractBaseReceive {
    private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);

    //yyyyMMddHHmmss
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    /**
     * @Function: 获取状态报告
     * @return
     */
    @Override
    public String recv() {
        String url = param.getString("reporturl");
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
        // This stays "1" unless at least one report in the batch is DELIVRD. A batch with no
        // delivered reports therefore returns "1" even though its reports were written.
        String rpt = "1";
        try {
            if (resp != null && !"".equals(resp)) {
                JSONObject json = JSONObject.parseObject(resp);
                // A missing code or a non-"0" code skips the batch silently. Only an empty or null
                // body logs "no reports".
                if (json.containsKey("code") && "0".equals(json.getString("code"))) {
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject report = data.getJSONObject(i);
                        String msgid = report.getString("smUuid");
                        String sentTime = report.getString("deliverTime");
                        String mdn = report.getString("mobile");
                        String stat = report.getString("deliverResult");
                        String connid = report.getString("batchId");

                        //解析时间
                        String[] parsePatterns = {"yyyyMMddHHmm", "yyyy-MM-dd HH:mm:ss"};
                        // DateUtils tries the patterns in order and throws when neither matches.
                        // The catch below then ends the loop, so only reports before the bad one
                        // are written.
                        Date d = DateUtils.parseDate(sentTime, parsePatterns);

                        String new_reportTime = fdt.format(d);

                        String desc = stat;
                        // 每条报告单独判断是否成功
                        String reportStat = "1";
                        // Only the exact status DELIVRD counts as delivered. Every other value is
                        // written with status "1", and the raw status is kept as the description.
                        if ("DELIVRD".equals(stat)) {
                            reportStat = "0";
                            rpt = "0";
                        }

                        // batchId is passed as the id, which matches the connId recorded at submit
                        // time.
                        writerReport(reportStat, desc, connid, mdn, new_reportTime);
                    }
                }
            } else {
                log.info("no reports");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        }

        return rpt;
    }
}
