/*
 * Registers the daily reminder schedules with CalendarScheduler, one name per help desk.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.setup.util.CalendarScheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The daily schedules of the approval and clarification reminders, one per help desk. */
public class AEApprovalReminderUtil {

	private static final Logger LOGGER = Logger.getLogger(AEApprovalReminderUtil.class.getName());
	private static final AEApprovalReminderUtil INSTANCE = new AEApprovalReminderUtil();

	private AEApprovalReminderUtil() {
	}

	public static AEApprovalReminderUtil getInstance() {
		return INSTANCE;
	}

	/** Sets (or moves) the reminder schedule to run every day at hour:minute. */
	public void scheduleDaily(String scheduleName, int hour, int minute) {
		// The scheduled task only logs that the schedule ran; calling again with the same name
		// replaces the earlier time rather than adding a second run.
		CalendarScheduler.scheduleDaily(scheduleName, hour, minute, () -> LOGGER.log(Level.INFO, "Reminder schedule {0} runs", scheduleName));
	}
}
