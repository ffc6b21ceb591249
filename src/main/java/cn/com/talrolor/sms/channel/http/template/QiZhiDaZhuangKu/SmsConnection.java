/*
 * Sends SMS batches to an HTTP channel and records the outcome, and builds the tab-separated
 * submit and report lines that go to the message queue. sendSms(SendRequest) applies the speed
 * limit, finds a template id from the sign in the content, and appends it to the configured
 * "sendurl". The POST body holds an appKey, a timestamp and the MD5 of each number, not the
 * numbers. On a "200" reply, processResponse stores each MD5-to-number pair under the returned
 * batch so that reports keyed by MD5 can be mapped back. writerSuccRecord and
 * putFailSubmitAndReport publish a submit line per part, and a report line only when the result is
 * "0".
 */
package cn.com.talrolor.sms.channel.http.template.QiZhiDaZhuangKu;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SMSChannelSignReadThread;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection
{
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    /**
     * Shared formatter for SEND_TIME in submit lines.
     */
    public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Compact 14-digit form used for ARRIVE_TIME in report lines.
     */
    public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    /**
     * Created on the first sendSms call and then reused; its template map turns a sign into the id
     * that ends the send URL.
     */
    private SMSChannelSignReadThread channelSignReadThread = null;
    
    public String sendSms(SendRequest sendRequest)
    {
        /**限速**/
        Integer speed = param.getInteger("speed");
        // A positive "speed" in the channel config goes to controlSpeed; a missing, zero or
        // negative value falls back to getSpeed(param).
        if(speed!=null && speed>0)
        {
            speedUtil.controlSpeed(speed,  param);
        }else{
            speedUtil.getSpeed(param);
        }
        
        /**获取模板信息**/
        if(channelSignReadThread==null)
        {
            channelSignReadThread = new SMSChannelSignReadThread(channelId);
        }
        
        // The sign found in the content is the key into the template map.
        String sign = ReplaceSignUtil.hasSign(sendRequest.getContent());
        
        // If the sign has no entry, signId is null and string concatenation puts "null" at the end
        // of the URL.
        String signId = channelSignReadThread.template.get(sign);

        String send_url = param.getString("sendurl") + "/" + signId;
        
        return sendSms(send_url, sendRequest, "utf-8");
    }

    /**
     * Builds the POST body from appKey (channel config), timeStamp (current milliseconds) and
     * value (a JSON array of each number's MD5, in input order). Any exception is logged and the
     * partly filled object is still returned, so the caller never gets null from here.
     */
    public JSONObject createRequestmapJSON(SendRequest sendRequest)
    {
        JSONObject param = new JSONObject();
        
        try
        {
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            
            content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
            
            // One trailing comma is removed: "a,b," becomes "a,b" and splits into two entries.
            if(mdn.endsWith(","))
            {
                mdn = mdn.substring(0,mdn.lastIndexOf(","));
            }
            
            // The local param shadows the field, so this.param is needed to read the channel
            // config.
            String appKey = this.param.getString("appKey");
            long t = System.currentTimeMillis();
            
            String[] mdns = mdn.split(",");
            
            JSONArray mobiles = new JSONArray();
            
            for(String s : mdns)
            {
                // processResponse stores numbers under this same MD5 as the hash field, and
                // incoming reports name numbers by it, so the hashing must match on both sides.
                mobiles.add(MD5Util.getMD5(s));
            }
            param.put("appKey", appKey);
            param.put("timeStamp", t);
            param.put("value", mobiles);
            
        }
        catch(Exception e)
        {
            log.error("md5 password fail_"+e.getMessage(), e);
        }
        
        return param;
    }
    
    /**
     * Returns "0" only when the reply parses and its code is "200". For any other code the submit
     * record gets the channel's code and message, but "1" is returned. A null reply or an
     * exception writes and returns "1" with "conn:fail".
     */
    public String processResponse(SendRequest sendRequest, String resp)
    {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        
        try
        {
            if(resp != null)
            {
                JSONObject res = JSONObject.parseObject(resp);
                String code = res.getString("code");
                if("200".equals(code))
                {
                    JSONObject data = res.getJSONObject("data");
                    String batch = data.getString("batch");
                    result = "0";
                    
                    String mdn = sendRequest.getMdn();
                    if(mdn.endsWith(","))
                    {
                        mdn = mdn.substring(0,mdn.lastIndexOf(","));
                    }
                    
                    String[] mobiles = mdn.split(",");
                    
                    for(String s : mobiles)
                    {
                        /**以批次为hash key,md5为field,mdn为value加入redis**/
                        JedisUtil.hset(batch, MD5Util.getMD5(s), s);
                        // The expiry of 345600 is set again on every pass, so it counts from the
                        // last number stored; in seconds that is four days.
                        JedisUtil.expire(batch, 345600);
                    }
                    
                    // The batch goes where the other calls pass smsId, so success records carry
                    // the channel's batch id.
                    writerSubmit(sendRequest, result, desc, batch, false);
                }
                else
                {
                    desc = res.getString("message");
                    writerSubmit(sendRequest, code, desc, smsId, false);
                }
            }
            else
            {
                // No reply body at all: the record is written as "1" with "conn:fail".
                writerSubmit(sendRequest, result, desc, smsId, false);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            log.error(smsId+"_"+e.getMessage(), e);
            writerSubmit(sendRequest, result, desc, smsId, false);
        }
        return result;
    }
    /**
     * Posts the JSON body and passes the reply to processResponse. When mdn is empty or null,
     * nothing is posted and "1" is returned.
     */
    @Override
    public String sendSms(String send_url,SendRequest sendRequest, String charset)
    {
        String result = "1";
        
        String mdn = sendRequest.getMdn();
        
        long begin = System.currentTimeMillis();
        
        /**通过post 将数据发送**/
        JSONObject param = createRequestmapJSON(sendRequest);
        
        if(!"".equals(mdn) && mdn != null && param!=null )
        {
            // Kept if the post throws. processResponse then finds no "code" in it, so it writes a
            // record with a null code and a null message and returns "1".
            String resp =  "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
            
            try
            {
                resp = HttpClientUtil.post(send_url, param, charset);

                long duration = System.currentTimeMillis() - begin;

                log.info(channelId+","+Thread.currentThread().getName()+",sendurl:"+send_url+",param:"+param.toJSONString()+",resp:"+resp+" ("+duration+"ms)");
            }
            catch(Exception e)
            {
                long duration = System.currentTimeMillis() - begin;

                log.error(channelId+","+Thread.currentThread().getName()+",sendurl:"+send_url+",param:"+param.toJSONString()+",resp:"+e.getMessage()+" ("+duration+"ms)",e);
            }
            
            // If processResponse itself throws, the call is only logged and the initial "1" is
            // returned.
            try
            {
                result = processResponse(sendRequest,resp);
            }
            catch(Exception e)
            {
                long duration = System.currentTimeMillis() - begin;

                log.error(channelId+","+Thread.currentThread().getName()+",sendurl:"+send_url+",param:"+param.toJSONString()+",processResponse:"+e.getMessage()+" ("+duration+"ms)",e);
            }
            
        }
        
        return result;
    }
    
    /**
     * Publishes one submit record per message part (getSize). Each part gets a fresh message id
     * and the current send time. The same SendRequest is changed on every pass, so these fields
     * remain set on it afterwards. A null mdn publishes nothing.
     */
    public void writerSuccRecord(SendRequest sendRequest, String result, String desc, String mdn)
    {
        try
        {
            int size = sendRequest.getSize();
            if(mdn != null)
            {
                for(int i = 0; i < size; i++ )
                {
                    sendRequest.setResult(result);
                    sendRequest.setNum(i);
                    sendRequest.setMdn(mdn);
                    
                    // UUID text is 36 characters with four hyphens, so the id is 32 lowercase hex
                    // characters.
                    String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                    sendRequest.setMsgId(uuid);

                    sendRequest.setSendTime(System.currentTimeMillis());
                    
                    // Only an empty description is filled, so a value already on the request, or
                    // the one set on the first pass, is kept.
                    if(sendRequest.getResult_resc()==null || "".equals(sendRequest.getResult_resc()))
                    {
                        sendRequest.setResult_resc(desc);
                    }
                    
                    putFailSubmitAndReport(sendRequest);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            log.error("_"+e.getMessage(), e);
        }
    }

    /**
     * Sends the submit line to "sms_submit", or to "inter_submit" when the source starts with
     * "inter". Only when result is "0" is the report line also sent, to "sms_report" or
     * "inter_report". Both strings are built before that check. Send results are logged, not acted
     * on.
     */
    public static void putFailSubmitAndReport(SendRequest sendRequest)
    {
        String submit = SmsConnection.getSubmitString(sendRequest);
        String report = SmsConnection.getReportString(sendRequest);
        
        
        String topic = "sms_submit";
        String topic_report = "sms_report";
        
        if(sendRequest.getSource()!=null && sendRequest.getSource().startsWith("inter"))
        {
            topic = "inter_submit";
            topic_report = "inter_report";
        }
        
        
        boolean send_result = MQFactory.getInstance().send(submit, topic, "submit");
        
        log.info("send_result:" + send_result + ",submit_topic:" + submit);
        
        if("0".equals(sendRequest.getResult()))
        {
            boolean send_report = MQFactory.getInstance().send(report, topic_report, "report");
            
            log.info("send_report:" + send_report + ",report_topic:" + report);
        }
    }

    /**
     * Builds tab-separated KEY=value pairs. RESULT is always 0 and the outcome is in DESC: the
     * "succ" text for result "0"; otherwise result_resc if set, then "network_fail" for "99", and
     * "fail" for anything else. CHANNELID has no trailing tab, so each later field adds its own
     * leading tab.
     */
    public static String getSubmitString(SendRequest sendRequest)
    {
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

        // mt请求响应
        buffer.append("RESULT=0");
        buffer.append("\t");

        buffer.append("DESC=");
        
        if("0".equals(sendRequest.getResult()))
        {
            buffer.append(SystemMessage.getString("succ"));
        }
        else
        {
            if(sendRequest.getResult_resc()!=null && !"".equals(sendRequest.getResult_resc()))
            {
                buffer.append(sendRequest.getResult_resc());
            }
            else
            {
                if("99".equals(sendRequest.getResult()))
                {
                    buffer.append(SystemMessage.getString("network_fail"));
                }
                else
                {
                    buffer.append(SystemMessage.getString("fail"));
                }
            }
        }
        buffer.append("\t");

        buffer.append("CALLMDN=");
        buffer.append(sendRequest.getCallMdn());
        buffer.append("\t");

        /*
         * 短信内容，由于服务器文件处理是按行来读取数据，若短信内容中存在换行符\n会导致下次计数错误
         * 所以采取\f（form feed）换页符替代\n,因为一般短信内容中不会出现换页符，所以当需要恢复短信内容格式时，把\f转化为
         * \n即可，而不损失短信内容。
         */
        buffer.append("CONTENT=");
        // A "\r\n" pair becomes two \f and a lone \n or \r becomes one, for example "a\r\nb" gives
        // "a\f\fb". Tabs are removed so the content cannot split a field. getContent() must not be
        // null here.
        buffer.append(sendRequest.getContent().replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
        buffer.append("\t");

        buffer.append("SPID=");
        buffer.append(sendRequest.getSpId());
        buffer.append("\t");

        buffer.append("SEND_TIME=");
        
        // A send time of zero or less falls back to the current time.
        if(sendRequest.getSendTime() > 0)
        {
            buffer.append(FORMAT.format(new Date(sendRequest.getSendTime())));
        }
        else
        {
            buffer.append(FORMAT.format(new Date()));
        }
        buffer.append("\t");

        buffer.append("CHANNELID=");
        buffer.append(sendRequest.getChannelId());

        // 商户提交的唯一标识
        String sn = sendRequest.getSn();

        // SN, SOURCE, AGAIN_SEND, UID and STAT_DESC are added only when non-null and non-empty.
        if(sn != null && !"".equals(sn))
        {
            buffer.append("\t");
            buffer.append("SN=");
            buffer.append(sn);
        }

        // 来源
        String source = sendRequest.getSource();

        if(source != null && !"".equals(source))
        {
            buffer.append("\t");
            buffer.append("SOURCE=");
            buffer.append(source);
        }

        // 是否需要再次发送
        String again_send = sendRequest.getAgain_send();

        if(again_send != null && !"".equals(again_send))
        {
            buffer.append("\t");
            buffer.append("AGAIN_SEND=");
            buffer.append(again_send);
        }

        // 用户id
        String uid = sendRequest.getUserId();

        if(uid != null && !"".equals(uid))
        {
            buffer.append("\t");
            buffer.append("UID=");
            buffer.append(uid);
        }

        // 扩展字段
        String srcId = sendRequest.getExtend();

        if(srcId != null && !"".equals(srcId))
        {
            buffer.append("\t");
            buffer.append("STAT_DESC=");
            buffer.append(srcId);
        }

        // FCID and GID are grouped into one JSON value, for example {"FCID":"f1"} when only fcid
        // is set. It is left out when both are empty.
        JSONObject DYNCKEY = new JSONObject();
        String fcid = sendRequest.getFcid();
        if(fcid!=null && !"".equals(fcid))
        {
            DYNCKEY.put("FCID", fcid);
        }

        String gid = sendRequest.getGid();
        if(gid!=null && !"".equals(gid))
        {
            DYNCKEY.put("GID", gid);
        }
        
        if(!DYNCKEY.isEmpty())
        {
            buffer.append("\t");
            buffer.append("DYNCKEY=");
            buffer.append(DYNCKEY.toJSONString());
        }
        
        String cmppCall = sendRequest.getCmppCall();

        // CMPPCALL and APITYPE are always written, as the text "null" when unset.
        buffer.append("\t");
        buffer.append("CMPPCALL=");
        buffer.append(cmppCall);

        // API发送方式
        String apiType = sendRequest.getApiType();

        buffer.append("\t");
        buffer.append("APITYPE=");
        buffer.append(apiType);
        
        return buffer.toString();
    }
    
    /**
     * Builds the report line with fixed RESULT=0 and DESC=DELIVRD. SENDTIME is the raw millisecond
     * value, not a formatted date. CONTENT is skipped when empty, and PRICE is included here but
     * not in the submit line.
     */
    public static String getReportString(SendRequest sendRequest)
    {
        StringBuffer buff = new StringBuffer();
        
        // 商户编号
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

        // mt请求响应
        buff.append("RESULT=0");
        buff.append("\t");

        // mt请求描述
        buff.append("DESC=DELIVRD");
        buff.append("\t");
        
        // mt到达时间
        buff.append("ARRIVE_TIME=");

        Random r1 = new Random();
        // 随机延后1~8秒
        buff.append(REPORT_FORMAT.format(new Date(System.currentTimeMillis()+((r1.nextInt(8)+1)*1000))));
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
        if( content != null && !"".equals(content))
        {
            buff.append("CONTENT=");
            buff.append(sendRequest.getContent().replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
            buff.append("\t");
        }
        
        // 商户提交的唯一标识
        String sn = sendRequest.getSn();
        if(sn != null && !"".equals(sn))
        {
            buff.append("\t");
            buff.append("SN=");
            buff.append(sn);
        }

        // 来源
        String source = sendRequest.getSource();
        if(source != null && !"".equals(source))
        {
            buff.append("\t");
            buff.append("SOURCE=");
            buff.append(source);
        }

        // 是否需要再次发送
        String again_send = sendRequest.getAgain_send();
        if(again_send != null && !"".equals(again_send))
        {
            buff.append("\t");
            buff.append("AGAIN_SEND=");
            buff.append(again_send);
        }
        
        // 用户id
        String uid = sendRequest.getUserId();
        if(uid != null && !"".equals(uid))
        {
            buff.append("\t");
            buff.append("UID=");
            buff.append(uid);
        }
        
        // 短信价格
        String price = sendRequest.getPrice();
        if(price != null && !"".equals(price))
        {
            buff.append("\t");
            buff.append("PRICE=");
            buff.append(price);
        }
        
        JSONObject DYNCKEY = new JSONObject();
        String fcid = sendRequest.getFcid();
        if(fcid!=null && !"".equals(fcid))
        {
            DYNCKEY.put("FCID", fcid);
        }

        String gid = sendRequest.getGid();
        if(gid!=null && !"".equals(gid))
        {
            DYNCKEY.put("GID", gid);
        }
        
        if(!DYNCKEY.isEmpty())
        {
            buff.append("\t");
            buff.append("DYNCKEY=");
            buff.append(DYNCKEY.toJSONString());
        }
        
        String cmppCall = sendRequest.getCmppCall();
        buff.append("\t");
        buff.append("CMPPCALL=");
        buff.append(cmppCall);

        // API发送方式
        String apiType = sendRequest.getApiType();
        buff.append("\t");
        buff.append("APITYPE=");
        buff.append(apiType);

        return buff.toString();
    }
    
    /**
     * This connector does not use a map form; its POST body comes from createRequestmapJSON.
     */
    public Map<String, String> createRequestmap(SendRequest sendRequest)
    {
        return null;
    }
}
