/*
 * Stand-in for the security framework's upload rule (com.adventnet.iam.security), an outside
 * framework that no registry serves. The SecurityFilter enforces the allowed extensions (null:
 * any) and the maximum size in KB (0 or less: no limit). The content type, XSS pattern and
 * file-name pattern are taken in the form the product constructs the rule but are not checked,
 * and the remove-EXIF flag is only recorded.
 */
package com.adventnet.iam.security;

import java.util.Locale;

public class UploadFileRule {

	private final String fieldName;
	private final long maxSizeInKB;
	private final String[] allowedExtensions;
	private boolean removeExif;

	public UploadFileRule(String fieldName, String allowedContentTypeName, long maxSizeInKB, String[] allowedExtensions, String xssPattern, String fileNameRegex) {
		this.fieldName = fieldName;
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
				if (allowedExtension.trim().equalsIgnoreCase(extension)) {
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

	@Override
	public String toString() {
		return "UploadFileRule[field=" + fieldName + ", maxSizeInKB=" + maxSizeInKB + ", extensions=" + (allowedExtensions == null ? "any" : String.join(",", allowedExtensions)) + ", removeExif=" + removeExif + "]";
	}
}
