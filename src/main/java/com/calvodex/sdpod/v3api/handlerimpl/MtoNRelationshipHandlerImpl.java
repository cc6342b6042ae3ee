/*
 * Serves API requests on a many-to-many relationship table: adding, editing and removing link
 * rows, listing them with search, paging and counts, and answering allowed-values and metainfo
 * requests. add, edit and delete treat a single request as a one-element batch and, per item, set
 * the current bean, check authorization, run before-DB listeners, write through ResourcesUtil,
 * then append an event and run after-DB listeners. A failure is caught into that item's own
 * messages, so the loop goes on to the next item. getList builds a query over the relationship
 * table and the partial-field tables of referenced entities, adds search and parent-navigation
 * criteria, and fetches one extra row to tell whether more pages exist. History, response shaping,
 * trash and allowed-values criteria are empty or return fixed defaults here; subclasses may
 * override these protected methods.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.MtoNJSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.MtoNRelationshipHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MtoNRelationshipHandlerImpl extends MtoNRelationshipHandler{

	private static final Logger LOGGER = Logger.getLogger(MtoNRelationshipHandlerImpl.class.getName());
		
	
	public MtoNRelationshipHandlerImpl(ManyToManyRelationship relationship) {
		super(relationship);
	}

	/**
	 * Creates one relationship row per input bean. Bulk requests supply an array; a single
	 * request's bean is wrapped in a one-element array so the same loop serves both.
	 */
	public void add(APIRequest apiRequest) {
		EntityBeanObject[] entityJSONArr = null;
		if(apiRequest.isBulkOperation()) {
			entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
		}
		else {
			entityJSONArr = new EntityBeanObject[] {apiRequest.inputData.getBeanObjectInInput()};
		}
		
		for(EntityBeanObject entityJSON : entityJSONArr) {
			// Set first so that later calls taking only apiRequest, such as convertToDO and the
			// listener events, refer to this iteration's bean.
			apiRequest.inputData.setCurrentBeanObject(entityJSON);
			EntityMessages messages = new EntityMessages();
			try {	
				
				AuthInfo authInfo = new AuthInfo(entity, apiRequest.operation);
				// With no navigation info the request is a top-level call, so there is no
				// referring field or parent to check against.
				authInfo.referringField = (apiRequest.navigationInfo != null) ? apiRequest.navigationInfo.getRefField() : null;
				authInfo.parentInfo = apiRequest.navigationInfo;
				
				if(!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
					// Thrown inside the try, so it is recorded only as this item's failure and the
					// remaining items are still processed.
					throw new SDPAPIException(4002);
				}
				
				// This event carries the item's messages, so before-DB listeners can report into
				// the same messages the response receives.
				EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages);
				EntityListenerUtil.beforeDBEventListeners(evt);
				
				DataObject dobj = convertToDO(apiRequest);
				ResourcesUtil.getInstance().add(dobj);
				// History is appended after the add succeeds and receives the same DataObject that
				// was written.
				appendAssociationHistory(apiRequest, true, dobj);				
				// The event appended to the request is built without messages; a separate event
				// with messages is passed to the after-DB listeners.
				apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, null));
				EntityListenerUtil.afterDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages));
				entityJSON = processEntityJSONForResponse(entityJSON,apiRequest);
				
				apiRequest.er.setData(entityJSON);				
			}
			catch(Exception apiex) {
				messages.addFailure(apiex);
			}
			finally {
				// Runs on success and failure alike, so every item contributes exactly one
				// messages entry.
				apiRequest.er.addMessages(messages);
			}			
		}
		// Runs once after the loop; TRUE marks an association. The default implementation does
		// nothing.
		if(apiRequest.isBulkOperation()) {
			addHistoryForBulkOperation(apiRequest, Boolean.TRUE);
		}
	}
	
	
	/**
	 * Removes the existing relationship row for each input bean, using the same per-item pattern
	 * as add, and returns the shared response wrapped in an APIResult.
	 */
	public APIResult delete(APIRequest apiRequest)  {
		EntityBeanObject[] entityJSONArr = null;
		if(apiRequest.isBulkOperation()) {
			entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
		}
		else {
			entityJSONArr = new EntityBeanObject[] {apiRequest.inputData.getBeanObjectInInput()};
		}
		
		for(EntityBeanObject entityJSON : entityJSONArr) {
			EntityMessages messages = new EntityMessages();
			try {
				apiRequest.inputData.setCurrentBeanObject(entityJSON);
				
				AuthInfo authInfo = new AuthInfo(entity, apiRequest.operation);
				authInfo.referringField = (apiRequest.navigationInfo != null) ? apiRequest.navigationInfo.getRefField() : null;
				authInfo.parentInfo = apiRequest.navigationInfo;
				
				if(!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
					throw new SDPAPIException(4002);
				}
				
				EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages);
				EntityListenerUtil.beforeDBEventListeners(evt);
				
				// Loads the stored link matching the current bean; an empty result means the
				// relationship does not exist and yields failure 4001 for this item.
				DataObject dobj = getRelationshipDO(apiRequest);				
				if(dobj.isEmpty()) {
					throw new SDPAPIException(4001);
				}
				Row row = dobj.getRow(relationship.getTableName());
				// If the DataObject holds no row of the relationship table, the item is only
				// logged; no failure is added, so it is reported without an error.
				if(row!=null) {
					ResourcesUtil.getInstance().delete(row);
					// FALSE marks a dissociation; the DataObject passed still holds the row that
					// was just deleted.
					appendAssociationHistory(apiRequest, false, dobj);
					apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, null));
					EntityListenerUtil.afterDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages));
				}
				else {			
					LOGGER.info("Relationship not available "+entityJSON);
				}
			}
			catch(Exception apiex) {
				messages.addFailure(apiex);
			}
			finally {
				apiRequest.er.addMessages(messages);
			}			
		}
		if(apiRequest.isBulkOperation()) {
			// Bulk history is written after all items, as in add, with FALSE for removal.
			addHistoryForBulkOperation(apiRequest, Boolean.FALSE);
		}
		return new APIResult(apiRequest.er);
	}
	
	/**
	 * Updates existing relationship rows: each link is loaded, changed in memory from the current
	 * bean, then written back. Unlike add and delete, no bulk history call follows the loop.
	 */
	public void edit(APIRequest apiRequest)  {
		EntityBeanObject[] entityJSONArr = null;
		if(apiRequest.isBulkOperation()) {
			entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
		}
		else {
			entityJSONArr = new EntityBeanObject[] {apiRequest.inputData.getBeanObjectInInput()};
		}
		
		for(EntityBeanObject entityJSON : entityJSONArr) {
			EntityMessages messages = new EntityMessages();
			try {			
				apiRequest.inputData.setCurrentBeanObject(entityJSON);
				
				AuthInfo authInfo = new AuthInfo(entity, apiRequest.operation);
				authInfo.referringField = (apiRequest.navigationInfo != null) ? apiRequest.navigationInfo.getRefField() : null;
				authInfo.parentInfo = apiRequest.navigationInfo;
				
				if(!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
					throw new SDPAPIException(4002);
				}
				
				EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages);
				EntityListenerUtil.beforeDBEventListeners(evt);
				
				DataObject dobj = getRelationshipDO(apiRequest);				
				if(dobj.isEmpty()) {
					throw new SDPAPIException(4001);
				}
				
				// Must come after the emptiness check and before update, because update writes
				// whatever this step changed.
				updateDOForEdit(apiRequest, dobj);
				
				// Only for the entity named priority_matrix is history appended, and it runs
				// before update, so the hook sees the edited DataObject before it is written.
				if("priority_matrix".equals(entity.getName()) ) {
					appendAssociationHistory(apiRequest, false, dobj);
				}
				
				ResourcesUtil.getInstance().update(dobj);
				apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, null));
				EntityListenerUtil.afterDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages));
				
				entityJSON = processEntityJSONForResponse(entityJSON,apiRequest);
				apiRequest.er.setData(entityJSON);
			}
			catch(Exception apiex) {
				messages.addFailure(apiex);
			}
			finally {
				apiRequest.er.addMessages(messages);
			}			
		}		
	}
	
	/**
	 * Hook applied after a successful add or edit; here it returns the bean unchanged as the
	 * response data.
	 */
	protected EntityBeanObject processEntityJSONForResponse(EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception {
		return entityJSON;
	}
	
	/**
	 * Gives the key under which the list is returned: the relationship's plural name for a
	 * top-level list, otherwise the referring field's name from the navigation.
	 */
	protected String getPluralName(NavigationInfo navigationInfo) {
		if(navigationInfo == null) {
			return relationship.getPluralName();
		}
		return navigationInfo.getRefField().getName();
	}
	
	/**
	 * When listing under a parent, restricts rows to those whose referring column equals the
	 * parent id. The column is resolved by SDPMetaDataUtil from the parent's identifier table to
	 * the relationship table. If navigation, parent entity or parent id is missing, orig is
	 * returned unchanged.
	 */
	protected Criteria appendCriteriaForNavInfo(ListInfo input, NavigationInfo navInfo, Criteria orig) throws Exception {
		if(navInfo==null) {
			return orig;
		}
		Entity parentEntity = navInfo.getParentEntity();
		Long parentId = navInfo.getParentId();
		if(parentEntity != null && parentId != null) {
			Field parentIdField = EntityFields.getIdentifierField(parentEntity);
			String parentTable = parentIdField.getTableName();
			String colName =  SDPMetaDataUtil.getReferringColumnName(parentTable, relationship.getTableName(), parentEntity);
			Column col = Column.getColumn(relationship.getTableName(), colName);
			Criteria crit = new Criteria(col, parentId, QueryConstants.EQUAL);
			orig = orig == null ? crit : orig.and(crit);
		}
		return orig;
	}
	
	/**
	 * Builds and runs the list query. Authorization, select columns, search and navigation
	 * criteria and paging are applied in turn. Any failure produces an empty list carrying the
	 * error, so a ListResponse is always returned.
	 */
	public ListResponse getList(ListInfo input, APIRequest apiRequest) {
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		ListResponse response = null;
		EntityMessages messages = new EntityMessages();
		try {
			AuthInfo authInfo = new AuthInfo(entity, apiRequest.operation);
			authInfo.referringField = (apiRequest.navigationInfo != null) ? apiRequest.navigationInfo.getRefField() : null;
			authInfo.parentInfo = apiRequest.navigationInfo;
			authInfo.isGetList = true;
			if(!isAuthorized(authInfo, null, null, apiRequest)) {
				throw new SDPAPIException(4002);
			}
			
			SelectQuery query = getSelectQuery();
			
			handleSortField(input,query);
			addSelectColumns(query, input);
			
			Criteria crit = getSearchCriteria(input, navigationInfo, query);			
			crit = appendCriteriaForNavInfo(input, navigationInfo, crit);
		
			// Keeps any criteria already present on the base query and ANDs the search and
			// navigation criteria onto it.
			Criteria origCrit = query.getCriteria();
			if(origCrit != null) {
				origCrit = origCrit.and(crit);
			}else {
				origCrit  = crit;
			}
			
			query.setCriteria(origCrit);
			// Requests one row beyond the page size, so whether a further page exists can be seen
			// without a second query.
			Range range = getRange(input, true);
			query.setRange(range);
			
			JSONArray array = convertToJSONArray(apiRequest, query, relationship, input);
			
			int limit = range.getNumberOfObjects();
			int listLength = array.length();
			boolean hasMoreRows = false;
			// Example: rowCount 10 gives limit 11; if 11 rows come back, the eleventh is dropped,
			// listLength becomes 10 and hasMoreRows is true; if 7 come back, all 7 are kept and
			// hasMoreRows stays false.
			if (listLength == limit) {
				hasMoreRows = true;
				array.remove(listLength - 1);
				listLength --;
			}
			response = new ListResponse(getPluralName(navigationInfo), array, input, messages, listLength, hasMoreRows);
			
			// Must run after convertToJSONArray, because getTotalCount strips the select columns,
			// sort columns and range from this same query.
			if (input.getTotalCount()) {
				long total = getTotalCount(query);
				response.setTotalCount(total);
			}
			
		} catch (Exception ex) {
			response = new ListResponse(getPluralName(navigationInfo), new JSONArray(), input, messages, 0,false);
			messages.addFailure(ex);
		}
		return response;	
	}
	
	/**
	 * Converts paging input into a Range. Example: startIndex 21 and rowCount 10 with oneExtraRow
	 * give Range(21, 11).
	 */
	protected Range getRange(final ListInfo input, boolean oneExtraRow) {
		final int from = input.getStartIndex();
		int limit = input.getRowCount();
		if (oneExtraRow) {
			limit ++;
		}
		return new Range(from, limit);
	}

	/**
	 * Every key of the reference-entity search JSON is taken as a field name of refEntity and
	 * matched with a CONTAINS criterion on that field's column; the criteria are ANDed. An object
	 * with no keys yields null.
	 */
	protected Criteria getSearchCriteriaForRefEntity(Entity refEntity, ListInfo.SearchInput searchInput) throws Exception {
		JSONObject refEntityJson = searchInput.getRefEntitySearch();
		Criteria crit = null;
		Iterator keys = refEntityJson.keys();
		while(keys.hasNext()) {
			Criteria tmpcrit = null;
			String refEntityFieldName = (String) keys.next();
			String value = refEntityJson.optString(refEntityFieldName);
			Field field = EntityFields.getFieldByName(refEntity, refEntityFieldName);
			Column col = Column.getColumn(field.getTableName(), field.getColumnName());
			tmpcrit = new Criteria(col, value, QueryConstants.CONTAINS, false);
			
			if(crit == null){
				crit = tmpcrit;
			}else{
				crit = crit.and(tmpcrit);
			}
		}
		
		return crit;
	}
	
	/**
	 * String-typed columns get a CONTAINS match and all others an exact EQUAL match, so searching
	 * "net" finds "network" only on string fields.
	 */
	protected Criteria getCriteria(Field field, Column col, Object val){
		if(field.isStringInDB()) {
			return new Criteria(col, val, QueryConstants.CONTAINS, false);
		}
		return new Criteria(col, val, QueryConstants.EQUAL);
		
	}
	
	/**
	 * ANDs one criterion per search input. A field that references an entity and comes with a
	 * nested search object is matched on the referenced entity's fields; every other input is
	 * matched by value through getCriteria. Returns null when there are no search inputs.
	 */
	protected Criteria getSearchCriteria(ListInfo input, NavigationInfo navInfo, SelectQuery sq) throws Exception{
		Criteria toRet = null;
		List<ListInfo.SearchInput> searchInputs = input.getSearchInput();
		if(searchInputs != null){
			for (ListInfo.SearchInput searchInput : searchInputs) {
				String fieldName = searchInput.getFieldName();
				Field field = EntityFields.getFieldByName(relationship, fieldName);
				Entity refEntity = field.getRefEntity();
				
				if((searchInput.getRefEntitySearch()) != null && (refEntity != null)){					
					JSONObject refEntityJson = searchInput.getRefEntitySearch();
					if(refEntityJson != null && refEntityJson != JSONObject.NULL){
						Criteria crit = getSearchCriteriaForRefEntity(refEntity, searchInput);
						toRet = (toRet == null) ? crit : toRet.and(crit);
					}else{
						String colNameInRelTable = field.getColumnName();
						Criteria crit = null;
						if(colNameInRelTable != null){
							crit = new Criteria(Column.getColumn(relationship.getTableName(),colNameInRelTable), null, QueryConstants.EQUAL);
						}
						else{
							Column column = Column.getColumn(field.getTableName(), field.getColumnName());
						    crit = new Criteria(column, null, QueryConstants.EQUAL);
						}
						toRet = (toRet == null) ? crit : toRet.and(crit);					
					}							
				}
				else{
					String fieldValue = searchInput.getFieldValue();
					Column scol = Column.getColumn(field.getTableName(), field.getColumnName());
					Criteria sc = getCriteria(field, scol, fieldValue);
							
					toRet = (toRet == null)?sc:toRet.and(sc);
				}
			}
		}
		
		return toRet;
	}
	
	/**
	 * Builds select-column aliases in the form prefix#field; for example ("requester", "name")
	 * gives "requester#name".
	 */
	private String getColumnAliasName(String refEntity, String fieldName) {
		return refEntity+"#"+fieldName;
	}
	
	/**
	 * Adds every partial field of the referenced entity, each aliased under the referring field's
	 * name, so two fields that point to the same entity still get distinct aliases.
	 */
	protected void appendRefEntityPartialFields(SelectQuery query, Entity refEntity, String refFieldName) throws Exception {
		List<Field> fields = EntityFields.getPartialFields(refEntity);
		for(Field field: fields) {
			Column col = new Column(field.getTableName(), field.getColumnName(), getColumnAliasName(refFieldName, field.getName()));
			query.addSelectColumn(col);
		}
	}
	
	/**
	 * Dummy fields are skipped; reference fields expand to the partial fields of their entity, and
	 * plain fields are selected under their own field name.
	 */
	protected void addSelectColumns(SelectQuery query, final ListInfo info) throws Exception {
		List<Field> fields = EntityFields.getFields(relationship);
		if(fields != null) {
			for(Field field : fields) {
				if(field.isDummyColumn()) {continue;}
				if(field.getRefEntity() != null) {
					appendRefEntityPartialFields(query, field.getRefEntity(), field.getName());
				}
				else {
					query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), field.getName()));
				}
			}
		}
	}
	
	
	/**
	 * Collects the relationship table first, then the partial-field tables of each referenced
	 * entity, and builds a query over them with no select columns; addSelectColumns fills those in
	 * later.
	 */
	protected SelectQuery getSelectQuery() throws Exception{
		String tableName = relationship.getTableName();
		
		List<String> tablesList = new ArrayList<>();
		tablesList.add(tableName);
		
		List<Field> fields = EntityFields.getRefEntityFields(relationship);
		if(fields != null) {
			for(Field field : fields) {
				tablesList.addAll(APIFrameworkUtil.getPartialFieldTables(field.getRefEntity()));
			}
		}
		
		return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tablesList);
	}
	
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception{
		return MtoNJSONDOConverter.convertToDO(apiRequest);
	}
	
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		MtoNJSONDOConverter.updateDOForEdit(apiRequest, dobj);
	}
	
	/**
	 * Hook for history after a whole bulk add or delete; empty by default.
	 */
	protected  void addHistoryForBulkOperation(APIRequest apiRequest, Boolean isAssociation) {
	
	}
		
	/**
	 * Hook for per-item association history, called by add, delete and edit; empty by default.
	 */
	protected  void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO) throws Exception {

	}


	public JSONArray convertToJSONArray(APIRequest apiRequest,
			SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception 
	{
		return MtoNJSONDOConverter.convertToJSONArray(apiRequest, query, relationship,listInfo);
	}
	
	public DataObject getRelationshipDO(APIRequest apiRequest)
			throws Exception {
		return MtoNJSONDOConverter.getRelationshipDO(apiRequest);
		
	}

	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		return getSelectQuery();
	}
	
	/**
	 * Returning null adds no extra restriction to the allowed values.
	 */
	public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON,  Long currentValueInDB, APIRequest apiRequest) throws Exception {
		return null;
	}
	
	/**
	 * For each field of the entity that references another entity and allows it, asks that
	 * entity's handler for allowed values and adds them to the response under the field's name and
	 * group.
	 */
	protected void fillAllowedValues(InputData inputData, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws Exception {
		Long id = inputData.getEntityId();
		List<Field> fields = EntityFields.getFieldsToFillAllowedValues(entity);
		for(Field field : fields) {
			if(field.getRefEntity() != null && field.canFillAllowedValues()) {
				AllowedValues allowedValues = fillAllowedValueForField(inputData, id, entity, field, er, thisEntityJSON);
				er.addAllowedValues(field.getName(), allowedValues, field.getGroup());
			}
		}
	}
	
	/**
	 * Passes the id of the value currently held in the bean, if any; optLong returns 0 when the
	 * nested object has no "id".
	 */
	protected AllowedValues fillAllowedValueForField(InputData inputData, Long id, Entity entity, Field field, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException {
		EntityHandler handler = (EntityHandler)field.getRefEntity().getHandlerInstance();
		AllowedValues allowedValues = null;
		if(thisEntityJSON != null) {
			JSONObject refEntityJSON = thisEntityJSON.optJSONObject(field);
			Long refEntityId = null;
			if(refEntityJSON != null) {
				refEntityId = refEntityJSON.optLong("id");						
			}
			allowedValues = handler.getAllowedValues(entity, field, id, null, refEntityId, inputData.listInfoObj);
		}
		else {
			allowedValues = handler.getAllowedValues(entity, field, id, null, null, inputData.listInfoObj);
		}
		return allowedValues;
	}
	
	/**
	 * Called with a null bean, so every field is filled without a current referenced id.
	 */
	protected APIResult fillAllowedValuesForFields(InputData inputData, EntityOrRelationshipResponse er) throws Exception {
		fillAllowedValues(inputData, er, null);
		return new APIResult(er);
	}
	
	public JSONObject get(APIRequest apiRequest) throws Exception {
		return null;
	}

	public APIResult getEntity(Long id, APIRequest apiRequest)
	{
		return null;
	}

	public JSONObject get(Long id) throws Exception {
		return null;
	}
	
	/**
	 * Two GET convenience operations are answered here; everything else goes to the parent
	 * handler.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		EntityOperation operation = apiRequest.operation;
		InputData inputdata = apiRequest.inputData;
		String operationName = apiRequest.convenienceOperationName;
		if("allowed_values_for_fields".equals(operationName) && (operation == EntityOperation.GET)) {
			return fillAllowedValuesForFields(inputdata, apiRequest.er);
		}		
		if("metainfo".equals(operationName) && (operation == EntityOperation.GET)) {
			// metainfo is authorized as a custom operation. Its ETag is computed from the metainfo
			// JSON, the entity name, the operation name and all tables of the udf_field entity.
			AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, operation, apiRequest.navigationInfo, operationName, false);
			if(!isAuthorized(authInfo, null, null,apiRequest)) {
				throw new SDPAPIException(4002);
			}
			EntityOrRelationshipResponse res = new EntityOrRelationshipResponse("metainfo");
			res.setData(getMetaInfoFor(apiRequest));
			res.setETag(ETagStore.getETag((JSONObject)res.getData(), entity.getName(), null, operationName, Entity.getByName("udf_field").getAllTables()));
			return new APIResult(res);
		}		
		return super.handleOperation(apiRequest);
	}
	
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		return null;
	}

	/**
	 * Relationships here have no trash: nothing is trashable, no instance counts as trashed, and
	 * the trash operations do nothing.
	 */
	protected boolean isTrashable() {
		return false;
	}
	
	protected boolean isTrashedInstance(EntityBeanObject ebo) {
		return false;
	}
	
	protected void moveToTrash(APIRequest request) {
		
	}
	
	protected void restoreFromTrash(APIRequest request) {
		
	}
	
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
		return null;
	}
	
	/**
	 * Counts all rows matching the query's criteria by counting the column of the entity's first
	 * non-dummy field. It changes the given query in place, removing its select columns, sort
	 * columns and range, so the query cannot be reused for the list afterwards.
	 */
	protected long getTotalCount(SelectQuery sq) throws SDPAPIException {
		
		Field countField = null;
		List<Field> fields = EntityFields.getFields(entity);
		for (Field field : fields) {
			if (!field.isDummyColumn()) {
				countField = field;
				break;
			}
		}
		
		// Without a countable field there is nothing to count, so error 4004 is raised; database
		// failures below raise the same code after logging.
		if (countField == null) {
			throw new SDPAPIException(4004);
		}
			
		List<Column> selectColumns = sq.getSelectColumns();
		for (Column column : selectColumns) {
			sq.removeSelectColumn(column);
		}
		
		List<SortColumn> sortCols = sq.getSortColumns();
		for (Iterator iterator = sortCols.iterator(); iterator.hasNext();) {
			SortColumn sortCol = (SortColumn) iterator.next();
			sq.removeSortColumn(sortCol);
		}
		
		try {
			sq.addSelectColumn(Column.getColumn(countField.getTableName(), countField.getColumnName()).count());
			// Clearing the range makes the count cover every matching row, not just the current
			// page.
			sq.setRange(null);
			return DButilities.getInstance().executeAndGetCountFromDB(sq, 1);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * The relationship API is allowed only when every referenced entity passes the license check;
	 * the first disabled one returns false, and a relationship with no reference fields is
	 * allowed.
	 */
	public boolean isApiAllowedForCurrentLicense(APIRequest request) {
		
		List<Field> fields = EntityFields.getRefEntityFields(relationship);
		for(Field refField : fields) {
			boolean enabled = SDPAPIUtil.validateLicenseForEntity(refField.getRefEntityName());
			if(!enabled) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the base criteria unchanged, adding no restriction for referring entities.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(
			Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

}
