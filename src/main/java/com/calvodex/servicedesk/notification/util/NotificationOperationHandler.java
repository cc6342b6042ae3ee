/*
 * Keeps users' unread notification counts in step with database writes and makes sure each unread
 * row is counted once. addNotificationDO is the entry point for a write; it hands DataObjects
 * holding UserNotifications rows to NotificationActionInvoker, which calls back into
 * updateUserNotificationsCache to learn whom to notify. handledRows is shared by all callers and
 * remembers the rows already counted.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Brings the notification rows of each database write to their recipients. Each unread
 * UserNotifications row is counted and pushed once, whether the write's message or its writer
 * (TechnicianSpaceUtil.addDynamicNotifEntries) hands it on first.
 */
public class NotificationOperationHandler {

	private static final NotificationOperationHandler INSTANCE = new NotificationOperationHandler();
	/**
	 * Weakly keyed, so a row is forgotten once nothing else references it; the synchronized
	 * wrapper lets concurrent writes share it.
	 */
	private final Set<Row> handledRows = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private NotificationOperationHandler() {
	}

	public static NotificationOperationHandler getInstance() {
		return INSTANCE;
	}

	/** The unread notifications of the written DataObject reach their recipients' counts and open sessions. */
	public void addNotificationDO(DataObject dataObject, Persistence persistence) throws Exception {
		if (dataObject.containsTable("UserNotifications")) {
			NotificationActionInvoker.getInstance().pushNotification(dataObject);
		}
	}

	/**
	 * Raises each recipient's cached unread count (USER_NOTIFICATION_COUNT) by his unread rows of
	 * the DataObject not counted before; returns those recipients. A count not cached is read
	 * afresh when asked for.
	 */
	public Set<Long> updateUserNotificationsCache(DataObject dataObject) throws Exception {
		Map<Long, Integer> newRows = new LinkedHashMap<>();
		for (Iterator<Row> rows = dataObject.getRows("UserNotifications"); rows.hasNext();) {
			Row row = rows.next();
			// add returns false for a row counted before, so that row is skipped, and read rows
			// are never counted. E.g. two unread rows for user 7 and one read row give {7: 2}.
			if (!Boolean.TRUE.equals(row.getBoolean("ISREAD")) && handledRows.add(row)) {
				newRows.merge(row.getLong("USERID"), 1, Integer::sum);
			}
		}
		HashMap notifUserMap = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
		if (notifUserMap != null && !newRows.isEmpty()) {
			for (Map.Entry<Long, Integer> recipient : newRows.entrySet()) {
				JSONObject notifJSON = (JSONObject) notifUserMap.get(recipient.getKey());
				if (notifJSON != null) {
					// E.g. a cached count of 3 for user 7 becomes 5; a user with no cached entry
					// is left out.
					notifJSON.put("notifCount", notifJSON.getInt("notifCount") + recipient.getValue());
				}
			}
			CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap, null);
		}
		return newRows.keySet();
	}
}
