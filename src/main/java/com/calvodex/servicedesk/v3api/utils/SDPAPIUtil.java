/*
 * Gathers the helpers that V3 API servlets and internal callers use around an entity call. The
 * invoke* methods are thin overloads that fill the long argument list of
 * CommonAPIUtil.invokeAPICall or invokeBulkOperation. Path-based ones first parse the request path
 * into a parent record and first token through EntityLocator. Failure answers are written as a
 * response_status JSON. Per-rule external call counts are kept in a static concurrent map shared
 * by all requests for the life of the class.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.URLRule;
import com.adventnet.license.LicenseStandIn;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIUtil extends CommonAPIUtil {

	private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());
	private static final Logger FILE_IO_LOGGER = Logger.getLogger("FileIO");
	/**
	 * Keyed by URLRule.toString(), so rules with the same string form share a counter. Entries are
	 * never removed.
	 */
	private static final Map<String, AtomicLong> EXTERNAL_API_USAGE = new ConcurrentHashMap<>();

	/** Counts a call made from outside the program, per URL rule. */
	public static void trackExternalAPIUsage(URLRule urlRule, HttpServletRequest request) {
		// computeIfAbsent together with AtomicLong lets concurrent first calls for one rule share
		// a single counter without a lock.
		long count = EXTERNAL_API_USAGE.computeIfAbsent(urlRule.toString(), rule -> new AtomicLong()).incrementAndGet();
		LOGGER.log(Level.FINE, "External API call {0} {1}: {2} so far", new Object[] {request.getMethod(), request.getRequestURI(), count});
	}

	/** Answers a request that the security filter refused with the V3 error JSON. */
	public static void sendSecurityErrorResponse(IAMSecurityException exp, HttpServletRequest request, HttpServletResponse response) {
		// An error status already set on the response, such as 401, is kept. Any status below 400,
		// such as 200 or 302, becomes 403.
		int status = response.getStatus() >= 400 ? response.getStatus() : HttpServletResponse.SC_FORBIDDEN;
		// The filter's error code becomes the message, and no messages array is added.
		writeFailureResponse(response, status, exp.getErrorCode(), null);
	}

	/** Records an access to a stored file in the file-access log. */
	public static void logFileIO(String requestPath, String fileName, Long size, String filePath, Long userId, String module, String clientIP, boolean isUpload) {
		// Arguments fill the placeholders by position: {5} is the client address, {6} the request
		// path and {7} the module. Changing the array order changes the log text.
		FILE_IO_LOGGER.log(Level.INFO, "{0} {1} ({2} bytes, {3}) by user {4} from {5} through {6}, module {7}",
				new Object[] {isUpload ? "Upload" : "Download", fileName, size, filePath, userId, clientIP, requestPath, module});
	}

	/** The client's address: the first X-Forwarded-For entry, else the remote address. */
	public static String getClientIP(HttpServletRequest request) {
		return SecurityRequestWrapper.getInstance(request).getRemoteUserIPAddr();
	}

	/** Whether the licence holds the entity: a licence module (e.g. "custom_module") is asked by its name, an entity whose definition names a licence module by that module; an entity whose definition names none is in every edition. */
	public static boolean validateLicenseForEntity(String name) {
		Entity entity = Entity.getByName(name);
		// A name with no entity definition is treated as a licence module name itself, which is
		// how a name such as "custom_module" is checked.
		String licenseModule = entity == null ? name : entity.getLicenseModule();
		return licenseModule == null || LicenseStandIn.isModuleLicensed(licenseModule);
	}

	/** Whether the call ended without a failure. */
	public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
		// Reads the final status of the call's er, so it is only meaningful after the call has
		// run.
		return apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
	}

	public static String getI18NString(String key) {
		return SDResourceBundle.getI18nMsg(key);
	}

	/** One call of the entity (a custom operation when named) for the user. */
	public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputData, NavigationInfo navigationInfo,
			String convenienceOperation, boolean skipAuthorization, Long userId, boolean fromClient, HashMap transientObj) throws Exception {
		// Fills the full signature in the order that invokeOnPath shows: no convenience parameter,
		// basic validation kept, no key tracking, no import, no path or first token, and
		// validationNeeded false.
		return invokeAPICall(entityName, entityId, operation, inputData, navigationInfo, convenienceOperation, null, skipAuthorization, false, fromClient, userId,
				false, transientObj, false, false, null, null, false);
	}

	/** One call of the entity, from the program itself. */
	public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputData, String convenienceOperation,
			Boolean skipAuthorization, Long userId) throws Exception {
		// Runs with fromClient false and no navigation or transient map. skipAuthorization is
		// unboxed into a boolean parameter, so passing null throws NullPointerException.
		return invokeAPICall(entityName, entityId, operation, inputData, null, convenienceOperation, skipAuthorization, userId, false, null);
	}

	/** A list of the entity's records under the path (e.g. /udf_fields/12/options). */
	public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, String reqPath, Long userId, Boolean skipAuthorization, Boolean fromClient)
			throws Exception {
		// The path is parsed so that a nested list, such as options of one field, gets its parent
		// record.
		return invokeOnPath(entityName, null, EntityOperation.GET, inputData, reqPath, null, null, userId, skipAuthorization, false, false, fromClient, null, false,
				false);
	}

	/** Adds the records of the array under the path. */
	public static APIRequest invokeBulkAddAPI(String entityName, String reqPath, JSONArray records, Long userId, Boolean skipAuthorization,
			boolean skipBasicValidation, boolean trackKeys, boolean fromClient, HashMap transientObj, boolean isImport, Boolean validationNeeded) throws Exception {
		// Every element of the array is added in one bulk call with no ids. The data argument is
		// the JSONArray itself.
		return invokeBulkOperation(entityName, null, EntityOperation.ADD, records, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, trackKeys,
				fromClient, transientObj, isImport, validationNeeded);
	}

	/** Deletes the records under the path. */
	public static APIRequest invokeBulkDelete(String entityName, Long[] ids, String reqPath, Long userId, boolean skipAuthorization, boolean skipBasicValidation,
			boolean fromClient, HashMap transientObj, Boolean validationNeeded) throws Exception {
		// Deletes by ids with no data. Per the bulk test, an unknown id is recorded in the
		// messages and the remaining ids are still processed.
		return invokeBulkOperation(entityName, ids, EntityOperation.DELETE, null, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, false,
				fromClient, transientObj, false, validationNeeded);
	}

	/** Updates the records of the ids with the data. */
	public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] ids, String reqPath, JSONObject data, Long userId, Boolean skipAuthorization,
			Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception {
		// The same data object is passed for every id in the array.
		return invokeBulkOperation(entityName, ids, EntityOperation.UPDATE, data, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, trackKeys,
				fromClient, transientObj, isImport, validationNeeded);
	}

	public static void writeFailureResponse(HttpServletResponse response, int statusCode, String message, JSONArray messages) {
		JSONObject status = new JSONObject();
		status.put("status_code", statusCode);
		status.put("status", "failed");
		status.put("message", message);
		if (messages != null) {
			status.put("messages", messages);
		}
		try {
			if (!response.isCommitted()) {
				// HTTP status codes below 1000 are used as they are. A four-digit V3 code such as
				// 4012 sends a 400 header, while the body keeps 4012. On a committed response the
				// status stays unchanged, but the body is still written.
				response.setStatus(statusCode < 1000 ? statusCode : HttpServletResponse.SC_BAD_REQUEST);
			}
			response.setContentType("application/json;charset=UTF-8");
			// The body has the form
			// {"response_status":{"status_code":…,"status":"failed","message":…}}, with "messages"
			// added only when it is given.
			response.getWriter().write(new JSONObject().put("response_status", status).toString());
		} catch (IOException e) {
			// A write failure is only logged, so the caller cannot see whether the client got the
			// body.
			LOGGER.log(Level.INFO, "Unable to write the failure response", e);
		}
	}

	/** The parent record of a nested path (e.g. the request 1 of /requests/1/approval_levels), or null. */
	public static NavigationInfo getNavigationInfo(String path) throws SDPAPIException {
		// An unparseable path surfaces as the declared SDPAPIException, not as null.
		return EntityLocator.getURIParseResult(path).navigationInfo;
	}

	/** A list of the entity's records (or the named list operation) under the parent record of the navigation. */
	public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo navigationInfo, String reqPath, String firstTokenInPath,
			Long userId, Boolean skipAuthorization, Boolean fromClient, String convenienceOperation, String convenienceOperationParam, HashMap transientObj,
			Boolean skipBasicValidation) throws Exception {
		// The navigation is passed through as given, with no parsing of reqPath. Its consistency
		// with the path is up to the caller.
		return invokeAPICall(entityName, null, EntityOperation.GET, inputData, navigationInfo, convenienceOperation, convenienceOperationParam, skipAuthorization,
				skipBasicValidation, fromClient, userId, false, transientObj, false, false, reqPath, firstTokenInPath, false);
	}

	/** One record of the entity, under the path. */
	public static APIRequest invokeGetAPI(String entityName, Long entityId, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation,
			Boolean fromClient, HashMap transientObj) throws Exception {
		return invokeOnPath(entityName, entityId, EntityOperation.GET, null, reqPath, null, null, userId, skipAuthorization, skipBasicValidation, false, fromClient,
				transientObj, false, false);
	}

	/** Adds the record of the data under the path. */
	public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation,
			Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception {
		return invokeOnPath(entityName, null, EntityOperation.ADD, data, reqPath, null, null, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient,
				transientObj, isImport, validationNeeded);
	}

	/** Updates the record with the data. */
	public static APIRequest invokeUpdateAPI(String entityName, Long entityId, String reqPath, JSONObject data, Long userId, Boolean skipAuthorization,
			Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception {
		return invokeOnPath(entityName, entityId, EntityOperation.UPDATE, data, reqPath, null, null, userId, skipAuthorization, skipBasicValidation, trackKeys,
				fromClient, transientObj, isImport, validationNeeded);
	}

	/** A custom operation (e.g. approve) of the record under the path. */
	public static APIRequest invokeConvenienceOperation(String entityName, Long entityId, String reqPath, EntityOperation operation, JSONObject data,
			Long userId, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation,
			Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean validationNeeded) throws Exception {
		return invokeOnPath(entityName, entityId, operation, data, reqPath, convenienceOperation, convenienceOperationParam, userId, skipAuthorization,
				skipBasicValidation, trackKeys, fromClient, transientObj, false, validationNeeded);
	}

	/** One call of the entity; its parent record is the path's (none without a path). */
	private static APIRequest invokeOnPath(String entityName, Long entityId, EntityOperation operation, JSONObject data, String reqPath,
			String convenienceOperation, String convenienceOperationParam, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation,
			Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception {
		// Without a path, a fresh URIParseResult supplies the parent and first token, so a record
		// is then addressed without any parent.
		URIParseResult path = reqPath == null ? new URIParseResult() : EntityLocator.getURIParseResult(reqPath);
		// Both the raw reqPath and its parsed first token are passed on. The argument after
		// isImport is always false on this path.
		return invokeAPICall(entityName, entityId, operation, data, path.navigationInfo, convenienceOperation, convenienceOperationParam, skipAuthorization,
				skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, false, reqPath, path.firstTokenInPath, validationNeeded);
	}

	/** The user the current request acts for, else the signed-in user. */
	public static Long getCurrentUser() {
		// Reads the user id held by APIContext for the current API call. Placeholder look-ups
		// filter on this value.
		return APIContext.getLoggedInUserId();
	}

	/** The signed-in user of the thread, or null. */
	public static Object getLoggedInUser() {
		// Returns ServiceDeskUtil's user id as an Object, separately from the APIContext value
		// above.
		return ServiceDeskUtil.getInstance().getUserId();
	}
}
