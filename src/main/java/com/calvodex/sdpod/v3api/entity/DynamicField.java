package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/** A field made at run time (e.g. an additional field), with its own sort order for allowed values. */
public class DynamicField extends Field {

	private final boolean ascending;

	public DynamicField(Entity entity, String name, JSONObject definition, boolean ascending) {
		super(entity, name, definition);
		this.ascending = ascending;
	}

	@Override
	public boolean isDynamicField() {
		return true;
	}

	public boolean isAscending() {
		return ascending;
	}
}
