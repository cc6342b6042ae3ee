/*
 * Stand-in for the security framework's upload rule (com.adventnet.iam.security), an outside
 * framework that no registry serves. The SecurityFilter enforces the allowed extensions (null:
 * any; a leading dot is ignored) and the maximum size in KB (0 or less: no limit);
 * SecurityUtil.validateFileViaApi also the allowed content type (a name of the configuration's
 * content types). The XSS pattern and file-name pattern are taken in the form the product
 * constructs the rule but are not checked, and the remove-EXIF flag is only recorded.
 */
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.tika.Tika;

public class UploadFileRule {

	private final String fieldName;
	private final String allowedContentTypeName;
	private final long maxSizeInKB;
	private final String[] allowedExtensions;
	private boolean removeExif;

	public UploadFileRule(String fieldName, String allowedContentTypeName, long maxSizeInKB, String[] allowedExtensions, String xssPattern, String fileNameRegex) {
		this.fieldName = fieldName;
		this.allowedContentTypeName = allowedContentTypeName;
		this.maxSizeInKB = maxSizeInKB;
		this.allowedExtensions = allowedExtensions;
	}

	public void setRemoveExif(boolean removeExif) {
		this.removeExif = removeExif;
	}

	/** True when this rule is for the given form field (a rule without a field name is for any). */
	boolean isForField(String name) {
		return fieldName == null || fieldName.equals(name);
	}

	/** Throws IAMSecurityException when the file's extension or size is not allowed. */
	void check(UploadedFileItem item) {
		if (allowedExtensions != null) {
			String name = item.getFileName();
			int dot = name.lastIndexOf('.');
			String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
			boolean allowed = false;
			for (String allowedExtension : allowedExtensions) {
				if (allowedExtension.trim().replaceFirst("^\\.", "").equalsIgnoreCase(extension)) {
					allowed = true;
					break;
				}
			}
			if (!allowed) {
				throw new IAMSecurityException("FILE_EXTENSION_NOT_ALLOWED");
			}
		}
		if (maxSizeInKB > 0 && item.getSize() > maxSizeInKB * 1024) {
			throw new IAMSecurityException("FILE_SIZE_MORE_THAN_ALLOWED_SIZE");
		}
	}

	/**
	 * Throws UNMATCHED_FILE_CONTENT_TYPE when the rule names an allowed content type and the file's,
	 * as Tika detects it from its bytes and name, is not one of the types the context gives that name.
	 */
	void checkContentType(File file, SecurityFilterProperties context) throws IOException {
		if (allowedContentTypeName != null && !allowedContentTypeName.isEmpty()) {
			List<String> allowed = context.getContentTypes(allowedContentTypeName);
			if (allowed == null || !allowed.contains(new Tika().detect(file))) {
				throw new IAMSecurityException("UNMATCHED_FILE_CONTENT_TYPE");
			}
		}
	}

	@Override
	public String toString() {
		return "UploadFileRule[field=" + fieldName + ", maxSizeInKB=" + maxSizeInKB + ", extensions=" + (allowedExtensions == null ? "any" : String.join(",", allowedExtensions)) + ", removeExif=" + removeExif + "]";
	}
}
