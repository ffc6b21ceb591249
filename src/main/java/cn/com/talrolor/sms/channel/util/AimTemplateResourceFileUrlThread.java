package cn.com.talrolor.sms.channel.util;

import java.util.Map;

/**
 * The addresses that providers gave the uploaded smart-message resources:
 * template_path/aim_resource_fileurl, one a line, <local template>_<channelId>_<MD5 of the
 * resource address> and the provider's file address.
 */
public class AimTemplateResourceFileUrlThread extends FileMapReadThread<Object> {

	public AimTemplateResourceFileUrlThread() {
		super("aim_resource_fileurl");
		load();
	}

	@Override
	protected void put(Map<String, Object> map, String[] fields) {
		map.put(fields[0], fields[1]);
	}
}
