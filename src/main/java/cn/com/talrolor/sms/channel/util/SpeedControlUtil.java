/*
 * Tallies sends per wall-clock second for one instance. When a send arrives in a new second, count
 * publishes the finished second's total to MQ and starts the tally again at 1. controlSpeed and
 * getSpeed share that tally under the instance lock, and only controlSpeed acts on it. A second's
 * total goes out only when a later send opens a new second, so the last busy second stays
 * unreported until another send comes.
 */
package cn.com.talrolor.sms.channel.util;

import cn.com.talrolor.sms.channel.mq.MQFactory;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts one connection's sends per second. controlSpeed holds the sender to speed sends a second;
 * both report each finished second to the topic sms_channel_speed as cs_channelId_second_count.
 */
public class SpeedControlUtil {
	private final static Logger log = LoggerFactory.getLogger(SpeedControlUtil.class);

	private long lastsendsecond = 0;
	private int currentspeed = 0;

	/** Counts this send; the send that reaches speed waits until the next second begins. */
	public void controlSpeed(Integer speed, JSONObject param) {
		// The sleep happens inside the lock, so every thread sending through this instance waits
		// with it.
		synchronized (this) {
			long now = System.currentTimeMillis();
			if (count(param, now / 1000) >= speed) {
				// Example with speed 3: in second 100 the first two sends count 1 and 2, and the
				// third counts 3, so sleep_time = 101 * 1000 - now and it waits for second 101 to
				// start; count has already set lastsendsecond to the current second.
				long sleep_time = (lastsendsecond + 1) * 1000 - now;
				if (sleep_time >= 1) {
					try {
						Thread.sleep(sleep_time);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				log.info("send sleep: " + sleep_time + ",currentspeed:" + currentspeed + ",maxspeed:" + speed
						+ ",channelId:" + param.getString("channelId"));
			}
		}
	}

	/** Counts this send without holding the sender back. */
	public void getSpeed(JSONObject param) {
		synchronized (this) {
			count(param, System.currentTimeMillis() / 1000);
		}
	}

	private int count(JSONObject param, long currentsecond) {
		if (currentsecond == lastsendsecond) {
			return ++currentspeed;
		}
		// A lastsendsecond of 0 means no second has been counted yet, so the very first send
		// publishes nothing.
		if (lastsendsecond > 0) {
			String msg = "cs_" + param.getString("channelId") + "_" + lastsendsecond + "_" + currentspeed;
			MQFactory.getInstance().send(msg, "sms_channel_speed", "speed");
		}
		lastsendsecond = currentsecond;
		currentspeed = 1;
		return currentspeed;
	}
}
