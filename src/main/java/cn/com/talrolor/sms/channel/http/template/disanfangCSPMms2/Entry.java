/*
 * Holds one MMS part with the content type already encoded as bytes. The addressing fields are
 * kept as text.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

/**
 * One part of an MMS body: its encoded content type (ContentType.encodeContentType), Content-ID,
 * Content-Location and data, as MmsEncoder writes them.
 */
public class Entry {
	/**
	 * These are bytes that ContentType.encodeContentType has already produced. The encoder writes
	 * them without encoding them again.
	 */
	private byte[] contentType;
	private String contentID;
	private String contentLocation;
	/**
	 * The raw bytes of the part. Its length is the part's data length.
	 */
	private byte[] data;

	public byte[] getContentType() {
		return contentType;
	}

	public void setContentType(byte[] contentType) {
		this.contentType = contentType;
	}

	public String getContentID() {
		return contentID;
	}

	public void setContentID(String contentID) {
		this.contentID = contentID;
	}

	public String getContentLocation() {
		return contentLocation;
	}

	public void setContentLocation(String contentLocation) {
		this.contentLocation = contentLocation;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
