/*
 * An Entity subtype whose definition lists the relationship table first. MtoNRelationshipHandler
 * holds one of these and serves the rows of that table.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity whose records are the rows of one relationship table, each joining records of the
 * entities that its fields refer to (a definition with "relationship": true).
 */
public class ManyToManyRelationship extends Entity {

	ManyToManyRelationship(String name, JSONObject definition) {
		super(name, definition);
	}

	/** The relationship table: the first table of the definition. */
	public String getTableName() {
		return getAllTables().get(0);
	}
}
