/*
 * Implements the automation bridge. Action buttons are found by their entity group and share one
 * history criteria, and the projects and collaborator-chat features follow the licensed modules.
 * Unread chat marks are rows of Chat_Notifications, at most one per recipient and chat, and they
 * are removed when the chat ends.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

import standin.zia.ZiaBotStandIn;

/** The bot's action buttons are the entities of the group "zia_action_button". */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

	private static final String ACTION_BUTTON_GROUP = "zia_action_button";

	public boolean isZiaBotActionButtonEntity(Entity entity) {
		// The group match ignores case.
		return ACTION_BUTTON_GROUP.equalsIgnoreCase(entity.getGroup());
	}

	public Criteria getAdditionalEntityCriteria(Entity entity, boolean isHistory) {
		// An IN test over every action-button entity name, so the history of one button includes
		// the changes to all of them.
		return new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITY"), Entity.getNamesInGroup(ACTION_BUTTON_GROUP).toArray(), QueryConstants.IN);
	}

	/** The bot server loads the desk's bot. */
	public void loadZiaBot(Long helpdeskId) {
		ZiaBotStandIn.loadBot(helpdeskId);
	}

	/** Project plans belong to the projects module, which this program does not hold. */
	public JSONObject importProject(Long attachmentId, JSONObject input) {
		// This always throws, so callers get UnsupportedOperationException rather than a status
		// JSON.
		throw new UnsupportedOperationException("Project plans cannot be imported: the projects module is not available");
	}

	/** The projects tab is there when the Projects module is licensed. */
	public boolean isUserAllowedToViewProjectsTab() {
		return ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
	}

	/** The chat of a request's viewers is part of Request Collaboration, which the licence must hold. */
	public boolean isCollaboratorsChatEnabled() {
		return ServiceDeskUtil.getInstance().isModuleEnabled("RequestCollaboration");
	}

	/** The chat's unread marks (Chat_Notifications) go with it. */
	public void endCollaboratorsChat(Long id) throws DataAccessException {
		// Deletes every recipient's row for the chat, so no unread mark outlives the chat.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Chat_Notifications", "CHATID"), id, QueryConstants.EQUAL));
	}

	/** A Chat_Notifications row for the user and the chat, once. */
	public void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("Chat_Notifications", "TO_USER"), toUserId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Chat_Notifications", "CHATID"), chatId, QueryConstants.EQUAL));
		// A row is added only when none exists for this recipient and chat, so repeated messages
		// leave a single row.
		if (!DataAccessUtil.getInstance().get("Chat_Notifications", criteria).containsTable("Chat_Notifications")) {
			com.adventnet.persistence.DataObject chatNotification = DataAccessUtil.getInstance().constructDataObject();
			com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("Chat_Notifications");
			row.set("TO_USER", toUserId);
			row.set("CHATID", chatId);
			chatNotification.addRow(row);
			DataAccessUtil.getInstance().add(chatNotification);
		}
	}
}
