/*
 * Carries one of two error codes with the message, so a caller can tell a missing sheet from a
 * file that isn't a workbook.
 */
package com.calvodex.servicedesk.imports;

/** An Excel file that cannot be read: 5001 for a sheet the file does not have, 5002 for a file that is no workbook. */
public class ExcelException extends Exception {

	public static final int INVALID_SHEET = 5001;
	public static final int NOT_A_WORKBOOK = 5002;

	private final int errorCode;

	public ExcelException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
