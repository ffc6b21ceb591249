/*
 * Parses a channel's telecom_unicom_chatbot file through ChatbotReadThread and keeps the whole
 * parsed map in chatbotTemplate each time loaded is called with it.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.Map;

import com.alibaba.fastjson.TypeReference;

/**
 * A telecom/unicom CSP channel's chatbot per caller number: template_path/<channelId>_telecom_unicom_chatbot,
 * a JSON object of caller number to {"chatbot": id, "appId": id, "appKey": key}.
 */
public class SMSChannelTelecomUnicomChatbotThread extends ChatbotReadThread<Map<String, String>> {
	/**
	 * Null until loaded first runs; volatile so a map swapped in by one thread is seen by the
	 * threads that read this field.
	 */
	public volatile Map<String, Map<String, String>> chatbotTemplate;

	public SMSChannelTelecomUnicomChatbotThread(String channelId) {
		super(channelId + "_telecom_unicom_chatbot", new TypeReference<Map<String, Map<String, String>>>() {
		});
	}

	@Override
	protected void loaded(Map<String, Map<String, String>> map) {
		chatbotTemplate = map;
	}
}
