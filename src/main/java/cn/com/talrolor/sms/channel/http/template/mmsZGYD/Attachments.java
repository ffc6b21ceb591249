/*
 * Holds one attachment of an MMS template frame: where it sits in the frame and its file name in
 * the zip.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD;

/** One file of a frame of an MMS template: its place in the frame and its name in the zip. */
public class Attachments {
	public Integer index;
	public String fileName;

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
