/*
 * Runs the message queue on Redis lists in database 0. send appends to the tail of a list, take
 * pops from the head, so each topic is first-in, first-out.
 */
package cn.com.talrolor.sms.channel.mq;

import cn.com.talrolor.sms.channel.util.JedisUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The message queue: a topic is the Redis list of that name in database 0. send appends to it;
 * readers pop from the other end (take).
 */
public class MQFactory {
	private static Logger log = LoggerFactory.getLogger(MQFactory.class);
	/**
	 * There is only one instance, created eagerly. It holds no state, so all callers share it.
	 */
	private static final MQFactory instance = new MQFactory();

	public static MQFactory getInstance() {
		return instance;
	}

	/** Appends msg to the list named topic; the tag is only logged. Answers whether Redis took it. */
	public boolean send(String msg, String topic, String tag) {
		try {
			// A Redis failure is caught and logged, and returns false instead of throwing. The
			// record is then lost unless the caller checks the result.
			JedisUtil.rpush(0, topic, msg);
			return true;
		} catch (Exception e) {
			log.error(topic + "," + tag + "," + msg + "_" + e.getMessage(), e);
			return false;
		}
	}

	/** Takes the oldest message of topic, waiting up to timeoutSeconds; null when none came. */
	public String take(String topic, int timeoutSeconds) {
		// Try-with-resources gives the connection back even when blpop fails. Exceptions from take
		// are not caught and reach the caller.
		try (redis.clients.jedis.Jedis jedis = JedisUtil.getJedis(0)) {
			java.util.List<String> popped = jedis.blpop(timeoutSeconds, topic);
			// BLPOP answers with the list name and then the value, so the value is at index 1. A
			// timeout answers with nothing, which returns null. A timeout of 0 blocks until a
			// message arrives.
			return popped == null || popped.size() < 2 ? null : popped.get(1);
		}
	}
}
