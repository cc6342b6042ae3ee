/*
 * Entry point for V3 API HTTP calls. It maps the HTTP method to an operation, parses the path and
 * reads input_data as JSON, then collects client IP, user agent and multipart parts as transient
 * values. It sends the call either as a bulk call or as a single call, and answers with a file
 * download or with result JSON, status 200 or 400 and an optional ETag. V3 exceptions become
 * failure responses with their own code; anything else is logged and answered with 4004.
 */
package com.calvodex.sdpod.v3api.servlet;

import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * /api/v3/<plural>[/<id>[/<operation>]] with the parameter input_data, answered as JSON; the file
 * parts of a multipart request go to the handler as the transient value "files".
 */
public class APIServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(APIServlet.class.getName());

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The operation is resolved outside the try block, so a failure here is not caught by the
		// handlers below.
		EntityOperation operation = EntityOperation.forMethod(request.getMethod());
		try {
			URIParseResult path = EntityLocator.getURIParseResult(request.getPathInfo() == null ? "/" : request.getPathInfo());
			JSONObject input = readInput(request.getParameter("input_data"));
			HashMap<String, Object> transientValues = new HashMap<>();
			transientValues.put("ip_address", SDPAPIUtil.getClientIP(request));
			transientValues.put("user_agent", request.getHeader("User-Agent"));
			// Parts are read only for multipart/form-data bodies, since the servlet API's getParts
			// fails on other content types.
			if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
				transientValues.put("files", request.getParts());
			}
			// A bulk call: the records to add under the plural name, or the ids of the records to delete
			// or of an operation on no record (with its input).
			JSONArray records = input == null || operation != EntityOperation.ADD ? null : input.optJSONArray(path.entity.getPluralName());
			// ids are read only for DELETE or for an operation named in the path.
			JSONArray ids = input == null || (operation != EntityOperation.DELETE && path.convenienceOperationName == null) ? null : input.optJSONArray("ids");
			APIRequest apiRequest;
			// Bulk is chosen only when the path has no id: for an ADD with a records array and no
			// named operation, or whenever ids were read. Example: DELETE /<plural> with
			// {"ids":[1,2]} goes bulk with ids 1 and 2, while any path with an id never does.
			if (path.entityId == null && (path.convenienceOperationName == null && records != null || ids != null)) {
				// Ids may arrive as numbers or strings, and each is parsed from its text. A
				// non-numeric id throws NumberFormatException and ends as a 4004 response.
				Long[] entityIds = ids == null ? null : ids.toList().stream().map(id -> Long.valueOf(id.toString())).toArray(Long[]::new);
				// A named operation receives the whole input, while a plain bulk add receives only
				// the records array.
				apiRequest = CommonAPIUtil.invokeBulkOperation(path.entity.getName(), entityIds, operation, path.convenienceOperationName == null ? records : input,
						path.navigationInfo, request.getPathInfo(), path.firstTokenInPath, false, false, path.convenienceOperationName, path.convenienceOperationParam,
						null, false, true, transientValues, false, false);
			} else {
				apiRequest = CommonAPIUtil.invokeAPICall(path.entity.getName(), path.entityId, operation, input, path.navigationInfo,
						path.convenienceOperationName, path.convenienceOperationParam, false, false, true, null, true, transientValues, false);
			}
			// A file result is written as an attachment, and no JSON or explicit status is set.
			if (apiRequest.result != null && apiRequest.result.fileContent != null) {
				response.setContentType(getServletContext().getMimeType(apiRequest.result.fileName));
				response.setHeader("Content-Disposition", "attachment; filename=\"" + apiRequest.result.fileName + "\"");
				response.getOutputStream().write(apiRequest.result.fileContent);
				return;
			}
			// The JSON comes from the result's own response when there is one, but the HTTP status
			// and ETag always come from the request's.
			JSONObject result = (apiRequest.result != null ? apiRequest.result.er : apiRequest.er).getResultJSON(operation);
			response.setStatus(apiRequest.er.getFinalStatus() == MessageType.SUCCESS ? HttpServletResponse.SC_OK : HttpServletResponse.SC_BAD_REQUEST);
			if (apiRequest.er.getETag() != null) {
				response.setHeader("ETag", apiRequest.er.getETag());
			}
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(result.toString());
		} catch (SDPAPIException e) {
			SDPAPIUtil.writeFailureResponse(response, e.getErrorCode(), e.getMessage(), null);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "API call failed: " + request.getRequestURI(), e);
			SDPAPIUtil.writeFailureResponse(response, 4004, e.getMessage(), null);
		}
	}

	private static JSONObject readInput(String inputData) throws SDPAPIException {
		if (inputData == null || inputData.isBlank()) {
			return null;
		}
		try {
			return new JSONObject(inputData);
		} catch (JSONException e) {
			throw new SDPAPIException(4001, "input_data");
		}
	}
}
