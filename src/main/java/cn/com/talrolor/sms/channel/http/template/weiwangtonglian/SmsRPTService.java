/*
 * Polls the same gateway for delivery reports. recv posts to the configured "reporturl" through
 * the base class, using the signed field map from createRequestmap. processResponse walks the
 * ReportInfos array, normalises each phone number and report time, and writes one report per entry
 * with writerReport. The main method parses a fixed sample reply and prints its fields to the
 * console; it writes no reports.
 */
package cn.com.talrolor.sms.channel.http.template.weiwangtonglian;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends AbstractBaseReceive {
    private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
    /**
     * Report times are written in the compact yyyyMMddHHmmss form.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    public String recv() {
        //url
        String url = param.getString("reporturl");
        return super.recv(url);
    }

    public Map<String, String> createRequestmap() {
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String AccountId = param.getString("AccountId");
            String password = param.getString("password");
            param_map.put("AccountId", AccountId);
            long random = SmsSenderUtil.getRandom();
            long timestamp = SmsSenderUtil.getCurrentTime();
            param_map.put("Timestamp", timestamp + "");
            // The access key comes from the same signing routine as reply polling. The random and
            // timestamp values signed here must be the ones sent in the map.
            param_map.put("AccessKey", SmsSenderUtil.calcMoReportSign(AccountId, password, random, timestamp));
            param_map.put("Random", random + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param_map;
    }

    /**
     * The returned code reflects only the last report processed. It is "1" when the reply is
     * empty, not "succ", or has no entries.
     */
    public String processResponse(String resp) {
        // The delivery state travels in desc as the ReportCode; DELIVRD gives result "0".
        String result = "1";
        try {
            if (resp != null && !"".equals(resp)) {
                JSONObject parseObject = JSONObject.parseObject(resp);
                if ("succ".equals(parseObject.getString("Result"))) {
                    JSONArray ReportInfos = parseObject.getJSONArray("ReportInfos");
                    if (ReportInfos != null && ReportInfos.size() > 0) {
                        // An exception on any entry stops the loop; entries before it have already
                        // been written.
                        for (int i = 0; i < ReportInfos.size(); i++) {
                            JSONObject reportInfo = ReportInfos.getJSONObject(i);
                            // 手机号
                            String mdn = reportInfo.getString("PhoneNos");
                            String smsId = reportInfo.getString("MsgId");
                            String reportTime = reportInfo.getString("ReportTime");
                            //状态
                            String stat = reportInfo.getString("ReportCode");
                            reportInfo.getString("ReportDesc");
                            reportInfo.getString("ExtendNo");
                            String desc = stat;
                            // Numbers get leading zeros so that each starts with "00".
                            // "62800000001" becomes "0062800000001", and one leading "0" gets one
                            // more. Numbers already starting "00" are left as is. A missing
                            // PhoneNos throws and ends the loop.
                            if (mdn.startsWith("00")) {
                                log.info("00 mobile:" + mdn);
                            } else if (mdn.startsWith("0")) {
                                log.info("0 mobile:" + mdn);
                                mdn = 0 + mdn;
                            } else {
                                mdn = "00" + mdn;
                            }
                            //转成标准时间
                            Date d = DateUtils.parseDate(reportTime, new String[]{"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"});
                            String new_reportTime = fdt.format(d);
                            result = "DELIVRD".equals(desc) ? "0" : "1";
                            writerReport(result, desc, smsId, mdn, new_reportTime);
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
     * Runs the parsing steps against the sample reply without normalising the number. It prints
     * the entry, MsgId, number and the raw report time, but not the formatted time.
     */
    public static void main(String[] args) throws ParseException {
        String resp = "{\"Result\":\"succ\",\"Reason\":\"成功\",\"ReportInfos\":[{\"MsgId\":\"2001061418349910698\",\"PhoneNos\":\"62800000001\",\"SendTime\":\"2020-01-06 14:18:35\",\"ReportDesc\":\"未知原因\",\"ReportCode\":\"LM0014\",\"ReportTime\":\"2020-01-06 14:18:37\",\"SpNo\":\"9999\",\"ExtendNo\":\"\",\"OutId\":\"\",\"SendCode\":\"1\",\"SendDesc\":\"0\",\"AccountId\":\"demo_account\",\"SourceCode\":\"0\",\"SourceDesc\":\"UNDELIVERABLE UNDELIVERABLE_REJECTED_OPERATOR\",\"SplitCount\":2,\"MsgNo\":1}]} ";
        JSONObject parseObject = JSONObject.parseObject(resp);
        if ("succ".equals(parseObject.getString("Result"))) {
            JSONArray ReportInfos = parseObject.getJSONArray("ReportInfos");
            if (ReportInfos != null && ReportInfos.size() > 0) {
                for (int i = 0; i < ReportInfos.size(); i++) {
                    JSONObject reportInfo = ReportInfos.getJSONObject(i);
                    // 手机号
                    String mdn = reportInfo.getString("PhoneNos");
                    String smsId = reportInfo.getString("MsgId");
                    String reportTime = reportInfo.getString("ReportTime");
                    //状态
                    String stat = reportInfo.getString("ReportCode");
                    reportInfo.getString("ReportDesc");
                    reportInfo.getString("ExtendNo");
                    String desc = stat;
                    //转成标准时间
                    Date d = DateUtils.parseDate(reportTime, new String[]{"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"});
                    fdt.format(d);
                    System.out.println(reportInfo);
                    System.out.println(smsId);
                    System.out.println(mdn);
                    System.out.println(reportTime);
                }
            }
        }
    }
}
