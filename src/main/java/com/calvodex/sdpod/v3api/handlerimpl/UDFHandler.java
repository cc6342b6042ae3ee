/*
 * Serves the API operations for additional fields, which are stored as ColumnAliases rows flagged
 * IS_UDF, together with their option columns, report joins and admin history. Every request first
 * passes isAuthorized, which works out the field's category from the stored bean, the input module
 * or category, or the context parameter. It then checks that the category's module is enabled,
 * runs the category agent's field authorization and applies the roles configured for that
 * category. For get_config and type_wise_count, isAuthorized stores the resolved category as the
 * request's transient value "category", and handleOperation reads that value afterwards, so
 * authorization must run before those operations build their response. Adding, renaming and
 * deleting a field keep the report submodule named "Report_<reportId>_<fieldId>" and its column
 * details in step with the field. The history hooks rewrite diff entries and limit history to the
 * module and its parent modules.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugs into AdminEntityHandler by overriding its hooks for authorization, data object building,
 * scoping, custom operations, deletion and history; it adds no fields of its own.
 */
public class UDFHandler extends AdminEntityHandler {
	
	public UDFHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Authorizes in three steps: it derives one category name from the branch that matches the
	 * operation, checks that the category is enabled, and then delegates to the base check with
	 * that category's configured roles in place of definedRoles. The metainfo branch and the skip
	 * flags return before these steps.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean isOptionOperation = false;

		// For option requests the option bean is replaced by the bean getUdfFieldBean returns for
		// the option's id, so the is_udf check and the category lookups below read that bean; the
		// flag also makes update and delete take the category from it instead of from oldBean.
		if(apiRequest.entity.isDescendantOf(Entity.getByName("option")) || apiRequest.entity.equals(Entity.getByName("option"))){
			eob = AdditionalFieldUtil.getUdfFieldBean(apiRequest, eob.getId());
			isOptionOperation = true;
		}

		// optBoolean defaults to true, so only a bean that explicitly carries is_udf false is
		// rejected; a null bean passes. This runs before the skip flags, so even requests that
		// skip authorization cannot touch default fields.
		if(eob != null && !eob.optBoolean("is_udf", true)){
			throw new SDPAPIException("udf.defaultfields.notallowed", 4002);
		}
		if(apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation){
			return true;
		}

		String category = null;
		// History operations take the category from the stored field when an id is given and the
		// bean is an additional field with a category; otherwise the input must carry a module
		// object, and its category is used.
		if(apiRequest.convenienceOperationName != null && (apiRequest.convenienceOperationName.equals("history") || apiRequest.convenienceOperationName.equals("get_performed_by_for_history") || apiRequest.convenienceOperationName.equals("get_records_for_history"))){
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			if(eob != null && eob.optBoolean("is_udf") && !eob.isNull("category") && apiRequest.entityId != null){
				category = eob.getEntityBeanObject("category").getString("name");
			}
			else if(inputJSON == null || inputJSON.optJSONObject("module") == null){
				throw new SDPAPIException(4007);
			}
			else{
				category = validateInputModuleAndGetCategory(inputJSON.getJSONObject("module")).getString("name");
			}
		}
		else if("metainfo".equals(apiRequest.convenienceOperationName)){
			// metainfo goes straight to the base check with the caller's roles, skipping the
			// module-enabled check and the category-specific authorization.
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
		}
		else if("allowed_values".equals(apiRequest.convenienceOperationName)){
			// allowed_values reads the module from the context parameter; if module resolution
			// throws, the same name is retried as a category name, and only when that also gives
			// nothing is the module reported as invalid.
			if(apiRequest.inputData.getContextParam() == null){
				throw new SDPAPIException(4012, "module");
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", apiRequest.inputData.getContextParam());
			JSONObject categoryJson = null;
			try{
				categoryJson = validateInputModuleAndGetCategory(jsonObject);
			}catch (SDPAPIException ex) {
				categoryJson = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), jsonObject));
				if(categoryJson == null) {
					throw new SDPAPIException(4001, "module");
				}
			}
			category = categoryJson.getString("name");
		}
		else if("images".equals(apiRequest.convenienceOperationName)){
			// optBoolean defaults to false here, so a field without options_has_image is rejected.
			if(!eob.optBoolean("options_has_image")){
				throw new SDPAPIException(4007);
			}
			category = eob.getEntityBeanObject("category").getString("name");
		}
		else if("get_config".equals(apiRequest.convenienceOperationName) || "type_wise_count".equals(apiRequest.convenienceOperationName)){
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			JSONObject categoryJSON = null;
			// The input must hold an object under the operation's own key; a module there takes
			// precedence over a category, and if neither is present the request is rejected naming
			// the operation.
			if(inputJSON != null && !inputJSON.getJSONObject(apiRequest.convenienceOperationName).isNull("module")){
				JSONObject moduleJSON = new JSONObject();
				moduleJSON.put("name", inputJSON.getJSONObject(apiRequest.convenienceOperationName).getString("module"));
				categoryJSON = validateInputModuleAndGetCategory(moduleJSON);
			}
			else if(inputJSON == null || inputJSON.getJSONObject(apiRequest.convenienceOperationName).isNull("category")){
				throw new SDPAPIException(4012, apiRequest.convenienceOperationName);
			}
			else{
				JSONObject categoryObject = new JSONObject();
				categoryObject.put("name", inputJSON.getJSONObject(apiRequest.convenienceOperationName).getString("category"));
				categoryJSON = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), categoryObject));
			}
			// handleOperation reads this transient value for get_config and type_wise_count, so it
			// only exists after this method has run for the request.
			apiRequest.setTransientValue("category", categoryJSON);
			category = categoryJSON.getString("name");
		}
		else if(apiRequest.operation.equals(EntityOperation.GET) && info.referringField == null){
			if(apiRequest.entityId != null){
				if(!eob.optBoolean("is_udf") || eob.getEntityBeanObject("category") == null){
					throw new SDPAPIException(4007);
				}
				category = eob.getEntityBeanObject("category").getString("name");
			}
			else{
				JSONObject inputJSON = apiRequest.inputData.getInputJSON();
				if(inputJSON != null && inputJSON.optJSONObject("category") != null){
					category = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), inputJSON.getJSONObject("category"))).getString("name");
				}
				else if(inputJSON == null || inputJSON.optJSONObject("module") == null){
					throw new SDPAPIException(4012, "module");
				}
				else{
					category = validateInputModuleAndGetCategory(inputJSON.getJSONObject("module")).getString("name");
				}
			}
		}
		else if(EntityOperation.UPDATE.equals(apiRequest.operation) || EntityOperation.DELETE.equals(apiRequest.operation)){
			// Update and delete take the category from the stored record (oldBean), or from the
			// swapped field bean for options, never from the incoming data.
			category = isOptionOperation ? eob.getEntityBeanObject("category").getString("name") : info.oldBean.getEntityBeanObject("category").getString("name");
		}
		else{
			// Every remaining operation, add included, uses the bean's category when an id is
			// given; otherwise it validates the bean's category and falls back to its module,
			// rejecting the request when both are missing.
			if(apiRequest.entityId != null){
				category = eob.getEntityBeanObject("category").getString("name");
			}
			else if(eob.getEntityBeanObject("category") != null){
				category = validateInputCategory(eob.getEntityBeanObject("category")).getString("name");
			}
			else if(eob.getEntityBeanObject("module") == null){  
				throw new SDPAPIException(4012, "module");
			}
			else{
				category = validateInputModuleAndGetCategory(eob.getEntityBeanObject("module")).getString("name");
			}
		}

		if(!AdditionalFieldUtil.isModuleEnabled(category)){
			throw new SDPAPIException(7001);
		}

		AdditionalFieldUtil.getCategoryInstance(category).fieldsAuthorization(info, eob, apiRequest);

		// The category's configured roles replace whatever the caller passed, so the base check
		// grants access by the category's roles.
		definedRoles = (JSONArray) AdditionalFieldUtil.getConfig(category, "roles");
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	/**
	 * Checks the given category against the allowed values of this entity's category field and
	 * returns the partial data of the category with the resolved id.
	 */
	private JSONObject validateInputCategory(EntityBeanObject categoryObj) throws Exception {
		long categoryId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, EntityFields.getFieldByName(entity , "category"), null, categoryObj, null);
		return APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), categoryId);
	}

	/**
	 * Resolves the module and returns the partial data of the category that module is linked to.
	 */
	private JSONObject validateInputModuleAndGetCategory(JSONObject moduleObj) throws Exception {
		SDModuleDetail sdModuleDetail = getSDModuleDetail(moduleObj);
		return APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), sdModuleDetail.getCategoryId());
	}

	/**
	 * Looks the module up by id when one is present (isNull is also true when the key is missing)
	 * and by name otherwise. An unresolved module throws, and several callers catch that exception
	 * to retry the same object as a category.
	 */
	private SDModuleDetail getSDModuleDetail(JSONObject moduleObj) throws Exception {
		SDModuleDetail sdModuleDetail = null;
		if(!moduleObj.isNull("id")){
			sdModuleDetail = CustomModuleUtil.getModuleDetails(moduleObj.getLong("id"));
		}
		else{
			sdModuleDetail = CustomModuleUtil.getModuleDetails(moduleObj.getString("name"));
		}

		if(sdModuleDetail == null){
			throw new SDPAPIException(4001, "module");
		}
		return sdModuleDetail;
	}

	/**
	 * After a failed add, drops the column that was created for the field from its table and from
	 * every extra table the category adds columns to. optString returns an empty string when a key
	 * is missing, which skips the cleanup. Exceptions during cleanup are caught and dropped, so
	 * the failed result that super.add set stays in place.
	 */
	@Override
	public void add(APIRequest apiRequest) {
		//If the add failed, remove the columns created for the field
		super.add(apiRequest);
		if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
			EntityBeanObject udfBeanObj = apiRequest.inputData.getCurrentBeanObject();
			String tableName = udfBeanObj.optString("table_name");
			String columnName = udfBeanObj.optString("column_name");
			if(!tableName.isEmpty() && !columnName.isEmpty()) {
				try {
					CustomModuleUtil.removeColumn(tableName, columnName);
					List<String> extraTableList = AdditionalFieldUtil.getExtraTablesForColumnCreation(udfBeanObj.getEntityBeanObject("category").getString("name"), tableName);
					if(!extraTableList.isEmpty()) {
						for(String table : extraTableList) {
							CustomModuleUtil.removeColumn(table, columnName);
						}
					}
				}catch (Exception ex) {}
			}
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dataObject = super.convertToDO(apiRequest);

		EntityBeanObject udfBean = apiRequest.inputData.getCurrentBeanObject();
		String fieldType = udfBean.getString("field_type");
		CustomFieldType customFieldType = CustomFieldType.getFieldType(fieldType);

		// Generated values must be filled before COLUMNALIASESID is read, because the new field's
		// id does not exist until then.
		DataAccessUtil.getInstance().fillGeneratedValues(dataObject);
		Row row = dataObject.getRow("ColumnAliases");
		Long columnAliasesId = row.getLong("COLUMNALIASESID");

		String categoryName = udfBean.getEntityBeanObject("category").getString("name");
		// A missing config value becomes the string "null", which parses as false, so categories
		// without this setting use the older format: for id 301 the API name becomes "<type api
		// name>_301".
		boolean useNewAPIName = Boolean.parseBoolean(String.valueOf(AdditionalFieldUtil.getConfig(categoryName, "use_new_api_name_format")));
		if(!useNewAPIName) {
			String apiName = customFieldType.getApiName();
			row.set("API_NAME", apiName + "_" + columnAliasesId);
		}
		// Fields created against a module get a mapping row linking the module to the field id,
		// unless the data object already carries one.
		if(udfBean.getEntityBeanObject("module") != null){
			Long moduleId = udfBean.getEntityBeanObject("module").getId();

			if(!dataObject.containsTable("EntityFieldMapping")){
				Row mappingRow = new Row("EntityFieldMapping");
				mappingRow.set("ENTITY_ID", moduleId);
				mappingRow.set("FIELD_ID", columnAliasesId);
				dataObject.addRow(mappingRow);
			}

			List<Long> reportModuleIds = CustomModuleUtil.getReportIdForModule(moduleId);
			// Report joins are added only for single-value selectable types (not attachment,
			// multi-select or checkbox), and only when the field refers to an entity or its
			// category stores selected values as option ids instead of text.
			if (!reportModuleIds.isEmpty() && !customFieldType.equals(CustomFieldType.ATTACHMENT) && customFieldType.isSelectable() && customFieldType != CustomFieldType.MULTI_SELECT && customFieldType != CustomFieldType.CHECK_BOX && (!udfBean.isNull("reference_entity") || !AdditionalFieldUtil.saveSelectableValueAsText(udfBean.getEntityBeanObject("category").getString("name")) )) {
				for (Long reportId : reportModuleIds) {
					// Each new report column goes after the highest existing order id for that
					// report.
					Long orderId = ReportAPI.getInstance().getMaximumOrderIdForModule(reportId) + 1;
					
					// The joined entity is the field's reference entity, or the category's
					// configured option entity for plain option fields.
					Entity refEnt;
					if (!udfBean.isNull("reference_entity")) {
						refEnt = Entity.getByName(udfBean.getEntityBeanObject("reference_entity").getString("name"));
					} else {
						refEnt = Entity.getByName((String) AdditionalFieldUtil.getConfig(categoryName, "option_entity"));
					}

					String tableName = udfBean.getString("table_name");
					String columnName = udfBean.getString("column_name");
					
					String refColumn = refEnt.getFieldByName("name").getColumnName();
					String refTable = refEnt.getIdentifierField().getTableName();
					
					// The alias is suffixed with the field's column, so two fields joining the
					// same table get separate aliases: table T and column C give the alias "T_C".
					String refTableAlias = refTable + "_" + columnName;
					String refIdColumn = refEnt.getIdentifierField().getColumnName();
					
					DataObject subModulesDO = ReportUtil.getInstance().getReportSubModules();
					Criteria tableNameCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
					// The join condition ties the field's column in the report table's alias to
					// the id column of the referenced alias, giving "<alias>.C=T_C.<id column>".
					Row udfSubModuleRow = subModulesDO.getRow("ReportSubModules", tableNameCriteria);
					String criteria = udfSubModuleRow.getString("TABLE_ALIAS") + "." + columnName + "=" + refTableAlias + "." + refIdColumn;
					// The submodule name "Report_<reportId>_<fieldId>" (for example
					// "Report_5_301") is the key that updateDOForEdit and handleDelete use to find
					// this join again. A LEFT join keeps records whose field is empty.
					Long subModuleId = ReportAPI.getInstance().addSubModule(reportId, "Report_" + reportId + "_" + columnAliasesId, refTable, refTableAlias, criteria, "LEFT");
					// The report column shows the referenced entity's name column under the
					// field's display name.
					ReportAPI.getInstance().addReportColumnDetails(subModuleId, refColumn, null, udfBean.getString("display_name"), null, false, true, -1l, String.class.getName(), orderId, true, null);
				}
			}
		}
		return dataObject;
	}

	/**
	 * Handles two kinds of change beside the base edit: it reassigns the storage columns of
	 * options' additional attributes, and it renames report columns when the display name changes.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		Map<String, FieldDiff> fieldDiffMap = EntityBeanUtil.getDiff(oldBean, currentBean);

		if(fieldDiffMap.containsKey("options_additional_attribute_config")){
			Row row = dobj.getFirstRow("ColumnAliases");
			List<String> columnsInUse = new ArrayList<String>();
			FieldDiff diff = fieldDiffMap.get("options_additional_attribute_config");
			// A JSON null on either side of the diff is treated as an empty config, so adding the
			// first attribute or removing the last one follows the same path.
			JSONObject newValue =(diff.getNewValue() == JSONObject.NULL) ? new JSONObject() : (JSONObject)diff.getNewValue(), oldValue =(diff.getOldValue() == JSONObject.NULL) ? new JSONObject() : (JSONObject)diff.getOldValue();

			// An old attribute that is absent from the new config has its storage column cleared
			// for every option of this field; an attribute that is kept keeps its old column,
			// which is copied into the new config and marked as in use.
			if(!oldValue.isEmpty()){
				UpdateQuery updateQuery = new UpdateQueryImpl("UDF_PickListValues");
				Iterator<String> keys = oldValue.keys();
				while(keys.hasNext()){
					String attribute = keys.next();
					JSONObject attributeConfig = oldValue.getJSONObject(attribute);
					if(newValue.isNull(attribute)){
						if(!attributeConfig.isNull("column_name")){
							updateQuery.setUpdateColumn(attributeConfig.getString("column_name"), null);
						}
					}
					else{
						newValue.getJSONObject(attribute).put("column_name", attributeConfig.getString("column_name"));
						columnsInUse.add(attributeConfig.getString("column_name"));
					}
				}

				// The update runs only when at least one column is to be cleared, and only on
				// option rows whose FIELD_ID is this field.
				if(!updateQuery.getUpdateColumns().isEmpty()){
					updateQuery.setCriteria(new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), apiRequest.inputData.getCurrentEntityID(), QueryConstants.EQUAL));
					DataAccessUtil.getInstance().update(updateQuery);
				}
			}

			// New attributes without a column take the next free column from
			// ADDITIONAL_ATTRIBUTES_COLUMNS. The iterator is shared across attributes, so each one
			// gets a different column: with c2 in use, two new attributes get c1 and then c3.
			Iterator<String> newValueIterator = newValue.keys();
			Iterator<String> columnIterator = AdditionalFieldConstants.ADDITIONAL_ATTRIBUTES_COLUMNS.iterator();
			while(newValueIterator.hasNext()){
				String attribute = newValueIterator.next();
				if(newValue.getJSONObject(attribute).isNull("column_name")){
					String columnName = columnIterator.next();
					while(columnsInUse.contains(columnName)){
						columnName = columnIterator.next();
					}
					newValue.getJSONObject(attribute).put("column_name", columnName);
				}
			}

			// An empty config is stored as null, not as an empty object.
			row.set("OPTIONS_ADDITIONAL_ATTRIBUTES", newValue.isEmpty() ? null : newValue);
			dobj.updateRow(row);
		}

		super.updateDOForEdit(apiRequest, dobj);



		// The rename uses the same field-type condition as convertToDO, so it only touches fields
		// that received a report join.
		if (fieldDiffMap.containsKey("display_name")) {
			CustomFieldType customFieldType = CustomFieldType.getFieldType(currentBean.getString("field_type"));
			List<Long> reportModuleIds = CustomModuleUtil.getReportModulesForField(apiRequest.entityId);

			String displayName = currentBean.optString("display_name");
			Long columnAliasesId = dobj.getRow("ColumnAliases").getLong("COLUMNALIASESID");
			String oldDisplayName = oldBean.getString("display_name");

			if (!reportModuleIds.isEmpty() && !customFieldType.equals(CustomFieldType.ATTACHMENT) && customFieldType.isSelectable() && customFieldType != CustomFieldType.MULTI_SELECT && customFieldType != CustomFieldType.CHECK_BOX && (!currentBean.isNull("reference_entity") || !AdditionalFieldUtil.saveSelectableValueAsText(currentBean.getEntityBeanObject("category").getString("name")) )) {
				for (Long reportId : reportModuleIds) {
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
					sql.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
					sql.setCriteria(new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_NAME"), "Report_" + reportId + "_" + columnAliasesId, QueryConstants.EQUAL));

					DataObject	reportSubModuleDO = DataAccessUtil.getInstance().get(sql);
					// Reports with no submodule of that name are skipped; only report columns
					// whose label still equals the old display name are renamed.
					if (reportSubModuleDO.containsTable("ReportSubModules") && reportSubModuleDO.getFirstRow("ReportSubModules") != null){
						Long subModuleId = reportSubModuleDO.getFirstRow("ReportSubModules").getLong("SUBMODULE_ID");
						UpdateQueryImpl updateQuery = new UpdateQueryImpl("ReportColumnDetails");
						Criteria crit = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId, QueryConstants.EQUAL);
						crit = crit.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), oldDisplayName, QueryConstants.EQUAL));
						updateQuery.setCriteria(crit);
						updateQuery.setUpdateColumn("DISPLAY_NAME", displayName);
						DataAccessUtil.getInstance().update(updateQuery);
					}
				}
			}
		}
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		// These are the field properties returned when this entity is listed as allowed values.
		return new String[] {"id", "name", "field_type", "display_name", "inactive"};
	}

	/**
	 * When an option refers to its field and the request already holds a bean under "field_<id>",
	 * that bean's id is returned without running the allowed-value lookup again.
	 */
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {

		APIRequest apiRequest = APIContext.getAPIRequest();

		if((referringEntity.isDescendantOf(Entity.getByName("option")) || referringEntity.equals(Entity.getByName("option"))) && apiRequest.getTransientValue("field_" + thisEntityJSON.opt("id")) != null){		
			return ((EntityBeanObject)apiRequest.getTransientValue("field_" + thisEntityJSON.get("id"))).getId();
		}
		return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
	}

	/**
	 * Always restricts to additional fields (IS_UDF true), then narrows either by category or by
	 * module and merges the result into the query's existing criteria. The input must carry a
	 * category or a module object; getJSONObject throws when the module is missing.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL);
		JSONObject inputJson = apiRequest.inputData.getInputJSON();

		if(inputJson.optJSONObject("category") != null){
			long categoryId;
			JSONObject categoryObj = inputJson.getJSONObject("category");
			// optLong returns 0 for a missing id, so an id of 0 falls through to the lookup by
			// name, which takes the first matching category.
			if(categoryObj.optLong("id") != 0){
				categoryId = categoryObj.getLong("id");
			}
			else{
				String category = categoryObj.getString("name");
				Entity categoryEntity = Entity.getByName("entity_category");

				CachedEntityHandler handler = (CachedEntityHandler) categoryEntity.getHandlerInstance();
				JSONArray jsonArray = handler.getPartialData(new Object[]{category},"name");
				categoryId = jsonArray.getJSONObject(0).getLong("id");
			}
			criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
		}
		else{
			JSONObject moduleObj = inputJson.getJSONObject("module");
			long moduleId;
			if(moduleObj.optLong("id") != 0){
				moduleId = moduleObj.getLong("id");
			}
			else{
				moduleId = CustomModuleUtil.getModuleDetails(moduleObj.getString("name")).getId();
			}
			// Fields mapped to the module or to any of its parent modules qualify, through a
			// subquery on EntityFieldMapping.
			List<Long> moduleIds = CustomModuleUtil.getParentModules(moduleId);
			moduleIds.add(moduleId);

			SelectQuery subQuery = new SelectQueryImpl(new Table("EntityFieldMapping"));
			subQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
			subQuery.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleIds.toArray(), QueryConstants.IN));

			DerivedColumn derivedColumn = new DerivedColumn("FIELD_ID", subQuery);
			criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), derivedColumn, QueryConstants.IN));
		}
		
		Criteria baseCriteria = query.getCriteria();
		baseCriteria = SDPAPIUtil.mergeCriteria(baseCriteria, criteria);
		query.setCriteria(baseCriteria);
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		return super.getSelectQueryForEntityGet(id);
	}

	@Override
	protected Criteria getRefEntityCriteriaForAllowedValues(JSONObject input, Field refEntityField, Field dependantField) throws Exception {
		// Dynamic dependant fields get no reference-entity criteria at all.
		if(dependantField.isDynamicField()) {
			return null;
		}
		return super.getRefEntityCriteriaForAllowedValues(input, refEntityField, dependantField);
	}

	@Override
	public RuleValidator getRuleValidatorInstance(Entity processingEntity, EntityBeanObject currentBean) throws SDPAPIException {
		// No rule validator is built when there is no current bean.
		if(currentBean == null) {
			return null;
		}
		return super.getRuleValidatorInstance(processingEntity, currentBean);
	}

	/**
	 * Serves get_config, type_wise_count and reference_entity_preview and passes any other
	 * operation to the base handler. Each of the three first calls isAuthorized with a null bean
	 * and null roles.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		if(apiRequest.convenienceOperationName.equals("get_config")){
			JSONObject inputJson = apiRequest.inputData.getInputJSON();

			// get_config needs a non-empty object under its own key.
			if(inputJson == null || inputJson.isNull(apiRequest.convenienceOperationName) || inputJson.optJSONObject(apiRequest.convenienceOperationName) == null || inputJson.getJSONObject(apiRequest.convenienceOperationName).isEmpty()){
				throw new SDPAPIException(4012, "module");
			}

			AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, apiRequest.convenienceOperationName,false );
			if( !isAuthorized(authInfo, null, null, apiRequest) ) {
				throw new SDPAPIException(4002);
			}

			JSONObject jsonObject = new JSONObject();
			// The category was stored by isAuthorized in its get_config branch, just above.
			JSONObject categoryObj = (JSONObject) apiRequest.getTransientValue("category");
			String category = categoryObj.getString("name");
			Object object = AdditionalFieldUtil.getConfig(category, "field_types");
			List<String> fieldTypes = new ArrayList<String>();
			if(object != null){
				JSONArray fieldTypesWithCount = (JSONArray) object;
				// Each configured entry holds the type name before the first pipe: "A|B" adds "A".
				for(int index=0; index < fieldTypesWithCount.length(); index++){
					String fieldType = fieldTypesWithCount.getString(index);
					String[] typeArr = fieldType.split("\\|");
					fieldTypes.add(typeArr[0]);
				}
				if(!inputJson.getJSONObject(apiRequest.convenienceOperationName).isNull("module")){
					SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(inputJson.getJSONObject(apiRequest.convenienceOperationName).getString("module"));
					// HTML is not offered as a field type when the target is a configuration-type
					// custom module.
					if(sdModuleDetail.isCustomModule() && sdModuleDetail.getCustomEntityType()!= null && sdModuleDetail.getCustomEntityType()== CustomEntityType.CONFIGURATION) {
						fieldTypes.remove(CustomFieldType.HTML.getFieldName());
					}
				}
				jsonObject.put("field_types", fieldTypes);
			}

			// Only null is checked here, so any configured entities_to_refer value, even an empty
			// array, reports references as allowed.
			object = AdditionalFieldUtil.getConfig(category, "entities_to_refer");
			if(object != null){
				jsonObject.put("reference_entity_allowed", true);
			}
			else{
				jsonObject.put("reference_entity_allowed", false);
			}

			object = AdditionalFieldUtil.getConfig(category, "allow_options_additional_attribute");
			if(object != null){
				jsonObject.put("allow_options_additional_attribute", object);
			}
			
			AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
				
			// The option limits for all selectable types are returned only when multi-select or
			// checkbox fields are supported; otherwise only the pick list limit is returned.
			if(fieldTypes.contains("MultiSelect") || fieldTypes.contains("CheckBox")){
				jsonObject.put("picklist_options_limit",udfAgent.getMaxOptionsAllowedLimit("Pick List"));  
				jsonObject.put("multi_select_options_limit", udfAgent.getMaxOptionsAllowedLimit("MultiSelect")); 
				jsonObject.put("checkbox_options_limit", udfAgent.getMaxOptionsAllowedLimit("CheckBox"));
				jsonObject.put("radio_options_limit", udfAgent.getMaxOptionsAllowedLimit("Radio")); 
				jsonObject.put("max_multi_select_options_allowed_to_select", udfAgent.getMaxOptionsAllowedToSelect("MultiSelect"));
				jsonObject.put("max_checkbox_options_allowed_to_select", udfAgent.getMaxOptionsAllowedToSelect("CheckBox"));
			}
			else {
				jsonObject.put("picklist_options_limit",udfAgent.getMaxOptionsAllowedLimit("Pick List")); 
			}
			// In org.json, putting a null value removes the key, so settings missing from the
			// category config are left out of the response.
			jsonObject.put("display_name_char_limit", AdditionalFieldUtil.getConfig(category, "display_name_char_limit"));
			jsonObject.put("sline_char_limit", AdditionalFieldUtil.getConfig(category, "sline_char_limit"));
			jsonObject.put("mline_char_limit", AdditionalFieldUtil.getConfig(category, "mline_char_limit"));
			jsonObject.put("max_option_name_char_limit", AdditionalFieldUtil.getConfig(category, "max_option_name_char_limit"));
			jsonObject.put("pii_enabled",AdditionalFieldUtil.getConfig(category, "pii_enabled"));
			jsonObject.put("encrypt_enabled",AdditionalFieldUtil.getConfig(category, "encrypt_enabled"));
				
			EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse("config");
			entityOrRelationshipResponse.setData(jsonObject);
			entityOrRelationshipResponse.addMessages(new EntityMessages());
			return new APIResult(entityOrRelationshipResponse);
		}

		else if(apiRequest.convenienceOperationName.equals("type_wise_count")){

			// Authorization runs before the input check, and it also resolves the category from
			// the module or category given under type_wise_count.
			AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
			if( !isAuthorized(authInfo, null, null, apiRequest) ) {
				throw new SDPAPIException(4002);
			}
			JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject("type_wise_count");
			if(inputJSON == null || inputJSON.isEmpty()){
				throw new SDPAPIException(4012, "type_wise_count");
			}

			JSONObject jsonObject = new JSONObject();

			String category;
			JSONObject categoryJSON = (JSONObject) apiRequest.getTransientValue("category");
			long categoryId = categoryJSON.getLong("id");
			EntityCategoryConfigHandler entityCategoryConfigHandler = (EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance();
			EntityBeanObject categoryConfigBean = entityCategoryConfigHandler.getEntityCategoryConfigBean(categoryId);
			category = categoryConfigBean.getJSONObject("category").getString("name");

			jsonObject.put("total_fields", categoryConfigBean.getInt("total_fields"));
			jsonObject.put("max_fields", categoryConfigBean.getInt("max_fields"));
			// Available fields are the maximum minus those in use: a maximum of 100 with 37 used
			// gives 63.
			jsonObject.put("available_fields", categoryConfigBean.getInt("max_fields") - categoryConfigBean.getInt("total_fields"));

			// AdditionalFieldUtil fills the per-type counts into the same response object, using
			// the category's current tables and multi-select tables.
			AdditionalFieldUtil.getUDFTypeWiseCount(category, (JSONArray)AdditionalFieldUtil.getConfig(category, "current_tables"), (JSONArray)AdditionalFieldUtil.getConfig(category, "current_multi_select_tables"), jsonObject);

			EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse("type_wise_count");
			entityOrRelationshipResponse.setData(jsonObject);
			entityOrRelationshipResponse.addMessages(new EntityMessages());
			return new APIResult(entityOrRelationshipResponse);
		}
		else if("reference_entity_preview".equals(apiRequest.convenienceOperationName)){

			AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
			if( !isAuthorized(authInfo, null, null, apiRequest) ) {
				throw new SDPAPIException(4002);
			}

			JSONObject inputJSON = apiRequest.inputData.getInputJSON();

			String referenceEntityName = inputJSON.getJSONObject("reference_entity").getString("name");
			Entity referenceEntity = Entity.getByName(referenceEntityName);
			// The requested reference entity is checked as an allowed value of this entity's
			// reference_entity field before the preview is built.
			APIFrameworkUtil.checkAllowedValueAndGetId(entity, EntityFields.getFieldByName(entity, "reference_entity"), null, EntityBeanObject.getNewBeanObject(entity, inputJSON.getJSONObject("reference_entity")), null);

			Entity referringEntity = Entity.getByName(inputJSON.getJSONObject("module").getString("name"));

			// The preview wraps a dynamic field built on the module's first UDF holder field,
			// describing the reference by entity name, additional attributes, name and optional
			// criteria.
			Field udfHolder =  EntityFields.getUDFHolderFields(referringEntity).get(0);

			JSONObject fieldJSON = new JSONObject();
			fieldJSON.put("entity", referenceEntityName);
			fieldJSON.put("additional_attributes", inputJSON.getJSONObject("additional_attributes").toString());
			fieldJSON.put("name", inputJSON.getString("name"));

			JSONObject inputData = new JSONObject();
			if(!inputJSON.isNull("list_info")){
				JSONObject listInfo = inputJSON.getJSONObject("list_info");
				// A search_criteria is moved out of list_info into the dynamic field's criteria
				// and removed from list_info, so it is not passed twice.
				if(!listInfo.isNull("search_criteria")){
					fieldJSON.put("criteria", listInfo.get("search_criteria").toString());
					listInfo.remove("search_criteria");
				}
				inputData.put("list_info",listInfo);	
			}
			DynamicField dynamicField = new DynamicField(udfHolder, fieldJSON, null);

			NavigationInfo navigationInfo = new NavigationInfo(referringEntity, null, dynamicField, null);

			// Runs a nested allowed_values GET on the reference entity, navigated through the
			// dynamic field. Its result is keyed by the name given in the input; an empty list
			// becomes a failure message with OPTIONS_UNAVAILABLE for udf_field.
			APIRequest allowedValues = SDPAPIUtil.invokeAPICall(referenceEntity.getName(), null, EntityOperation.GET, inputData, navigationInfo, "allowed_values", true, apiRequest.userId, false, null);
			if(SDPAPIUtil.isAPICallSuccessfull(allowedValues)){
				JSONObject resultJSON = allowedValues.result.getResultJSON(EntityOperation.GET);
				if(resultJSON.getJSONArray(inputJSON.getString("name")).isEmpty()){
					EntityMessages entityMessages = new EntityMessages();
					entityMessages.addFailure(APICodes.CodeEnum.OPTIONS_UNAVAILABLE.getCode(), "udf_field");
					EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse("reference_entity_preview");
					entityOrRelationshipResponse.addMessages(entityMessages);
					apiRequest.er = entityOrRelationshipResponse;
					return new APIResult(apiRequest.er);
				}
				return allowedValues.result;
			}
			else {
				// A failed nested call returns that call's error response unchanged.
				return new APIResult(allowedValues.er);
			}
		}

		return super.handleOperation(apiRequest);
	}

	/**
	 * Replaces the additional_attributes diff entry with one entry per changed attribute. For
	 * radio and pick list fields it also turns default_value option ids into option data before
	 * the base transformation runs.
	 */
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		if(historyJson != null){
			JSONArray jsonArray = historyJson.optJSONArray("diff");
			int len = jsonArray.length(), indexToRemove = -1;
			for(int i=0; i < len; i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String fieldName = jsonObject.getJSONObject("field").getString("name");
				if(fieldName.equals("additional_attributes")){
					JSONObject previousValue = jsonObject.isNull("previous_value") ? new JSONObject() : jsonObject.getJSONObject("previous_value");
					JSONObject currentValue = jsonObject.isNull("current_value") ? new JSONObject() : jsonObject.getJSONObject("current_value");

					// Keys come from both maps and are kept when their string values differ, with
					// a missing key read as "": {a:1,b:2} against {a:1,b:3,c:4} gives b and c.
					Set<String> keys = Stream.concat(previousValue.toMap().entrySet().stream(), currentValue.toMap().entrySet().stream())
							.filter(entry -> !previousValue.optString(entry.getKey()).equals(currentValue.optString(entry.getKey())))
							.distinct()
							.map(Map.Entry::getKey)
							.collect(Collectors.toSet());

					keys.forEach(key -> {
						// num_range is stored as "min:max" and is reported as separate min and max
						// changes: "1:10" to "1:20" adds only a max_range entry from 10 to 20. A
						// value without a colon, such as "5", has min 5 and max "".
						if(key.equals("num_range")){
							String[] previousRange  = previousValue.optString(key).split("\\:");
							String previousMin = previousRange[0];
							String previousMax = previousRange.length == 2 ? previousRange[1] : "";
							String[] currentRange  = currentValue.optString(key).split("\\:");
							String currentMin = currentRange[0];
							String currentMax = currentRange.length == 2 ? currentRange[1] : "";
							Stream.of(new String[]{"max_range", "min_range"})
									.forEach(range ->{
										String prev = range.equals("max_range") ? previousMax : previousMin;
										String curr = range.equals("max_range") ? currentMax : currentMin;
										if(!prev.equals(curr)){
											JSONObject altered1 = new JSONObject();
											JSONObject nameJSON1 = new JSONObject();
											// The label key replaces every non-letter with a dot,
											// so "max_range" looks up
											// "admin.udf.additional.attribute.max.range".
											nameJSON1.put("name", SDPAPIUtil.getI18NString("admin.udf.additional.attribute." + range.replaceAll("[^a-zA-Z]", ".")));
											altered1.put("field", nameJSON1);
											altered1.put("previous_value", prev);
											altered1.put("current_value", curr);
											jsonArray.put(altered1);
										}
									});
						}
						else {
							JSONObject altered = new JSONObject();
							JSONObject nameJSON = new JSONObject();
							nameJSON.put("name", SDPAPIUtil.getI18NString("admin.udf.additional.attribute." + key.replaceAll("[^a-zA-Z]", ".")));
							altered.put("field", nameJSON);
							// sort_order values are themselves label keys, so both the old and new
							// values are translated instead of being shown raw.
							altered.put("previous_value", key.equals("sort_order")?SDPAPIUtil.getI18NString("admin.udf.additional.attribute." + previousValue.optString(key).replaceAll("[^a-zA-Z]", ".")):previousValue.optString(key));
							altered.put("current_value", key.equals("sort_order")?SDPAPIUtil.getI18NString("admin.udf.additional.attribute." + currentValue.optString(key).replaceAll("[^a-zA-Z]", ".")):currentValue.optString(key));
							jsonArray.put(altered);
						}
					});
					// New entries are appended past the original length, so the loop bound keeps
					// them from being revisited. Only the first additional_attributes entry is
					// handled, and it is removed after the loop.
					indexToRemove = i;
					break;
				}
				else if(historyJson.opt(entity.getName()) instanceof JSONObject && fieldName.equals("default_value")){
					JSONObject fieldData = historyJson.getJSONObject(entity.getName());
					CustomFieldType fieldType = fieldData.has("field_type") ? CustomFieldType.getFieldType(fieldData.getString("field_type")) : null;

					if(fieldType!= null && (fieldType.equals(CustomFieldType.RADIO) || fieldType.equals(CustomFieldType.PICK_LIST))){
						JSONObject categoryObject = new JSONObject();
						categoryObject.put("id", fieldData.getLong("category"));
						Entity optionEntity = AdditionalFieldUtil.getOptionEntityByCategory(categoryObject);

						if(!jsonObject.isNull("previous_value")){
							jsonObject.put("previous_value", getHistoryValueForOption(optionEntity, jsonObject.getLong("previous_value")));
						}
						if(!jsonObject.isNull("current_value")){
							jsonObject.put("current_value", getHistoryValueForOption(optionEntity, jsonObject.getLong("current_value")));
						}
					}
				}
			}
			if(indexToRemove != -1){
				jsonArray.remove(indexToRemove);
			}
		}
		return super.transformHistoryJson(historyJson, historyRowData);
	}

	/**
	 * Returns the option's partial data, or for a removed option a marked string such as "42
	 * [<deleted label>] ".
	 */
	private Object getHistoryValueForOption(Entity optionEntity, Long originalValue) throws Exception {
		JSONObject jsonObject = APIFrameworkUtil.getRefEntityPartialData(optionEntity, originalValue);
		if(jsonObject != null){
			return jsonObject;
		}
		return originalValue + " [" + SDPAPIUtil.getI18NString("sdp.itil.propview.deleted") + "] ";
	}
	
	@Override
	protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		// A criteria change is shown under its translated label, with both values cleared so the
		// criteria content does not appear in history.
		if(fieldOrColumnName.equals("criteria")){
			fieldOrColumnName = SDPAPIUtil.getI18NString("sdp.admin.rule.addrule.criteria");
		    previousValue = null;
			currentValue = null;
		}
		return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
	}

	/**
	 * Cleans up report entries before deleting the field. For selectable fields stored as option
	 * ids, it removes the foreign keys to UDF_PickListValues first and puts them back if the base
	 * delete fails.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		CustomFieldType fieldType = CustomFieldType.getFieldType(entityJSON.getString("field_type"));
		String categoryName = entityJSON.getEntityBeanObject("category").getString("name");
		String columnName = entityJSON.getString("column_name");
		boolean saveAsText = AdditionalFieldUtil.saveSelectableValueAsText(categoryName);

		List<Long> reportModuleIds = CustomModuleUtil.getReportModulesForField(entityJSON.getId());
		if (!reportModuleIds.isEmpty()) {
			JSONArray subModules = (JSONArray) AdditionalFieldUtil.getConfig(categoryName, "report_submodules");
			for (Long reportId : reportModuleIds) {
				// The field's own report join is deleted for reference fields other than
				// attachments, and for selectable fields whose category stores option ids.
				if ((!entityJSON.isNull("reference_entity") && !fieldType.equals(CustomFieldType.ATTACHMENT)) ||  (fieldType.isSelectable() && !AdditionalFieldUtil.saveSelectableValueAsText(categoryName))) {
					ReportAPI.getInstance().deleteSubmodule(reportId, "Report_" + reportId + "_" + entityJSON.getId());
				}
				// The column is also dropped from every report submodule listed in the category's
				// report_submodules config.
				if (subModules != null) {
					for (int index = 0; index < subModules.length(); index++) {
						ReportAPI.getInstance().deleteColumnDetails(ReportAPI.getInstance().getSubModuleID(reportId, subModules.getString(index)), columnName);
					}
				}
			}
		}

		// Foreign keys are removed from the field's table and from each extra table, whose name is
		// resolved through getDynamicTableName, before the base delete runs.
		if(fieldType.isSelectable() && entityJSON.isNull("reference_entity") && !saveAsText) {
			String tableName = entityJSON.getString("table_name");
			List<String> extraTableList = AdditionalFieldUtil.getExtraTablesForColumnCreation(categoryName, tableName);
			CustomModuleUtil.removeForeignKeys(tableName, columnName);
			for(String table : extraTableList) {
				CustomModuleUtil.removeForeignKeys(MDHSettings.getInstance().getDynamicTableName(table), columnName);
			}
			try {
				super.handleDelete(entityDO, apiRequest, entityJSON);
			} catch (DataAccessException dataAccessException) {
				// On a DataAccessException the same keys to PickListID are recreated and the
				// exception is rethrown, so a failed delete leaves the tables as they were.
				CustomModuleUtil.addForeignKey(tableName, "UDF_PickListValues", columnName, "PickListID", 0);
				for(String table : extraTableList) {
					CustomModuleUtil.addForeignKey(MDHSettings.getInstance().getDynamicTableName(table), "UDF_PickListValues", columnName, "PickListID", 0);
				}
				throw dataAccessException;
			}
		}
		else{
			super.handleDelete(entityDO, apiRequest, entityJSON);
		}
	}

	@Override
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		// Edits on options get the option's id appended to the operation name: "x_edit" with id 7
		// becomes "x_edit_7".
		if(entityObj.getName().equals("option") || entityObj.isDescendantOf(Entity.getByName("option"))){
			if(operation.contains("edit")){
				return operation + "_" + entityIDMap.get(entityObj.getName());
			}
		}
		return super.getOperationNameForHistory(entityObj, operation, entityIDMap);
	}

	@Override
	protected String transformOperationName(String operationName, DataObject historyDiffDO) {
		// Names that carry a suffix are collapsed back to "option_add" or "option_deleted"; the
		// add check runs first.
		if(operationName.contains("option_add")){
			return "option_add";
		}
		else if(operationName.contains("option_delete")){
			return "option_deleted";
		}
		return super.transformOperationName(operationName, historyDiffDO);
	}

	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}

	@Override
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		// A reference entity counts as the referred entity only when the bean also carries
		// criteria; otherwise the base handler decides.
		if(beanObj != null && !beanObj.isNull("reference_entity") && !beanObj.isNull("criteria")){
			EntityBeanObject refEnt = beanObj.getEntityBeanObject("reference_entity");
			return Entity.getByName(refEnt.getString("name"));
		}
		return super.getRefferedEntity(beanObj);
	}

	@Override
	public String getReferringColumnName(Field refField) throws Exception {
		// Looks up the referring column between the ColumnAliases table and the table of the
		// entity the current request targets, and returns null when the request has no entity.
		Field idField = EntityFields.getIdentifierField(entity);  //ColumnAliases
		Entity refEntity = APIContext.getAPIRequest().entity;
		if(refEntity != null) {
			return SDPMetaDataUtil.getReferringColumnName(idField.getTableName(), refEntity.getIdentifierField().getTableName(), refEntity);
		}	
		return null;
	}

	/**
	 * Handles two referring fields. refer_field on this entity lists same-category selectable
	 * fields that refer to nothing. reference_entity lists the entities the field's category may
	 * refer to.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception{

		if(referEnt.equals(entity) && referringField.getName().equals("refer_field")){
			Long catId = null;
			// Without an id, GET reads the category name from the context parameter, and other
			// operations use the bean's category or the category of its module. With an id, the
			// stored field's category is used.
			if(id == null) {
				Entity categoryEntity = Entity.getByName("entity_category");
				EntityBeanObject catObj = null;
				EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
				if(apiRequest.operation == EntityOperation.GET) {
					catObj = (EntityBeanObject)categoryEntity.getNewBeanObject().put("name",apiRequest.inputData.getContextParam());
				}
				else if(currentBean.has("category")) {
					catObj = currentBean.getEntityBeanObject("category");
				}
				else {
					catId = CustomModuleUtil.getModuleDetails(currentBean.getEntityBeanObject("module").getString("name")).getCategoryId();
				}
				
				if(catId == null && catObj != null)
					catId = SDPAPIUtil.checkAllowedValueAndGetId(categoryEntity, entity.getFieldByName("category"), null, catObj , null);
			}
			else {
				catId = getPartialData(id).getEntityBeanObject("category").getId();
			}
			Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
			// Candidates must be selectable types and must have neither a reference column nor a
			// reference entity.
			crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), AdditionalFieldConstants.SELECTABLE_FIELD_TYPES.toArray(), QueryConstants.IN));
			crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_COLUMN_ID"), null, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), null, QueryConstants.EQUAL));
			
			return SDPAPIUtil.mergeCriteria(baseCrit,crit);
		}

		else if(referringField.getName().equals("reference_entity")){
			// Non-GET operations read the current bean and GET reads the raw input. Add needs a
			// module or category, and GET needs a context parameter or a module.
			JSONObject inputJSON = (apiRequest.operation != EntityOperation.GET ) ? apiRequest.inputData.getCurrentBeanObject() : apiRequest.inputData.getInputJSON();

			if((apiRequest.operation == EntityOperation.ADD && (inputJSON == null || (inputJSON.isNull("module") && inputJSON.isNull("category")))) || (apiRequest.operation == EntityOperation.GET && (inputJSON == null || (apiRequest.inputData.getContextParam() == null && inputJSON.isNull("module"))) )){
				throw new SDPAPIException(4012, "module");
			}
			boolean isCustomConfigurationEntity = false;
			// Attachment fields skip the category-based list and use the base criteria.
			if(apiRequest.operation != EntityOperation.GET && inputJSON.optString("field_type").equals(CustomFieldType.ATTACHMENT.getFieldName())){
				return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
			}

			JSONObject jsonObject = new JSONObject();
			String category = null;
			// The category comes from the input category when neither a module nor a context
			// parameter is given. Otherwise the module name is resolved, and when that throws the
			// same object is retried as a category.
			if(inputJSON.isNull("module") && apiRequest.inputData.getContextParam() == null){
				category = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), inputJSON.getJSONObject("category"))).getString("name");
			}
			else{
				if(!inputJSON.isNull("module")){
					jsonObject = inputJSON.getJSONObject("module");
				}
				else{
					jsonObject.put("name", apiRequest.inputData.getContextParam());
				}
				try{
					SDModuleDetail sdModuleDetail = getSDModuleDetail(jsonObject);
					if("configuration".equals(sdModuleDetail.getEntityType())) {
						isCustomConfigurationEntity = true;
					}
					category = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), sdModuleDetail.getCategoryId()).getString("name");    //pick the category from module
				}catch(SDPAPIException ex){
					category = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), jsonObject)).getString("name");
				}
			}

			if(category != null) {
				List<String> allowedEntitiesList = new ArrayList<String>();
				JSONArray entitiesToRefer = (JSONArray) AdditionalFieldUtil.getConfig(category, "entities_to_refer");
				if(entitiesToRefer != null && !entitiesToRefer.isEmpty()){
					for(int i=0;i<entitiesToRefer.length(); i++){
						String entityName = entitiesToRefer.getString(i);
						// Configured entities are kept only if their license check passes.
						if(SDPAPIUtil.validateLicenseForEntity(entityName)){
							allowedEntitiesList.add(entityName);
						}
					}
					
					// Unless the field is being created for a configuration module, active,
					// non-draft configuration modules that the user may read are added as
					// reference targets.
					if(!isCustomConfigurationEntity && CustomModuleUtil.isCustomModuleEnabled()) {
						Predicate<SDModuleDetail> predicate =  (m) -> m.getCustomEntityType() == CustomEntityType.CONFIGURATION && m.isActive() && !m.isDraft() && CustomPermissionUtil.isUserAllowed(m.getName(), EntityOperation.GET, null, apiRequest.userId);
						allowedEntitiesList.addAll(CustomModuleUtil.getModuleListByPredicate(predicate).stream().map((sdModuleDetail) -> sdModuleDetail.getName()).collect(Collectors.toList()));
					}
						
					Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), allowedEntitiesList.toArray(), QueryConstants.IN);
					return SDPAPIUtil.mergeCriteria(baseCrit,criteria);
				}
				
				// A category with no entities_to_refer, or an empty list, rejects the request.
				LOGGER.log(Level.INFO, "==== Given category was not configured with entities_to_refer ====");
				throw new SDPAPIException(4007);
			}
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	}

	/**
	 * Fills the MODULE column of the history row from the modules the field is mapped to, after
	 * the base handler fills the rest of the row.
	 */
	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);

		if(operation.equals("delete")){
			// For delete, the field is reloaded by the current entity id so its id can be read.
			currentOrChildEntityDO = getEntityDO(APIContext.getAPIRequest().inputData.getCurrentEntityID());
		}

		if(operation.equals("edit") || operation.equals("delete")){
			Object fieldId = currentOrChildEntityDO.getFirstValue("ColumnAliases", "COLUMNALIASESID");
			// The first mapped module is used; an unmapped field falls back to the request's
			// transient entity_name when one is set.
			List<Long> entities = CustomModuleUtil.getEntitiesForField((long) fieldId);
			if(entities.isEmpty()){
				APIRequest apiRequest = APIContext.getAPIRequest();
				if(apiRequest.getTransientValue("entity_name")!=null) {
					historyRow.set("MODULE", apiRequest.getTransientValue("entity_name").toString());
				} 
			}
			else{
				historyRow.set("MODULE", CustomModuleUtil.getEntityName(entities.get(0)));
			}
		}
		// On add, the mapping row built in convertToDO supplies the module.
		if(operation.equals("add") && currentOrChildEntityDO.containsTable("EntityFieldMapping")){
			Object entityId = currentOrChildEntityDO.getFirstValue("EntityFieldMapping", "ENTITY_ID");
			historyRow.set("MODULE", CustomModuleUtil.getEntityName((long)entityId));
		}
		// Option history is attributed to the first module mapped to the option's parent field,
		// read through FIELD_ID in the option table.
		if(operation.contains("option_add") || operation.contains("option_delete") || operation.contains("option_edit")){
			Entity optionEntity = APIContext.getAPIRequest().entity;
			String optionTable = optionEntity.getIdentifierField().getTableName();
			Object fieldId = currentOrChildEntityDO.getFirstValue(optionTable, "FIELD_ID");
			List<Long> entities = CustomModuleUtil.getEntitiesForField((long) fieldId);
			historyRow.set("MODULE",CustomModuleUtil.getEntityName(entities.get(0)));
		}
	}


	/**
	 * History records get the same scoping as listing; if scoping throws, the query is used as it
	 * stands.
	 */
	@Override
	protected void modifyQueryForGetHistoryRecord(SelectQuery sq) {
		try{
			applyScopingRulesForSelectQuery(sq, APIContext.getAPIRequest());
		}
		catch(Exception ex){}
	}

	/**
	 * Limits history to rows whose MODULE is the input module or one of its parents, so the input
	 * must carry a module name.
	 */
	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
		
		JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
		JSONObject moduleObj = inputData.getJSONObject("module");
		long moduleId = CustomModuleUtil.getModuleDetails(moduleObj.getString("name")).getId();
		
		List<Long> moduleIds = CustomModuleUtil.getParentModules(moduleId);
		moduleIds.add(moduleId);
		List<String> moduleNames = new ArrayList<String>();
		for(Long id : moduleIds) {
			moduleNames.add(CustomModuleUtil.getModuleDetails(id).getName());
		}
		
		Criteria categoryCrit = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), moduleNames.toArray(), QueryConstants.IN);
		return SDPAPIUtil.mergeCriteria(crit, categoryCrit);
	}

	/**
	 * Checks that every child id belongs to the parent by counting matching rows. Duplicate ids
	 * fail too: [3,3] matches one row, and 1 is not 2.
	 */
	@Override
	public void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception {
		Entity refEntity = refField.getRefEntity();
		// For a field's option relationship, the field's own option entity replaces the generic
		// option entity when one exists.
		if(refField.getEntity().getName().equals("udf_field") && refField.getRefEntity() != null && "option".equals(refField.getRefEntity().getName())){
			Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFFieldId(parentEntityId);
			if(optionEntity != null){
				refEntity = optionEntity;
			}
		}

		String tableName = refEntity.getIdentifierField().getTableName();
		String columnName = refEntity.getIdentifierField().getColumnName();

		// No check is made when the child entity has no identifier table.
		if(tableName != null){
			Column column = Column.getColumn(tableName, columnName);
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			String parentTableName = EntityFields.getIdentifierField(parentEntity).getTableName();
			String parentColumnName = SDPMetaDataUtil.getReferringColumnName(parentTableName, tableName, parentEntity);
			Column parentColumn = Column.getColumn(tableName, parentColumnName);
			Criteria crit1 = new Criteria(parentColumn, parentEntityId, QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(column, childEntityIds, QueryConstants.IN);
			sq.addSelectColumn(Column.getColumn(tableName, columnName));
			sq.addSelectColumn(Column.getColumn(tableName, parentColumnName));
			sq.setCriteria(crit1.and(crit2));

			DataObject dobj = DataAccessUtil.getInstance().get(sq);
			int size = dobj.size(tableName);
			if(size != childEntityIds.length){
				LOGGER.log(Level.SEVERE, "Row not present in relationship table {0}",tableName);
				throw new SDPAPIException(4007);
			}
		}
	}

}
