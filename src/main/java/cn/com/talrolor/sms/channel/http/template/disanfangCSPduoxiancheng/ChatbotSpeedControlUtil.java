/*
 * Counts sends per second and reports each finished second's count to the "sms_channel_speed" MQ
 * topic. controlSpeed keeps its count on a ChatbotSpeed passed in by the caller, and locks on that
 * object. When the count reaches the limit, controlSpeed sleeps until the next second begins.
 * getSpeed keeps its count in this instance's own fields and locks on the JSONObject passed in. It
 * only counts, never sleeps. For either method, a count is reported only when a later call falls
 * in a new second.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng;

import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatbotSpeedControlUtil {

	/**
	 * Entries from this class are logged under SpeedControlUtil's logger name.
	 */
	private final static Logger log = LoggerFactory.getLogger(SpeedControlUtil.class);

	/**
	 * Used only by getSpeed; lastsendsecond of 0 means nothing has been counted yet.
	 */
	private AtomicInteger atmi = new AtomicInteger();
	private long lastsendsecond = 0;
	
	// counts sends per second for a chatbot, sleeps until the next second once the limit is reached,
	// and reports the previous second's count to MQ when a new second begins
	public void controlSpeed(int speed, ChatbotSpeed obj, String channelId, int index, String chatbotId) {
		// Holding the chatbot's lock while sleeping makes other senders for the same chatbot wait
		// behind it.
		synchronized (obj) {
			long t1 = System.currentTimeMillis();
			// lastTime must be set before the first call; 0 starts a fresh count.
			long lastTime = obj.getLastTime();
			if (lastTime > 0) {
				long currentsecond = System.currentTimeMillis();
				if (currentsecond/1000 == lastTime) {
					int currentspeed = obj.getSpeed();
					currentspeed++;
					obj.setSpeed(currentspeed);
					if (currentspeed >= speed){
						// With lastTime 1000 and now 1000400 ms, this sleeps 600 ms, until second
						// 1001 begins.
						long sleep_time = (lastTime + 1) * 1000 - currentsecond;
						if (sleep_time >= 1){
							try {
								Thread.sleep(sleep_time);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						log.info("send sleep: " + sleep_time + ",currentspeed:" + currentspeed + ",maxspeed:" + speed + ",channelId:" + channelId + ",chatbotId:" + chatbotId);
					}
					long t2 = System.currentTimeMillis() - t1;
					log.info("speed control channel:" + channelId + ",chatbotId:" + chatbotId + ",speed:" + currentspeed + ",t:" + t2 + "ms");
				} else {
					int currentspeed = obj.getSpeed();
					log.info(",currentsecond:" + currentsecond + ",chatbotId:" + chatbotId + ",currentspeed:" + currentspeed + ",maxspeed:" + speed);
					// The report holds channel, counted second, count, index and chatbot, joined
					// by "_" after the "cs" prefix.
					String msg = "cs_" + channelId + "_" + lastTime + "_" + currentspeed + "_" + index + "_" + chatbotId;
					MQFactory.getInstance().send(msg, "sms_channel_speed", "speed");
					obj.setLastTime(System.currentTimeMillis() / 1000);
					// The send that opened the new second is counted as the first.
					obj.setSpeed(1);
				}
			} else {
				obj.setLastTime(System.currentTimeMillis() / 1000);
				obj.setSpeed(1);
			}
		}
	}
	
	public void getSpeed(JSONObject param) {
		// Calls are serialized only when they pass the same JSONObject.
		synchronized(param) {
			if (lastsendsecond > 0) {
				long currentsecond = System.currentTimeMillis()/1000;
				if (currentsecond == lastsendsecond) {
					atmi.incrementAndGet();
				} else {
					String channelId = param.getString("channelId");
					int currentspeed = atmi.get();
					log.info(",currentsecond:" + currentsecond + ",currentspeed:" + currentspeed);
					String msg = "cs_" + channelId + "_" + lastsendsecond + "_" + currentspeed;
					MQFactory.getInstance().send(msg, "sms_channel_speed", "speed");
					lastsendsecond = currentsecond;
					atmi.set(1);
				}
			} else {
				lastsendsecond = System.currentTimeMillis()/1000;
				atmi.set(1);
			}
		}
	}
}
