package com.adventnet.servicedesk.utils;

import com.adventnet.license.LicenseStandIn;

public class ServiceDeskUtil {

	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	private ServiceDeskUtil() {
	}

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	public static boolean isMSPLicense() {
		return LicenseStandIn.isEditionLicensed("MSP");
	}

	public static boolean isSCPLicense() {
		return LicenseStandIn.isEditionLicensed("SCP");
	}

	/** The multi-customer or the service-provider edition. */
	public static boolean isMSPOrSCP() {
		return isMSPLicense() || isSCPLicense();
	}
}
