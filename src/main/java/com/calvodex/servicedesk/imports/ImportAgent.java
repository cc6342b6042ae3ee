package com.calvodex.servicedesk.imports;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rules of the imports of one module; import_config.json names the class ("agent") of each
 * module, which ImportUtil.getModuleInstance makes with the module's name.
 */
public interface ImportAgent {

	/** The entities the user may import, from those of the config; null keeps the config's list. */
	JSONArray finaliseEntitiesListForUser(JSONArray entitiesToImport) throws Exception;

	/** Called before each import of the module with its input and the importing user. */
	void initialise(JSONObject input, Long userId) throws Exception;

	/** The list with the entities appended that are imported with the entity. */
	ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList, String entityName, String module) throws Exception;

	/** The fields of the entity that a file may not set. */
	List<String> getNonImportableFieldsList(String entityName) throws Exception;

	/** The fields of the entity that a file must set, as the keys of the object. */
	JSONObject getMandatoryFields(String entityName, String parentEntity, long parentEntityId, boolean isUpdate) throws Exception;
}
