/*
 * Runs one import over a file reader: first the header line, then each data line. The mappings
 * turn each data line into one JSON record per entity, written through handler calls made as the
 * importing user. Counts and failures build up in one status object that write, add, call and
 * failed all update, and importDataFromFile returns it. Each line stands alone: any exception
 * while writing it becomes that line's failure, and the next line follows.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the lines of an import file into the entities through their V3 handlers. The first line
 * holds the headers; the mappings name, for each field of an entity, the header of its column (a
 * field of a field as "udf_fields.<api name>"). A line's record of the first entity is added,
 * updated or deleted and added as the import action says, an existing record being the one whose
 * id the line gives; the records of the entities imported with it are added with each record the
 * import adds, referring to it. Records under a parent (an import at /<parent>/<id>/<field>/import)
 * are written under the same parent.
 */
public class ProcessMappedFields {

	public static final int ADD = 1;
	public static final int UPDATE = 2;
	public static final int ADD_OR_UPDATE = 3;
	public static final int DELETE_AND_ADD = 4;
	public static final int IGNORE_DUPLICATES = 5;

	private final JSONObject input;
	private final Long userId;
	private final int action;
	/**
	 * Taken from the API context of the thread that constructs the import, and passed to every
	 * handler call.
	 */
	private final NavigationInfo navigationInfo = APIContext.getNavigationInfo();
	private final JSONObject status = new JSONObject();

	/** The agent's rules (mappings checked, entities listed) were applied before the file is read. */
	public ProcessMappedFields(JSONObject input, Long userId, ImportAgent importAgent) {
		this.input = input;
		this.userId = userId;
		// Without import_action every line is added.
		this.action = input.optInt("import_action", ADD);
		for (String count : new String[] {"total_records", "added", "updated", "deleted", "ignored", "failed"}) {
			status.put(count, 0);
		}
		status.put("failed_records", new JSONArray());
	}

	/**
	 * Imports every line after the headers; the status: completed (an empty file too), with the counts
	 * and each failure by line, or file_validation_failure at a line that can't be read, with the
	 * counts of the lines before it.
	 */
	public JSONObject importDataFromFile(Long importHistoryId, ImportFileReader reader, ArrayList<String> entities) throws Exception {
		JSONObject mappings = input.getJSONObject("mappings");
		try {
			List<String> headerLine = reader.getAllFieldsInLine();
			Vector<String> headers = new Vector<>(headerLine == null ? List.of() : headerLine);
			int lineNo = 1;
			for (List<String> fields = reader.getAllFieldsInLine(); fields != null; fields = reader.getAllFieldsInLine()) {
				lineNo++;
				// All-blank lines, an empty list too, are not counted in total_records.
				if (fields.stream().allMatch(String::isBlank)) {
					continue;
				}
				status.increment("total_records");
				Vector<String> line = new Vector<>(fields);
				try {
					// Only the first entity's record follows the action. The others go in only
					// when that record was added.
					Long addedId = write(importHistoryId, entities.get(0), toRecord(mappings.getJSONObject(entities.get(0)), headers, line), lineNo);
					for (int i = 1; addedId != null && i < entities.size(); i++) {
						JSONObject record = toRecord(mappings.getJSONObject(entities.get(i)), headers, line);
						// A line with no values for an entity adds no record of it.
						if (!record.isEmpty()) {
							record.put(referringField(Entity.getByName(entities.get(i)), entities.get(0)).getName(), addedId);
							add(importHistoryId, entities.get(i), record, lineNo, null);
						}
					}
				} catch (Exception e) {
					// String.valueOf keeps a null message as the text null.
					failed(lineNo, entities.get(0), new JSONObject().put("message", String.valueOf(e.getMessage())));
				}
			}
		} catch (UncheckedIOException e) {
			return status.put("status", "file_validation_failure").put("message", "The file can't be read: " + e.getMessage());
		}
		return status.put("status", "completed");
	}

	private static JSONObject toRecord(JSONObject mapping, Vector<String> headers, Vector<String> line) {
		JSONObject record = new JSONObject();
		for (String field : mapping.keySet()) {
			String value = ImportUtil.getInstance().getCellValueFromRow(headers, mapping.getString(field), line);
			// Missing or empty cells set no field.
			if (value != null && !value.isEmpty()) {
				JSONObject holder = record;
				// A dotted key nests: udf_fields.txt_a gives {"udf_fields":{"txt_a":value}}, and
				// further keys under udf_fields reuse the inner object.
				String[] path = field.split("\\.");
				for (int i = 0; i < path.length - 1; i++) {
					holder = holder.has(path[i]) ? holder.getJSONObject(path[i]) : holder.put(path[i], new JSONObject()).getJSONObject(path[i]);
				}
				holder.put(path[path.length - 1], value);
			}
		}
		return record;
	}

	private static Field referringField(Entity entity, String referredEntity) {
		for (Field field : entity.getFields()) {
			if (referredEntity.equals(field.getRefEntityName())) {
				return field;
			}
		}
		// This exception reaches the line's catch and fails only that line.
		throw new IllegalStateException(entity.getName() + " refers to no " + referredEntity);
	}

	/** Writes the line's record as the import action says; the id of the record it added, else null. */
	private Long write(Long importHistoryId, String entityName, JSONObject record, int lineNo) throws Exception {
		// The id cell is text; getLong parses it, and a non-numeric id fails the line.
		Long id = record.has("id") ? record.getLong("id") : null;
		boolean exists = id != null && ((DefaultEntityHandler) Entity.getByName(entityName).getHandlerInstance()).isValidEntity(new Long[] {id});
		// && binds tighter, so this is UPDATE, or ADD_OR_UPDATE with an existing record. Neither
		// returns an id, so no related records are added.
		if (action == UPDATE || action == ADD_OR_UPDATE && exists) {
			if (!exists) {
				failed(lineNo, entityName, new JSONObject().put("message", "No " + entityName + " has the id " + record.opt("id")));
			} else {
				call(EntityOperation.UPDATE, id, entityName, record, lineNo, "updated");
			}
			return null;
		}
		if (action == IGNORE_DUPLICATES && exists) {
			status.increment("ignored");
			return null;
		}
		// A record this import itself added is not deleted; the line then adds a further record.
		if (action == DELETE_AND_ADD && exists && !ImportUtil.getInstance().isEntityCreatedByCurrentImport(id, entityName, importHistoryId)) {
			// If the delete fails, the line adds nothing.
			if (call(EntityOperation.DELETE, id, entityName, null, lineNo, "deleted") == null) {
				return null;
			}
			ImportUtil.getInstance().deleteReferenceFromDB(id, entityName);
		}
		// ADD adds even when the id exists. So do ADD_OR_UPDATE and IGNORE_DUPLICATES without an
		// existing record, DELETE_AND_ADD, and any other action value.
		return add(importHistoryId, entityName, record, lineNo, "added");
	}

	/** Adds the record and keeps the reference of the line's id (if any) to it; its id, or null when it failed. */
	private Long add(Long importHistoryId, String entityName, JSONObject record, int lineNo, String count) throws Exception {
		APIRequest added = call(EntityOperation.ADD, null, entityName, record, lineNo, count);
		if (added == null) {
			return null;
		}
		// The new id is read from the response data under the entity's identifier field.
		Long addedId = ((JSONObject) added.er.getData()).getLong(Entity.getByName(entityName).getIdentifierField().getName());
		// The line's id, possibly null, is stored against the new id and the import history.
		ImportUtil.getInstance().addReferenceToDB(addedId, record.opt("id"), entityName, importHistoryId);
		return addedId;
	}

	/**
	 * One call of the entity's handler for the importing user, counted (when a count is named) if it
	 * succeeded; else recorded as the line's failure, and null.
	 */
	private APIRequest call(EntityOperation operation, Long id, String entityName, JSONObject record, int lineNo, String count) throws Exception {
		// The record is wrapped under the entity's name; a delete sends no data.
		JSONObject data = record == null ? null : new JSONObject().put(entityName, record);
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entityName, id, operation, data, navigationInfo, null, null, false, false, false, userId, false, null, true);
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			// The failed call's response_status object becomes the failure reason.
			return failed(lineNo, entityName, apiRequest.er.getResultJSON(operation).getJSONObject("response_status"));
		}
		if (count != null) {
			status.increment(count);
		}
		return apiRequest;
	}

	private APIRequest failed(int lineNo, String entityName, JSONObject reason) {
		status.increment("failed");
		// The reason object itself gets the line and entity and is appended to failed_records.
		status.append("failed_records", reason.put("line", lineNo).put("entity", entityName));
		return null;
	}
}
