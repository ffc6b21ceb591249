/*
 * Reads the settings file once, when the class initialises, into a static Properties that the
 * getters query. load is package-visible, so XuniSendRuleConfigSyncHandler reads its own file from
 * the same folder with it. A missing or unreadable file is logged and yields empty settings, so
 * each getter then gives null or its default.
 */
package cn.com.talrolor.sms.channel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's settings, read once from conf/system.properties (the folder is the system property
 * conf.dir, "conf" by default).
 */
public class SystemMessage {
	private static Logger log = LoggerFactory.getLogger(SystemMessage.class);
	/**
	 * Must stay below log: static fields initialise in textual order, and load's error branch
	 * writes to log.
	 */
	private static Properties props = load("system.properties");

	static Properties load(String name) {
		Properties p = new Properties();
		File file = new File(System.getProperty("conf.dir", "conf"), name);
		try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			p.load(reader);
		} catch (Exception e) {
			log.error("cannot read " + file.getAbsolutePath() + "_" + e.getMessage(), e);
		}
		return p;
	}

	/**
	 * Trims first; null, empty or non-numeric text gives defaultValue, so " 42 " yields 42 and
	 * "4x" yields the default.
	 */
	static Integer toInteger(String value, int defaultValue) {
		try {
			return value == null ? defaultValue : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static String getString(String key) {
		return props.getProperty(key);
	}

	public static String getString(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public static Integer getInteger(String key, int defaultValue) {
		return toInteger(props.getProperty(key), defaultValue);
	}
}
