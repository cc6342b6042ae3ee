/*
 * Builds the dynamic field definitions of a UDF holder field by querying the column alias metadata
 * joined to the entity field mapping. The query is filtered by the module id of the holder's
 * entity, by the holder's table and by the UDF flag. Each row becomes a DynamicField whose JSON
 * carries the name, table, column, type, reference and selectability, keyed by API name. The
 * single-field lookup reruns the whole query and picks one entry.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** The additional fields of a UDF holder: those mapped to the holder's module whose columns are in the holder's table. */
public class UDFValueHandler {

	private UDFValueHandler() {
	}

	/** The holder's additional fields by API name. */
	public static Map<String, Field> getDynamicFields(Field udfHolder) throws DataAccessException {
		// The LinkedHashMap keeps the fields in the order the rows come back, and the metainfo
		// output follows that order.
		Map<String, Field> fields = new LinkedHashMap<>();
		SDModuleDetail module = CustomModuleUtil.getModuleDetails(udfHolder.getEntity().getName());
		// An entity with no module details has no additional fields, so an empty map is returned
		// rather than null.
		if (module == null) {
			return fields;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		query.addJoin(new Join("ColumnAliases", "EntityFieldMapping", new String[] {"COLUMNALIASESID"}, new String[] {"FIELD_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		query.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), module.getId(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfHolder.getTableName(), QueryConstants.EQUAL, false))
				.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, QueryConstants.EQUAL)));
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("ColumnAliases");
		while (rows.hasNext()) {
			Row row = rows.next();
			CustomFieldType type = CustomFieldType.getFieldType(row.getString("FIELD_TYPE"));
			// Only a field type whose data type is BIGINT maps to "long"; every other type is
			// exposed as "string". A selectable type stored as BIGINT starts as long here and may
			// be reset to string below.
			JSONObject fieldJSON = new JSONObject().put("name", row.getString("API_NAME")).put("table", row.getString("TABLENAME"))
					.put("column", row.getString("COLUMNNAME")).put("type", "BIGINT".equals(type.getDataType()) ? "long" : "string")
					.put("refer_field", row.get("REFERENCE_COLUMN_ID"))
					.put("display_name", row.getString("ALIASNAME")).put("selectable", type.isSelectable());
			// A set reference entity wins. Otherwise a selectable field refers to an option
			// entity, unless its category saves selectable values as text; in that case it stays a
			// string with no entity.
			if (row.get("REFERENCE_ENTITY_ID") != null) {
				fieldJSON.put("entity", CustomModuleUtil.getEntityName(row.getLong("REFERENCE_ENTITY_ID")));
			} else if (type.isSelectable() && !AdditionalFieldUtil.saveSelectableValueAsText(module.getCategoryName())) {
				Object optionEntity = AdditionalFieldUtil.getConfig(module.getCategoryName(), "option_entity");
				// Without an option_entity entry in the category config, selectable values refer
				// to the "option" entity.
				fieldJSON.put("entity", optionEntity == null ? "option" : optionEntity);
			} else if (type.isSelectable()) {
				// The category keeps the option's name itself.
				fieldJSON.put("type", "string");
			}
			fields.put(row.getString("API_NAME"), new DynamicField(udfHolder, fieldJSON, row.getLong("COLUMNALIASESID")));
		}
		return fields;
	}

	/** The holder's additional field of that API name, or null. */
	public static Field getDynamicField(Field udfHolder, String fieldName) throws DataAccessException {
		// Runs the full query on every call; an unknown name gives null.
		return getDynamicFields(udfHolder).get(fieldName);
	}
}
