/*
 * Static helpers for additional fields: a JSON config file is read once, each category's section
 * is filled with the "general" defaults, and getConfig serves every per-category setting the other
 * methods use. The database methods work on ColumnAliases, the option (picklist) tables and
 * EntityCategoryConfig. They count fields by type, enforce type and option limits, pick the next
 * physical table with free columns and keep the parent/child field hierarchy in the shared cache.
 * Option rows are cached in pages as partial beans, and filter criteria on option fields are
 * rewritten to option ids. The last methods connect a CI attribute form to the udf_field and
 * option APIs.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state and static methods, so all callers share the loaded config, the
 * option-entity index and the agent instances.
 */
public class AdditionalFieldUtil {

	/**
	 * One agent per category, created lazily by getCategoryInstance under the class lock; nothing
	 * here removes entries, so the first instance built for a category is reused for the life of
	 * the class.
	 */
	private static Map<String, AdditionalFieldAgent> udfAgentMap = new HashMap<>();
	/**
	 * Reverse index from option entity name to category name, filled only while the config is
	 * loaded; read it only after getUdfConfig has run.
	 */
	private static Map<String, String> optionEntityVsCategory = new HashMap<>();
	/**
	 * Parsed config with general defaults merged into each category; null until the first
	 * getUdfConfig call.
	 */
	private static JSONObject udfConfig;

	private static final Logger LOGGER = Logger.getLogger(AdditionalFieldUtil.class.getName());

	private AdditionalFieldUtil() {
	}

	/**
	 * This method is used get the UDF config JSON
	 *
	 * @return JsonObject udfConfig
	 *
	 */
	private static synchronized JSONObject getUdfConfig() {
		// The method is synchronized, so only one thread runs the load; nothing resets the field
		// to null, so the file is read at most once per class load.
		if (udfConfig == null) {
			loadUdfConfig();
		}

		return udfConfig;
	}

	/**
	 * This method is used to load the UDF config JSON into memory
	 *
	 */

	private static void loadUdfConfig() {
		BufferedReader br = null;
		StringBuilder strBuilder = new StringBuilder();

		try {
			// The file name is appended directly to the conf directory string, so that directory
			// value must already end with a separator.
			File file = new File(SDDataManager.getInstance().getConfDir() + "udf_config.json");
			br = new BufferedReader(new FileReader(file));
			char[] buffer = new char[1024];
			int len = 0;

			// Reads in 1024-char chunks and appends only the len chars actually read; for a
			// 2500-char file this appends 1024, 1024 and then 452.
			while ((len = br.read(buffer, 0, buffer.length)) != -1) {

				strBuilder.append(buffer, 0, len);
			}
		} catch (Exception e) {
			// Read errors are printed and not rethrown, so parsing below runs on whatever text was
			// collected before the failure.
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		udfConfig = new JSONObject(strBuilder.toString());
		// getNames lists every top-level key, "general" included, so each top-level value must be
		// a JSON object or getJSONObject throws.
		String[] categories = JSONObject.getNames(udfConfig);
		JSONObject generalConfig = udfConfig.getJSONObject("general");
		for (String category : categories) {
			JSONObject categoryObj = udfConfig.getJSONObject(category);
			// opt gives null only for an absent key, so an explicit category value, even false or
			// 0, is kept and only missing keys take the general default; the same rule holds for
			// each key below.
			if (categoryObj.opt("field_types") == null) {
				categoryObj.put("field_types", generalConfig.get("field_types"));
			}

			if (categoryObj.opt("agent") == null) {
				categoryObj.put("agent", generalConfig.get("agent"));
			}

			if (categoryObj.opt("roles") == null) {
				categoryObj.put("roles", generalConfig.get("roles"));
			}

			if (categoryObj.opt("use_new_api_name_format") == null) {
				categoryObj.put("use_new_api_name_format", generalConfig.get("use_new_api_name_format"));
			}

			if (categoryObj.opt("max_option_name_char_limit") == null) {
				categoryObj.put("max_option_name_char_limit", generalConfig.get("max_option_name_char_limit"));
			}

			if (categoryObj.opt("sline_char_limit") == null) {
				categoryObj.put("sline_char_limit", generalConfig.get("sline_char_limit"));
			}

			if (categoryObj.opt("mline_char_limit") == null) {
				categoryObj.put("mline_char_limit", generalConfig.get("mline_char_limit"));
			}

			if (categoryObj.opt("picklist_options_limit") == null) {
				categoryObj.put("picklist_options_limit", generalConfig.get("picklist_options_limit"));
			}

			if (categoryObj.opt("radio_options_limit") == null) {
				categoryObj.put("radio_options_limit", generalConfig.get("radio_options_limit"));
			}

			if (categoryObj.opt("checkbox_options_limit") == null) {
				categoryObj.put("checkbox_options_limit", generalConfig.get("checkbox_options_limit"));
			}

			if (categoryObj.opt("multi_select_options_limit") == null) {
				categoryObj.put("multi_select_options_limit", generalConfig.get("multi_select_options_limit"));
			}

			if (categoryObj.opt("max_checkbox_options_allowed_to_select") == null) {
				categoryObj.put("max_checkbox_options_allowed_to_select",
						generalConfig.get("max_checkbox_options_allowed_to_select"));
			}

			if (categoryObj.opt("max_multi_select_options_allowed_to_select") == null) {
				categoryObj.put("max_multi_select_options_allowed_to_select",
						generalConfig.get("max_multi_select_options_allowed_to_select"));
			}

			if (categoryObj.opt("allow_options_additional_attribute") == null) {
				categoryObj.put("allow_options_additional_attribute",
						generalConfig.get("allow_options_additional_attribute"));
			}

			if (categoryObj.opt("display_name_char_limit") == null) {
				categoryObj.put("display_name_char_limit", generalConfig.get("display_name_char_limit"));
			}

			if (categoryObj.opt("add_field_to_mickey_list_view") == null) {
				categoryObj.put("add_field_to_mickey_list_view", generalConfig.get("add_field_to_mickey_list_view"));
			}

			// optString yields "" when option_entity is absent, so only categories that name an
			// option entity are indexed; if two categories name the same entity, the one processed
			// last wins.
			if (!"".equals(categoryObj.optString("option_entity"))) {
				optionEntityVsCategory.put(categoryObj.getString("option_entity"), category);
			}
		}

	}

	/**
	 * This method is used get the Additional Field category for the options entity
	 *
	 * @return category
	 *
	 */
	public static String getCategoryForOptionEntity(String optionEntityName) {
		// Called only for its side effect: it makes sure the config, and so the reverse index, has
		// been loaded.
		getUdfConfig();
		return optionEntityVsCategory.get(optionEntityName);
	}

	/**
	 * This method is used get Instance of UDF Category
	 *
	 * @return udfAgent
	 *
	 */
	public static synchronized AdditionalFieldAgent getCategoryInstance(String category) throws Exception {
		// Together with the synchronized modifier this builds each category's agent at most once;
		// later calls return the cached instance.
		if (udfAgentMap.containsKey(category)) {
			return udfAgentMap.get(category);
		}
		// getConfig falls back to the general section, so agentName is null only when neither the
		// category nor general defines "agent".
		String agentName = (String) getConfig(category, "agent");
		if (agentName == null) {
			agentName = "DefaultUDFAgent";
		}
		// The agent class must sit in this package, expose a public constructor taking the
		// category String and implement AdditionalFieldAgent; on any failure nothing is cached,
		// the error is logged and rethrown, and the next call tries again.
		String className = "com.calvodex.servicedesk.additionalfields." + agentName;
		try {
			Class handler = Class.forName(className);
			Constructor constructor = handler.getConstructor(String.class);
			AdditionalFieldAgent agent = (AdditionalFieldAgent) constructor.newInstance(category);
			udfAgentMap.put(category, agent);
			return agent;
		} catch (Exception e) {
			LOGGER.severe("Additional Field Handler instantiation failed for the category : " + category);
			throw e;
		}
	}

	/**
	 * This method is used to get the status of the module is enabled or not
	 *
	 * @return boolean isEnabled
	 *
	 */
	public static boolean isModuleEnabled(String category) {
		// Three outcomes: "custom_module" checks the license and then a global flag, any other
		// named module uses only the license check, and a category with no license_module is
		// always enabled.
		String licenseModule = (String) getConfig(category, "license_module");
		if (licenseModule != null && licenseModule.equals("custom_module")) {
			boolean isEnabled = SDPAPIUtil.validateLicenseForEntity("custom_module");
			try {
				// The CUSTOM_MODULE global flag is read only when the license check fails; an
				// exception while reading it counts as disabled.
				if (!isEnabled) {
					String isCustomModuleEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOM_MODULE",
							"CUSTOM_MODULE");
					isEnabled = isCustomModuleEnabled != null && isCustomModuleEnabled.equals("true");
				}
			} catch (Exception e) {
				return false;
			}
			return isEnabled;
		} else if (licenseModule != null) { // block for other modules
			return SDPAPIUtil.validateLicenseForEntity(licenseModule);
		}
		return true;
	}

	/**
	 * This method is used get UDF field type count
	 * 
	 * @param category,
	 *            tableNames, multiSelectTables, resultJSON
	 * The counts are filled into resultJSON
	 */
	public static void getUDFTypeWiseCount(String category, JSONArray tableNames, JSONArray multiSelectTables,
			JSONObject resultJSON) throws Exception {

		// The table list is required; a null list fails with code 4012, naming "current_tables".
		if (tableNames == null) {
			throw new SDPAPIException(4012, "current_tables");
		}

		int textFieldCount = 0;
		int numericFieldCount = 0;

		// Seeds resultJSON with 0 for every supported type so types with no fields still appear.
		// Numeric, Decimal and Percentage share the "Numeric" key, the five text types share the
		// "Text" key, and other entries drop a "|limit" suffix first, so "Date/Time|5" seeds the
		// key mapped for "Date/Time".
		JSONArray supportedTypes = (JSONArray) getConfig(category, "field_types");
		for (Object type : supportedTypes) {
			if (type.equals("Numeric") || type.equals("Decimal") || type.equals("Percentage")) {
				resultJSON.put(AdditionalFieldConstants.UDF_FIELD_TYPES.get("Numeric"), 0);
			} else if (type.equals("Single Line") || type.equals("Multi Line") || type.equals("Email")
					|| type.equals("Url") || type.equals("Phone")) {
				resultJSON.put(AdditionalFieldConstants.UDF_FIELD_TYPES.get("Text"), 0);
			} else {
				resultJSON.put(AdditionalFieldConstants.UDF_FIELD_TYPES.get(type.toString().split("\\|")[0]), 0);
			}
		}

		SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID").count());
		query.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
		// The or() wraps the whole earlier criteria, giving (TABLENAME IN tables AND IS_UDF) OR
		// TABLENAME IN multi-select tables, so multi-select rows are counted whatever their IS_UDF
		// value.
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames.toList().toArray(),
				QueryConstants.IN);
		crit = crit
				.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.valueOf(true), QueryConstants.EQUAL));
		if (multiSelectTables != null) {
			crit = crit.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),
					multiSelectTables.toList().toArray(), QueryConstants.IN));
		}
		query.setCriteria(crit);
		// Grouping by FIELD_TYPE returns one row per type as [count, type]; the cast below expects
		// the count as an Integer.
		query.setGroupByClause(new GroupByClause(Arrays.asList(
				new GroupByColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"), true))));
		List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(query, false);
		for (Iterator iterator = resultObj.iterator(); iterator.hasNext();) {
			Object[] obj = (Object[]) iterator.next();
			int count = (Integer) obj[0];
			String fieldType = (String) obj[1];

			if (fieldType.equals("Single Line") || fieldType.equals("Multi Line") || fieldType.equals("Email")
					|| fieldType.equals("Url") || fieldType.equals("Phone")) {
				textFieldCount += count;
			} else if (fieldType.equals("Numeric") || fieldType.equals("Decimal") || fieldType.equals("Percentage")) {
				numericFieldCount += count;
			} else {
				resultJSON.put(AdditionalFieldConstants.UDF_FIELD_TYPES.get(fieldType), count);
			}
		}

		// Update the count
		if (resultJSON.has(AdditionalFieldConstants.UDF_FIELD_TYPES.get("Numeric"))) {
			resultJSON.put(AdditionalFieldConstants.UDF_FIELD_TYPES.get("Numeric"), numericFieldCount);
		}
		if (resultJSON.has(AdditionalFieldConstants.UDF_FIELD_TYPES.get("Text"))) {
			resultJSON.put(AdditionalFieldConstants.UDF_FIELD_TYPES.get("Text"), textFieldCount);
		}
	}

	/**
	 * This method is used to get the config of corresponding category
	 * @return Object config
	 */
	public static Object getConfig(String category, String config) {
		// An unknown category reads the whole general section; a missing key returns null, and the
		// value's type depends on the key (array, string, boolean, number), so callers cast it.
		JSONObject configJson = getUdfConfig().optJSONObject(category);
		if (configJson == null) {
			configJson = getUdfConfig().getJSONObject("general");
		}
		return configJson.opt(config);
	}

	/**
	 * This method is used check if the field type of fields can be converted
	 * 
	 * @param oldValue
	 * @param newValue
	 * @return isConvertable
	 */
	public static boolean canChangeFieldType(String oldValue, String newValue) {
		// Symmetric check: true when either type maps to the other in CHANGEABLE_FIELDS_MAP. If A
		// maps to B, both (A, B) and (B, A) are allowed, while (A, A) is not unless A maps to
		// itself.
		return (AdditionalFieldConstants.CHANGEABLE_FIELDS_MAP.get(oldValue) != null
				&& AdditionalFieldConstants.CHANGEABLE_FIELDS_MAP.get(oldValue).equals(newValue))
				|| (AdditionalFieldConstants.CHANGEABLE_FIELDS_MAP.get(newValue) != null
						&& AdditionalFieldConstants.CHANGEABLE_FIELDS_MAP.get(newValue).equals(oldValue));
	}

	/**
	 * This method returns whether the FieldType is supported for the category or not
	 * @param fieldTypeStr
	 * @return isSupportedFieldType
	 * @throws Exception
	 */
	public static boolean isSupportedFieldType(Long categoryId, String category, String fieldTypeStr)
			throws Exception {
		// Entries are "Type" or "Type|limit". contains is only a pre-filter and the exact match on
		// the first part decides, so "Line" does not match "Single Line". A missing list or a type
		// not listed gives false.
		JSONArray fieldTypeArray = (JSONArray) getConfig(category, "field_types");
		if (fieldTypeArray == null) {
			return false;
		}
		for (int i = 0; i < fieldTypeArray.length(); i++) {
			String fieldType = fieldTypeArray.getString(i);
			if (fieldType.contains(fieldTypeStr)) {
				String[] typeArr = fieldType.split("\\|");
				if (typeArr.length == 1 && typeArr[0].equals(fieldTypeStr)) {
					return true;
				} else if (typeArr.length == 2 && typeArr[0].equals(fieldTypeStr)) {
					// A limited type is allowed only while fewer fields of that type exist in the
					// category: with "Decimal|3", 2 existing fields return true and 3 throw
					// UDF_TYPE_LIMIT_EXCEEDED. A suffix that is not an integer throws
					// NumberFormatException.
					int allowedFieldsCount = Integer.parseInt(typeArr[1]);
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
					selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID").count());
					Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), typeArr[0],
							QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId,
							QueryConstants.EQUAL));
					criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"),
							Boolean.valueOf(true), QueryConstants.EQUAL));
					selectQuery.setCriteria(criteria);
					long existingFieldsCount = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
					if (allowedFieldsCount > existingFieldsCount) {
						return true;
					} else {
						throw new SDPAPIException(
								ApiInterfaceUtil.getApiInterfaceImpl()
										.getMessageForErrorCode(APICodes.CodeEnum.UDF_TYPE_LIMIT_EXCEEDED.getCode()),
								new Object[] { typeArr[0] }, APICodes.CodeEnum.UDF_TYPE_LIMIT_EXCEEDED.getCode(),
								(JSONObject) null);
					}
				}
			}
		}

		return false;
	}

	/**
	 * This method is used to check whether we need to store the key or name of the selected value from options entity
	 * @return saveSelectableValueAsText
	 */
	public static boolean saveSelectableValueAsText(String category) {
		// The key must resolve to a value in the category or general section; its string form is
		// parsed, so only "true" in any case gives true.
		return Boolean.parseBoolean(getConfig(category, "save_selectable_value_as_text").toString());
	}

	/**
	 * This method is used to check whether the UDF field is allowed to refer entity or not
	 * @param entity, category
	 * @return isEntityAllowedToRefer
	 */
	public static boolean isEntityAllowedToRefer(Entity entity, String category) {
		// Dynamic entities are always allowed; other entities must be listed by name in
		// entities_to_refer, and a category without that list allows none.
		if (entity.isDynamicEntity()) {
			return true;
		}
		JSONArray refEntArray = (JSONArray) getConfig(category, "entities_to_refer");
		if (refEntArray == null) {
			return false;
		}
		return refEntArray.toList().contains(entity.getName()) || entity.isDynamicEntity();
	}

	/**
	 * Validates the Additional Attributes of an option against the given attribute config
	 *
	 */
	public static void validateAdditionalAttributes(JSONObject additionalAttributeConfig, JSONObject option)
			throws SDPAPIException {
		// Input names not in the config are rejected first with code 4001. Each configured
		// attribute is then checked: mandatory ones must be present and not JSON null, and present
		// values must match the configured "type" as judged by isValidDataType.
		JSONObject attrObj = option.optJSONObject("additional_attributes");
		List<String> configuredAttributeNames = Arrays.asList(JSONObject.getNames(additionalAttributeConfig));

		if (attrObj != null && attrObj.length() > 0) {
			List<String> inputAttributeNames = new ArrayList<>();
			Collections.addAll(inputAttributeNames, JSONObject.getNames(attrObj));
			inputAttributeNames.removeAll(configuredAttributeNames);
			if (!inputAttributeNames.isEmpty()) { // throws error if any attribute is not found in json config
				throw new SDPAPIException(4001, "additional_attributes");
			}
		}

		for (String name : configuredAttributeNames) {
			JSONObject configObj = additionalAttributeConfig.getJSONObject(name);
			if (configObj.optBoolean("mandatory")) {
				// isNull is true both for a missing key and for an explicit null, so sending null
				// for a mandatory attribute fails the same way as leaving it out.
				if (attrObj == null || attrObj.isNull(name)) {// throws error in case mandatory attr is not specified
					throw new SDPAPIException(
							APICodes.CodeEnum.OPTIONS_ADDITIONAL_ATTRIBUTE_VALUE_NOT_PROVIDED.getCode(), name);
				}
			}
			if (attrObj != null && !attrObj.isNull(name) && !configObj.isNull("type")) {
				if (!isValidDataType(attrObj.get(name), (configObj.getString("type")))) {// throws error for Attr
																							// DataType mismatch error
					throw new SDPAPIException(
							APICodes.CodeEnum.OPTIONS_ADDITIONAL_ATTRIBUTE_TYPE_MISMATCH.getCode(), name);
				}
			}
		}
	}

	/**
	 * Inserts a placeholder option marked deleted with VALUE_INDEX -1, so a criterion can refer to
	 * a value the field does not list; the new PickListID is read back from the same Row object
	 * after the update.
	 */
	private static long addInactiveUdfOption(String picklistTable, Object value, DynamicField field)
			throws DataAccessException {
		Row missingOptionRow = new Row(picklistTable);
		missingOptionRow.set("TABLENAME", field.getTableName());
		missingOptionRow.set("COLUMNNAME", field.getColumnName());
		missingOptionRow.set("IS_DELETED", Boolean.valueOf(true));
		missingOptionRow.set("VALUE", value);
		missingOptionRow.set("VALUE_INDEX", -1);
		missingOptionRow.set("FIELD_ID", field.getId());
		DataObject missingOptionDO = DataAccessUtil.getInstance().constructDataObject();
		missingOptionDO.addRow(missingOptionRow);
		DataAccessUtil.getInstance().update(missingOptionDO);
		return missingOptionRow.getLong("PickListID");
	}

	/**
	 * This method transforms the UDF option criteria: option values are replaced by their PickListValue id (values
	 * not found are added as inactive options), and text conditions are applied on the option name.
	 *
	 **/

	public static String transformUdfCriteria(Entity entity, String criteria) throws DataAccessException {
		// Options live in the option entity's identifier table when the module's category
		// configures an option_entity; otherwise the shared UDF_PickListValues table is used.
		String picklistTable =  null;
		SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(entity.getName());
		if (sdModuleDetail != null) {
			String category = sdModuleDetail.getCategoryName();
			String optionEntityName = (String) AdditionalFieldUtil.getConfig(category, "option_entity");
			if(optionEntityName != null) {
				Entity optionEntity = Entity.getByName(optionEntityName);
				picklistTable = optionEntity.getIdentifierField().getTableName();
			}
		}
		if(picklistTable == null) {
			picklistTable = "UDF_PickListValues";
		}
		JSONArray jsonArray = null;
		if (criteria == null) {
			// The module lookup above still runs for a null criteria string; only then is null
			// returned unchanged.
			return null;
		}
		// Accepts a single criterion object or an array; a single object is wrapped here and
		// unwrapped at the end, so the output has the same shape as the input.
		if (criteria.startsWith("{")) {
			jsonArray = new JSONArray().put(new JSONObject(criteria));
		} else {
			jsonArray = new JSONArray(criteria);
		}
		for (Object object : jsonArray) {
			JSONObject criteriaJSON = (JSONObject) object;
			DynamicField field = null;
			boolean isValidUDFField = false;
			// A field name is either a direct field or "holder.name". The split limit of 2 keeps
			// any further dots in the second part, so "h.a.b" resolves holder "h" and field "a.b".
			String[] fieldNameToken = criteriaJSON.optString("field").split("[.]", 2);
			if (fieldNameToken.length == 1) {
				Field tmpField = EntityFields.getFieldByName(entity, fieldNameToken[0]);
				if (tmpField != null && tmpField.isDynamicField()) {
					isValidUDFField = true;
					field = (DynamicField) tmpField;
				}
			} else if (fieldNameToken.length == 2) {
				String udfHolderName = fieldNameToken[0];
				Field udfHolder = EntityFields.getFieldByName(entity, udfHolderName);
				// The holder part must name an existing field of the entity; the field part is
				// then resolved inside that holder.
				if (udfHolder.isUDFFieldHolder()) {
					String fieldName = fieldNameToken[1];
					field = (DynamicField) UDFValueHandler.getDynamicField(udfHolder, fieldName);
					if (field != null) {
						isValidUDFField = true;
					}
				}
			}
			// Only fields that reference the option entity, or an entity derived from it, are
			// rewritten; other criteria pass through apart from their children.
			if (isValidUDFField && field.getRefEntity() != null
					&& (field.getRefEntity().getName().equals("option") || field.getRefEntity().isDescendantOf(Entity.getByName("option")))) {
				String condition = criteriaJSON.optString("condition");
				// Text-match conditions compare against the option's name, so "field" gets ".name"
				// appended and the values are left as typed.
				if (condition.equals("starts with") || condition.equals("ends with") || condition.equals("contains")
						|| condition.equals("not contains")) {
					criteriaJSON.put("field", criteriaJSON.optString("field") + ".name");
				} else {
					JSONArray values = null;
					// An explicit "values" array is used as is; a single "value" is wrapped, and
					// an empty value string yields an empty array, which leaves this criterion
					// unchanged.
					if (criteriaJSON.has("values")) {
						values = criteriaJSON.optJSONArray("values");
					} else if (criteriaJSON.has("value")) {
						String originalValue = criteriaJSON.optString("value");
						values = new JSONArray();
						if (originalValue != null && !originalValue.isEmpty()) {
							values.put(originalValue);
						}
					}
					if (values != null && !values.isEmpty()) {
						JSONArray transformedValues = new JSONArray();
						// One query fetches every matching option row of this field, and each
						// value is then resolved from that DataObject in memory.
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(picklistTable));
						selectQuery.addSelectColumn(Column.getColumn(picklistTable, "PickListID"));
						selectQuery.addSelectColumn(Column.getColumn(picklistTable, "VALUE"));
						Criteria baseCriteria = new Criteria(Column.getColumn(picklistTable, "FIELD_ID"), field.getId(),
								QueryConstants.EQUAL);
						baseCriteria = baseCriteria.and(new Criteria(Column.getColumn(picklistTable, "VALUE"),
								values.toList().toArray(), QueryConstants.IN));
						selectQuery.setCriteria(baseCriteria);
						DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
						for (Object value : values) {
							// Values starting with "$" are passed through unchanged and are not
							// looked up.
							if (value.toString().startsWith("$")) {
								transformedValues.put(value);
							} else {
								Row row = dataObject.getRow(picklistTable,
										new Criteria(Column.getColumn(picklistTable, "VALUE"), value,
												QueryConstants.EQUAL));
								// A value with no option row gets a new inactive option: with
								// values ["High", "Old"] where only High exists, the result is
								// [{"id": idOfHigh}, {"id": newInactiveId}].
								if (row == null) {
									JSONObject idNameJSON = new JSONObject();
									transformedValues.put(idNameJSON);
									idNameJSON.put("id", addInactiveUdfOption(picklistTable, value, field));
								} else {
									JSONObject idNameJSON = new JSONObject();
									idNameJSON.put("id", row.getLong("PickListID"));
									transformedValues.put(idNameJSON);
								}
							}
						}
						// The result is written in the input's shape: a single "value" becomes one
						// {"id"} object, and a list stays a list.
						if (criteriaJSON.has("value")) {
							criteriaJSON.put("value", transformedValues.opt(0));
						} else {
							criteriaJSON.put("values", transformedValues);
						}
					}
				}
			}
			if (criteriaJSON.has("children")) {
				// Nested criteria are handled by serializing the children, recursing with the same
				// entity and parsing the result back.
				criteriaJSON.put("children",
						new JSONArray(transformUdfCriteria(entity, criteriaJSON.getJSONArray("children").toString())));
			}

		}
		if (criteria.startsWith("{")) {
			return jsonArray.getJSONObject(0).toString();
		} else {
			return jsonArray.toString();
		}
	}

	/*
	 * This method validates the value against the dataType passed.
	 * 
	 * @param val value to validate
	 * 
	 * @param dataType one of long, int, float, double, boolean, string
	 * 
	 */

	public static boolean isValidDataType(Object val, String dataType) {
		// Only the listed type names can pass: "string" accepts anything, and an unknown type name
		// fails. ("12.5", "int") is false, ("12.5", "double") is true and ("TRUE", "boolean") is
		// true.
		boolean isValid = true;
		try {
			String value = val.toString();
			switch (dataType) {
			case "long":
				Long.parseLong(value);
				break;
			case "int":
				Integer.parseInt(value);
				break;
			case "float":
				Float.parseFloat(value);
				break;
			case "double":
				Double.parseDouble(value);
				break;
			case "boolean":
				if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
					break;
				} else {
					isValid = false;
					break;
				}
			case "string":
				break;
			default:
				isValid = false;
			}
		} catch (NumberFormatException exception) {
			isValid = false;
		}
		return isValid;
	}

	/**
	 * This method returns the first configured UDF table which has not reached the column limit
	 * @param isMultiSelect
	 * @param category
	 * @param maxColumns
	 * @return table name
	 * @throws Exception
	 */
	public static String getNextUDFTableName(String currentTable, boolean isMultiSelect, String category, int maxColumns)
			throws Exception {
		// Tables are tried in config order, each logical name mapped to its helpdesk-specific
		// physical name; the first table that still has room is returned, and if none has room the
		// call fails with 16000.
		JSONArray jsonArray = (JSONArray) AdditionalFieldUtil.getConfig(category,
				isMultiSelect ? "current_multi_select_tables" : "current_tables");
		for (int index = 0; index < jsonArray.length(); index++) {
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(
					MDHSettings.getInstance().getDynamicTableName(jsonArray.getString(index)));
			if (!isMaxColumnLimitReached(isMultiSelect, tableDef.columnCount(), maxColumns)) {
				return MDHSettings.getInstance().getDynamicTableName(jsonArray.getString(index));
			}
		}
		throw new SDPAPIException(16000);
	}

	/**
	 * This method return the boolean value based on column count
	 * @param isMultiSelect
	 * @param currentTableColumnCount
	 * @param maxColumns
	 * @return true if column count in current table is >= max column config
	 */
	public static boolean isMaxColumnLimitReached(boolean isMultiSelect, int currentTableColumnCount, int maxColumns) {
		// A regular table is full at maxColumns + 1 columns and a multi-select table at maxColumns
		// + 2; with maxColumns 100, those are 101 and 102.
		if (isMultiSelect ? currentTableColumnCount >= maxColumns + 2 : currentTableColumnCount >= maxColumns + 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * This method is to update current Category table name
	 * @param categoryId, tableName, isMultiSelect
	 */
	public static void updateCategoryTableName(Long categoryId, String tableName, Boolean isMultiSelect) throws Exception {
		UpdateQuery updateQuery=new UpdateQueryImpl("EntityCategoryConfig");
		updateQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig","CATEGORY_ID"),categoryId,QueryConstants.EQUAL));
		// Updates every EntityCategoryConfig row of the category; isMultiSelect is unboxed here,
		// so it must not be null.
		String columnName = isMultiSelect?"CURRENT_MULTISELECT_TABLE":"CURRENT_TABLE";
		updateQuery.setUpdateColumn(columnName,tableName);
		DataAccessUtil.getInstance().update(updateQuery);
	}

	/**
	 * This method will help to get extra template tables for column creation.
	 * @param category, udfTable
	 * @return extra template table list
 	 */
	public static List<String> getExtraTablesForColumnCreation(String category,String udfTable) {
		// For each extra entity listed in the config, adds the template table paired with
		// udfTable; if no pairing exists, null is added, so the list can hold nulls.
		List<String> extraTableList = new ArrayList<>();
		Object additionalEntities = AdditionalFieldUtil.getConfig(category,
				"additional_entities_for_column_creation");
		if (additionalEntities != null) {
			JSONArray additionalEntitiesArray = (JSONArray)additionalEntities;
			for(int index=0;index<additionalEntitiesArray.length();index++) {
				Map<String,String> udfTableVsTemplateTableMap =  getUDFTableVsTemplateTableMap(category,additionalEntitiesArray.getString(index));
				extraTableList.add(udfTableVsTemplateTableMap.get(udfTable));
			}			
		}
		return extraTableList;
	}

	/**
	 * This method will help to get map udf table as key and template table as value
	 * @param category, additionalEntity
	 * @return UDF Table Vs template Table Map
 	 */
	public static Map<String,String> getUDFTableVsTemplateTableMap(String category,String template){
		// The i-th current table is paired with the i-th entry of "<template>_current_tables", so
		// both arrays must have the same order and length. Each pair is repeated for every
		// helpdesk: the default helpdesk uses the base names and the others add "_" plus their id.
		Map<String,String> map = new HashMap<>();
		JSONArray currentTables = (JSONArray)AdditionalFieldUtil.getConfig(category,"current_tables");
		JSONArray currentTemplateTables = (JSONArray)AdditionalFieldUtil.getConfig(category,template+"_"+"current_tables");
		for(int index=0;index<currentTables.length();index++){
			Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
			for (Object keyObj:helpdeskDetails.keySet()){
				Long helpdeskID = (Long)keyObj;
				if(MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID)){
					// With tables [T1], templates [P1] and helpdesks 1 (default) and 7, the map
					// gets T1 -> P1 and T1_7 -> P1_7.
					map.put(currentTables.getString(index),currentTemplateTables.getString(index));
				} else {
					map.put(currentTables.getString(index)+"_"+helpdeskID,currentTemplateTables.getString(index)+"_"+helpdeskID);
				}
			}
		}
		// Multi-select tables are paired the same way, but only when the category configures them;
		// the matching template key must then exist as well.
		JSONArray currentMultiSelectTables = (JSONArray)AdditionalFieldUtil.getConfig(category,"current_multi_select_tables");
		if(currentMultiSelectTables!=null) {
			JSONArray currentMultiSelectTemplateTables = (JSONArray)AdditionalFieldUtil.getConfig(category,template+"_"+"current_multi_select_tables");
			for (int index=0;index<currentMultiSelectTables.length();index++){
				Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
				for (Object keyObj:helpdeskDetails.keySet()){
					Long helpdeskID = (Long)keyObj;
					if(MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID)){
						map.put(currentMultiSelectTables.getString(index),currentMultiSelectTemplateTables.getString(index));
					} else {
						map.put(currentMultiSelectTables.getString(index)+"_"+helpdeskID,currentMultiSelectTemplateTables.getString(index)+"_"+helpdeskID);
					}
				}
			}
		}

		return map;
	}
	
	/**
	 * This method is used to get parent Udf field vs its child Udf fields
	 *
	 * @return Map
	 *
	 */
	public static Map<Long, List<Long>> getParentVsChildColumnsMap() throws Exception {
		// On a cache miss both hierarchy maps are rebuilt together and the lookup is repeated; the
		// entries are registered against ColumnAliases as their table.
		Map<Long, List<Long>> parentVsChildColumnsMap = (Map<Long, List<Long>>) CacheUtil
				.getFromCache("PARENT_VS_CHILD_UDF_COLUMNS_MAP");
		if (parentVsChildColumnsMap == null) {
			loadUDFFieldsHierarchy();
			parentVsChildColumnsMap = (Map<Long, List<Long>>) CacheUtil
					.getFromCache("PARENT_VS_CHILD_UDF_COLUMNS_MAP");
		}
		return parentVsChildColumnsMap;
	}
	
	/**
	 * This method is used to get child udf field  vs its parent UDF field
	 *
	 * @return Map
	 *
	 */
	public static Map<Long, Long> getChildVsParentColumnMap() throws Exception {
		Map<Long, Long> childVsParentColumnMap = (Map<Long, Long>) CacheUtil
				.getFromCache("CHILD_VS_PARENT_UDF_COLUMNS_MAP");
		if (childVsParentColumnMap == null) {
			loadUDFFieldsHierarchy();
			childVsParentColumnMap = (Map<Long, Long>) CacheUtil
					.getFromCache("CHILD_VS_PARENT_UDF_COLUMNS_MAP");
		}
		return childVsParentColumnMap;
	}
	
	/**
	 * This method is used to get the parent UDF Field id for the passed child UDF field id
	 *
	 * @param ChildUDFColumnId
	 * @return parentUDFColumnId
	 *
	 */

	public static Long getParentUDFColumnId(Long childUDFColumnId) throws Exception {
		// Climbs parent links to the top ancestor: with C -> B and B -> A, starting at C gives B,
		// then A, and stops because A has no parent. A field with no parent returns null.
		Long parentColumnId = getChildVsParentColumnMap().get(childUDFColumnId);
		while(true) {
			Long tempId = getChildVsParentColumnMap().get(parentColumnId);
			if(tempId==null) {
				break;
			}
			parentColumnId = tempId;
		}
		return parentColumnId;
	}
	
	/**
	 * This method is used to get the  child UDF Field ids for the passed UDF parent field id
	 *
	 * @param parentUDFColumnId
	 * @return child UDF field ids
	 *
	 */
	
	public static List<Long> getChildUDFColumnIds(Long parentUDFColumnId) throws Exception {
		// Returns direct children only, not grandchildren. The list returned is the cached one, so
		// callers that change it must copy it first; an empty new list is returned when there are
		// no children.
		List<Long> childIds = getParentVsChildColumnsMap().get(parentUDFColumnId);
		if(childIds == null) {
			return new ArrayList<Long>();
		}
		return childIds;
	}

	/**
	 * This method is used to get the number of options present for a UDF field
	 * @param picklistTable
	 * @param fieldId
	 * @return long count
	 * @throws Exception
	 */
	public static long getOptionsCountForAField(String picklistTable, Long fieldId) throws Exception {
		// Counts only options that are not deleted, so inactive placeholders and removed options
		// do not count toward limits.
		SelectQuery selectQuery = new SelectQueryImpl(new Table(picklistTable));
		selectQuery.addSelectColumn(Column.getColumn(picklistTable, "PickListID").count());
		Criteria criteria = new Criteria(Column.getColumn(picklistTable, "FIELD_ID"), fieldId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(picklistTable, "IS_DELETED"),Boolean.valueOf(false), QueryConstants.EQUAL ));
		selectQuery.setCriteria(criteria);
		return DButilities.getInstance().executeAndGetCountFromDB(selectQuery,1);
	}

	/**
	 * This method is used to update the column status to draft or published
	 * @param fieldId
	 * @param inactive
	 * @throws Exception
	 */
	public static void updateFieldStatus(Long fieldId, boolean inactive) throws Exception {
		// Copies the cached child list before adding the field itself, so the cache is left
		// unchanged. Only the field and its direct children change state.
		List<Long> childIds = new ArrayList<>(getChildUDFColumnIds(fieldId));
		childIds.add(fieldId);

		UpdateQuery updateQuery = new UpdateQueryImpl("ColumnAliases");
		updateQuery.setUpdateColumn("INACTIVE", Boolean.valueOf(inactive));
		updateQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), childIds.toArray(),
				QueryConstants.IN));

		DataAccessUtil.getInstance().update(updateQuery);
		// Records the new state as "draft" or "published" under "field_<id>_status" in the current
		// API request, so a request must be active in APIContext.
		String key = new StringBuilder().append("field_").append(fieldId).append("_").append("status").toString();
		if (inactive) {
			APIContext.getAPIRequest().setTransientValue(key, "draft");
		} else {
			APIContext.getAPIRequest().setTransientValue(key, "published");
		}
	}

	/**
	 * This method is used to check whether the options limit for a field exceeds the required limit
	 * @param category
	 * @param fieldType
	 * @param fieldId
	 * @param tableName
	 * @param inputSize
	 * @throws Exception
	 */
	public static void checkOptionLimit(String category, String fieldType, long fieldId, String tableName, int inputSize) throws Exception {
		AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
		// The effective limit is the smaller of the agent's per-type limit and the global
		// Max_Option_Limit. With an agent limit of 100 and a global 50, the limit is 50: 48
		// existing plus 3 new throws, while 48 plus 2 passes.
		int optionsLimit = udfAgent.getMaxOptionsAllowedLimit(fieldType);
		int defaultOptionsLimit = Integer.parseInt(
				GlobalConfigUtil.getInstance().getGlobalConfigValue("Max_Option_Limit", "UDF_Framework"));
		if (optionsLimit > defaultOptionsLimit) {
			optionsLimit = defaultOptionsLimit;
		}
		long existingOptionsCount = getOptionsCountForAField(tableName, fieldId);
		if (existingOptionsCount + inputSize > optionsLimit) {
				throw new SDPAPIException(
						APICodes.CodeEnum.UDF_OPTIONS_LIMIT_EXCEEDED.getCode());
		}
	}

	public static EntityBeanObject getUdfFieldBean(APIRequest apiRequest, long fieldId) throws Exception{
		// Request-scoped memo under "field_<id>", so repeated lookups in one request build the
		// bean only once.
		EntityBeanObject fieldObj = (EntityBeanObject) apiRequest.getTransientValue("field_" + fieldId);
		if(fieldObj == null){
			fieldObj = EntityBeanUtil.getTempObject(Entity.getByName("udf_field"), Long.valueOf(fieldId));
			apiRequest.setTransientValue("field_" + fieldId, fieldObj);
		}
		return fieldObj;
	}

	/**
	 * This method is used to get the next index (max index + 1) for the options of a field; if there is no index the value will be 1
	 * @param picklistTable
	 * @param fieldId
	 * @return int next index
	 * @throws Exception
	 */
	public static int getIndexForOption(String picklistTable, Long fieldId) throws Exception {
		// Next index is the highest VALUE_INDEX among non-deleted options plus 1: indexes 1, 2 and
		// 5 give 6. Deleted placeholders with -1 are excluded, and a field with no options gets 1.
		SelectQuery selectQuery = new SelectQueryImpl(new Table(picklistTable));
		selectQuery.addSelectColumn(Column.getColumn(picklistTable, "VALUE_INDEX").maximum());
		Criteria criteria = new Criteria(Column.getColumn(picklistTable, "FIELD_ID"), fieldId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(picklistTable, "IS_DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL ));
		selectQuery.setCriteria(criteria);
		List<Object[]> objectList = DButilities.getInstance().executeAndGetValueFromDB(selectQuery,false);
		if(objectList.isEmpty() || objectList.get(0) == null || objectList.get(0).length == 0 || objectList.get(0)[0] == null) {
			return 1;
		}
		return ((Integer) objectList.get(0)[0]).intValue() + 1;
	}

	/**
	 * This method is used to construct the option bean for a picklist row and return it
	 * @return EntityBeanObject
	 */
	private static EntityBeanObject getUDFOptionBean(String entity, Row optionRow, Map<Long, JSONObject> fieldIdVsOptionsAttributeConfig, String imagesTable, Map<Long, String> imgFieldIdVsName, DataObject picklistImagesDO) throws Exception {
		// Fills id, name, deleted flag and FIELD_ID from the option row. Each configured
		// additional attribute is read from its "column_name" column, with JSON null when the
		// column is empty.
		Long fieldId = optionRow.getLong("FIELD_ID");
		EntityBeanObject entityBeanObject = EntityBeanObject.getNewBeanObject(Entity.getByName(entity));
		Long pickListId = optionRow.getLong("PickListID");
		entityBeanObject.setId(pickListId);
		entityBeanObject.put("name",optionRow.get("VALUE"));
		entityBeanObject.put("deleted",optionRow.getBoolean("IS_DELETED"));
		entityBeanObject.put("FIELD_ID", fieldId);
		JSONObject optionsAttributeConfig = fieldIdVsOptionsAttributeConfig.get(fieldId);
		if(optionsAttributeConfig != null) {
			JSONObject attributes = new JSONObject();
			Iterator<String> iterator = optionsAttributeConfig.keys();
			while(iterator.hasNext()) {
				String attribute = iterator.next();
				JSONObject attributeConfig = optionsAttributeConfig.getJSONObject(attribute);
				String attributeColumn = attributeConfig.getString("column_name");
				attributes.put(attribute, optionRow.get(attributeColumn) != null ? optionRow.getString(attributeColumn) : JSONObject.NULL);
			}
			entityBeanObject.put("additional_attributes", attributes);
		}
		String imgFieldName = imgFieldIdVsName.get(fieldId);
		// Only fields flagged as having images get a "pictures" array, which can be empty. Each
		// URL is "/api/v3" + entity path + "/" + field API name + "/" + option id + "/images/" +
		// media id.
		if(imgFieldName != null) {
			JSONArray jsonArray = new JSONArray();
			DataObject imagesDO = picklistImagesDO.getDataObject(imagesTable, new Criteria(Column.getColumn(imagesTable, "PickListID"), pickListId, QueryConstants.EQUAL));
			if(imagesDO.containsTable(imagesTable)) {
				Entity entityObj = Entity.getByName(CustomModuleUtil.getModuleDetails(CustomModuleUtil.getEntityIDForField(fieldId)).getName());
				String imgContentUrl = "/api/v3" + entityObj.getPath() + "/";
				imgContentUrl += imgFieldName+"/"+pickListId+ "/images/";
				Iterator<Row> iterator = imagesDO.getRows(imagesTable);
				while(iterator.hasNext()) {
					Row row = iterator.next();
					JSONObject pictureObj = new JSONObject();
					Long imageId = row.getLong("MEDIAID");
					pictureObj.put("id",imageId);
					pictureObj.put("content-url", imgContentUrl+ imageId);
					jsonArray.put(pictureObj);
				}
			}
			entityBeanObject.put("pictures",jsonArray);
		}
		return entityBeanObject;
	}

	/**
	 * This method will help to load all instances of a option entity into cache, so that we can create EBO for any option id from cache
	 * @throws Exception
	 */

	public static Map<Long, JSONObject> loadUDFOptionsPartialDataCache(String entityName) throws Exception {
		// First reads the category's selectable fields to collect attribute configs and image
		// flags. The whole images table is loaded only if some field has images, and the option
		// rows are then read in pages. The map is cached under "<ENTITY>_UDF_PARTIAL_DATA" against
		// the option and images tables.
		Entity entity = Entity.getByName(entityName);
		String identifierTable = entity.getIdentifierField().getTableName();
		String imagesTable = EntityFields.getFieldByName(entity, "pictures").getTableName();
		Long categoryId = CustomModuleUtil.getCategoryId(AdditionalFieldUtil.getCategoryForOptionEntity(entityName));
		SelectQuery udfSelectQuery = new SelectQueryImpl(new Table("ColumnAliases"));
		udfSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		udfSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "OPTIONS_ADDITIONAL_ATTRIBUTES"));
		udfSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "OPTIONS_HAS_IMAGE"));
		udfSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
		Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId,
				QueryConstants.EQUAL);
		udfCriteria = udfCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"),
				AdditionalFieldConstants.SELECTABLE_FIELD_TYPES.toArray(), QueryConstants.IN));
		udfSelectQuery.setCriteria(udfCriteria);
		DataObject udfDO = DataAccessUtil.getInstance().get(udfSelectQuery);
		Iterator<Row> udfIterator = udfDO.getRows("ColumnAliases");
		Map<Long, JSONObject> fieldIdVsOptionsAttributeConfig = new HashMap<>();
		Map<Long, String> imgFieldIdVsName = new HashMap<>();
		while (udfIterator.hasNext()) {
			Row row = udfIterator.next();
			Long fieldId = row.getLong("COLUMNALIASESID");
			String optionsAttributeConfig = row.getString("OPTIONS_ADDITIONAL_ATTRIBUTES");
			Boolean optionHasImage = row.getBoolean("OPTIONS_HAS_IMAGE");
			if (optionsAttributeConfig != null) {
				fieldIdVsOptionsAttributeConfig.put(fieldId, new JSONObject(optionsAttributeConfig));
			}
			if (optionHasImage) {
				imgFieldIdVsName.put(fieldId, row.getString("API_NAME"));
			}
		}
		DataObject imagesDO = DataAccessUtil.getInstance().constructDataObject();
		if (!imgFieldIdVsName.isEmpty()) {
			SelectQuery imagesSelectQuery = new SelectQueryImpl(new Table(imagesTable));
			imagesSelectQuery.addSelectColumn(Column.getColumn(imagesTable, "PickListID"));
			imagesSelectQuery.addSelectColumn(Column.getColumn(imagesTable, "MEDIAID"));
			imagesDO = DataAccessUtil.getInstance().get(imagesSelectQuery);
		}
		int fetchLimit = 50000;
		int startIndex = 1;
		boolean hasMoreRows = false;
		Map<Long, JSONObject> partialDataMap = new HashMap<>();
		do {
			hasMoreRows = false;
			SelectQuery selectQuery = new SelectQueryImpl(new Table(identifierTable));
			selectQuery.addSelectColumn(Column.getColumn(identifierTable, "PickListID"));
			selectQuery.addSelectColumn(Column.getColumn(identifierTable, "VALUE"));
			selectQuery.addSelectColumn(Column.getColumn(identifierTable, "FIELD_ID"));
			selectQuery.addSelectColumn(Column.getColumn(identifierTable, "IS_DELETED"));
			selectQuery.addSelectColumn(Column.getColumn(identifierTable, "ATTRIBUTE_1"));
			selectQuery.addSelectColumn(Column.getColumn(identifierTable, "ATTRIBUTE_2"));
			selectQuery.addSelectColumn(Column.getColumn(identifierTable, "ATTRIBUTE_3"));
			selectQuery.addSelectColumn(Column.getColumn(identifierTable, "ATTRIBUTE_4"));
			selectQuery.addSelectColumn(Column.getColumn(identifierTable, "ATTRIBUTE_5"));
			SelectQuery subQuery = new SelectQueryImpl(new Table("ColumnAliases"));
			subQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"),
					AdditionalFieldConstants.SELECTABLE_FIELD_TYPES.toArray(), QueryConstants.IN);
			criteria = criteria.and(
					new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
			subQuery.setCriteria(criteria);
			DerivedColumn derivedColumn = new DerivedColumn("COLUMNALIASESID", subQuery);
			selectQuery.setCriteria(
					new Criteria(Column.getColumn(identifierTable, "FIELD_ID"), derivedColumn, QueryConstants.IN));
			// one extra row is fetched to find whether more rows are present
			Range range = new Range(startIndex, fetchLimit + 1);
			selectQuery.setRange(range);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(identifierTable, "PickListID"), true));
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows(identifierTable);
			int index = 1;
			while (iterator.hasNext()) {
				Row row = iterator.next();
				// index grows only for stored rows, so reaching fetchLimit + 1 means this row
				// belongs to the next page; it is not stored and is read again there.
				if (index == fetchLimit + 1) {
					hasMoreRows = true;
					startIndex += fetchLimit;
				} else {
					Long pickListId = row.getLong("PickListID");
					partialDataMap.put(pickListId, getUDFOptionBean(entityName, row, fieldIdVsOptionsAttributeConfig,
							imagesTable, imgFieldIdVsName, imagesDO));
					index++;
				}
			}
		} while (hasMoreRows);
		CacheUtil.addToCache(entityName.toUpperCase() + "_UDF_PARTIAL_DATA", partialDataMap,
				Arrays.asList(identifierTable, imagesTable));
		return partialDataMap;
	}

	/**
	 * A cache miss loads every option of the entity. An unknown id returns null; a found id
	 * returns a bean marked partial and not filled, built from the cached JSON.
	 */
	public static EntityBeanObject getOptionsData(Entity entity, Long picklistId) throws Exception {
		Map<Long, JSONObject> idVsPicklistData = (Map<Long, JSONObject>) CacheUtil
				.getFromCache(entity.getName().toUpperCase() + "_UDF_PARTIAL_DATA");
		if (idVsPicklistData == null) {
			idVsPicklistData = AdditionalFieldUtil.loadUDFOptionsPartialDataCache(entity.getName());
		}
		JSONObject jsonObject = idVsPicklistData.get(picklistId);
		if (jsonObject == null) {
			return null;
		}
		EntityBeanObject partialObj = EntityBeanObject.getNewBeanObject(entity, jsonObject);
		partialObj.setPartialObject(Boolean.valueOf(true));
		partialObj.setNotFilled(Boolean.valueOf(true));
		return partialObj;
	}
	 
	/**
	 * This method is used load the parent child hierarchy from the ColumnAliases into cache
	 *
	 */
	private static void loadUDFFieldsHierarchy() throws Exception {
		// Reads only UDF rows with a REFERENCE_COLUMN_ID. Each child maps to its parent, and each
		// parent to its children in query order; if a child appears twice, the later row sets its
		// parent.
		Map<Long, List<Long>> parentVsChildColumnsMap = new HashMap<Long, List<Long>>();
		Map<Long, Long> childVsParentColumnMap = new HashMap<Long, Long>();
			SelectQuery selectQuery = new SelectQueryImpl(new Table("ColumnAliases"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_COLUMN_ID"));
			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","IS_UDF"),Boolean.valueOf(true),QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_COLUMN_ID"),null,QueryConstants.NOT_EQUAL));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows("ColumnAliases");
			while(iterator.hasNext()) {
				Row row = iterator.next();
				long columnAliasesId = row.getLong("COLUMNALIASESID");
				long parentId = row.getLong("REFERENCE_COLUMN_ID");
				if(parentVsChildColumnsMap.get(parentId) == null) {
					List<Long> childIds = new ArrayList<>();
					childIds.add(columnAliasesId);
					parentVsChildColumnsMap.put(parentId, childIds);
				} else {
					List<Long> childIds = parentVsChildColumnsMap.get(parentId);
					childIds.add(columnAliasesId);
				}
				childVsParentColumnMap.put(columnAliasesId, parentId);
			}
			CacheUtil.addToCache("PARENT_VS_CHILD_UDF_COLUMNS_MAP",parentVsChildColumnsMap, Collections.singletonList("ColumnAliases"));
			CacheUtil.addToCache("CHILD_VS_PARENT_UDF_COLUMNS_MAP",childVsParentColumnMap, Collections.singletonList("ColumnAliases"));
	}

	/**
	 * This method is used to update number of udf fields count in EntityCategoryConfig table
	 * @param Entity Id - Optional
	 * @throws Exception
	 */
	public static void udfFieldsCountUpdate(Long categoryId, Long entityId) throws Exception{
		if(entityId != null){
			// Builds (title OR description) AND category; the field ids found are left out of the
			// entity's count below.
			Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), "sdp.common.title", QueryConstants.EQUAL);
			crit = crit.or(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), "sdp.common.description", QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
			DataObject dobj = DataAccessUtil.getInstance().get("ColumnAliases", crit);
			List<Long> fieldIds = new ArrayList<>();
			Iterator<Row> rows = dobj.getRows("ColumnAliases");
			rows.forEachRemaining(row -> fieldIds.add(row.getLong("COLUMNALIASESID")));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
			selectQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID").count());
			Criteria criteria1 = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
			criteria1 = criteria1.and(new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldIds.toArray(), QueryConstants.NOT_IN));
			selectQuery.setCriteria(criteria1);
			// With an entity, counts the entity's mapped fields other than title and description,
			// and updates only that category and entity row. Without one, counts all UDFs of the
			// category and updates every row of the category.
			long totalFields = DButilities.getInstance().executeAndGetCountFromDB(selectQuery,1);
			UpdateQuery updateQuery=new UpdateQueryImpl("EntityCategoryConfig");
			updateQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig","CATEGORY_ID"),categoryId,QueryConstants.EQUAL));
			updateQuery.setCriteria(updateQuery.getCriteria().and(new Criteria(Column.getColumn("EntityCategoryConfig","ENTITY_ID"),entityId,QueryConstants.EQUAL)));
			updateQuery.setUpdateColumn("TOTAL_FIELDS",totalFields);
			DataAccessUtil.getInstance().update(updateQuery);
		} else {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID").count());
			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.valueOf(true), QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			long totalFields = DButilities.getInstance().executeAndGetCountFromDB(selectQuery,1);
			UpdateQuery updateQuery=new UpdateQueryImpl("EntityCategoryConfig");
			updateQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig","CATEGORY_ID"),categoryId,QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("TOTAL_FIELDS",totalFields);
			DataAccessUtil.getInstance().update(updateQuery);
		}
	}

	public static Long updateCIAttribute(Object obj) {
		// Inputs come from request parameters or from a HashMap of strings; attributeId must be
		// numeric or Long.valueOf throws before the try block.
		Long fieldId = Long.valueOf(getValue(obj, "attributeId"));
		String templateId = getValue(obj, "templateId");
		String fieldName = getValue(obj, "attName");
		String description = getValue(obj, "attDescription");
		String defaultValue = getValue(obj, "attDefaultValue");
		// Boolean.valueOf on a String never returns null and gives false for null, so is_pii is
		// true only when the parameter reads "true" in any case.
		Boolean isPii = Boolean.valueOf(getValue(obj, "isPii"));
		JSONArray pickListItems = new JSONArray();
		ArrayList deletePickListItems = new ArrayList();
		JSONObject inputData = new JSONObject();
		try {
			if ("pick-list".equals(getValue(obj, "fieldType"))) {
				String list = getValue(obj, "addPick");
				// Comma-separated names with empty items skipped: "a,,b" adds options a and b.
				if (list != null && list != "") {
					String[] items = list.split(",");
					for (int index = 0; index < items.length; index++) {
						if (items[index] != null && !"".equals(items[index])) {
							JSONObject jObj = new JSONObject();
							jObj.put("name", items[index]);
							pickListItems.put(jObj);
						}
					}
				}
				list = getValue(obj, "removePick");
				if (list != null && list != "") {
					String[] items = list.split(",");
					for (int index = 0; index < items.length; index++) {
						if (items[index] != null && !"".equals(items[index])) {
							deletePickListItems.add(items[index]);
						}
					}
					// Names to remove are turned into option ids; names with no matching option
					// are dropped.
					deletePickListItems = getPickListOptionIDs(deletePickListItems, fieldId);
				}
			}
			if (defaultValue != null) {
				inputData.put("default_value", defaultValue);
			}
			inputData.put("display_name", fieldName);
			if ((isPii == null) || (isPii == JSONObject.NULL) || (isPii.equals(Boolean.valueOf(true)) == false)) {
				inputData.put("is_pii", false);
			} else {
				inputData.put("is_pii", true);
			}
			inputData.put("description", description);
			Long techID = CustomModuleUtil.getEntityID("technician");
			// Sets the thread-local "user_add" flag outside MDH when the template is not the
			// technician entity, or inside MDH when the user has the SDOrgAdmin role.
			if (((!MDHSettings.getInstance().isMDHSetup()) && (!templateId.equals(techID.toString())))
					|| ((MDHSettings.getInstance().isMDHSetup())
							&& (ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")))) {
				MDHThreadLocal.setAdditionalInfo("user_add", "true");
			}
			Boolean skipAuthorization = Boolean.valueOf(false);
			Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
			// Authorization is skipped for the field, option add and option delete calls when the
			// thread-local "isSchedule" value equals "true".
			if ((isSchedule != null) && ("true".equals(isSchedule))) {
				skipAuthorization = Boolean.valueOf(true);
			}
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("udf_field", fieldId, EntityOperation.UPDATE, inputData,
					null, null, null, skipAuthorization, Boolean.valueOf(false), Boolean.valueOf(false), null,
					Boolean.valueOf(true), null, Boolean.valueOf(false));
			// Options change only after the field update succeeds; additions run before deletions,
			// and either one failing returns -1 even though the earlier steps were applied.
			if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
				if ("pick-list".equals(getValue(obj, "fieldType"))) {
					if (pickListItems.length() > 0) {
						String urlPath = "/udf_fields/" + fieldId + "/options";
						apiRequest = SDPAPIUtil.invokeBulkAddAPI("option", urlPath, pickListItems,
								MDHThreadLocal.getUserId(), skipAuthorization, false, false, false, null, false,
								Boolean.FALSE);
						if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
							LOGGER.log(Level.INFO, "Allowed values has been added successfully for pick list");
						} else {
							LOGGER.log(Level.INFO, "Allowed values additional failed for pick list");
							return Long.valueOf(-1L);
						}
					}
					if (deletePickListItems.size() > 0) {
						String urlPath = "/udf_fields/" + fieldId + "/options";
						Long[] ids = new Long[deletePickListItems.size()];
						int index = 0;
						for (Object id : deletePickListItems) {
							ids[(index++)] = Long.valueOf(id.toString());
						}
						apiRequest = SDPAPIUtil.invokeBulkDelete("option", ids, urlPath, MDHThreadLocal.getUserId(),
								false, false, false, null, Boolean.FALSE);
						if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
							LOGGER.log(Level.INFO, "Allowed values has been deleted successfully for pick list");
						} else {
							LOGGER.log(Level.INFO, "Allowed values deletion has failed for pick list");
							return Long.valueOf(-1L);
						}
					}
				}
			} else {
				// A failed field update returns -1 and makes no option changes.
				return fieldId = Long.valueOf(-1L);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception when updating attribute {0} for CI Type {1}",
					new Object[] { fieldId, templateId });
			e.printStackTrace();
			// Any exception, including one from the option calls, is logged and turned into -1.
			fieldId = Long.valueOf(-1L);
		}
		return fieldId;
	}

	/**
	 * Resolves names against UDF_PickListValues with no IS_DELETED filter, so deleted options with
	 * a matching name are returned too.
	 */
	private static ArrayList getPickListOptionIDs(ArrayList deleteItems, Long fieldID) throws Exception {
		ArrayList toReturnList = new ArrayList();
		DataObject dObj = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
		sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "FIELD_ID"));
		sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));
		sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));
		Criteria cri = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), fieldID, QueryConstants.EQUAL);
		cri = cri
				.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), deleteItems.toArray(), QueryConstants.IN));
		sql.setCriteria(cri);
		dObj = DataAccessUtil.getInstance().get(sql);
		if ((dObj != null) && (dObj.containsTable("UDF_PickListValues"))) {
			Iterator itr = dObj.getRows("UDF_PickListValues");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				toReturnList.add(row.get("PickListID"));
			}
		}
		return toReturnList;
	}

	/**
	 * Maps udf_field types to CI terms: Single Line, Multi Line and Pick List become String
	 * ("single-line", "multi-line", "pick-list"), Numeric becomes Number, and Date/Time becomes
	 * DateTime. Other types keep their name with a null dataType. ciTypeId is always 4, and
	 * pick-list values are listed only for active fields.
	 */
	public static JSONObject getAttributeProperties(Long attributeId, Long templateId) throws Exception {
		JSONObject jsonObject = new JSONObject();
		APIRequest apiCFGetResponse = SDPAPIUtil.invokeAPICall("udf_field", attributeId, EntityOperation.GET, null,
				null, Boolean.valueOf(false), null);
		JSONObject apiCFResultJSON = apiCFGetResponse.er.getResultJSON(EntityOperation.GET).getJSONObject("udf_field");
		String fieldType = apiCFResultJSON.getString("field_type");
		String dataType = null;
		if ((fieldType != null) && (("Single Line".equals(fieldType)) || ("Multi Line".equals(fieldType))
				|| ("Pick List".equals(fieldType)))) {
			dataType = "String";
			if ("Single Line".equals(fieldType)) {
				fieldType = "single-line";
			} else if ("Multi Line".equals(fieldType)) {
				fieldType = "multi-line";
			} else if ("Pick List".equals(fieldType)) {
				fieldType = "pick-list";
			}
		} else if ((fieldType != null) && ("Numeric".equals(fieldType))) {
			dataType = "Number";
			fieldType = "numeric";
		} else if ((fieldType != null) && ("Date/Time".equals(fieldType))) {
			dataType = "DateTime";
			fieldType = "date-time";
		}
		jsonObject.put("fieldName", apiCFResultJSON.get("display_name"));
		jsonObject.put("description", apiCFResultJSON.get("description"));
		jsonObject.put("ciTypeId", 4);
		jsonObject.put("fieldType", fieldType);
		jsonObject.put("dataType", dataType);
		if ((apiCFResultJSON.get("field_type").equals("Pick List")) && (!apiCFResultJSON.getBoolean("inactive"))) {
			JSONArray pickListValuesJSONArray = getAllowedValuesForPL(attributeId, apiCFResultJSON.getString("name"),
					templateId);
			String[] pickListValues = new String[pickListValuesJSONArray.length()];
			for (int i = 0; i < pickListValuesJSONArray.length(); i++) {
				JSONObject item = (JSONObject) pickListValuesJSONArray.get(i);
				pickListValues[i] = ((String) item.get("name"));
			}
			jsonObject.put("values", pickListValues);
		} else {
			jsonObject.put("values", new String[0]);
		}
		jsonObject.put("defaultValue", apiCFResultJSON.get("default_value"));
		jsonObject.put("encryptValue", apiCFResultJSON.getBoolean("is_encrypted"));
		jsonObject.put("isPii", apiCFResultJSON.getBoolean("is_pii"));
		jsonObject.put("templateId", templateId);
		return jsonObject;
	}

	/**
	 * Chooses the entity and UDF holder from the template id: orguser and user use
	 * user_udf_fields, technician uses technician_udf_fields, and the account entity uses
	 * accountudf_fields only in MSP or SCP setups.
	 */
	private static JSONArray getAllowedValuesForPL(Long attributeID, String name, Long templateID) throws Exception {
		Long orgUserID = CustomModuleUtil.getEntityID("orguser");
		Long userID = CustomModuleUtil.getEntityID("user");
		Long techID = CustomModuleUtil.getEntityID("technician");
		String holderName = "user_udf_fields";
		String entityName = "";
		if (orgUserID.equals(templateID)) {
			entityName = "orguser";
		} else if (userID.equals(templateID)) {
			entityName = "user";
		} else if (techID.equals(templateID)) {
			entityName = "technician";
			holderName = "technician_udf_fields";
		} else {
			ServiceDeskUtil.getInstance();
			if ((ServiceDeskUtil.isMSPOrSCP())
					&& (CustomModuleUtil.getEntityID("Account").equals(templateID))) {
				entityName = "account";
				holderName = "accountudf_fields";
			}
		}
		JSONArray valueArray = new JSONArray();
		int start_index = 1;
		JSONObject jObj = new JSONObject();
		jObj.put("row_count", 100);
		jObj.put("start_index", 1);
		// options are fetched page by page until no more rows are left
		for (;;) {
			// Each page fetches 100 options; start_index grows by 100 (1, 101, 201, ...) until
			// list_info reports no more rows. A failed call adds no options but still reads
			// list_info from the result.
			DynamicField field = (DynamicField) UDFValueHandler.getDynamicField(
					EntityFields.getFieldByName(Entity.getByName(entityName), holderName), name);
			String reqPath = "/udf_fields/" + field.getId() + "/options";
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("option", new JSONObject().put("list_info", jObj), reqPath, null, Boolean.valueOf(false),
					Boolean.valueOf(false));
			JSONObject pickJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
			if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				JSONArray jArray = pickJSON.getJSONArray("options");
				for (int index = 0; index < jArray.length(); index++) {
					valueArray.put(jArray.get(index));
				}
			}
			if (!pickJSON.getJSONObject("list_info").getBoolean("has_more_rows")) {
				break;
			}
			start_index += 100;
			jObj.put("start_index", start_index);
		}
		return valueArray;
	}

	/**
	 * A servlet request is read through getParameter; any other object must be a HashMap whose
	 * values are Strings.
	 */
	private static String getValue(Object obj, String key) {
		if ((obj instanceof HttpServletRequest)) {
			HttpServletRequest request = (HttpServletRequest) obj;
			return request.getParameter(key);
		}
		HashMap map = (HashMap) obj;
		return (String) map.get(key);
	}

	public static String getCategoryName(Long fieldId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ColumnAliases"));
		selectQuery.addSelectColumn(Column.getColumn("EntityCategories", "CATEGORY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("EntityCategories", "NAME"));
		// The left join keeps the field row when it has no category, and then the name is null; an
		// unknown field id also returns null.
		selectQuery.addJoin(new Join("ColumnAliases", "EntityCategories", new String[] { "CATEGORY_ID" },
				new String[] { "CATEGORY_ID" }, Join.LEFT_JOIN));
		selectQuery.setCriteria(
				new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldId, QueryConstants.EQUAL));
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		if (!dataObject.isEmpty()) {
			return (String) dataObject.getFirstValue("EntityCategories", "NAME");
		}
		return null;
	}
	
	/**
	 * The category is named directly or looked up by its "id"; the option entity comes from that
	 * category's config (or from general) and defaults to "option" when none is set.
	 */
	public static Entity getOptionEntityByCategory( JSONObject category) throws Exception {
		String categoryName;
		if(!category.isNull("name")) {
			categoryName = category.getString("name");
		} else {
			EntityBeanObject categoryBean = EntityBeanUtil.getTempObject(Entity.getByName("entity_category"),
				Long.valueOf(category.getLong("id")));
			categoryName = categoryBean.getString("name");
		}
		Object optionEntityName = AdditionalFieldUtil.getConfig(categoryName, "option_entity");
		return Entity.getByName(optionEntityName==null?"option":optionEntityName.toString());
	}
	
}
