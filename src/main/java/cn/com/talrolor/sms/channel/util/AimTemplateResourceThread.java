package cn.com.talrolor.sms.channel.util;

import java.util.Map;

/**
 * The smart-message resources uploaded to providers: template_path/aim_resource, one a line,
 * <local template>_<channelId>_<MD5 of the resource address> and the provider's fodder id.
 */
public class AimTemplateResourceThread extends FileMapReadThread<Object> {

	public AimTemplateResourceThread() {
		super("aim_resource");
		load();
	}

	@Override
	protected void put(Map<String, Object> map, String[] fields) {
		map.put(fields[0], fields[1]);
	}
}
