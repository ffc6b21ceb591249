package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

import java.util.ArrayDeque;
import java.util.Deque;

public class UIntVarEncoder {

	// 7 bits per byte, most significant group first; every byte except the last has the high bit set
	public static byte[] encode(long i) {
		Deque<Byte> byteList = new ArrayDeque<Byte>();
		boolean firstByte = true;
		// Zero gives an empty array. For example, 300 encodes as 0x82 0x2C.
		while (i != 0) {
			int lower7 = (int) ((i) & 0x7F);
			if (!firstByte) {
				lower7 |= 0x80;
			}
			byteList.addFirst((byte) lower7);
			// The unsigned shift makes negative values end after ten bytes.
			i = i >>> 7;
			firstByte = false;
		}
		byte[] res = new byte[byteList.size()];
		for (int k = 0; k < res.length; k++) {
			res[k] = byteList.pollFirst();
		}
		return res;
	}
}
