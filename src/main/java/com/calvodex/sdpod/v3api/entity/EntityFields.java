/*
 * Static lookups over an entity's fields, each returning a freshly built list or map filtered by
 * one property, plus resolution of dotted criteria names into fields of additional or referred
 * entities.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityFields {

	private EntityFields() {
	}

	/** The field, or null when the entity has none of that name. */
	public static Field getFieldByName(Entity entity, String fieldName) {
		return entity.getFieldByName(fieldName);
	}

	/** The fields of the partial (reference) data; a new list, which the caller may change. */
	public static List<Field> getPartialFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.isPartial()) {
				fields.add(field);
			}
		}
		return fields;
	}

	/** The entity's fields; a new list, which the caller may change. */
	public static List<Field> getFields(Entity entity) {
		// Copied so callers can filter it, as getRefEntityFields does, without touching the
		// entity's own map.
		return new ArrayList<>(entity.getFields());
	}

	/** The fields that refer to another entity. */
	public static List<Field> getRefEntityFields(Entity entity) {
		List<Field> fields = getFields(entity);
		fields.removeIf(field -> field.getRefEntity() == null);
		return fields;
	}

	/** The fields whose allowed values a client may ask for: those that refer to another entity. */
	public static List<Field> getFieldsToFillAllowedValues(Entity entity) {
		return getRefEntityFields(entity);
	}

	/** The fields that hold the records' additional fields. */
	public static List<Field> getUDFHolderFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.isUDFFieldHolder()) {
				fields.add(field);
			}
		}
		return fields;
	}

	/** The fields of each group, by the group's name. */
	public static Map<String, ArrayList<Field>> getGroupFieldsWithGroupName(Entity entity) {
		// Groups appear in the order of the entity's fields; fields without a group are left out.
		Map<String, ArrayList<Field>> groups = new LinkedHashMap<>();
		for (Field field : entity.getFields()) {
			if (field.getGroup() != null) {
				groups.computeIfAbsent(field.getGroup(), group -> new ArrayList<>()).add(field);
			}
		}
		return groups;
	}

	/**
	 * The field a criteria names: a field of the entity, an additional field of a UDF holder as
	 * "<holder>.<name>" or a field of the records a reference field refers to as "<reference field>.<name>"; null for none.
	 */
	public static Field getCriteriaField(Entity entity, String fieldName) throws DataAccessException {
		// Splits at the first dot only, so "a.b.c" looks up "b.c" as a single name in the second
		// step.
		String[] names = fieldName.split("[.]", 2);
		Field field = entity.getFieldByName(names[0]);
		if (names.length == 1 || field == null) {
			// A plain name returns the field or null; a dotted name whose first part is unknown
			// returns null.
			return names.length == 1 ? field : null;
		}
		if (field.isUDFFieldHolder()) {
			// Under a UDF holder the second part names an additional field, looked up dynamically.
			return UDFValueHandler.getDynamicField(field, names[1]);
		}
		// Otherwise the second part must be a field of the referred entity; a field without a
		// reference gives null.
		return field.getRefEntity() == null ? null : field.getRefEntity().getFieldByName(names[1]);
	}

	public static Field getIdentifierField(Entity entity) {
		return entity.getIdentifierField();
	}

	public static Map<String, Field> getFieldMap(Entity entity) {
		Map<String, Field> map = new LinkedHashMap<>();
		for (Field field : entity.getFields()) {
			map.put(field.getName(), field);
		}
		return map;
	}
}
