/*
 * Holds the pattern that recognises inline-image URLs inside record content.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.regex.Pattern;

public class InlineImageUtil {

	/** An inline image of a record, e.g. /api/v3/requests/12/_images/ab12cd.png */
	public static final Pattern INLINE_IMAGE_URL_PATTERN = Pattern.compile("/api/v3/[a-z0-9_/]+/_images/[a-z0-9_]+\\.(jpeg|jpg|png|gif|bmp)");

	private InlineImageUtil() {
	}
}
