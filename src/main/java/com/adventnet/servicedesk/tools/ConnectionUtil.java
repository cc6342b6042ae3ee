/*
 * Shuts down the persistence layer when a standalone tool has finished with the database.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.persistence.PersistenceInitializer;

/** The database connections of a standalone tool. */
public class ConnectionUtil {

	private ConnectionUtil() {
	}

	/** Closes the database that the tool opened. */
	public static void shutDownDB() {
		PersistenceInitializer.shutdown();
	}
}
