/*
 * Turns notification writes into pushes: pushNotification sends each affected user his new unread
 * count over his websockets, and pushChatNotification hands a chat alert to MobilePushStandIn
 * unchanged. The single instance holds no state.
 */
package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import org.json.JSONObject;

import standin.push.MobilePushStandIn;

/** Pushes notifications to their recipients: the unread count to the open websockets, chat alerts to the mobile devices. */
public class NotificationActionInvoker {

	private static final NotificationActionInvoker INSTANCE = new NotificationActionInvoker();

	private NotificationActionInvoker() {
	}

	public static NotificationActionInvoker getInstance() {
		return INSTANCE;
	}

	/** Each recipient of new unread UserNotifications rows is sent his raised count ("notifCount"). */
	public void pushNotification(DataObject dataObject) throws Exception {
		// Only recipients with unread rows not counted before are returned, so handing the same
		// DataObject on twice sends nothing the second time.
		for (Long userId : NotificationOperationHandler.getInstance().updateUserNotificationsCache(dataObject)) {
			int count = TechnicianSpaceUtil.getInstance().getNotificationCount(userId).getInt("notifCount");
			// The count goes out as text that never expires (time to live 0), from dynNotif, with
			// the user id as the record id; e.g. a count of 4 is sent as the text 4.
			NotificationServlet.sendUserMessage(userId.toString(), new Message(Integer.toString(count), 0L, "dynNotif", "DynamicNotifications", "notifCount", userId.toString()));
		}
	}

	/** The chat alert ({module, moduleid, description, userdetails, chat_message, ignore_mobile_devices}) to the user's devices. */
	public void pushChatNotification(JSONObject chatNotification) {
		MobilePushStandIn.push(chatNotification);
	}
}
