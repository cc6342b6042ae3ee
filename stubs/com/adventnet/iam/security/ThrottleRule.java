/*
 * Stand-in for the security framework's throttle (com.adventnet.iam.security), an outside
 * framework that no registry serves. Supertype of the one kind the product uses,
 * RollingWindowThrottleRule.
 */
package com.adventnet.iam.security;

public abstract class ThrottleRule {
}
