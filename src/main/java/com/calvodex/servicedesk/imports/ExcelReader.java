/*
 * Opens the workbook and its sheet once in the constructor, then hands out one row per call until
 * the last row. close shuts both the workbook and the stream.
 */
package com.calvodex.servicedesk.imports;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/** Reads one sheet (numbered from 0) of an XLS or XLSX file, each cell as it is shown. */
public class ExcelReader implements ImportFileReader {

	private final DataFormatter formatter = new DataFormatter();
	private final InputStream in;
	private final Workbook workbook;
	private final Sheet sheet;
	/**
	 * The next row to read, counted from 0.
	 */
	private int rowIndex;

	public ExcelReader(InputStream in, int sheetNo) throws ExcelException {
		this.in = in;
		try {
			workbook = WorkbookFactory.create(in);
		} catch (Exception e) {
			throw new ExcelException(ExcelException.NOT_A_WORKBOOK, "The file is no Excel workbook", e);
		}
		try {
			sheet = workbook.getSheetAt(sheetNo);
		} catch (IllegalArgumentException e) {
			throw new ExcelException(ExcelException.INVALID_SHEET, "The workbook has no sheet " + sheetNo, e);
		}
	}

	public List<String> getAllFieldsInLine() {
		if (rowIndex > sheet.getLastRowNum()) {
			return null;
		}
		// A row the sheet doesn't hold is null and gives an empty list, which ProcessMappedFields
		// skips as blank.
		Row row = sheet.getRow(rowIndex++);
		List<String> fields = new ArrayList<>();
		// getLastCellNum is one past the last cell, so cells 0 to n-1 are read; empty cells format
		// as empty text.
		for (int i = 0; row != null && i < row.getLastCellNum(); i++) {
			fields.add(formatter.formatCellValue(row.getCell(i)));
		}
		return fields;
	}

	public void close() throws Exception {
		workbook.close();
		in.close();
	}
}
