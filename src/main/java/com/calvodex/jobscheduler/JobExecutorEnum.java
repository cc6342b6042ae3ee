/*
 * Lists the job types known to the scheduler; each constant's constructor stores its own name and
 * asks JobSchedulerUtil for the matching executor class name when the enum is first initialised.
 */
package com.calvodex.jobscheduler;

/**
 * Modules that use the job scheduler.
 * Each constant resolves its executor class from its name().
 */
public enum JobExecutorEnum {
	MAIL_NOTIFICATION_JOB,
	EXTERNAL_ACTION_JOB,
	COMMENT_NOTIFICATION_JOB,
	PROJECT_NOTIFICATION_JOB,
	CHANGE_NOTIFICATION_JOB,
	RELEASE_NOTIFICATION_JOB,
	APPROVAL_NOTIFICATION_JOB,
	COMMON_ACTIONS_NOTIFICATION_JOB,
	External_CACHE_CLEANUP_JOB,
	TASK_NOTIFICATION_JOB,
	COMMON_ACTIONS_JOB,
	TIMER_ACTION_JOB,
	SOLUTION_NOTIFICATION_JOB;
	
	public String executorClass;
	public String moduleName;
	
	private JobExecutorEnum() {
		try {
			this.moduleName = this.name();
			this.executorClass = JobSchedulerUtil.getJobExecutorClassName(this.moduleName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
