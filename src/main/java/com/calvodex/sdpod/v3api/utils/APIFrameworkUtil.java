/*
 * Static helpers that sit between the V3 framework and the entity handlers. Several cast an
 * entity's handler instance to a concrete handler class and delegate to it, so that entity must
 * use such a handler. Metainfo is built recursively, expanding each UDF holder through the dynamic
 * field query. The remaining helpers combine criteria and compare values, treating JSON null like
 * null.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public class APIFrameworkUtil {

	protected APIFrameworkUtil() {
	}

	/** The field that marks a record inactive, or null. */
	public static Field getInactiveField(Entity entity) {
		// The first field flagged inactive wins, in the entity's field order.
		for (Field field : entity.getFields()) {
			if (field.isInactiveField()) {
				return field;
			}
		}
		return null;
	}

	public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isGetList) {
		AuthInfo authInfo = new AuthInfo(entity, operation);
		authInfo.convenienceOperationName = operationName;
		authInfo.isGetList = isGetList;
		authInfo.parentInfo = navigationInfo;
		return authInfo;
	}

	/** The partial data of the record; 4007 when there is no such record. */
	public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
		// The cast requires the entity's handler to extend PreDefaultEntityHandler. A missing
		// record becomes 4007 with the entity name, so callers never see null.
		EntityBeanObject partial = ((PreDefaultEntityHandler) entity.getHandlerInstance()).getPartialData(id);
		if (partial == null) {
			throw new SDPAPIException(4007, entity.getName());
		}
		return partial;
	}

	/** The tables that hold the entity's partial fields. */
	public static Collection<String> getPartialFieldTables(Entity entity) {
		// The LinkedHashSet drops repeated tables and keeps first-seen order, e.g. partial fields
		// on tables A, B, A give A, B.
		Set<String> tables = new LinkedHashSet<>();
		for (Field field : EntityFields.getPartialFields(entity)) {
			tables.add(field.getTableName());
		}
		return tables;
	}

	/** The id of the record that the value of the reference field names, when it is one of the field's allowed values; else 4001. */
	public static Long checkAllowedValueAndGetId(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject value, Long currentValueInDB)
			throws Exception {
		// Delegates to the referenced entity's handler, not the referring one's, so the allowed
		// values are those the target entity's handler decides.
		return ((DefaultEntityHandler) referringField.getRefEntity().getHandlerInstance()).checkAllowedValueAndGetID(referringEntity, referringField,
				referringEntityId, value, currentValueInDB);
	}

	/** The metainfo operation: the entity's names and, for each field, its type, display name, the entity it refers to and whether it is mandatory. */
	public static JSONObject getMetaInfo(Entity entity) throws Exception {
		JSONObject fields = new JSONObject();
		// Fields are keyed by name, so a later field with the same name replaces an earlier one.
		for (Field field : EntityFields.getFields(entity)) {
			fields.put(field.getName(), getFieldMetaInfo(field));
		}
		return new JSONObject().put("name", entity.getName()).put("plural_name", entity.getPluralName()).put("display_name", entity.getDisplayValue())
				.put("fields", fields);
	}

	/** A UDF holder is of the type "udf", with the metainfo of its additional fields under "fields". */
	private static JSONObject getFieldMetaInfo(Field field) throws Exception {
		// org.json drops a key put with null, so a field with no reference entity has no
		// ref_entity entry.
		JSONObject meta = new JSONObject().put("type", field.getType()).put("display_name", field.getDisplayName()).put("ref_entity", field.getRefEntityName())
				.put("mandatory", field.isMandatory());
		if (field.isUDFFieldHolder()) {
			JSONObject udfFields = new JSONObject();
			// Each UDF holder costs one metadata query per metainfo call.
			for (Field udfField : UDFValueHandler.getDynamicFields(field).values()) {
				udfFields.put(udfField.getName(), getFieldMetaInfo(udfField));
			}
			// The "udf" type overwrites the field's own type.
			meta.put("type", "udf").put("fields", udfFields);
		}
		return meta;
	}

	/** Both criteria (AND); either may be null. */
	public static Criteria mergeCriteria(Criteria first, Criteria second) {
		// Example: null and c give c, a and null give a, and both null give null.
		if (first == null) {
			return second;
		}
		return second == null ? first : first.and(second);
	}

	/** The records must belong to the parent record of the path, as the handler of the entity (the parent's) checks. */
	public static void validateURL(NavigationInfo navigationInfo, Entity entity, Long[] ids) throws Exception {
		((DefaultEntityHandler) entity.getHandlerInstance()).validateRelationship(navigationInfo.getParentEntity(), navigationInfo.getParentId(),
				navigationInfo.getRefField(), ids, navigationInfo);
	}

	/** Whether the values differ, null and JSON null being alike. */
	public static boolean valueDiffers(Object oldValue, Object newValue, Object context) {
		// Both sides are compared as text, so values of different types with the same text count
		// as equal, e.g. the number 5 and the string "5". null and JSON null both become "null".
		return !String.valueOf(oldValue == JSONObject.NULL ? null : oldValue).equals(String.valueOf(newValue == JSONObject.NULL ? null : newValue));
	}
}
