/*
 * Sends a channel request that carries MD5 hashes of the target phone numbers, then turns the JSON
 * reply into per-number records on a message queue. The one-argument sendSms applies speed control
 * and calls the three-argument sendSms, which builds the body with createRequestmapJSON, posts it,
 * and hands the reply to processResponse. Numbers the reply accepts go through writerSuccRecord,
 * which maps each hash back to a plain number with getMdn and publishes a submit line plus a
 * DELIVRD report through putFailSubmitAndReport. Other outcomes go to the inherited writerSubmit,
 * and getSubmitString and getReportString render the tab-separated KEY=VALUE lines.
 */
package cn.com.talrolor.sms.channel.http.template.HbTongYong;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.mmsZGYD3.SequeuesHandler;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    /**
     * Layout for SEND_TIME in submit lines; FastDateFormat is thread-safe, so one static instance
     * can serve every sending thread.
     */
    public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Compact 14-digit layout used for ARRIVE_TIME in report lines.
     */
    public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    /**
     * Throttles before each send: a positive "speed" in the inherited param goes to controlSpeed,
     * while a missing, zero or negative value falls back to getSpeed. The request is then posted
     * to the "sendurl" address as UTF-8.
     */
    public String sendSms(SendRequest sendRequest) {
        Integer speed = param.getInteger("speed");
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else
            speedUtil.getSpeed(param);
        String send_url = param.getString("sendurl");
        return sendSms(send_url, sendRequest, "utf-8");
    }

    /**
     * Builds the JSON body by splitting the number list on commas and replacing each entry with
     * its MD5 hash. serialNumber is the configured channel followed by the next SequeuesHandler
     * id, joined as text. Any exception, such as a null number list, is logged and the map is
     * returned as filled so far, which can be empty.
     */
    public JSONObject createRequestmapJSON(SendRequest sendRequest) {

        JSONObject param_map = new JSONObject();

        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
            String callMdn = sendRequest.getCallMdn();

            // Only one trailing comma is removed, e.g. "a,b," becomes "a,b" and yields a
            // two-element value array.
            if (mdn.endsWith(","))
                mdn = mdn.substring(0, mdn.lastIndexOf(","));


            JSONArray mdns = new JSONArray();
            // Empty entries between commas, as in "a,,b", are kept and hashed too, giving three
            // hashes.
            String[] m = mdn.split(",");
            for (int i = 0; i < m.length; i++) {
                mdns.add(MD5Util.getMD5(m[i]));
            }
            String prefix = param.getString("prefix");
            String channel = param.getString("channel");

            if (prefix != null && !"".equals(prefix)) {
                if (callMdn.length() > prefix.length())
                    srcId = callMdn.substring(prefix.length());
            }

            String serialNumber = channel + SequeuesHandler.nextId();

            param_map.put("serialNumber", serialNumber);
            param_map.put("channel", channel);
            param_map.put("key", "PHN_MD5");
            param_map.put("value", mdns);
            param_map.put("encryptionType", "MD5");
            param_map.put("userType", "1");
        } catch (Exception e) {
            log.error("md5 password fail_" + e.getMessage(), e);
        }
        return param_map;
    }

    /**
     * Returns "1" on every path; per-number outcomes are reported as records, not through the
     * return value. A null reply and a non-200 code each write one failure record for the whole
     * request, the latter using the reply's "message" as description. A 200 reply writes one
     * record per userVos entry.
     */
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";

        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);

                if ("200".equals(res.getString("code"))) {
                    // The original comma list is read once, before the loop, because
                    // writerSuccRecord overwrites the request's number with a single matched
                    // number on each success; reading it inside the loop would lose the other
                    // numbers.
                    String mdn_str = sendRequest.getMdn();
                    JSONArray userVos = JSONArray.parseArray(res.getString("userVos"));

                    for (int i = 0; i < userVos.size(); i++) {

                        JSONObject userVo = JSONObject.parseObject(userVos.get(i).toString());

                        String successful = userVo.getString("successful");
                        String value = userVo.getString("value");

                        // value is matched against MD5 hashes of the original numbers, so the
                        // plain number can be recovered for the record.
                        if ("0".equals(successful)) {
                            writerSuccRecord(sendRequest, "0", desc, value, mdn_str);
                        } else { // 用户已存在
                            // Any successful value other than "0", including a missing one, is
                            // recorded as a failure for the number whose hash matches value.
                            String mdn = getMdn(mdn_str, value);
                            writerSubmit(sendRequest, result, "已有用户", smsId, false, mdn);
                        }
                    }
                } else { // 系统错误
                    desc = res.getString("message");
                    writerSubmit(sendRequest, result, desc, smsId, false);
                }
            } else { //网络问题
                writerSubmit(sendRequest, result, desc, smsId, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
            writerSubmit(sendRequest, result, desc, smsId, false);
        }
        return result;
    }

    /**
     * 发送短信
     *
     * @param send_url
     * @param sendRequest 原始数据
     * @param charset     参数编码
     * @return 结果码
     */
    @Override
    public String sendSms(String send_url, SendRequest sendRequest, String charset) {
        // Callers always get "1": it is only replaced by processResponse's result, which is itself
        // always "1".
        String result = "1";

        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        JSONObject param_map = createRequestmapJSON(sendRequest);

        // An empty or null number list skips the post and writes no record at all.
        if (!"".equals(mdn) && mdn != null && param_map != null) {
            // Kept when the post throws; it has no "code" field, so processResponse takes its
            // non-200 branch and records a failure.
            String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
            try {
                resp = HttpClientUtil.post(send_url, param_map, charset, false);
                long duration = System.currentTimeMillis() - begin;
                log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + JSONObject.parseObject(JSON.toJSONString(param_map)) + ",resp:" + resp + " (" + duration + "ms)");
            } catch (Exception e) {

                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }

            try {
                result = processResponse(sendRequest, resp);

            } catch (Exception e) {

                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
        }
        return result;
    }

    /**
     * Hashes each comma-separated entry of mdn_str and returns the first whose MD5 equals mdnMD5,
     * e.g. list "a,b" with the hash of "b" returns "b". With no match or a null list it returns
     * the fixed literal 13000000000.
     */
    public String getMdn(String mdn_str, String mdnMD5) throws Exception {

        //重新获取原始号码
        if (mdn_str != null) {
            String[] mdns = mdn_str.split(",");
            if (mdns != null && mdns.length > 0) {
                for (int j = 0; j < mdns.length; j++) {
                    String mdn = mdns[j];
                    String md5 = MD5Util.getMD5(mdn);
                    if (md5.equals(mdnMD5)) {
                        return mdn;
                    }
                }
            }
        }
        return "13000000000";
    }


    /**
     * Publishes one submit/report pair per message segment: a size of 3 sends three pairs with num
     * 0, 1 and 2, each with a fresh 32-character lowercase hex id from a hyphen-free UUID. A size
     * of zero publishes nothing. The request is changed in place, its number list replaced by the
     * single matched number.
     */
    public void writerSuccRecord(SendRequest sendRequest, String result, String desc, String mdnMD5, String mdn_str) {
        try {
            int size = sendRequest.getSize();

            //重新获取原始号码
            if (mdn_str != null) {
                String[] mdns = mdn_str.split(",");
                if (mdns != null && mdns.length > 0) {
                    String mdn = getMdn(mdn_str, mdnMD5);

                    for (int i = 0; i < size; i++) {
                        sendRequest.setResult(result);
                        sendRequest.setNum(i);
                        sendRequest.setMdn(mdn);
                        String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                        sendRequest.setMsgId(uuid);
                        sendRequest.setSendTime(System.currentTimeMillis());

                        // An existing description is kept; desc only fills an empty one, so later
                        // segments reuse whatever the first one set.
                        if (sendRequest.getResult_resc() == null || "".equals(sendRequest.getResult_resc())) {
                            sendRequest.setResult_resc(desc);
                        }
                        putFailSubmitAndReport(sendRequest);
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            log.error("_" + e.getMessage(), e);
        }
    }

    /**
     * 日志数据输入实时队列
     *
     * @param sendRequest
     */
    public static void putFailSubmitAndReport(SendRequest sendRequest) {
        String submit = getSubmitString(sendRequest);
        String report = getReportString(sendRequest);
        String topic = "sms_submit";
        String topic_report = "sms_report";
        if (sendRequest.getSource() != null && sendRequest.getSource().startsWith("inter")) {
            topic = "inter_submit";
            topic_report = "inter_report";
        }
        boolean send_result = MQFactory.getInstance().send(submit, topic, "submit");
        log.info("send_result:" + send_result + ",submit_topic:" + submit);
        if ("0".equals(sendRequest.getResult())) {
            boolean send_report = MQFactory.getInstance().send(report, topic_report, "report");
            log.info("send_report:" + send_report + ",report_topic:" + report);
        }
    }

    /**
     * Renders a tab-separated KEY=VALUE line. RESULT is always written as 0 whatever the request
     * holds, so the outcome shows only in DESC.
     */
    public static String getSubmitString(SendRequest sendRequest) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TASKID=");
        buffer.append(sendRequest.getTaskId());
        buffer.append("\t");
        buffer.append("MESSAGEID=");
        buffer.append(sendRequest.getMsgId());
        buffer.append("\t");
        buffer.append("SEQUENCENO=");
        buffer.append(sendRequest.getSequenceId());
        buffer.append("\t");
        buffer.append("SIZES=");
        buffer.append(sendRequest.getSize());
        buffer.append("\t");
        buffer.append("MDN=");
        buffer.append(sendRequest.getMdn());
        buffer.append("\t");
        buffer.append("NUM=");
        buffer.append(sendRequest.getNum());
        buffer.append("\t");
        buffer.append("RESULT=0");
        buffer.append("\t");
        buffer.append("DESC=");
        // Result "0" gives the succ message; otherwise a non-empty result description wins, then
        // "99" gives network_fail, and anything else gives fail.
        if ("0".equals(sendRequest.getResult())) {
            buffer.append(SystemMessage.getString("succ"));
        } else {
            if (sendRequest.getResult_resc() != null && !"".equals(sendRequest.getResult_resc())) {
                buffer.append(sendRequest.getResult_resc());
            } else if ("99".equals(sendRequest.getResult()))
                buffer.append(SystemMessage.getString("network_fail"));
            else
                buffer.append(SystemMessage.getString("fail"));
        }
        buffer.append("\t");
        buffer.append("CALLMDN=");
        buffer.append(sendRequest.getCallMdn());
        buffer.append("\t");
        buffer.append("CONTENT=");
        // Line breaks become form feeds and tabs are removed, so content cannot split the
        // tab-separated record; a CRLF becomes two form feeds, e.g. "a\r\nb" gives "a\f\fb".
        buffer.append(sendRequest.getContent()
                .replaceAll("\r\n", "\f\f")
                .replaceAll("\n", "\f")
                .replaceAll("\r", "\f")
                .replaceAll("\t", ""));
        buffer.append("\t");
        buffer.append("SPID=");
        buffer.append(sendRequest.getSpId());
        buffer.append("\t");
        buffer.append("SEND_TIME=");
        // A sendTime of zero or less counts as unset, so the current time is written instead.
        if (sendRequest.getSendTime() > 0) {
            buffer.append(FORMAT.format(new Date(sendRequest.getSendTime())));
        } else {
            buffer.append(FORMAT.format(new Date()));
        }
        buffer.append("\t");
        buffer.append("CHANNELID=");
        buffer.append(sendRequest.getChannelId());
        String sn = sendRequest.getSn();
        // SN, SOURCE, AGAIN_SEND, UID and STAT_DESC are appended only when non-empty, each
        // preceded by its own tab.
        if (sn != null && !"".equals(sn)) {
            buffer.append("\t");
            buffer.append("SN=");
            buffer.append(sn);
        }
        String source = sendRequest.getSource();
        if (source != null && !"".equals(source)) {
            buffer.append("\t");
            buffer.append("SOURCE=");
            buffer.append(source);
        }

        String again_send = sendRequest.getAgain_send();
        if (again_send != null && !"".equals(again_send)) {
            buffer.append("\t");
            buffer.append("AGAIN_SEND=");
            buffer.append(again_send);
        }

        String uid = sendRequest.getUserId();
        if (uid != null && !"".equals(uid)) {
            buffer.append("\t");
            buffer.append("UID=");
            buffer.append(uid);
        }
        //扩展字段中的 srcId 写入 STAT_DESC
        String srcId = sendRequest.getExtend();
        if (srcId != null && !"".equals(srcId)) {
            buffer.append("\t");
            buffer.append("STAT_DESC=");
            buffer.append(srcId);
        }
        // FCID and GID are grouped into one JSON object, written only if at least one is present,
        // e.g. {"FCID":"f"} when only fcid is set.
        JSONObject DYNCKEY = new JSONObject();
        String fcid = sendRequest.getFcid();
        if (fcid != null && !"".equals(fcid)) {
            DYNCKEY.put("FCID", fcid);
        }
        String gid = sendRequest.getGid();
        if (gid != null && !"".equals(gid)) {
            DYNCKEY.put("GID", gid);
        }
        if (!DYNCKEY.isEmpty()) {
            buffer.append("\t");
            buffer.append("DYNCKEY=");
            buffer.append(DYNCKEY.toJSONString());
        }
        //以下字段为非submit字段
        String cmppCall = sendRequest.getCmppCall();
        // Written even when the value is null, in which case the text null appears.
        buffer.append("\t");
        buffer.append("CMPPCALL=");
        buffer.append(cmppCall);

        String apiType = sendRequest.getApiType();
        buffer.append("\t");
        buffer.append("APITYPE=");
        buffer.append(apiType);
        return buffer.toString();
    }

    /**
     * Builds the matching delivery report with RESULT 0 and DESC always DELIVRD. Unlike the submit
     * line, SENDTIME is raw epoch milliseconds and an optional PRICE field may be added.
     */
    public static String getReportString(SendRequest sendRequest) {
        StringBuffer buff = new StringBuffer();
        String spid = sendRequest.getSpId();
        buff.append("SPID=");
        buff.append(spid);
        buff.append("\t");
        buff.append("MESSAGEID=");
        buff.append(sendRequest.getMsgId());
        buff.append("\t");
        buff.append("CHANNELID=");
        buff.append(sendRequest.getChannelId());
        buff.append("\t");
        String callMdn = sendRequest.getCallMdn();
        buff.append("CALLMDN=");
        buff.append(callMdn);
        buff.append("\t");
        String mdn = sendRequest.getMdn();
        buff.append("MDN=");
        buff.append(mdn);
        buff.append("\t");
        buff.append("NUM=");
        buff.append(sendRequest.getNum());
        buff.append("\t");
        buff.append("RESULT=0");
        buff.append("\t");
        buff.append("DESC=DELIVRD");
        buff.append("\t");
        buff.append("ARRIVE_TIME=");
        Random r1 = new Random();
        // Arrival is set 1 to 8 seconds ahead: nextInt(8) yields 0 to 7, plus 1, times 1000 ms.
        buff.append(REPORT_FORMAT.format(new Date(System.currentTimeMillis() + (r1.nextInt(8) + 1) * 1000)));
        buff.append("\t");
        String taskid = sendRequest.getTaskId();
        buff.append("TASKID=");
        buff.append(taskid);
        buff.append("\t");
        int size = sendRequest.getSize();
        buff.append("SIZES=");
        buff.append(size);
        buff.append("\t");
        long sendTime = sendRequest.getSendTime();
        buff.append("SENDTIME=");
        buff.append(sendTime);
        buff.append("\t");
        String content = sendRequest.getContent();
        // CONTENT and its trailing tab are written only for non-empty content, cleaned the same
        // way as in the submit line.
        if (content != null && !"".equals(content)) {
            buff.append("CONTENT=");
            buff.append(sendRequest.getContent()
                    .replaceAll("\r\n", "\f\f")
                    .replaceAll("\n", "\f")
                    .replaceAll("\r", "\f")
                    .replaceAll("\t", ""));
            buff.append("\t");
        }
        String sn = sendRequest.getSn();
        if (sn != null && !"".equals(sn)) {
            buff.append("\t");
            buff.append("SN=");
            buff.append(sn);
        }
        String source = sendRequest.getSource();
        if (source != null && !"".equals(source)) {
            buff.append("\t");
            buff.append("SOURCE=");
            buff.append(source);
        }

        String again_send = sendRequest.getAgain_send();
        if (again_send != null && !"".equals(again_send)) {
            buff.append("\t");
            buff.append("AGAIN_SEND=");
            buff.append(again_send);
        }
        String uid = sendRequest.getUserId();
        if (uid != null && !"".equals(uid)) {
            buff.append("\t");
            buff.append("UID=");
            buff.append(uid);
        }
        String price = sendRequest.getPrice();
        if (price != null && !"".equals(price)) {
            buff.append("\t");
            buff.append("PRICE=");
            buff.append(price);
        }
        JSONObject DYNCKEY = new JSONObject();
        String fcid = sendRequest.getFcid();
        if (fcid != null && !"".equals(fcid)) {
            DYNCKEY.put("FCID", fcid);
        }
        String gid = sendRequest.getGid();
        if (gid != null && !"".equals(gid)) {
            DYNCKEY.put("GID", gid);
        }
        if (!DYNCKEY.isEmpty()) {
            buff.append("\t");
            buff.append("DYNCKEY=");
            buff.append(DYNCKEY.toJSONString());
        }
        //以下字段为非report字段
        String cmppCall = sendRequest.getCmppCall();
        buff.append("\t");
        buff.append("CMPPCALL=");
        buff.append(cmppCall);

        String apiType = sendRequest.getApiType();
        buff.append("\t");
        buff.append("APITYPE=");
        buff.append(apiType);
        return buff.toString();
    }

    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }
}
