/*
 * Polls the gateway for replies sent from handsets. recv posts to the configured "replyurl" with
 * the same signed account, timestamp, random and access-key fields that the report poll uses.
 * processResponse hands each MoInfos entry to writerReply, passing the sender, text, rebuilt
 * called number and reply time.
 */
package cn.com.talrolor.sms.channel.http.template.weiwangtonglian;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive {
    private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);

    public String recv() {
        //url
        String url = param.getString("replyurl");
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
            // The random and timestamp put in the map must be the same values used to compute the
            // access key.
            param_map.put("AccessKey", SmsSenderUtil.calcMoReportSign(AccountId, password, random, timestamp));
            param_map.put("Random", random + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param_map;
    }

    public String processResponse(String resp) {
        // The result is never changed, so every call returns "1" whatever the reply holds.
        String result = "1";
        try {
            if (resp != null && !"".equals(resp)) {
                JSONObject parseObject = JSONObject.parseObject(resp);
                if ("succ".equals(parseObject.getString("Result"))) {
                    JSONArray MoInfos = parseObject.getJSONArray("MoInfos");
                    if (MoInfos != null && MoInfos.size() > 0) {
                        for (int i = 0; i < MoInfos.size(); i++) {
                            JSONObject MoInfo = MoInfos.getJSONObject(i);
                            // 手机号
                            String mdn = MoInfo.getString("PhoneNos");
                            MoInfo.getString("MsgId");
                            String extno = MoInfo.getString("ExtendNo");
                            String prefix = param.getString("prefix");
                            // The called number is rebuilt as prefix plus extension. For example,
                            // prefix "1069" and ExtendNo "12" give "106912", the reverse of the
                            // split done when sending. A null prefix counts as empty.
                            String callMdn = (prefix == null ? "" : prefix) + extno;
                            String content = MoInfo.getString("MoContent");
                            String reply_time = MoInfo.getString("MoTime");
                            // Unlike delivery reports, the sender number and MoTime are passed on
                            // exactly as received.
                            writerReply(mdn, content, callMdn, reply_time, true);
                        }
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
