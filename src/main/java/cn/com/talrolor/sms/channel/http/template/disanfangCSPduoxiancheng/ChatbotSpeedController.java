/*
 * Lazily created single holder of a map from key to ChatbotSpeed. getMap returns the live map, so
 * entries added through it are seen by getItem.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng;

import java.util.HashMap;
import java.util.Map;

public class ChatbotSpeedController{

    private ChatbotSpeedController() {

    }

    private static ChatbotSpeedController instance = null;

    public static ChatbotSpeedController getInstance() {
        if (instance == null)
            instance = new ChatbotSpeedController();
        return instance;
    }

    private final Map<String, ChatbotSpeed> map = new HashMap<>();

    public Map<String, ChatbotSpeed> getMap() {
        return map;
    }
    
    public void addItem(String key, ChatbotSpeed value)
    {
       map.put(key, value);
    }

    public ChatbotSpeed getItem(String key)
    {
        // Returns null for a key never added.
        return map.get(key);
    }

}
