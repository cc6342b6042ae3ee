/*
 * Resolves the server's root and conf folders from the server.dir system property, and holds a
 * process-wide standalone flag.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

/** Where the server home is: the system property server.dir. */
public class SDDataManager {

	private static final SDDataManager INSTANCE = new SDDataManager();
	private static boolean standAlone = false;

	private SDDataManager() {
	}

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	/** Marks the process as a standalone tool run with the server stopped. */
	public static void setStandAlone(boolean isStandAlone) {
		standAlone = isStandAlone;
	}

	public static boolean isStandAlone() {
		return standAlone;
	}

	public String getRootDir() {
		// Without server.dir the current working directory is used; for example "/opt/sd" gives
		// the conf folder "/opt/sd/conf/".
		return new File(System.getProperty("server.dir", ".")).getAbsolutePath();
	}

	/** The conf folder, ending in a separator. */
	public String getConfDir() {
		return getRootDir() + File.separator + "conf" + File.separator;
	}
}
