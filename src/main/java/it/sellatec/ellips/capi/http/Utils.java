/*
 * Turns strings into file names by stripping punctuation characters.
 */
package it.sellatec.ellips.capi.http;

import java.util.StringTokenizer;

public abstract class Utils {
	
	private static final String CHARS_TO_BE_REMOVED = "\\/:*?\"<>|\';,!%$&";
	
	public Utils() {
		
	}

	/**
	 * Drops every occurrence of each character in CHARS_TO_BE_REMOVED, so "a/b:c.txt" becomes
	 * "abc.txt". A null filename throws NullPointerException.
	 */
	public static String getValidFilename(String filename) {
		for (int i=0; i<CHARS_TO_BE_REMOVED.length(); i++) {
			if (filename.indexOf(CHARS_TO_BE_REMOVED.charAt(i))!= -1) {
				filename = removeAll(filename, String.valueOf(CHARS_TO_BE_REMOVED.charAt(i)));
			}
		}
		return filename;
	}
	
	/**
	 * Each character of stringToBeRemoved acts as a delimiter and the tokens are joined, so those
	 * characters are removed individually rather than as one sequence. For example, "a;b,c" with
	 * ";," gives "abc".
	 */
	public static String removeAll(String originalString, String stringToBeRemoved) {
	    StringBuffer buff = new StringBuffer();
	    StringTokenizer tok = new StringTokenizer(originalString, stringToBeRemoved, false);
	    while (tok.hasMoreElements()) {
		buff.append(tok.nextElement());
	    }
	    return buff.toString();
	}
}
