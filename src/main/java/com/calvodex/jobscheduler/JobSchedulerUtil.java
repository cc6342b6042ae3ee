/*
 * Looks up, by module name, the class that runs that module's jobs. The module-to-class map is
 * loaded once and kept for the life of the program.
 */
package com.calvodex.jobscheduler;

import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.io.IOException;
import java.util.Map;

/** The job scheduler's modules and the classes that do their work, from conf/jobexecutors.properties. */
public class JobSchedulerUtil {

	private static Map<String, String> executors;

	private JobSchedulerUtil() {
	}

	/** The class that does the module's work, or null when this program holds none. */
	public static synchronized String getJobExecutorClassName(String moduleName) throws IOException {
		// Synchronized so that only one thread loads the map. Later calls reuse it, whatever
		// module they ask for.
		if (executors == null) {
			executors = SDPAPIUtil.getInstance().getModuleClassNamesMap(moduleName, "jobexecutors.properties");
		}
		return executors.get(moduleName);
	}
}
