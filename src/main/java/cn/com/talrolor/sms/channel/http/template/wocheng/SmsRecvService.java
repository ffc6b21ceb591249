/*
 * Turns the gateway's asynchronous submit response into submit records, one per recipient and
 * message part. parseMsg looks up the original SendRequest cached in Redis database 6 under the
 * response's smsTaskUuid. It marks the request sent when smsSequenceId is present and failed
 * otherwise, then deletes the cache entry. writerSubmit expands the request and caches each
 * successful record under an arrival key. putQ pushes every record onto the channel's submit queue
 * and logs an alarm once the queue passes a configured length.
 */
package cn.com.talrolor.sms.channel.http.template.wocheng;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.QueSizeInfo;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Queue length above which putQ writes an alarm; 3000 when not configured.
	 */
	public static int alarmquesize = SystemMessage.getInteger("alarmquesize", 3000);
	/**
	 * Expiry passed to the Redis cache writes. It is parsed with Integer.valueOf on each use, so
	 * it has to hold an integer.
	 */
	public static String expired = SystemMessage.getString("expired");
	public void parseMsg(String msg) {
		try {
			long received_ts = System.currentTimeMillis();
			logger.info("wochengRecv:"+msg);
			JSONObject msgs = JSONObject.parseObject(msg);
			String reply=msgs.getString("body");
			JSONObject body=JSONArray.parseObject(reply);
			if (body != null && body.size() > 0) {
				
				String key = body.getString("smsTaskUuid");
				String smsSequenceId = body.getString("smsSequenceId");
				SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, key);
				// The presence of smsSequenceId alone decides success. It is also the base of
				// every message id that writerSubmit builds.
				if (smsSequenceId != null) {
					String result = "0";
					String desc = "发送成功";
					writerSubmit(sendRequest,result,desc,smsSequenceId,false);
				} else {
					// 入库,入队
					String result = "1";
					String desc = "发送失败";
					writerSubmit(sendRequest,result,desc,smsSequenceId,false);
				}
				// The cached request is deleted only after writerSubmit returns, so an exception
				// before this line leaves it in Redis.
				JedisUtil.del(6, key);
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	public void writerSubmit(SendRequest sendRequest,String result,String desc,String smsId,boolean cacheCallmdn){
		String	channel_key = sendRequest.getChannelId();
		try {

			// A non-empty channel_key in the inherited param replaces the request's channel id in
			// Redis keys. The queue name still uses getChannelId.
			if(param!=null&&param.containsKey("channel_key")){
				if(param.getString("channel_key")!=null&&!"".equals(param.getString("channel_key"))){
					channel_key = param.getString("channel_key");
				}
			}
			int size  = sendRequest.getSize();
			//逗号分割
			String mdn_str = sendRequest.getMdn();
			if(mdn_str!=null){
				String[] mdns = mdn_str.split(",");
				if(mdns!=null&&mdns.length>0){
					//多个号码
					for(int j=0;j<mdns.length;j++){
						String mdn = mdns[j]; 
						// The calling number is cached only for successes and only when requested;
						// both calls in parseMsg pass false.
						if ("0".equals(result)&&cacheCallmdn) {
							String callmdn_key = "call_" + channel_key + "_" + mdn;
							JedisUtil.setex(callmdn_key, sendRequest.getCallMdn(),
									Integer.valueOf(expired));
						}
						// Each recipient yields size records, one per part. With smsId S, mdns
						// "a,b" and size 2, this produces four entries with ids S_a_0, S_a_1,
						// S_b_0 and S_b_1.
						for(int i=0;i<size;i++){
							String msgId =smsId+"_"+mdn+"_"+i;
							String arrive_key = "arv_" + channel_key + "_" + msgId;
							SendRequest sendRequest_new = cloneSendRequest(sendRequest, mdn, i, msgId, result);
							// Only failed records carry the description; successful ones are left
							// without it.
							if(!"0".equals(result)){
								sendRequest_new.setResult_resc(desc);
							}
							String sendJson = JSON.toJSONString(sendRequest_new);
							// Successful parts are cached under arv_<channel_key>_<msgId> for the
							// expiry period.
							if ("0".equals(result)) {
								JedisUtil.setObject(6, arrive_key, sendRequest_new,
										Integer.valueOf(expired));
							}
							// 入队
							this.putQ(sendJson,sendRequest.getChannelId());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(sendRequest.getChannelId() + "," + smsId + "_" + e.getMessage(), e);
		}
		
	}
	/**
	 * Pushes onto the Redis list process_sms_submit_<channelId> in database 0. It returns the list
	 * length after the push, or 0 when the push fails.
	 */
	public long putQ(String sendJson,String channelId) {
		Long mq_size = 0l;
		try {
			logger.info(sendJson);
			mq_size = JedisUtil.lpush(0, "process_sms_submit_"+channelId, sendJson);
			int quesize = Integer.valueOf(alarmquesize);
			// Crossing the threshold only records and logs the size; the entry is queued either
			// way.
			if (mq_size > quesize) {
				QueSizeInfo.writeInfo("submit resp que.size:"+mq_size);
				logger.info("Aftet putQ size : "+mq_size);
			}
		} catch (Exception e) {
			logger.error(sendJson + "_" + e.getMessage(), e);
		}
		return mq_size;
	}
	/**
	 * Copies the request through the positional constructor, with the recipient replaced by one
	 * number and the part index replaced by num. It then stamps result, msgId and the current time
	 * as send time.
	 */
	private SendRequest cloneSendRequest(SendRequest sendRequest, String mdn, int num,String msgId,String result) {
		SendRequest sendRequest_new = new SendRequest(sendRequest.getSpId(), mdn, sendRequest.getContent(),
				sendRequest.getTaskId(), sendRequest.getCallMdn(), sendRequest.getChannelId(), sendRequest.getSource(),
				sendRequest.getSize(), num, sendRequest.getSn(),sendRequest.getMsgFmt(),sendRequest.getAgain_send(),sendRequest.getUserId(),
				sendRequest.getChannelTemplateId(),sendRequest.getPrice(),sendRequest.getFcid(),
				sendRequest.getGid(),sendRequest.getCmppCall(),sendRequest.getApiType());
		sendRequest_new.setResult(result);
		sendRequest_new.setMsgId(msgId);
		sendRequest_new.setSendTime(System.currentTimeMillis());
		return sendRequest_new;
	}
}
