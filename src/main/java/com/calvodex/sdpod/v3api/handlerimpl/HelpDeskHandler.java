/*
 * Handles the helpdesk entity. On add, the name is checked, MDHFactory creates the desk, and the
 * desk is read back with get to fill the response. On delete, only the desk id is handed to
 * MDHFactory. The administrators and schedules operations each build a JSON list for the desk
 * named by the request, and every other operation goes to the parent handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.calvodex.mdh.MDHFactory;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;

/**
 * The help desks (entity helpdesk): adding one creates it through MDHFactory, owned by the
 * signed-in user, and deleting one removes it with what belongs to it. The operations
 * administrators and schedules list a desk's administrators and its schedules.
 */
public class HelpDeskHandler extends DefaultEntityHandler {

	public HelpDeskHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void add(APIRequest apiRequest) {
		try {
			EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
			// An empty name is rejected with code 4012, naming the field, before anything is
			// created.
			if (input.optString("name").isEmpty()) {
				throw new SDPAPIException(4012, "name");
			}
			// The id returned by createHelpdesk is passed to get, so the response holds the desk
			// as stored rather than the raw input.
			apiRequest.er.setData(get(MDHFactory.getInstance().createHelpdesk(input.getString("name"), APIContext.getLoggedInUserId())));
		} catch (SDPAPIException e) {
			handleError(apiRequest, e);
		} catch (Exception e) {
			// Unexpected failures are logged with their stack trace and reported as code 4004 with
			// the exception message; an SDPAPIException is reported unchanged by the catch above.
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			handleError(apiRequest, new SDPAPIException(4004, e.getMessage()));
		}
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		// Only the id of the fetched entity is used; the DataObject is not touched here.
		MDHFactory.getInstance().deleteHelpdesk(entityJSON.getId());
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operation = apiRequest.convenienceOperationName;
		JSONArray list = new JSONArray();
		if ("administrators".equals(operation)) {
			// Each map key is used as a user id and its value is added as account_id; for example,
			// entry 5→9 gives the user object for 5 with account_id 9.
			for (Map.Entry<Long, Long> admin : MDHUtil.getInstance().getSDAdminList(apiRequest.entityId).entrySet()) {
				list.put(getUserObject(null, admin.getKey()).put("account_id", admin.getValue()));
			}
		} else if ("schedules".equals(operation)) {
			// Only names ending in "_" plus the desk id are kept, then sorted; for desk 12,
			// "backup_12" matches but "backup_112" does not.
			CalendarScheduler.getScheduleNames().stream().filter(name -> name.endsWith("_" + apiRequest.entityId)).sorted().forEach(list::put);
		} else {
			return super.handleOperation(apiRequest);
		}
		// Neither list is paged; the count given is the list's own length and the last flag is
		// false.
		return new APIResult(new ListResponse(operation, list, null, null, list.length(), false));
	}
}
