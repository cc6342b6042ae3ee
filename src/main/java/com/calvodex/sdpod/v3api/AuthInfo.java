package com.calvodex.sdpod.v3api;

/** What an authorisation check is about: the operation, a custom operation's name, a list. */
public class AuthInfo {

	public EntityOperation operation;
	public String convenienceOperationName;
	public boolean isGetList;

	public AuthInfo(EntityOperation operation, String convenienceOperationName, boolean isGetList) {
		this.operation = operation;
		this.convenienceOperationName = convenienceOperationName;
		this.isGetList = isGetList;
	}
}
