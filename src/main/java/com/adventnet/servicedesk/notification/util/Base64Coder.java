/*
 * Decodes Base64 with the MIME decoder, which skips line breaks and other characters outside the
 * alphabet.
 */
package com.adventnet.servicedesk.notification.util;

import java.util.Base64;

/** Base64 text of mail parts; line breaks in the text are ignored. */
public class Base64Coder {

	private Base64Coder() {
	}

	public static byte[] decode(String data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
