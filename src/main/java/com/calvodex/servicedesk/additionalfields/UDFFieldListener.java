/*
 * Makes or drops the database columns behind additional fields as udf_field records are added and
 * deleted, and guards type changes on update. beforeDBEvent settles the field's module, category,
 * type, table and column before the record is written, creating the column in every table it
 * belongs to; afterDBEvent drops columns after a delete and refreshes the category's field count.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The listener of udf_field. A field added by its module gets the module's category; its type
 * must be one the category offers; its column is made in the category's current UDF table (and
 * the category's extra tables), an option-backed one referring to UDF_PickListValues. A field's
 * type changes only to one held alike. A deleted field's columns are dropped. The category's
 * count of fields follows each add and delete.
 */
public class UDFFieldListener implements EntityListener {

	/**
	 * On update only the field type is checked, and the method returns; on add the category, type,
	 * table and column are settled and the column made; other events pass untouched.
	 */
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EntityBeanObject field = event.new_beanobj;
		if (event.getType() == EventType.UPDATE) {
			String oldType = event.old_beanobj.getString("field_type");
			// An unchanged type passes; a changed one must be allowed by canChangeFieldType.
			if (!oldType.equals(field.getString("field_type")) && !AdditionalFieldUtil.canChangeFieldType(oldType, field.getString("field_type"))) {
				throw new SDPAPIException(4001, "field_type");
			}
			return;
		}
		if (event.getType() != EventType.ADD) {
			return;
		}
		// Only the column made here is the field's: a column named in the input is none of its own.
		field.remove("table_name");
		field.remove("column_name");
		Entity udfField = field.getEntity();
		JSONObject module = field.optJSONObject("module");
		if (module != null) {
			// The module may be given by name or by id; either way it is replaced by its id and
			// name from the module details.
			SDModuleDetail detail = module.isNull("id") ? CustomModuleUtil.getModuleDetails(module.getString("name"))
					: CustomModuleUtil.getModuleDetails(module.getLong("id"));
			field.put("module", new JSONObject().put("id", detail.getId()).put("name", detail.getName()));
			// The module's category is used only when the input names none.
			if (field.isNull("category")) {
				field.put("category", new JSONObject().put("id", detail.getCategoryId()));
			}
		}
		// A field with neither module nor category has no category object, and getJSONObject
		// throws.
		Long categoryId = APIFrameworkUtil.checkAllowedValueAndGetId(udfField, udfField.getFieldByName("category"), null, field.getJSONObject("category"), null);
		JSONObject category = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), categoryId);
		// The category reference is replaced by the entity_category data, whose name the later
		// steps need.
		field.put("category", category);
		String categoryName = category.getString("name");
		CustomFieldType type = CustomFieldType.getFieldType(field.getString("field_type"));
		// An unknown type name gives a null type and is refused like an unsupported one.
		if (type == null || !AdditionalFieldUtil.isSupportedFieldType(categoryId, categoryName, type.getFieldName())) {
			throw new SDPAPIException(4001, "field_type");
		}
		field.put("is_udf", true);
		// Multi-select and checkbox fields set the multiSelect flag that both table helpers
		// receive.
		boolean multiSelect = type == CustomFieldType.MULTI_SELECT || type == CustomFieldType.CHECK_BOX;
		String table = AdditionalFieldUtil.getNextUDFTableName(null, multiSelect, categoryName, AdditionalFieldConstants.MAX_COLUMNS_PER_TABLE);
		// The chosen table is recorded as the category's current one before any column is added.
		AdditionalFieldUtil.updateCategoryTableName(categoryId, table, multiSelect);
		String prefix = type.getApiName().toUpperCase() + "_";
		int number = 1;
		// The column takes the lowest free number in the main table only, e.g. if the prefix is
		// TEXT_ and TEXT_1 and TEXT_2 exist, the column is TEXT_3.
		while (MetaDataUtil.getTableDefinitionByName(table).hasColumn(prefix + number)) {
			number++;
		}
		String column = prefix + number;
		// A selectable field is backed by option rows unless it refers to another entity or the
		// category saves selectable values as text.
		boolean optionBacked = type.isSelectable() && field.isNull("reference_entity") && !AdditionalFieldUtil.saveSelectableValueAsText(categoryName);
		// A selectable field stored as text gets VARCHAR(250); every other field, including one
		// with a reference entity, gets its type's data type.
		String dataType = type.isSelectable() && !optionBacked && field.isNull("reference_entity") ? "VARCHAR(250)" : type.getDataType();
		List<String> tables = new ArrayList<>(List.of(table));
		for (String extraTable : AdditionalFieldUtil.getExtraTablesForColumnCreation(categoryName, table)) {
			tables.add(MDHSettings.getInstance().getDynamicTableName(extraTable));
		}
		// Table and column are set on the bean before the columns are made.
		field.put("table_name", table).put("column_name", column);
		// The same column, and for an option-backed field a foreign key to
		// UDF_PickListValues.PickListID, is made in the main table and in each extra table.
		for (String columnTable : tables) {
			CustomModuleUtil.addColumn(columnTable, column, dataType);
			if (optionBacked) {
				CustomModuleUtil.addForeignKey(columnTable, "UDF_PickListValues", column, "PickListID", 0);
			}
		}
	}

	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityBeanObject field = event.new_beanobj;
		if (event.getType() == EventType.UPDATE) {
			return;
		}
		// A delete drops the column from the main table and from each extra table the category
		// names for it.
		if (event.getType() == EventType.DELETE) {
			String categoryName = field.getJSONObject("category").getString("name");
			String table = field.getString("table_name");
			CustomModuleUtil.removeColumn(table, field.getString("column_name"));
			for (String extraTable : AdditionalFieldUtil.getExtraTablesForColumnCreation(categoryName, table)) {
				CustomModuleUtil.removeColumn(MDHSettings.getInstance().getDynamicTableName(extraTable), field.getString("column_name"));
			}
		}
		// Every event but an update, adds and deletes alike, refreshes the category's field count.
		AdditionalFieldUtil.udfFieldsCountUpdate(field.getJSONObject("category").getLong("id"), null);
	}
}
