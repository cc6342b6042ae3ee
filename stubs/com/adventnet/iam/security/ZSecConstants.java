/*
 * Stand-in for the constants of the security framework (com.adventnet.iam.security), an outside
 * framework that no registry serves. Only the feature type the product compares against.
 */
package com.adventnet.iam.security;

public class ZSecConstants {

	public enum TRUSTED_FEATURES {
		CORS(1);

		public final int value;

		TRUSTED_FEATURES(int value) {
			this.value = value;
		}
	}
}
