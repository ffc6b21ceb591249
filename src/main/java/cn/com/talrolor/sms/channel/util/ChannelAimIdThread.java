/*
 * Loads <channelId>_aim into a map of template id to a small map holding aimId and aimContent, and
 * refreshes it when the file changes.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A channel's smart-message templates: template_path/<channelId>_aim, one a line, the channel's
 * template id, the provider's Aim template id (aimId) and the text sent with it (aimContent).
 */
public class ChannelAimIdThread extends FileMapReadThread<Object> {

	public ChannelAimIdThread(String channelId) {
		super(channelId + "_aim");
		load();
	}

	@Override
	protected void put(Map<String, Object> map, String[] fields) {
		Map<String, String> aimInfo = new HashMap<String, String>();
		aimInfo.put("aimId", fields[1]);
		// A line with only two fields gets an empty aimContent, so "t1\tA9" maps t1 to aimId A9
		// and aimContent "".
		aimInfo.put("aimContent", fields.length > 2 ? fields[2] : "");
		map.put(fields[0], aimInfo);
	}
}
