package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Field;

/** A field whose value an operation changed. */
public class FieldDiff {

	public final Field field;
	public final Object previousValue;
	public final Object currentValue;

	public FieldDiff(Field field, Object previousValue, Object currentValue) {
		this.field = field;
		this.previousValue = previousValue;
		this.currentValue = currentValue;
	}

	public Object getOldValue() {
		return previousValue;
	}

	public Object getNewValue() {
		return currentValue;
	}
}
