/*
 * Stands in for a real SMS gateway: sendSms only applies speed control, marks the request as
 * result "0" and passes it to writerSuccRecord. That method splits the recipient list, and
 * putSuccSubmitAndReport then builds one submit record and one DELIVRD report for each recipient
 * and each message part. Submits go straight to a queue topic. Reports are either queued at once
 * or, when a random delay applies to the SP, added through JedisUtil.zadd to a delayed set scored
 * by the report time. Building a report with getReportString also increments per-channel counters
 * through getSpeed, so it is not free of side effects.
 */
package cn.com.talrolor.sms.channel.http.template.defaultSuccess;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.XuniSendRuleConfigSyncHandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{

    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    
    /**状态报告处理类**/
    public static  SmsRPTService report = new SmsRPTService();
    
    /**
     * FastDateFormat is thread-safe, so one static instance can be shared by every send.
     */
    public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Gives the 14-digit ARRIVE_TIME value with no separators, in the form yyyyMMddHHmmss.
     */
    private static DateTimeFormatter REPORT_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");


    /**
     * Fallback for the xuni_unkown_channel rule when it is blank; requests on the matching channel
     * still get submit records but no reports.
     */
    public static String unknowChannelId= SystemMessage.getString("unknowChannelId","unknowChannelId");

    /**
     * Held per connection instance, so each instance paces its own sends.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    /**
     * No HTTP request is built for this channel, so there is no parameter map.
     */
    @Override
    public Map<String,String> createRequestmap(SendRequest sendRequest){
        return null;
    }

    /**
     * A positive "speed" in the channel params throttles through controlSpeed; otherwise getSpeed
     * is called with the params. The result is always "0" with DELIVRD, whatever the recipients.
     */
    @Override
    public String sendSms(SendRequest sendRequest){
        Integer speed = param.getInteger("speed");
        if(speed != null && speed > 0) {
            speedUtil.controlSpeed(speed,param);
        }else{
            speedUtil.getSpeed(param);
        }
        String result="0";
        String desc="DELIVRD";
        sendRequest.setResult(result);
        writerSuccRecord(sendRequest,result,desc);
        return result;
    }
    
    /**
     * Splits the comma-separated MDN list and writes records per recipient. Any exception ends the
     * whole batch at the catch, such as too few vars or a bad delay setting.
     * Recipients already handled keep their records.
     */
    public void writerSuccRecord(SendRequest sendRequest,String result,String desc){

        try{
            String mdn_str = sendRequest.getMdn();
            if(mdn_str != null) {
                String[] mdns = mdn_str.split(",");
                String content = sendRequest.getContent();
                if(mdns != null && mdns.length > 0){
                    for(int j=0; j < mdns.length; j++){
                        String mdn = mdns[j];
                        String source = sendRequest.getSource();
                        // For sources containing "mms", the j-th element of the vars JSON array is
                        // appended after '#'. content is read before the loop, so each recipient
                        // gets the original text plus only its own var. For example, "hi" with
                        // vars ["a","b"] gives "hi#a", then "hi#b".
                        if(source != null && source.contains("mms")) {
                            if (StringUtils.isNotBlank(sendRequest.getVars())) {
                                JSONArray array = JSONArray.parseArray(sendRequest.getVars());
                                sendRequest.setContent(content + "#" + array.get(j).toString());
                            } else {
                                sendRequest.setContent(sendRequest.getContent());
                            }
                        }
                        // The same request object is passed for every recipient and is changed
                        // inside, so fields such as mdn and msgId hold the last recipient's values
                        // afterwards.
                        putSuccSubmitAndReport(sendRequest,result,desc,mdn);
                    }
                }

            }
        }catch (Exception e) {
            e.printStackTrace();
            log.error("_" + e.getMessage(), e);
        }
    }

    /**
     * Writes size submit records and size reports for one recipient. Both use the recipient's
     * fields as set on the shared request.
     */
    private void putSuccSubmitAndReport(SendRequest sendRequest, String result,String desc,String mdn) {
        String spId = sendRequest.getSpId();
        int size = sendRequest.getSize();
        LocalDateTime now = LocalDateTime.now();
        // Stays 0 unless a delay is chosen; a positive value later selects the delayed-report
        // path.
        int s = 0;
        String spSubfix = XuniSendRuleConfigSyncHandler.getInstance().getXuniSendRuleMap("sp_subfix");
        String xuniDelayTime = XuniSendRuleConfigSyncHandler.getInstance().getXuniSendRuleMap("xuni_delay_time");
        // A missing or non-numeric delay setting counts as 0, so reports are sent at once.
        Integer delayTime = NumberUtils.toInt(xuniDelayTime, 0);
        // A delay applies only when sp_subfix lists this spId and delayTime is positive.
        // nextInt(1, delayTime) draws 1..delayTime-1 and adds 2, so delayTime 10 gives 3 to 11
        // seconds.
        if (StringUtils.isNotBlank(spSubfix) && delayTime > 0) {
            List<String> list = Arrays.asList(spSubfix.split(","));
            if (list != null && list.size() > 0 && list.contains(spId)){
                s = ThreadLocalRandom.current().nextInt(1, delayTime) + 2;
                now = now.plusSeconds(s);
            }
        }
        String topic = "sms_submit";
        String topic_report = "sms_report";
        // A source starting with "inter" switches both the submit and the report topic.
        if(sendRequest.getSource() != null && sendRequest.getSource().startsWith("inter")){
            topic = "inter_submit";
            topic_report = "inter_report";
        }
        // Computed once, after any delay, so every part of this recipient shares one arrival time.
        String reportTime = now.format(REPORT_FORMAT);
        List<String> reports = new ArrayList<>();
        // A size of 0 writes no submits and no reports.
        for(int i=0;i<size;i++) {
            sendRequest.setResult(result);
            sendRequest.setNum(i);
            sendRequest.setMdn(mdn);
            // A random UUID without dashes gives a 32-character lowercase hex id per part.
            String uuid = UUID.randomUUID().toString().replace("-","").toLowerCase();

            sendRequest.setMsgId(uuid);
            sendRequest.setSendTime(System.currentTimeMillis());
            // Filled only when empty, so a value already present, including one left by an earlier
            // recipient, is kept.
            if(sendRequest.getResult_resc() == null || "".equals(sendRequest.getResult_resc())){
                sendRequest.setResult_resc(desc);
            }
            String submit = getSubmitString(sendRequest);
            // getReportString also bumps the channel's success counters, once per part.
            String report = getReportString(sendRequest,reportTime);
            reports.add(report);
            // The submit is sent whatever the delay is. A false send result is only logged and
            // does not stop the loop.
            boolean send_result = MQFactory.getInstance().send(submit,topic,"submit");
            log.info("send_result:" + send_result + ",submit_topic:" + submit);
        }
        String xuniUnkownChannel = XuniSendRuleConfigSyncHandler.getInstance().getXuniSendRuleMap("xuni_unkown_channel");
        if(StringUtils.isBlank(xuniUnkownChannel))
        {
            xuniUnkownChannel=unknowChannelId;
        }
        // s is positive only when the random delay was drawn above.
        if(s > 0){
            for(String report : reports){
                String delayed_report = "delayed_report_hl";
                // Delayed reports for "inter" sources go to a separate key.
                if(sendRequest.getSource() != null && sendRequest.getSource().startsWith("inter")) {
                    delayed_report = "delayed_inter_report";
                }
                // Reports for the matching channel are skipped here too, although their submits
                // were already sent.
                if(sendRequest.getChannelId() != null && xuniUnkownChannel != null && xuniUnkownChannel.equals(sendRequest.getChannelId())){
                    continue;
                }
                // The score is the delayed time read as epoch seconds at offset +8, and every
                // report of this recipient shares it.
                JedisUtil.zadd(delayed_report,report,now.toEpochSecond(ZoneOffset.of("+8")));
                log.info("delayed_topic:" + delayed_report + ",report:" + report);
            }
        }else{
            for(String report : reports){
                if(sendRequest.getChannelId() != null && xuniUnkownChannel != null && xuniUnkownChannel.equals(sendRequest.getChannelId())){
                    continue;
                }
                boolean send_report = MQFactory.getInstance().send(report,topic_report,"report");
                log.info("send_report:" + send_report + ",report_topic:" + report);
            }
        }
    }

    /**
     * Counts one daily success for submit responses and for reports on the channel, then
     * increments a per-second key: rs_ for result "0", rf_ otherwise. Separate from
     * speedUtil.getSpeed.
     */
    private void getSpeed(String channelId, String result) {

        FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
        String key = "stat_" + sdf.format(new Date()) + "_submitresp_succ_" + channelId;
        JedisUtil.incr(key);
        String arrKey = "stat_" + sdf.format(new Date()) + "_report_succ_" + channelId;
        JedisUtil.incr(arrKey);
        long currentsecond = System.currentTimeMillis()/1000L;
        key = "rs_" + channelId + "_" + currentsecond;

        if(!"0".equals(result)){
            key = "rf_" + channelId + "_" + currentsecond;
        }
        long value = JedisUtil.incr(key);
        // Only the first increment in a second returns 1. That call gives the key a 180-second
        // expiry and pushes its name to sms_channel_report_speed once.
        if(value == 1L){
            JedisUtil.expire(key,180);
            JedisUtil.lpush("sms_channel_report_speed",new String[]{key});
        }else{
            log.info(key+":"+value);
        }
    }

    /**
     * No gateway response exists to parse, so there is nothing to return.
     */
    @Override
    public String processResponse(SendRequest sendRequest,String res){
        return null;
    }

    /**
     * Builds one tab-separated KEY=VALUE line. RESULT is always written as 0. DESC is the "succ"
     * message when the result is "0"; otherwise it is Result_resc, or the "network_fail" message
     * for "99", or the "fail" message. CMPPCALL and APITYPE always appear and read "null" when
     * unset.
     */
    public static String getSubmitString(SendRequest sendRequest){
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
        if("0".equals(sendRequest.getResult())) {
            buffer.append(SystemMessage.getString("succ"));
        }else{
            if(sendRequest.getResult_resc() == null || "".equals(sendRequest.getResult_resc())){
                if("99".equals(sendRequest.getResult())){
                    buffer.append(SystemMessage.getString("network_fail"));
                }else{
                    buffer.append(SystemMessage.getString("fail"));
                }
            }else{
                buffer.append(sendRequest.getResult_resc());
            }
        }
        buffer.append("\t");
        buffer.append("CALLMDN=");
        buffer.append(sendRequest.getCallMdn());
        buffer.append("\t");
        buffer.append("CONTENT=");
        // Line breaks become form feeds (CRLF becomes two) and tabs are removed, so the content
        // cannot split a field. A null content throws here and ends the batch at the caller's
        // catch.
        buffer.append(sendRequest.getContent().replaceAll("\r\n", "\f\f")
                .replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
        buffer.append("\t");
        buffer.append("SPID=");
        buffer.append(sendRequest.getSpId());
        buffer.append("\t");
        buffer.append("SEND_TIME=");
        // A send time of 0 or less falls back to the current time.
        if(sendRequest.getSendTime() > 0) {
            buffer.append(FORMAT.format(new Date(sendRequest.getSendTime())));
        }else{
            buffer.append(FORMAT.format(new Date()));
        }
        buffer.append("\t");
        //channelId
        buffer.append("CHANNELID=");
        buffer.append(sendRequest.getChannelId());
        // SN, SOURCE, AGAIN_SEND, UID and STAT_DESC are written only when non-empty.
        String sn = sendRequest.getSn();
        if(sn != null && !"".equals(sn)){
            buffer.append("\t");
            buffer.append("SN=");
            buffer.append(sn);
        }
        String source = sendRequest.getSource();
        if(source != null && !"".equals(source)){
            buffer.append("\t");
            buffer.append("SOURCE=");
            buffer.append(source);
        }
        String again_send = sendRequest.getAgain_send();
        if(again_send != null && !"".equals(again_send)){
            buffer.append("\t");
            buffer.append("AGAIN_SEND=");
            buffer.append(again_send);
        }
        String uid = sendRequest.getUserId();
        if(uid != null && !"".equals(uid)){
            buffer.append("\t");
            buffer.append("UID=");
            buffer.append(uid);
        }
        // The extend value is written under the STAT_DESC key.
        String srcId = sendRequest.getExtend();
        if(srcId != null && !"".equals(srcId)){
            buffer.append("\t");
            buffer.append("STAT_DESC=");
            buffer.append(srcId);
        }

        // FCID and GID share one JSON field, for example {"FCID":"x"}. It is left out when both
        // are empty.
        JSONObject DYNCKEY = new JSONObject();
        String fcid = sendRequest.getFcid();
        if(fcid != null && !"".equals(fcid)){
            DYNCKEY.put("FCID",fcid);

        }
        String gid = sendRequest.getGid();
        if(gid != null && !"".equals(gid)){
            DYNCKEY.put("GID", gid);
        }
        if(!DYNCKEY.isEmpty()){
            buffer.append("\t");
            buffer.append("DYNCKEY=");
            buffer.append(DYNCKEY.toJSONString());
        }

        String cmppCall = sendRequest.getCmppCall();
        buffer.append("\t");
        buffer.append("CMPPCALL=");
        buffer.append(cmppCall);

        String apiType = sendRequest.getApiType();
        buffer.append("\t");
        buffer.append("APITYPE=");
        buffer.append(apiType);

        buffer.append("\t");
        buffer.append("ARRIVETIMEOUT=1");
        return buffer.toString();
    }
    
    /**
     * Uses the same layout as the submit line, with RESULT=0 and DESC=DELIVRD fixed. ARRIVE_TIME
     * comes from the caller, and SENDTIME is raw epoch milliseconds, not formatted as in the
     * submit line.
     */
    public String getReportString(SendRequest sendRequest, String reportTime){
        getSpeed(sendRequest.getChannelId(),"0");
        StringBuffer buff = new StringBuffer();
        //spId
        String spid = sendRequest.getSpId();
        buff.append("SPID=");
        buff.append(spid);
        buff.append("\t");
        //MESSAGEID
        buff.append("MESSAGEID=");
        buff.append(sendRequest.getMsgId());
        buff.append("\t");
        //channelId
        buff.append("CHANNELID=");
        buff.append(sendRequest.getChannelId());
        buff.append("\t");
        //CALLMDN
        String callMdn = sendRequest.getCallMdn();
        buff.append("CALLMDN=");
        buff.append(callMdn);
        buff.append("\t");
        //MDN
        String mdn = sendRequest.getMdn();
        buff.append("MDN=");
        buff.append(mdn);
        buff.append("\t");
        //NUM
        buff.append("NUM=");
        buff.append(sendRequest.getNum());
        buff.append("\t");
        //RESULT
        buff.append("RESULT=0");
        buff.append("\t");
        //DESC
        buff.append("DESC=DELIVRD");
        buff.append("\t");
        //ARRIVE_TIME
        buff.append("ARRIVE_TIME=");
        buff.append(reportTime);
        buff.append("\t");
        //TASKID
        String taskid = sendRequest.getTaskId();
        buff.append("TASKID=");
        buff.append(taskid);
        buff.append("\t");
        //SIZES
        int size = sendRequest.getSize();
        buff.append("SIZES=");
        buff.append(size);
        buff.append("\t");
        //SENDTIME
        long sendTime = sendRequest.getSendTime();
        buff.append("SENDTIME=");
        buff.append(sendTime);
        buff.append("\t");
        //content:content
        String content = sendRequest.getContent();
        // CONTENT is written only when non-empty, and it carries its own trailing tab.
        if(content != null && !"".equals(content)){
            buff.append("CONTENT=");
            buff.append(sendRequest.getContent().replaceAll("\r\n", "\f\f")
                    .replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
            buff.append("\t");
        }
        String sn = sendRequest.getSn();
        if(sn != null && !"".equals(sn)){
            buff.append("\t");
            buff.append("SN=");
            buff.append(sn);
        }
        String source = sendRequest.getSource();
        if(source != null && !"".equals(source)){
            buff.append("\t");
            buff.append("SOURCE=");
            buff.append(source);
        }
        String again_send = sendRequest.getAgain_send();
        if(again_send != null && !"".equals(again_send)){
            buff.append("\t");
            buff.append("AGAIN_SEND=");
            buff.append(again_send);
        }
        String uid = sendRequest.getUserId();
        if(uid != null && !"".equals(uid)){
            buff.append("\t");
            buff.append("UID=");
            buff.append(uid);
        }
        // PRICE appears in the report but not in the submit line.
        String price = sendRequest.getPrice();
        if(price != null && !"".equals(price)){
            buff.append("\t");
            buff.append("PRICE=");
            buff.append(price);
        }

        JSONObject DYNCKEY = new JSONObject();
        String fcid = sendRequest.getFcid();
        if(fcid != null && !"".equals(fcid)){
            DYNCKEY.put("FCID",fcid);

        }
        String gid = sendRequest.getGid();
        if(gid != null && !"".equals(gid)){
            DYNCKEY.put("GID", gid);
        }
        if(!DYNCKEY.isEmpty()){
            buff.append("\t");
            buff.append("DYNCKEY=");
            buff.append(DYNCKEY.toJSONString());
        }

        String cmppCall = sendRequest.getCmppCall();
        buff.append("\t");
        buff.append("CMPPCALL=");
        buff.append(cmppCall);

        String apiType = sendRequest.getApiType();
        buff.append("\t");
        buff.append("APITYPE=");
        buff.append(apiType);

        buff.append("\t");
        buff.append("ARRIVETIMEOUT=1");
        return buff.toString();
    }
}
