/*
 * Brings up the program's data layer and its write listener when the web application starts, and
 * takes them down in reverse when it stops. The start-up order matters: persistence is initialized
 * before the schema and entity definitions load, and those load before the interceptor is created
 * and started.
 */
package com.calvodex.servicedesk.startup;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.notification.util.NotificationsHandleInterceptor;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts persistence on the server home's conf folder, loads the entity definitions and starts the
 * listener of the database writes (NotificationsHandleInterceptor) when the program starts.
 */
public class StartupListener implements ServletContextListener {

	private static final Logger LOGGER = Logger.getLogger(StartupListener.class.getName());
	private NotificationsHandleInterceptor notificationsInterceptor;

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try {
			PersistenceInitializer.initialize(SDDataManager.getInstance().getConfDir());
			SchemaBrowserUtil.loadAllDDs();
			Entity.loadDefinitions(new File(SDDataManager.getInstance().getConfDir(), "entities.json"));
			notificationsInterceptor = new NotificationsHandleInterceptor();
			notificationsInterceptor.create(null);
			notificationsInterceptor.start();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to start the program", e);
			// Any start-up failure is rethrown unchecked, so the container sees the context fail
			// to start instead of running half-initialized.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// Shutdown runs the start order backwards: the interceptor stops and is destroyed before
		// persistence shuts down.
		notificationsInterceptor.stop();
		notificationsInterceptor.destroy();
		PersistenceInitializer.shutdown();
	}
}
