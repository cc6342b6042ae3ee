/*
 * Field.getFieldType gives DATE only for a definition of type "date", and OTHER for every other
 * type.
 */
package com.calvodex.sdpod.v3api.entity;

/** The kind of a field's value where the code tells kinds apart: a date (a day, without its time) or any other value. */
public enum FieldType {
	DATE, OTHER
}
