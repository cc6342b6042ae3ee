/*
 * A shared instance that reads a properties file from the server's conf folder into a plain map of
 * names to class names; nothing is cached, so each call reads the file again.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SDPAPIUtil {

	private static final SDPAPIUtil INSTANCE = new SDPAPIUtil();

	private SDPAPIUtil() {
	}

	public static SDPAPIUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The module → executor class map of the properties file in the conf folder (empty when there
	 * is no such file). The entity is the module the caller looks up in it.
	 */
	public Map<String, String> getModuleClassNamesMap(String entity, String propertiesFileName) throws IOException {
		Map<String, String> classNames = new HashMap<>();
		// The conf folder path and the file name are joined with no separator, so one of them must
		// supply it.
		File file = new File(SDDataManager.getInstance().getConfDir() + propertiesFileName);
		// A missing file gives an empty map rather than an error, and the entity argument is never
		// read.
		if (file.exists()) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
			properties.stringPropertyNames().forEach(name -> classNames.put(name, properties.getProperty(name)));
		}
		return classNames;
	}
}
