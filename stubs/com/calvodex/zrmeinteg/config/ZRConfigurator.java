/*
 * Stand-in for the reporting integration, whose server cannot be had: it removes nothing, but
 * records each removal it was asked for.
 */
package com.calvodex.zrmeinteg.config;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRConfigurator {

	private static final Logger LOGGER = Logger.getLogger(ZRConfigurator.class.getName());
	private static final ZRConfigurator INSTANCE = new ZRConfigurator();

	/** Each removal asked for: the help desk, the reporting database and its configuration. */
	public final List<Object[]> removed = new CopyOnWriteArrayList<>();

	private ZRConfigurator() {
	}

	public static ZRConfigurator getInstance() {
		return INSTANCE;
	}

	public void removeConfiguration(String databaseName, HashMap<?, ?> config, Long helpdeskId, boolean removeData) {
		removed.add(new Object[] {helpdeskId, databaseName, config});
		LOGGER.log(Level.INFO, "Reporting configuration of help desk {0} (database {1}) asked to be removed", new Object[] {helpdeskId, databaseName});
	}
}
