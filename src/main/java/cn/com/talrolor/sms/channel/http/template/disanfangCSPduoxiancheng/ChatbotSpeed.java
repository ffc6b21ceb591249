/*
 * Per-chatbot send counter: lastTime holds the epoch second being counted and speed holds the
 * sends counted in that second.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng;

public class ChatbotSpeed{
	private String chatbot;
	private Integer speed;
	private Long lastTime;
	public String getChatbot() {
		return chatbot;
	}
	public void setChatbot(String chatbot) {
		this.chatbot = chatbot;
	}
	public Integer getSpeed() {
		return speed;
	}
	public void setSpeed(Integer speed) {
		this.speed = speed;
	}
	public Long getLastTime() {
		return lastTime;
	}
	public void setLastTime(Long lastTime) {
		this.lastTime = lastTime;
	}
}
