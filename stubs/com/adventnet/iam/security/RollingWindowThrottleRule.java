/*
 * Stand-in for the security framework's rolling-window throttle (com.adventnet.iam.security), an
 * outside framework that no registry serves. At most maxRequests requests in any window (for
 * example "1m"); the next one blocks the key for the block duration (for example "5m"). Durations
 * are a number followed by s, m, h or d.
 */
package com.adventnet.iam.security;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RollingWindowThrottleRule extends ThrottleRule {

	private static final Pattern DURATION = Pattern.compile("(\\d+)([smhd])");

	private final long windowMillis;
	private final int maxRequests;
	private final long blockMillis;

	public RollingWindowThrottleRule(String window, int maxRequests, String blockDuration) {
		this.windowMillis = toMillis(window);
		this.maxRequests = maxRequests;
		this.blockMillis = toMillis(blockDuration);
	}

	long getWindowMillis() {
		return windowMillis;
	}

	int getMaxRequests() {
		return maxRequests;
	}

	long getBlockMillis() {
		return blockMillis;
	}

	private static long toMillis(String duration) {
		Matcher m = DURATION.matcher(duration.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("Bad duration: " + duration);
		}
		long n = Long.parseLong(m.group(1));
		switch (m.group(2)) {
			case "s": return n * 1000L;
			case "m": return n * 60_000L;
			case "h": return n * 3_600_000L;
			default: return n * 86_400_000L;
		}
	}

	@Override
	public String toString() {
		return "RollingWindowThrottleRule[windowMillis=" + windowMillis + ", maxRequests=" + maxRequests + ", blockMillis=" + blockMillis + "]";
	}
}
