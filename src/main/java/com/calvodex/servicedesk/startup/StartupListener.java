package com.calvodex.servicedesk.startup;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** Starts persistence on the server home's conf folder and loads the entity definitions when the program starts. */
public class StartupListener implements ServletContextListener {

	private static final Logger LOGGER = Logger.getLogger(StartupListener.class.getName());

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try {
			PersistenceInitializer.initialize(SDDataManager.getInstance().getConfDir());
			SchemaBrowserUtil.loadAllDDs();
			Entity.loadDefinitions(new File(SDDataManager.getInstance().getConfDir(), "entities.json"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to start the program", e);
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		PersistenceInitializer.shutdown();
	}
}
