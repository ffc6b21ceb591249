/*
 * Same shape as SMSChannelChatbotAllThread, signature to a list of chatbot maps, but for the
 * telecom_unicom file, whose maps carry appId and appKey in place of csptoken; the parsing is left
 * to ChatbotReadThread.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.TypeReference;

/**
 * A telecom/unicom CSP channel's chatbots per signature: template_path/<channelId>_telecom_unicom_chatbot_all,
 * a JSON object of signature (with its brackets) to a list of {"chatbot": id, "appId": id, "appKey": key}.
 */
public class SMSChannelTelecomUnicomChatbotAllThread extends ChatbotReadThread<List<Map<String, String>>> {
	public SMSChannelTelecomUnicomChatbotAllThread(String channelId) {
		super(channelId + "_telecom_unicom_chatbot_all", new TypeReference<Map<String, List<Map<String, String>>>>() {
		});
	}
}
