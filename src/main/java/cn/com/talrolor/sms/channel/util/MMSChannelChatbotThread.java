/*
 * Loads <channelId>_mms_chatbot as JSON into a map of signature to a map of string fields, and
 * refreshes it when the file changes.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.Map;

import com.alibaba.fastjson.TypeReference;

/**
 * A 5G MMS channel's chatbot per signature: template_path/<channelId>_mms_chatbot, a JSON object
 * of signature (with its brackets) to {"chatbot": id, "csptoken": token}.
 */
public class MMSChannelChatbotThread extends ChatbotReadThread<Map<String, String>> {
	public MMSChannelChatbotThread(String channelId) {
		// The anonymous subclass keeps the nested generic type, so fastjson builds the inner maps
		// rather than raw JSON objects.
		super(channelId + "_mms_chatbot", new TypeReference<Map<String, Map<String, String>>>() {
		});
	}
}
