/*
 * Builds an APIRequest for a named entity, fills in its request policy, transaction flag and
 * transient values, and runs it through that entity's EntityHandler, returning the request so
 * callers can read its result and messages. The single-record path takes one entity ID and a
 * JSONObject, and the bulk path takes an ID array and a JSONObject, a JSONArray or nothing. Both
 * paths throw SDPAPIException(12000) before any work if Entity is not yet initialized. The bulk
 * overload that takes a request path parses it into navigation and convenience-operation details
 * and then delegates to the overload that takes those details directly.
 */
package com.calvodex.common.util;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends APIFrameworkUtil and adds static entry points only; it holds no state beyond the logger.
 */
public class CommonAPIUtil extends APIFrameworkUtil{

    private static final Logger LOGGER = Logger.getLogger(CommonAPIUtil.class.getName());

    /**
     * Fills the newer parameters with defaults: not a retrospective import, no request path or
     * first path token, and no added input or role validation.
     */
    @Deprecated
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String convenienceOperation, String convenienceOperationParam,  Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport) throws Exception {
        return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, convenienceOperation,  convenienceOperationParam,  skipAuthorization,  skipBasicValidation,  fromClient,  userId,  trackKeys, transientObj, isImport, Boolean.FALSE, null,  null, Boolean.FALSE);
    }

    /**
     * Same defaults as the shorter overload, except that the caller's retrospective-import flag is
     * passed through.
     */
    @Deprecated
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String convenienceOperation, String convenienceOperationParam,  Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport, Boolean isRetrospectiveImport) throws Exception {
        return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, convenienceOperation,  convenienceOperationParam,  skipAuthorization,  skipBasicValidation,  fromClient,  userId,  trackKeys, transientObj, isImport, isRetrospectiveImport, null,  null, Boolean.FALSE);
    }

    /**
     * Exceptions from a convenience operation are recorded as failure messages on the request,
     * while exceptions from any other call reach the caller.
     */
    protected static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String convenienceOperation, String convenienceOperationParam,  Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport, Boolean isRetrospectiveImport, String reqPath, String firstTokenInpath, Boolean validationNeeded) throws Exception {
        if(!Entity.isInitialized()) {
            LOGGER.log(Level.WARNING,"Entity is not initialized");
            throw new SDPAPIException(12000);
        }
        Entity entity = Entity.getByName(entityName);
        EntityHandler eHandler = (EntityHandler) entity.getHandlerInstance();
        InputData input = null;
        // The custom-operation input is used for every GET, and for a convenience operation unless
        // the input is an EntityBeanObject; a null input there becomes an empty JSONObject. For
        // example, a PUT with an EntityBeanObject and a convenience operation takes the other
        // branch, and a null input is passed to that constructor unchanged.
        if((!(inputData instanceof EntityBeanObject) && convenienceOperation != null) || operationName == EntityOperation.GET) {
            input = InputData.getInputDataForCustomOperation(inputData == null ? new JSONObject() : inputData, entity, entityID);
        } else {
            input = new InputData(inputData, entity, entityID, trackKeys);
        }
        APIRequest newAPIRequest = APIRequest.getInstance(input, navInfo, skipBasicValidation, operationName, isImport, isRetrospectiveImport, userId);
        newAPIRequest.reqPath = reqPath;
        newAPIRequest.firstTokenInPath = firstTokenInpath;
        newAPIRequest.requestPolicy.skipAuthorization = skipAuthorization;
        newAPIRequest.requestPolicy.fromClient = fromClient;
        newAPIRequest.requestPolicy.trackInputKeys = trackKeys;
        // Only a non-null convenience operation overwrites the name and parameter, so whatever
        // getInstance set is kept otherwise.
        if(convenienceOperation != null) {
            newAPIRequest.convenienceOperationName = convenienceOperation;
            newAPIRequest.convenienceOperationParam = convenienceOperationParam;
        }
        // Input validation and the role check are added on top of the request policy's defaults
        // rather than replacing them.
        if(validationNeeded) {
            newAPIRequest.requestPolicy.includeValidation(APIRequestValidator.ValidationType.INPUT_VALIDATION);
            newAPIRequest.requestPolicy.includeValidation(APIRequestValidator.ValidationType.ROLE_CHECK);
        }
        // When the transaction manager reports status 0, the request is told not to begin a new
        // transaction; any other status leaves beginNewTxn as getInstance set it.
        if(0 == DataAccess.getTransactionManager().getStatus()){
            newAPIRequest.beginNewTxn = false;
        }
        // Each key is stored through toString, so two keys with the same string form overwrite
        // each other, with the later entry from the iterator winning.
        if(transientObj != null && !transientObj.isEmpty()) {
            Iterator it = transientObj.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                newAPIRequest.setTransientValue(pair.getKey().toString(), pair.getValue());
            }
        }
        if(convenienceOperation != null) {
            try{
                eHandler.handleAPICall(newAPIRequest);
            } catch(Exception apiex) {
                EntityMessages messages = new EntityMessages();
                messages.addFailure(apiex);
                newAPIRequest.er.addMessages(messages);
            }
        } else {
            eHandler.handleAPICall(newAPIRequest);
        }
        // Internal fields are stripped only for client calls that are not convenience operations,
        // where a blank name counts as none. Server-side callers therefore still see the internal
        // fields.
        if(fromClient && (newAPIRequest.convenienceOperationName == null || newAPIRequest.convenienceOperationName.trim().isEmpty())) {
            if(newAPIRequest.result != null){
                newAPIRequest.result.removeInternalFields(newAPIRequest.entity);
            }
        }
        return newAPIRequest;
    }

    /**
     * A non-empty reqPath replaces the caller's convenienceOperation and convenienceOperationParam
     * with the parsed values, even when the parsed values are null. An empty or null path leaves
     * navigation and the first token null and keeps the caller's convenience values.
     */
    protected static APIRequest invokeBulkOperation(String entityName, Long[] entityIds, EntityOperation operationName, Object data, String reqPath, Boolean skipAuthorization,
                                            Boolean skipBasicValidation, String convenienceOperation, String convenienceOperationParam,  Long userId , Boolean trackKeys,
                                            Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception{

        NavigationInfo navigationInfo = null;
        String firstTokenInPath = null;
        if(StringUtils.isNotEmpty(reqPath)) {
            URIParseResult uriParseResult = EntityLocator.getURIParseResult(reqPath);
            navigationInfo = uriParseResult.navigationInfo;
            firstTokenInPath = uriParseResult.firstTokenInPath;
            convenienceOperation = uriParseResult.convenienceOperationName;
            convenienceOperationParam = uriParseResult.convenienceOperationParam;

        }
        return invokeBulkOperation(entityName, entityIds, operationName, data, navigationInfo, reqPath, firstTokenInPath, skipAuthorization, skipBasicValidation,
                convenienceOperation, convenienceOperationParam, userId, trackKeys, fromClient, transientObj, isImport, validationNeeded);
    }

    /**
     * Unlike the single-record path, every exception from the handler is caught here and becomes a
     * failure message, so callers must check the request's messages instead of relying on an
     * exception.
     */
    public static APIRequest invokeBulkOperation(String entityName, Long[] entityIds, EntityOperation operationName, Object data, NavigationInfo navigationInfo, String reqPath, String firstTokenInPath, Boolean skipAuthorization,
                                            Boolean skipBasicValidation, String convenienceOperation, String convenienceOperationParam,  Long userId , Boolean trackKeys,
                                            Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception{

        if(!Entity.isInitialized()) {
            LOGGER.log(Level.WARNING,"Entity is not initialized");
            throw new SDPAPIException(12000);
        }
        Entity entity = Entity.getByName(entityName);
        EntityHandler handler = (EntityHandler) entity.getHandlerInstance();
        InputData inputData = null;
        // With no data, the request carries only the IDs. A JSONObject is paired with the IDs,
        // while a JSONArray ignores entityIds and passes null. Any other type is rejected with
        // SDPAPIException(4001).
        if(data == null) {
            inputData = new InputData(entity);
            inputData.setEntityIDs(entityIds);
        } else if(data instanceof JSONObject) {
            inputData = new InputData((JSONObject) data, entity, entityIds, trackKeys);
        } else if(data instanceof JSONArray) {
            inputData = new InputData((JSONArray) data, entity, null, trackKeys);
        } else {
            throw new SDPAPIException(4001);
        }
        // This getInstance overload takes no retrospective-import flag.
        APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, skipBasicValidation, operationName, isImport, userId);
        apiRequest.requestPolicy.skipAuthorization = skipAuthorization;
        apiRequest.requestPolicy.fromClient = fromClient;
        apiRequest.requestPolicy.trackInputKeys = trackKeys;
        apiRequest.reqPath = reqPath;
        apiRequest.firstTokenInPath = firstTokenInPath;
        if(convenienceOperation != null){
            apiRequest.convenienceOperationName = convenienceOperation;
            apiRequest.convenienceOperationParam = convenienceOperationParam;
        }
        if(validationNeeded){
            apiRequest.requestPolicy.includeValidation(APIRequestValidator.ValidationType.INPUT_VALIDATION);
            apiRequest.requestPolicy.includeValidation(APIRequestValidator.ValidationType.ROLE_CHECK);
        }
        // Same rule as the single-record path: a status of 0 means the request does not begin its
        // own transaction.
        if(0 == DataAccess.getTransactionManager().getStatus()){
            apiRequest.beginNewTxn = false;
        }
        if(transientObj != null && !transientObj.isEmpty()) {
            Iterator iterator = transientObj.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry)iterator.next();
                apiRequest.setTransientValue(pair.getKey().toString(), pair.getValue());
            }
        }
        try{
            handler.handleAPICall(apiRequest);
            // Stripping happens only after a successful call, and for any client call, including
            // convenience operations.
            if(fromClient){
                if(apiRequest.result != null){
                    apiRequest.result.removeInternalFields(entity);
                }
            }
        } catch(Exception exception) {
            EntityMessages messages = new EntityMessages();
            messages.addFailure(exception);
            apiRequest.er.addMessages(messages);
            // Builds the result JSON for this operation from the recorded failure, so the returned
            // request already holds an error response.
            apiRequest.er.getResultJSON(operationName);
        }
        return apiRequest;
    }
}
