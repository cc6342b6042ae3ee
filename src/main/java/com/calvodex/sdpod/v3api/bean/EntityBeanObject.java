/*
 * A JSONObject tied to an entity and used as one record. Plain keys hold field values, and
 * reference fields hold nested objects that getEntityBeanObject wraps as records of the referred
 * entity. The partial flag survives clone.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/** A record of an entity as JSON: field name → value; a reference field holds the referred record's partial data. */
public class EntityBeanObject extends JSONObject implements Cloneable {

	private final Entity entity;
	private boolean partialObject;
	private boolean notFilled;

	public EntityBeanObject(Entity entity) {
		this.entity = entity;
	}

	public static EntityBeanObject getNewBeanObject(Entity entity) {
		return new EntityBeanObject(entity);
	}

	public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json) {
		return fromJSON(entity, json);
	}

	/** A bean of the entity with the values of the JSON. */
	public static EntityBeanObject fromJSON(Entity entity, JSONObject json) {
		EntityBeanObject bean = new EntityBeanObject(entity);
		for (String key : json.keySet()) {
			bean.put(key, json.get(key));
		}
		return bean;
	}

	public Entity getEntity() {
		return entity;
	}

	/** The record's id, or null. */
	public Long getId() {
		// The key is the identifier field's name, or "id" when there is no entity or no identifier
		// field.
		Object id = opt(entity == null || entity.getIdentifierField() == null ? "id" : entity.getIdentifierField().getName());
		// A number is narrowed to long, and an absent or JSON-null value gives null. Anything else
		// is parsed from its text, so "42" gives 42 while non-numeric text throws
		// NumberFormatException.
		return id instanceof Number ? ((Number) id).longValue() : id == null || id == NULL ? null : Long.valueOf(id.toString());
	}

	public void setId(Long id) {
		// Needs an entity with an identifier field; with a null entity this throws
		// NullPointerException.
		put(entity.getIdentifierField().getName(), id);
	}

	/** Marks a partial record whose other fields are not read. */
	public void setNotFilled(boolean notFilled) {
		this.notFilled = notFilled;
	}

	public boolean isPartialObject() {
		return partialObject;
	}

	public void setPartialObject(boolean partialObject) {
		this.partialObject = partialObject;
	}

	/** The referred record held by the field, or null. */
	public EntityBeanObject getEntityBeanObject(String fieldName) {
		Object value = opt(fieldName);
		if (value instanceof EntityBeanObject) {
			return (EntityBeanObject) value;
		}
		if (value instanceof JSONObject) {
			// The wrapper's entity comes from the field's reference, or is null for an unknown
			// field; it is a new bean, so adding or removing its keys leaves this record
			// unchanged.
			Entity refEntity = entity == null || entity.getFieldByName(fieldName) == null ? null : entity.getFieldByName(fieldName).getRefEntity();
			return fromJSON(refEntity, (JSONObject) value);
		}
		return null;
	}

	/** The object the field holds (e.g. the referred record), or null. */
	public JSONObject optJSONObject(Field field) {
		return optJSONObject(field.getName());
	}

	@Override
	public Object clone() {
		EntityBeanObject copy = new EntityBeanObject(entity);
		copy.partialObject = partialObject;
		for (String key : keySet()) {
			Object value = get(key);
			// Only nested EntityBeanObjects are copied; plain JSONObjects, arrays and other values
			// are shared, and notFilled is not carried over.
			copy.put(key, value instanceof EntityBeanObject ? ((EntityBeanObject) value).clone() : value);
		}
		return copy;
	}
}
