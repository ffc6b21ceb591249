/*
 * Process-wide lazily created registry that maps chatbot IDs to their ChatbotSpeed, so every
 * connection sending through the same chatbot shares one rate window.
 */
package cn.com.talrolor.sms.channel.http.template.telecomUnicomCspSms;

import java.util.HashMap;
import java.util.Map;

public class ChatbotSpeedController {
	private ChatbotSpeedController() {};
    private static ChatbotSpeedController instance =null;
    
    public static ChatbotSpeedController getInstance() {
    	if(instance==null) {
    		instance = new ChatbotSpeedController();
    	}
    	return instance;
    };
	private  final Map<String, ChatbotSpeed> map = new HashMap<String, ChatbotSpeed>();
	public  Map<String, ChatbotSpeed> getMap(){
		return map;
	}
	public void addItem(String key,ChatbotSpeed value) {
		map.put(key, value);
	}
	public ChatbotSpeed getItem(String key) {
		return  map.get(key);
	}
}
