/*
 * Declares the operations a management container calls on the notification service; create
 * receives the service's DataObject.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;

/** The service's life cycle: created, started (it listens to the database writes), stopped and destroyed. */
public interface NotificationsHandleInterceptorMBean {

	void create(DataObject serviceDO);

	void start();

	void stop();

	void destroy();
}
