/*
 * ProcessMappedFields reads the first line as headers, then keeps calling until it gets null.
 */
package com.calvodex.servicedesk.imports;

import java.util.List;

/** Reads an import file line by line (a row of a sheet, a record of a CSV file). */
public interface ImportFileReader {

	/** The fields of the next line, as text; null after the last line. */
	List<String> getAllFieldsInLine() throws Exception;

	void close() throws Exception;
}
