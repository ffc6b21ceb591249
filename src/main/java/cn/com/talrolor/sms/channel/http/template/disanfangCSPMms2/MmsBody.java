/*
 * Keeps the parts of an MMS body in insertion order, which is also the order the parts are
 * written.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of an MMS body in the order MmsEncoder writes them; built through builder().
 */
public class MmsBody {
	/**
	 * getEntries returns this same list, so any change made through it changes the body.
	 */
	private final List<Entry> entries = new ArrayList<>();

	public static MmsBodyBuilder builder() {
		return new MmsBodyBuilder();
	}

	public void addEntry(Entry entry) {
		entries.add(entry);
	}

	public List<Entry> getEntries() {
		return entries;
	}
}
