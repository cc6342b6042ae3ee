package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/** The bridge to the automation engine's features, loaded by class name. */
public interface AeSdpBridgeInterface {

	/** Whether the entity is one of the bot's action buttons, whose history is kept together. */
	boolean isZiaBotActionButtonEntity(Entity entity) throws Exception;

	/** The history rows of all the bot's action-button entities. */
	Criteria getAdditionalEntityCriteria(Entity entity, boolean isHistory) throws Exception;

	/** Loads the help desk's own bot. */
	void loadZiaBot(Long helpdeskId) throws Exception;

	/** Imports the project plan (MPP) of the uploaded file; the import's status. */
	JSONObject importProject(Long attachmentId, JSONObject input) throws Exception;

	/** Whether the current user may open the projects tab. */
	boolean isUserAllowedToViewProjectsTab() throws Exception;

	/** Whether the viewers of a request may chat with each other. */
	boolean isCollaboratorsChatEnabled() throws Exception;

	/** Ends the chat of the request's viewers, once the last one has left its page. */
	void endCollaboratorsChat(Long id) throws Exception;

	/** Notes that the user has an unread message in the chat. */
	void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) throws Exception;
}
