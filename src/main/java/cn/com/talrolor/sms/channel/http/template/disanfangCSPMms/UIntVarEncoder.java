/*
 * Encodes a number as a variable-length unsigned integer made of 7-bit groups, most significant
 * group first.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * UIntVar编码
 */
public class UIntVarEncoder {

    /**
     * UIntVar编码
     *
     * @param value
     * @return
     */
    public static byte[] encode(long value) {
        Deque<Byte> byteList = new ArrayDeque<>();
        boolean firstByte = true;
        // Groups are taken low first and pushed to the front, and every group except the last
        // carries the 0x80 flag. For 300 this gives 44 (0x2C), then 2|0x80 (0x82), so the result
        // is 0x82 0x2C.
        while (value != 0) {
            int lower7 = (int) (value & 0x7f);
            if (!firstByte) {
                lower7 |= 0x80;
            }
            byteList.addFirst((byte) lower7);

            value >>>= 7;
            firstByte = false;
        }

        byte[] res = new byte[byteList.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = byteList.pollFirst();
        }
        return res;
    }
}
