/*
 * Reads each of a field's settings from its JSON definition on every call, so a Field holds only
 * its entity, its name and that definition. A key missing from the definition gives null for a
 * text setting and false for a flag. DefaultEntityHandler relies on these settings to pick the
 * table and column to read, to join child tables, to check mandatory input and to follow
 * references into other entities.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity, as its definition gives it: the table and column that hold it, its type
 * (long, int, string, boolean, json), the entity it refers to, and whether it is the identifier, part of
 * the partial (reference) data, mandatory on add, internal, the inactive flag or a dummy column.
 */
public class Field {

	private final Entity entity;
	private final String name;
	private final JSONObject definition;

	/**
	 * Package-private, so only code in the entity package can make a Field.
	 */
	Field(Entity entity, String name, JSONObject definition) {
		this.entity = entity;
		this.name = name;
		this.definition = definition;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getName() {
		return name;
	}

	/**
	 * Null when the definition names no table. DefaultEntityHandler reads a field in the
	 * identifier table from the identifier row, and a field in any other table from the child row
	 * found by foreign key.
	 */
	public String getTableName() {
		return definition.optString("table", null);
	}

	public String getColumnName() {
		// Null when the definition names no column. That makes the field a dummy column
		// (isDummyColumn), which reads, writes, sorting and history diffs skip.
		return definition.optString("column", null);
	}

	public String getType() {
		// One of the definition's type names, or null. FieldTypes.valueOf converts input by this
		// name and hands back an untyped field's value unchanged.
		return definition.optString("type", null);
	}

	/** DATE for a field of the type "date", else OTHER. */
	public FieldType getFieldType() {
		return "date".equals(getType()) ? FieldType.DATE : FieldType.OTHER;
	}

	/** The entity the field refers to, or null. */
	public Entity getRefEntity() {
		// Resolved by name through Entity.getByName on every call and never kept. A definition
		// without ref_entity gives null, which is how handlers tell a reference from a plain
		// field.
		return definition.has("ref_entity") ? Entity.getByName(definition.getString("ref_entity")) : null;
	}

	/** The name of the entity the field refers to, or null. */
	public String getRefEntityName() {
		return definition.optString("ref_entity", null);
	}

	/** Whether the column holds text (a search on it matches a part of the text). */
	public boolean isStringInDB() {
		return "string".equals(getType());
	}

	/** Whether a client is offered the field's allowed values: not for an internal field. */
	public boolean canFillAllowedValues() {
		return !isInternal();
	}

	/** The group the field's allowed values are put under in a response, or null. */
	public String getGroup() {
		return definition.optString("group", null);
	}

	public boolean isIdentifier() {
		// optBoolean gives false for a missing key, so every flag below is off unless the
		// definition sets it.
		return definition.optBoolean("identifier");
	}

	public boolean isPartial() {
		return definition.optBoolean("partial");
	}

	public boolean isMandatory() {
		return definition.optBoolean("mandatory");
	}

	public boolean isInternal() {
		return definition.optBoolean("internal");
	}

	public boolean isInactiveField() {
		return definition.optBoolean("inactive");
	}

	/** The flag that marks a record deleted, which a delete sets instead of removing the record ("mark_as_deleted"). */
	public boolean isMarkAsDeletedField() {
		return definition.optBoolean("mark_as_deleted");
	}

	/** Whether the field's records are kept in a table of their own that refers to the field's entity ("standalone_crud"). */
	public boolean isStandaloneCRUD() {
		return definition.optBoolean("standalone_crud");
	}

	/** Of a UDF holder: the module whose additional fields it holds in a template table, or null. */
	public String getUdfModuleName() {
		return definition.optString("udf_module_name", null);
	}

	/** Of a UDF holder: its template table, or null. */
	public String getUdfTemplateTableName() {
		return definition.optString("udf_template_table", null);
	}

	/** A field without a column of its own. */
	public boolean isDummyColumn() {
		// DefaultEntityHandler skips such a field when it reads rows, applies input, sorts and
		// compares history values.
		return getColumnName() == null;
	}

	public boolean isDynamicField() {
		// Always false here. DefaultEntityHandler casts a field to DynamicField, to read its own
		// criteria, only when this returns true.
		return false;
	}

	/** The field that holds the record's additional fields ("udf_holder"), in its table, by their API names. */
	public boolean isUDFFieldHolder() {
		return definition.optBoolean("udf_holder");
	}

	/** The name a user sees ("display_name"), or null for a field that is not offered to a user. */
	public String getDisplayName() {
		return definition.optString("display_name", null);
	}

	/** Whether the field's value is picked from a list of values (a pick list's options). */
	public boolean isSelectable() {
		return definition.optBoolean("selectable");
	}

	/** Whether the field holds the fields of its group (the fields whose group is its name). */
	public boolean isGroupHolder() {
		return definition.optBoolean("group_holder");
	}

	@Override
	public String toString() {
		// Gives "entity.field", e.g. a field status of an entity request prints as request.status.
		return entity.getName() + "." + name;
	}
}
