/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * Opens the database and, on the first start, creates it from the conf folder's schema.sql and
 * data.sql. The URL is the system property "persistence.db.url", else a file database at
 * server.dir/db/servicedesk.
 */
public class PersistenceInitializer {

	private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
	private static final String OPTIONS = ";NON_KEYWORDS=VALUE,KEY,USER,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,ROW";

	private PersistenceInitializer() {
	}

	public static synchronized void initialize(String confDir) throws Exception {
		if (DBConnections.isOpen()) {
			return;
		}
		String url = System.getProperty("persistence.db.url");
		if (url == null) {
			url = "jdbc:h2:file:" + new File(System.getProperty("server.dir"), "db/servicedesk").getAbsolutePath();
		}
		DBConnections.open(url + OPTIONS);
		MetaDataUtil.clear();
		PersistenceImpl.resetKeys();
		if (MetaDataUtil.getAllTableNames().isEmpty()) {
			LOGGER.info("Creating the database from " + confDir);
			runScript(new File(confDir, "schema.sql"));
			runScript(new File(confDir, "data.sql"));
			MetaDataUtil.clear();
		}
	}

	private static void runScript(File script) throws SQLException {
		if (!script.exists()) {
			return;
		}
		try (Connection connection = DBConnections.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("RUNSCRIPT FROM '" + script.getAbsolutePath().replace("'", "''") + "'");
		}
	}

	/** Closes the database, e.g. when the program or a standalone tool stops. */
	public static synchronized void shutdown() {
		DBConnections.close();
		MetaDataUtil.clear();
	}
}
