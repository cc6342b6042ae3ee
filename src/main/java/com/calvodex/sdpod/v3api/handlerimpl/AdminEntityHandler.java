/*
 * Records and serves audit history for admin-style entities, tagging each history row with the
 * entity name and site and optionally storing a JSON snapshot of the record. The constructor
 * decides once whether the entity counts as admin, and most history hooks from the parent handler
 * check that flag before changing behaviour. History reads are narrowed by entity name, module
 * access and site restriction, and search filters are checked against the sites and records the
 * user may see. Two custom operations list the records and the performing users that appear in an
 * entity's history, with deleted records recovered from their delete-time diff rows. Helpers also
 * collect the ids of records that write-protect criteria or rules block from edit or delete.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclass of DefaultEntityHandler; the history overrides below usually test isAdminEntity and
 * otherwise fall back to the parent, so entities that fail the constructor check keep the default
 * history handling.
 */
public class AdminEntityHandler extends DefaultEntityHandler {

    /**
     * Field name checked by canValidateSearchCriteria; entities without a field of this name skip
     * search validation entirely.
     */
    private static final String SITE = "site";

    /**
     * Set only in the constructor and never changed afterwards, so one handler instance treats its
     * entity the same way for every request.
     */
    private boolean isAdminEntity = false;

    public AdminEntityHandler (Entity entity) {
        super(entity);
        // Either the entity's group is "admin" (any letter case) or both its history table and
        // history diff table are the admin audit tables; matching only one of the two tables is
        // not enough.
        if ("admin".equalsIgnoreCase(entity.getGroup()) || ("AdminAuditHistory".equals(entity.getHistoryTable()) && "AdminAuditHistoryDiff".equals(entity.getHistoryDiffTable()))) {

            isAdminEntity = true;

            //History Columns
            historyColumns.put("entity", "ENTITY");
            // Adds search names to the inherited history column map; getSearchColumn uses it when
            // historySearch is true, so a search on "ip_address" filters
            // AdminAuditHistory.IPADDRESS.
            historyColumns.put("ip_address","IPADDRESS");
            historyColumns.put("user_agent","USERAGENT");
            // The key is the entity's own name, so a history search whose field is, say, the
            // entity name filters by ENTITYID, the id of the audited record.
            historyColumns.put(entity.getName(),"ENTITYID");
            historyColumns.put("site_id","SITEID");
        }
    }

    @Override
    protected String[] getFieldsForAllowedValues () {
        // Stays empty when any requested field name is unknown to the entity, so one bad name in
        // the request yields no allowed-value fields at all.
        String[]allowedFields=new String[0];

        Field deletedField = APIFrameworkUtil.getInactiveField(entity);
        ListInfo listInfo = APIContext.getAPIRequest().inputData.listInfoObj;
        List<String> fieldsRequired = listInfo != null ? listInfo.getRequiredFields() : null;
        if (fieldsRequired != null && fieldsRequired.size() > 0) {
            // Copied before appending so the list held by the request's ListInfo is not changed by
            // the additions below.
            fieldsRequired = new ArrayList<>(fieldsRequired);
            boolean isValid = fieldsRequired.stream().allMatch(field -> EntityFields.getFieldByName(entity, field) != null);
            if (isValid) {
                // The name field, identifier and inactive field are always added so the
                // allowed-values output can still label, identify and mark inactive records even
                // when the caller asked for other fields.
                fieldsRequired.add(getNameField(entity).getName());
                fieldsRequired.add(entity.getIdentifierField().getName());
                if (deletedField != null) {
                    fieldsRequired.add(deletedField.getName());
                }
                allowedFields = new String[fieldsRequired.size()];
                fieldsRequired.toArray(allowedFields);
            }
        } else {
            // Without explicit required fields the entity's partial field set is used, plus the
            // inactive field when the entity has one.
            List<Field> fields = EntityFields.getPartialFields(entity);
            if (deletedField != null) {
                fields.add(deletedField);
            }
            allowedFields = new String [fields.size()];
            // The array was sized to the field list beforehand, so toArray fills it in place and
            // the returned array keeps the field order.
            fields.stream().map(field -> field.getName()).collect(Collectors.toList()).toArray(allowedFields);
        }
        return allowedFields;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Both custom operations follow the same steps: resolve auth info for the custom
        // operation, load the target record as a temporary bean when an id is given (null
        // otherwise), check authorization through the entity's handler, and only then build the
        // response; a failed check throws 4002.
        if(apiRequest.convenienceOperationName.equals("get_records_for_history")){
            EntityBeanObject bean = null;
            // The cast requires the entity's handler instance to be a PreDefaultEntityHandler,
            // because isAuthorized is called on it.
            PreDefaultEntityHandler handler = (PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance();
            AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
            if(apiRequest.entityId != null) {
                bean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
            }
            if(! handler.isAuthorized(authInfo, null, bean, apiRequest)) {
                throw new SDPAPIException(4002);
            }
            return getRecordsForHistory(apiRequest);
        }
        if(apiRequest.convenienceOperationName.equals("get_performed_by_for_history")){
            EntityBeanObject bean = null;
            PreDefaultEntityHandler handler = (PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance();
            AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
            if(apiRequest.entityId != null) {
                bean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
            }
            if(! handler.isAuthorized(authInfo, null, bean, apiRequest)) {
                throw new SDPAPIException(4002);
            }
            return getPerformedByForHistory(apiRequest);
        }
        // Any other convenience operation gets the parent's handling.
        return super.handleOperation(apiRequest);
    }

    @Override
    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
        // Only admin entities other than the aggregate "admin" entity get this query; the
        // aggregate entity and non-admin entities use the parent's query, and the given table list
        // is not used in this branch.
        if (!entity.getName().equals("admin") && isAdminEntity) {
            SelectQuery selectQuery = new SelectQueryImpl(new Table(entity.getHistoryTable()));

            // Left join so history rows without any diff rows, such as those with no changed
            // fields, are still returned.
            Join join1 = new Join(entity.getHistoryTable(), entity.getHistoryDiffTable(), new String[]{"HISTORYID"},
                    new String[]{"HISTORYID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(join1);

            if (entity.getIdentifierField() != null) {
                Field field = EntityFields.getIdentifierField(entity);
                // Joins the audited entity's own table by the history foreign-key column; as a
                // left join it keeps history rows whose record has since been deleted.
                Join join2 = new Join(entity.getHistoryTable(), field.getTableName(), new String[]{entity.getHistoryFKCol()},
                        new String[]{field.getColumnName()}, Join.LEFT_JOIN);

                selectQuery.addJoin(join2);
            }
            return selectQuery;
        }
        return super.buildHistorySelectQuery(tableList, navigationInfo);
    }

    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO,
                                  EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // The parent fills the common history columns first; the admin columns are set afterwards
        // on the same row.
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        if (isAdminEntity) {
            historyRow.set("ENTITY", entity.getName());
            // The site id comes from the current thread's MDH additional info, so it reflects the
            // site set for the request running on this thread.
            historyRow.set("SITEID", MDHThreadLocal.getAdditionalInfo("SITEID"));
        }
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc,
                                                     DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The parent adds the history row to newdo first; the JSON row below reads that row's
        // HISTORYID, so this order must be kept.
        List<FieldDiff> fieldDiffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);

        if (isAdminEntity) {
            // Equivalent to a subclass enabling full JSON capture and either the operation not
            // being a delete, or it being a delete with no old data object.
            if ((isFullJsonToBeCaptured() && !operation.equals("delete")) || (isFullJsonToBeCaptured() && operation.equals("delete") && olddo == null)) {
                Row historyJsonRow = new Row("AdminAuditHistoryJson");
                // An add stores the new bean; edits and deletes store the old bean, the state
                // before the change.
                if(operation.equals("add")) {
                    historyJsonRow.set("JSONVALUE", transformHistoryJsonToSave(newBean));
                } else {
                    historyJsonRow.set("JSONVALUE", transformHistoryJsonToSave(oldBean));
                }
                historyJsonRow.set("HISTORYID", newdo.getRow(entity.getHistoryTable()).get("HISTORYID"));
                newdo.addRow(historyJsonRow);
            }
        }
        return fieldDiffs;
    }

    /**
     * Hook that lets a subclass reshape the bean before it is saved as history JSON; the default
     * stores the bean unchanged.
     */
    protected EntityBeanObject transformHistoryJsonToSave(EntityBeanObject entityBeanObject) { //Implementation required in child classes
        return entityBeanObject;
    }

    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        // Runs before any criteria are built, so a site-restricted user who searches for a site or
        // record outside their reach gets 4001 instead of an empty result.
        validateSearchCriteria(input);

        Criteria criteria = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
        if (isAdminEntity) {
            if (!entity.getName().equals("admin")) {
                // Mail entities use the mail utility's own criteria in place of a plain ENTITY
                // match.
                if (MailUtilities.isMailEntity(entity)) {
                    Criteria entityCriteria = MailUtilities.getAdditionalEntityCriteria(entity, true);
                    return SDPAPIUtil.mergeCriteria(entityCriteria, criteria);
                } else if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    // Outside asset builds the bridge class is loaded by name at run time; when it
                    // flags this entity, its criteria replace the plain ENTITY match.
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    if(sdpBridge.isZiaBotActionButtonEntity(entity)) {
                        Criteria entityCriteria =  sdpBridge.getAdditionalEntityCriteria(entity,true);
                        return SDPAPIUtil.mergeCriteria(entityCriteria, criteria);
                    }
                }
                // Default case: restrict history to rows whose ENTITY column equals this entity's
                // name.
                return SDPAPIUtil.mergeCriteria(new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITY"),
                        entity.getName(), QueryConstants.EQUAL), criteria);
            }

            // The aggregate "admin" entity shows all history to full admins, meaning role
            // SDOrgAdmin under an MDH setup or role SDAdmin otherwise.
            if ((MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) || (!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
                return criteria;
            } else {
                Vector modules = AdminUtil.getInstance().getModules(null, new ArrayList<>());
                // Other users of the aggregate entity see only history rows whose ENTITY is one of
                // the module names returned by AdminUtil.
                Criteria modulesCriteria = new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITY"), modules.toArray(), QueryConstants.IN);
                criteria = SDPAPIUtil.mergeCriteria(criteria, modulesCriteria);
            }
        }
        return criteria;
    }

    private boolean canValidateSearchCriteria() throws Exception {
        // Validation applies only when the entity has a site field and the logged-in user has a
        // site restriction; both must hold.
        if (entity.getFieldByName(SITE) == null)
        {
            return false;
        }
        return ServiceDeskUtil.getInstance().doesUserHaveSiteRestriction();
    }

    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        // Narrows history to the logged-in user's allowed sites on the history table whatever
        // navigationInfo holds.
        return ServiceDeskUtil.getInstance().getSiteRestrictionCriteria(APIContext.getLoggedInUserId(), entity.getHistoryTable());
    }

    protected void validateSearchCriteria(ListInfo input) throws Exception {
        if (canValidateSearchCriteria() && input.getSearchRule() != null) {
            JSONArray searchCriteria = new JSONArray();
            // search_criteria may be a single object or an array; a single object is wrapped so
            // the loop below handles both shapes.
            Object search = input.getListInfo().get("search_criteria");
            if(search instanceof JSONArray){
                searchCriteria  = (JSONArray) search;
            }else{
                JSONObject jsonObject = (JSONObject) search;
                searchCriteria.put(jsonObject);
            }

            for(int index = 0; index < searchCriteria.length(); index++){
                JSONArray actualIds = new JSONArray();
                JSONObject jsonObject = searchCriteria.getJSONObject(index);
                // Single-value conditions read "value" and multi-value ones read "values"; any
                // other condition is rejected here with 4001.
                switch (jsonObject.getString("condition"))
                {
                    case "is":
                    case "like":
                    case "is not":
                    case "contains":
                        String value = jsonObject.getString("value");
                        actualIds.put(value);
                        break;
                    case "in":
                    case "between":
                        actualIds = jsonObject.getJSONArray("values");
                        break;
                    default: {
                        throw new SDPAPIException(4001, "list_info.search_criteria.condition");
                    }
                }
                JSONArray allowedIds = new JSONArray();

                //Get Allowed IDs
                String fieldName = jsonObject.getString("field");
                // Site searches may only name sites mapped to the user; ids are compared as
                // strings, so a site id 5 is allowed only as "5", and a numeric 5 inside "values"
                // does not match.
                if (fieldName.equals("site")) {
                    Vector<Long> allowedSites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(APIContext.getLoggedInUserId());
                    // A null entry in the user's mapping is turned into -1, the same value
                    // getSearchCriteria turns back into a null site, so a user allowed site-less
                    // records may search with "-1".
                    if (allowedSites.contains(null)) {
                        allowedSites.remove(null);
                        allowedSites.add(-1L);
                    }
                    allowedIds = new JSONArray();
                    for (int i = 0; i < allowedSites.size(); i++) {
                        allowedIds.put(allowedSites.get(i).toString());
                    }
                    doAllowedValuesCheck(actualIds, allowedIds);
                }

                // Entity Name
                else if(fieldName.equals(entity.getName())) {
                    JSONArray jsonArray = getRecordsForHistoryAsJSONArray(null);
                    for(int i=0; i< jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        allowedIds.put(jsonObject1.get("id").toString());
                    }
                    doAllowedValuesCheck(actualIds, allowedIds);
                }
            }
        }
    }

    /**
     * Every requested id must equal at least one allowed id, or 4001 is thrown; an empty request
     * list passes. For example ["3","-1"] against ["3","7","-1"] passes, while ["4"] throws.
     */
    private void doAllowedValuesCheck(JSONArray actualIds, JSONArray allowedIds) throws SDPAPIException {
        for (Object actualId : actualIds) {
            boolean isValidId = false;
            for (Object allowedId : allowedIds) {
                if (allowedId.equals(actualId)) {
                    isValidId = true;
                }
            }
            if (!isValidId) {
                throw new SDPAPIException(4001, "list_info.search_criteria.condition");
            }
        }
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        // The parent builds the base JSON first; for admin entities this adds an "entity" object
        // built from the row's ENTITY value, which is skipped when that name matches no Entity.
        super.transformHistoryJson(historyJson, historyRowData);
        if (isAdminEntity) {
            Entity historyEntity = Entity.getByName((String) historyRowData.get("ENTITY"));
            if (historyEntity != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("display_name", historyEntity.getDisplayValue());
                jsonObject.put("name", historyEntity.getName());

                historyJson.put("entity", jsonObject);

                if (entity.getName().equals("admin")) {
                    // For the aggregate "admin" entity every row may belong to a different entity,
                    // so the audited record's partial data is looked up per row and put under that
                    // entity's name.
                    historyJson.put((String) historyRowData.get("ENTITY"), getPartialDataForHistoryJson(historyEntity, (Long) historyRowData.get("ENTITYID")));
                } else {
                    String entityName = (String) historyRowData.get("ENTITY");
                    // Fills the record under the entity's name only when the JSON has no object
                    // there, as happens for deleted records; for admin entities
                    // isHistoryToBeCapturedForDelete is always true, so the deleted-record lookup
                    // runs.
                    if (entity.getIdentifierField() != null && (!historyJson.has(entityName) || (historyJson.has(entityName) && !(historyJson.get(entityName) instanceof JSONObject)))) {
                        if (isHistoryToBeCapturedForDelete()) {
                            historyJson.put(entityName, getPartialDataForDeletedRecords(historyEntity, (Long) historyRowData.get("ENTITYID")));
                        }
                    }
                }

                String operation = historyRowData.getString("OPERATION");
                // Add and delete entries drop the "diff" key from the JSON.
                if (operation.equals("delete") || operation.equals("add")) {
                    historyJson.remove("diff");
                }
            }
        }
        // Runs for every row, admin entity or not: for one specific ENTITY value it adds the
        // ACTIONNAME of the AI_MODULE row whose MODULEID equals the row's ENTITYID.
        if(historyRowData.getString("ENTITY").equals("ziaconfigurations")) {
            Criteria criteria = new Criteria(Column.getColumn("AI_MODULE", "MODULEID"),
                    historyRowData.getLong("ENTITYID"), QueryConstants.EQUAL);
            historyJson.put("zia_action", DBUtilities.getInstance().getResultObject("AI_MODULE", criteria, "ACTIONNAME"));
        }
        return historyJson;
    }

    @Override
    protected String getHistoryFKColumnName() {
        // Admin entities link history to records through the entity's own foreign-key column.
        return isAdminEntity ? entity.getHistoryFKCol() : super.getHistoryFKColumnName();
    }

    @Override
    protected boolean isHistoryToBeCapturedForDelete() {
        // Always true for admin entities, so deletes are recorded and deleted records can later be
        // named from history.
        return isAdminEntity || super.isHistoryToBeCapturedForDelete();
    }

    /**
     * Hook that defaults to false; while false, addHistoryForOperation never writes
     * AdminAuditHistoryJson rows.
     */
    protected boolean isFullJsonToBeCaptured () { //Need to override with value "true" in child classes for capturing full json stored in json table
        return false;
    }

    @Override
    protected String getColumnNameForHistoryDiff(Field field) {
        // Admin diff rows store the API field name in COLUMNNAME, which is what the COLUMNNAME IN
        // (entity name, name field) filters elsewhere match against.
        return isAdminEntity ? field.getName() : super.getColumnNameForHistoryDiff(field);
    }

    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        // The operation is stored unchanged, so the OPERATION = "delete" filters used for deleted
        // records match it directly.
        return isAdminEntity ? operation : super.getOperationNameForHistory(entityObj, operation, entityIDMap);
    }

    @Override
    protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
        // Diff rows are written for adds and deletes too; the delete-time PREV_VALUE is how names
        // of deleted records are recovered.
        return isAdminEntity || super.isHistoryDiffRowNeededForAddDeleteOper();
    }

    /**
     * Partial data is cached per request in the transient value "partialDataHolder", keyed by
     * entity name and id, so a record with id 12 of entity "role" is stored under "role_12" and
     * fetched once however many history rows cite it.
     */
    private JSONObject getPartialDataForHistoryJson(Entity entityObj, long entityId) throws Exception {
        JSONObject partialData = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        HashMap<String, JSONObject> hashMap = null;
        if (apiRequest.getTransientValue("partialDataHolder") != null) {
            hashMap = (HashMap<String, JSONObject>) apiRequest.getTransientValue("partialDataHolder");
        } else {
            hashMap = new HashMap<String, JSONObject>();
        }
        if (hashMap.get(entityObj.getName() + "_" + entityId) != null) {
            partialData = hashMap.get(entityObj.getName() + "_" + entityId);
        } else {
            try {
                partialData = APIFrameworkUtil.getRefEntityPartialData(entityObj, Long.valueOf(entityId));
                hashMap.put(entityObj.getName() + "_" + entityId, partialData);
                // The map is stored back on the request only after a successful fetch, so the
                // first successful lookup creates the holder.
                apiRequest.setTransientValue("partialDataHolder", hashMap);
            } catch (SDPAPIException sdpAPIException) {
                // A record that can no longer be fetched is treated as deleted and named from its
                // delete history; this result is not put in the map.
                partialData = getPartialDataForDeletedRecords(entityObj, entityId);
            }
        }
        return partialData;
    }

    /**
     * Loads all delete history of the entity, limited to diff rows whose COLUMNNAME is the entity
     * name or its name field, once per request, and caches it in the transient value
     * "<entity>_deleted_history_records".
     */
    protected JSONObject getPartialDataForDeletedRecords(Entity entityObj, long entityId) throws Exception {
        JSONObject partialData = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        DataObject dataObject = null;
        // The cast requires the given entity's handler to be an AdminEntityHandler, since its name
        // field is resolved through that handler.
        AdminEntityHandler hdlr = (AdminEntityHandler) entityObj.getHandlerInstance();
        Field field = hdlr.getNameField(entityObj);
        if(apiRequest.getTransientValue(entityObj.getName() + "_deleted_history_records") != null)
        {
            dataObject = (DataObject)apiRequest.getTransientValue(entityObj.getName() + "_deleted_history_records");
        }
        else
        {
            // Calls the parent's query builder directly with the admin audit tables, not this
            // class's override, so the override's joins do not apply here.
            SelectQuery selectQuery = super.buildHistorySelectQuery(Arrays.asList(new String[] { "AdminAuditHistory", "AdminAuditHistoryDiff" }), null);

            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistory", "ENTITYID"));
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"));
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistoryDiff", "HISTORYDIFFID"));
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistoryDiff", "HISTORYID"));
            selectQuery.addSelectColumn(Column.getColumn("AdminAuditHistoryDiff", "PREV_VALUE"));

            Criteria criteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entityObj.getName(), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "delete", QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("AdminAuditHistoryDiff", "COLUMNNAME"),
                    new Object[]{entityObj.getName(),field.getName()}, QueryConstants.IN));
            selectQuery.setCriteria(criteria);

            dataObject = DataAccessUtil.getInstance().get(selectQuery);
            apiRequest.setTransientValue(entityObj.getName() + "_deleted_history_records", dataObject);
        }

        // Looks up the matching diff row by the record id; the result is null when the cache is
        // empty or no row matches.
        Criteria criteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), Long.valueOf(entityId), QueryConstants.EQUAL);
        if (dataObject != null && !dataObject.isEmpty()) {
            Row historyDiffRow = dataObject.getRow("AdminAuditHistoryDiff", criteria);
            if (historyDiffRow != null) {
                partialData = new JSONObject();
                partialData.put("id", entityId);
                // Result shape is {"id": id, <name field>: name before delete}, for example {"id":
                // 12, "name": "Old role"}.
                partialData.put(field.getName(), historyDiffRow.get("PREV_VALUE"));
            }
        }
        return partialData;
    }

    protected Field getNameField(Entity entityObj) {
        // Uses the "name" field, else the "title" field, and returns null when the entity has
        // neither.
        Field field = EntityFields.getFieldByName(entityObj, "name");
        if (field == null) {
            field = EntityFields.getFieldByName(entityObj, "title");
        }
        return field;
    }

    /**
     * Write-protect criteria take precedence; rules are consulted only when no criteria exist. A
     * cached handler's data is passed so matching runs in memory, and any exception yields an
     * empty list.
     */
    protected JSONArray getNonDeletableRecords() {
        DataObject obj = null;
        JSONArray nonDeletableRecords = new JSONArray();
        try {
            APIHandler handler = entity.getHandlerInstance();
            if (handler instanceof CachedEntityHandler) {
                obj = ((CachedEntityHandler) handler).getFromCache();
            }
            if (entity.getWriteProtectCriteriaAsJSONArray() != null && entity.getWriteProtectCriteriaAsJSONArray().length() > 0) {
                nonDeletableRecords = getWriteProtectedRecordsByCriteria("delete", obj);
            } else {
                if (entity.getWriteProtectRules("delete") != null && entity.getWriteProtectRules("delete").size() > 0) {
                    nonDeletableRecords = getWriteProtectedRecordsByRule("delete", obj);
                }
            }
        } catch (Exception ignored) {}
        return nonDeletableRecords;
    }

    /**
     * Same lookup as getNonDeletableRecords, but for the "put" operation.
     */
    protected JSONArray getNonEditableRecords() {
        DataObject obj = null;
        JSONArray nonEditableRecords = new JSONArray();
        try {
            APIHandler handler = entity.getHandlerInstance();
            if (handler instanceof CachedEntityHandler) {
                obj = ((CachedEntityHandler) handler).getFromCache();
            }
            if (entity.getWriteProtectCriteriaAsJSONArray() != null && entity.getWriteProtectCriteriaAsJSONArray().length() > 0) {
                nonEditableRecords = getWriteProtectedRecordsByCriteria("put", obj);
            } else {
                if (entity.getWriteProtectRules("put") != null && entity.getWriteProtectRules("put").size() > 0) {
                    nonEditableRecords = getWriteProtectedRecordsByRule("put", obj);
                }
            }
        } catch (Exception ignored) {}
        return nonEditableRecords;
    }

    /**
     * ORs together one criterion per write-protect entry whose "operation" equals the given one;
     * entries that are not objects or lack "field" are skipped. With entries {field "name", "=",
     * "X", delete} and {field "type", "!=", "Y", put}, operation "delete" yields only name = X.
     */
    protected JSONArray getWriteProtectedRecordsByCriteria (String operation, DataObject obj){
        JSONArray toReturn = new JSONArray();
        List<Field> fields = new ArrayList<Field>();
        try {
            JSONArray writeProtectCriteria = entity.getWriteProtectCriteriaAsJSONArray();
            if(writeProtectCriteria!=null && writeProtectCriteria.length()>0){
                Criteria cond = null;
                for(int i=0;i<writeProtectCriteria.length();i++){
                    if(writeProtectCriteria.get(i) instanceof JSONObject){
                        JSONObject critobj= writeProtectCriteria.getJSONObject(i);
                        if(critobj.has("field")){
                            Object value = critobj.get("value");
                            String fieldName = critobj.getString("field");
                            String operator = critobj.getString("operator");

                            String operationName=critobj.optString("operation");
                            if(operation.equals(operationName)){
                                Field field= EntityFields.getFieldByName(entity, fieldName);
                                // Each field's column is added to the select list once, so
                                // matching the criteria against the fetched rows sees the values
                                // it tests.
                                if(!fields.contains(field)){
                                    fields.add(field);
                                }
                                if(field.getType()!=null){
                                    // Converts the raw JSON value to the field's type so it
                                    // compares like the stored column; null becomes
                                    // JSONObject.NULL to express a null comparison.
                                    value=FieldTypes.valueOf(field, value);
                                }
                                if(value==null){
                                    value = JSONObject.NULL;
                                }
                                // Only "!=" makes a not-equal criterion; every other operator
                                // string is treated as equal.
                                int crit_operator="!=".equals(operator)?QueryConstants.NOT_EQUAL:QueryConstants.EQUAL;
                                Criteria crit=new Criteria(
                                        Column.getColumn(field.getTableName(), field.getColumnName()), value, crit_operator);
                                if(cond==null){
                                    cond=crit;
                                }
                                else{
                                    cond=cond.or(crit);
                                }
                            }
                        }
                    }
                }
                if(cond!=null){
                    // Without cached data the rows are fetched from the database; the criteria are
                    // then applied again to the fetched or cached rows to collect the ids.
                    if(obj==null){
                        SelectQuery sq = getSelectQueryWithoutSelectColumns();
                        sq.setCriteria(cond);
                        for(int i=0; i < fields.size(); i++){
                            sq.addSelectColumn(new Column(fields.get(i).getTableName(), fields.get(i).getColumnName()));
                        }
                        sq.addSelectColumn(new Column(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()));

                        obj = ResourcesUtil.getInstance().get(sq);

                    }
                    Iterator rows = obj.getRows(entity.getIdentifierField().getTableName(), cond);
                    List<Long> ids = new ArrayList<>();
                    while (rows.hasNext()){
                        Row itrRow = (Row) rows.next();
                        ids.add(itrRow.getLong(entity.getIdentifierField().getColumnName()));
                    }
                    toReturn = new JSONArray(ids);
                }
            }
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        return toReturn;
    }

    /**
     * Rule-based variant: each rule becomes a criterion through the parent's getCriteria and the
     * rules are ORed; fields named in the rules' expressions are selected so the criteria can be
     * checked against the rows.
     */
    protected JSONArray getWriteProtectedRecordsByRule(String operation, DataObject obj) {
        JSONArray toReturn = new JSONArray();
        List<Rule> rules = entity.getWriteProtectRules(operation);
        List<Long> ids = new ArrayList<Long>();
        List<Field> fields = new ArrayList<Field>();
        try {
            SelectQuery sq = getSelectQueryWithoutSelectColumns();
            Criteria cond = null;
            for (Rule rule : rules) {
                for(Expression expression : rule.getExpressions()){
                    extractFieldsFromExpression(expression, fields);
                }
                Criteria crit = getCriteria(rule, sq);
                if (cond == null) {
                    cond = crit;
                } else {
                    cond = cond.or(crit);
                }
            }
            if (cond != null) {
                if(obj == null){
                    sq.setCriteria(cond);
                    for(int i=0; i < fields.size(); i++){
                        sq.addSelectColumn(new Column(fields.get(i).getTableName(), fields.get(i).getColumnName()));
                    }
                    sq.addSelectColumn(new Column(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()));
                    obj = ResourcesUtil.getInstance().get(sq);
                }
                Iterator rows = obj.getRows(entity.getIdentifierField().getTableName(), cond);
                while (rows.hasNext()){
                    Row itrRow = (Row) rows.next();
                    ids.add(itrRow.getLong(entity.getIdentifierField().getColumnName()));
                }
                toReturn = new JSONArray(ids);
            }
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return toReturn;
    }

    /**
     * Lists records for history filters: live records first, then deleted ones taken from delete
     * history, each as {"id", "deleted", <name field>}, all sorted by name at the end.
     */
    private JSONArray getRecordsForHistoryAsJSONArray(ListInfo listInfo) throws Exception {
        if(listInfo == null) {
            listInfo = new ListInfo();
        }
        Field nameField = getNameField(entity);
        SelectQuery sq = getSelectQueryWithoutSelectColumns();
        sq.addSelectColumn(new Column(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()));
        sq.addSelectColumn(new Column(nameField.getTableName(), nameField.getColumnName()));

        // Search applies to the entity's own columns here; the same list info is applied to
        // history columns further down.
        Criteria searchCriteria = getSearchCriteria(listInfo, false);
        Criteria scopeCriteria = null;
        try
        {
            // Reading SITEID on an empty row of the record table throws when the table has no such
            // column, which skips site restriction for entities without sites.
            Row row = new Row(entity.getIdentifierField().getTableName());
            row.get("SITEID");
            scopeCriteria = ServiceDeskUtil.getInstance().getSiteRestrictionCriteria(APIContext.getLoggedInUserId(), entity.getIdentifierField().getTableName());
        }
        catch(Exception e){
            //SITE field is not available
        }
        searchCriteria = SDPAPIUtil.mergeCriteria(searchCriteria, scopeCriteria);
        // Hook for subclasses to add their own filter; the default adds nothing.
        Criteria moduleCriteria = getCriteriaForHistoryRecords();
        searchCriteria = SDPAPIUtil.mergeCriteria(searchCriteria, moduleCriteria);
        sq.setCriteria(searchCriteria);

        APIHandler handler = entity.getHandlerInstance();
        DataObject dobj = null;
        JSONArray list = new JSONArray();
        // Cached entities are filtered in memory with the same criteria; the query built above and
        // the modify hook apply only on the database path.
        if (handler instanceof CachedEntityHandler) {
            dobj = ((CachedEntityHandler)handler).getFromCache();
            Iterator rows = dobj.getRows(entity.getIdentifierField().getTableName(), searchCriteria);
            while (rows.hasNext()) {
                Row itrRow = (Row) rows.next();
                JSONObject obj = new JSONObject();
                obj.put("id", itrRow.get(entity.getIdentifierField().getColumnName()));
                obj.put("deleted", false);
                obj.put(nameField.getName(), itrRow.get(nameField.getColumnName()));
                list.put(obj);
            }
        } else {
            modifyQueryForGetHistoryRecord(sq);
            List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sq, false);
            for (int i = 0; i < resultObj.size(); i++) {
                JSONObject obj = new JSONObject();
                // Result columns follow the select order: index 0 is the id and index 1 is the
                // name.
                obj.put("id", resultObj.get(i)[0]);
                obj.put("deleted", false);
                obj.put(nameField.getName(), resultObj.get(i)[1]);
                list.put(obj);
            }
        }

        String historyTable = "AdminAuditHistory";
        String hisdiff = "AdminAuditHistoryDiff";

        List<String> tlist = new ArrayList<String>();
        tlist.add(historyTable);

        if(hisdiff != null && !"".equals(hisdiff)) {
            tlist.add(hisdiff);
        }
        SelectQuery histIdQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tlist);
        histIdQuery.addSelectColumn(Column.getColumn(historyTable, "ENTITYID"));
        histIdQuery.addSelectColumn(Column.getColumn(hisdiff, "PREV_VALUE"));

        // Deleted records: history rows for this entity whose operation is delete, reading the
        // name from the diff row's PREV_VALUE.
        Criteria criteria = new Criteria(Column.getColumn(historyTable, "ENTITY"), entity.getName(), QueryConstants.EQUAL);

        // Only the diff row that holds the record's name, as in getPartialDataForDeletedRecords.
        Criteria c = new Criteria(Column.getColumn("AdminAuditHistoryDiff", "COLUMNNAME"),
                new Object[]{entity.getName(), nameField.getName()}, QueryConstants.IN);
        Criteria c1 = new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "delete", QueryConstants.EQUAL);
        c = c.and(c1);
        criteria = criteria.and(c);

        // Rebuilt with historySearch true so the search fields map to history columns instead of
        // entity fields.
        searchCriteria = getSearchCriteria(listInfo, true);
        criteria = SDPAPIUtil.mergeCriteria(criteria, searchCriteria);

        scopeCriteria = getHistoryScopeCriteria(null);
        criteria = SDPAPIUtil.mergeCriteria(criteria, scopeCriteria);

        histIdQuery.setCriteria(criteria);
        List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(histIdQuery, false);
        for (int i = 0; i < resultObj.size(); i++) {
            JSONObject obj = new JSONObject();
            obj.put("id", resultObj.get(i)[0]);
            obj.put("deleted", true);
            obj.put(nameField.getName(), resultObj.get(i)[1]);
            list.put(obj);
        }
        // Live and deleted records are merged into one list ordered by name regardless of letter
        // case.
        list = sortObjects(list, nameField.getName());
        return list;
    }

    /**
     * Hook returning extra criteria for live records; the default adds none.
     */
    protected Criteria getCriteriaForHistoryRecords() { return null; }

    /**
     * Hook to adjust the live-record query before it runs on the database; not called for cached
     * entities.
     */
    protected void modifyQueryForGetHistoryRecord(SelectQuery query) throws Exception {}

    private APIResult getRecordsForHistory(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = null;
        // A null request or a request without list info falls back to an empty ListInfo.
        if(apiRequest!=null){
            listInfo = apiRequest.inputData.getListInfo();
        }

        if(listInfo == null) {
            listInfo = new ListInfo();
        }

        JSONArray list = getRecordsForHistoryAsJSONArray(listInfo);

        // The count given is the full list length, since the whole list is built in memory.
        ListResponse response = new ListResponse("records_for_history", list, listInfo, new EntityMessages(), list.length(),
                false);
        return new APIResult(response);
    }

    private Criteria getSearchCriteria(ListInfo input, boolean historySearch) throws Exception {
        // Validation runs first, so site and record ids outside the user's reach are rejected
        // before any criteria are built.
        validateSearchCriteria(input);

        Criteria criteria = null;
        if (input.getSearchRule() != null) {
            JSONArray searchCriteria = new JSONArray();
            Object search = input.getListInfo().get("search_criteria");
            if (search instanceof JSONArray) {
                searchCriteria = (JSONArray) search;
            } else {
                JSONObject jsonObject = (JSONObject) search;
                searchCriteria.put(jsonObject);
            }

            for (int index = 0; index < searchCriteria.length(); index++) {
                JSONObject jsonObject = searchCriteria.getJSONObject(index);

                String fieldName = jsonObject.getString("field");
                // In history searches a field with no mapped history column gives null, and that
                // search entry is skipped.
                Column column = getSearchColumn(fieldName, historySearch);

                if (column != null) {
                    String condition = jsonObject.getString("condition");
                    int queryConditionValue;

                    // Only is, like and contains are turned into criteria; "is not", "in" and
                    // "between" pass validation but throw 4001 here when their field maps to a
                    // column.
                    switch (condition) {
                        case "is":
                            queryConditionValue = QueryConstants.EQUAL;
                            break;
                        case "like":
                            queryConditionValue = QueryConstants.LIKE;
                            break;
                        case "contains":
                            queryConditionValue = QueryConstants.CONTAINS;
                            break;
                        default:
                            throw new SDPAPIException(4001, "list_info.search_criteria.condition");
                    }

                    Object value = jsonObject.getString("value");

                    if (value != null) {
                        // "-1" stands for records without a site
                        if (value.equals("-1") && fieldName.equals("site")) {
                            value = null;
                        }
                        criteria = SDPAPIUtil.mergeCriteria(criteria, new Criteria(column, value, queryConditionValue));
                    } else {
                        throw new SDPAPIException(4001, "list_info.search_criteria.condition");
                    }
                }
            }
        }
        return criteria;
    }

    /**
     * History searches look in the history column map, then the diff column map; entity searches
     * require a known entity field and throw 4001 otherwise.
     */
    private Column getSearchColumn(String fieldName, boolean historySearch) throws SDPAPIException {
        String columnName;
        Column column = null;

        if (historySearch) {
            if (historyColumns.get(fieldName) != null) {
                columnName = historyColumns.get(fieldName);
                column = new Column(entity.getHistoryTable(), columnName);
            } else if (historyDiffColumns.get(fieldName) != null) {
                columnName = historyDiffColumns.get(fieldName);
                column = new Column(entity.getHistoryDiffTable(), columnName);
            }
        } else {
            if (EntityFields.getFieldByName(entity, fieldName) == null) {
                throw new SDPAPIException(4001, "list_info.search_criteria");
            } else {
                Field field = EntityFields.getFieldByName(entity, fieldName);
                columnName = field.getColumnName();
                column = new Column(field.getTableName(), columnName);
            }
        }
        return column;
    }

    /**
     * Sorts by the given key, ignoring letter case; each value must be a String, or the cast
     * fails. For example "beta", "Alpha", "gamma" become "Alpha", "beta", "gamma", and equal names
     * keep their order because Collections.sort is stable.
     */
    JSONArray sortObjects(JSONArray jsonArr, final String key) {
        JSONArray sortedJsonArray = new JSONArray();
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArr.length(); i++) {
            jsonValues.add(jsonArr.getJSONObject(i));
        }
        Collections.sort(jsonValues, new Comparator<JSONObject>() {

            @Override
            public int compare(JSONObject first, JSONObject second) {
                String valA = (String) first.get(key);
                String valB = (String) second.get(key);
                return valA.toLowerCase().compareTo(valB.toLowerCase());
            }
        });
        for (int i = 0; i < jsonArr.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray;
    }

    /**
     * Lists the distinct users who performed operations in this entity's history, filtered by the
     * history search, the entity criteria and the user's site scope.
     */
    private APIResult getPerformedByForHistory(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData.getListInfo();

        if(listInfo == null) {
            listInfo = new ListInfo();
        }

        Criteria searchCriteria = getSearchCriteria(listInfo, true);

        SelectQuery sql = new SelectQueryImpl(new Table("AdminAuditHistory"));
        sql.addSelectColumn(Column.getColumn("AdminAuditHistory", "OPERATIONOWNERID").distinct());

        Criteria entityCriteria;
        // Mail entities use the mail utility's criteria; when the run-time-loaded bridge flags the
        // entity, its criteria replace whichever was chosen.
        if (MailUtilities.isMailEntity(entity)) {
            entityCriteria = MailUtilities.getAdditionalEntityCriteria(entity, true);
        } else {
            entityCriteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entity.getName(), QueryConstants.EQUAL);
        }
        if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            if(sdpBridge.isZiaBotActionButtonEntity(entity)) {
                entityCriteria =  sdpBridge.getAdditionalEntityCriteria(entity,true);
            }
        }

        searchCriteria = SDPAPIUtil.mergeCriteria(searchCriteria, entityCriteria);
        Criteria scopeCriteria = getHistoryScopeCriteria(null);
        searchCriteria = SDPAPIUtil.mergeCriteria(searchCriteria, scopeCriteria);

        sql.setCriteria(searchCriteria);

        List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql, false);
        JSONArray list = new JSONArray();
        for (int i = 0; i < resultObj.size(); i++) {
            // Each owner id becomes a user object; the sort below expects each object to carry a
            // string "name".
            long userId = (Long) resultObj.get(i)[0];
            list.put(getUserObject(null, Long.valueOf(userId)));
        }

        list = sortObjects(list, "name");

        // A new ListInfo is returned instead of the request's, and the count is the full list
        // length.
        ListResponse response = new ListResponse("performed_by", list, new ListInfo(), new EntityMessages(), list.length(), false);
        return new APIResult(response);
    }

    /**
     * Hook for sorting support; the default does nothing.
     */
    protected void handleSortField(ListInfo input, DataObject dobj) throws Exception {}
}
