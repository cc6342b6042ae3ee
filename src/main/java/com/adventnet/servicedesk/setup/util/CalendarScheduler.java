/*
 * Keeps named daily tasks on a single daemon scheduler thread, with a map from name to future so
 * that a name can be replaced or cancelled. scheduleDaily first cancels any schedule of the same
 * name and then registers the new one.
 */
package com.adventnet.servicedesk.setup.util;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The program's named schedules, run on one in-process scheduler thread. */
public class CalendarScheduler {

	private static final Logger LOGGER = Logger.getLogger(CalendarScheduler.class.getName());
	private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "CalendarScheduler");
		// A daemon thread does not keep the JVM alive at shutdown.
		thread.setDaemon(true);
		return thread;
	});
	private static final Map<String, ScheduledFuture<?>> SCHEDULES = new ConcurrentHashMap<>();

	private CalendarScheduler() {
	}

	/** Runs the task every day at hour:minute (server time), in place of any schedule of the same name. */
	public static void scheduleDaily(String scheduleName, int hour, int minute, Runnable task) {
		LocalDateTime now = LocalDateTime.now();
		LocalDateTime next = now.toLocalDate().atTime(hour, minute);
		// A time equal to or before now moves to tomorrow: at 10:30, hour 9 and minute 0 give a
		// first delay of 22.5 hours.
		if (!next.isAfter(now)) {
			next = next.plusDays(1);
		}
		deleteSchedule(scheduleName);
		// The period is a fixed 24 hours, so across a daylight-saving change the wall-clock run
		// time shifts by the size of the change; a task that throws stops its later runs.
		SCHEDULES.put(scheduleName, SCHEDULER.scheduleAtFixedRate(task, Duration.between(now, next).toMillis(), TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS));
		LOGGER.log(Level.INFO, "Schedule {0}: daily at {1}", new Object[] {scheduleName, next.toLocalTime()});
	}

	public static void deleteSchedule(String scheduleName) {
		ScheduledFuture<?> schedule = SCHEDULES.remove(scheduleName);
		if (schedule != null) {
			// cancel(false) lets a run that is already in progress finish.
			schedule.cancel(false);
			LOGGER.log(Level.INFO, "Schedule {0} deleted", scheduleName);
		}
	}

	/** The names of the schedules set. */
	public static Set<String> getScheduleNames() {
		// This is a live view of the map's keys, not a copy.
		return SCHEDULES.keySet();
	}
}
