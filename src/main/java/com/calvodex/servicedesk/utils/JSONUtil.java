/*
 * Compares, merges and serialises org.json structures, and writes a composed JSON payload to a
 * file below the server root directory. The diff and equality methods recurse into each other:
 * findDiffJSONObject descends into nested objects and hands arrays to jsonArrayEquals, which
 * matches object elements by a comparison key (default "id") through compareJSONArrayOfJSON and
 * jsonObjectEquals, or compares scalar elements as sets of strings. An optional Queue<Boolean> is
 * passed through all of these calls and is polled only by findDiffJSONObject. File output first
 * builds the payload with getCompleteJSONObject, then chooses a file name and directory.
 * toJSONObject turns an object's fields into JSON by reflection.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single lazily created instance is shared through getInstance, and no method reads or writes
 * instance fields, so results depend only on the arguments.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class JSONUtil {
	private static Logger logger = Logger.getLogger(JSONUtil.class.getName());
	// Created on the first getInstance call.
	private static JSONUtil jsonUtilInstance = null;
	
	// Default comparison key for overloads that take none. OLD and NEW name the two halves of a
	// findDiffJSONObject result.
	private static final String ID = "id";
	private static final String OLD = "old";
	private static final String NEW = "new";
	
	// Synchronised so that concurrent first calls cannot create two instances.
	public static synchronized JSONUtil getInstance() {
		if(jsonUtilInstance == null)
			jsonUtilInstance = new JSONUtil();
		return jsonUtilInstance;
	}
	
	// These overloads fill in the key "id" and a null queue. With a null queue, a field diff is
	// always computed when the comparison keys match.
	public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON) throws JSONException {
		return findDiffJSONObject(oldJSON, newJSON, ID);
	}
	

	public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON, Queue<Boolean> compareEvenIfCompKeyValAreEqual) throws JSONException {
		return findDiffJSONObject(oldJSON, newJSON, ID, compareEvenIfCompKeyValAreEqual);
	}
	
	public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON, String comparisonKey) throws JSONException {
		return findDiffJSONObject(oldJSON, newJSON, comparisonKey, null);
	}
	
	/**
	 * Note: if compareEvenIfCompKeyValAreEqual is not empty, its first element is polled and used as the
	 * boolean value; when it is false (or the queue is empty) and both comparison key values are equal,
	 * no diff is computed.
	 */
	public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON, String comparisonKey, Queue<Boolean> compareEvenIfCompKeyValAreEqual) throws JSONException {
		JSONObject diffJSON = new JSONObject();
		// If either side is null, or both carry the comparison key with different string forms,
		// the two are treated as different records and returned whole under old and new. Key
		// values compare as strings, so 7 and "7" count as equal.
		if(oldJSON == null || newJSON == null
				|| (oldJSON.has(comparisonKey) && newJSON.has(comparisonKey) && 
						!String.valueOf(oldJSON.opt(comparisonKey)).equals(String.valueOf(newJSON.opt(comparisonKey))))) {
			diffJSON.put(OLD, oldJSON);
			diffJSON.put(NEW, newJSON);
			return diffJSON;
		}
		
		// The field diff runs unless the queue is non-null and the skip rule holds. poll is
		// reached only when the queue is non-empty, so each call through here uses at most one
		// element. Nested calls made by recursion use later elements of the same queue.
		if(compareEvenIfCompKeyValAreEqual == null || !((compareEvenIfCompKeyValAreEqual.isEmpty() || !compareEvenIfCompKeyValAreEqual.poll()) && oldJSON.has(comparisonKey) && newJSON.has(comparisonKey) && 
				String.valueOf(oldJSON.opt(comparisonKey)).equals(String.valueOf(newJSON.opt(comparisonKey))))) {
		
			JSONObject oldDiffJSON = new JSONObject();
			JSONObject newDiffJSON = new JSONObject();
			
			// Keeps every key of oldJSON so that the second loop can pick out keys that exist only
			// in newJSON.
			Set<String> oldJSONKeySet = new HashSet<>();
			Iterator<String> oldJSONKeysIter = oldJSON.keys();
			while(oldJSONKeysIter.hasNext()) {
				String oldJSONKey = oldJSONKeysIter.next();
				Object oldJSONValue = oldJSON.get(oldJSONKey);
				
				oldJSONKeySet.add(oldJSONKey);
				
				// A key missing from newJSON is reported on the old side only.
				if(!newJSON.has(oldJSONKey)) {
					oldDiffJSON.put(oldJSONKey, oldJSONValue);
					continue;
				}
				Object newJSONValue = newJSON.get(oldJSONKey);
				// Values of different classes are reported only if their string forms differ. So
				// Integer 5 and Long 5, or 1 and "1", are not a change.
				if(!oldJSONValue.getClass().equals(newJSONValue.getClass())) {
					if(!String.valueOf(oldJSONValue).equals(String.valueOf(newJSONValue))) {
						oldDiffJSON.put(oldJSONKey, oldJSONValue);
						newDiffJSON.put(oldJSONKey, newJSONValue);
					}
					continue;
				}
				// Nested objects recurse with the same key and queue. A non-empty sub-diff is
				// split so that each side keeps only its own part under this key.
				if(oldJSONValue instanceof JSONObject) {
					JSONObject tempDiffJSON = findDiffJSONObject((JSONObject)oldJSONValue, (JSONObject)newJSONValue, comparisonKey, compareEvenIfCompKeyValAreEqual);
					if(tempDiffJSON.length()>0) {
						oldDiffJSON.put(oldJSONKey, tempDiffJSON.opt(OLD));
						newDiffJSON.put(oldJSONKey, tempDiffJSON.opt(NEW));
					}
					continue;
				}
				// Arrays are not diffed element by element. When jsonArrayEquals reports them
				// unequal, both whole arrays are recorded.
				if(oldJSONValue instanceof JSONArray) {
					if(!jsonArrayEquals((JSONArray)oldJSONValue, (JSONArray)newJSONValue, comparisonKey, compareEvenIfCompKeyValAreEqual)) {
						oldDiffJSON.put(oldJSONKey, oldJSONValue);
						newDiffJSON.put(oldJSONKey, newJSONValue);
					}
					continue;
				}
				// The classes already match here, so plain equals decides.
				if(!oldJSONValue.equals(newJSONValue)) {
					oldDiffJSON.put(oldJSONKey, oldJSONValue);
					newDiffJSON.put(oldJSONKey, newJSONValue);
				}
			}
			// Keys found only in newJSON go to the new side.
			Iterator<String> newJSONKeysIter = newJSON.keys();
			while(newJSONKeysIter.hasNext()) {
				String newJSONKey = newJSONKeysIter.next();
				if(oldJSONKeySet.contains(newJSONKey)) { // Keys present in both were handled above
					continue;
				}
				Object newJSONValue = newJSON.get(newJSONKey);
				newDiffJSON.put(newJSONKey, newJSONValue);
			}
			// The comparison key is added back to each non-empty side so the result still shows
			// which record changed. Example: old {"id":1,"a":2,"b":5} and new {"id":1,"a":3} with
			// a null queue give old {"a":2,"b":5,"id":1} and new {"a":3,"id":1}. An empty result
			// means no difference.
			if(oldDiffJSON.length() > 0) {
				if(oldJSON.has(comparisonKey))
					oldDiffJSON.put(comparisonKey, oldJSON.get(comparisonKey));
				diffJSON.put(OLD, oldDiffJSON);
			}
			if(newDiffJSON.length() > 0) {
				if(newJSON.has(comparisonKey))
					newDiffJSON.put(comparisonKey, newJSON.get(comparisonKey));
				diffJSON.put(NEW, newDiffJSON);
			}
		}
		return diffJSON;
	}
	
	public boolean jsonObjectEquals(JSONObject json1, JSONObject json2, Queue<Boolean> compareEvenIfCompKeyValAreEqual) throws JSONException {
		return jsonObjectEquals(json1, json2, ID, compareEvenIfCompKeyValAreEqual);
	}
	
	// Two nulls are equal. Otherwise the key counts must match and every json1 key must have an
	// equal value in json2; equal counts plus all json1 keys present means the key sets are
	// identical. The queue is only passed along, and no method reached from here polls it.
	public boolean jsonObjectEquals(JSONObject json1, JSONObject json2, String comparisonKey, Queue<Boolean> compareEvenIfCompKeyValAreEqual) throws JSONException {
		if(json1 == null && json2 == null) {
			return true;
		} else if((json1 == null && json2 != null) || (json1 != null && json2 == null)) {
			return false;
		}
		if(json1.length() != json2.length()) {
			return false;
		}
		Iterator<String> json1KeysIter = json1.keys();
		while(json1KeysIter.hasNext()) {
			String json1Key = json1KeysIter.next();
			if(!json2.has(json1Key)) {
				return false;
			}
			Object json1Value = json1.get(json1Key);
			Object json2Value = json2.get(json1Key);
			if(json1Value instanceof JSONObject) {
				if(!(json2Value instanceof JSONObject)) {
					return false;
				}
				// Skip self references
				if(json1 == json1Value || json2 == json2Value) {
					continue;
				}
				if(!jsonObjectEquals((JSONObject)json1Value,  (JSONObject)json2Value,  comparisonKey,  compareEvenIfCompKeyValAreEqual)) {
					return false;
				}
			} else if(json1Value instanceof JSONArray) {
				if(!(json2Value instanceof JSONArray)) {
					return false;
				}
				if(!jsonArrayEquals((JSONArray)json1Value,  (JSONArray)json2Value,  comparisonKey,  compareEvenIfCompKeyValAreEqual)) {
					return false;
				}
			} else {
				// Scalars compare by string form, so 2 and "2" are equal.
				if(!String.valueOf(json1Value).equals(String.valueOf(json2Value))) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean jsonArrayEquals(JSONArray jsonArr1, JSONArray jsonArr2) throws JSONException {
		return jsonArrayEquals(jsonArr1, jsonArr2, ID);
	}
	
	public boolean jsonArrayEquals(JSONArray jsonArr1, JSONArray jsonArr2, String comparisonKey) throws JSONException {
		return jsonArrayEquals(jsonArr1, jsonArr2, comparisonKey, null);
	}
	
	// Equal lengths are required. After that, only the first element's type picks the strategy:
	// arrays of objects are matched by comparison key, and anything else is compared as a set of
	// string forms.
	public boolean jsonArrayEquals(JSONArray jsonArr1, JSONArray jsonArr2, String comparisonKey, Queue<Boolean> compareEvenIfCompKeyValAreEqual) throws JSONException {
		if(jsonArr1 == null && jsonArr2 == null) {
			return true;
		} else if((jsonArr1 == null && jsonArr2 != null) || (jsonArr1 != null && jsonArr2 == null)) {
			return false;
		}
		if(jsonArr1.length() != jsonArr2.length()) {
			return false;
		}
		if(jsonArr1.length() == 0) {
			return true;
		}
		if(jsonArr1.get(0) instanceof JSONObject) {
			boolean isJSONArrayEqual = compareJSONArrayOfJSON(jsonArr1, jsonArr2, comparisonKey, compareEvenIfCompKeyValAreEqual);
			if(!isJSONArrayEqual) {
				// If key matching fails, the arrays still count as equal when their serialised
				// text matches ignoring case. This covers object arrays that lack the comparison
				// key but are otherwise identical and in the same order.
				return jsonArr1.toString().equalsIgnoreCase(jsonArr2.toString());
			}
			return isJSONArrayEqual;
		}
		return compareJSONArrayForPrimitiveData(jsonArr1, jsonArr2);
	}
	
	// Indexes jsonArr2 by each element's comparison key, then looks up every jsonArr1 element
	// there, so element order does not matter. A later element with the same key replaces an
	// earlier one in the map. An element without the key fails the match, and a non-object element
	// raises ClassCastException, which becomes false.
	private boolean compareJSONArrayOfJSON(JSONArray jsonArr1, JSONArray jsonArr2, String comparisonKey, Queue<Boolean> compareEvenIfCompKeyValAreEqual) throws JSONException {
		try {
			LinkedHashMap<Object, JSONObject> jsonArr2Map = new LinkedHashMap<>();
			for(int i=0; i<jsonArr2.length(); i++) {
				Object arrJSON = jsonArr2.get(i);
				if(!(((JSONObject)arrJSON).has(comparisonKey))) {
					return false;
				}
				// Stored under the string form so that 1 in one array and "1" in the other find
				// each other.
				jsonArr2Map.put((((JSONObject)arrJSON).opt(comparisonKey)).toString(), (JSONObject)arrJSON);
			}

			for(int i=0; i<jsonArr1.length(); i++) {
				Object json1Value = jsonArr1.get(i);
				if((!(((JSONObject)json1Value).has(comparisonKey)))) {
					return false;
				}
				String compareIDVal1 = ((JSONObject)json1Value).opt(comparisonKey).toString();
				if(!jsonArr2Map.containsKey(compareIDVal1)) {
					return false;
				}
				Object json2Value = jsonArr2Map.get(compareIDVal1);
				if(!jsonObjectEquals((JSONObject)json1Value,(JSONObject)json2Value,comparisonKey,compareEvenIfCompKeyValAreEqual)) {
					return false;
				}
			
			}
			return true;
		} catch(ClassCastException cce) {
			return false;
		}
	}
	
	// Compares the two arrays as sets of string forms, so order and repeats are ignored. Given the
	// equal lengths checked earlier, [1,2,2] and ["2",1,1] are equal.
	private boolean compareJSONArrayForPrimitiveData(JSONArray jsonArr1, JSONArray jsonArr2) throws JSONException {
		Set<String> arr1ValueSet = new HashSet<>();
		Set<String> arr2ValueSet = new HashSet<>();
		for(int i=0; i<jsonArr1.length(); i++) {
			Object jsonArr1Value = jsonArr1.get(i);
			arr1ValueSet.add(String.valueOf(jsonArr1Value));
		}
		for(int i=0; i<jsonArr2.length(); i++) {
			Object jsonArr2Value = jsonArr2.get(i);
			arr2ValueSet.add(String.valueOf(jsonArr2Value));
		}
		return arr1ValueSet.containsAll(arr2ValueSet) && arr2ValueSet.containsAll(arr1ValueSet);
	}
	
	// Copies every top-level key of fromJSON into toJSON, replacing values toJSON already holds,
	// and returns the changed toJSON. If either argument is null the other is returned unchanged,
	// or null when both are.
	public JSONObject overWriteJSONObject(JSONObject fromJSON, JSONObject toJSON) throws JSONException {
		if(fromJSON != null && toJSON != null) {
			Iterator<String> fromJSONKeysIter = fromJSON.keys();
			while(fromJSONKeysIter.hasNext()) {
				String fromJSONKey = fromJSONKeysIter.next();
				toJSON.put(fromJSONKey, fromJSON.get(fromJSONKey));
			}
		} else {
			return fromJSON != null ? fromJSON : toJSON;
		}
		return toJSON;
	}
	
	// Both public createJSONFile overloads and createJSONFileForExternalIntegration end in the
	// private createJSONFile, passing null for the arguments they lack.
	public String createJSONFile(String  requestId , JSONObject requestObj , JSONObject diffObj, HashMap additionalProps) throws Exception {
		return createJSONFile(requestId, requestObj, diffObj, null, additionalProps);
	}
	
	public String createJSONFile(String  requestId , JSONObject requestObj , JSONObject diffObj, JSONObject oldDataObj, HashMap additionalProps) throws Exception {
		return createJSONFileForExternalIntegration(requestId, requestObj, diffObj, oldDataObj, additionalProps, null, null, null, null, null);
	}
	
	public String createJSONFileForExternalIntegration(String  requestId , JSONObject requestObj , JSONObject diffObj, JSONObject oldDataObj, HashMap additionalProps, JSONObject completeJSONFileObject, String moduleName, String operationType, Long actionId, String fileNamePrefix) throws Exception {
		return createJSONFile(requestId, requestObj, diffObj, oldDataObj, additionalProps, completeJSONFileObject, moduleName, operationType, actionId, fileNamePrefix);
	}
	
	// Builds the payload, chooses a name and a directory below the server root, writes the payload
	// text there and returns the path. An exception while creating or writing the file is logged
	// and an empty string is returned instead.
	private String createJSONFile(String  requestId , JSONObject requestObj , JSONObject diffObj, JSONObject oldDataObj, HashMap additionalProps, JSONObject completeJSONFileObject, String moduleName, String operationType, Long actionId, String fileNamePrefix) throws Exception{
		String home_dir = SDDataManager.getInstance().getRootDir();
		String jsonFilePath = "";
		String file_separator	= File.separator;
		String base_path	= home_dir+file_separator+"integration"+file_separator+"custom_scripts";
		completeJSONFileObject = getCompleteJSONObject(requestObj, diffObj, oldDataObj, additionalProps, completeJSONFileObject, moduleName, operationType, actionId);
		Long currentTime = new Long(System.currentTimeMillis());
		// The name is <requestId>_<millis>.json, or <operationType>_<millis>.json when requestId
		// is null and an operation type is given; a null requestId with no operation type yields
		// "null_<millis>.json". A random number below 1000, and the action id if there is one, are
		// then put in front. Example: actionId 42, random 317 and requestId "5" give
		// 42_317_5_<millis>.json.
		String jsonFileName = requestId + "_"+ currentTime.toString()+".json";
		if(requestId == null && operationType !=null && !"".equals(operationType)){
			jsonFileName = operationType + "_"+ currentTime.toString()+".json";
		}
		SecureRandom random = new SecureRandom();
		if(actionId != null){
			jsonFileName = actionId.toString() +"_"+random.nextInt(1000)+"_"+ jsonFileName;
		}else{
			jsonFileName = random.nextInt(1000)+"_"+ jsonFileName;
		}
		// The module picks the subdirectory: the moduleName argument, else EXECUTOR_MODULE from
		// additionalProps, else "request". It is lower-cased and passed through
		// removeDirectoryTraversalChars before it is used in the path.
		if(moduleName == null){
			moduleName = "request";
			if(additionalProps != null && additionalProps.get("EXECUTOR_MODULE") != null)
			{
				moduleName = (String)additionalProps.get("EXECUTOR_MODULE");
			}
		}
		String fileDirectory = (SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName.toLowerCase()));
		if(base_path == null){
			base_path	= home_dir+file_separator+"integration"+file_separator+"custom_scripts";
		}
		base_path = base_path+file_separator+fileDirectory;
		// An EXECUTORTYPE of custom_function, in any case, places the file under
		// integration/custom_function instead of integration/custom_scripts, still inside the
		// module subdirectory.
		if(additionalProps != null && "custom_function".equalsIgnoreCase((String)additionalProps.get("EXECUTORTYPE"))){
			base_path = home_dir+file_separator+"integration"+file_separator+"custom_function"+file_separator+fileDirectory;
		}
		File dirFile = new File(base_path);
	  // mkdirs also creates any missing parent directories. If it fails, creating the file below
	  // throws and the method returns an empty path.
	  if (!dirFile.exists()) {
		  logger.log(Level.INFO,"directory is not present, so creating directory");
		  dirFile.mkdirs();
	  }
	  if(fileNamePrefix != null)
	  {
		  // With prefix "x", the example name becomes x_42_317_5_<millis>.json.
		  jsonFileName = fileNamePrefix+"_"+jsonFileName;
	  }
	  			// The full name, prefix included, is passed through removeDirectoryTraversalChars
	  			// before it is joined to the directory.
	  			jsonFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(jsonFileName);
				base_path += file_separator+jsonFileName;
				try {
					 File json_File = new File(base_path);
					 json_File.createNewFile();
					 FileWriter fw = new FileWriter(json_File.getAbsoluteFile());
					 // try-with-resources closes the BufferedWriter, which flushes the text and
					 // also closes fw.
					 try (BufferedWriter bw = new BufferedWriter(fw)) {
						 bw.write(completeJSONFileObject.toString());
					 }
					 // The path is set only after a successful write.
					 jsonFilePath = base_path;
				} catch (Exception e) {
					e.printStackTrace();
					logger.log(Level.SEVERE,"exception while creating file" + jsonFileName);
					
				}
		return jsonFilePath;
	}
	
	// With no existing payload, builds one from the parts; with an existing one, only merges
	// ADDITIONAL_INFO_JSON into it in place. The module that decides the layout is EXECUTOR_MODULE
	// when given, else moduleName, else "request". The key holding requestObj is moduleName or
	// "request", unless the module is change, task or project.
	public JSONObject getCompleteJSONObject(JSONObject requestObj , JSONObject diffObj, JSONObject oldDataObj, HashMap additionalProps, JSONObject completeJSONFileObject, String moduleName, String operationType, Long actionId){
		if(completeJSONFileObject == null)
		{
			completeJSONFileObject = new JSONObject();
			JSONObject completeObj = new JSONObject();
			String key_name = "request";
			String diffKey = "diff";
			String module = "request";
			String loginName = "";
			if(moduleName != null) {
				module = moduleName;
				key_name = moduleName;
				
			}
			JSONObject additionalInfoJSON = null;
			if(additionalProps != null) {
				if(additionalProps.get("EXECUTOR_MODULE") != null)
				{
					module = (String)additionalProps.get("EXECUTOR_MODULE");
				}
				// When these keys are present in additionalProps, their values replace the
				// operationType and actionId arguments.
				if(additionalProps.containsKey("OPERATION_TYPE")){
					operationType =  (String)additionalProps.get("OPERATION_TYPE");
				}
				if(additionalProps.containsKey("ADDITIONAL_INFO_JSON")){
					additionalInfoJSON =  (JSONObject) additionalProps.get("ADDITIONAL_INFO_JSON");
				}
				if(additionalProps.containsKey("ACTION_INFO_MAP")){
					HashMap actionObject = (HashMap) additionalProps.get("ACTION_INFO_MAP");
					if(actionObject != null && actionObject.size() > 0 && actionObject.containsKey("ACTION_ID")){
						actionId = (Long) actionObject.get("ACTION_ID");
					}
				}
				loginName = (String) additionalProps.get("LOGIN_NAME");
			}
			moduleName = module;	
			// change, task and project records use the keys entity_data and entity_diff_data, and
			// also carry the entity name, the login name and an optional operation.
			if("change".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)){
				key_name = "entity_data";
				diffKey = "entity_diff_data";
				completeObj.put("entity", module.toLowerCase());
				completeObj.put("login_name", loginName);
				if(additionalProps != null && additionalProps.containsKey("operation")){
					completeObj.put("operation", (String) additionalProps.get("operation"));
				}
			}
			
			if(operationType !=null && !"".equals(operationType) ){
				completeObj.put("OPERATION_TYPE", operationType);
			}
			
			// Additional info is merged before the record, diff and old data are added, so those
			// three keys win over same-named keys from the additional info.
			if(additionalInfoJSON != null){
				overWriteJSONObject(additionalInfoJSON, completeObj);
			}
			if(requestObj !=null)
			{
				completeObj.put(key_name, requestObj);
			}
			// An empty diff or an empty old data object is left out.
			if(diffObj != null && diffObj.length() > 0)
			{
				completeObj.put(diffKey, diffObj);
			}
			if(oldDataObj != null && oldDataObj.length() > 0)
			{
				completeObj.put("old_data", oldDataObj);
			}
			// change wraps the body in INPUT_DATA, task and project wrap it in input_data, and any
			// other module uses the body itself as the payload. Example: module "task" gives
			// {"input_data":{"entity":"task","entity_data":{...},...}}.
			if("change".equalsIgnoreCase(module)){
				completeJSONFileObject.put("INPUT_DATA", completeObj);
			}else if("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)){
				completeJSONFileObject.put("input_data", completeObj);
			}else{
				completeJSONFileObject  = completeObj;	
			}
		
		}else {
			// The existing payload is changed in place and returned as the same object.
			if(additionalProps != null && additionalProps.containsKey("ADDITIONAL_INFO_JSON")){
				JSONObject additionalInfoJSON =  (JSONObject) additionalProps.get("ADDITIONAL_INFO_JSON");
				if(additionalInfoJSON != null){
					overWriteJSONObject(additionalInfoJSON, completeJSONFileObject);
				}
			}
		}
		return completeJSONFileObject;
	}
	
	public JSONObject toJSONObject(Object invokingObject) {
		return toJSONObject(invokingObject, null);
	}
	
	// Walks from the runtime class up through each superclass, stopping before Object, and handles
	// every declared field of each class. Subclass fields are written first, so a superclass field
	// with the same name replaces the subclass value. A custom function receives the output, the
	// class and the field, but not the instance. Any exception is printed, and the JSON built so
	// far is returned.
	public JSONObject toJSONObject(Object invokingObject, ConvertFieldToJSONFunction convertFieldToJSONFunction) {
		JSONObject retJSON = new JSONObject();
		try {
			Class objectClass= invokingObject.getClass();
			do
			{
				for(Field field: objectClass.getDeclaredFields()) {
					
					if(convertFieldToJSONFunction == null) {
						convertClassFieldToJSON(retJSON, objectClass, field, invokingObject);
					} else {
						convertFieldToJSONFunction.convertClassFieldToJSON(retJSON, objectClass, field);
					}
				}
				objectClass = objectClass.getSuperclass();
			} while(!objectClass.equals(java.lang.Object.class));
		} catch(Exception e) {
			e.printStackTrace();
		}

		return retJSON;
		
	}

	public void convertClassFieldToJSON(JSONObject outputJSON, Class objectClass, Field field, Object invokingObject) {
		try {
			// Static fields are skipped. A null value is written as JSONObject.NULL so the key
			// still appears, and setAccessible lets private fields be read.
			if(objectClass == null || field == null || (Modifier.isStatic(field.getModifiers()))) {
				return;
			}
			if(outputJSON == null) {
				outputJSON = new JSONObject();
			}
			Class fieldClass = field.getType();
			field.setAccessible(true);
			Object fieldValue = field.get(invokingObject);
			if(fieldValue != null) {
				putValueToJSON(outputJSON, field, fieldClass, fieldValue);
			} else {
				outputJSON.put(field.getName(), JSONObject.NULL);
			}
		} catch(NoSuchMethodException nsme) {
			return;
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	// Chooses the JSON form by type, in this order: the null marker; JSONArray or JSONObject,
	// re-parsed from their text into new instances; an enum constant as its toString text;
	// numbers, strings, booleans and primitives as they are; then maps, classes and iterables; and
	// finally anything else.
	private void putValueToJSON(JSONObject outputJSON, Field field, Class fieldClass, Object fieldValue) throws Exception {
		if(fieldValue.equals(JSONObject.NULL)) {
			outputJSON.put(field.getName(), JSONObject.NULL);
		} else if(fieldClass.equals(JSONArray.class)) {
			outputJSON.put(field.getName(), new JSONArray(fieldValue.toString()));
		} else if(fieldClass.equals(JSONObject.class)) {
			outputJSON.put(field.getName(), new JSONObject(fieldValue.toString()));
		} else if(fieldClass.isEnum()) {
			outputJSON.put(field.getName(), fieldValue.toString());
		} else if(fieldClass.equals(Boolean.class) || fieldClass.equals(String.class) || fieldClass.equals(Long.class) || fieldClass.equals(Integer.class) || fieldClass.isPrimitive() || Number.class.isAssignableFrom(fieldClass)) {
			outputJSON.put(field.getName(), fieldValue);
		} else if (fieldValue instanceof Map)
		{
			// Map values that have a public no-argument toJSONObject method are converted with it.
			// Other values are kept only if they are String, Long, Double, Integer, JSONArray or
			// JSONObject. Null values and all other types are left out, and keys become their
			// toString text.
			JSONObject tempJSONObject = new JSONObject();
			Set set = ((Map) fieldValue).keySet();
            Iterator setIter = set.iterator();
          while (setIter.hasNext())
          {
              Object key = setIter.next();
              Object val = ((Map) fieldValue).get(key);
              try {
              // getMethod throws NoSuchMethodException rather than returning null, so values
              // without toJSONObject are handled in the catch below.
              if(val!=null && val.getClass().getMethod("toJSONObject") != null) {
            	  val = val.getClass().getMethod("toJSONObject").invoke(val);
            	  tempJSONObject.put(key.toString(), val);
			  }
              }
              catch(NoSuchMethodException nsme) {
            	  if (val instanceof String || val instanceof Long || val instanceof Double || val instanceof Integer)
            	  {
            		 tempJSONObject.put(key.toString(), val);
            	  }
            	  if (val instanceof JSONArray)
            	  {
            		  tempJSONObject.put(key.toString(), val);
            	  }
            	  else if (val instanceof JSONObject)
            	  {
            		  tempJSONObject.put(key.toString(), val);
            	  }
              }
          }
          outputJSON.put(field.getName(),tempJSONObject);
		} else if(fieldValue instanceof Class) {
			// The class's name, e.g. "java.lang.String", "java.util.List" or "int".
			outputJSON.put(field.getName(), ((Class) fieldValue).getName());
		} else if(fieldValue instanceof Iterable) {
			// Each element becomes one array entry: its toJSONObject result, or else the value the
			// same type dispatch gives it. That value is obtained by writing the element to a
			// scratch object under the field's name and reading it back. Example: a List of "a"
			// and "b" gives ["a","b"].
			JSONArray arr = new JSONArray();
			Iterator iter = ((Iterable) fieldValue).iterator();
			while(iter.hasNext()) {
				Object val = iter.next();
				try {
					if(val.getClass().getMethod("toJSONObject") != null) {
						val = val.getClass().getMethod("toJSONObject").invoke(val);
						arr.put(val);
					}
				} catch(NoSuchMethodException nsme) {
					JSONObject tempJSONObject = new JSONObject();
					putValueToJSON(tempJSONObject, field, val.getClass(), val);
					arr.put(tempJSONObject.get(field.getName()));
				}
			}
			outputJSON.put(field.getName(), arr);
		} else {
			try {
				// A public toJSONObject method supplies the value if there is one; otherwise the
				// toString text is stored.
				JSONObject tempJSON = (JSONObject)fieldValue.getClass().getMethod("toJSONObject").invoke(fieldValue);
				outputJSON.put(field.getName(), tempJSON);
			} catch(NoSuchMethodException nsme) {
				outputJSON.put(field.getName(), fieldValue.toString());
			}
		}
	}
	// Returns true when the input parses as a JSON array; any exception thrown while parsing gives
	// false.
	public static boolean isJSONArrayString(String input) {
		try {
			new JSONArray(input);
			return true;
		} catch(Exception ex) {
			return false;
		}
	}
	
	// Returns true when the input parses as a JSON object; any exception thrown while parsing
	// gives false.
	public static boolean isJSONObjectString(String input) {
		try {
			new JSONObject(input);
			return true;
		} catch(Exception ex) {
			return false;
		}
	}
	
	// Empties the array in place, so anyone holding a reference to the same instance sees it
	// emptied.
	public static void clearJSONArray(JSONArray jsonArray) {
		while(jsonArray.length() > 0) {
			jsonArray.remove(0);
		}
	}
	
	// Alternative field handler for toJSONObject, deciding how, or whether, each field is written.
	@FunctionalInterface
	public interface ConvertFieldToJSONFunction {
		public abstract void convertClassFieldToJSON(JSONObject outputJSON, Class objectClass, Field field);
	}
	
	// Splits secondArray against firstArray by comparison key. Elements of secondArray with no
	// match in firstArray go to "added" and matched ones to "common"; with getDeleted, firstArray
	// elements left unmatched go to "deleted". Any null argument gives an empty map, and
	// getJSONObject throws JSONException on any element that is not an object.
	public HashMap findDiffJSONArray (JSONArray firstArray,JSONArray secondArray, String comparisonKey, boolean getDeleted) throws JSONException{
		HashMap<String,JSONArray> diffObjects = new HashMap<String,JSONArray> ();
			JSONArray jsonArray1 = secondArray;
			JSONArray jsonArray2 = firstArray;
			
			if(jsonArray2 != null && jsonArray1 != null && comparisonKey != null) {
				if (getDeleted)
				{
					// With getDeleted, a copy of firstArray is searched and each match is removed
					// from it. So each firstArray element pairs with at most one secondArray
					// element, and what remains is the deleted list. firstArray itself is not
					// changed.
					jsonArray2 = new JSONArray();
					for(int i=0; i<firstArray.length(); i++) {
						jsonArray2.put(firstArray.getJSONObject(i));
					}
					
				}
				
				JSONObject arr1Obj;
				JSONObject arr2Obj;
				Object arr1Value;
				Object arr2Value;
				String arr1Text;
				String arr2Text;
				
				JSONArray inFirst = new JSONArray();
				JSONArray common = new JSONArray();
				boolean found;
				for(int i=0; i<jsonArray1.length(); i++) {
					arr1Obj = jsonArray1.getJSONObject(i);
					found = false;
					for(int j=0; j<jsonArray2.length(); j++) {
						arr2Obj = jsonArray2.getJSONObject(j);
						arr1Value = arr1Obj.opt(comparisonKey);
						arr2Value = arr2Obj.opt(comparisonKey);

						// opt returns null for an absent key, so two objects that both lack the
						// key match by reference here. Otherwise the key values match by string
						// form, and failing that the whole objects are compared with
						// jsonObjectEquals.
						if(arr1Value == arr2Value) {
							found = true;
						} else if(arr1Value == null || arr2Value == null) {
							found = false;
						} else {
							arr1Text = arr1Value.toString();
							arr2Text = arr2Value.toString();
							found  = arr1Text.equals(arr2Text);
						}
						if(!found) {
							found = jsonObjectEquals(arr1Obj, arr2Obj, comparisonKey, null);
						}
						if(found) {
							found = true;
							if (getDeleted)
							{
								jsonArray2.remove(j);
							}
							break;
						}
					}
					if(!found) {
						inFirst.put(arr1Obj);
					} else
					{
						common.put(arr1Obj);
					}
				}
				
				// Example: first [{"id":1},{"id":2}] and second [{"id":2},{"id":3}] with
				// getDeleted true give added [{"id":3}], common [{"id":2}] and deleted [{"id":1}].
				diffObjects.put("added", inFirst);
				diffObjects.put("common", common);
				if(getDeleted)
				{
					diffObjects.put("deleted", jsonArray2);
				}
		}
			return diffObjects;
	}

}
