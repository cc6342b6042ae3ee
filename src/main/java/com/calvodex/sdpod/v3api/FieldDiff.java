/*
 * Records one changed value: the field, or just a name when no field stands for it, together with
 * the value before and after the change.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Field;

/** A field whose value an operation changed. */
public class FieldDiff {

	public final Field field;
	public final String fieldName;
	public final Object previousValue;
	public final Object currentValue;

	public FieldDiff(Field field, Object previousValue, Object currentValue) {
		this.field = field;
		// A null field leaves the name null too.
		this.fieldName = field == null ? null : field.getName();
		this.previousValue = previousValue;
		this.currentValue = currentValue;
	}

	/** A changed value that is no field of the entity's, such as a key of a field's JSON. */
	public FieldDiff(String fieldName, Object previousValue, Object currentValue) {
		this.field = null;
		this.fieldName = fieldName;
		this.previousValue = previousValue;
		this.currentValue = currentValue;
	}

	/**
	 * getOldValue and getNewValue return the same values as previousValue and currentValue.
	 */
	public Object getOldValue() {
		return previousValue;
	}

	public Object getNewValue() {
		return currentValue;
	}
}
