/*
 * Checks XSSEncoder's output for each context (HTML, JavaScript, URL, CSS, SQL and HTML decoding),
 * its backslash escaping of quotes, slashes and backslashes, and its mail-content escaping. In the
 * mail tests, the two string flags choose which tags get escaped and which are kept.
 */
package com.calvodex.servicedesk.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XSSEncoderTest {

	private final XSSEncoder encoder = XSSEncoder.getInstance();

	@Test
	void encodesForEachContext() throws Exception {
		assertEquals("&lt;b&gt;Tom &amp; Jerry&lt;&#x2f;b&gt;", encoder.encodeHTML("<b>Tom & Jerry</b>"));
		assertEquals("a\\x27b", encoder.encodeJS("a'b"));
		assertEquals("a+b%26c", encoder.encodeURL("a b&c"));
		assertEquals("#ff0000", encoder.encodeCSS("#ff0000"));
		assertEquals("<b>", encoder.decodeHTML("&lt;b&gt;"));
		assertEquals("O''Brien", encoder.encodeSQL("O'Brien"));
	}

	@Test
	void escapesQuotesAndMailScripts() {
		// Single and double quotes, the forward slash and the backslash each gain a backslash in
		// front.
		assertEquals("it\\'s \\\"a\\/b\\\\\\\"", encoder.getEscapedString("it's \"a/b\\\""));
		// With "No","Yes" the script tags are escaped while <br> is kept as markup.
		assertEquals("&lt;script&gt;x&lt;/script&gt;<br>y", encoder.getEscapedMailContent("<script>x</script><br>y", "No", "Yes"));
		// With "Yes","No" the <i> tag is escaped and <br> is still kept.
		assertEquals("&lt;i&gt;a<br>b", encoder.getEscapedMailContent("<i>a<br>b", "Yes", "No"));
		// Script tags are matched whatever their case, with attributes and with a space before the
		// closing bracket.
		assertEquals("&lt;Script type=\"text/javascript\"&gt;track()&lt;/Script &gt;<b>hi</b>",
				encoder.getEscapedMailContent("<Script type=\"text/javascript\">track()</Script ><b>hi</b>", "No", "Yes"));
		// The anchor with an onclick attribute has only its opening angle bracket escaped; the
		// rest is left as written.
		assertEquals("&lt;a href=\"#\" onclick=\"track()\">Open</a>", encoder.getEscapedMailContent("<a href=\"#\" onclick=\"track()\">Open</a>", "No", "Yes"));
	}
}
