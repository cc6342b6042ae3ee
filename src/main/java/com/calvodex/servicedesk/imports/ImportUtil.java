/*
 * Runs CSV and Excel imports into service desk entities and keeps the per-module import settings
 * they use. handleImport first checks access to the uploaded attachment. It then checks the
 * client's field mappings against the module's ImportAgent, opens a reader, writes an
 * ImportHistory row, hands row processing to ProcessMappedFields and stores the final status on
 * that row. Module settings come from a JSON file that is read once and filled in with defaults.
 * Agents are built by reflection and cached per module. The ImportIDMappings table links created
 * ids to input ids within one import run.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives in static fields, so the singleton returned by getInstance carries no
 * per-instance data.
 */
public class ImportUtil {
	private static Logger logger = Logger.getLogger(ImportUtil.class.getName());
    /**
     * Created lazily by getInstance on the first call.
     */
    private static ImportUtil importUtil=null;
    /**
     * Once an agent for a module is stored here, every later getModuleInstance call with that
     * module returns the same object.
     */
    private static Map<String, ImportAgent> importAgentMap = new HashMap<String, ImportAgent>();
	/**
	 * Stays null until the first getImportConfig call loads it.
	 */
	private static JSONObject importConfig = null;
    
	public static ImportUtil getInstance() {
		if(importUtil==null) importUtil = new ImportUtil();
		return importUtil;
	}
	
	/**
	 * Keys are matched by exact case, which is why both "Projects" and "project" appear as
	 * separate entries.
	 */
	private static Map<String, String[]> moduleLicenseMap = new HashMap<String, String[]>();

	static 
	{
		// This block comes after the moduleLicenseMap declaration, so the map already exists when
		// it is filled; static initialisers run in textual order.
		populateModuleLicenseMap();
	}

	private static void populateModuleLicenseMap()
	{
		moduleLicenseMap.put("Projects", new String[]{"Projects"});
		moduleLicenseMap.put("Vendors",  new String[]{"Assets"});  
		moduleLicenseMap.put("custom_module", new String[]{"Custom Modules"});
		moduleLicenseMap.put("release", new String[]{"ChangeModule"});
		moduleLicenseMap.put("project", new String[]{"Projects"});
		moduleLicenseMap.put("space", new String[]{"Space"});
		moduleLicenseMap.put("facility_service", new String[]{"Space"});
	}

	/**
	 * A dynamic entity uploads to its own name. Other modules use the "upload_to" setting, and
	 * toString throws NullPointerException when that key is absent.
	 */
	protected static String getUrlToUploadFile(String module){
		if(isDynamicEntity(module)) {
			return module;
		}
		return getConfig(module, "upload_to").toString();	//No I18N
	}
	

	/**
	 * Any exception during the lookup, including a failed name resolution, is treated as "not
	 * dynamic".
	 */
	protected static boolean isDynamicEntity(String module) {
		try {
			return Entity.getByName(module).isDynamicEntity();
		} catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * The reader is closed in finally, so a failed header read still releases the file.
	 */
	protected  Vector getHeadersFromFile(File file,FileType fileType,int sheetNo) throws ExcelException,Exception{
		Vector headers= new Vector();
		ImportFileReader reader= getReader(file, fileType,sheetNo);
		try {
			headers.addAll(reader.getAllFieldsInLine());
		} finally {
			reader.close();
		}
		return headers;
	}
	
	/**
	 * Only XLS and XLSX get an Excel reader for the given sheet. Every other type goes through CSV
	 * validation and is read as UTF-8 with a comma separator and a double-quote quote character,
	 * and sheetNo is ignored. On success the open stream belongs to the returned reader, which the
	 * caller must close.
	 */
	protected ImportFileReader getReader(File file,ImportUtil.FileType fileType,int sheetNo) throws ExcelException,Exception {
		ImportFileReader reader =null;
		InputStream in = new FileInputStream(file);
		try {
			if(ImportUtil.FileType.XLS == fileType || ImportUtil.FileType.XLSX == fileType){
				reader = new ExcelReader(in,sheetNo);
			}
			else{
				// Throws when the file breaks the CSV upload rule; handleImport turns the message
				// "UNMATCHED_FILE_CONTENT_TYPE" into a format-mismatch status.
				getInstance().validateCSVFile(file);
				reader = new ImportCSVReader(new InputStreamReader(in, Charset.forName("UTF-8")),',', '"', true, true);	//No I18N		
			}
		} catch (Exception e) {
			// The stream is closed before rethrowing, because no reader exists yet to own it.
			in.close();
			throw e;
		}
		return reader;
	}
	
	/**
	 * Loads the bridge implementation by class name and delegates the project import to it. Any
	 * failure is logged and null is returned.
	 */
	public JSONObject handleMppImport(Long attachmentId,JSONObject inputData) throws Exception{
		JSONObject output = null;
		try
		{
			String className="com.adventnet.servicedesk.utils.AeSdpBridgeImpl";	//No I18N
			AeSdpBridgeInterface aesdpbridge =(AeSdpBridgeInterface) Class.forName(className).newInstance();
			output = aesdpbridge.importProject(attachmentId,inputData);
		}
		catch(Exception ex)
		{
			String errorMessage = "Unexpected error has occurred.";				
			logger.log(Level.SEVERE, errorMessage, ex);	
		}
		return output;
	}
	
	
	/**
	 * Builds and stores one ImportHistory row stamped with the current time and returns the stored
	 * DataObject. handleImport later reads the generated id from it and updates its status.
	 */
	public DataObject createImportHistory(String entity,Long userid ,String fileName,JSONObject status, Integer operation) throws Exception{
		Row r = new Row("ImportHistory");	//No I18N
		r.set("ENTITY", entity);	//No I18N
		r.set("IMPORTEDBY", userid);	//No I18N
	    // Directory traversal characters are stripped before the client-supplied file name is
	    // stored.
	    r.set("FILENAME",SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName));	//No I18N
		r.set("IMPORTEDTIME", System.currentTimeMillis());	//No I18N
		r.set("IMPORTSTATUS", status);	//No I18N
		r.set("OPERATION", operation);	//No I18N
		DataObject importHistoryDO=DataAccessUtil.getInstance().constructDataObject();
		importHistoryDO.addRow(r);
		importHistoryDO=DataAccessUtil.getInstance().add(importHistoryDO);
		return importHistoryDO;
	}
	
    
    /*
     * Will Return a Map<entity,entity_display_value>
     */

    public Map<String,String> userAllowedEntities(String module) throws Exception{
 
    	// Stays null when any exception occurs, which callers can tell apart from an empty map
    	// when nothing is importable.
    	Map<String,String> userAllowedEntities=null;
    	try
    	{
    		JSONArray entities_to_import = getEntitiesToImport(module);
    		// A TreeMap keeps the choices sorted by entity name.
    		userAllowedEntities = new TreeMap<String,String>();
    		for (int i = 0; i < entities_to_import.length(); i++) {
    			JSONObject entity_to_import = entities_to_import.getJSONObject(i);
    			String entityName = entity_to_import.getString("entity"); //No I18N
    			String displayName = entity_to_import.getString("display_name"); //No I18N
    			// Entities that declare import_with are imported together with another entity, so
    			// they are not offered as standalone choices.
    			if(!entity_to_import.has("import_with"))
    			{
    				userAllowedEntities.put(entityName,displayName);
    			}
    			
    		}
    	}
    	catch(Exception ex)
    	{
    		String errorMessage = "Unexpected error has occurred.";				
    		logger.log(Level.SEVERE, errorMessage, ex);	
    	}
    	return userAllowedEntities;
    }

	/**
	 * Adds a display_name from the Entity lookup to each configured entry. org.json returns the
	 * stored objects, so the name is written into the cached config itself. The module's agent may
	 * then replace the list; if it throws or returns null, the config list is used.
	 */
	private JSONArray getEntitiesToImport(String module) {
		JSONArray entities_to_import = (JSONArray) getConfig(module, "entities_to_import"); //No I18N
		if(entities_to_import != null ) {
			for (int i=0; i < entities_to_import.length(); i++)
			{
				JSONObject entity_to_import = entities_to_import.getJSONObject(i);
				String entityName = entity_to_import.getString("entity"); //No I18N
				entity_to_import.put("display_name", Entity.getByName(entityName).getDisplayValue());
				entities_to_import.put(i, entity_to_import);
			}
		} else {
			entities_to_import = new JSONArray();
		}
		JSONArray dynamicEntityData = null;
		try {
			dynamicEntityData = getModuleInstance(module).finaliseEntitiesListForUser(entities_to_import);
		} catch (Exception e) {
			// Failures here, including a failed agent creation, only drop back to the config list.
			logger.log(Level.INFO, e.getMessage());
		}
		if(dynamicEntityData == null) {
			return entities_to_import;
		}
		return dynamicEntityData;
	}
    /*
     * Will Return a Map<id,value>
     * ignoreDuplicate = "5" and "sdp.import.action.ignoredupliate"
     * deleteAndAdd = "4" and "sdp.import.action.deleteandadd"
     * add and update = "3" and "sdp.import.action.addorupdate"
     * add = "1" and "ae.cmdb.asset.addrelationship.add"
     * update = "2" and "sdp.admin.replytemplate.update"
     */
    public Map<String,String> getImportTypes(String module){
    	// "add" together with "update" collapses into one add-or-update choice, so at most one of
    	// those three keys appears. For example, the default list add, update, ignoreDuplicate,
    	// deleteAndAdd yields three entries: ignore duplicates, delete and add, and add or update.
    	Map<String,String> importTypes= new HashMap<String,String>();
    	try
    	{
	    	// A missing or non-array setting throws here; the exception is caught and an empty map
	    	// is returned.
	    	List<Object> importTypeList = ((JSONArray) getConfig(module, "import_types")).toList();
			
	    	if(importTypeList.contains("ignoreDuplicate")){
	    		importTypes.put(String.valueOf(ProcessMappedFields.IGNORE_DUPLICATES),"sdp.import.action.ignoredupliate");
	    	}
	    	if(importTypeList.contains("deleteAndAdd")){
	    		importTypes.put(String.valueOf(ProcessMappedFields.DELETE_AND_ADD),"sdp.import.action.deleteandadd");
	    	}
	    	if(importTypeList.contains("add") && importTypeList.contains("update")){
	    		importTypes.put(String.valueOf(ProcessMappedFields.ADD_OR_UPDATE),"sdp.import.action.addorupdate");
	    	}
	    	else if(importTypeList.contains("add")){
	    		importTypes.put(String.valueOf(ProcessMappedFields.ADD),"ae.cmdb.asset.addrelationship.add");
	    	}
	    	else if(importTypeList.contains("update")){
	    		importTypes.put(String.valueOf(ProcessMappedFields.UPDATE),"sdp.admin.replytemplate.update");
	    	}
    	}
    	catch(Exception ex)
    	{
    		String errorMessage = "Unexpected error has occurred.";				
    		logger.log(Level.SEVERE, errorMessage, ex);	
    	}
    	
    	return importTypes;
    	
    }
    
    public enum FileType {CSV,XLS,XLSX,MPP}

	/**
	 * Tells whether a mapping row links this created id and entity to this particular import run.
	 * Ids of zero or below return false without querying. A null createdId throws on unboxing
	 * before the try.
	 */
	public boolean isEntityCreatedByCurrentImport(Long createdId, String entityName, Long impHistoryId) {
		if(createdId<=0)return false;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("ImportIDMappings"));  //No I18N
			Criteria createdIdCrit=new Criteria(Column.getColumn("ImportIDMappings", "CREATEDID"),createdId,QueryConstants.EQUAL);  //No I18N
			Criteria moduleCrit=new Criteria(Column.getColumn("ImportIDMappings", "MODULE"),entityName,QueryConstants.EQUAL);//No I18N
			Criteria importIdCrit=new Criteria(Column.getColumn("ImportIDMappings", "IMPORTID"),impHistoryId,QueryConstants.EQUAL);//NO i18N
			sq.setCriteria(createdIdCrit.and(moduleCrit).and(importIdCrit));
			sq.addSelectColumn(Column.getColumn("ImportIDMappings", "*"));  //No I18N
			// Only existence matters, so at most one row is fetched.
			sq.setRange(new Range(0,1));
			sq.addSortColumn(new SortColumn(Column.getColumn("ImportIDMappings", "MAPPINGID"),true));  //No I18N
			DataObject dobj= DataAccessUtil.getInstance().get(sq);
			// containsTable is false when the query returned no rows.
			if(!dobj.containsTable("ImportIDMappings")) {  //No I18N
				return false;
			}else {
				return true;
			}
		} catch (Exception ex) {
			logger.log(Level.INFO,"exception while getting reference data"+ex);  //No I18N
		}
		return false;
	}
	
    /**
     * There is no IMPORTID criterion, so mappings for this id and module are removed across every
     * import run. Only DataAccessException is caught; other exceptions propagate.
     */
    public void deleteReferenceFromDB(Long refId,String entityName) throws Exception{
    	try {
    			Criteria mappingCrit=new Criteria(Column.getColumn("ImportIDMappings", "CREATEDID"),refId,QueryConstants.EQUAL);  //No I18N
    			mappingCrit=mappingCrit.and(new Criteria(Column.getColumn("ImportIDMappings", "MODULE"),entityName,QueryConstants.EQUAL));  //No I18N
    			DataAccessUtil.getInstance().delete(mappingCrit);
    	}
    	catch (DataAccessException e) {
    		logger.log(Level.SEVERE,"Unable to clear reference", e);	//No I18N
    	}
    }
    
    /**
     * The agent class is this package plus the configured "agent" name, and it must have a public
     * constructor taking the module String. A failed creation is logged and rethrown and nothing
     * is cached, so the next call tries again.
     */
    public static ImportAgent getModuleInstance(String module) throws Exception{
    	if(importAgentMap.containsKey(module)){
    		return importAgentMap.get(module);
    	}
    	String agentName = (String) getConfig(module, "agent");
    	if(agentName == null) {
    		agentName = "DefaultImportAgent";
    	}
    	String className = "com.calvodex.servicedesk.imports."+agentName;
    	try{
    		Class handler = Class.forName(className);
    		Constructor constructor = handler.getConstructor(String.class);
    	    ImportAgent agent = (ImportAgent) constructor.newInstance(module);
    		importAgentMap.put(module,agent);
    		return agent;      
    	}catch(Exception e){
    		logger.severe("Import Agent instantiation failed for the module : "+module);
    		throw e;
    	}
    }

    /**
     * Synchronized so concurrent first calls load the file only once. Once loaded, the config is
     * never reloaded.
     */
    private static synchronized JSONObject getImportConfig() {
    	if(importConfig == null) {
    		loadImportConfig();
    	}
        return importConfig;
    }

    /**
     * Reads the whole configuration file in 1024-character chunks. It then fills in the default
     * agent and import_types for every top-level module that lacks them. entities_to_import is not
     * filled; getEntitiesToImport copes with its absence. Each top-level value must be a JSON
     * object, or getJSONObject throws.
     */
    private static void loadImportConfig() {
        BufferedReader br = null;
        StringBuilder strBuilder = new StringBuilder();
        try {
            File file = new File(SDDataManager.getInstance().getConfDir()+"import_config.json"); //No I18N
            br = new BufferedReader(new FileReader(file));
            char[] buffer = new char[1024];
            int len = 0;
            while ((len = br.read(buffer, 0, buffer.length))!=-1) {
                strBuilder.append(buffer, 0, len);
            }
        } catch (Exception e) {
            // Read errors are only printed, and parsing goes ahead with whatever text was read.
            e.printStackTrace();
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        importConfig = new JSONObject(strBuilder.toString());
        String[] modules = JSONObject.getNames(importConfig);
        JSONObject defaultConfig = getDefaultImportConfig();
        for(String module : modules) {
        	JSONObject moduleObj = importConfig.getJSONObject(module);
        	// opt returns null for an absent key, so only missing settings are filled.
        	if(moduleObj.opt("agent") == null) {
        		moduleObj.put("agent", defaultConfig.get("agent"));
        	}
        	if(moduleObj.optJSONArray("import_types") == null) {
        		moduleObj.put("import_types", defaultConfig.get("import_types"));
        	}
        }
    }
    
    /**
     * A new object is built on each call, so defaults copied into module entries are never shared
     * with a later load.
     */
    private static JSONObject getDefaultImportConfig() {
    	JSONObject defaultConfig = new JSONObject();
    	JSONArray importTypes = new JSONArray();
    	importTypes.put("add");
    	importTypes.put("update");
    	importTypes.put("ignoreDuplicate");
    	importTypes.put("deleteAndAdd");
    	defaultConfig.put("agent", "DefaultImportAgent");
    	defaultConfig.put("import_types", importTypes);
    	defaultConfig.put("entities_to_import", new JSONArray());
    	return defaultConfig;
    }
    
    /**
     * A dynamic entity is looked up under its module's category name, and other modules under
     * their own name. If that finds nothing, the module name is tried with getJSONObject, which
     * throws JSONException when it is also missing. Returns the raw setting, or null when the key
     * is absent.
     */
    public static Object getConfig(String module, String config) {
    	JSONObject configJson = null;
    	if(isDynamicEntity(module)) {
    		SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(module);
    		configJson = getImportConfig().optJSONObject(moduleDetail.getCategoryName());
    	} else {
    		configJson = getImportConfig().optJSONObject(module);
    	}
    	if(configJson == null) {
    		configJson = getImportConfig().getJSONObject(module);
    	}
    	return configJson.opt(config);
    }
    
    /**
     * Linear search on "entity". The match carries the display_name added by getEntitiesToImport,
     * and null is returned when no entry matches.
     */
    public JSONObject getEntityConfig(String module,String entityName) {
        JSONArray entitiesToImport = getEntitiesToImport(module);
        for (int i = 0; i < entitiesToImport.length(); i++) {
			JSONObject entityToImport = entitiesToImport.getJSONObject(i);
			if(entityToImport.getString("entity").equals(entityName)) { //No I18N
				return entityToImport;
			}
		}
    	return null;
    }
    
    public Boolean isSubEntity(String module,String entityName) {
    	// Throws NullPointerException when the entity is not configured; a missing is_subentity
    	// key reads as false.
    	return getEntityConfig(module, entityName).optBoolean("is_subentity");
    }

	/**
	 * Access is granted only when the allowed list is as long as the requested one, that is, when
	 * every requested attachment passes. A non-numeric id or any other exception returns false.
	 */
	public Boolean hasAccessToAttachment(String []attachmentIds,String baseEntity){
		try {
			ArrayList<Long> inputAttachmentList = new ArrayList<Long>();
			for (int i = 0; i < attachmentIds.length; i++) {
				inputAttachmentList.add(new Long(attachmentIds[i]));
			}
			ArrayList<Long> allowedAttachmentList = AttachmentAPIUtil.getInstance().checkAttachmentCriteria(inputAttachmentList, ServiceDeskUtil.getInstance().getUserId(), baseEntity, false);
			return allowedAttachmentList.size() == inputAttachmentList.size();
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Builds an image upload rule: up to 3000 KB and only gif, png, jpeg or jpg files.
	 */
	public UploadFileRule getUploadFileRuleForImport() throws IOException {
		String fieldName = "input_image";  
		String allowedContentTypeName = "image";  
		long maxSizeInKB = 3000L;  
		String[] allowedExtensions = new String[] {".gif", ".png", ".jpeg", ".jpg"};  
		String xssPattern = "";
		String fileNameRegex = "filename";
		
		return new UploadFileRule(fieldName, allowedContentTypeName, maxSizeInKB, allowedExtensions, xssPattern, fileNameRegex);
	}

	/**
	 * Links the id of a created record to the id it had in the input file, within one import run.
	 * Failures are logged at INFO and swallowed, so a missing row later makes
	 * isEntityCreatedByCurrentImport return false.
	 */
	public void addReferenceToDB(Long odId, Object refId, String entityName,Long impHistoryId) {
		try {
			DataObject dobj= DataAccessUtil.getInstance().constructDataObject();
			Row r=new Row("ImportIDMappings");  //No I18N
			r.set("IMPORTID",impHistoryId);  //No I18N
			r.set("CREATEDID", odId);  //No I18N
			r.set("INPUTID", refId);  //No I18N
			r.set("MODULE",entityName);  //No I18N
			dobj.addRow(r);
			DataAccessUtil.getInstance().add(dobj);
		} catch (Exception e) {
			logger.log(Level.INFO,"exception while adding reference to db"+e);  //No I18N
		}
	}
	
	/**
	 * The size cap of 101376 KB is 99 × 1024 KB, i.e. 99 MB. Only the .csv extension and csv
	 * content type pass.
	 */
	protected void validateCSVFile(File file) throws Exception
	{
		String fieldName = "input_file";  
		String allowedContentTypeName = "csv";  
		long maxSizeInKB = 101376L;
		String[] allowedExtensions = new String[] {".csv"};	//No I18N
		String xssPattern = "";
		String fileNameRegex = "filename";
		
		UploadFileRule uploadFileRule = new UploadFileRule(fieldName, allowedContentTypeName, maxSizeInKB, allowedExtensions, xssPattern, fileNameRegex);
		com.adventnet.iam.security.SecurityUtil.validateFileViaApi(uploadFileRule, file, file.getName(), ApiInterfaceUtil.getApiInterfaceImpl().getSecurityFilterContext());
	}
	
	/**
	 * Order matters. The attachment access check and the mapping checks for every entity all run
	 * before the file is opened. The history row is written before processing so its id can be
	 * passed on, and it is updated afterwards with the final status. Returns the status JSON,
	 * which is empty after an unexpected exception.
	 */
	public JSONObject handleImport (APIRequest apiRequest) {
		JSONObject inputFromClient = apiRequest.inputData.getInputJSON();
		JSONObject importStatus = new JSONObject();
		try {
			// optString returns an empty string when the key is absent, so Long.valueOf throws and
			// the general catch returns an empty status.
			Long attachmentID = Long.valueOf(inputFromClient.optString("attachment_id"));//No I18N

			String module = inputFromClient.optString("import_module");
			ImportAgent importAgent = getModuleInstance(module);
			String baseEntity = ImportUtil.getUrlToUploadFile(module);
			
			// The attachment rule is checked against the upload target with "_import" appended.
			if(!ImportUtil.getInstance().hasAccessToAttachment(new String []{attachmentID.toString()}, baseEntity + "_import")){
				importStatus.put("status", "authentication_failure");
				return importStatus;
			}
			
			String entityOfCurrentApiRequest = apiRequest.entity.getName();
			Long userId = ServiceDeskUtil.getInstance().getUserId(); 
			// The agent is initialised with this request's input before it is asked for companion
			// entities or field rules.
			importAgent.initialise(inputFromClient, userId);
			
			ArrayList<String> entityList = new ArrayList<>();
			entityList.add(entityOfCurrentApiRequest);
			
			// The list starts with the request's own entity, and the agent may append entities
			// imported with it.
			entityList = importAgent.getEntitiesToImportWith(entityList, entityOfCurrentApiRequest, module);
						
			for (int i=0;i<entityList.size();i++)
			{
				String entityName = entityList.get(i);
				// Every entity in the list needs its own mappings object; a missing one throws
				// JSONException.
				JSONObject mappings = ((JSONObject) inputFromClient.get("mappings")).getJSONObject(entityName); //No i18N
				
				List<String> unImportableFields = importAgent.getNonImportableFieldsList(entityName);
				
				// Mapping even one non-importable field rejects the whole import.
				for(String field: unImportableFields)
				{
					if(mappings.has(field)){
						importStatus.put("status", "validation_failure");
						importStatus.put("message", "non importable fields present");
						return importStatus;
					}
				}
						
				// optLong gives 0 when parentEntityId is absent.
				JSONObject mandatoryFields = importAgent.getMandatoryFields(entityName,inputFromClient.optString("parentEntity"),inputFromClient.optLong("parentEntityId"),false);
				for (Iterator<String> mandatoryFieldsItr = mandatoryFields.keys(); mandatoryFieldsItr.hasNext();) {
					String field = mandatoryFieldsItr.next();
					if(!mappings.has(field)) {
						importStatus.put("status", "validation_failure");
						importStatus.put("message", "mandatory fields absent");
						return importStatus;
					}
				}
			}
			
			File  file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachmentID,userId);

			// file_format must exactly match an enum constant name such as "XLSX"; any other value
			// throws IllegalArgumentException.
			ImportUtil.FileType fileType = FileType.valueOf(inputFromClient.optString("file_format"));

			int sheetNo=0;
			
			if(inputFromClient.has("sheet_no")) {
				// Without sheet_no the reader gets sheet 0.
				sheetNo = Integer.parseInt(inputFromClient.optString("sheet_no"));
			}

			ImportFileReader reader=null;

			try
			{
				reader= ImportUtil.getInstance().getReader(file,fileType,sheetNo);				
			}
			catch(ExcelException ex)
			{
				importStatus.put("status", "file_validation_failure"); 
				// A sheet the file does not have is reported as an invalid sheet number; any other
				// Excel error as a format mismatch.
				if(ex.getErrorCode() == ExcelException.INVALID_SHEET)
				{
					importStatus.put("message","Invalid sheet number");
					return importStatus;
				}
				else
				{
					importStatus.put("message","File format mismatch error");
					return importStatus;	
				}
			}
			catch(Exception etn)
			{
				importStatus.put("status", "file_validation_failure"); 
				// The exception message is compared exactly with the text that marks a
				// content-type mismatch.
				if(etn.getMessage().equals("UNMATCHED_FILE_CONTENT_TYPE"))
				{
					importStatus.put("message","File format mismatch error");
					return importStatus;	
				}
				else
				{
					importStatus.put("message","unknown error while reading the file");
					return importStatus;					
				}
			}			
			

			String fileName = file.getName();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("message", new JSONObject().put("status", "started"));
			// With no import_action given, the default is the plain add.
			Integer operation = !inputFromClient.optString("import_action").isEmpty()?Integer.parseInt(inputFromClient.optString("import_action")):ProcessMappedFields.ADD;

			// History is recorded under import_entity with the status "started". The chosen
			// operation is stored with it.
			DataObject importHistoryDO = ImportUtil.getInstance().createImportHistory(inputFromClient.optString("import_entity"), userId, fileName, jsonObject, operation);
			// The value read here is what the row processor and the mapping rows receive as the
			// import history id.
			Long impHistoryID=(Long)importHistoryDO.getFirstValue("ImportHistory",1);

			ProcessMappedFields mappedFields = new ProcessMappedFields(inputFromClient, userId, importAgent);
			// The reader is consumed here, once for all entities in the list.
			importStatus = mappedFields.importDataFromFile(impHistoryID,reader,entityList);

			// The temporary upload directory is emptied once processing has finished.
			AttachmentAPIUtil.getInstance().deleteDirectoryContents(file.getParentFile());

			Row r = importHistoryDO.getRow("ImportHistory");	//No I18N
			r.set("IMPORTSTATUS", importStatus);
			// isNull is true both for an absent key and for JSON null, so the parent columns are
			// set only when the client sent real values.
			if(!inputFromClient.isNull("parentEntity")){	//No I18N
				r.set("PARENTENTITY", inputFromClient.getString("parentEntity"));	//No I18N
			}
			if(!inputFromClient.isNull("parentEntityId")){	//No I18N
				r.set("PARENTENTITYID", inputFromClient.getLong("parentEntityId"));	//No I18N
			}
			importHistoryDO.updateRow(r);
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(importHistoryDO);

			reader.close();

		}
		catch(FileNotFoundException ex)
		{		
			// getReader failures are already handled by the inner catches, so this branch covers
			// FileNotFoundException from the other steps, such as fetching the uploaded file.
			importStatus.put("status", "fileNotFound"); 
		}
		catch(Exception ex)
		{
			String errorMessage = "Unexpected error has occurred.";				
			logger.log(Level.SEVERE, errorMessage, ex);	
		}
		return importStatus;
	}

	/**
	 * Appends to the passed list each configured entity whose import_with equals the associated
	 * entity, and returns that same list. A module with no entities_to_import leaves the list
	 * unchanged.
	 */
	public ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList, String associatedEntityName, String module) {
		getInstance();
		JSONArray entities_to_import = (JSONArray) getConfig(module, "entities_to_import"); //No I18N
		for (int i=0; entities_to_import != null && i<entities_to_import.length(); i++)
		{
			JSONObject entity_to_import = entities_to_import.getJSONObject(i);
			String entityName = entity_to_import.getString("entity"); //No I18N
			if(entity_to_import.has("import_with"))
			{
				if (entity_to_import.optString("import_with").equals(associatedEntityName))
				{
					entityList.add(entityName);
				}
			}
		}
		return entityList;
	}

	//to get the list of licenses required for a particular entity to import
	public static String[] getLicensesToCheck(String entityName) {
		// Null means no license is listed. For example, "Vendors" gives {"Assets"}, but "vendors"
		// gives null because matching is exact-case.
		String[] licensesToCheck = null;
		if(moduleLicenseMap.containsKey(entityName))
		{
			licensesToCheck = moduleLicenseMap.get(entityName);
		}
		return licensesToCheck;
	}
    
	/**
	 * The loop does not stop at the first hit, so the last matching header wins. For example, with
	 * headers [A, B, A] and field A, pos is 2, and a row of size 2 returns null. Null is also
	 * returned when the header is absent.
	 */
	protected String getCellValueFromRow(Vector headers,String importedFieldName,Vector rowData){
		int pos=-1;
		for(int p=0;p<headers.size();p++){
			String eachHead=(String)headers.elementAt(p);
			if(eachHead.equals(importedFieldName)){
				pos=p;
			}
		}
		if(pos>=0 && rowData.size()>pos){
			return rowData.elementAt(pos).toString();
		}
		return null;		
	}

}
