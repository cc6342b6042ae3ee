/*
 * Public fields that EntityLocator fills while walking an API path.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/** An API path taken apart: /<plural>[/<id>[/<field of a related entity>/...]][/<operation>[/<param>]]. */
public class URIParseResult {

	public Entity entity;
	public Long entityId;
	public NavigationInfo navigationInfo;
	/**
	 * The path's first segment, kept even after navigation replaces entity.
	 */
	public String firstTokenInPath;
	public String convenienceOperationName;
	public String convenienceOperationParam;
}
