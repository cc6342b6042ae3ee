/*
 * Maps an entity's JSON records onto its tables. A record is the row of the identifier table plus
 * the rows of the other tables joined to it by foreign key; toBean reads these rows and applyInput
 * writes them. handleAPICall makes the request current in APIContext, then handleSingle or
 * handleBulk checks authorization and dispatches the call. Reads build a SelectQuery, merge in the
 * entity scope and the scoping hooks, sort, and page in memory. Writes run listeners before and
 * after, and add the history rows to the record's own DataObject, inside one transaction.
 * References and search paths reach other entities through those entities' own handlers.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.imports.ImportUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Part;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves an entity's API calls over its tables: get, list (list_info), add, update and delete
 * (also in bulk), the custom operations history and allowed_values, and history rows in the
 * entity's history tables. Subclasses change the behaviour through the protected hooks.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());
	/**
	 * A condition's position in this array is the comparator that comparator() returns, so the
	 * order here decides which comparison each condition names; "=" is handled separately.
	 */
	private static final String[] CONDITIONS = {"is", "is not", "like", "not like", "greater or equal", "greater than", "lesser or equal",
			"lesser than", "in", "not in", "starts with", "ends with", "contains", "not contains"};

	/** History search: API field → column of the history table. */
	protected final Map<String, String> historyColumns = new HashMap<>();
	/** History search: API field → column of the history diff table. */
	protected final Map<String, String> historyDiffColumns = new HashMap<>();
	/** The field that names a record ("name", else "title"), or null. */
	protected Field nameField;

	public DefaultEntityHandler(Entity entity) {
		super(entity);
		// Looked up once, here. For an entity with neither name nor title, nameField is null, so
		// sorting falls back to no sort column and allowed-value lookups by name are not possible.
		nameField = entity.getFieldByName("name") != null ? entity.getFieldByName("name") : entity.getFieldByName("title");
		// The history search knows only these API names; getHistoryFilterCriteria rejects any
		// other name with 4001.
		historyColumns.put("id", "HISTORYID");
		historyColumns.put("operation", "OPERATION");
		historyColumns.put("performed_by", "OPERATIONOWNERID");
		historyColumns.put("time", "OPERATIONTIME");
		historyDiffColumns.put("field", "COLUMNNAME");
	}

	// ---------------------------------------------------------------- dispatch

	@Override
	public void handleAPICall(APIRequest apiRequest) throws Exception {
		// The previous request is put back in finally, so a call served within another call leaves
		// the outer request current.
		APIRequest previous = APIContext.setAPIRequest(apiRequest);
		try {
			// A bulk call that names a custom operation goes the single way, so the operation runs
			// once for the whole call.
			if (apiRequest.isBulkOperation && apiRequest.convenienceOperationName == null) {
				apiRequest.result = handleBulk(apiRequest);
			} else {
				apiRequest.result = handleSingle(apiRequest);
			}
			apiRequest.er = apiRequest.result.er;
		} finally {
			APIContext.setAPIRequest(previous);
		}
	}

	private APIResult handleSingle(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		// A GET without an id is a list; with an id, it asks for one record.
		boolean isList = apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null;
		// The hook runs before the auth info is derived, so the roles are chosen for the path the
		// subclass returns.
		apiRequest.navigationInfo = modifyNavigationInfo(apiRequest.entityId, apiRequest.navigationInfo);
		apiRequest.authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, operationName, isList);
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		// Only without a path: under a nested path, the path's own field gives the allowed values.
		if ("allowed_values".equals(operationName) && navigationInfo == null) {
			// The allowed values are the records that the field asked for leads to from this entity.
			Field field = entity.getFieldByName(apiRequest.inputData.getInputJSON().optString("field", null));
			if (field == null) {
				throw new SDPAPIException(4001, "field");
			}
			// This navigation reaches only apiRequest. The local navigationInfo keeps the path's
			// own parent for the relationship check below, which is skipped when there was no
			// path.
			apiRequest.navigationInfo = new NavigationInfo(entity, apiRequest.entityId, field);
		}
		// The check sees the stored record of a call on one record, and the input record of an add.
		EntityBeanObject bean = apiRequest.operation == EntityOperation.ADD ? apiRequest.inputData.getBeanObjectInInput() : null;
		// A custom operation on a record reads nothing here and is checked with a null bean.
		if (apiRequest.entityId != null && operationName == null) {
			// Reading the record here also makes a missing or scoped-out id fail with 4007, before
			// the roles check runs.
			bean = get(apiRequest.entityId);
			apiRequest.authInfo.oldBean = bean;
		}
		if (!isAuthorized(apiRequest.authInfo, entity.getRoles(apiRequest.operation.getName()), bean, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		// A record reached under a parent, e.g. /parents/1/children/5, must refer to parent 1,
		// else the call fails with 4007.
		if (navigationInfo != null && apiRequest.entityId != null) {
			validateRelationship(navigationInfo.getParentEntity(), navigationInfo.getParentId(), navigationInfo.getRefField(), new Long[] {apiRequest.entityId},
					navigationInfo);
		}
		if ("history".equals(operationName)) {
			return getHistory(apiRequest);
		}
		if ("allowed_values".equals(operationName)) {
			return getAllowedValuesOfField(apiRequest);
		}
		if ("metainfo".equals(operationName)) {
			EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("metainfo");
			response.setData(APIFrameworkUtil.getMetaInfo(entity));
			return new APIResult(response);
		}
		if (operationName != null) {
			return handleOperation(apiRequest);
		}
		switch (apiRequest.operation) {
			case GET:
				// A single GET answers with the record already read for the authorization check,
				// so the record is read only once.
				return isList ? list(apiRequest) : recordResponse(bean, null);
			case ADD:
				add(apiRequest);
				return new APIResult(apiRequest.er);
			default:
				Long id = apiRequest.entityId;
				// Set so that handleError can name this record if it fails.
				apiRequest.inputData.setCurrentEntityID(id);
				try {
					if (apiRequest.operation == EntityOperation.UPDATE) {
						apiRequest.er.setData(edit(apiRequest, id));
					} else {
						delete(apiRequest, id);
					}
				} catch (Exception e) {
					// A failure is recorded in the response instead of being thrown, so the call
					// still returns its result.
					handleError(apiRequest, asAPIException(e));
				}
				return new APIResult(apiRequest.er);
		}
	}

	/**
	 * Adds, updates or deletes each record of a bulk call, between the listeners' bulk initiation
	 * and completion events; a failure is recorded for its record and the others go on.
	 */
	private APIResult handleBulk(APIRequest apiRequest) throws Exception {
		// The roles check runs once for the whole call, with no record, before any record is
		// touched.
		apiRequest.authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, null, false);
		if (!isAuthorized(apiRequest.authInfo, entity.getRoles(apiRequest.operation.getName()), null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		apiRequest.er = new EntityOrRelationshipResponse(entity.getPluralName());
		// Listeners hear of the bulk call before the first record and after the last. The
		// completion event fires even when some records fail, because those failures are recorded,
		// not thrown.
		EntityListenerUtil.bulkInitiationEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, null, null, null, null));
		if (apiRequest.operation == EntityOperation.ADD) {
			add(apiRequest);
		} else {
			editOrDeleteEach(apiRequest);
		}
		EntityListenerUtil.bulkCompletionEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, null, null, null, null));
		return new APIResult(apiRequest.er);
	}

	private void editOrDeleteEach(APIRequest apiRequest) {
		JSONArray records = new JSONArray();
		for (Long id : apiRequest.inputData.getEntityIDs()) {
			// The current id tags this record's success or failure message with its id.
			apiRequest.inputData.setCurrentEntityID(id);
			try {
				if (apiRequest.operation == EntityOperation.DELETE) {
					delete(apiRequest, id);
				} else {
					records.put(edit(apiRequest, id));
				}
				EntityMessages success = new EntityMessages();
				// Every record that succeeds gets its own message 2000 carrying its id.
				success.addMessageObject(MessageType.SUCCESS, 2000, new JSONObject().put("id", id));
				apiRequest.er.addMessages(success);
			} catch (Exception e) {
				handleError(apiRequest, asAPIException(e));
			}
		}
		// The edited records become the data; a bulk delete collects none, so its data is set to
		// null.
		apiRequest.er.setData(records.length() > 0 ? records : null);
	}

	private static SDPAPIException asAPIException(Exception e) {
		if (e instanceof SDPAPIException) {
			return (SDPAPIException) e;
		}
		// Any other exception is logged with its stack trace and answered as 4004 carrying its
		// message.
		LOGGER.log(Level.SEVERE, e.getMessage(), e);
		return new SDPAPIException(4004, e.getMessage());
	}

	/** Records the failure of the request's current record in its response. */
	protected void handleError(APIRequest apiRequest, SDPAPIException exception) {
		EntityMessages messages = new EntityMessages();
		messages.addFailure(exception);
		Long id = apiRequest.inputData.getCurrentEntityID();
		// Only a bulk call names the record, and only on the first message of the failure.
		if (apiRequest.isBulkOperation() && id != null) {
			messages.getMessages().getJSONObject(0).put("id", id);
		}
		apiRequest.er.addMessages(messages);
	}

	/** The records of a nested path must belong to its parent record: each refers to it, else 4007. */
	public void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception {
		// Every field that refers to the parent's entity is checked, and each child is read in
		// full once for each such field. An entity with no such field passes every child.
		for (Field field : entity.getFields()) {
			if (field.getRefEntity() == parentEntity) {
				for (Long childId : childEntityIds) {
					Object parent = get(childId).opt(field.getName());
					// optLong gives 0 when the reference has no id, so a reference without an id
					// also fails.
					if (!(parent instanceof JSONObject) || ((JSONObject) parent).optLong("id") != parentEntityId) {
						throw new SDPAPIException(4007, entity.getIdentifierField().getName());
					}
				}
			}
		}
	}

	/** Hook: the entity a record of this entity refers to, beyond its fields' references; none. */
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		return null;
	}

	/** Hook: the parent of a nested path as the operation on the record should see it. */
	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo navigationInfo) throws Exception {
		return navigationInfo;
	}

	protected APIResult recordResponse(Object data, EntityMessages messages) {
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(entity.getName());
		response.setData(data);
		if (messages != null) {
			response.addMessages(messages);
		}
		return new APIResult(response);
	}

	/**
	 * A custom operation of the entity: _upload keeps the files of a multipart request for a later
	 * import (their ids and names, as "files"), import imports one (ImportUtil.handleImport, its
	 * status as "import"), export answers with a file of the records; the base knows no other (4007).
	 */
	@SuppressWarnings("unchecked")
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		Object files = apiRequest.getTransientValue("files");
		// _upload needs the files that the multipart request left as a transient value; without
		// them, it falls through to 4007 like an unknown operation.
		if ("_upload".equals(apiRequest.convenienceOperationName) && files != null) {
			return operationResponse("files", AttachmentAPIUtil.getInstance().addTempAttachments((Collection<Part>) files, entity.getPluralName(), apiRequest.userId));
		}
		if ("import".equals(apiRequest.convenienceOperationName)) {
			return operationResponse("import", ImportUtil.getInstance().handleImport(apiRequest));
		}
		if ("export".equals(apiRequest.convenienceOperationName)) {
			return export(apiRequest);
		}
		throw new SDPAPIException(4007, apiRequest.convenienceOperationName);
	}

	private static APIResult operationResponse(String name, Object data) {
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(name);
		response.setData(data);
		return new APIResult(response);
	}

	/**
	 * {"export": {"title", "no_header"}}: all the records a list gives, as an xls file named by the
	 * title; a row a record, a column each of the list's required fields (else of all fields), under
	 * a header row of the field names unless no_header.
	 */
	private APIResult export(APIRequest apiRequest) throws Exception {
		// The export object is required in the input; getJSONObject fails when the input has none.
		JSONObject settings = apiRequest.inputData.getInputJSON().getJSONObject("export");
		ListInfo listInfo = new ListInfo(1, Integer.MAX_VALUE - 1);
		apiRequest.inputData.listInfoObj = listInfo;
		JSONArray records = ((ListResponse) list(apiRequest).er).getList();
		// When this ListInfo gives no required fields, every field of the entity becomes a column,
		// in the entity's field order, dummy columns included.
		List<String> fields = listInfo.getRequiredFields();
		if (fields == null) {
			fields = new ArrayList<>();
			for (Field field : entity.getFields()) {
				fields.add(field.getName());
			}
		}
		try (HSSFWorkbook workbook = new HSSFWorkbook(); ByteArrayOutputStream file = new ByteArrayOutputStream()) {
			HSSFSheet sheet = workbook.createSheet(entity.getPluralName());
			if (!settings.optBoolean("no_header")) {
				HSSFRow header = sheet.createRow(0);
				for (int i = 0; i < fields.size(); i++) {
					header.createCell(i).setCellValue(fields.get(i));
				}
			}
			for (Object record : records) {
				// The next row index is the number of rows made so far: with a header, the first
				// record goes to row 1; without one, it goes to row 0.
				HSSFRow row = sheet.createRow(sheet.getPhysicalNumberOfRows());
				for (int i = 0; i < fields.size(); i++) {
					Object value = ((JSONObject) record).opt(fields.get(i));
					// Numbers become numeric cells, a referred record shows its name, and null
					// leaves the cell empty.
					if (value instanceof Number) {
						row.createCell(i).setCellValue(((Number) value).doubleValue());
					} else if (value != null && value != JSONObject.NULL) {
						row.createCell(i).setCellValue(value instanceof JSONObject ? ((JSONObject) value).optString("name") : value.toString());
					}
				}
			}
			workbook.write(file);
			APIResult result = new APIResult(new EntityOrRelationshipResponse(entity.getName()));
			// E.g. the title Open items gives Open items.xls; without a title, the plural name is
			// used.
			result.fileName = settings.optString("title", entity.getPluralName()) + ".xls";
			result.fileContent = file.toByteArray();
			return result;
		}
	}

	/**
	 * Lets the writes be passed as a lambda that may throw checked exceptions, which a Runnable
	 * cannot do.
	 */
	private interface Work {
		void run() throws Exception;
	}

	/** Runs the writes in one transaction, unless the request runs inside one already. */
	private static void inTransaction(APIRequest apiRequest, Work work) throws Exception {
		TransactionManager manager = DataAccess.getTransactionManager();
		// Without beginNewTxn, or inside a transaction that is already active, the work runs
		// directly and the surrounding transaction decides commit or rollback.
		if (!apiRequest.beginNewTxn || manager.getStatus() == Status.STATUS_ACTIVE) {
			work.run();
			return;
		}
		manager.begin();
		try {
			work.run();
			manager.commit();
		} catch (Exception e) {
			// The transaction is rolled back and the exception rethrown, so the history rows and
			// the record are stored together or not at all.
			manager.rollback();
			throw e;
		}
	}

	// ---------------------------------------------------------------- reads

	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		// Gives a query over all the entity's tables, with no columns yet; callers add the columns
		// they read.
		return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity.getAllTables());
	}

	private SelectQuery getSelectQueryWithAllColumns() throws Exception {
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		for (String table : entity.getAllTables()) {
			// Every column of every table is selected, so toBean finds any field's value.
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		return query;
	}

	public Column getColumn(Field field) {
		return Column.getColumn(field.getTableName(), field.getColumnName());
	}

	/** The query of one record's rows in the entity's tables. */
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery query = getSelectQueryWithAllColumns();
		query.setCriteria(new Criteria(getColumn(entity.getIdentifierField()), id, QueryConstants.EQUAL));
		// The scope hook runs after the id criteria are set, so a record outside the scope reads
		// as absent.
		applyEntityScope(query);
		return query;
	}

	/** The record's rows in the entity's tables; 4007 when there is no such record. */
	public DataObject getEntityDO(Long id) throws Exception {
		Field identifier = entity.getIdentifierField();
		DataObject dataObject = DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(id));
		// No identifier row means there is no such record, or the scope hides it; either case
		// gives 4007 naming the identifier.
		if (!dataObject.containsTable(identifier.getTableName())) {
			throw new SDPAPIException(4007, identifier.getName());
		}
		return dataObject;
	}

	/** The full record. */
	public EntityBeanObject get(Long id) throws Exception {
		return convertToJSON(APIContext.getAPIRequest(), getEntityDO(id));
	}

	/** The record of the DataObject's first identifier row. */
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Only the first identifier row is used; any other identifier rows in the DataObject are
		// ignored.
		return toBean(dobj, dobj.getFirstRow(entity.getIdentifierField().getTableName()), null, null);
	}

	/** The record of the identifier row, with the fields named (all when null) read from its rows in the DataObject. */
	private EntityBeanObject toBean(DataObject dataObject, Row identifierRow, String[] fieldNames, ListInfo listInfo) throws Exception {
		return toBean(dataObject, identifierRow, fieldNames, listInfo, new HashMap<>());
	}

	/** As above, with the additional fields of each UDF holder read once into dynamicFields for all the records of a list. */
	private EntityBeanObject toBean(DataObject dataObject, Row identifierRow, String[] fieldNames, ListInfo listInfo,
			Map<Field, Map<String, Field>> dynamicFields) throws Exception {
		EntityBeanObject bean = entity.getNewBeanObject();
		List<Field> fields = new ArrayList<>();
		// Named fields are resolved through EntityFields.getFieldByName, so the caller chooses
		// which fields the record gets, e.g. only the partial fields.
		if (fieldNames == null) {
			fields.addAll(entity.getFields());
		} else {
			for (String fieldName : fieldNames) {
				fields.add(EntityFields.getFieldByName(entity, fieldName));
			}
		}
		for (Field field : fields) {
			if (field.isUDFFieldHolder()) {
				JSONObject values = new JSONObject();
				Map<String, Field> udfFields = dynamicFields.get(field);
				if (udfFields == null) {
					udfFields = UDFValueHandler.getDynamicFields(field);
					dynamicFields.put(field, udfFields);
				}
				for (Field udfField : udfFields.values()) {
					Object value = valueInRows(dataObject, identifierRow, udfField);
					// JSON null keeps every additional field in the holder's object, whether it is
					// set or not.
					values.put(udfField.getName(), value == null ? JSONObject.NULL : value);
				}
				entity.getTransformer().putInJSONObject(bean, field, values, listInfo);
			} else if (!field.isDummyColumn()) {
				entity.getTransformer().putInJSONObject(bean, field, valueInRows(dataObject, identifierRow, field), listInfo);
			}
		}
		return bean;
	}

	private Object valueInRows(DataObject dataObject, Row identifierRow, Field field) throws Exception {
		String identifierTable = entity.getIdentifierField().getTableName();
		// A field in the identifier table is read from the identifier row; table names are
		// compared ignoring case.
		if (field.getTableName().equalsIgnoreCase(identifierTable)) {
			return identifierRow.get(field.getColumnName());
		}
		// Otherwise the value comes from the child row whose first foreign key column holds the
		// identifier row's referenced value. E.g. a child row whose foreign key holds 42 belongs
		// to the record whose key is 42.
		ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(field.getTableName(), identifierTable);
		Criteria criteria = new Criteria(Column.getColumn(field.getTableName(), fk.getFkColumns().get(0)),
				identifierRow.get(fk.getFkRefColumns().get(0)), QueryConstants.EQUAL);
		return dataObject.getValue(field.getTableName(), field.getColumnName(), criteria);
	}

	/** A page of records as list_info asks: search, sort, start index, row count and total count. */
	protected APIResult list(APIRequest apiRequest) throws Exception {
		ListInfo listInfo = apiRequest.inputData.getListInfo();
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		addSelectColumnsToSelectQuery(query, listInfo);
		// Search comes first. The parent path is then merged in for each field that refers to the
		// parent's entity, so /parents/1/children lists only the children of parent 1.
		Criteria criteria = getSearchCriteria(listInfo, query);
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		if (navigationInfo != null) {
			for (Field field : entity.getFields()) {
				if (field.getRefEntity() == navigationInfo.getParentEntity() && !field.isDummyColumn()) {
					criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(getColumn(field), navigationInfo.getParentId(), QueryConstants.EQUAL));
				}
			}
		}
		// Set before the scope hooks, which merge their criteria into query.getCriteria(); setting
		// it afterwards would drop theirs.
		query.setCriteria(criteria);
		applyEntityScope(query);
		applyScopingRulesForSelectQuery(query, apiRequest);
		handleSortField(listInfo, query);
		// All matching rows are read and then paged in memory; the response's count is the size of
		// the page.
		JSONArray list = page(query, listInfo, null);
		// ListResponse gets the list_info whose has_more_rows, and total count when asked, page
		// has just set.
		return new APIResult(new ListResponse(entity.getPluralName(), list, listInfo, null, list.length(), false));
	}

	/** The columns a list reads: all of the entity's tables. */
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		for (String table : entity.getAllTables()) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
	}

	/** The records of the query for the list_info's page. */
	private JSONArray page(SelectQuery query, ListInfo listInfo, String[] fieldNames) throws Exception {
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		Map<Field, Map<String, Field>> dynamicFields = new HashMap<>();
		// The transformer hook sees each record after its fields are in, along with the current
		// navigation from APIContext.
		return page(dataObject.getRows(entity.getIdentifierField().getTableName()), listInfo, row -> {
			EntityBeanObject bean = toBean(dataObject, row, fieldNames, listInfo, dynamicFields);
			entity.getTransformer().transformEntityJSON(bean, listInfo, null, APIContext.getNavigationInfo());
			return bean;
		});
	}

	/**
	 * Turns one identifier row into its record for page; unlike Function, it may throw checked
	 * exceptions.
	 */
	private interface RecordOfRow {
		Object make(Row row) throws Exception;
	}

	/** The records of the rows on the list_info's page; sets has_more_rows and, when asked, the total count. */
	private static JSONArray page(Iterator<Row> rows, ListInfo listInfo, RecordOfRow record) throws Exception {
		JSONArray list = new JSONArray();
		// Positions count from 1, so start_index 11 with row_count 10 keeps rows 11 to 20.
		int position = 0;
		while (rows.hasNext()) {
			Row row = rows.next();
			position++;
			if (position >= listInfo.getStartIndex() && list.length() < listInfo.getRowCount()) {
				list.put(record.make(row));
			}
		}
		// More rows exist once the last position reaches start plus count. With start 11 and count
		// 10, 21 rows give 21 >= 21, which is true; 20 rows give false.
		listInfo.setHasMoreRows(position >= listInfo.getStartIndex() + listInfo.getRowCount());
		if (listInfo.getTotalCount()) {
			// The total is every identifier row read, not the size of the page.
			listInfo.setTotalCount(position);
		}
		return list;
	}

	/** Sorts by the list_info's sort field, else the default sort field, else the name field. */
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		// sort_fields, an array of field and order pairs, takes precedence over sort_field; any
		// order other than "desc" sorts ascending.
		if (input.getSortFields() != null) {
			for (Object sortField : input.getSortFields()) {
				JSONObject sort = (JSONObject) sortField;
				query.addSortColumn(new SortColumn(getColumn(entity.getFieldByName(sort.getString("field"))), !"desc".equals(sort.optString("order"))));
			}
			return;
		}
		Field field = input.getSortField() != null ? entity.getFieldByName(input.getSortField()) : entity.getDefaultSortField();
		// Only an asked name can fail; a missing default sort field falls back to nameField
		// without an error.
		if (input.getSortField() != null && field == null) {
			throw new SDPAPIException(4001, "list_info.sort_field");
		}
		field = field != null ? field : nameField;
		// A dummy column, or no field at all, adds no sort column.
		if (field != null && !field.isDummyColumn()) {
			query.addSortColumn(new SortColumn(getColumn(field), input.isAscending()));
		}
	}

	/** Hook: criteria that limit every read of the entity. */
	protected void applyEntityScope(SelectQuery query) throws Exception {
	}

	/** Hook: criteria that limit what the request's user may list. */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	// ---------------------------------------------------------------- search

	/** The list_info's search_criteria as criteria of the entity's fields, or null. */
	protected Criteria getSearchCriteria(ListInfo listInfo, SelectQuery query) throws Exception {
		// A null list_info, or one without search criteria, gives null, which means no criteria.
		Rule rule = listInfo == null ? null : listInfo.getSearchRule();
		return rule == null ? null : getCriteria(rule, query);
	}

	/** The rule's expressions, all of them (AND); an unknown field or condition fails with 4001. */
	public Criteria getCriteria(Rule rule, SelectQuery query) throws Exception {
		// A new convertor is built on each call, over this handler and its entity.
		// getCriteriaForReferredPath calls the referred entity's handler, which builds its own
		// convertor the same way.
		return new EntityCriteriaRuleConvertor(this, entity, query, null).getCriteria(rule);
	}

	/** Turns the rules (criteria JSON) of the entity's records into query criteria of its fields' columns. */
	public class EntityCriteriaRuleConvertor {

		private final DefaultEntityHandler handler;
		private final Entity ruleEntity;
		private final SelectQuery query;

		public EntityCriteriaRuleConvertor(DefaultEntityHandler handler, Entity ruleEntity, SelectQuery query, Object context) {
			this.handler = handler;
			this.ruleEntity = ruleEntity;
			this.query = query;
		}

		/** The rule's expressions, all of them (AND); an unknown field or condition fails with 4001. */
		public Criteria getCriteria(Rule rule) throws Exception {
			Criteria criteria = null;
			for (Expression expression : rule.getExpressions()) {
				// "<reference field>.<field>" searches on a field of the referred records, "<UDF holder>.<field>" on an additional field.
				String[] names = expression.getFieldName().split("\\.", 2);
				Field field = ruleEntity.getFieldByName(names[0]);
				// A remainder with another dot, on a reference field, is handed to the referred
				// entity's handler, which splits it again: "x.y.z" becomes the expression "y.z" on
				// x's entity.
				if (names.length > 1 && names[1].contains(".") && field != null && field.getRefEntity() != null) {
					criteria = APIFrameworkUtil.mergeCriteria(criteria, handler.getCriteriaForReferredPath(field, new Expression(names[1], expression.getCondition(), expression.getValue())));
					continue;
				}
				// The whole name is resolved here; when the result is the field itself, the search
				// is on the field's own column.
				Field valueField = EntityFields.getCriteriaField(ruleEntity, expression.getFieldName());
				// A resolved field without a column fails here unless it is the named field
				// itself; in that case getCriteriaForField fails later with the same 4001.
				if (valueField == null || (valueField != field && valueField.isDummyColumn())) {
					throw new SDPAPIException(4001, "list_info.search_criteria");
				}
				Object value = getQueryValue(valueField, expression.getCondition(), expression.getValue());
				int comparator = comparator(expression.getCondition());
				if (value instanceof Long[] && comparator <= QueryConstants.NOT_EQUAL) {
					// A date range (e.g. last_7_days; both ends included): "is" selects within it, "is not" outside it.
					Long[] range = (Long[]) value;
					boolean within = comparator == QueryConstants.EQUAL;
					// E.g. a range [100, 200]: "is" gives >= 100 and <= 200, and "is not" gives <
					// 100 or > 200.
					Criteria from = handler.getCriteriaForField(valueField, range[0], within ? QueryConstants.GREATER_EQUAL : QueryConstants.LESS_THAN);
					Criteria to = handler.getCriteriaForField(valueField, range[1], within ? QueryConstants.LESS_EQUAL : QueryConstants.GREATER_THAN);
					criteria = APIFrameworkUtil.mergeCriteria(criteria, within ? from.and(to) : from.or(to));
					continue;
				}
				// The search runs on the field's own column, on an additional field's own column,
				// or through a sub-query on the reference for a field of the referred entity. E.g.
				// a reference searched with {"id": "3"} compares its column with 3.
				criteria = APIFrameworkUtil.mergeCriteria(criteria, valueField == field || valueField.isDynamicField()
						? handler.getCriteriaForField(valueField, value, comparator) : handler.getCriteriaForReferredField(field, valueField, value, comparator));
			}
			return criteria;
		}

		/**
		 * The value the query compares the field's column with: the criteria's value (or each of its values) as the column holds it; text conditions keep the
		 * text. A placeholder (e.g. current_user, is_pending, or last_7_days, a date range) stands for its value.
		 */
		public Object getQueryValue(Field field, String condition, Object value) throws SDPAPIException {
			try {
				// Text conditions are found by substring: like, not like, starts with, ends with,
				// contains and not contains all keep the raw text.
				boolean isText = condition.contains("like") || condition.contains("with") || condition.contains("contains");
				// An object value is tried as a placeholder by its id. If it is not a placeholder,
				// the object itself goes on to FieldTypes, which takes its id.
				Object token = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
				if (!isText && token instanceof String) {
					try {
						// A placeholder's value replaces the input; a Long[] is a date range and
						// is returned unconverted, for the range branch.
						value = PlaceHolder.getHolder((String) token).getReplaceVal(null, field);
						if (value instanceof Long[]) {
							return value;
						}
					} catch (IllegalArgumentException notAPlaceHolder) {
						// a plain value, e.g. the status "Open"
					}
				}
				if (value instanceof Object[]) {
					// The array is cloned, so the caller's array stays as given, and each element
					// is converted on its own.
					Object[] values = ((Object[]) value).clone();
					for (int i = 0; i < values.length; i++) {
						values[i] = FieldTypes.valueOf(field, values[i]);
					}
					return values;
				}
				return isText ? value : FieldTypes.valueOf(field, value);
			} catch (NumberFormatException e) {
				throw new SDPAPIException(4001, "list_info.search_criteria.value");
			}
		}
	}

	/** The records whose reference field points to a referred record whose field matches. */
	private Criteria getCriteriaForReferredField(Field field, Field referredField, Object value, int comparator) {
		Field referredIdentifier = field.getRefEntity().getIdentifierField();
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable(referredIdentifier.getTableName()));
		subQuery.addSelectColumn(getColumn(referredIdentifier));
		subQuery.setCriteria(new Criteria(getColumn(referredField), value, comparator, false));
		return new Criteria(getColumn(field), new DerivedColumn(field.getColumnName(), subQuery), QueryConstants.IN);
	}

	/** "<reference field>.<reference field>.<field>": the records whose reference points to a referred record that the rest of the path selects. */
	private Criteria getCriteriaForReferredPath(Field field, Expression rest) throws Exception {
		// The referred entity's handler builds the sub-query with its own tables and field rules,
		// so the rest of the path is resolved on that entity.
		DefaultEntityHandler referred = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
		SelectQuery subQuery = referred.getSelectQueryWithoutSelectColumns();
		subQuery.addSelectColumn(referred.getColumn(field.getRefEntity().getIdentifierField()));
		Rule rule = new Rule();
		rule.getExpressions().add(rest);
		subQuery.setCriteria(referred.getCriteria(rule, subQuery));
		return new Criteria(getColumn(field), new DerivedColumn(field.getColumnName(), subQuery), QueryConstants.IN);
	}

	/** The comparator of the condition; "=" is "is". */
	protected static int comparator(String condition) throws SDPAPIException {
		// "=" is matched before the list; the list's conditions ignore case, so "IS NOT" matches
		// "is not".
		if ("=".equals(condition)) {
			return QueryConstants.EQUAL;
		}
		for (int i = 0; i < CONDITIONS.length; i++) {
			if (CONDITIONS[i].equalsIgnoreCase(condition)) {
				return i;
			}
		}
		// An unknown condition fails here, before any query runs.
		throw new SDPAPIException(4001, "list_info.search_criteria.condition");
	}

	protected Criteria getCriteriaForField(Field field, Object value, int comparator) throws Exception {
		if (field.isDummyColumn()) {
			throw new SDPAPIException(4001, "list_info.search_criteria");
		}
		return new Criteria(getColumn(field), value, comparator, false);
	}

	public void extractFieldsFromExpression(Expression expression, List<Field> fields) {
		// Each field is added at most once, in the order first seen; a name the entity lacks adds
		// nothing.
		Field field = entity.getFieldByName(expression.getFieldName());
		if (field != null && !fields.contains(field)) {
			fields.add(field);
		}
	}

	/** The first record that the rule selects, or null. */
	public EntityBeanObject searchAndGet(Rule rule) throws Exception {
		SelectQuery query = getSelectQueryWithAllColumns();
		query.setCriteria(getCriteria(rule, query));
		applyEntityScope(query);
		// The first matching identifier is then read in full by get, which is a second query.
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		Field identifier = entity.getIdentifierField();
		return dataObject.containsTable(identifier.getTableName())
				? get((Long) dataObject.getFirstValue(identifier.getTableName(), identifier.getColumnName())) : null;
	}

	// ---------------------------------------------------------------- writes

	/** The value to store for the field's input: a reference is checked against the referred entity's allowed values. */
	private Object storedValue(Field field, Object input, Long recordId, Object currentValueInDB) throws Exception {
		Entity refEntity = field.getRefEntity();
		if (refEntity != null) {
			if (input == null || input == JSONObject.NULL) {
				return null;
			}
			// A bare value is taken as the referred identifier; e.g. 5 becomes {"id": 5} when the
			// identifier field is named id.
			JSONObject reference = input instanceof JSONObject ? (JSONObject) input : new JSONObject().put(refEntity.getIdentifierField().getName(), input);
			// Only a Long current value is passed on; any other becomes null.
			return APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, recordId, reference, currentValueInDB instanceof Long ? (Long) currentValueInDB : null);
		}
		try {
			return FieldTypes.valueOf(field, input);
		} catch (NumberFormatException e) {
			throw new SDPAPIException(4001, field.getName());
		}
	}

	/** The row of the table in the DataObject, made (referring to the identifier row) when there is none. */
	private Row rowOf(DataObject dataObject, String table, Row identifierRow) throws Exception {
		// An existing row is reused, so every field of a child table is written to the record's
		// single row in that table.
		Row row = dataObject.getFirstRow(table);
		if (row == null) {
			row = new Row(table);
			ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(table, identifierRow.getTableName());
			// Every foreign key column is copied from the identifier row, so the new row points at
			// the record.
			for (int i = 0; i < fk.getFkColumns().size(); i++) {
				row.set(fk.getFkColumns().get(i), identifierRow.get(fk.getFkRefColumns().get(i)));
			}
			dataObject.addRow(row);
		}
		return row;
	}

	/** Sets the input's fields (and the additional fields in a UDF holder, by API name) on the record's rows; unknown fields fail with 4001. */
	private void applyInput(DataObject dataObject, Row identifierRow, EntityBeanObject input, Long recordId, EntityBeanObject oldBean) throws Exception {
		Field identifier = entity.getIdentifierField();
		for (String key : input.keySet()) {
			Field field = entity.getFieldByName(key);
			if (field == null) {
				throw new SDPAPIException(4001, key);
			}
			if (field.isUDFFieldHolder()) {
				JSONObject values = input.getJSONObject(key);
				Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
				for (String name : values.keySet()) {
					Field udfField = udfFields.get(name);
					// The error names both parts, the holder's key and the additional field,
					// joined by a dot.
					if (udfField == null) {
						throw new SDPAPIException(4001, key + "." + name);
					}
					applyValue(dataObject, identifierRow, udfField, values.get(name), recordId, oldBean);
				}
			} else if (field != identifier && !field.isDummyColumn()) {
				applyValue(dataObject, identifierRow, field, input.get(key), recordId, oldBean);
			}
		}
	}

	private void applyValue(DataObject dataObject, Row identifierRow, Field field, Object value, Long recordId, EntityBeanObject oldBean) throws Exception {
		// On an edit, the stored value is read for the allowed-value check; on an add, nothing is
		// stored yet.
		Object current = oldBean == null ? null : valueInRows(dataObject, identifierRow, field);
		Row row = field.getTableName().equalsIgnoreCase(identifierRow.getTableName()) ? identifierRow : rowOf(dataObject, field.getTableName(), identifierRow);
		row.set(field.getColumnName(), storedValue(field, value, recordId, current));
		// On an add the rows are new, so only an edit marks a row updated, and only when every key
		// value of the row is set.
		if (oldBean != null && row.getPKValues().stream().noneMatch(Objects::isNull)) {
			dataObject.updateRow(row);
		}
	}

	/**
	 * Adds the record of the input, or each record of a bulk input; a failure is recorded in the
	 * response (handleError) and the other records go on.
	 */
	public void add(APIRequest apiRequest) {
		// getBeanObjectArrayInInput gives the records of a bulk input; null means the input holds
		// a single record.
		EntityBeanObject[] beans = apiRequest.inputData.getBeanObjectArrayInInput();
		if (beans == null) {
			beans = new EntityBeanObject[] {apiRequest.inputData.getBeanObjectInInput()};
		}
		JSONArray added = new JSONArray();
		for (EntityBeanObject bean : beans) {
			apiRequest.inputData.setCurrentBeanObject(bean);
			// Cleared for each record, so a failure before the add names no earlier record's id.
			apiRequest.inputData.setCurrentEntityID(null);
			try {
				apiRequest.navigationInfo = modifyNavigationInfo(null, apiRequest.navigationInfo);
				NavigationInfo parent = apiRequest.navigationInfo;
				if (parent != null) {
					// A record added under a parent record (e.g. /requests/1/approval_levels) refers to it.
					for (Field field : entity.getFields()) {
						// Only when the input does not name the reference; a value the client sent
						// is kept.
						if (field.getRefEntity() == parent.getParentEntity() && !field.isDummyColumn() && !bean.has(field.getName())) {
							bean.put(field.getName(), new JSONObject().put("id", parent.getParentId()));
						}
					}
				}
				// The before-listeners run before convertToDO, which reads the current bean set
				// above, so changes they make to it reach the rows.
				EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, null, bean, null, null));
				DataObject newDO = convertToDO(apiRequest);
				Row identifierRow = newDO.getFirstRow(entity.getIdentifierField().getTableName());
				// The id as the identifier row holds it before the add is the one that goes into
				// the history row.
				Object id = identifierRow.get(entity.getIdentifierField().getColumnName());
				// The bean built from the new rows gives the history its values without another
				// read.
				EntityBeanObject newBean = toBean(newDO, identifierRow, null, null);
				inTransaction(apiRequest, () -> {
					addHistoryForOperation(id, "add", null, newDO, null, apiRequest.navigationInfo, null, newBean);
					DataAccessUtil.getInstance().add(newDO);
				});
				// The id read after the add is the one used to read the stored record and to tag
				// any later failure of this record.
				Long newId = identifierRow.getLong(entity.getIdentifierField().getColumnName());
				apiRequest.inputData.setCurrentEntityID(newId);
				EntityBeanObject stored = get(newId);
				// A clone goes into the response, because storedWithInput then adds the input's
				// extra values to stored for the listeners.
				added.put(stored.clone());
				EntityListenerUtil.afterDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, null, storedWithInput(stored, bean), null, null));
			} catch (Exception e) {
				handleError(apiRequest, asAPIException(e));
			}
		}
		if (added.length() > 0) {
			// A bulk call answers with an array of the added records, a single call with the
			// record. When nothing was added, the data stays unset and the failure messages are
			// the answer.
			apiRequest.er.setData(apiRequest.isBulkOperation() ? added : added.get(0));
		}
	}

	/** The rows of a new record from the request's current input; a missing mandatory field fails with 4012. */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		for (Field field : entity.getFields()) {
			// A mandatory field sent as JSON null fails just like a missing one.
			if (field.isMandatory() && (!input.has(field.getName()) || input.isNull(field.getName()))) {
				throw new SDPAPIException(4012, field.getName());
			}
		}
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		for (Field field : entity.getFields()) {
			// A record added under a parent record's path refers to that parent.
			if (navigationInfo != null && field.getRefEntity() == navigationInfo.getParentEntity() && !field.isDummyColumn() && input.isNull(field.getName())) {
				input.put(field.getName(), new JSONObject().put("id", navigationInfo.getParentId()));
			}
		}
		DataObject newDO = DataAccessUtil.getInstance().constructDataObject();
		// The identifier row comes first, so rowOf can copy its key into any child row.
		Row identifierRow = new Row(entity.getIdentifierField().getTableName());
		newDO.addRow(identifierRow);
		applyInput(newDO, identifierRow, input, null, null);
		return newDO;
	}

	/** Sets the request's current input on the record's rows. */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		Row identifierRow = dobj.getFirstRow(entity.getIdentifierField().getTableName());
		// The old record, which edit puts into authInfo, lets each reference be checked against
		// its stored value; without authInfo, the input is applied as it would be for an add.
		applyInput(dobj, identifierRow, apiRequest.inputData.getCurrentBeanObject(), apiRequest.inputData.getCurrentEntityID(),
				apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean);
	}

	private EntityBeanObject edit(APIRequest apiRequest, Long id) throws Exception {
		if (id == null) {
			throw new SDPAPIException(4012, entity.getIdentifierField().getName());
		}
		// Checked before any read, so a protected id fails with 4002 even when no such record
		// exists.
		if (getNonEditableIds().contains(id)) {
			throw new SDPAPIException(4002);
		}
		DataObject oldDO = getEntityDO(id);
		EntityBeanObject oldBean = toBean(oldDO, oldDO.getFirstRow(entity.getIdentifierField().getTableName()), null, null);
		apiRequest.authInfo.oldBean = oldBean;
		// The clone takes the changes; oldDO stays as read, for the history.
		DataObject newDO = (DataObject) oldDO.clone();
		EntityBeanObject changed = (EntityBeanObject) oldBean.clone();
		EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
		// The input is laid over the whole stored record, so every field is written again: an
		// input with only a status still rewrites every other field with its stored value.
		input.keySet().forEach(key -> changed.put(key, input.get(key)));
		// applyInput then reads this merged record as the current input.
		apiRequest.inputData.setCurrentBeanObject(changed);
		EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, oldBean, changed, null, null));
		updateDOForEdit(apiRequest, newDO);
		EntityBeanObject newBean = toBean(newDO, newDO.getFirstRow(entity.getIdentifierField().getTableName()), null, null);
		inTransaction(apiRequest, () -> {
			addHistoryForOperation(id, "edit", null, newDO, oldDO, apiRequest.navigationInfo, oldBean, newBean);
			DataAccessUtil.getInstance().update(newDO);
		});
		// The listeners get the stored record plus the input values it does not hold; a second get
		// gives the response, untouched by that merge.
		EntityListenerUtil.afterDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, oldBean, storedWithInput(get(id), changed), null, null));
		return get(id);
	}

	/** The stored record, with the values of the input that it does not hold (those of fields without a column). */
	private static EntityBeanObject storedWithInput(EntityBeanObject stored, EntityBeanObject input) {
		// Changes stored in place and returns it; a key the stored record already has keeps its
		// stored value.
		for (String key : input.keySet()) {
			if (!stored.has(key)) {
				stored.put(key, input.get(key));
			}
		}
		return stored;
	}

	private void delete(APIRequest apiRequest, Long id) throws Exception {
		if (id == null) {
			throw new SDPAPIException(4012, entity.getIdentifierField().getName());
		}
		// As with an edit, protected ids are checked before the record is read.
		if (getNonDeletableIds().contains(id)) {
			throw new SDPAPIException(4002);
		}
		DataObject entityDO = getEntityDO(id);
		EntityBeanObject entityJSON = convertToJSON(apiRequest, entityDO);
		apiRequest.authInfo.oldBean = entityJSON;
		// A record that a field marks deleted stays, marked; any other is removed.
		boolean marked = getMarkAsDeletedField() != null;
		if (marked) {
			markAsDeleted(entity, new Long[] {id}, List.of(apiRequest));
		} else {
			handleDelete(entityDO, apiRequest, entityJSON);
		}
		// The listeners receive the record as read before the delete, as both the old and the new
		// data; a marked delete is told apart by MARKED_AS_DELETED.
		EntityListenerUtil.afterDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, entityJSON, entityJSON, marked ? EventType.MARKED_AS_DELETED : null, null));
	}

	private Field getMarkAsDeletedField() {
		for (Field field : entity.getFields()) {
			// When several fields carry the flag, the first one in the entity's field order is
			// used.
			if (field.isMarkAsDeletedField()) {
				return field;
			}
		}
		return null;
	}

	/** Marks the records deleted: sets their mark_as_deleted field; any failure is 4004. */
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
		Field field = getMarkAsDeletedField();
		UpdateQuery update = new UpdateQueryImpl(field.getTableName());
		// One update sets the flag to true on all the given ids at once.
		update.setUpdateColumn(field.getColumnName(), Boolean.TRUE);
		update.setCriteria(new Criteria(getColumn(entity.getIdentifierField()), ids, QueryConstants.IN));
		try {
			DataAccessUtil.getInstance().update(update);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			// The cause is logged; the caller sees 4004 without its message.
			throw new SDPAPIException(4004);
		}
	}

	/** Writes the record's history when deletes are recorded, then removes the record (its child rows go with it). */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		Long id = entityJSON.getId();
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		inTransaction(apiRequest, () -> {
			// isHistoryToBeCapturedForDelete is false here, so the base writes no history for a
			// delete.
			if (isHistoryToBeCapturedForDelete()) {
				addHistoryForOperation(id, "delete", null, historyDO, entityDO, apiRequest.navigationInfo, entityJSON, null);
				DataAccessUtil.getInstance().add(historyDO);
			}
			// Any history is added before the delete, within the same transaction.
			DataAccessUtil.getInstance().delete(new Criteria(getColumn(entity.getIdentifierField()), id, QueryConstants.EQUAL));
		});
	}

	/** Hook: ids of the records that may not be edited. */
	protected List<Long> getNonEditableIds() throws Exception {
		// A new empty list on each call, so by default every record may be edited.
		return new ArrayList<>();
	}

	/** Hook: ids of the records that may not be deleted. */
	protected List<Long> getNonDeletableIds() throws Exception {
		return new ArrayList<>();
	}

	// ---------------------------------------------------------------- references and allowed values

	/**
	 * The criteria of this entity's records that a reference may point to: active ones (or the
	 * value stored now) and, for the given data, the record it names (id, or name) or the records
	 * of an array.
	 */
	public Criteria propagateAllowedValuesCriteria(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData,
			Object currentValueInDB, APIRequest apiRequest, Object context) throws Exception {
		Field identifier = entity.getIdentifierField();
		Criteria criteria = null;
		Field inactiveField = APIFrameworkUtil.getInactiveField(entity);
		if (inactiveField != null) {
			// E.g. currentValueInDB 7 gives inactive = false OR id = 7, so a record that already
			// points at an inactive record 7 may keep it.
			criteria = new Criteria(getColumn(inactiveField), Boolean.FALSE, QueryConstants.EQUAL);
			if (currentValueInDB != null) {
				// A List of current values becomes an array for the comparison.
				Object current = currentValueInDB instanceof List ? ((List<?>) currentValueInDB).toArray() : currentValueInDB;
				criteria = criteria.or(new Criteria(getColumn(identifier), current, QueryConstants.EQUAL));
			}
		}
		if (thisEntityData instanceof JSONObject) {
			JSONObject data = (JSONObject) thisEntityData;
			Object id = data.opt(identifier.getName());
			if (id != null) {
				// The id is converted by the identifier's type, so "12" and 12 select the same
				// record.
				criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(getColumn(identifier), FieldTypes.valueOf(identifier, id), QueryConstants.EQUAL));
			} else if (nameField != null && data.has(nameField.getName())) {
				criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(getColumn(nameField), data.get(nameField.getName()), QueryConstants.EQUAL, false));
			}
		} else if (thisEntityData instanceof JSONArray) {
			List<Object> ids = new ArrayList<>();
			for (Object item : (JSONArray) thisEntityData) {
				// Each array item must be an object; its identifier is converted like the single
				// id above.
				ids.add(FieldTypes.valueOf(identifier, ((JSONObject) item).opt(identifier.getName())));
			}
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(getColumn(identifier), ids.toArray(), QueryConstants.IN));
		}
		ArrayList<Join> joins = new ArrayList<>();
		// The same joins list is passed to both hooks.
		criteria = getBaseCriteriaForAllowedValues(criteria, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
		// When the referring entity's handler is a DefaultEntityHandler, its hook has the last
		// word on the criteria; otherwise this handler's own hook runs.
		DefaultEntityHandler referringHandler = referringEntity != null && referringEntity.getHandlerInstance() instanceof DefaultEntityHandler
				? (DefaultEntityHandler) referringEntity.getHandlerInstance() : this;
		return referringHandler.modifyCriteriaForReferEntityAllowedValues(criteria, entity, referringEntityId, referringField, thisEntityData, currentValueInDB,
				joins, apiRequest);
	}

	/** Hook: the criteria of the records a reference may point to, before the referred entity's own changes. */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData,
			Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return crit;
	}

	/** Hook: criteria that the referring (dependant) field puts on the records of the referred entity's field; none. */
	protected Criteria getRefEntityCriteriaForAllowedValues(JSONObject input, Field refEntityField, Field dependantField) throws Exception {
		return null;
	}

	/** The validator of the rules (criteria) of a record of the entity. */
	public RuleValidator getRuleValidatorInstance(Entity processingEntity, EntityBeanObject currentBean) throws SDPAPIException {
		return new RuleValidator(processingEntity, currentBean);
	}

	/** Whether the entity keeps its additional fields in a UDF holder, each option matched by its field's id. */
	public boolean isNewUDFFlow() {
		return !EntityFields.getUDFHolderFields(entity).isEmpty();
	}

	/** Hook: the referring entity's changes to the criteria of the records its reference may point to (of the entity referEnt). */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData,
			Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	/** The value the referring record holds now in the reference field, or null. */
	protected Object getCurrentValueInDb(Entity referEntity, Field referringField, Long refEntityId) throws Exception {
		// No referring record yet, as on an add, means there is no current value.
		if (refEntityId == null) {
			return null;
		}
		Object current = ((DefaultEntityHandler) referEntity.getHandlerInstance()).get(refEntityId).opt(referringField.getName());
		// optLong gives 0 when the reference has no id; a value that is not an object gives null.
		return current instanceof JSONObject ? ((JSONObject) current).optLong("id") : null;
	}

	/** The id of the record the reference names, when it is an allowed value; else 4001. */
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB)
			throws Exception {
		if (thisEntityJSON == null) {
			return null;
		}
		// An empty object names no record, so it fails at once without a query.
		if (thisEntityJSON.length() == 0) {
			throw new SDPAPIException(4001, referringField.getName());
		}
		SelectQuery query = getSelectQueryWithAllColumns();
		query.setCriteria(propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB,
				APIContext.getAPIRequest(), null));
		Field identifier = entity.getIdentifierField();
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		if (!dataObject.containsTable(identifier.getTableName())) {
			throw new SDPAPIException(4001, referringField.getName());
		}
		// When several records match, e.g. two with the same name, the id of the first row is
		// used.
		return (Long) dataObject.getFirstValue(identifier.getTableName(), identifier.getColumnName());
	}

	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray,
			ArrayList<Long> currentValuesInDB) throws Exception {
		JSONArray beans = new JSONArray();
		for (Object item : thisEntityJSONArray) {
			Long id = checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, (JSONObject) item, null);
			// Each item becomes the entity's temp object for the id it resolves to.
			beans.put(com.calvodex.sdpod.v3api.utils.EntityBeanUtil.getTempObject(entity, id));
		}
		return beans;
	}

	/** The record, when the reference may point to it: 4007 when there is none, 4002 when it is not allowed. */
	public DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId,
			Object currentValueInDB, APIRequest apiRequest) throws Exception {
		DataObject dataObject = getEntityDO(referredEntityId);
		Criteria allowed = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null, currentValueInDB, apiRequest, null);
		// The allowed criteria are matched in memory against the row just read; with no criteria,
		// any existing record is allowed.
		if (allowed != null && dataObject.getRow(entity.getIdentifierField().getTableName(), allowed) == null) {
			throw new SDPAPIException(4002);
		}
		return dataObject;
	}

	/** The fields of an allowed value: the partial fields. */
	protected String[] getFieldsForAllowedValues() {
		return EntityFields.getPartialFields(entity).stream().map(Field::getName).toArray(String[]::new);
	}

	/** A page of the records the reference field may point to (within an additional field's own criteria), by the list_info. */
	public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB,
			ListInfo listInfo) throws SDPAPIException {
		try {
			AllowedValues allowedValues = new AllowedValues(referringField.getName(), listInfo);
			// The list_info is told which reference it serves before the criteria are built.
			listInfo.setAllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
			SelectQuery query = getSelectQueryWithAllColumns();
			// The reference's allowed criteria are merged with the list_info's search, so a client
			// can narrow the allowed values with search_criteria.
			Criteria criteria = APIFrameworkUtil.mergeCriteria(propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null,
					currentValueInDB, APIContext.getAPIRequest(), null), getSearchCriteria(listInfo, query));
			// An additional field's own criteria come as rule JSON text, which is parsed and
			// merged with the rest.
			String fieldCriteria = referringField.isDynamicField() ? ((DynamicField) referringField).getCriteria() : null;
			if (fieldCriteria != null) {
				criteria = APIFrameworkUtil.mergeCriteria(criteria, getCriteria(Rule.fromJSON(new JSONTokener(fieldCriteria).nextValue()), query));
			}
			query.setCriteria(criteria);
			applyEntityScope(query);
			handleSortField(listInfo, query);
			// Each allowed value holds only the partial fields, copied into a HashMap.
			for (Object bean : page(query, listInfo, getFieldsForAllowedValues())) {
				allowedValues.add(new HashMap<>(((JSONObject) bean).toMap()));
			}
			appendAllowedValues(referringEntity, referringField, allowedValues, listInfo);
			return allowedValues;
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
		}
	}

	/** Hook: values to add to a page of allowed values. */
	public void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValues, ListInfo listInfo) throws Exception {
	}

	/**
	 * The allowed_values operation: {"field": a reference field of this entity, "list_info": {...}};
	 * under a parent record's field that refers to this entity (navigation), this entity's records
	 * that the field may point to.
	 */
	private APIResult getAllowedValuesOfField(APIRequest apiRequest) throws Exception {
		JSONObject input = apiRequest.inputData.getInputJSON();
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		ListInfo listInfo = apiRequest.inputData.getListInfo();
		AllowedValues allowedValues;
		// Under a path whose field refers to this entity, this handler serves the parent field's
		// values, and the input's field name is not used.
		if (navigationInfo != null && navigationInfo.getRefField().getRefEntity() == entity) {
			allowedValues = getAllowedValues(navigationInfo.getParentEntity(), navigationInfo.getRefField(), navigationInfo.getParentId(), input, null, listInfo);
		} else {
			Field field = entity.getFieldByName(input.optString("field", null));
			if (field == null || field.getRefEntity() == null) {
				throw new SDPAPIException(4001, "field");
			}
			// The record's current reference is passed on, so the base criteria keep it allowed
			// even when the referred record is inactive.
			Object currentId = getCurrentValueInDb(entity, field, apiRequest.entityId);
			allowedValues = ((DefaultEntityHandler) field.getRefEntity().getHandlerInstance()).getAllowedValues(entity, field, apiRequest.entityId, input,
					currentId, listInfo);
		}
		JSONArray list = new JSONArray();
		allowedValues.get().forEach(value -> list.put(new JSONObject(value)));
		// The response is named by the field, with each allowed value as a JSON object.
		return new APIResult(new ListResponse(allowedValues.getFieldName(), list, listInfo, null, list.length(), false));
	}

	public boolean isValidEntity(Long[] ids) throws Exception {
		SelectQuery query = getSelectQueryWithAllColumns();
		query.setCriteria(new Criteria(getColumn(entity.getIdentifierField()), ids, QueryConstants.IN));
		// True when at least one of the ids names a record, because containsTable only tells
		// whether any row came back.
		return DataAccessUtil.getInstance().get(query).containsTable(entity.getIdentifierField().getTableName());
	}

	// ---------------------------------------------------------------- partial data

	public void putInPartialObject(EntityBeanObject bean, String fieldName, Object value) throws Exception {
		// A partial record's field goes through the transformer like any other field, without a
		// list_info.
		entity.getTransformer().putInJSONObject(bean, entity.getFieldByName(fieldName), value, null);
	}

	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		DataObject dataObject;
		try {
			dataObject = getEntityDO(id);
		} catch (SDPAPIException e) {
			// A missing or scoped-out record gives null instead of the 4007 error.
			return null;
		}
		EntityBeanObject bean = toBean(dataObject, dataObject.getFirstRow(entity.getIdentifierField().getTableName()),
				partialFieldNames(), null);
		bean.setPartialObject(true);
		return bean;
	}

	private String[] partialFieldNames() {
		return EntityFields.getPartialFields(entity).stream().filter(field -> !field.isDummyColumn()).map(Field::getName).toArray(String[]::new);
	}

	/** The partial data of the records whose field holds one of the values. */
	public JSONArray getPartialData(Object[] values, String fieldName) throws Exception {
		SelectQuery query = getSelectQueryWithAllColumns();
		// The values match by IN on the field's column, so e.g. the values [3, 4] give the partial
		// data of the records holding 3 or 4, in row order.
		query.setCriteria(new Criteria(getColumn(entity.getFieldByName(fieldName)), values, QueryConstants.IN));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		JSONArray list = new JSONArray();
		Iterator<Row> rows = dataObject.getRows(entity.getIdentifierField().getTableName());
		Map<Field, Map<String, Field>> dynamicFields = new HashMap<>();
		while (rows.hasNext()) {
			EntityBeanObject bean = toBean(dataObject, rows.next(),
					partialFieldNames(), null, dynamicFields);
			bean.setPartialObject(true);
			list.put(bean);
		}
		return list;
	}

	/** The user's id and name. */
	public JSONObject getUserObject(Object context, Long userId) throws Exception {
		DataObject user = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
		Object name = user.containsTable("AaaUser") ? user.getFirstValue("AaaUser", "FIRST_NAME") : null;
		// Without an AaaUser row or a first name, the name is the id as text, e.g. 7 gives "7".
		return new JSONObject().put("id", userId).put("name", name == null ? String.valueOf(userId) : name);
	}

	// ---------------------------------------------------------------- history

	protected String getHistoryFKColumnName() {
		return entity.getHistoryFKCol();
	}

	protected boolean isHistoryToBeCapturedForDelete() {
		return false;
	}

	protected String getColumnNameForHistoryDiff(Field field) {
		return field.getColumnName();
	}

	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		return operation;
	}

	/** Whether an add or a delete writes a diff row: the record's name. */
	protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
		return false;
	}

	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// The operation name goes through getOperationNameForHistory, so a subclass can rename it
		// per entity.
		historyRow.set("OPERATION", getOperationNameForHistory(entity, operation, entityIDMap));
		historyRow.set("OPERATIONOWNERID", userId);
		// OPERATIONTIME is the time of the write, in milliseconds.
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		historyRow.set("DESCRIPTION", desc);
		// The IP address and user agent come from the request's transient values; they are null
		// when absent.
		historyRow.set("IPADDRESS", additionalInfo.opt("ip_address"));
		historyRow.set("USERAGENT", additionalInfo.opt("user_agent"));
	}

	/**
	 * Puts the history row of the operation, and a diff row for each changed field (for an add or
	 * a delete, the record's name when isHistoryDiffRowNeededForAddDeleteOper), into newdo.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,
			EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		List<FieldDiff> diffs = new ArrayList<>();
		// An entity without a history table records nothing and reports no diffs.
		if (entity.getHistoryTable() == null) {
			return diffs;
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		Row historyRow = new Row(entity.getHistoryTable());
		historyRow.set(getHistoryFKColumnName(), id);
		Map<String, Long> entityIDMap = new LinkedHashMap<>();
		// Only a Long id goes into the map handed to fillHistoryRow.
		if (id instanceof Long) {
			entityIDMap.put(entity.getName(), (Long) id);
		}
		JSONObject additionalInfo = new JSONObject();
		if (apiRequest != null) {
			additionalInfo.put("ip_address", apiRequest.getTransientValue("ip_address")).put("user_agent", apiRequest.getTransientValue("user_agent"));
		}
		fillHistoryRow(historyRow, operation, APIContext.getLoggedInUserId(), desc, newdo, newBean, entityIDMap, additionalInfo);
		// The history row joins the record's own DataObject, so the add or update that stores the
		// record stores it too.
		newdo.addRow(historyRow);
		if ("edit".equals(operation)) {
			for (Field field : entity.getFields()) {
				Object previous = oldBean.opt(field.getName());
				Object current = newBean.opt(field.getName());
				// Values are compared in the form history stores them, so a reference whose name
				// and id stay the same is no change. E.g. {"id": 4, "name": "Open"} becoming
				// {"id": 5, "name": "Closed"} is a diff from Open to Closed.
				if (!field.isIdentifier() && !field.isDummyColumn() && !Objects.equals(historyValue(previous), historyValue(current))) {
					diffs.add(new FieldDiff(field, previous, current));
				}
			}
		} else if (isHistoryDiffRowNeededForAddDeleteOper() && nameField != null) {
			diffs.add("add".equals(operation) ? new FieldDiff(nameField, null, newBean.opt(nameField.getName()))
					: new FieldDiff(nameField, oldBean.opt(nameField.getName()), null));
		}
		if (entity.getHistoryDiffTable() != null) {
			fillHistoryDiffRow(entity, diffs, entity.getHistoryDiffTable(), newdo, olddo, historyRow);
		}
		return diffs;
	}

	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow)
			throws Exception {
		for (FieldDiff diff : historyDiffValues) {
			Row diffRow = new Row(hisDiff);
			// Each diff row refers to its history row by HISTORYID.
			diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
			diffRow.set("COLUMNNAME", getColumnNameForHistoryDiff(diff.field));
			diffRow.set("PREV_VALUE", historyValue(diff.previousValue));
			diffRow.set("CURRENT_VALUE", historyValue(diff.currentValue));
			newDO.addRow(diffRow);
		}
	}

	/** A value as history keeps it: a referred record by its name (else id), nothing for null. */
	private static String historyValue(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			JSONObject record = (JSONObject) value;
			// The name comes first, then the id, then the object's whole JSON text, e.g. for an
			// object of additional values that has neither.
			return record.has("name") ? record.get("name").toString() : record.opt("id") == null ? record.toString() : record.get("id").toString();
		}
		return value.toString();
	}

	/** The history table left-joined to the diff table. */
	protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
		return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);
	}

	/** The record's history (when an id is given) and the search of list_info on the history columns. */
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
		Criteria criteria = null;
		if (entityId != null) {
			// Without an entity id, the whole history table is searched.
			criteria = new Criteria(Column.getColumn(entity.getHistoryTable(), getHistoryFKColumnName()), entityId, QueryConstants.EQUAL);
		}
		Rule rule = input == null ? null : input.getSearchRule();
		if (rule != null) {
			for (Expression expression : rule.getExpressions()) {
				Column column;
				if (historyColumns.containsKey(expression.getFieldName())) {
					column = Column.getColumn(entity.getHistoryTable(), historyColumns.get(expression.getFieldName()));
				} else if (historyDiffColumns.containsKey(expression.getFieldName())) {
					column = Column.getColumn(entity.getHistoryDiffTable(), historyDiffColumns.get(expression.getFieldName()));
				} else {
					throw new SDPAPIException(4001, "list_info.search_criteria");
				}
				// The value is compared as given, without conversion by field type.
				criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(column, expression.getValue(), comparator(expression.getCondition()), false));
			}
		}
		return criteria;
	}

	/** Hook: criteria that limit the history the user may see. */
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		return null;
	}

	/** Hook: the operation name a history entry shows. */
	protected String transformOperationName(String operationName, DataObject historyDiffDO) {
		return operationName;
	}

	/** The JSON of a diff row: the field's name, its previous and current values; null leaves the field out of the entry. */
	protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue,
			boolean isEncrypted) throws Exception {
		return new JSONObject().put("field", new JSONObject().put("name", fieldOrColumnName))
				.put("previous_value", previousValue == null ? JSONObject.NULL : previousValue)
				.put("current_value", currentValue == null ? JSONObject.NULL : currentValue);
	}

	/** Hook: reshapes a history entry's JSON. */
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		return historyJson;
	}

	/** The history operation: the entries, newest first, each with its diff, as list_info pages them. */
	private APIResult getHistory(APIRequest apiRequest) throws Exception {
		// Without a list_info, a default ListInfo pages the history.
		ListInfo listInfo = apiRequest.inputData.getListInfo() != null ? apiRequest.inputData.getListInfo() : new ListInfo();
		String historyTable = entity.getHistoryTable();
		String diffTable = entity.getHistoryDiffTable();
		if (historyTable == null) {
			// An entity without a history table has no history operation.
			throw new SDPAPIException(4007, apiRequest.convenienceOperationName);
		}
		List<String> tables = new ArrayList<>(List.of(historyTable));
		if (diffTable != null) {
			tables.add(diffTable);
		}
		SelectQuery query = buildHistorySelectQuery(tables, apiRequest.navigationInfo);
		// Every table of the query is read in full, including any table a subclass joined in
		// buildHistorySelectQuery.
		for (Table table : query.getTableList()) {
			query.addSelectColumn(Column.getColumn(table.getTableName(), "*"));
		}
		query.setCriteria(APIFrameworkUtil.mergeCriteria(getHistoryFilterCriteria(listInfo, apiRequest.entityId, apiRequest.navigationInfo),
				getHistoryScopeCriteria(apiRequest.navigationInfo)));
		query.addSortColumn(new SortColumn(Column.getColumn(historyTable, "HISTORYID"), false));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		// The same in-memory paging as lists, run over the history rows.
		JSONArray list = page(dataObject.getRows(historyTable), listInfo, row -> historyEntry(dataObject, row, diffTable));
		return new APIResult(new ListResponse("history", list, listInfo, null, list.length(), false));
	}

	/** The entry of the history row, with the diff of its diff rows in the DataObject. */
	private JSONObject historyEntry(DataObject dataObject, Row row, String diffTable) throws Exception {
		JSONObject entry = new JSONObject();
		entry.put("id", row.get("HISTORYID"));
		// The entry's diff rows are picked out of the single query's DataObject, for
		// transformOperationName to look at.
		DataObject diffDO = diffTable == null ? null
				: dataObject.getDataObject(diffTable, new Criteria(Column.getColumn(diffTable, "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL));
		String operation = transformOperationName(row.getString("OPERATION"), diffDO);
		entry.put("operation", operation);
		entry.put("time", new JSONObject().put("value", row.get("OPERATIONTIME")));
		// performed_by is looked up for each entry, one user query each.
		entry.put("performed_by", getUserObject(null, row.getLong("OPERATIONOWNERID")));
		// Where the history query joins the record, the entry holds its partial fields and references as stored (a reference by its id).
		Field identifier = entity.getIdentifierField();
		// When the history table is the identifier table, there is no joined record to read.
		Row record = identifier.getTableName().equalsIgnoreCase(entity.getHistoryTable()) ? null
				: dataObject.getRow(identifier.getTableName(), new Criteria(getColumn(identifier), row.get(getHistoryFKColumnName()), QueryConstants.EQUAL));
		if (record != null) {
			JSONObject stored = new JSONObject();
			for (Field field : entity.getFields()) {
				if ((field.isPartial() || field.getRefEntity() != null) && identifier.getTableName().equalsIgnoreCase(field.getTableName())) {
					stored.put(field.getName(), record.get(field.getColumnName()));
				}
			}
			entry.put(entity.getName(), stored);
		}
		JSONArray diff = new JSONArray();
		if (diffTable != null) {
			Iterator<Row> diffRows = dataObject.getRows(diffTable, new Criteria(Column.getColumn(diffTable, "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL));
			while (diffRows.hasNext()) {
				Row diffRow = diffRows.next();
				String column = diffRow.getString("COLUMNNAME");
				Object previous = transformHistoryDiffRow(diffRow, operation, column, diffRow.get("PREV_VALUE"), diffRow.get("CURRENT_VALUE"), false);
				if (previous != null) {
					diff.put(previous);
				}
			}
		}
		entry.put("diff", diff);
		// The subclass hook gets the finished entry together with its history row.
		return transformHistoryJson(entry, row);
	}
}
