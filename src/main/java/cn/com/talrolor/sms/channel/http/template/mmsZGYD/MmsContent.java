/*
 * Holds a subject string and an array of Frames, reachable both as public fields and through
 * bean-style getters and setters.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD;

public class MmsContent {
	public String subject;
	public Frames frames[];

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Frames[] getFrames() {
		return frames;
	}

	/**
	 * Keeps the caller's array reference itself, so later changes to that array show through here.
	 */
	public void setFrames(Frames[] frames) {
		this.frames = frames;
	}

	
	
	@Override
	public String toString() {
		return "Mms [subject=" + subject + ", frames=" + frames + "]";
	}



}
