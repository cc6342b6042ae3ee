/*
 * Wraps a commons-csv parser and its record iterator, giving one record's fields per call and null
 * after the last.
 */
package com.calvodex.servicedesk.imports;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Reads a CSV file record by record with commons-csv: the separator and quote given, blank lines
 * skipped. A quoted field may span lines (commons-csv always allows it).
 */
public class ImportCSVReader implements ImportFileReader {

	private final CSVParser parser;
	private final Iterator<CSVRecord> records;

	public ImportCSVReader(Reader reader, char separator, char quote, boolean allowMultiLineFields, boolean trim) throws IOException {
		// With trim set, values are trimmed and spaces around quoted values are ignored.
		parser = CSVFormat.DEFAULT.builder().setDelimiter(separator).setQuote(quote).setTrim(trim).setIgnoreSurroundingSpaces(trim).get().parse(reader);
		records = parser.iterator();
	}

	public List<String> getAllFieldsInLine() {
		// A malformed record makes the iterator throw UncheckedIOException, which
		// importDataFromFile reports as a file failure.
		return records.hasNext() ? records.next().toList() : null;
	}

	public void close() throws IOException {
		parser.close();
	}
}
