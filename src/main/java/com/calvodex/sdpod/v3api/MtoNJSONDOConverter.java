/*
 * Maps the records of a many-to-many relationship to and from rows of its table. Writes read the
 * request's current record. convertToDO builds a new row, and getRelationshipDO finds the stored
 * row by its primary-key values so that updateDOForEdit can rewrite it. All three share setValues
 * and storedValue, which turn references into ids. Reads fold a select query's aliased columns
 * back into nested records.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Turns the records of a many-to-many relationship into rows of its table, and its rows into records. */
public class MtoNJSONDOConverter {

	private MtoNJSONDOConverter() {
	}

	/** A new row of the relationship table with the request's current record; a missing mandatory field fails with 4012. */
	public static DataObject convertToDO(APIRequest apiRequest) throws Exception {
		ManyToManyRelationship relationship = (ManyToManyRelationship) apiRequest.entity;
		EntityBeanObject record = apiRequest.inputData.getCurrentBeanObject();
		// Every mandatory field is checked before any row is built, so a failing record yields no
		// partial DataObject; a key given as JSON null counts as missing, just like an absent one.
		for (Field field : EntityFields.getFields(relationship)) {
			if (field.isMandatory() && record.isNull(field.getName())) {
				throw new SDPAPIException(4012, field.getName());
			}
		}
		Row row = new Row(relationship.getTableName());
		setValues(apiRequest, row);
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		return dataObject;
	}

	/** Sets the request's current record on the stored row of the DataObject. */
	public static void updateDOForEdit(APIRequest apiRequest, DataObject dataObject) throws Exception {
		// Expects the DataObject to already hold a row of the relationship table, such as the one
		// getRelationshipDO returns; only the first such row is changed.
		Row row = dataObject.getFirstRow(((ManyToManyRelationship) apiRequest.entity).getTableName());
		setValues(apiRequest, row);
		dataObject.updateRow(row);
	}

	/** Each field of the record on its column; an unknown field fails with 4001. */
	private static void setValues(APIRequest apiRequest, Row row) throws Exception {
		EntityBeanObject record = apiRequest.inputData.getCurrentBeanObject();
		for (String key : record.keySet()) {
			Field field = EntityFields.getFieldByName(apiRequest.entity, key);
			// Keys that are not fields of the entity, or that are dummy columns with no table
			// column, are rejected rather than ignored.
			if (field == null || field.isDummyColumn()) {
				throw new SDPAPIException(4001, key);
			}
			row.set(field.getColumnName(), storedValue(apiRequest, field, record.get(key)));
		}
	}

	/** The value to store: a reference ({id}, {name} or an id) is the id of the record it names, when that is an allowed value (else 4001). */
	private static Object storedValue(APIRequest apiRequest, Field field, Object value) throws Exception {
		Entity refEntity = field.getRefEntity();
		// Plain fields and explicit JSON nulls go straight to FieldTypes.valueOf, so a reference
		// can be cleared without any id lookup.
		if (refEntity == null || value == JSONObject.NULL) {
			return FieldTypes.valueOf(field, value);
		}
		// A bare value is wrapped as an object keyed by the referred entity's identifier field, so
		// 5 becomes {<identifier>: 5}; an object is passed on as given.
		JSONObject reference = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put(refEntity.getIdentifierField().getName(), value);
		return APIFrameworkUtil.checkAllowedValueAndGetId(apiRequest.entity, field, null, reference, null);
	}

	/** The stored row whose primary key holds the values of the request's current record; empty when there is none. */
	public static DataObject getRelationshipDO(APIRequest apiRequest) throws Exception {
		String table = ((ManyToManyRelationship) apiRequest.entity).getTableName();
		List<String> keyColumns = MetaDataUtil.getTableDefinitionByName(table).getPrimaryKey().getColumnList();
		EntityBeanObject record = apiRequest.inputData.getCurrentBeanObject();
		Criteria criteria = null;
		for (Field field : EntityFields.getFields(apiRequest.entity)) {
			if (keyColumns.stream().anyMatch(field.getColumnName()::equalsIgnoreCase)) {
				// A key field absent from the record is matched as JSON null, which storedValue
				// hands to FieldTypes.valueOf.
				Object value = storedValue(apiRequest, field, record.has(field.getName()) ? record.get(field.getName()) : JSONObject.NULL);
				// Each key column adds an equality condition merged into the running criteria, so
				// a row matches only when every key column matches.
				criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(table, field.getColumnName()), value, QueryConstants.EQUAL));
			}
		}
		return DataAccessUtil.getInstance().get(table, criteria);
	}

	/**
	 * The records of the query's rows: a column aliased "<field>#<field of the referred record>"
	 * goes into the field's object; a field without a value is null.
	 */
	public static JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception {
		List<Column> columns = query.getSelectColumns();
		JSONArray records = new JSONArray();
		for (Object[] values : DButilities.getInstance().executeAndGetValueFromDB(query, false)) {
			EntityBeanObject record = relationship.getNewBeanObject();
			for (int i = 0; i < values.length; i++) {
				// Null columns are skipped so no nested object is made just for them; the fields
				// they leave missing are filled in below.
				if (values[i] == null) {
					continue;
				}
				// An alias "x" sets field x directly, while "x#name" puts name inside the object
				// under x; parts after a second # are ignored.
				String[] alias = columns.get(i).getColumnAlias().split("#");
				if (alias.length == 1) {
					record.put(alias[0], values[i]);
				} else {
					if (!record.has(alias[0])) {
						record.put(alias[0], new JSONObject());
					}
					record.getJSONObject(alias[0]).put(alias[1], values[i]);
				}
			}
			for (Field field : EntityFields.getFields(relationship)) {
				// Every real field ends up present, as JSON null when no column gave it a value,
				// so each record has the same set of keys.
				if (!field.isDummyColumn() && !record.has(field.getName())) {
					record.put(field.getName(), JSONObject.NULL);
				}
			}
			records.put(record);
		}
		return records;
	}
}
