/*
 * Serializes an MmsBody into bytes: a count of entries, then each entry in list order. For each
 * entry it writes the header length and the data length in the form produced by UIntVarEncoder,
 * then the pre-encoded content-type bytes. After those come the content ID and the content
 * location when present, each between a start byte and a zero terminator, and finally the raw
 * data.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms;

import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2.Entry;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2.MmsBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MmsEncoder {
	public static final int 
		END_BYTE = 0,
		CONTENT_ID_BEGIN_BYTE = 0xc0,
		CONTENT_LOCATION_BEGIN_BYTE = 0x8e;
	
	/**
	 * The entry count is written with write(int), which keeps only the low eight bits, so 256
	 * entries would be recorded as 0.
	 */
	public static byte[] encode(MmsBody mmsBody) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// write entries count
		byteArrayOutputStream.write(mmsBody.getEntries().size());
		
		try {
			for (Entry entry : mmsBody.getEntries()) {
				encode(entry).writeTo(byteArrayOutputStream);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArrayOutputStream.toByteArray();
	}
	
	public static ByteArrayOutputStream encode(Entry entry) throws IOException {
		int dataLength = entry.getData().length;
		// Each optional field adds its UTF-8 length plus 2, for its start byte and its zero
		// terminator. For example, a content ID of "<a>" adds 5. The data length is not included.
		int headersLength = 
				entry.getContentType().length + 
				(entry.getContentID() == null ? 0 : entry.getContentID().getBytes(StandardCharsets.UTF_8).length + 2) + 
				(entry.getContentLocation() == null ? 0 : entry.getContentLocation().getBytes(StandardCharsets.UTF_8).length + 2);
		byte[] headersLengthUIntVar = UIntVarEncoder.encode(headersLength);
		byte[] dataLengthUIntVar = UIntVarEncoder.encode(dataLength);
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byteArrayOutputStream.write(headersLengthUIntVar);
		byteArrayOutputStream.write(dataLengthUIntVar);
		byteArrayOutputStream.write(entry.getContentType());
		
		if (entry.getContentID() != null) {
			byteArrayOutputStream.write(CONTENT_ID_BEGIN_BYTE);
			byteArrayOutputStream.write(entry.getContentID().getBytes(StandardCharsets.UTF_8));
			byteArrayOutputStream.write(END_BYTE);
		}
		
		if (entry.getContentLocation() != null) {
			byteArrayOutputStream.write(CONTENT_LOCATION_BEGIN_BYTE);
			byteArrayOutputStream.write(entry.getContentLocation().getBytes(StandardCharsets.UTF_8));
			byteArrayOutputStream.write(END_BYTE);
		}
		
		byteArrayOutputStream.write(entry.getData());
		return byteArrayOutputStream;
	}

}
