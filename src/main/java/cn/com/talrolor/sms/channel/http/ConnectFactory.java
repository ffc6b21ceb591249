/*
 * Locates a template's classes by name through reflection and hands each new instance its
 * channel's id and param. Connections are cached per channelId, while receivers and parsers are
 * created fresh on every call; ChannelServer caches the parsers itself. A missing class yields
 * null, and any other reflection failure becomes an IllegalArgumentException.
 */
package cn.com.talrolor.sms.channel.http;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds a channel's template classes, cn.com.talrolor.sms.channel.http.template.<template_name>.
 * <ClassName>, and hands each its channel's param and channelId. One connection stands per channel.
 */
public class ConnectFactory {
	private static final String TEMPLATE_PACKAGE = "cn.com.talrolor.sms.channel.http.template.";
	/**
	 * Keyed by channelId; computeIfAbsent stores nothing for a null result, so a receive-only
	 * template is looked up again on each call.
	 */
	private static final Map<String, BaseConnection> connections = new ConcurrentHashMap<String, BaseConnection>();

	/**
	 * The channel's SmsConnection (param's channelId), built on the first call; null for a template
	 * that only receives.
	 */
	public static BaseConnection getConnection(String template_name, JSONObject param) {
		String channelId = param.getString("channelId");
		// template_name counts only on the first call for a channelId; later calls return the
		// cached connection whatever template they name, and a missing channelId makes the map
		// throw.
		return connections.computeIfAbsent(channelId, id -> {
			// The cast means that a SmsConnection class which is not an AbstractBaseConnection
			// throws ClassCastException.
			AbstractBaseConnection connection = (AbstractBaseConnection) find(template_name, "SmsConnection", param);
			if (connection != null) {
				connection.init(id, param);
			}
			return connection;
		});
	}

	/** A new polled receiver of the channel, or null when the template has no such class. */
	public static AbstractBaseReceive getReceive(String template_name, String className, JSONObject param) {
		Object receive = find(template_name, className, param);
		// instanceof is false for null too, so this covers both a missing class and a class of
		// another type.
		if (!(receive instanceof AbstractBaseReceive)) {
			return null;
		}
		((AbstractBaseReceive) receive).init(param.getString("channelId"), param);
		return (AbstractBaseReceive) receive;
	}

	/** A new pushed receiver of the channel, or null when the template has no such class. */
	public static LogParser getParser(String template_name, String className, JSONObject param) {
		Object parser = find(template_name, className, param);
		if (!(parser instanceof LogParser)) {
			return null;
		}
		((LogParser) parser).init(param.getString("channelId"), param);
		return (LogParser) parser;
	}

	/**
	 * A new instance of the template's class, built with param where the class takes it in its only
	 * constructor; null when the template has no such class.
	 */
	private static Object find(String template_name, String className, JSONObject param) {
		Class<?> type;
		try {
			// For template "abc" and class "SmsRPTService", the name looked up is
			// cn.com.talrolor.sms.channel.http.template.abc.SmsRPTService; forName also
			// initializes the class.
			type = Class.forName(TEMPLATE_PACKAGE + template_name + "." + className);
		} catch (ClassNotFoundException e) {
			return null;
		}
		try {
			try {
				// The no-argument constructor is tried first, and the JSONObject one only when the
				// class has no no-argument constructor.
				return type.getDeclaredConstructor().newInstance();
			} catch (NoSuchMethodException e) {
				return type.getDeclaredConstructor(JSONObject.class).newInstance(param);
			}
		} catch (ReflectiveOperationException e) {
			// Any other reflection failure, such as an inaccessible constructor or one that
			// throws, is rethrown unchecked with the class name.
			throw new IllegalArgumentException(template_name + "." + className + ": " + e, e);
		}
	}
}
