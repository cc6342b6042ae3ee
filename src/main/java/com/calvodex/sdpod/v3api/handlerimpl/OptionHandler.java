/*
 * Handles options of selectable additional (UDF) fields on top of the default entity handler.
 * Authorization loads the parent field bean and keeps it in the parent info; during import it is
 * kept instead in a thread-local under "udf_field_<parentId>". Add and edit read that bean to copy
 * the table and column names and to map additional attributes onto the option row. Values that
 * point at options are accepted only when the option exists, is not deleted and belongs to the
 * referring field or its parent field. Options keep a VALUE_INDEX order: add assigns the next
 * index, delete closes the gap and parks the removed option at -1, and "organize" renumbers the
 * whole field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionHandler extends DefaultEntityHandler {
    /**
     * Table of the entity's identifier field, resolved once in the constructor; every raw query,
     * select column and row built in this class targets it.
     */
    private final String identifierFieldTable;

    public OptionHandler(Entity entity) {
        super(entity);

        identifierFieldTable = entity.getIdentifierField().getTableName();
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Extra checks run only when the request is nested under a udf_field with a known id.
        // Otherwise only the base role check applies.
        if (info.parentInfo != null && info.parentInfo.getParentEntity().equals(Entity.getByName("udf_field")) && info.parentInfo.getParentId() != null) {
            EntityBeanObject fieldObj = AdditionalFieldUtil.getUdfFieldBean(apiRequest, info.parentInfo.getParentId());               // Get UDF Field
            CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldObj.getString("field_type"));

            // Rejects field types that are not selectable and fields that reference another
            // entity. For requests on a single option, it also rejects an option that is already
            // deleted. All three cases give 4007.
            if (!fieldType.isSelectable() || !fieldObj.isNull("reference_entity") || (apiRequest.entityId != null && eob.optBoolean("deleted"))) {
                throw new SDPAPIException(4007);
            }

            // Cached so convertToDO and updateDOForEdit can read table_name, column_name, inactive
            // and the attribute config without fetching the field again.
            info.parentInfo.setParentBean(fieldObj);

            // Check UDF page is enabled for execution
            String category = fieldObj.getEntityBeanObject("category").getString("name");
            if (!AdditionalFieldUtil.isModuleEnabled(category)) {
                throw new SDPAPIException(7001);
            }

            // Call optionsAuthorization to authorize the handling of options based on the category
            AdditionalFieldUtil.getCategoryInstance(category).optionsAuthorization(info, eob, apiRequest);
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    protected Object getCurrentValueInDb(Entity referEntity, Field referringField, Long refEntityId) throws Exception {
        // A field with no reference entity has no stored reference to compare against, so the base
        // lookup is skipped and null is returned.
        if (referringField.getRefEntity() == null) {
            return null;
        }
        return super.getCurrentValueInDb(referEntity, referringField, refEntityId);
    }

    @Override
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo navigationInfo) throws Exception {
        if (navigationInfo != null) {
            // If the field has a parent UDF column, navigation is rebuilt on that parent id, so
            // options are read and written under the parent field. The ref field is kept.
            Long parentId = AdditionalFieldUtil.getParentUDFColumnId(navigationInfo.getParentId());
            if(parentId != null) {
                return new NavigationInfo(navigationInfo.getParentEntity(), parentId, navigationInfo.getRefField(), null);
            } else {
                APIRequest apiRequest = APIContext.getAPIRequest();
                // In a bulk add that has started the option_index counter, the counter moves one
                // step here. convertToDO uses it as the item's index, and handleError steps it
                // back when an item fails.
                if(apiRequest.isBulkOperation() && apiRequest.operation == EntityOperation.ADD && apiRequest.getTransientValue("option_index")!=null) {
                    apiRequest.setTransientValue("option_index", ((int)apiRequest.getTransientValue("option_index")) + 1);
                }
            }
        }
        return navigationInfo;
    }

    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Export needs only name and index. Other listings add the five ATTRIBUTE columns, which
        // convertToJSON reads from the row.
        if(apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("export")) {
            List<String> requiredFields = new ArrayList<>();
            requiredFields.add("name");
            requiredFields.add("index");
            input.setFieldsRequired(requiredFields);
        }
        else {
            query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_1"));
            query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_2"));
            query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_3"));
            query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_4"));
            query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_5"));
        }
        super.addSelectColumnsToSelectQuery(query, input);
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject entityBeanObject = super.convertToJSON(apiRequest, dobj);
        // Reads the ATTRIBUTE columns from the first identifier-table row. These are present only
        // when addSelectColumnsToSelectQuery added them. The transformer gets them along with the
        // list info and the navigation.
        Row row = dobj.getFirstRow(identifierFieldTable);
        Map additionalInfo = new HashMap();
        additionalInfo.put("ATTRIBUTE_1", row.get("ATTRIBUTE_1"));
        additionalInfo.put("ATTRIBUTE_2", row.get("ATTRIBUTE_2"));
        additionalInfo.put("ATTRIBUTE_3", row.get("ATTRIBUTE_3"));
        additionalInfo.put("ATTRIBUTE_4", row.get("ATTRIBUTE_4"));
        additionalInfo.put("ATTRIBUTE_5", row.get("ATTRIBUTE_5"));
        entity.getTransformer().transformEntityJSON(entityBeanObject, apiRequest.inputData.listInfoObj, additionalInfo, apiRequest.navigationInfo);
        return entityBeanObject;
    }

    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        // A null value means the field is not being set, so null is returned. An empty object is
        // an error carrying the field name.
        if (thisEntityJSON == null) {
            return null;
        }

        if (thisEntityJSON.length() == 0) {
            throw new SDPAPIException(4001, referringField.getName());
        }

        // Values given without an id are resolved by the base lookup rather than the ownership
        // check below.
        if (thisEntityJSON.isNull("id")) {
            return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
        }

        Long id = thisEntityJSON.optLong("id");
        // Resubmitting the stored value is accepted without a lookup, even if that option was
        // deleted later.
        if (id.equals(currentValueInDB)) {
            return currentValueInDB;
        }
        EntityBeanObject partialObj = AdditionalFieldUtil.getOptionsData(entity, id);
        if (partialObj == null) {
            throw new SDPAPIException(4001, referringField.getName());
        }

        // Lookup UDFs share their parent's options, so ownership is checked against the parent
        // column id when one exists. Example: a field with id 20 and parent column 10 accepts an
        // option whose FIELD_ID is 10.
        Long fieldId = AdditionalFieldUtil.getParentUDFColumnId(((DynamicField) referringField).getId());
        if (fieldId == null) {
            fieldId = ((DynamicField) referringField).getId();
        }

        // The deleted and FIELD_ID keys are internal to the ownership check, so they are stripped
        // from the fetched object.
        if (!partialObj.getBoolean("deleted") && partialObj.getLong("FIELD_ID") == fieldId) {
            partialObj.remove("deleted");
            partialObj.remove("FIELD_ID");
            return partialObj.getId();
        } else {
            LOGGER.log(Level.SEVERE, "===== The Option is not associated with the given field =====");
            throw new SDPAPIException(4001, referringField.getName());
        }
    }
    /**
     * Entries with an id are checked one by one. Entries without an id are collected and resolved
     * in a single base call with no current values. A null or empty input gives an empty array.
     */
    @Override
    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
        JSONArray result = new JSONArray();

        if (thisEntityJSONArray != null && thisEntityJSONArray.length() > 0) {
            int len = thisEntityJSONArray.length();
            JSONArray nameJSON = new JSONArray();

            if (currentValuesInDB == null) {
                currentValuesInDB = new ArrayList<Long>();
            }

            for (int i = 0; i < len; i++) {
                // Every element must be a JSON object; any other element fails the cast.
                JSONObject entityJSON = (JSONObject)thisEntityJSONArray.get(i);
                if (!entityJSON.isNull("id")) {
                    // Ids already stored on the record pass through as given, without checking
                    // whether they are deleted or owned.
                    if (currentValuesInDB.contains(entityJSON.getLong("id"))) {
                        result.put(entityJSON);
                    } else {
                        // Fetch the option data and add it to the result
                        EntityBeanObject partialObj = AdditionalFieldUtil.getOptionsData(entity, entityJSON.getLong("id"));
                        if (partialObj == null) {
                            throw new SDPAPIException(4001, referringField.getName());
                        }

                        // Use the parent UDF field id when there is one, else the field's own id
                        Long fieldId = AdditionalFieldUtil.getParentUDFColumnId(((DynamicField) referringField).getId());
                        if (fieldId == null) {
                            fieldId = ((DynamicField) referringField).getId();
                        }

                        // Same ownership rule as the single-value check: the option must not be
                        // deleted and its FIELD_ID must equal the parent column id, or the field's
                        // own id when there is no parent.
                        if (partialObj.getBoolean("deleted") || partialObj.getLong("FIELD_ID") != fieldId) {
                            LOGGER.log(Level.SEVERE, "===== The Option is not associated with the given field =====");
                            throw new SDPAPIException(4001, referringField.getName());
                        }
                        partialObj.remove("deleted");
                        partialObj.remove("FIELD_ID");
                        result.put(partialObj);
                    }
                } else {
                    nameJSON.put(entityJSON);
                }
            }

            if (!nameJSON.isEmpty()) {
                // Current values are passed as null, so name entries are matched only against the
                // allowed options and not the stored ones.
                JSONArray nameMatches = super.checkAllowedValuesAndGetIDs(referringEntity, referringField, referringEntityId, nameJSON, null);
                for (Object ebo : nameMatches) {
                    result.put(ebo);
                }
            }

            // A name with no match makes the result shorter than the input. Example: three
            // entries, two valid ids and one unknown name give 2 against 3, so the call fails with
            // 4001.
            if (result.length() != thisEntityJSONArray.length()) {
                throw new SDPAPIException(4001, referringField.getName());
            }
        }
        return result;
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        // The "option" entity uses the base lookup. Other option entities go through the option
        // data fetch and have the internal keys removed. An unknown id gives null.
        if("option".equals(entity.getName())){
            return super.getPartialData(id);
        }
        EntityBeanObject partialObj = AdditionalFieldUtil.getOptionsData(entity, id);
        if (partialObj == null) {
            return null;
        }
        partialObj.remove("deleted");
        partialObj.remove("FIELD_ID");
        return partialObj;
    }

    @Override
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
        // Ids with no option data are skipped, so the array can be shorter than valArr. Each
        // element must be a Long for the cast.
        if("option".equals(entity.getName())){
            return super.getPartialData(valArr, fieldName);
        }
        JSONArray partialDataArray = new JSONArray();
        for (Object id : valArr) {
            EntityBeanObject partialObj = AdditionalFieldUtil.getOptionsData(entity, (Long) id);
            if (partialObj != null) {
                partialObj.remove("deleted");
                partialObj.remove("FIELD_ID");
                partialDataArray.put(partialObj);
            }
        }
        return partialDataArray;
    }

    @Override
    public void add(APIRequest apiRequest) {
        try {
            NavigationInfo navigationInfo = apiRequest.navigationInfo;
            // In a bulk add, the option limit is checked once against the number of beans in the
            // input, before any of them is added.
            EntityBeanObject fieldObject = AdditionalFieldUtil.getUdfFieldBean(apiRequest, navigationInfo.getParentId());
            if(apiRequest.isBulkOperation()) {
                AdditionalFieldUtil.checkOptionLimit(fieldObject.getJSONObject("category").getString("name"), fieldObject.getString("field_type"),
                        fieldObject.getId(), identifierFieldTable, apiRequest.inputData.getBeanObjectArrayInInput().length);
            }
            super.add(apiRequest);
        } catch (Exception e) {
            EntityMessages entityMessages = new EntityMessages();
            entityMessages.addFailure(e);
            apiRequest.er.addMessages(entityMessages);
        }
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {

        EntityBeanObject parentBean = null;
        // Outside import, the bean comes from the parent info set in isAuthorized. During import
        // it comes from the thread-local entry that handleOperation fills for the duration of the
        // call.
        if (!apiRequest.requestPolicy.isImport) {
            parentBean = apiRequest.authInfo.parentInfo.getParentBean();
        } else {
            parentBean = (EntityBeanObject) APIContext.getThreadLocal().get("udf_field_" + apiRequest.navigationInfo.getParentId());
        }

        EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
        currentBean.put("table_name", parentBean.getString("table_name"));
        currentBean.put("column_name", parentBean.getString("column_name"));
        // An index is assigned when a non-import convenience operation is running, or when none
        // was supplied. An import that supplies an index keeps it, and so does a plain add that
        // supplies one.
        if ((apiRequest.convenienceOperationName != null && !apiRequest.convenienceOperationName.equals("import")) || currentBean.isNull("index")) {
            if (!apiRequest.isBulkOperation()) {
                // A single add asks for the next index for this field. A bulk add takes the
                // running option_index counter instead.
                currentBean.put("index", AdditionalFieldUtil.getIndexForOption(identifierFieldTable, apiRequest.navigationInfo.getParentId()));
            } else {
                currentBean.put("index", apiRequest.getTransientValue("option_index"));
            }
        }

        // Adding an option reactivates an inactive field. The bean is updated too, so later items
        // in the same request skip the status call. markAsDeleted calls the same update with true
        // when a field's last option goes.
        if (parentBean.getBoolean("inactive")) {
            AdditionalFieldUtil.updateFieldStatus(parentBean.getId(), false);
            parentBean.put("inactive", false);
        }

        DataObject dobj = super.convertToDO(apiRequest);

        // Runs after super.convertToDO because the attributes are written onto the row that super
        // creates.
        if (!currentBean.isNull("additional_attributes") && !currentBean.isEmpty()) {
            populateAdditionalAttributeInDO(parentBean , dobj, currentBean.getJSONObject("additional_attributes"));
        }
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
        if (!currentBean.isNull("additional_attributes") && !currentBean.isEmpty()) {
            // The parent bean is picked by the same import-or-parent-info rule as in convertToDO.
            EntityBeanObject parentBean = apiRequest.requestPolicy.isImport ? (EntityBeanObject) APIContext.getThreadLocal().get("udf_field_" + apiRequest.navigationInfo.getParentId()) : apiRequest.authInfo.parentInfo.getParentBean() ;
            populateAdditionalAttributeInDO(parentBean , dobj, currentBean.getJSONObject("additional_attributes"));
        }
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Only dynamic fields narrow the allowed options. Other fields get the criteria back
        // unchanged.
        if (referringField.isDynamicField()) {
            DynamicField dynamicField = (DynamicField) referringField;
            Field udfHolder = dynamicField.getUdfHolder();

            Long fieldId = dynamicField.getId();
            String tableName = referringField.getTableName();
            SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(referringEntity.getName());

            DefaultEntityHandler hdlr = (DefaultEntityHandler) referringEntity.getHandlerInstance();
            String referEntityTablename = entity.getIdentifierField().getTableName();
            Criteria fieldCriteria;
            // In the new UDF flow with module details, options are filtered by FIELD_ID. Lookup
            // UDFs (those with a refer field id) use their parent column id, and others use their
            // own id.
            if(hdlr.isNewUDFFlow() && sdModuleDetail != null) {
                if(dynamicField.getReferFieldId() != null) {                        // Lookup UDF
                    fieldCriteria = new Criteria(Column.getColumn(referEntityTablename, "FIELD_ID"), AdditionalFieldUtil.getParentUDFColumnId(fieldId), QueryConstants.EQUAL);
                } else {
                    fieldCriteria = new Criteria(Column.getColumn(referEntityTablename, "FIELD_ID"), fieldId, QueryConstants.EQUAL);
                }
            } else {
                // The legacy flow matches options by TABLENAME and COLUMNNAME. The holder's UDF
                // module name replaces the table name when both a module and a template table are
                // set.
                if (udfHolder.getUdfModuleName() != null && udfHolder.getUdfTemplateTableName() != null) {
                    tableName = udfHolder.getUdfModuleName();
                }
                if (referringEntity.getName().equals("request_maintenance")) {
                    // For request_maintenance, the first character of the table name is dropped
                    // before matching. A name of n characters is compared as its last n-1.
                    tableName = tableName.substring(1);
                }
                fieldCriteria = new Criteria(Column.getColumn(referEntityTablename, "TABLENAME"), tableName, QueryConstants.EQUAL);
                fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn(referEntityTablename, "COLUMNNAME"), referringField.getColumnName(), QueryConstants.EQUAL));
            }
            crit = SDPAPIUtil.mergeCriteria(crit,fieldCriteria);
        }
        return crit;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        // Export lists only options that are not deleted.
        if(apiRequest != null && apiRequest.convenienceOperationName!=null && apiRequest.convenienceOperationName.equals("export")) {
            Criteria criteria = new Criteria(Column.getColumn(identifierFieldTable, "IS_DELETED"), false, QueryConstants.EQUAL);
            Criteria origCriteria = query.getCriteria();
            origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, criteria);
            query.setCriteria(origCriteria);
        }
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        // Plain listings sort by the deleted flag, then by index. The temporary sort fields are
        // cleared afterwards so they do not stay on the input.
        if(input.getAllowedValuesInfo() == null) {
            JSONArray sortFields = new JSONArray();
            sortFields.put(new JSONObject().put("field", "deleted"));
            sortFields.put(new JSONObject().put("field", "index"));
            input.setSortFields(sortFields);
            super.handleSortField(input, query);
            input.setSortFields(null);
        } else {
            // Allowed-values lookups sort by index unless the caller gave a sort field, which is
            // then left as is.
            if(input.getSortField() == null) {
                input.setSortField("index");
                super.handleSortField(input, query);
                input.setSortField(null);
            } else {
                super.handleSortField(input, query);
            }
        }
    }

    @Override
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
        // The base delete runs first. Index upkeep then uses the old bean of the first request in
        // the list.
        super.markAsDeleted(entity, ids, reqList);
        try {
            APIRequest apiRequest = reqList.get(0);
            EntityBeanObject oldOptionBean = apiRequest.authInfo.oldBean;
            Long fieldId = oldOptionBean.getEntityBeanObject("field").getId();
            int deletedOptionIndex = (int) oldOptionBean.get("index");
            // An index of -1 marks an option already taken out of the order, so there is no gap to
            // close.
            if (deletedOptionIndex == -1) {
                return;
            }

            if(!apiRequest.isBulkOperation()) {
                // A single delete that leaves the field with no options marks the field through
                // updateFieldStatus with true.
                long count = AdditionalFieldUtil.getOptionsCountForAField(identifierFieldTable, fieldId);
                if (count == 0) {
                    AdditionalFieldUtil.updateFieldStatus(fieldId, true);
                }
            }

            // Shift the options after the deleted one up by one index
            UpdateQuery updateQuery1 = new UpdateQueryImpl(identifierFieldTable);
            Criteria indexUpdateCriteria1 = new Criteria(Column.getColumn(identifierFieldTable, "FIELD_ID"), oldOptionBean.getEntityBeanObject("field").getId(), QueryConstants.EQUAL);
            // Closes the gap. With options at 1, 2, 3, 4 and 2 deleted, 3 becomes 2 and 4 becomes
            // 3.
            indexUpdateCriteria1 = indexUpdateCriteria1.and(new Criteria(Column.getColumn(identifierFieldTable, "VALUE_INDEX"), deletedOptionIndex, QueryConstants.GREATER_THAN));
            Column indexColumn = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn(identifierFieldTable, "VALUE_INDEX"), 1);
            indexColumn.setType(Types.BIGINT);
            updateQuery1.setUpdateColumn("VALUE_INDEX", indexColumn);
            updateQuery1.setCriteria(indexUpdateCriteria1);

            // Mark the deleted option's index as -1
            UpdateQuery updateQuery2 = new UpdateQueryImpl(identifierFieldTable);
            Criteria indexUpdateCriteria2 = new Criteria(Column.getColumn(identifierFieldTable, "PickListID"), oldOptionBean.getId(), QueryConstants.EQUAL);
            // Matches both id and old index. updateQuery1 only touches indexes above the deleted
            // one, so running it first leaves this row at its old index for the match.
            indexUpdateCriteria2 = indexUpdateCriteria2.and(new Criteria(Column.getColumn(identifierFieldTable, "VALUE_INDEX"), deletedOptionIndex, QueryConstants.EQUAL));
            updateQuery2.setCriteria(indexUpdateCriteria2);
            updateQuery2.setUpdateColumn("VALUE_INDEX", "-1");

            DataAccessUtil.getInstance().update(updateQuery1);
            DataAccessUtil.getInstance().update(updateQuery2);
        } catch (Exception exception) {
            // Any failure in the index upkeep is logged and reported as 4004, after the base
            // delete has already run.
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
            throw new SDPAPIException(4004);
        }
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        final String tableName = entity.getIdentifierField().getTableName();
        // Either sort_order or ids must be present, else 4012. When both are present, ids win.
        if (apiRequest.convenienceOperationName.equals("organize")) {
            JSONObject inputJson = apiRequest.inputData.getInputJSON();
            // if both inputs are present, then ids will be taken
            if (inputJson == null || ((inputJson.optString("sort_order").isEmpty() && inputJson.optString("ids").isEmpty())) || inputJson.isEmpty()) {
                throw new SDPAPIException(4012, "ids");	// No I18N
            }

            // Authorization for outer parent scope
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
            // Authorized against the parent scope with no option bean, so the checks in
            // isAuthorized that need an option entity id do not apply.
            if (!isAuthorized(authInfo, null, null, apiRequest)) {
                throw new SDPAPIException(4002);
            }

            DataObject dataObject = new WritableDataObject();
            Column sortColumn = Column.getColumn(identifierFieldTable, "VALUE");        //		To denote the column field that should be used for sorting
            boolean isAscending = true;
            boolean hasIds = !(inputJson.isNull("ids"));
            int index = 1;
            Long[] ids = null;
            // Without ids, every non-deleted option is renumbered from 1 by VALUE. It is ascending
            // when sort_order equals "asc" ignoring case, and descending for any other value.
            if (!hasIds) {
                isAscending = inputJson.optString("sort_order").equalsIgnoreCase("asc");
            } else {
                // Ids are split on commas only. "7, 3" fails to parse because of the space, and
                // any unparseable part gives 4001.
                String[] inputIds = inputJson.optString("ids").split(",");
                ids = new Long[inputIds.length];
                sortColumn = Column.getColumn(identifierFieldTable, "VALUE_INDEX");
                try {
                    for (int i =0; i < inputIds.length; i++) {
                        ids[i] = Long.parseLong(inputIds[i]);
                    }
                } catch (Exception ex) {
                    throw new SDPAPIException(4001, "ids");
                }
                // The listed ids are checked against the request's navigation before any row is
                // built.
                APIFrameworkUtil.validateURL(apiRequest.navigationInfo, apiRequest.navigationInfo.getParentEntity(), ids);

                // Listed ids take indexes 1 to n in the given order. Afterwards, index holds n+1
                // for the remaining options.
                for (Long id : ids) {
                    Row row = new Row(tableName);
                    row.set("PickListID", id);
                    row.set("VALUE_INDEX", index);
                    dataObject.updateBlindly(row);
                    index++;
                }
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(identifierFieldTable));
            selectQuery.addSelectColumn(Column.getColumn(identifierFieldTable, "PickListID"));
            selectQuery.addSelectColumn(Column.getColumn(identifierFieldTable, "VALUE_INDEX"));

            Criteria criteria = new Criteria(Column.getColumn(identifierFieldTable, "FIELD_ID"), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(identifierFieldTable, "IS_DELETED"), true, QueryConstants.NOT_EQUAL));
            if (ids != null) {
                // Unlisted, non-deleted options follow in their current VALUE_INDEX order.
                // Example: ids "7,3", with option 5 at index 1 and option 9 at index 4, gives 7→1,
                // 3→2, 5→3, 9→4.
                criteria = criteria.and(new Criteria(Column.getColumn(identifierFieldTable, "PickListID"), ids, QueryConstants.NOT_IN));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSortColumn(new SortColumn(sortColumn, isAscending));

            DataObject existingIds = DataAccessUtil.getInstance().get(selectQuery);
            Iterator iterator = existingIds.getRows(identifierFieldTable);
            while(iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Row updatedRow = new Row(identifierFieldTable);
                updatedRow.set("PickListID", row.getLong("PickListID"));
                updatedRow.set("VALUE_INDEX", index++);
                dataObject.updateBlindly(updatedRow);
            }
            // All new indexes are written in one update, from rows set blindly by id.
            DataAccessUtil.getInstance().update(dataObject);

            JSONObject listInfo = new JSONObject();
            listInfo.put("row_count", "100");
            // The response is an internal list call over the field's options, capped at 100 rows.
            APIRequest internalCall = SDPAPIUtil.invokeListAPICall("option", new JSONObject().put("list_info", listInfo), apiRequest.navigationInfo, "/udf_fields/" + apiRequest.navigationInfo.getParentId() + "/options", apiRequest.firstTokenInPath, apiRequest.userId, true, true, null, null, null, true);
            return internalCall.result;
        } else if ("import".equals(apiRequest.convenienceOperationName)) {
            APIResult apiResult = null;
            try {
                // The parent field is loaded from parentEntity and parentEntityId in the input. It
                // is stored on the navigation and in the thread-local that convertToDO and
                // updateDOForEdit read during import.
                EntityBeanObject entityBeanObject = ((PreDefaultEntityHandler) Entity.getByName(apiRequest.inputData.getInputJSON().getString("parentEntity")).getHandlerInstance()).get(Long.valueOf(apiRequest.inputData.getInputJSON().getLong("parentEntityId")));
                apiRequest.navigationInfo.setParentBean(entityBeanObject);
                APIContext.getThreadLocal().put("udf_field_" + apiRequest.inputData.getInputJSON().getLong("parentEntityId"), entityBeanObject);
                apiResult = super.handleOperation(apiRequest);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error occured while import.", e);
                throw e;
            } finally {
                 // The thread-local entry is removed whether the import succeeds or fails, so it
                 // does not outlive this call on the thread.
                 APIContext.getThreadLocal().remove("udf_field_" + apiRequest.inputData.getInputJSON().getLong("parentEntityId"));
            }
            // Only the import's messages are returned, wrapped in a new result.
            return new APIResult(apiResult.er);
        } else if ("export".equals(apiRequest.convenienceOperationName)) {
            JSONObject exportJSON = new JSONObject();
            if(apiRequest.navigationInfo != null){
                // The export title is the parent field's name followed by "_options". The input is
                // replaced with an xls, header-less export request before the base handler runs
                // it.
                JSONObject udfField = ((PreDefaultEntityHandler) apiRequest.navigationInfo.getParentEntity().getHandlerInstance()).get(apiRequest.navigationInfo.getParentId());
                apiRequest.navigationInfo.setParentBean((EntityBeanObject) udfField);
                exportJSON.put("title", udfField.getString("name") + "_options");
            }
            exportJSON.put("format", "xls");
            exportJSON.put("no_header", true);
            apiRequest.inputData = InputData.getInputDataForCustomOperation(new JSONObject().put(apiRequest.convenienceOperationName, exportJSON),apiRequest.entity, apiRequest.entityId);
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
        // Fields returned for each option in allowed-value lookups.
        return new String[]{"id", "name", "additional_attributes", "pictures"};
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> fieldDiffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        // For edits, each key in the new additional attributes is compared with the old value,
        // with JSON null read as null. A change is recorded as a diff under the attribute key.
        // Keys present only in the old attributes are not compared.
        if (operation.contains("edit") && !newBean.isNull("additional_attributes")) {
            JSONObject oldAdditionalAttributes = oldBean.isNull("additional_attributes") ? new JSONObject() : oldBean.getJSONObject("additional_attributes");
            JSONObject newAdditionalAttributes = newBean.getJSONObject("additional_attributes");
            String[] keys = JSONObject.getNames(newAdditionalAttributes);
            for (String key : keys) {
                Object oldValue = oldAdditionalAttributes.isNull(key) ? null : oldAdditionalAttributes.opt(key);
                Object newValue = newAdditionalAttributes.isNull(key) ? null : newAdditionalAttributes.opt(key);
                if (APIFrameworkUtil.valueDiffers(oldValue, newValue, null)) {
                    fieldDiffs.add(new FieldDiff(key, oldValue, newValue));
                }
            }
        }
        return fieldDiffs;
    }

    /**
     * Only keys configured in the parent field's options_additional_attribute_config are written.
     * Each goes to the column named by that config's column_name, and a JSON null clears the
     * column. Input keys with no config and configured keys missing from the input are left alone.
     * Values must be strings.
     */
    private void populateAdditionalAttributeInDO(EntityBeanObject udfFieldsBean, DataObject dataObject, JSONObject additionalAttributes) throws DataAccessException {
        Row row = dataObject.getFirstRow(identifierFieldTable);
        JSONObject optionsAdditionalAttributes = udfFieldsBean.getJSONObject("options_additional_attribute_config");
        Iterator<String> keys = optionsAdditionalAttributes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (additionalAttributes.has(key)) {
                JSONObject optionConfig = optionsAdditionalAttributes.getJSONObject(key);
                String value = additionalAttributes.isNull(key) ? null : additionalAttributes.getString(key);
                row.set(optionConfig.getString("column_name"), value);
            }
        }
        dataObject.updateRow(row);
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        // In categories that save selectable values as text, records hold the option's name in
        // table_name.column_name. The option is deleted only when no record still holds that name;
        // otherwise nothing is done and no error is raised.
        if(AdditionalFieldUtil.saveSelectableValueAsText((String) apiRequest.navigationInfo.getParentBean().getEntityBeanObject("category").get("name"))) {
            String tabName = (String) entityJSON.get("table_name");
            String colName = (String) entityJSON.get("column_name");
            String value = (String) entityJSON.get("name");

            // Delete only when no record still holds this option's value
            SelectQuery query = new SelectQueryImpl(new Table(tabName));
            TableDefinition tableDefinition= MetaDataUtil.getTableDefinitionByName(tabName);
            PrimaryKeyDefinition primaryKeyDefinition = tableDefinition.getPrimaryKey();
            // The first primary-key column is selected so that the query returns one row per
            // matching record.
            String primaryColumn = (String) primaryKeyDefinition.getColumnList().get(0);
            query.addSelectColumn(Column.getColumn(tabName, primaryColumn));
            query.addSelectColumn(Column.getColumn(tabName, colName));

            Criteria cri = new Criteria(Column.getColumn(tabName, colName), value, QueryConstants.EQUAL);
            query.setCriteria(cri);
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            if(dataObject.isEmpty()) {
                super.handleDelete(entityDO, apiRequest, entityJSON);
            }
        } else {
            super.handleDelete(entityDO, apiRequest, entityJSON);
        }
    }

    protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
        // Without a referring id, there is no relationship to filter on.
        if (referringEntityId == null) {
            return null;
        }

        Criteria crit = null;
        // Only standalone CRUD fields are filtered. The filter is on the identifier-table column
        // that the parent handler names for the field, which must equal the referring id. A
        // failure is logged, and no criteria are returned.
        if (referringField!=null && referringField.isStandaloneCRUD()){
            EntityHandler parentHandler = (EntityHandler) referringEntity.getHandlerInstance();
            try {
                String referringColInMappingTable = ((PreDefaultEntityHandler) parentHandler).getReferringColumnName(referringField);
                Column col = Column.getColumn(entity.getIdentifierField().getTableName(), referringColInMappingTable);
                crit = new Criteria(col, referringEntityId, QueryConstants.EQUAL);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return crit;
    }

    @Override
    protected void handleError(APIRequest apiRequest, SDPAPIException exception) {
        // In a bulk add, the counter step taken for the failed item is undone, so the next item
        // gets the index the failed one would have used.
        super.handleError(apiRequest, exception);
        if(apiRequest.isBulkOperation() && apiRequest.operation == EntityOperation.ADD && apiRequest.getTransientValue("option_index")!=null) {
            apiRequest.setTransientValue("option_index", ((int)apiRequest.getTransientValue("option_index")) - 1);
        }
    }
}
