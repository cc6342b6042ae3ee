package com.calvodex.jobscheduler;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The job scheduler's modules and the classes that do their work, from conf/jobexecutors.properties. */
public class JobSchedulerUtil {

	private static Properties executors;

	private JobSchedulerUtil() {
	}

	/** The class that does the module's work, or null when this program holds none. */
	public static synchronized String getJobExecutorClassName(String moduleName) throws IOException {
		if (executors == null) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(SDDataManager.getInstance().getConfDir() + "jobexecutors.properties")) {
				properties.load(in);
			}
			executors = properties;
		}
		return executors.getProperty(moduleName);
	}
}
