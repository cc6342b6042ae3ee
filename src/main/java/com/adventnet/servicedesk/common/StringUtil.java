package com.adventnet.servicedesk.common;

/** Text helpers of the program. */
public class StringUtil {

	private static final StringUtil INSTANCE = new StringUtil();

	private StringUtil() {
	}

	public static StringUtil getInstance() {
		return INSTANCE;
	}

	/** The text with each occurrence of find replaced by repl. */
	public String replaceSomeString(String src, String find, String repl) {
		return src.replace(find, repl);
	}
}
