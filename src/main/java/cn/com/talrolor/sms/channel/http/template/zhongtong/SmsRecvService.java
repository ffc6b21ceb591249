/*
 * Polls the second gateway for inbound replies by posting uid and the MD5 password as JSON to
 * replyurl. Each entry in the returned data array goes to writerReply. Unlike the first gateway's
 * version, the extension is passed as the called number without adding a prefix, and the time is
 * not reformatted.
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

public class SmsRecvService extends AbstractBaseReceive {
    private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);

    /**
     * @Function: 获取状态上行
     * @return
     */
    @Override
    public String recv() {
        String url = param.getString("replyurl");
        String result = "1";
        String resp = "";
        try {
            resp = HttpClientUtil.post(url, JSONObject.parseObject(JSON.toJSONString(createRequestmap())),"utf-8");
            log.info(super.channelId + ",replys：" + resp);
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
            // "0" is returned whenever the gateway answers with code "0". The "no replys" log is
            // reached only when code is missing or not "0", not when the data list is empty.
            if (obj.get("code") != null && obj.getString("code").equals("0")) {
                result = "0";
                if (obj.get("count") != null && Integer.valueOf(obj.get("count").toString()) > 0) {
                    JSONArray resArr = JSONObject.parseArray(obj.get("data").toString());
                    log.info("resArr:" + resArr);
                    for (int i = 0; i < resArr.size(); i++) {

                        JSONObject json = resArr.getJSONObject(i);
                        // getString returns null for a missing field instead of throwing, so a
                        // partial entry is still written with nulls.
                        writerReply(json.getString("mobile"), json.getString("content"), json.getString("extend"), json.getString("time"),true);
                    }
                }
            } else {
                log.info(super.channelId + ",no replys");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(super.channelId + "," + resp + "_" + e.getMessage(), e);
        }

        return result;
    }
}
