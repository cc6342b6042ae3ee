/*
 * Defines named placeholder tokens, each resolving at call time to a value such as the current
 * time, the current user, a date range or a status bean, for use when filling entity fields. Each
 * constant supplies returnValue, and getReplaceVal returns that value only when the constant's
 * bound EntityOperation fits the requested one. getHolder turns a token string into a constant
 * through HOLDER_MAP, falling back to valueOf on the uppercased token. Most constants delegate to
 * the PlaceHolderUtil singleton or to DateTime.getFromToTimes.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The constructor argument is the operation a constant applies to; a null argument makes the
 * constant apply to every operation.
 */
public enum PlaceHolder {

	/**
	 * Has no HOLDER_MAP entry, so getHolder reaches it only through the valueOf fallback, e.g.
	 * "empty_string".
	 */
	EMPTY_STRING(null){
		@Override
		public Object returnValue(Field field){
			return "";
		}
	},

	NONE(null){
		@Override
		public Object returnValue(Field field){
			return null;
		}
		@Override
		public boolean hasValueForOperation(EntityOperation op){
			if(op == null || EntityOperation.ADD == op) {
				return true;
			}
			return false;
		}
	},

	CURRENT_TIME(null){
		@Override
		public Object returnValue(Field field){
			// For a DATE field the first element of the range DateTime returns for "today" is used
			// instead of the current instant; any other field, or a null field, gets
			// System.currentTimeMillis().
			if(field!=null && field.getFieldType().equals(FieldType.DATE)){
				Long[] fromToDate = DateTime.getFromToTimes("today");
				if(fromToDate == null){
					logger.log(Level.SEVERE,"==== Error occurred while getting the current date ====");
					return null;
				}
				return fromToDate[0];
			}
				
			return System.currentTimeMillis();
		}
	},
	CURRENT_USER(null){
		@Override
		public Object returnValue(Field field){
			// The user id is read before the field checks so the same id serves every branch: a
			// field with a reference entity gets a temp bean built from it, while a field without
			// one, or a null field, gets the raw Long.
			Long userID =SDPAPIUtil.getCurrentUser();
			if(field!=null){
			
				Entity entity = field.getRefEntity();
				try{
				
					if(entity == null) {
						return userID;
					}
					return EntityBeanUtil.getTempObject(entity,userID);
				}	
				catch(Exception ex) {
				
					// A failure while building the bean is logged and turned into null rather than
					// thrown to the caller.
					logger.log(Level.SEVERE,"error while fetching current user",ex);
					return null;
				}
			}else {
				return userID;
			}
		}
	},

	TO_BE_SENT(EntityOperation.ADD){
		@Override
		public Object returnValue(Field field){
			try {
			
				// The status id is looked up by name and wrapped as a temp object of
				// "sdp_approval_status"; any exception is logged and null is returned.
				Long defStatusID = MultiLevelApprovalUtil.getApprStatusId("To Be Sent");
				return EntityBeanUtil.getTempObject("sdp_approval_status",defStatusID);
			}	
			catch(Exception ex) {
				logger.log(Level.SEVERE,"error while fetching open status ID for approval",ex);
				return null;
			}
		}
		
	},

	PURCHASE_OPEN_STATUS(EntityOperation.ADD){
		@Override
		public Object returnValue(Field field){
			try {
				// The id is the fixed value 6, not looked up, and is wrapped as a
				// "purchase_status" temp object.
				Long openStatusID = 6L;
				EntityBeanObject beanObject = EntityBeanUtil.getTempObject("purchase_status", openStatusID);
				return beanObject;
			}	
			catch(Exception ex) {
				logger.log(Level.SEVERE,"error while fetching open status ID for purchase status",ex);
				return null;
			}
		}
		
	},
	O365_SCHEDULE_DEFAULT_STATUS(EntityOperation.ADD){
		@Override
		public Object returnValue(Field field){
		
			return PlaceHolderUtil.getInstance().getDefaultO365ScheduleStatus(field);
		}
		
	},

	/**
	 * The time and user aliases reuse CURRENT_TIME or CURRENT_USER, so DATE-field and
	 * reference-entity handling carry over; they differ only in the bound operation, e.g.
	 * CREATED_TIME.getReplaceVal(UPDATE, f) returns null.
	 */
	CREATED_TIME(EntityOperation.ADD){
		@Override
		public Object returnValue(Field field){
			return CURRENT_TIME.returnValue(field);
		}
	},
	UPDATED_TIME(EntityOperation.UPDATE){
		@Override
		public Object returnValue(Field field){
			return CURRENT_TIME.returnValue(field);
		}
	},
	LAST_UPDATED_TIME(EntityOperation.UPDATE){
		@Override
		public Object returnValue(Field field){
			return CURRENT_TIME.returnValue(field);
		}
	},
	/**
	 * Bound to no operation, so it resolves for any operation; it has no HOLDER_MAP entry.
	 */
	OPERATION_TIME(null) {
		@Override
		public Object returnValue(Field field){
			return CURRENT_TIME.returnValue(field);
		}
	},
	CREATED_BY(EntityOperation.ADD){
		@Override
		public Object returnValue(Field field){
			return CURRENT_USER.returnValue(field);
		}
	},
	UPDATED_BY(EntityOperation.UPDATE){
		@Override
		public Object returnValue(Field field){
			return CURRENT_USER.returnValue(field);
		}
	},
	LAST_UPDATED_BY(EntityOperation.UPDATE){
		@Override
		public Object returnValue(Field field){
			return CURRENT_USER.returnValue(field);
		}
	},

	/**
	 * The date-range constants pass their lowercased name as the range key, e.g. LAST_7_DAYS
	 * passes "last_7_days", and return whatever getFromToTimes returns, ignoring the field;
	 * renaming one of these constants changes the key sent.
	 */
	TODAY(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	YESTERDAY(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	TOMORROW(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	LAST_24_HRS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	THIS_WEEK(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	LAST_WEEK(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	NEXT_WEEK(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	THIS_MONTH(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	CURRENT_MONTH(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	LAST_MONTH(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	NEXT_MONTH(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	LAST_7_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	LAST_30_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	LAST_90_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	NEXT_7_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	NEXT_15_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	NEXT_30_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	NEXT_90_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	THIS_YEAR(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	LAST_YEAR(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	THIS_QUARTER(null) {
		@Override
		public Object returnValue(Field field) {
			// These two pass literal key strings instead of the constant name, so the key stays
			// fixed even if the constant is renamed.
			return DateTime.getFromToTimes("current_quater");
		}
	},
	LAST_QUARTER(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes("last_quater");
		}
	},

	LOGGED_IN_USER(null) {
		@Override
		public Object returnValue(Field field) {
			// Returns the logged-in user as given, with no wrapping by the field's reference
			// entity as CURRENT_USER does.
			return SDPAPIUtil.getLoggedInUser();
		}
	},
	
	SYSTEM_USER(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getSystemUser(field);
		}
	},
	
	MY_SITE(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getSitesForUser(field);
		}
	},
	
	MY_GROUP(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getGroupsForUser(field);
		}
	},
	
	MY_DEPARTMENT(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getDepartmentForUser(field);
		}
	},
	
	IS_PENDING(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getPendingStatuses(field);
		}
	},
	IS_PENDING_TIMER_ON(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getAllTimerRunningStatuses(field);
		}
	},
	IS_COMPLETED(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getCompletedStatuses(field);
		}
	},
	
	IS_CANCELLED(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getCancelledStatus(field);
		}
	},

	APPROVED(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getApprovedStatus(field);
		}
	},
	UNAPPROVED(null) {
		@Override
		public Object returnValue(Field field) {
			// UNAPPROVED and PENDING_APPROVAL_STATUS both call getPendingApprovalStatus, so the
			// two tokens resolve identically.
			return PlaceHolderUtil.getInstance().getPendingApprovalStatus(field);
		}
	},
	
	PENDING_CLARIFICATION_STATUS(null){
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getPendingClarificationStatus(field);
		}
	},
	

	REJECTED(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getRejectedStatus(field);
		}
	},
	MY_CHANGES(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getMyChanges(field);
		}
	},
	WORKLOG_OPERATIONAL_INCLUDE(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getWorklogIncludeNonOperationalHrs(field);
		}
	},
	OPEN_STATUS(EntityOperation.ADD){
		@Override
		public Object returnValue(Field field){
			return PlaceHolderUtil.getInstance().getOpenStatus(field);
		}
		@Override
		public Object getReplaceVal(EntityOperation op,Field field) {
			
			if(operation == null || op == null || operation.equals(op)){
				return returnValue(field);
			}
			return null;
		}
	},
	CLOSED_STATUS(null){
		@Override
		public Object returnValue(Field field){
			return PlaceHolderUtil.getInstance().getClosedStatus(field);
		}
	},
	ONHOLD_STATUS(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getOnholdStatus(field);
		}
	},
	OLA_TIMER(null){
		@Override
		public Object returnValue(Field field){
			return PlaceHolderUtil.getInstance().getOLATimer(field);
		}
	},
	OLA_STATUS(null){
		@Override
		public Object returnValue(Field field){
			return PlaceHolderUtil.getInstance().getOLAStatusID(field);
		}
	},
	USER_DEPARTMENT(null){
		@Override
		public Object returnValue(Field field){
			return PlaceHolderUtil.getInstance().getRequesterDepartment(field);
		}
	},
	USER_SITE(null){
		@Override
		public Object returnValue(Field field){
			return PlaceHolderUtil.getInstance().getRequesterSite(field);
		}
	},
	PENDING_APPROVAL_STATUS(null){
		@Override
		public Object returnValue(Field field){
			return PlaceHolderUtil.getInstance().getPendingApprovalStatus(field);
		}
	},
	USER_ACCOUNT(null){
		@Override
		public Object returnValue(Field field){
			return PlaceHolderUtil.getInstance().getUserAccount(field);
		}
	},
	VENDORID(null){
		@Override
		public Object returnValue(Field field){
			// Ignores the field entirely.
			return PlaceHolderUtil.getInstance().getVendorId();
		}
	};
	/**
	 * Declared after the constants, so it is assigned only after they are created; the constant
	 * bodies read it only inside returnValue calls, after class initialisation.
	 */
	private static Logger logger= Logger.getLogger(PlaceHolder.class.getName());
	/**
	 * The field may be null, since getReplaceVal() passes null; CURRENT_TIME and CURRENT_USER
	 * check for it, while the PlaceHolderUtil delegates hand it on as received.
	 */
	public abstract Object returnValue(Field field);
	
	PlaceHolder(EntityOperation op){
		operation=op;
	}
	/**
	 * Null means the constant applies to every operation.
	 */
	final EntityOperation operation;
	
	public Object getReplaceVal(){
		return getReplaceVal(null,null);
	}
	
	/**
	 * A null operation always yields the value; otherwise only an equal op does, and a null op
	 * yields null. A null result can therefore mean either "not applicable" or "resolved to null";
	 * hasValueForOperation tells them apart.
	 */
	public Object getReplaceVal(EntityOperation op,Field field) {
		if(operation == null || operation.equals(op)){
			return returnValue(field);
		}
		return null;
	}

	/**
	 * Keys are lowercase tokens and lookup is case-sensitive; several constants, such as
	 * EMPTY_STRING, MY_SITE and APPROVED, have no entry and are reached only through getHolder's
	 * fallback.
	 */
	static final Map<String, PlaceHolder> HOLDER_MAP;

	static {

		Map<String, PlaceHolder> tempMap = new HashMap<>();

		tempMap.put("current_user", CURRENT_USER);
		tempMap.put("current_time", CURRENT_TIME);
		tempMap.put("open_status", OPEN_STATUS);
		tempMap.put("onhold_status", ONHOLD_STATUS);
		tempMap.put("user_department", USER_DEPARTMENT);
		tempMap.put("user_site", USER_SITE);
		tempMap.put("pending_approval_status", PENDING_APPROVAL_STATUS);
		tempMap.put("closed_status", CLOSED_STATUS);
		tempMap.put("logged_in_user", LOGGED_IN_USER);
		tempMap.put("system_user", SYSTEM_USER);
		tempMap.put("is_pending", IS_PENDING);
		tempMap.put("is_pending_timer_on",IS_PENDING_TIMER_ON);
		tempMap.put("my_group", MY_GROUP);
		tempMap.put("is_completed", IS_COMPLETED);
		tempMap.put("my_changes", MY_CHANGES);
		tempMap.put("today", TODAY);
		tempMap.put("yesterday", YESTERDAY);
		tempMap.put("this_week", THIS_WEEK);
		tempMap.put("this_month", THIS_MONTH);
		tempMap.put("last_week", LAST_WEEK);
		tempMap.put("next_week", NEXT_WEEK);
		tempMap.put("last_month", LAST_MONTH);
		tempMap.put("next_month", NEXT_MONTH);
		tempMap.put("current_month", CURRENT_MONTH);
		tempMap.put("this_quarter", THIS_QUARTER);
		tempMap.put("last_quarter", LAST_QUARTER);
		tempMap.put("last_7_days", LAST_7_DAYS);
		tempMap.put("last_30_days", LAST_30_DAYS);
		tempMap.put("last_90_days", LAST_90_DAYS);
		// The flag is read once, during class initialisation, so these three entries are present
		// or absent for the life of the class.
		if(ServiceDeskUtil.isMSPOrSCP()) {
			tempMap.put("next_7_days",NEXT_7_DAYS);
			tempMap.put("next_30_days",NEXT_30_DAYS);
			tempMap.put("next_90_days",NEXT_90_DAYS);
		}
		tempMap.put("this_year", THIS_YEAR);
		tempMap.put("last_year", LAST_YEAR);
		tempMap.put("created_time", CREATED_TIME);
		tempMap.put("updated_time", UPDATED_TIME);
		tempMap.put("last_updated_time", LAST_UPDATED_TIME);
		tempMap.put("created_by", CREATED_BY);
		tempMap.put("updated_by", UPDATED_BY);
		tempMap.put("last_updated_by", LAST_UPDATED_BY);
		tempMap.put("none", NONE);
		tempMap.put("worklog_operational_include", WORKLOG_OPERATIONAL_INCLUDE);
		
		// Only the unmodifiable view is published; tempMap is not referenced after this.
		HOLDER_MAP = Collections.unmodifiableMap(tempMap);
	}
	
	/**
	 * The map is tried first, then valueOf on the uppercased token, e.g. "Approved" misses the map
	 * and resolves to APPROVED. An unknown token makes valueOf throw IllegalArgumentException, and
	 * a null token throws NullPointerException at toUpperCase.
	 */
	public static PlaceHolder getHolder(String holder) {
		PlaceHolder hold = HOLDER_MAP.get(holder);
		if(hold == null)
			hold = PlaceHolder.valueOf(holder.toUpperCase());

		return hold;
	}
	
	/**
	 * Applies the same rule as the inherited getReplaceVal without computing a value: true when
	 * the constant is unbound or oper equals its operation, false for a null oper on a bound
	 * constant.
	 */
	public boolean hasValueForOperation(EntityOperation oper)
	{
		if(operation == null){
			return true;
		}
		if(oper !=null && oper.equals(operation)){
			return true;
		}
		return false;
	}
}
