/*
 * Outcome of a single message and of a response as a whole.
 */
package com.calvodex.sdpod.v3api.message;

public enum MessageType {
	SUCCESS, FAILED
}
