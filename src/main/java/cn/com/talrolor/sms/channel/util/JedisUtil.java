/*
 * Wraps Redis commands over one lazily created JedisPool. Each method borrows a connection through
 * getJedis, which selects the database when it is not 0, runs one command and returns the
 * connection by closing it in try-with-resources. Strings pass straight through, while setObject
 * and getObject store Java-serialized bytes under the UTF-8 key.
 */
package cn.com.talrolor.sms.channel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.params.SetParams;

/**
 * The one Redis pool (redis.host, redis.port of system.properties). A first int argument selects
 * the database; the forms without it use database 0. Objects are stored Java-serialized.
 */
public class JedisUtil {
	private static JedisPool pool;

	/**
	 * synchronized, so threads that arrive together before the first call create only one pool;
	 * later calls just return it.
	 */
	private static synchronized JedisPool getPool() {
		if (pool == null) {
			JedisPoolConfig config = new JedisPoolConfig();
			String password = SystemMessage.getString("redis.password");
			config.setMaxTotal(SystemMessage.getInteger("redis.maxTotal", 64));
			// The 5000 ms value is the connection and read timeout. An absent or empty
			// redis.password means no authentication. redis.maxTotal (default 64) caps the
			// connections borrowed at once, and further callers wait for one to come back.
			pool = new JedisPool(config, SystemMessage.getString("redis.host", "127.0.0.1"),
					SystemMessage.getInteger("redis.port", 6379), 5000,
					password == null || password.isEmpty() ? null : password);
		}
		return pool;
	}

	/**
	 * The caller owns the returned connection and must close it to give it back to the pool.
	 */
	public static Jedis getJedis(int db) {
		Jedis jedis = getPool().getResource();
		if (db != 0) {
			jedis.select(db);
		}
		return jedis;
	}

	public static String get(String key) {
		return get(0, key);
	}

	public static String get(int db, String key) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.get(key);
		}
	}

	public static String set(String key, String value) {
		return set(0, key, value);
	}

	public static String set(int db, String key, String value) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.set(key, value);
		}
	}

	public static String set(String key, String value, long time, TimeUnit unit) {
		try (Jedis jedis = getJedis(0)) {
			// The expiry is sent in milliseconds, so 2 with TimeUnit.MINUTES becomes PX 120000.
			return jedis.set(key, value, SetParams.setParams().px(unit.toMillis(time)));
		}
	}

	public static String setex(String key, String value, int seconds) {
		try (Jedis jedis = getJedis(0)) {
			// The argument order differs from Jedis here: seconds come last.
			return jedis.setex(key, seconds, value);
		}
	}

	public static Boolean exists(String key) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.exists(key);
		}
	}

	public static Long del(String... keys) {
		return del(0, keys);
	}

	public static Long del(int db, String... keys) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.del(keys);
		}
	}

	public static Long expire(String key, int seconds) {
		return expire(0, key, seconds);
	}

	public static Long expire(int db, String key, int seconds) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.expire(key, seconds);
		}
	}

	public static Long incr(String key) {
		return incr(0, key);
	}

	public static Long incr(int db, String key) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.incr(key);
		}
	}

	/**
	 * increment may be negative, which lowers the value.
	 */
	public static Long incrBy(String key, int increment) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.incrBy(key, increment);
		}
	}

	public static String hget(String key, String field) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.hget(key, field);
		}
	}

	public static Long hset(String key, String field, String value) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.hset(key, field, value);
		}
	}

	public static String hmset(String key, Map<String, String> hash) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.hmset(key, hash);
		}
	}

	public static Long hdel(String key, String field) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.hdel(key, field);
		}
	}

	public static Map<String, String> hgetAll(String key) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.hgetAll(key);
		}
	}

	public static Set<String> hkeys(String key) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.hkeys(key);
		}
	}

	public static Long hlen(String key) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.hlen(key);
		}
	}

	public static Long lpush(String key, String... values) {
		return lpush(0, key, values);
	}

	public static Long lpush(int db, String key, String... values) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.lpush(key, values);
		}
	}

	/**
	 * Only a database-specific form exists here. rpop and the hash, set and sorted-set methods
	 * always use database 0.
	 */
	public static Long rpush(int db, String key, String value) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.rpush(key, value);
		}
	}

	public static String rpop(String key) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.rpop(key);
		}
	}

	public static Long llen(String key) {
		return llen(0, key);
	}

	public static Long llen(int db, String key) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.llen(key);
		}
	}

	/**
	 * end is inclusive, as in LRANGE, and -1 reaches the end of the list.
	 */
	public static List<String> lrange(int db, String key, int start, long end) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.lrange(key, start, end);
		}
	}

	/** Removes the elements start to end (inclusive) from the list: keeps what lies outside them. */
	public static void lremove(int db, String key, int start, long end) {
		try (Jedis jedis = getJedis(db)) {
			// With [a,b,c,d,e], start 0 and end 1 trim the list to [c,d,e]. With start 1 and end
			// 2, the tail [d,e] is saved, the list is trimmed to [a] and the tail is pushed back,
			// giving [a,d,e].
			if (start == 0) {
				// end must be a real index here: with end -1, end + 1 is 0 and nothing is removed.
				jedis.ltrim(key, end + 1, -1);
			} else {
				// These are separate commands, not one transaction, so other writers to the key
				// can act between them.
				List<String> tail = jedis.lrange(key, end + 1, -1);
				jedis.ltrim(key, 0, start - 1);
				if (!tail.isEmpty()) {
					jedis.rpush(key, tail.toArray(new String[0]));
				}
			}
		}
	}

	public static Long sadd(String key, String... members) {
		return sadd(0, key, members);
	}

	public static Long sadd(int db, String key, String... members) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.sadd(key, members);
		}
	}

	public static Set<String> smembers(String key) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.smembers(key);
		}
	}

	public static Long srem(String key, String member) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.srem(key, member);
		}
	}

	public static Long zadd(String key, String member, long score) {
		try (Jedis jedis = getJedis(0)) {
			// member comes before score here, the reverse of Jedis's zadd.
			return jedis.zadd(key, score, member);
		}
	}

	/** Stores a serializable object under key for the given seconds (none when null or not positive). */
	public static String setObject(int db, String key, Serializable value, Integer seconds) {
		// Resources close in reverse order: the object stream, then the byte buffer, then the
		// connection.
		try (Jedis jedis = getJedis(db); ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
			out.flush();
			// The key is sent as UTF-8 bytes, so the same key text reaches the same Redis key as
			// the String commands use.
			byte[] k = key.getBytes(StandardCharsets.UTF_8);
			// A null or non-positive seconds stores the value without expiry, and the plain SET
			// drops any expiry the key already had.
			if (seconds != null && seconds > 0) {
				return jedis.setex(k, seconds, bytes.toByteArray());
			}
			return jedis.set(k, bytes.toByteArray());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object getObject(int db, String key) {
		try (Jedis jedis = getJedis(db)) {
			byte[] value = jedis.get(key.getBytes(StandardCharsets.UTF_8));
			// An absent key gives null. Any deserialization failure, such as a class missing from
			// the classpath, comes back as IllegalStateException.
			if (value == null) {
				return null;
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value))) {
				return in.readObject();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
