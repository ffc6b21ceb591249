/*
 * Replaces the base's tab-separated parsing with fastjson. The whole file is read as one JSON
 * object into Map<String, V>, shaped by the subclass's TypeReference.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

/**
 * The base of the chatbot lookups: a JSON object file under template_path, read into a map and
 * read again every template_reload_time ms when it has changed; callers read the map in template.
 */
public abstract class ChatbotReadThread<V> extends FileMapReadThread<V> {
	private final TypeReference<Map<String, V>> type;

	protected ChatbotReadThread(String fileName, TypeReference<Map<String, V>> type) {
		super(fileName);
		this.type = type;
		// load() runs only after type is set, because the first read calls parse, and parse needs
		// type.
		load();
	}

	@Override
	protected Map<String, V> parse(String text) {
		return JSON.parseObject(text, type);
	}
}
