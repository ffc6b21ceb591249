/*
 * Holds one MMS frame: its index and the attachments shown in it, with plain accessors. toString
 * prints the array reference, not the attachments themselves.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD;

public class Frames {
	public Integer index;
	public Attachments attachments[];

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public Attachments[] getAttachments() {
		return attachments;
	}

	public void setAttachments(Attachments[] attachments) {
		this.attachments = attachments;
	}
	
	@Override
	public String toString() {
		return "Frames [index=" + index + ", attachments=" + attachments + "]";
	}

}
