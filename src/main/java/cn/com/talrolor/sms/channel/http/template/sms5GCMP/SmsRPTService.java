/*
 * Turns one delivery report into a report record, but only once the matching send can be found
 * through JedisUtil. It takes the message id, the first success receiver or else the first failure
 * receiver, and the status, and maps the status to a result code. The lookup key combines a
 * channel key with the id and the mobile. When no stored send exists, the raw message is parked
 * under a subout_ key instead of being written.
 */
package cn.com.talrolor.sms.channel.http.template.sms5GCMP;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory
            .getLogger(SmsRPTService.class);

    private static FastDateFormat fdt = FastDateFormat
            .getInstance("yyyyMMddHHmmss");


    @Override
    public void parseMsg(String msg) {
        String result = "1";
        try {
            logger.info(msg);
            JSONObject msgs = JSONObject.parseObject(msg);

            JSONObject reprot = JSONObject.parseObject(msgs.getString("body"));
            String task_id = reprot.getString("msgId");
            JSONArray succmobiles = reprot.getJSONArray("sucReceivers");
            JSONArray failmobiles = reprot.getJSONArray("failReceivers");
            String mobile = "";
            // At least one receiver array must be non-empty. If the success list is null or empty,
            // the failure list is read, and an empty or missing failure list throws into the
            // catch.
            if (succmobiles != null && !succmobiles.isEmpty() && succmobiles.size() > 0) {
                mobile = succmobiles.getString(0);
            } else {
                mobile = failmobiles.getString(0);
            }
            String status = reprot.getString("msgSendStatus");
            String desc = reprot.getString("msgMsg");

            if(StringUtils.isBlank(desc)){
                desc=status;
            }

            String new_reportTime = fdt
                    .format(new Date());
            logger.info("打印的信息为:task_id:" + task_id + ",mobile" + mobile + ",status"
                    + status);
            // Statuses "1" and "3" both count as delivered and replace desc with DELIVRD. Any
            // other status keeps result "1" and the provider text, or the status itself when that
            // text is blank.
            if ("1".equals(status)|| "3".equals(status)) {
                //发送成功
                result ="0";
                desc="DELIVRD";
            }
            String  channel_key=channelId;
            if(param != null && param.containsKey("channel_key") && param.getString("channel_key") != null && !"".equals(param.getString("channel_key"))){
                channel_key = param.getString("channel_key");
            }
            // For channel_key c1, task id T9 and mobile 13800000000, the lookup key is
            // arv_c1_T9_13800000000_0 at index 6. The inherited channelId is used when param has
            // no non-empty channel_key.
            String msgId = task_id+"_"+mobile;
            String arrive_key = "arv_"+channel_key+"_"+msgId+"_0";
            SendRequest sendRequest = (SendRequest)JedisUtil.getObject(6,arrive_key);
            if(sendRequest == null){
                // Instead of writing a report, the raw message is stored under subout_ plus the
                // lookup key, with an expiry argument of 60.
                JedisUtil.setObject(6,"subout_"+arrive_key,msg,60);
                logger.info("subout_"+arrive_key);
            }else {
                writerReport(result, desc, task_id,
                        mobile, new_reportTime);
            }

        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
