/*
 * Names a channel's chatbot file and gives ChatbotReadThread the fastjson type to parse it into:
 * one chatbot map per signature, not a list.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.Map;

import com.alibaba.fastjson.TypeReference;

/**
 * A channel's chatbot per signature: template_path/<channelId>_chatbot, a JSON object of signature
 * (with its brackets) to {"chatbot": id, "csptoken": token}.
 */
public class SMSChannelChatbotThread extends ChatbotReadThread<Map<String, String>> {
	public SMSChannelChatbotThread(String channelId) {
		super(channelId + "_chatbot", new TypeReference<Map<String, Map<String, String>>>() {
		});
	}
}
