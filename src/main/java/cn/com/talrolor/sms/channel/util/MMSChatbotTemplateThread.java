/*
 * Loads mms_chatbot_template as a JSON map of template id to text and reloads it when the file
 * changes. Using String as V makes fastjson hand over each value as its JSON text.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.Map;

import com.alibaba.fastjson.TypeReference;

/**
 * The chatbot MMS templates: template_path/mms_chatbot_template, a JSON object of template id to
 * the list of its parts ({"type": txt|image|video|audio|mms, "tid": part id, "content", "subject"});
 * each list is kept as its JSON text.
 */
public class MMSChatbotTemplateThread extends ChatbotReadThread<String> {
	public MMSChatbotTemplateThread() {
		super("mms_chatbot_template", new TypeReference<Map<String, String>>() {
		});
	}
}
