/*
 * Small text helpers: literal replacement, HTML sanitising, and plain-text extraction with a
 * length cap.
 */
package com.adventnet.servicedesk.common;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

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
		// String.replace matches find literally, not as a regular expression.
		return src.replace(find, repl);
	}

	/** The HTML with only the safe elements and attributes kept (no scripts, no event handlers). */
	public String getCleanHTML(String html) {
		// Safelist.relaxed keeps common formatting, tables, links and images, and drops everything
		// else.
		return Jsoup.clean(html, Safelist.relaxed());
	}

	/** The HTML's text without its tags, cut to at most maxLength characters. */
	public String getUnHTMLTrimmedString(String html, int maxLength) {
		String text = Jsoup.parse(html).text();
		// Jsoup's text() collapses whitespace; for example "<b>Hello</b> world" with maxLength 5
		// gives "Hello".
		return text.length() > maxLength ? text.substring(0, maxLength) : text;
	}
}
