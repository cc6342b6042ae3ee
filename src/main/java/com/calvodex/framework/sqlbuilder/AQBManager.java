/*
 * Builds, from the foreign keys in the database metadata, a map from each table name to the set of
 * tables that a key joins it with, in either direction. One shared instance holds the map, and
 * processRelationshipConfig replaces it whole.
 */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** The query builder's table relationships: for each table, the tables that a foreign key joins it to, either way. */
public class AQBManager {

	private static final AQBManager INSTANCE = new AQBManager();

	/**
	 * Replaced whole rather than changed in place, so a reader sees either the old map or the
	 * finished new one.
	 */
	private volatile Map<String, Set<String>> relationships = new TreeMap<>();

	private AQBManager() {
	}

	public static AQBManager getInstance() {
		return INSTANCE;
	}

	/** Rebuilds the relationships from the tables the database holds now. */
	public void processRelationshipConfig() {
		MetaDataUtil.clear();
		// Keys compare without regard to case, so "Account" and "ACCOUNT" share one entry; each
		// set is a plain TreeSet, so it is ordered and case-sensitive.
		Map<String, Set<String>> config = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String table : MetaDataUtil.getAllTableNames()) {
			for (ForeignKeyDefinition fk : MetaDataUtil.getTableDefinitionByName(table).getForeignKeyList()) {
				// Both directions are recorded: a key from slave S to master M adds M under S and
				// S under M, and a repeated pair is kept only once by the set.
				config.computeIfAbsent(fk.getSlaveTableName(), name -> new TreeSet<>()).add(fk.getMasterTableName());
				config.computeIfAbsent(fk.getMasterTableName(), name -> new TreeSet<>()).add(fk.getSlaveTableName());
			}
		}
		relationships = config;
	}
}
