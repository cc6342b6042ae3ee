/*
 * Stand-in for the licence server that the product's licence checks ask. It always refuses: no
 * module is licensed and no special edition holds. Nothing can make it say yes.
 */
package com.adventnet.license;

public final class LicenseStandIn {

	private LicenseStandIn() {
	}

	public static boolean isModuleLicensed(String module) {
		return false;
	}

	public static boolean isEditionLicensed(String edition) {
		return false;
	}
}
