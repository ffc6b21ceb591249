/*
 * Keeps one shared copy of the virtual channels' rules. On each lookup it reloads them through
 * SystemMessage.load if the file's modification time has changed. The lookup is synchronized, so
 * the time and the rules are replaced together.
 */
package cn.com.talrolor.sms.channel.util;

import java.io.File;
import java.util.Properties;

/**
 * The send rules of the virtual channels (defaultSuccess, defaultfail): conf/xuni_send_rule.properties
 * beside system.properties, read again when it changes. sp_subfix: the sp ids (comma-separated)
 * whose reports are delayed; xuni_delay_time: the most seconds a report is delayed;
 * xuni_unkown_channel: the channel whose reports are dropped.
 */
public class XuniSendRuleConfigSyncHandler {
	private static final XuniSendRuleConfigSyncHandler instance = new XuniSendRuleConfigSyncHandler();
	private final File file = new File(System.getProperty("conf.dir", "conf"), "xuni_send_rule.properties");
	private long lastmodify = -1;
	private Properties rules = new Properties();

	public static XuniSendRuleConfigSyncHandler getInstance() {
		return instance;
	}

	public synchronized String getXuniSendRuleMap(String key) {
		if (file.lastModified() != lastmodify) {
			lastmodify = file.lastModified();
			// load takes only the name and resolves it against conf.dir, the folder of file; an
			// unreadable file gives empty rules, so lookups return null.
			rules = SystemMessage.load(file.getName());
		}
		return rules.getProperty(key);
	}
}
