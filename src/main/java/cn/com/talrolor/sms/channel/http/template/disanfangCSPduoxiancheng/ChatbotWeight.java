/*
 * Describes one chatbot for weighted selection: its name, its index, its weight, and its
 * credentials. The credentials are either a CSP token or an app ID and key, depending on the
 * constructor used.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng;

public class ChatbotWeight {

	private String chatbot;
	private String csptoken;
	private String appId;
	private String appKey;
	private int index;
	private int weight;
	
	/**
	 * Sets only the name; index and weight start at 0 and the credentials at null.
	 */
	public ChatbotWeight(String name) {
		this.chatbot = name;
	}

	/**
	 * Token-based form; appId and appKey stay null.
	 */
	public ChatbotWeight(String chatbot, String csptoken, int index, int weight) {
		this.chatbot = chatbot;
		this.csptoken = csptoken;
		this.index = index;
		this.weight = weight;
	}
	/**
	 * App-credential form; csptoken stays null.
	 */
	public ChatbotWeight(String chatbot, String appid,String appKey, int index, int weight) {
		this.chatbot = chatbot;
		this.appId = appid;
		this.appKey = appKey;
		this.index = index;
		this.weight = weight;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getChatbot() {
		return chatbot;
	}

	public void setChatbot(String chatbot) {
		this.chatbot = chatbot;
	}

	public String getCsptoken() {
		return csptoken;
	}

	public void setCsptoken(String csptoken) {
		this.csptoken = csptoken;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	@Override
	public String toString() {
		return "Server [chatbot=" + chatbot + ", weight=" + weight + "]";
	}
}
