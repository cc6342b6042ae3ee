/*
 * Rebuilds the on-disk Lucene index of one search module. It finds the module's table in
 * SearchModule, reads all that table's rows through the read-only persistence, and writes a fresh
 * index from them. getSearchModules returns every SearchModule row.
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.nio.file.Paths;
import java.util.Iterator;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

/**
 * The full-text index of the search modules: one Lucene index folder per module under
 * server.dir/index, with one document per record of the module's table (SearchModule.TABLENAME):
 * its primary key as "id" and each text column as a field of the column's name.
 */
public class LuceneIndexUtil {

	private static final LuceneIndexUtil INSTANCE = new LuceneIndexUtil();

	private LuceneIndexUtil() {
	}

	public static LuceneIndexUtil getInstance() {
		return INSTANCE;
	}

	public DataObject getSearchModules() throws Exception {
		return SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("SearchModule", null);
	}

	/** Builds the module's index anew from its table; a module with no table indexes nothing. */
	public void reIndexData(String moduleName) throws Exception {
		DataObject module = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("SearchModule",
				new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, QueryConstants.EQUAL, false));
		// With no SearchModule row of that name there is no table name, and the method returns.
		String tableName = module.containsTable("SearchModule") ? (String) module.getFirstRow("SearchModule").get("TABLENAME") : null;
		// A table name the metadata doesn't know is skipped as well.
		if (tableName == null || MetaDataUtil.getTableDefinitionByName(tableName) == null) {
			return;
		}
		DataObject records = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(tableName, null);
		// CREATE mode drops whatever index the folder held, so the result holds only the current
		// rows.
		IndexWriterConfig config = new IndexWriterConfig(new StandardAnalyzer()).setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		// The folder is <root>/index/<module>. Closing the writer at the end of the try writes the
		// index out.
		try (IndexWriter writer = new IndexWriter(FSDirectory.open(Paths.get(SDDataManager.getInstance().getRootDir(), "index", moduleName)), config)) {
			Iterator<Row> rows = records.getRows(tableName);
			while (rows.hasNext()) {
				Row row = rows.next();
				Document document = new Document();
				// Only the first primary key value is stored, and a StringField keeps it as one
				// untokenized term.
				document.add(new StringField("id", String.valueOf(row.getPKValues().get(0)), Field.Store.YES));
				for (String column : row.getColumns()) {
					// Only String values are indexed; numbers, dates and nulls are left out. Each
					// text column is tokenized by the standard analyzer.
					if (row.get(column) instanceof String) {
						document.add(new TextField(column, (String) row.get(column), Field.Store.YES));
					}
				}
				writer.addDocument(document);
			}
		}
	}
}
