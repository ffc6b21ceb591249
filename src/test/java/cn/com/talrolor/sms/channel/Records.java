/*
 * Static helpers over the MQ topics the channels write to. clear empties topics before a test,
 * take polls a topic until it has enough records or time runs out, and field reads one key from a
 * record's tab-separated KEY=VALUE text.
 */
package cn.com.talrolor.sms.channel;

import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import java.util.ArrayList;
import java.util.List;

/** Reads the records of the MQ topics (Redis lists) in the tests. */
public class Records {

	public static void clear(String... topics) {
		JedisUtil.del(topics);
	}

	/** Waits up to 10 s for count records of topic and takes them. */
	public static List<String> take(String topic, int count) {
		return take(topic, count, 10000);
	}

	/**
	 * It returns fewer records than count when the time runs out, so callers that index get(0)
	 * fail with an index error rather than a timeout message. Records beyond count stay on the
	 * topic.
	 */
	public static List<String> take(String topic, int count, long millis) {
		List<String> records = new ArrayList<String>();
		long end = System.currentTimeMillis() + millis;
		while (records.size() < count && System.currentTimeMillis() < end) {
			String record = MQFactory.getInstance().take(topic, 1);
			if (record != null) {
				records.add(record);
			}
		}
		return records;
	}

	/** The value of KEY in a tab-separated KEY=VALUE record. */
	public static String field(String record, String key) {
		// The match is on "KEY=" at the start of a pair, so "ID" does not match LOCAL_ID=L1. Only
		// the first "=" splits the pair, and null means the key is absent.
		for (String pair : record.split("\t")) {
			if (pair.startsWith(key + "=")) {
				return pair.substring(key.length() + 1);
			}
		}
		return null;
	}
}
