package it.sellatec.ellips.capi.provider;

import java.util.Hashtable;
import java.util.Map;

/**
 * Token's table of smart-card ATRs. Keys are "&lt;atr&gt;.&lt;field&gt;" (for example
 * "3b:ff:18:00.descr" or "3b:ff:18:00.lib0"), where the ATR is written as hex bytes joined by ':'.
 * A stored ATR may hold wildcard hex digits ('x', '?' or '.'), which {@link #getMatching} lets
 * stand for any digit.
 */
public class ATRHashtable extends Hashtable<String, String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Finds the value of the first key whose field equals the field of the given key and whose
	 * ATR matches the given ATR, wildcards included; case is ignored.
	 *
	 * @param key "&lt;atr&gt;.&lt;field&gt;", as passed to get
	 * @return the value found, or null
	 */
	public synchronized String getMatching(String key) {
		int dot = key.lastIndexOf('.');
		if (dot < 0) return null;
		String atr = key.substring(0, dot);
		// The field keeps its dot: "3B:FF:18:00.descr" gives ATR "3B:FF:18:00" and field ".descr",
		// which also matches a stored "3b:xx:18:00.descr".
		String field = key.substring(dot);
		// Hashtable order is unspecified, so with several matching keys any one of them may be
		// returned.
		for (Map.Entry<String, String> entry : entrySet()) {
			String pattern = entry.getKey();
			if (pattern.endsWith(field) && matches(pattern.substring(0, pattern.length() - field.length()), atr)) {
				return entry.getValue();
			}
		}
		return null;
	}

	private static boolean matches(String pattern, String atr) {
		if (pattern.length() != atr.length()) return false;
		for (int i = 0; i < pattern.length(); i++) {
			char p = Character.toLowerCase(pattern.charAt(i));
			// Only the stored key's digits act as wildcards; the given ATR is compared as written.
			if (p != 'x' && p != '?' && p != '.' && p != Character.toLowerCase(atr.charAt(i))) return false;
		}
		return true;
	}
}
