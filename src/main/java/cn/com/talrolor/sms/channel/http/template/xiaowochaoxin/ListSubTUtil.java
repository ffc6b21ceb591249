/*
 * Splits a list into fixed-size batches, for sending numbers in groups.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowochaoxin;

import java.util.ArrayList;
import java.util.List;

public class ListSubTUtil {

	/** Splits list into consecutive chunks of at most size elements, in order. */
	public static <T> List<List<T>> subList(List<T> list, int size) {
		List<List<T>> lists = new ArrayList<List<T>>();
		for (int i = 0; i < list.size(); i += size) {
			// Each chunk is a copy, so later changes to list do not reach it. For example, 5
			// elements with size 2 give [0,1], [2,3] and [4], and an empty list gives no chunks.
			lists.add(new ArrayList<T>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return lists;
	}
}
