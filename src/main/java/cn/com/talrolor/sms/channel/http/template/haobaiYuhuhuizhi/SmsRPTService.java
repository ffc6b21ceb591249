/*
 * Saves delivery reports that arrive as JSON messages by appending each one to an hourly text
 * file. parseMsg reads the "body" field, skips empty ones, creates the day's folder under the
 * configured path and appends the report with a line separator to report_HH.txt. Errors are logged
 * together with the raw message and are not rethrown.
 */
package cn.com.talrolor.sms.channel.http.template.haobaiYuhuhuizhi;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于处理状态报告
 */
public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    private static FastDateFormat fdt2 = FastDateFormat.getInstance("yyyyMMdd");
    private static FastDateFormat fdt3 = FastDateFormat.getInstance("HH");
    /**
     * Base directory comes from the haobaiYuhuhuizhi_path setting and falls back to
     * /data/haobaiYuhuhuizhi.
     */
    private static String path = SystemMessage.getString("haobaiYuhuhuizhi_path", "/data/haobaiYuhuhuizhi");


    public void parseMsg(String msg) {
        try {
            logger.info("haobai 语呼回执 SmsRPTService:" + msg);
            JSONObject body1 = JSONObject.parseObject(msg);
            String report = body1.getString("body");
            if (StringUtil.isNullOrEmpty(report)) {
                return;
            }
            Date date = new Date();
            // One Date drives both names: a yyyyMMdd folder and an HH file, so a report received
            // at 14:05 lands in report_14.txt inside that day's folder.
            String dir = path+ File.separator+fdt2.format(date);
            File folder = new File(dir);
            if (!folder.exists()){
                folder.mkdirs();
            }
            String filePath = dir+File.separator+"report_"+fdt3.format(date)+".txt";
            // Opened in append mode and closed after each call, so each report adds exactly one
            // line.
            try (FileWriter fw = new FileWriter(filePath,true)) {
                fw.write(report);
                fw.write(System.lineSeparator());
            }
            logger.info("write report to " + filePath + ",data:" + report);
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
