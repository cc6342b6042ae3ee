/*
 * Stand-in for the security framework's uploaded-file item (com.adventnet.iam.security), an
 * outside framework that no registry serves. One file part of a multipart request, as the
 * SecurityFilter hands it to the security provider's file-rule hooks.
 */
package com.adventnet.iam.security;

public class UploadedFileItem {

	private final String fileName;
	private final String fieldName;
	private final long size;

	UploadedFileItem(String fileName, String fieldName, long size) {
		this.fileName = fileName;
		this.fieldName = fieldName;
		this.size = size;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFieldName() {
		return fieldName;
	}

	long getSize() {
		return size;
	}
}
