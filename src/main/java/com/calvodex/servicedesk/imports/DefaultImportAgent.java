/*
 * Gives an import the rules that follow from a module's entity definitions and its import config.
 * Internal fields can't be imported, and mandatory fields are required except the one the import
 * fills. The related entities come from ImportUtil. The agent holds only the module's name, which
 * selects the config.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The import rules of a module as its entity definitions and import config give them. */
public class DefaultImportAgent implements ImportAgent {

	private final String module;

	public DefaultImportAgent(String module) {
		this.module = module;
	}

	public JSONArray finaliseEntitiesListForUser(JSONArray entitiesToImport) {
		return null;
	}

	/** The default rules keep nothing of an import. */
	public void initialise(JSONObject input, Long userId) {
	}

	public ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList, String entityName, String module) {
		return ImportUtil.getInstance().getEntitiesToImportWith(entityList, entityName, module);
	}

	/** The internal fields, which no client sees. */
	public List<String> getNonImportableFieldsList(String entityName) {
		List<String> fields = new ArrayList<>();
		for (Field field : Entity.getByName(entityName).getFields()) {
			if (field.isInternal()) {
				fields.add(field.getName());
			}
		}
		return fields;
	}

	/**
	 * The entity's mandatory fields, with their types, but the one that refers to the entity it is
	 * imported with: the import sets that one. An update asks for the same fields as an add.
	 */
	public JSONObject getMandatoryFields(String entityName, String parentEntity, long parentEntityId, boolean isUpdate) {
		JSONObject entityConfig = ImportUtil.getInstance().getEntityConfig(module, entityName);
		// optString with a null default gives null when the config is missing or has no
		// import_with; every mandatory field is then required.
		String importWith = entityConfig == null ? null : entityConfig.optString("import_with", null);
		JSONObject mandatoryFields = new JSONObject();
		for (Field field : Entity.getByName(entityName).getFields()) {
			// E.g. with import_with Request, a mandatory field whose referred entity is Request is
			// left out, since the import sets it to the id of the record just added.
			if (field.isMandatory() && (importWith == null || !importWith.equals(field.getRefEntityName()))) {
				mandatoryFields.put(field.getName(), field.getType());
			}
		}
		return mandatoryFields;
	}
}
