/*
 * Turns an MmsBody into bytes. It writes a part count, then for each part its header length and
 * data length as UIntVars, its content-type bytes, its Content-ID and optional Content-Location
 * headers, and finally its data. The header length computed for each part must equal the header
 * bytes written after the two lengths.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Mms内容结构编码成字节码
 * 【encode(MmsBody mmsBody)】 参数: mmsBody
 */
public class MmsEncoder {

    /**
     * 结束byte
     */
    public static final int END_BYTE = 0b00000000;

    /**
     * Content-ID类型识别byte
     */
    public static final int CONTENT_ID_BEGIN_BYTE = 0b11000000;

    /**
     * Content-Location类型识别byte
     */
    public static final int CONTENT_LOCATION_BEGIN_BYTE = 0b10001110;

    /**
     * 编码
     *
     * @param mmsBody mms内容结构
     * @return byte[]
     */
    public static byte[] encode(MmsBody mmsBody) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // write(int) keeps only the low eight bits, so the count takes a single byte.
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

    /**
     * 编码(单个Entry)
     *
     * @param entry Entry对象
     * @return ByteArrayOutputStream
     * @throws IOException IO异常
     */
    public static ByteArrayOutputStream encode(Entry entry) throws IOException {

        int dataLength = entry.getData().length;
        // Each ID or location adds its UTF-8 bytes plus 2: one for its marker byte and one for the
        // 0 terminator. A part with ID a.txt, location a.txt and a 4-byte type gives 4 + 7 + 7 =
        // 18.
        int headersLength = entry.getContentType().length
                + (entry.getContentID() == null ? 0 : entry.getContentID().getBytes(StandardCharsets.UTF_8).length + 2)
                + (entry.getContentLocation() == null ? 0 : entry.getContentLocation().getBytes(StandardCharsets.UTF_8).length + 2);

        byte[] headersLengthUIntVar = UIntVarEncoder.encode(headersLength);
        byte[] dataLengthUIntVar = UIntVarEncoder.encode(dataLength);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byteArrayOutputStream.write(headersLengthUIntVar);
        byteArrayOutputStream.write(dataLengthUIntVar);
        byteArrayOutputStream.write(entry.getContentType());

        byteArrayOutputStream.write(CONTENT_ID_BEGIN_BYTE);
        byteArrayOutputStream.write(entry.getContentID().getBytes(StandardCharsets.UTF_8));
        byteArrayOutputStream.write(END_BYTE);

        // A part with no location, such as the SMIL part, skips this header, which matches the
        // zero counted for it above.
        if (entry.getContentLocation() != null) {
            byteArrayOutputStream.write(CONTENT_LOCATION_BEGIN_BYTE);
            byteArrayOutputStream.write(entry.getContentLocation().getBytes(StandardCharsets.UTF_8));
            byteArrayOutputStream.write(END_BYTE);
        }

        byteArrayOutputStream.write(entry.getData());

        return byteArrayOutputStream;
    }
}
