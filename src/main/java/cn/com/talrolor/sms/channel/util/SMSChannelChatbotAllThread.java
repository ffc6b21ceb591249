/*
 * Names a channel's chatbot_all file and gives ChatbotReadThread the fastjson type to parse it
 * into, signature to a list of chatbot maps; it adds no behaviour of its own.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.TypeReference;

/**
 * A channel's chatbots per signature: template_path/<channelId>_chatbot_all, a JSON object of
 * signature (with its brackets) to a list of {"chatbot": id, "csptoken": token}.
 */
public class SMSChannelChatbotAllThread extends ChatbotReadThread<List<Map<String, String>>> {
	public SMSChannelChatbotAllThread(String channelId) {
		super(channelId + "_chatbot_all", new TypeReference<Map<String, List<Map<String, String>>>>() {
		});
	}
}
