package com.adventnet.servicedesk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The customer accounts and their billing contracts of the MSP edition. The licence never grants
 * that edition here, so this installation holds no customer accounts and no contracts.
 */
public class MSPFactory {

	private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();
	private static final BillingUtil BILLING_UTIL = new BillingUtil();

	private MSPFactory() {
	}

	public static AccountUtil getAccountUtil() {
		return ACCOUNT_UTIL;
	}

	public static BillingUtil getMSPBillingUtil() {
		return BILLING_UTIL;
	}

	public static class AccountUtil {

		/** The customer accounts the user may see, id to name. */
		public Map<Long, String> getAllAccounts(Long userId) {
			return new LinkedHashMap<>();
		}

		/** The service provider's own account; null without the MSP edition. */
		public Long getMSPOrganization() {
			return null;
		}
	}

	public static class BillingUtil {

		/** The account's contracts, id to name. */
		public Map<Long, String> getAllContractsForAccount(Long accountId) {
			return new LinkedHashMap<>();
		}

		/** The account's default contract; null without the MSP edition. */
		public Long getDefaultContId(Long accountId) {
			return null;
		}
	}
}
