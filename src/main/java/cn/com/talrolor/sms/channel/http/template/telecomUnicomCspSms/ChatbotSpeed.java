/*
 * Per-chatbot rate state shared by all senders: a deque of recent send times in milliseconds, the
 * epoch second being tallied (t), and the sends counted in it.
 */
package cn.com.talrolor.sms.channel.http.template.telecomUnicomCspSms;

import java.util.Deque;

public class ChatbotSpeed {
	private Integer count;
	private Long t;
	//短信发送时间,ms
	Deque<Long> speed;
	public Integer getCount() {
		return count;
	}
	public void setCount(Integer count) {
		this.count = count;
	}
	public Long getT() {
		return t;
	}
	public void setT(Long t) {
		this.t = t;
	}
	public Deque<Long> getSpeed() {
		return speed;
	}
	public void setSpeed(Deque<Long> speed) {
		this.speed = speed;
	}
	
	
	
	
}
