/*
 * Exposes custom.properties as strings or integers; the file is loaded once, when the class
 * initializes.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.Properties;

/**
 * Channel-specific settings, read once from conf/custom.properties beside system.properties.
 */
public class CustomMessage {
	private static Properties props = SystemMessage.load("custom.properties");

	public static String getString(String key) {
		return props.getProperty(key);
	}

	/**
	 * The raw text goes to SystemMessage.toInteger together with defaultValue; that text is null
	 * when the key is absent.
	 */
	public static Integer getInteger(String key, int defaultValue) {
		return SystemMessage.toInteger(props.getProperty(key), defaultValue);
	}
}
