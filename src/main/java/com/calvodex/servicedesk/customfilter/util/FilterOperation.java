/*
 * These operations are checked by DefaultFilterImpl.isUserPermitted, where update and delete share
 * one rule.
 */
package com.calvodex.servicedesk.customfilter.util;

/** What a user does with a list view filter. */
public enum FilterOperation {
	ADD_FILTER, CREATE_PUBLIC_FILTER, UPDATE_FILTER, DELETE_FILTER, VIEW_FILTER
}
