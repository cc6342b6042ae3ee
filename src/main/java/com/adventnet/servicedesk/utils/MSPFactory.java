/*
 * Single entry point for the MSP utilities. Each getter returns the same shared singleton on every
 * call, and no state is kept here.
 */
package com.adventnet.servicedesk.utils;

/** The utilities of the edition for managed service providers (MSP), whose customers are accounts. */
public class MSPFactory {

	private MSPFactory() {
	}

	public static MSPAccountUtil getAccountUtil() {
		return MSPAccountUtil.getInstance();
	}

	public static MSPBillingUtil getMSPBillingUtil() {
		return MSPBillingUtil.getInstance();
	}
}
