package com.calvodex.sdpod.v3api.entity;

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
