package cn.com.talrolor.sms.channel.util;

import java.util.Map;

/**
 * A channel's registered signatures: template_path/<channelId>_sign, one a line, the signature
 * (with its brackets, as ReplaceSignUtil gives it) and the provider's signature id.
 */
public class SMSChannelSignReadThread extends FileMapReadThread<String> {

	public SMSChannelSignReadThread(String channelId) {
		super(channelId + "_sign");
		load();
	}

	@Override
	protected void put(Map<String, String> map, String[] fields) {
		map.put(fields[0], fields[1]);
	}
}
