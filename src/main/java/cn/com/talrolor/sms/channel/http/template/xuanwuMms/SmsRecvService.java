/*
 * Turns a pushed uplink message into writerReply calls, one for each dataList entry that has
 * phone, content and specNumber. The payload may come wrapped in a body key or bare. Only type
 * MOTICKET with a positive total is processed. Any exception is logged with the raw message and
 * ends the loop.
 */
package cn.com.talrolor.sms.channel.http.template.xuanwuMms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);

    /**
     * 接收上行
     */
    public void parseMsg(String msg) {
        try {

            // {"body":{"total":2,"dataList":[{"source":"2",
            // "operatorCode":"CHINAMOBILE","receiveTime":"1709972222","content":"100万车险理赔免费领取","channel":"SMS","gatewayId":"9999"}],"type":"MOTICKET"}}
            JSONObject body = JSONObject.parseObject(msg);
            JSONObject reply = body;
            // Parses the text of body again, so a wrapped payload and a bare one are read the same
            // way.
            if (body.containsKey("body")) {
                reply = JSONObject.parseObject(body.getString("body"));
            }
            String type = reply.getString("type");// MOTICKET

            Integer total = reply.getInteger("total");
            if (type != null && "MOTICKET".equals(type)) {
                if (total > 0) {
                    JSONArray bodyList = reply.getJSONArray("dataList");
                    // Loops over the entries actually present, not over total.
                    for (int i = 0; i < bodyList.size(); i++) {
                        JSONObject moTicket = bodyList.getJSONObject(i);
                        String mdn = moTicket.getString("phone");
                        String content = moTicket.getString("content");
                        String reportTime = moTicket.getString("receiveTime");
                        String callMdn = moTicket.getString("specNumber");
                        // Runs before the null check, so entries that get skipped are still
                        // logged.
                        logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",reportTime:" + reportTime);
                        // An entry missing any of the three fields is skipped and writes no
                        // record.
                        if (mdn != null && content != null && callMdn != null) {
                            // 86开头剔除86
                            if (mdn.startsWith("86")) {
                                // Removes the first two characters, so "86" followed by an
                                // 11-digit number leaves just the 11 digits.
                                mdn = mdn.substring(2);
                            }
                            // specNumber is passed on as the called number, with receiveTime as
                            // the time.
                            writerReply(mdn, content, callMdn, reportTime, true);
                        }
                    }
                }

            }

        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }

}
