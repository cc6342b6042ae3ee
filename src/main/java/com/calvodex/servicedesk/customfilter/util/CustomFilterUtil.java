/*
 * Supports saved list-view filters: per-module permission checks, turning stored criteria JSON
 * into query Criteria, listing the filters the current user may see, and building field metadata
 * (names, input types, allowed values) for the filter editor. Module-specific behaviour comes from
 * CustomFilterModuleInterface implementations, whose class names are read once from a properties
 * file under the server conf directory and whose instances are cached per module in static maps.
 * Filter lookups read one cached DataObject holding all CustomFilterDetails rows and select rows
 * in memory rather than querying each time. getInstance returns a shared object that
 * ServiceDeskUtil may supply as a subclass; modifyFieldsObjectforMSP and
 * modifyCustomFilterViewListForMSP return or leave their input unchanged in this class.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFilterUtil
{

	private static Logger logger = Logger.getLogger(CustomFilterUtil.class.getName());
	private static CustomFilterUtil filterUtil = null;
	/**
	 * Mapping of module name to implementation class name, loaded on the first getClassName call
	 * and reused afterwards.
	 */
	private static Properties properties = null;
	/**
	 * Module name to module implementation, filled lazily by getModuleInstance; the synchronized
	 * wrapper makes each single get or put atomic.
	 */
	private static Map<String, CustomFilterModuleInterface> instances = Collections.synchronizedMap(new HashMap<String, CustomFilterModuleInterface>());
	/**
	 * Reference entity name to a Select2 servlet URL; fields referring to these entities get the
	 * "#HREF" input type and a URL, with "&entity=<module>" appended, instead of a fetched value
	 * list.
	 */
	protected static final Map<String, String> HREF_MAP = new HashMap<String, String>();
	/**
	 * Placeholder token to i18n key, read by getI18NValueForPlaceHolders.
	 */
	private static final Map<String, String> I18N_MAP = new HashMap<String, String>();
	/**
	 * Placeholder tokens offered per field key; each token listed here also has an entry in
	 * I18N_MAP, so its display text can be resolved.
	 */
	public static final Map<String, List<String>> PLACEHOLDERS = new HashMap<String, List<String>>();
	static
	{
		HREF_MAP.put("user", "/servlet/Select2Servlet?module=customfilter_user");
		HREF_MAP.put("department", "/servlet/Select2Servlet?params={module:customfilter_department}&module=customfilter_department");
		HREF_MAP.put("support_group", "/servlet/Select2Servlet?params={module:customfilter_supportGroup}&module=customfilter_supportGroup");
		HREF_MAP.put("technician", "/servlet/Select2Servlet?module=customfilter_technician");
		HREF_MAP.put("site", "/servlet/Select2Servlet?params={module:customfilter_site}&module=customfilter_site");
		HREF_MAP.put("project_member", "/servlet/Select2Servlet?module=customfilter_user");
		
		I18N_MAP.put("is_pending","sdp.common.allpending");
		I18N_MAP.put("is_completed","sdp.common.allcompleted");
		I18N_MAP.put("is_cancelled","sdp.common.cancelled");
		I18N_MAP.put("approved","sdp.common.status.approved");
		I18N_MAP.put("unapproved","sdp.common.status.unapproved");
		I18N_MAP.put("my_group", "sdp.requests.listview.allmyqueues");
		I18N_MAP.put("my_site","sdp.common.site.allmysite");
		I18N_MAP.put("none", "common.none");
		I18N_MAP.put("my_department","sdp.common.department.mydepartment");
		I18N_MAP.put("logged_in_user","sdp.common.loggedinuser");
		I18N_MAP.put("system_user", "common.systemuser");
		I18N_MAP.put("my_sites", "sdp.common.mysite");
		I18N_MAP.put("last_week", "sdp.common.lastweek");
		I18N_MAP.put("this_week", "sdp.common.thisweek");
		I18N_MAP.put("next_week", "sdp.common.nextweek");
		I18N_MAP.put("last_month", "sdp.common.lastmonth");
		I18N_MAP.put("this_month", "sdp.common.thismonth");
		I18N_MAP.put("next_month", "sdp.common.nextmonth");
		I18N_MAP.put("this_year", "sdp.common.thisyear");
		I18N_MAP.put("today", "sdp.common.today");
		I18N_MAP.put("tomorrow", "sdp.common.tomorrow");
		I18N_MAP.put("yesterday", "sdp.common.yesterday");
		I18N_MAP.put("current_time", "sdp.common.currenttime");
		// These relative-date keys are registered only when isMSPOrSCP is true at class-load time,
		// so in other setups these placeholders have no i18n key.
		if(ServiceDeskUtil.isMSPOrSCP())
		{
			I18N_MAP.put("last_30_days", "sdp.common.last30days");
			I18N_MAP.put("next_7_days", "sdp.home.globalview.next7days");
			I18N_MAP.put("next_30_days", "sdp.home.globalview.next30days");
			I18N_MAP.put("next_90_days", "sdp.common.next90days");
		}
	    I18N_MAP.put("my_changes", "sdp.change.listview.mychanges");
	    I18N_MAP.put("current_user", "sdp.common.loggedinuser");
	    I18N_MAP.put("user_department", "sdp.admin.notificationrules.customize.notify.template.department");
	    I18N_MAP.put("user_site", "common.requester.sites");
	    I18N_MAP.put("open_status","sdp.dashboard.open");
	    I18N_MAP.put("closed_status","sdp.requests.history.closed");
	    I18N_MAP.put("pending_approval_status","common.pending.approvalstatuses");
	    I18N_MAP.put("OLA_TIMER", "common.ola.timer");
	    I18N_MAP.put("OLA_STATUS", "common.ola.isviolated");
		
		PLACEHOLDERS.put("user", Arrays.asList("logged_in_user","system_user","none"));
		PLACEHOLDERS.put("technician", Arrays.asList("logged_in_user","none"));
		PLACEHOLDERS.put("department",Arrays.asList("my_department","none"));
		PLACEHOLDERS.put("site",Arrays.asList("my_site","none"));
		PLACEHOLDERS.put("project_type",Arrays.asList("none"));
		PLACEHOLDERS.put("support_group",Arrays.asList("my_group","none"));
		PLACEHOLDERS.put("project_status",Arrays.asList("is_pending","is_completed"));
		PLACEHOLDERS.put("priority",Arrays.asList("none"));
		PLACEHOLDERS.put("task_type",Arrays.asList("none"));
		PLACEHOLDERS.put("status",Arrays.asList("is_pending","is_completed"));
		PLACEHOLDERS.put("type",Arrays.asList("none"));
		PLACEHOLDERS.put("change_type",Arrays.asList("none"));
		PLACEHOLDERS.put("urgency",Arrays.asList("none"));
		PLACEHOLDERS.put("change_closure_code",Arrays.asList("none"));
		PLACEHOLDERS.put("queue",Arrays.asList("my_group","none"));
		PLACEHOLDERS.put("item", Arrays.asList("none"));
		PLACEHOLDERS.put("workflow", Arrays.asList("none"));
		PLACEHOLDERS.put("impact", Arrays.asList("none"));
		PLACEHOLDERS.put("service_category", Arrays.asList("none"));
		PLACEHOLDERS.put("reason_for_change", Arrays.asList("none"));
		PLACEHOLDERS.put("risk", Arrays.asList("none"));
		PLACEHOLDERS.put("category",Arrays.asList("none"));
		PLACEHOLDERS.put("subcategory",Arrays.asList("none"));
	}

	protected CustomFilterUtil()
	{
	}

	/**
	 * Resolves the shared instance once: asks ServiceDeskUtil for a class registered as
	 * "CUSTOM_FILTER_UTIL" and falls back to a plain CustomFilterUtil when none is registered or
	 * the lookup throws; later calls reuse the stored instance.
	 */
	public static CustomFilterUtil getInstance()
	{
		try
		{
			if(filterUtil == null)
			{
				ServiceDeskUtil.getInstance();
				filterUtil = ((CustomFilterUtil) ServiceDeskUtil.getUtilClassInstance("CUSTOM_FILTER_UTIL", null));
				if(filterUtil == null)
				{
					filterUtil = new CustomFilterUtil();
				}
			}
		}
		catch(Exception ex)
		{
			filterUtil = new CustomFilterUtil();
		}
		
		return filterUtil;
	}
	
	/**
	 * A public filter needs only the create-public permission; a private one asks the module for
	 * ADD_FILTER, with no bean because the filter does not exist yet.
	 */
	public boolean isAllowedToAddFilter(Long userId,String module,Boolean is_public) 
	{
		CustomFilterModuleInterface moduleInstance=getModuleInstance(module);
		Boolean isAllowed;
		if(is_public)
		{
			isAllowed=isAllowedToCreatePublicFilter(userId,module);
		}
		else
		{
			isAllowed=moduleInstance.isUserPermitted(userId,FilterOperation.ADD_FILTER,null);
		}
		
		return isAllowed;
	}
	
	public boolean isAllowedToCreatePublicFilter(Long userId,String module) 
	{
		CustomFilterModuleInterface moduleInstance=getModuleInstance(module);
		return moduleInstance.isUserPermitted(userId,FilterOperation.CREATE_PUBLIC_FILTER,null);
	}
	
	/**
	 * For a public filter both the create-public check and the module's UPDATE_FILTER check
	 * against the old bean must pass, and the second is skipped once the first fails; a private
	 * filter needs only UPDATE_FILTER.
	 */
	public boolean isAllowedToUpdateFilter(Long userId,String module,EntityBeanObject oldBean,Boolean is_public) 
	{
		Boolean isAllowed = true;
		CustomFilterModuleInterface moduleInstance=getModuleInstance(module);
		if(is_public)
		{
			isAllowed=isAllowedToCreatePublicFilter(userId,module);
		}
		if(isAllowed)
		{
			isAllowed=moduleInstance.isUserPermitted(userId,FilterOperation.UPDATE_FILTER,oldBean);
		}
		return isAllowed;
	}
	
	public boolean isAllowedToDeleteFilter(Long userId,String module,EntityBeanObject oldBean) 
	{
		CustomFilterModuleInterface moduleInstance=getModuleInstance(module);
		return moduleInstance.isUserPermitted(userId,FilterOperation.DELETE_FILTER,oldBean);
	}
	
	public boolean isAllowedToViewFilter(Long userId,String module,EntityBeanObject bean) 
	{
		CustomFilterModuleInterface moduleInstance=getModuleInstance(module);
		return moduleInstance.isUserPermitted(userId,FilterOperation.VIEW_FILTER,bean);
	}

	/**
	 * Loads the list_view_filter record by id and passes its module and criteria array to the
	 * overload below, so the criteria are interpreted against the filter's own module.
	 */
	public Criteria getFilterCriteria(Long filterId, SelectQuery query) throws Exception
	{
		Entity filterEntity = Entity.getByName("list_view_filter");
		JSONObject listBean = SDPAPIUtil.getRefEntityPartialData(filterEntity, filterId);
		String module = listBean.get("module").toString();
		JSONArray criteriaJSON = listBean.getJSONArray("criteria");
		return getFilterCriteria(module, criteriaJSON, query);
	}

	/**
	 * Parses the criteria JSON into a Rule validated against the module's entity, then converts it
	 * with the module handler's criteria convertor bound to the given query. Returns null when the
	 * criteria are null or empty, so callers must handle the no-filter case.
	 */
	public Criteria getFilterCriteria(String module, JSONArray criteriaJSON, SelectQuery query)  throws Exception
	{
		Entity entity = Entity.getByName(module);
		DefaultEntityHandler referredEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
		if(criteriaJSON != null && criteriaJSON.length() > 0)
		{
			Rule searchRule = RuleParser.getRule(criteriaJSON, new EntityRuleValidator(entity, null));
			// EntityCriteriaRuleConvertor is an inner class of DefaultEntityHandler, so it is
			// created through the handler instance with the "handler.new" syntax.
			return searchRule.getAsCriteria(referredEntityHandler.new EntityCriteriaRuleConvertor(referredEntityHandler, entity, query, null));
		}
		return null;
	}

	/**
	 * Returns every CustomFilterDetails row, sorted by FILTERID ascending, cached under
	 * LISTVIEW_FILTER_DATA and registered against that table name; on a cache miss the table is
	 * read and the result stored.
	 */
	public DataObject getFilterDO() throws Exception
	{
		DataObject filterDO = (DataObject) CacheUtil.getFromCache("LISTVIEW_FILTER_DATA");
		if (filterDO == null)
		{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("CustomFilterDetails"));
			sql.addSelectColumn(new Column("CustomFilterDetails", "*"));
			sql.addSortColumn(new SortColumn(Column.getColumn("CustomFilterDetails", "FILTERID"), true));
			filterDO = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("LISTVIEW_FILTER_DATA", filterDO, Arrays.asList("CustomFilterDetails"));
		}
		return filterDO;
	}
	
	/**
	 * Values from getFilterAsMap are "i18nKey##internalName"; for example "key.open##Open_System"
	 * yields display_name = translated "key.open" and name = "Open_System". Any exception is
	 * logged and the entries built so far are returned.
	 */
	public JSONArray getCustomFilterList(String module,Long userId)
	{
		JSONArray jsonAry = new JSONArray();
		try
		{
			Map<String, String> customFilterMap = getFilterAsMap(module, true);
			customFilterMap=modifyCustomFilterViewListForMSP(module,customFilterMap);
			for(String filterId : customFilterMap.keySet())
			{
				JSONObject json = new JSONObject();
				json.put("id", filterId);
				String[] filterDetails = customFilterMap.get(filterId).split("##");
				// Entries without "##", such as ones added by the module's
				// finaliseFiltersListForUser or the MSP hook, get no name field.
				if(filterDetails.length > 1)
				{
					json.put("name", filterDetails[1]);
				}
				json.put("display_name", SDPAPIUtil.getI18NString(filterDetails[0]));
				jsonAry.put(json);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error Occurred While getting the custom filter list");
		}
		return jsonAry;
	}

	public Map<String, String> getFilterAsMap(String module) throws Exception {
		return getFilterAsMap(module, false);
	}

	/**
	 * Builds filter id to display text for the current user, ordered as rows are read from the
	 * cached DataObject. With setInternalNameInMap the internal name is appended after "##" for
	 * getCustomFilterList to split.
	 */
	public Map<String, String> getFilterAsMap(String module, Boolean setInternalNameInMap) throws Exception
	{
		Map<String, String> filterMap = new LinkedHashMap<String, String>();

		DataObject filterDO = getFilterDO();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		String userType = ServiceDeskUtil.getInstance().getUserType(userId);
		Criteria crit = null;
		Criteria modulecriteria = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, QueryConstants.EQUAL);
		
		// Requesters in the request module see only rows whose CREATEDBY equals 1, whatever their
		// own id is.
		if("requester".equalsIgnoreCase(userType) && "request".equalsIgnoreCase(module))
		{

			crit = new Criteria(Column.getColumn("CustomFilterDetails","CREATEDBY"), 1l, QueryConstants.EQUAL);	
		}
		else if("request".equalsIgnoreCase(module))
		{
			crit = new Criteria(Column.getColumn("CustomFilterDetails","ISPUBLIC"), true, QueryConstants.EQUAL);	
			crit = crit.or(new Criteria(Column.getColumn("CustomFilterDetails","CREATEDBY"), userId, QueryConstants.EQUAL));	
		}
		else
		{
			crit = new Criteria(Column.getColumn("CustomFilterDetails","ISPUBLIC"), true, QueryConstants.EQUAL);
			crit = crit.or(new Criteria(Column.getColumn("CustomFilterDetails", "UPDATEDBY"), userId, QueryConstants.EQUAL));
			crit = crit.or(new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), userId, QueryConstants.EQUAL));
		}
		// Advanced-search rows are always excluded, and all three conditions are ANDed with the
		// module match.
		Criteria crit1 = new Criteria(Column.getColumn("CustomFilterDetails","ISADVANCEDSEARCH"), false, QueryConstants.EQUAL);
		crit1=modulecriteria.and(crit).and(crit1);
		// Outside the request module, the module's scoping criteria for the user are merged into
		// the row selection.
		if(!"request".equalsIgnoreCase(module))
		{
			crit=getModuleInstance(module).getScopingCriteria(userId);
			crit1=SDPAPIUtil.mergeCriteria(crit, crit1);
		}
		// Rows are selected from the cached DataObject in memory; keys are FILTERID strings, and
		// the LinkedHashMap keeps the order in which rows are yielded.
		Iterator itr = filterDO.getRows("CustomFilterDetails", crit1);
		while (itr.hasNext())
		{
			Row row = (Row)itr.next();
			String value = row.get("FILTERNAME").toString();
			if(setInternalNameInMap)
			{
				value = value+"##"+ row.get("INTERNALNAME").toString();
			}
			filterMap.put(row.get("FILTERID").toString(), value);
		}
		// The module may return a replacement map; null means the map built here is kept. The cast
		// holds because filterMap was created as a LinkedHashMap.
		LinkedHashMap<String, String> dynamicFilterMap=getModuleInstance(module).finaliseFiltersListForUser((LinkedHashMap<String, String>)filterMap,userId);
		if(dynamicFilterMap==null)
		{
			return filterMap;
		}
		else
		{
			return dynamicFilterMap;
		}
	}
	
	public Object getDynamicFilterCriteria(JSONObject filterDetails,String module) throws Exception
	{
		return getModuleInstance(module).getDynamicFilterCriteria(filterDetails,ServiceDeskUtil.getInstance().getUserId());
	}

	/**
	 * Finds a filter id by internal name within a module. Any exception during lookup is swallowed
	 * and leaves the id null; then the name "all_" + module + "s" (e.g. "all_requests" for
	 * "request") falls back to "0", while a stored row with that name takes priority.
	 */
	public String getFilterIDFromName(String module,String internalName)
	{
		String filterID = null;
		try
		{
			DataObject filterDO = getFilterDO();
			Criteria crit = new Criteria(Column.getColumn("CustomFilterDetails", "INTERNALNAME"), internalName, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, QueryConstants.EQUAL));
			Row row = filterDO.getRow("CustomFilterDetails", crit);
			filterID = row.get("FILTERID").toString();
		}
		catch (Exception e)
		{
		}
		if(filterID == null && internalName.equals("all_"+module+"s"))
		{
			return "0";
		}
		return filterID;
	}
	
	/**
	 * Hook given the module's metainfo fields before they are walked; it does nothing in this
	 * class.
	 */
	protected void modifyFieldsObjectforMSP(String module,JSONObject fieldsObject) throws Exception
	{
		
	}
	
	/**
	 * Fetches the module's metainfo with "for" set to list_view_filter and turns each field into a
	 * filter field JSON. Group holders are replaced by their member fields, and output order
	 * follows the iteration order of the metainfo keys.
	 */
	public JSONArray getCriteriaFieldDetails(String module) throws Exception
	{
		Entity entity = Entity.getByName(module);

		JSONObject inputJson = new JSONObject();
		inputJson.put("for", "list_view_filter");

		APIRequest apiRequest = SDPAPIUtil.invokeAPICall(module, null, EntityOperation.GET, inputJson, null, "metainfo", true, null, false, null);

		JSONObject metaInfo = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo");
		JSONObject fieldsObject = metaInfo.getJSONObject("fields");
		modifyFieldsObjectforMSP(module,fieldsObject);
		Map<String, ArrayList<Field>> groupFieldsMap = EntityFields.getGroupFieldsWithGroupName(entity);
		JSONArray returnArr = new JSONArray();
		Iterator<String> fields = fieldsObject.keys();
		while(fields.hasNext())
		{
			String fieldName = fields.next();
			JSONObject fieldMeta = fieldsObject.getJSONObject(fieldName);
			Field field = EntityFields.getFieldByName(entity, fieldName);

			// The holder itself is never emitted; members are added only when the holder's nested
			// "fields" meta has an entry for them.
			if(field.isGroupHolder())
			{
				ArrayList<Field> groupFields = groupFieldsMap.get(fieldName);
				for(Field groupField : groupFields)
				{
					if(fieldMeta.has("fields"))
					{
						JSONObject groupFieldsMetaJson = fieldMeta.getJSONObject("fields");

						if(groupFieldsMetaJson.has(groupField.getName()))
						{
							JSONObject groupFieldMeta = groupFieldsMetaJson.getJSONObject(groupField.getName());
							putInFieldJson(returnArr, module, groupField, groupFieldMeta);
						}
					}
				}
				continue;
			}
			putInFieldJson(returnArr, module, field, fieldMeta);
		}
		return returnArr;
	}

	/**
	 * A field of type "udf" holds user-defined fields: each key in its nested "fields" meta is
	 * matched to a dynamic field and emitted separately, while other types are emitted directly.
	 * Fields whose JSON comes back null are skipped.
	 */
	private void putInFieldJson(JSONArray jsonArray, String module, Field field, JSONObject fieldMeta) throws Exception
	{
		String fieldType = fieldMeta.getString("type");
		if(!"udf".equals(fieldType))
		{
			JSONObject json = getFilterFieldJSON(module, field, fieldMeta);
			if(json != null)
			{
				jsonArray.put(json);
			}
		}
		else
		{
			JSONObject udfJson = fieldMeta.getJSONObject("fields");
			Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
			Iterator<String> keys = udfJson.keys();
			while(keys.hasNext())
			{
				String udfFieldName = keys.next();
				JSONObject udfFieldMeta = udfJson.getJSONObject(udfFieldName);
				Field udfField = udfFields.get(udfFieldName);
				JSONObject json = getFilterFieldJSON(module, udfField, udfFieldMeta);
				if(json != null)
				{
					jsonArray.put(json);
				}

			}

		}
	}

	/**
	 * Fields whose meta lacks display_name are left out (null). Dynamic fields are named
	 * "<holder>.<field>", e.g. holder "h" and field "f" give "h.f", and "members" becomes
	 * "members.user".
	 */
	private JSONObject getFilterFieldJSON(String module, Field field, JSONObject fieldMetaJSON) throws Exception
	{
		if(!fieldMetaJSON.has("display_name"))
		{
			return null;
		}
		JSONObject json = new JSONObject();
		String fieldName = field.getName();
		if(field.isDynamicField())
		{
			fieldName = ((DynamicField) field).getUdfHolder().getName() + "." + fieldName;
		}
		else
		{
			if("members".equals(fieldName))
			{
				fieldName = "members.user";
			}
		}
		json.put("field", fieldName);
		json.put("display_value", fieldMetaJSON.getString("display_name"));
		json.put("values",getAllowedValuesForField(field,module));
		String fieldType = fieldMetaJSON.getString("type");
		// The type is computed after "values" is stored because the presence of values can change
		// the type to select.
		json.put("field_type", getFieldType(field, fieldType, json.opt("values")));
		return json;
	}

	/**
	 * Maps meta types to editor input types: lookup becomes "#HREF" when its reference entity is
	 * in HREF_MAP, else "select"; selectable fields become "select"; string or html become "text";
	 * datetime "date"; int "long"; anything else is kept. Afterwards any non-null values force
	 * "select" unless the type is "#HREF", so a datetime field with a value list ends up as
	 * "select".
	 */
	private String getFieldType(Field field, String fieldType, Object values)
	{
		if(fieldType.equals("lookup"))
		{
			if(HREF_MAP.containsKey(field.getRefEntityName()))
			{
				fieldType = "#HREF";
			}
			else
			{
				fieldType = "select";
			}
		}
		else if(field.isSelectable())
		{
			fieldType = "select";
		}
		else if(fieldType.equals("string") || fieldType.equals("html"))
		{
			fieldType = "text";
		}
		else if(fieldType.equals("datetime"))
		{
			fieldType = "date";
		}
		else if(fieldType.equals("int"))
		{
			fieldType = "long";
		}
		if(values!= null  && !"#HREF".equals(fieldType))
		{
			fieldType="select";
		}
		return fieldType;
	}

	/**
	 * Returns an HREF URL for entities in HREF_MAP, a JSONArray of records fetched through the
	 * allowed_values API for other reference or selectable dynamic fields, or null;
	 * module-supplied values are then merged in.
	 */
	private Object getAllowedValuesForField(Field field,String module)
	{
	    Object returnObj=null;
		if(field.getRefEntityName() != null && HREF_MAP.containsKey(field.getRefEntityName()))
		{
		    // Under an SCP license, task owner and marked_owner use the technician URL instead of
		    // their reference entity's URL.
		    if(ServiceDeskUtil.isSCPLicense() && module.equals("task") && (field.getName().equals("owner") || field.getName().equals("marked_owner"))){
		        returnObj=HREF_MAP.get("technician")+"&entity="+ module;
		    }else{
			returnObj=HREF_MAP.get(field.getRefEntityName())+"&entity="+ module;
		    }
			return returnObj;
		}
		else if(field.getRefEntityName() != null || (field.isDynamicField() && field.isSelectable()))
		{
			JSONObject listInfo = new JSONObject().put("row_count",100);
			listInfo.put("start_index",1);
			JSONObject input = new JSONObject().put("list_info",listInfo);
			boolean isUdf=field.isDynamicField() && field.isSelectable();
			String operationName="allowed_values";
			JSONArray allowedValues=new JSONArray();
			try
			{
			    for(int i=0;i<10;i++) //10 = 1000 records
			    {
	                NavigationInfo navInfo = new NavigationInfo(field.getEntity(), null, field, null);
	                APIRequest request = SDPAPIUtil.invokeAPICall(field.getRefEntity() == null ? "option" : field.getRefEntityName(), null, EntityOperation.GET, input, navInfo, operationName, null, true, true,false, null, true, null, false);
	                
			        JSONObject resultObj = request.result.er.getResultJSON(EntityOperation.GET);
			        // The page's records are keyed by the field name in the result.
			        JSONArray pageValues=resultObj.getJSONArray(field.getName());
			        int len=pageValues.length();
			        for(int index=0 ; index<len ; index++){
			            JSONObject obj=pageValues.optJSONObject(index);
	                    allowedValues.put(obj);
			        }
			        boolean fetchMore=resultObj.getJSONObject("list_info").optBoolean("has_more_rows");
			        if(!fetchMore){
			            break;
			        }else{
			            // The next start index is the returned start_index plus 100, e.g. 1, then
			            // 101, then 201.
			            int next=resultObj.getJSONObject("list_info").getInt("start_index")+100;
			            listInfo.put("start_index",next);
			        }
			    }
			    returnObj=allowedValues;
			}
			catch(Exception ex)
			{
			    logger.severe(ex.getMessage());
			}
			
		}
		
		// The module's extra values are appended to a fetched array; when there is no array (a URL
		// or null), non-empty extras are returned in its place, which also replaces an HREF URL.
		CustomFilterModuleInterface instance=getModuleInstance(module);
		JSONArray addlAllowedValues=instance.getDynamicValues(field);
		if(returnObj!=null && returnObj instanceof JSONArray && addlAllowedValues!=null){
		    putAllinJSONArray((JSONArray)returnObj,addlAllowedValues);
		}else if(addlAllowedValues!=null && addlAllowedValues.length()>0) {
		   return addlAllowedValues; 
		}
		return returnObj;
	}
	
	/**
	 * Appends every element of the second array to the first, in order, changing the first array.
	 */
	private void putAllinJSONArray(JSONArray allowedValues, JSONArray addlAllowedValues)
    {
	    for(int i=0 ; i<addlAllowedValues.length() ; i++){
	        allowedValues.put(addlAllowedValues.get(i));
	    }
    }

	/**
	 * Response for the filter editor: the criteria field details plus whether the user may create
	 * public filters.
	 */
	public JSONObject getAllowedValues(String module,Long userId) throws Exception
	{
		JSONObject allowedValues = new JSONObject();
		allowedValues.put("criteria_field_details", getCriteriaFieldDetails(module));
		allowedValues.put("can_create_public",isAllowedToCreatePublicFilter(userId,module));
		return allowedValues;
	}
	
	/**
	 * Picks CustomFilterSDPModuleMapper.properties for a service desk build, otherwise
	 * CustomFilterAEModuleMapper.properties, from the server's conf directory, loading it only on
	 * the first call. Load errors are logged at FINE, and modules with no entry map to
	 * DefaultFilterImpl.
	 */
	private String getClassName(String module) throws IOException
	{
		if(properties==null)
		{
			FileInputStream fileInput = null;
			try
			{
				String path = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "conf" + File.separator;
				properties = new Properties();
				
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
				{
					fileInput = new FileInputStream(new File(path + "CustomFilterSDPModuleMapper.properties"));
				}
				else
				{
					fileInput = new FileInputStream(new File(path + "CustomFilterAEModuleMapper.properties"));
				}
				
				properties.load(fileInput);
			}
			catch(Exception e)
			{
				logger.log(Level.FINE, "Error Occurred while getting className");
				e.printStackTrace();
			}
			finally
			{
				if(fileInput!=null)
				{
					fileInput.close();	
				}
			}
		}
		String className=properties.getProperty(module);
		if(className==null)
		{
			className="com.calvodex.servicedesk.customfilter.module.DefaultFilterImpl";
		}
		return className;
	}

	/**
	 * Creates the module implementation by reflection through its public constructor taking an
	 * Entity, passing Entity.getByName(module), and caches it. When creation fails nothing is
	 * cached, null is returned, and the next call tries again.
	 */
	public CustomFilterModuleInterface getModuleInstance(String module)
	{
		try
		{
			if(!instances.containsKey(module))
			{
				Class impl=Class.forName(getClassName(module));
				Constructor constructor = impl.getConstructor(Entity.class);
				Entity entity = Entity.getByName(module);
				instances.put(module, (CustomFilterModuleInterface)constructor.newInstance(entity));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.FINE, "Error Occurred while getting className");
			e.printStackTrace();
		}
		
		return instances.get(module);
	}

	/**
	 * Translates a placeholder token through its I18N_MAP key.
	 */
	public String getI18NValueForPlaceHolders(String placeholder) {
		return SDPAPIUtil.getI18NString(I18N_MAP.get(placeholder));
	}

	/**
	 * Looks up the internal name for a filter id within a module; any exception leaves the result
	 * null.
	 */
	public String getInternalNameForFilterID(String module, Long id) {
		String filterName = null;
		try
		{
			DataObject filterDO = getFilterDO();
			Criteria crit = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERID"), id, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, QueryConstants.EQUAL));
			Row row = filterDO.getRow("CustomFilterDetails", crit);
			filterName = row.get("INTERNALNAME").toString();
		}
		catch (Exception e)
		{
		}
		return filterName;
	}
	
	/**
	 * Matches on filter id alone, without a module condition, and returns null when any exception
	 * occurs.
	 */
	public String getFilterNameFromID(Integer filterId) {
        String filterName = null;
        try
        {
            DataObject filterDO = getFilterDO();
            Criteria crit = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERID"), filterId, QueryConstants.EQUAL);
            Row row = filterDO.getRow("CustomFilterDetails", crit);
            filterName = row.getString("INTERNALNAME");
        }
        catch (Exception e)
        {
        }
        return filterName;
    }
	
	/**
	 * Wraps base filter ids as {"baseFilter": {...}}; only the request module fills it, with three
	 * system filters resolved by internal name. org.json drops a key whose value is null, so a
	 * name that cannot be resolved leaves its key out.
	 */
	public JSONObject getBaseFiltersForModule(String module){
	    JSONObject to_return= new JSONObject();
	    JSONObject baseFilters = new JSONObject();
	    if("request".equals(module)){
            baseFilters.put("defaultFilterRequester", getInstance().getFilterIDFromName(module, "All_Pending_Requester"));
            baseFilters.put("defaultFilterTechnician", getInstance().getFilterIDFromName(module, "Open_System"));
            baseFilters.put("trash", getInstance().getFilterIDFromName(module, "TRASH"));
	    } 
	    to_return.put("baseFilter", baseFilters);
	    return to_return;
	}
	
	/**
	 * Receives the map from getFilterAsMap in getCustomFilterList and returns it unchanged in this
	 * class.
	 */
	public Map<String, String> modifyCustomFilterViewListForMSP(String module,Map<String, String> customFilterMap) throws Exception
    {
        return customFilterMap;
    }
}
