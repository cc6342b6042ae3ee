/*
 * A field built at run time from a JSON description under a UDF-holder field; it belongs to the
 * holder's entity and answers reference, criteria and sort questions from that JSON.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An additional field of a UDF holder's entity, made at run time: its API name, table, column,
 * type, the entity it refers to ("entity"), its additional attributes and criteria (JSON text).
 */
public class DynamicField extends Field {

	private final Field udfHolder;
	private final JSONObject fieldJSON;
	private final Long id;
	private final boolean ascending;

	public DynamicField(Field udfHolder, JSONObject fieldJSON, Long id) {
		// The JSON must have a "name", since getString throws when it is missing.
		super(udfHolder.getEntity(), fieldJSON.getString("name"), fieldJSON);
		this.udfHolder = udfHolder;
		this.fieldJSON = fieldJSON;
		this.id = id;
		// additional_attributes is JSON text parsed once here; only a sort_order of exactly "desc"
		// gives descending, so a missing attribute means ascending.
		this.ascending = !"desc".equals(new JSONObject(fieldJSON.optString("additional_attributes", "{}")).optString("sort_order"));
	}

	@Override
	public boolean isDynamicField() {
		return true;
	}

	/** The additional field's id (ColumnAliases), or null for one that is not stored. */
	public Long getId() {
		return id;
	}

	public Field getUdfHolder() {
		return udfHolder;
	}

	@Override
	public Entity getRefEntity() {
		// Resolved by name on every call; null when "entity" is absent or names no loaded entity.
		return Entity.getByName(fieldJSON.optString("entity", null));
	}

	@Override
	public String getRefEntityName() {
		return fieldJSON.optString("entity", null);
	}

	/** The additional field this lookup field looks up ("refer_field"), or null. */
	public Long getReferFieldId() {
		return fieldJSON.has("refer_field") ? fieldJSON.getLong("refer_field") : null;
	}

	/** The criteria on the referred entity's records that the field may point to (JSON text), or null. */
	public String getCriteria() {
		return fieldJSON.optString("criteria", null);
	}

	/** The sort order of its allowed values (additional attribute sort_order). */
	public boolean isAscending() {
		return ascending;
	}
}
