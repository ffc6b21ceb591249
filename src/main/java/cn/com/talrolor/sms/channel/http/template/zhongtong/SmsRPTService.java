/*
 * Polls the second gateway for delivery reports by posting its credentials as a JSON body itself,
 * rather than going through the base class recv. processResponse walks the returned data array and
 * writes one report per entry, keyed by the gateway msgid. Status and time are passed through as
 * received.
 */
package cn.com.talrolor.sms.channel.http.template.zhongtong;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends AbstractBaseReceive {
    private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);

    /**
     * @Function: 获取状态报告
     * @return
     */
    @Override
    public String recv() {
        String url = param.getString("reporturl");
        String result = "1";
        String resp = "";
        try {
            // The map is serialised and parsed back into a JSONObject so HttpClientUtil.post gets
            // a JSON body. Any network or parse exception leaves result at "1".
            resp = HttpClientUtil.post(url, JSONObject.parseObject(JSON.toJSONString(createRequestmap())),"utf-8");
            log.info(super.channelId + ",repor：" + resp);
            //处理响应报文返回提交结果
            result = processResponse(resp);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Map<String, String> createRequestmap() {
        //创建参数map
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            param_map.put("uid", param.getString("uid"));
            param_map.put("password", MD5Util.getMD5(param.getString("password")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param_map;
    }

    @Override
    public String processResponse(String resp) {
        String result = "1";
        try {
            JSONObject obj = JSONObject.parseObject(resp);
            log.info("obj:" + obj);
            // result becomes "0" whenever the gateway answers with code "0", even when count is
            // zero and no report is written.
            if (obj.get("code") != null && obj.getString("code").equals("0")) {
                result = "0";
                if (obj.get("count") != null && Integer.valueOf(obj.get("count").toString()) > 0) {
                    JSONArray resArr = JSONObject.parseArray(obj.get("data").toString());
                    log.info("resArr:" + resArr);
                    for (int k = 0; k < resArr.size(); k++) {

                        JSONObject json = resArr.getJSONObject(k);
                        // A field missing from an entry makes get return null, so toString throws.
                        // The catch then skips that entry and every entry after it.
                        String mdn = json.get("mobile").toString();
                        String smsId = json.get("msgid").toString();
                        String stat = json.get("status").toString();
                        String desc = json.get("desc").toString();
                        String reportTime = json.get("time").toString();

                        // The report's status replaces desc, and only DELIVRD is written with result "0".
                        // The time is passed on unformatted.
                        desc = stat;
                        writerReport("DELIVRD".equals(desc) ? "0" : "1", desc, smsId, mdn, reportTime);

                    }
                } else {
                    log.info("no reports");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        }

        return result;
    }
}
