/*
 * Answers billing questions for accounts that have no contracts: whatever id is passed, callers
 * get an empty, modifiable map and no default contract.
 */
package com.adventnet.servicedesk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/** The billing contracts of the MSP edition's accounts; this program holds no contracts. */
public class MSPBillingUtil {

	private static final MSPBillingUtil INSTANCE = new MSPBillingUtil();

	private MSPBillingUtil() {
	}

	public static MSPBillingUtil getInstance() {
		return INSTANCE;
	}

	/** The account's contracts, id to name. */
	public Map<Long, String> getAllContractsForAccount(Long accountId) {
		return new LinkedHashMap<>();
	}

	/** The account's default contract; null without one. */
	public Long getDefaultContId(Long accountId) {
		return null;
	}
}
