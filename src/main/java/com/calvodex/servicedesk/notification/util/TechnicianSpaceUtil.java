/*
 * Serves the per-user notification feed: it reads an on/off switch and a refresh interval from the
 * cached global configuration, counts and lists a user's DynamicNotifications through their
 * UserNotifications rows, marks them read or deletes them, and creates notification rows for a set
 * of technicians. A per-user unread count lives in the cache map "USER_NOTIFICATION_COUNT". The
 * count method fills it from the database on a miss, and the read, view-time and bulk-mark methods
 * adjust it in place. Some of these paths also push the new value to the user through
 * NotificationServlet. Each notification type is looked up in a cached NotificationAttributes data
 * object, which supplies the message key and decides whether helpdesk details are added. Listing a
 * page and building a display message both branch on NOTIFY_TYPE to add sender names,
 * locked-account details, UserOpNotification counts or initiator names.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianSpaceUtil {
	
	 
    
    /**
     * Single shared instance, built lazily by getInstance and kept for the life of the class
     * loader.
     */
    private static TechnicianSpaceUtil tSpaceUtil =null; 
    private static Logger logger =Logger.getLogger(TechnicianSpaceUtil.class.getName());
    private boolean isTechSpaceEnabled =true;
    /**
     * Set once by the constructor from the REFRESHINTERVAL setting, so a later change to that
     * setting is not seen by the existing instance.
     */
    private int refreshInterval=1;

	/**
	 * Both settings are read here, so building the instance needs the global config cache to be
	 * reachable. If it throws, getInstance leaves the field null and the next call tries again.
	 */
	private TechnicianSpaceUtil() throws Exception{
		refreshInterval= getRefreshTime();
		isTechSpaceEnabled = isTechnicianSpaceEnabled();
	}
	
	/**
	 * The method is synchronized, so concurrent first calls build only one instance.
	 */
	public  static synchronized TechnicianSpaceUtil getInstance() throws Exception{
		if(tSpaceUtil == null){	
			tSpaceUtil = new TechnicianSpaceUtil();
		}
		return tSpaceUtil;
	}

	public int getTSRefreshTimeInterval(){
		return refreshInterval;
	}
	
	/**
	 * Re-reads the ISENABLED setting on every call instead of using the value captured at
	 * construction, so a changed setting takes effect at once. Any failure is treated as enabled.
	 */
	public boolean isTSEnabled(){
		try{
			return isTechnicianSpaceEnabled();
		}catch(Exception e){
			e.printStackTrace();
			return true;
		}		
	}
	/**
	 * Defaults to 1 when the config cache is null or has no DYNAMICNOTIFICATIONS/REFRESHINTERVAL
	 * row. A value of " 5 " is trimmed and gives 5; a value such as "abc" throws inside the try,
	 * is logged, and leaves the result at 1.
	 */
	private int getRefreshTime() throws Exception{
        Integer intervalTime=new Integer(1);
	// The config cache is fetched outside the try, so a failure here propagates to the caller
	// instead of falling back to 1.
	DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();  
        try{
                if (globalConfigDO != null){
                        Criteria globalConfigCategory   = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DYNAMICNOTIFICATIONS", QueryConstants.EQUAL);
                        Criteria globalConfigCriteria   = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "REFRESHINTERVAL", QueryConstants.EQUAL));
                        Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
                        if (row != null){
                                String value = ((String)row.get("PARAMVALUE"));
                                intervalTime = new Integer(value.trim());
                        }
                }
        }catch(Exception ex){
                logger.log(Level.INFO, "Refresh Interval for technician space is not in number format", ex);
        }
        return intervalTime.intValue();
	}


		
	/**
	 * Only a PARAMVALUE equal to "false", ignoring case, turns the feature off. A missing config
	 * object, a missing row or any other value such as "no" leaves it on.
	 */
	private boolean isTechnicianSpaceEnabled() throws Exception{
        boolean isEnabled=true;
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        if (globalConfigDO != null){
                Criteria globalConfigCategory   = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DYNAMICNOTIFICATIONS", QueryConstants.EQUAL);
                Criteria globalConfigCriteria   = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ISENABLED", QueryConstants.EQUAL));
                Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
                if (row != null){
                        String value = ((String)row.get("PARAMVALUE"));
                        if(value.equalsIgnoreCase("false")){
                        	isEnabled=false;
                        }
                }
        }
        return isEnabled;
	}

	/**
	 * Uses the user id that ServiceDeskUtil reports for the current context.
	 */
	public JSONObject getNotificationCount() throws Exception{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		return getNotificationCount(userId);
	}
	
    /**
     * Returns a JSON object of the form {"notifCount": n}, served from the cache map when present.
     * On a miss it runs one COUNT query and stores the result for later calls. Any exception is
     * logged and null is returned.
     */
    public JSONObject getNotificationCount(Long userId) throws Exception{
		
		JSONObject notifJSON = null;
		try {
			// The cached map is keyed by the user id Long, and its values are the same JSON
			// objects that other methods change in place.
			HashMap notifUserMap = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
			if(notifUserMap != null)
				notifJSON= (JSONObject)notifUserMap.get(userId);
			else
				notifUserMap = new HashMap();
			
			// Either no map or no entry for this user. In both cases the count is rebuilt from the
			// database and the entry is added.
			if(notifJSON == null)
			{
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
				Join notifJoin = new Join("DynamicNotifications", "UserNotifications", new String[]{"DYNAMICNOTIFICATIONID"}, new String[]{"DYNAMICNOTIFICATIONID"}, Join.LEFT_JOIN);
				sqImpl.addJoin(notifJoin);
				
				Column countColumn= Column.getColumn("DynamicNotifications","DYNAMICNOTIFICATIONID");

				// The COUNT column keeps the name and alias DYNAMICNOTIFICATIONID, which is why
				// the result is later read back from a column of that name.
				countColumn=countColumn.count();
				countColumn.setColumnName("DYNAMICNOTIFICATIONID");
				countColumn.setColumnAlias("DYNAMICNOTIFICATIONID");
				countColumn.setTableAlias("DynamicNotifications");
				sqImpl.addSelectColumn(countColumn);
				
				// The WHERE test on UserNotifications.USERID discards joined rows with no matching
				// user row, so only notifications addressed to this user are counted.
				Criteria userCrit = new Criteria(Column.getColumn("UserNotifications","USERID"),userId,QueryConstants.EQUAL);
				Criteria ownerCrit = new Criteria(Column.getColumn("DynamicNotifications", "OWNERID"),null,QueryConstants.EQUAL);
				// OWNERID must be null or differ from the user, so users do not
				// count notifications they raised themselves. Together with the ISREAD test, only
				// unread ones are counted.
				ownerCrit = ownerCrit.or(new Criteria(Column.getColumn("DynamicNotifications","OWNERID"),userId,QueryConstants.NOT_EQUAL));
				userCrit = userCrit.and(ownerCrit);
				Criteria unreadCrit = new Criteria(Column.getColumn("UserNotifications","ISREAD"),false, QueryConstants.EQUAL);
				userCrit  = userCrit.and(unreadCrit);
				sqImpl.setCriteria(userCrit);
				DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
				Integer notificationCount = 0;
				// An empty result or a null aggregate leaves the count at 0.
				if(dObject.containsTable("DynamicNotifications")) {
					Row row = dObject.getFirstRow("DynamicNotifications");
					if(row != null && row.get("DYNAMICNOTIFICATIONID") != null)
						notificationCount = ((Integer)row.get("DYNAMICNOTIFICATIONID"));
				}
				notifJSON  = new JSONObject();
				notifJSON.put("notifCount", notificationCount);
				notifUserMap.put(userId, notifJSON);
				// The whole map is written back under the same key, with no table list passed to
				// the cache.
				CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap, null);
			}
		} 
		catch (Exception e) { 
			// On failure notifJSON may still be null or partly built, and that value is returned.
			logger.log(Level.SEVERE, "Exception when getting user notification count from cache "+userId, e);
		}
		return notifJSON;
    }
    
    /**
     * Builds the resource bundle from the request and delegates to the bundle-based overload.
     */
    public JSONArray getNotificationList(HttpServletRequest request, String startRange) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(request);
		return getNotificationList(bnd, startRange);
	}
    
    /**
     * Returns a query without criteria; callers add a LOCK_ID test. The left joins chain a lock to
     * its bad-login status, account and login, so one data object yields host, update time and
     * user id for each lock.
     */
    public SelectQuery getSelectQueryforLockedAccount() throws Exception
    {
    	SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
        query.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
        query.addSelectColumn(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"));
        query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IPADDRESS"));
        query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
        query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
        query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        Join badLoginObj = new Join("LockedAccountDetails", "AaaAccBadLoginStatus", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN);
        Join accountObj = new Join("LockedAccountDetails", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN);
        Join loginObj = new Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.LEFT_JOIN);
        query.addJoin(badLoginObj);
        query.addJoin(accountObj);
        query.addJoin(loginObj);
        return query;
    }
    
    /**
     * moduleId here is the LOCK_ID. The data object must hold a LockedAccountDetails row with that
     * id and a matching AaaAccBadLoginStatus row for its account and IP, or the casts and unboxing
     * fail. It walks lock, account, login and user id to get the user name.
     */
    public JSONObject getLockedAccountDetails(Long moduleId, DataObject accountLockDO)throws Exception
    {
    	int update_interval =(new LoginUtil().getUnlockIntervalTime());
		Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), moduleId, QueryConstants.EQUAL);
		Row rowObj = accountLockDO.getRow("LockedAccountDetails", cri);
		Long accountId = (Long)rowObj.get("ACCOUNT_ID");
		String host = (String)rowObj.get("IPADDRESS");
		cri = new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		Long loginId = (Long)accountLockDO.getValue("AaaAccount", "LOGIN_ID", cri);
		cri = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		Long userID = (Long)accountLockDO.getValue("AaaLogin", "USER_ID", cri);
		String lockedUserName = ServiceDeskUtil.getInstance().getUserName(userID);
		cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "HOST"), host, QueryConstants.EQUAL);
		Long updatedTime = (Long)accountLockDO.getValue("AaaAccBadLoginStatus", "UPDATEDTIME", cri);
		// The unlock interval is in minutes. With 30 minutes the cutoff is now minus 1,800,000 ms:
		// an update 10 minutes ago counts as locked, one 40 minutes ago does not. The product is
		// computed in int arithmetic and stays exact for intervals below 35,791 minutes.
		Long intervalTime = Long.valueOf(System.currentTimeMillis() - update_interval * 60 * 1000);
		JSONObject details = new JSONObject();
		if (updatedTime.longValue() > intervalTime.longValue()) {
		  details.put("is_account_locked", Boolean.TRUE);
		} else {
		  details.put("is_account_locked", Boolean.FALSE);
		} 
		details.put("locked_username", lockedUserName);
		details.put("locked_ipaddress", host);
		return details;
    }

    /**
     * Returns one page of at most five notifications for the current user, newest first, each as a
     * JSON object whose extra keys depend on its type. Rows that fail a per-type lookup are
     * skipped, so a page can hold fewer than five. startRange must be a numeric string, since it
     * is parsed for the range.
     */
    public JSONArray getNotificationList(SDResourceBundle bnd, String startRange) throws Exception{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Loading the page at index 1 counts as viewing. It zeroes the cached count and stamps
		// UserViewTime.
		if(startRange != null && new Integer(startRange)==1)
			updateUserViewTime(userId);//update the user view time on load of the first set of notifications
		
		SelectQueryImpl sqlImpl = getNotificationSelectQuery();
		// There is no ISREAD test here, so read and unread notifications are both listed. The
		// isread flag tells them apart.
		Criteria userCrit = new Criteria(Column.getColumn("UserNotifications","USERID"),userId,QueryConstants.EQUAL);
		Criteria ownerCrit = new Criteria(Column.getColumn("DynamicNotifications", "OWNERID"),null,QueryConstants.EQUAL);
		ownerCrit = ownerCrit.or(new Criteria(Column.getColumn("DynamicNotifications","OWNERID"),userId,QueryConstants.NOT_EQUAL));
		userCrit = userCrit.and(ownerCrit);
		sqlImpl.setCriteria(userCrit);
		sqlImpl.addSortColumn(new SortColumn(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"), false));//sort by notify time desc
		// start range will be the index
		Range notifLimit = new Range(new Integer(startRange), 5);
		// Five notifications per page, starting at the given index.
		sqlImpl.setRange(notifLimit);
		DataObject notifDO = DataAccessUtil.getInstance().get(sqlImpl);
		//Dataobject for account lock details
		Criteria cri = new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TYPE"), "account-locked", QueryConstants.EQUAL);
		// Lock ids on this page are gathered for a single IN query rather than one
		// query per row.
		Iterator it = notifDO.getRows("DynamicNotifications", cri);
		// An empty object by default, so the LockedAccountDetails check further down fails when
		// this page has no lock notifications.
		DataObject accountLockDO = DataAccessUtil.getInstance().constructDataObject();
		ArrayList lockIds = new ArrayList();
		Row rowObj = null;
		int update_interval = -1;
		while (it.hasNext()) {
		  rowObj = (Row)it.next();
		  Long lockId = (Long)rowObj.get("MODULEID");
		  lockIds.add(lockId);
		} 
		if (lockIds.size() > 0) {
		  SelectQuery query = getSelectQueryforLockedAccount();
		  query.setCriteria(new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), lockIds.toArray(), QueryConstants.IN));
		  accountLockDO = DataAccessUtil.getInstance().get(query);
		} 
		
		// The second pass runs over every row of the page, including the account-locked rows
		// already collected.
		Iterator notifRowIter = notifDO.getRows("DynamicNotifications");
		JSONArray notifArray = new JSONArray();
		while(notifRowIter.hasNext()){
			Row notifRow = (Row) notifRowIter.next();
			HashMap notifMap = new HashMap();
			Long notifyTime = (Long)notifRow.get("NOTIFY_TIME");
			ServiceDeskUtil.getInstance();
			String notifyDate = ServiceDeskUtil.getTimeAsString(userId, notifyTime,"N/A");
			notifMap.put("notifyTime", notifyDate);
			Long moduleId = (Long) notifRow.get("MODULEID");
			// ISREAD comes from the joined UserNotifications row for this notification id within
			// the same page data object.
			Criteria notifIdCrit = new Criteria(Column.getColumn("UserNotifications","DYNAMICNOTIFICATIONID"),(Long)notifRow.get("DYNAMICNOTIFICATIONID") , QueryConstants.EQUAL);
			Boolean isread= (Boolean) notifDO.getValue("UserNotifications","ISREAD",notifIdCrit);	
			notifMap.put("isread", isread);
			String notifyType = (String)notifRow.get("NOTIFY_TYPE");
			
			DataObject notifAttrDO = getNotificationAttributesDO();
			// Every NOTIFY_TYPE on the page needs a NotificationAttributes row; its MESSAGE_KEY
			// becomes the message.
			Row notifAtrrRow = notifAttrDO.getRow("NotificationAttributes", new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"),notifyType,QueryConstants.EQUAL));
			String styleClass= null;
			String notificationMsg =	(String)notifAtrrRow.get("MESSAGE_KEY");
			String module = "Request";
			// The prefix picks the module name used to build the modified module id, and anything
			// unmatched stays "Request". For example, a type starting with "PO" gives
			// "PurchaseOrder"; "PR" is tested first.
			if(notifyType.startsWith("PR")){
				module = "PurchaseRequest";
			}else if(notifyType.startsWith("PO")){
				module = "PurchaseOrder";
			}else if(notifyType.startsWith("task")){
				module = "Task";
			}else if(notifyType.startsWith("broadcast")){
				module = "Broadcast";
			} else if(notifyType.startsWith("Loan")){
				module = "Loan";
			}
			String modifiedModuleID = DelimiterUtil.getInstance().getModifiedModuleID(module, moduleId);
			notifMap.put("message", notificationMsg);
			Long dynamicnotifId = (Long)notifRow.get("DYNAMICNOTIFICATIONID");
			notifMap.put("notifyType", notifyType);
			notifMap.put("dynamicNotifId", dynamicnotifId);
			notifMap.put("modifiedModuleId", modifiedModuleID);
			notifMap.put("moduleId", moduleId);
			Long customId = (Long)notifRow.get("CUSTOMID");
			notifMap.put("customId", customId);
			// For broadcasts, comment, announcement and note-mention types, the OWNERID is the
			// sender, and their display name is added.
			if("broadcast_message".equals(notifyType) || notifyType.contains("comment") || notifyType.contains("Announcement") || notifyType.equals("request-notes-mention") || notifyType.equals("prob-note-mention") || notifyType.equals("release-notes-mention") || notifyType.equals("prob-note-mention") || notifyType.equals("change-notes-mention")){
				Long senderId = (Long) notifRow.get("OWNERID");
				ServiceDeskUtil servDeskutil = ServiceDeskUtil.getInstance();
				String senderName = servDeskutil.getUserName(senderId);
				notifMap.put("senderName", senderName);
			}
			// For these count types the UserOpNotification data is merged into the map. The
			// notification is dropped when that data is absent.
			if("req-count".equals(notifyType) || "tech-count".equals(notifyType) || "user-delete".equals(notifyType) || "failed-user-count".equals(notifyType) || "user-count".equals(notifyType) || "domain-error".equals(notifyType)){
				getCountFromUserOpNotifyTable(moduleId,notifyType,notifMap);
				// getCountFromUserOpNotifyTable puts messageid, possibly null, whenever the
				// UserOpNotification table came back. The key is therefore missing only when no
				// row matched.
				if(notifMap.containsKey("messageid")){}
     			else{
     				continue;
     			}
			}	
			// Lock details are added only if the batched lock query found this page's locks.
			// Otherwise the keys are left out.
			if("account-locked".equals(notifyType)){	
				if(accountLockDO.containsTable("LockedAccountDetails")){
					JSONObject details= getLockedAccountDetails(moduleId,accountLockDO);
					notifMap.put("is_account_locked", details.get("is_account_locked"));
					notifMap.put("locked_ipaddress", details.get("locked_ipaddress"));
					notifMap.put("locked_username", details.get("locked_username"));
				}	
			}else if("user-merge".equals(notifyType) || "site-association".equals(notifyType)){
				// On success this replaces message with one half of the comma-separated key and
				// adds techName.
				setInitiatorTechNameAndMessage(moduleId,notifMap);
				// message is always present from the earlier put, so in practice the row is
				// skipped when no initiator was found.
				if(notifMap.containsKey("techName") && notifMap.containsKey("message")){}
     			else{
     				continue;
     			}
			}else if(ServiceDeskUtil.IS_TIMESHEET_ENABLED && (notifyType.equals("timesheet-reject") || notifyType.equals("timesheet-approve") || notifyType.equals("timesheet-recall") || notifyType.equals("timesheet-submit"))){
				Long ownerId = (Long) notifRow.get("OWNERID");
				ServiceDeskUtil servDeskutil = ServiceDeskUtil.getInstance();
				String ownerName = servDeskutil.getUserName(ownerId);
				notifMap.put("ownerName", ownerName);
			}
			// Any ISCOMMONNOTIFICATION value other than "true" means the notification belongs to
			// one helpdesk. The helpdesk is resolved from the module id, and its name, status, id
			// and whether the user owns its portal are added.
			if(Boolean.valueOf(notifAtrrRow.get("ISCOMMONNOTIFICATION").toString()).booleanValue() == false){
				Long helpdeskID=MDHSettings.getInstance().getHelpdeskId(moduleId);
				notifMap.put("helpdesk_name", MDHSettings.getInstance().getHelpdeskName(helpdeskID));
				notifMap.put("helpdesk_status",MDHSettings.getInstance().getHelpdeskStatus(helpdeskID));
				notifMap.put("is_helpdesk_owner",MDHSettings.getInstance().isPortalOwnerForHelpdesk(helpdeskID,userId));
				notifMap.put("helpdesk_id",helpdeskID);
			}
			JSONObject notifJSON = new JSONObject(notifMap);
			notifArray.put(notifJSON);
		}
		return notifArray;
	}

	/**
	 * Looks up the UserOpNotification row whose ERRORLOGID equals moduleId across all helpdesks.
	 * Its MESSAGEID is used as the initiating user's id.
	 */
	private void setInitiatorTechNameAndMessage(Long moduleId,HashMap notifMap)throws Exception {
	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserOpNotification"));
		sq.addSelectColumn(Column.getColumn("UserOpNotification", "*"));
		Criteria cr = new Criteria(Column.getColumn("UserOpNotification", "ERRORLOGID"), moduleId, QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject userOpObj = MDHSettings.getInstance().getAllHelpdeskData(sq);
		if(userOpObj.containsTable("UserOpNotification")){
			Row r = userOpObj.getFirstRow("UserOpNotification");
			Long initiator = null;
			// The existing message must hold two keys separated by a comma. Index 1 is read only
			// when the current user is the initiator.
			String [] message=((String)notifMap.get("message")).split(",");
			if(r != null){
				initiator = (Long) r.get("MESSAGEID");
			}
			if(initiator != null){
				notifMap.put("techName",ServiceDeskUtil.getInstance().getUserName(initiator));
			// For "sdp.notification.admin.usermerge,sdp.notification.admin.usermergeself", the
			// initiator gets the second key and everyone else the first.
			if(SDPAPIUtil.getCurrentUser().equals(initiator))
				notifMap.put("message", message[1]);
			else
				notifMap.put("message", message[0]);				
			}						
		}
	}
	
	/**
	 * Copies fields of the UserOpNotification row with ERRORLOGID equal to moduleid into
	 * notifyMap: domain name, sometimes a replacement moduleId, the helpdesk id for tech-count,
	 * and messageid. Nothing is added when no row matches.
	 */
	public void getCountFromUserOpNotifyTable(Long moduleid, String notifyType,HashMap notifyMap) throws Exception {				
		Long messageid = null, domainid = null;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("UserOpNotification"));
		sqImpl.addSelectColumn(Column.getColumn("UserOpNotification", "*"));
		Criteria crit = new Criteria(Column.getColumn("UserOpNotification", "ERRORLOGID"), moduleid, QueryConstants.EQUAL);
		sqImpl.setCriteria(crit);
		DataObject adNotifyTable = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
		if(adNotifyTable.containsTable("UserOpNotification")){
			Row r = adNotifyTable.getFirstRow("UserOpNotification");
			if(r != null && r.get("MESSAGEID") != null) {
				messageid = (Long) r.get("MESSAGEID");
			}
			if(r != null && r.get("DOMAINID") != null) {
				domainid = (Long) r.get("DOMAINID");
				String domainName = ServiceDeskUtil.getInstance().getDomainName(domainid);
				notifyMap.put("domainName", domainName);
				// Among the types passed in by the two callers, req-count, tech-count and
				// user-count-with-failure get the domain id as their module id. The four listed
				// types keep the original id.
				if(!"user-delete".equals(notifyType) && !"failed-user-count".equals(notifyType) && !"user-count".equals(notifyType) && !"domain-error".equals(notifyType))
					notifyMap.put("moduleId", domainid);
			}
			if("tech-count".equals(notifyType)&& r != null && r.get("HELPDESKID") != null) {			
				notifyMap.put("helpdeskid", (Long) r.get("HELPDESKID"));
			}
			// The key is added even when MESSAGEID is null, which is what tells callers that a row
			// was found.
			notifyMap.put("messageid", messageid);			
		}
	}
    /**
     * Reloads the full NotificationAttributes table when the cached copy is missing or empty. It
     * is cached with that table's name in the list passed to CacheUtil.
     */
    public DataObject getNotificationAttributesDO() throws Exception{
    	 
		DataObject notifAttrDO = (DataObject)CacheUtil.getFromCache("NOTIF_ATTRIBUTES_DO");
		if(notifAttrDO == null || notifAttrDO.isEmpty()){
			SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("NotificationAttributes"));
			sqlImpl.addSelectColumn(Column.getColumn("NotificationAttributes", "*"));
			notifAttrDO = DataAccessUtil.getInstance().get(sqlImpl);
			ArrayList tbNames =new ArrayList();
			tbNames.add("NotificationAttributes");
			CacheUtil.addToCache("NOTIF_ATTRIBUTES_DO",notifAttrDO, tbNames );
		}
		return notifAttrDO;
	}
	
	/**
	 * Returns null when the user has no UserViewTime row yet.
	 */
	public Long getUserViewTime(Long userId) throws Exception{
		Long viewTime = null;
		DataObject notifDO = getUserViewDO(userId);
		if(!notifDO.isEmpty()){
			Row userRow = notifDO.getRow("UserViewTime");
			viewTime = (Long)userRow.get("NOTIFICATIONTIME");
		}
		return viewTime;
	}
		
	/**
	 * Marks the moment the user viewed notifications. It zeroes the cached count only if the count
	 * map exists, then inserts or updates the user's UserViewTime row with the current time.
	 */
	public void updateUserViewTime(Long userId) throws Exception{
		HashMap notifUserMap = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
		if(notifUserMap != null)
		{
			JSONObject notifJSON = new JSONObject();
			notifJSON.put("notifCount", new Integer(0));
			notifUserMap.put(userId, notifJSON);
			CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap, null);
		}
		DataObject notifDO = getUserViewDO(userId);
		
		// getUserViewDO returns an empty object when no row exists, which selects insert over
		// update.
		if(notifDO.isEmpty()){
			Row viewTimeRow = new Row("UserViewTime");
			viewTimeRow.set("USERID", userId);
			viewTimeRow.set("NOTIFICATIONTIME", System.currentTimeMillis());
			notifDO.addRow(viewTimeRow);
		}else
		{
			Row userRow = notifDO.getRow("UserViewTime");
			userRow.set("NOTIFICATIONTIME", System.currentTimeMillis());
			notifDO.updateRow(userRow);
		}
		ResourcesUtil.getInstance().update(notifDO);
	}
	
	/**
	 * Same as the one-argument form, but the cached count is reduced by isReadCount instead of
	 * being zeroed. A value of -1 means reset to zero.
	 */
	public void updateUserViewTime(Long userId, int isReadCount) throws Exception{
		HashMap notifUserMap = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
		if(notifUserMap != null)
		{
			JSONObject notifJSON = null;
			
			if(isReadCount == -1)
			{
				notifJSON = new JSONObject();
				notifJSON.put("notifCount", new Integer(0));
			}
			else
			{
				notifJSON = (JSONObject)notifUserMap.get(userId);
				if(notifJSON != null)
				{
					int notificationCount = notifJSON.getInt("notifCount");
					// A cached count of 7 with isReadCount 3 becomes 4. With isReadCount 9 it
					// becomes 0 rather than going negative.
					if(isReadCount <= notificationCount)
					{
						notifJSON.put("notifCount", (notificationCount - isReadCount));
					}
					else
					{
						notifJSON.put("notifCount", new Integer(0));
					}
				}
				else
				{
					// A user with no cached entry gets 0 instead of a fresh database count.
					notifJSON = new JSONObject();
					notifJSON.put("notifCount", new Integer(0));
				}
			}
			
			notifUserMap.put(userId, notifJSON);
			CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap, null);
		}
		DataObject notifDO = getUserViewDO(userId);
		if(notifDO.isEmpty()){
			Row viewTimeRow = new Row("UserViewTime");
			viewTimeRow.set("USERID", userId);
			viewTimeRow.set("NOTIFICATIONTIME", System.currentTimeMillis());
			notifDO.addRow(viewTimeRow);
		}else
		{
			Row userRow = notifDO.getRow("UserViewTime");
			userRow.set("NOTIFICATIONTIME", System.currentTimeMillis());
			notifDO.updateRow(userRow);
		}
		ResourcesUtil.getInstance().update(notifDO);
	}
	
	/**
	 * Selects every column of both tables, left-joined on DYNAMICNOTIFICATIONID. Callers set their
	 * own criteria, sort and range.
	 */
	public SelectQueryImpl getNotificationSelectQuery() throws Exception{
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
		sqlImpl.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("UserNotifications", "*"));
		Join notifJoin = new Join("DynamicNotifications", "UserNotifications", new String[]{"DYNAMICNOTIFICATIONID"}, new String[]{"DYNAMICNOTIFICATIONID"}, Join.LEFT_JOIN);
		sqlImpl.addJoin(notifJoin);
		return sqlImpl;
	}
	
	/**
	 * Returns the user's UserViewTime row set, which is empty when the user has never viewed
	 * notifications.
	 */
	public DataObject getUserViewDO(Long userId) throws Exception{
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("UserViewTime"));
		sqlImpl.addSelectColumn(Column.getColumn("UserViewTime", "*"));
		
		Criteria userCrit = new Criteria(Column.getColumn("UserViewTime","USERID"),userId,QueryConstants.EQUAL);
		sqlImpl.setCriteria(userCrit);
		
		return DataAccessUtil.getInstance().get(sqlImpl);
	}
	
	/**
	 * Only an unread row is changed, so a repeated call does not decrement the count twice. A
	 * UserNotifications row must exist; a count that is not cached is read afresh when asked for.
	 */
	public void markNotificationAsRead(Long dynamicNotifId, Long userID) throws Exception{
		Criteria notifCrit = new Criteria(Column.getColumn("UserNotifications","DYNAMICNOTIFICATIONID"),dynamicNotifId ,QueryConstants.EQUAL);
		notifCrit = notifCrit.and(new Criteria(Column.getColumn("UserNotifications","USERID"),userID,QueryConstants.EQUAL));
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserNotifications"));
		selectQuery.addSelectColumn(new Column("UserNotifications", "*"));
		selectQuery.setCriteria(notifCrit);
		DataObject doObj = DataAccessUtil.getInstance().get(selectQuery);
		// A UserNotifications row for this notification and user must exist, or the following
		// getBoolean call fails.
		Row usernotif = doObj.getRow("UserNotifications");
		boolean is_read=usernotif.getBoolean("ISREAD");
				
		if (is_read == false) {
		  
			HashMap notifUserMap = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
			// The cached count is changed only when an entry exists for the user. It is lowered by
			// one and floored at 0.
			if ((notifUserMap != null) && notifUserMap.get(userID) != null) {
				JSONObject notifJSON = (JSONObject) notifUserMap.get(userID);
				notifJSON.put("notifCount", notifJSON.getInt("notifCount") > 0 ? notifJSON.getInt("notifCount") - 1 : 0);
				notifUserMap.put(userID, notifJSON);
				CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap, null);
				// The new count is pushed over the websocket only while the feature is enabled,
				// and the setting is re-read at this point.
				if(getInstance().isTSEnabled()){
					Message notifCountMessage = new Message(Integer.toString(notifJSON.getInt("notifCount")), Long.valueOf(0L).longValue(), "dynNotif", "DynamicNotifications", "notifCount", userID.toString());
				    NotificationServlet.sendUserMessage(userID.toString(), notifCountMessage);
				}
			}
			// The cache is adjusted before the database update, so a failing update leaves the
			// cache already lowered.
			usernotif.set("ISREAD", Boolean.valueOf(true));
			doObj.updateRow(usernotif);
			ResourcesUtil.getInstance().update(doObj);
		}
	}
	
	/**
	 * Returns the whole NotificationAttributes row for the type, or whatever getRow gives when no
	 * row matches.
	 */
	public Row getRedirectUrlForNotification(String notifyType) throws Exception{
		DataObject notifAttrDO = getNotificationAttributesDO();
		return notifAttrDO.getRow("NotificationAttributes", new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"),notifyType,QueryConstants.EQUAL));
	}
	
	/**
	 * Sets ISREAD on every UserNotifications row of this user among the given ids. It returns
	 * false when none matched. The cached count is not changed here.
	 */
	public boolean setNotificationsRead(Long[] notificationIds, Long userId) throws Exception {
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserNotifications"));
		
		Criteria criteria = new Criteria(Column.getColumn("UserNotifications","DYNAMICNOTIFICATIONID"), notificationIds, QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("UserNotifications","USERID"), userId, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("UserNotifications","*"));
        
        DataObject notificationDO = DataAccessUtil.getInstance().get(query);
        if(notificationDO.containsTable("UserNotifications")) {
        	Iterator notificationsIter = notificationDO.getRows("UserNotifications");
        	Row notificationRow = null;
        	while(notificationsIter.hasNext()) {
				notificationRow = (Row)notificationsIter.next();
				notificationRow.set("ISREAD", Boolean.TRUE);
				notificationDO.updateRow(notificationRow);
        	}
			DataAccessUtil.getInstance().update(notificationDO);
			return true;
        }
		return false;
	}
	
	/**
	 * Only ids that have a UserNotifications row for this user are deleted, and the delete targets
	 * DynamicNotifications. It returns false only when an exception is caught and logged.
	 */
	public boolean deleteNotifications(Long[] notificationIds, Long userId, SDPAPIForm apiForm) throws Exception {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UserNotifications"));
			Criteria userCriteria = new Criteria(Column.getColumn("UserNotifications","DYNAMICNOTIFICATIONID"), notificationIds, QueryConstants.IN);
			userCriteria = userCriteria.and(new Criteria(Column.getColumn("UserNotifications","USERID"), userId, QueryConstants.EQUAL));
			query.setCriteria(userCriteria);
			query.addSelectColumn(Column.getColumn("UserNotifications","*"));
			DataObject userNotifDO = DataAccessUtil.getInstance().get(query);
			List<Long> userNotificationIds = new ArrayList<Long>();
			if(userNotifDO.containsTable("UserNotifications")) {
				Iterator userNotifIter = userNotifDO.getRows("UserNotifications");
				while(userNotifIter.hasNext()) {
					Row userNotifRow = (Row)userNotifIter.next();
					Long notifId = (Long)userNotifRow.get("DYNAMICNOTIFICATIONID");
					// Duplicate or null ids from the matched rows are dropped before the IN list
					// is built.
					if(notifId != null && !userNotificationIds.contains(notifId)) {
						userNotificationIds.add(notifId);
					}
				}
			}
			if(!userNotificationIds.isEmpty()) {
				Criteria crit = new Criteria(Column.getColumn("DynamicNotifications","DYNAMICNOTIFICATIONID"),userNotificationIds.toArray(new Long[0]),QueryConstants.IN);
				// No delete runs when none of the ids belong to the user, but success is still
				// reported.
				ResourcesUtil.getInstance().delete(crit);
			}
			List paramList = new ArrayList();
			// The success message lists every requested id, including ones that were not found for
			// this user.
			paramList.add(java.util.Arrays.toString(notificationIds));
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success","sdp.api.notification.delete.success",paramList));
			return true;
		} catch(Exception e) {
			logger.log(Level.INFO,"Exception while deleting notifications. Message ---> "+e.getMessage());
			return false;
		}
	}

	
	/**
	 * Marks as read, for the current user, the first security notification of type account-locked
	 * or throttle-exceed raised for moduleId. Errors are logged and not thrown.
	 */
	public void markAsRead(Long moduleId) throws Exception{
		try {
			Criteria cri = new Criteria(Column.getColumn("DynamicNotifications","MODULEID"),moduleId,QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("DynamicNotifications", "MODULE"), "security", QueryConstants.EQUAL);
		    	cri = cri.and(Column.getColumn("DynamicNotifications", "NOTIFY_TYPE"), new String[] {"account-locked", "throttle-exceed"}, QueryConstants.IN);
			DataObject dObject = DataAccessUtil.getInstance().get("DynamicNotifications",cri);
			if(dObject.containsTable("DynamicNotifications")){
				// Only the first matching notification is marked, even if several share this
				// module id.
				Long dynamicNotifId = (Long)dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID");
				Long userID = ServiceDeskUtil.getInstance().getUserId();
				if(dynamicNotifId != null && userID != null){
					markNotificationAsRead(dynamicNotifId,userID);
				}
			}
		} catch (Exception e) {
				logger.log(Level.INFO,"Exception while updating notification status. Message ---> "+e.getMessage());
		}
	}
	
	/**
	 * Returns {"count": n, "chat_array": [chat ids]} for Chat_Notifications rows addressed to the
	 * user, cached per user. Errors are logged and null is returned.
	 */
	public JSONObject getChatNotificationCount(Long userId) throws Exception{
		
		JSONObject chatNotifJSON = null;
		try {			
			HashMap chatNotifUserMap = (HashMap) CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
			if(chatNotifUserMap != null)
				chatNotifJSON= (JSONObject)chatNotifUserMap.get(userId);
			else
				chatNotifUserMap = new HashMap();
			
			if(chatNotifJSON == null)
			{
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Chat_Notifications"));
				sqImpl.addSelectColumn(Column.getColumn("Chat_Notifications", "*"));
				Criteria userCrit = new Criteria(Column.getColumn("Chat_Notifications","TO_USER"),userId,QueryConstants.EQUAL);
				sqImpl.setCriteria(userCrit);
				DataObject chatObj = DataAccessUtil.getInstance().get(sqImpl);
				Iterator chatItr=  chatObj.getRows("Chat_Notifications");
				chatNotifJSON  = new JSONObject();
				JSONArray chatArray = new JSONArray();
				// The count equals the number of rows, so a chat id that appears in several rows
				// is counted and listed each time.
				int count =0;
				while(chatItr.hasNext()) {
					Row chatRow = (Row)chatItr.next();
					Long chatId = (Long)chatRow.get("CHATID");
					chatArray.put(chatId);
					count++;
				}
				chatNotifJSON.put("count", count);
				chatNotifJSON.put("chat_array", chatArray);
				chatNotifUserMap.put(userId, chatNotifJSON);
				ArrayList list =new ArrayList(1);
				list.add("Chat_Notifications");
				// The map is cached with the Chat_Notifications table name in the list passed to
				// CacheUtil.
				CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT", chatNotifUserMap, list);
			}
		} 
		catch (Exception e) { 
			logger.log(Level.SEVERE, "Exception when getting user chat notification count from cache "+userId, e);
		}
		return chatNotifJSON;
    }
	
	/**
	 * Builds {"display_message": text} for one notification. It resolves the message key and up to
	 * three arguments from the type and fills them in from the current user's resource bundle.
	 * is_account_locked is added for account-locked and module_id for tech-count and req-count.
	 */
	public JSONObject getDisplayMessage(String senderName, Long moduleId, String notifyType) throws Exception{
		DataObject notifAttrDO = TechnicianSpaceUtil.getInstance().getNotificationAttributesDO();
		JSONObject data= new JSONObject();
		Row notifAtrrRow = notifAttrDO.getRow("NotificationAttributes", new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"),notifyType,QueryConstants.EQUAL));
		String notificationMsg =	(String)notifAtrrRow.get("MESSAGE_KEY");
		String techName=null;
		String domainName=null;
		Long messageid = null;
		JSONObject lockedAccountDetails=null;
		// user-count-with-failure is handled here as a count type, although the list method does
		// not treat it as one.
		if("req-count".equals(notifyType) || "tech-count".equals(notifyType) || "user-delete".equals(notifyType) || "user-count".equals(notifyType) || "failed-user-count".equals(notifyType) || "domain-error".equals(notifyType)|| "user-count-with-failure".equals(notifyType)){
			HashMap notifMap = new HashMap();
			getCountFromUserOpNotifyTable(moduleId,notifyType,notifMap);
			if(notifMap.get("domainName") != null){
				domainName = (String) notifMap.get("domainName"); 
			}
			if(notifMap.get("messageid") != null){
				messageid = (Long) notifMap.get("messageid"); 
			}
			if(notifMap.get("moduleId") != null){ 
				// For count types that get a domain id, the domain id replaces moduleId in the
				// rest of this method.
				moduleId = (Long) notifMap.get("moduleId"); 
			}
		}
		// A single-lock query, unlike the batched one used when listing.
		if("account-locked".equals(notifyType)){
			SelectQuery query = getSelectQueryforLockedAccount();
		    query.setCriteria(new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), moduleId, QueryConstants.EQUAL));
			DataObject accountLockDO = DataAccessUtil.getInstance().get(query);
			if(accountLockDO.containsTable("LockedAccountDetails")){				
				lockedAccountDetails= getLockedAccountDetails(moduleId,accountLockDO);
			}	
		}
		if("user-merge".equals(notifyType) || "site-association".equals(notifyType)){
			HashMap notifMap = new HashMap();
			if("user-merge".equals(notifyType)){
				notifMap.put("message", "sdp.notification.admin.usermerge,sdp.notification.admin.usermergeself");
			}
			else{
				// Both halves name the same key, so initiator and others see the same text.
				// senderName is preset as techName so a name remains if no initiator row is found.
				notifMap.put("message", "sdp.notification.admin.site,sdp.notification.admin.site");
				notifMap.put("techName",senderName);
			}
			setInitiatorTechNameAndMessage(moduleId,notifMap);
			if(notifMap.get("techName") != null){
				techName =(String) notifMap.get("techName");
			}
			if(notifMap.get("message") != null){
				notificationMsg =(String) notifMap.get("message");
			}
		}
		// Three slots are passed to getString; slots a type does not fill stay null.
		String[] argsArr = new String[3];
		argsArr[0] = String.valueOf(moduleId);//for getString(), args should be appropriate in number and order
		if("account-locked".equals(notifyType)){
			if(lockedAccountDetails != null && lockedAccountDetails.has("locked_username")){				 
				argsArr[0] = (lockedAccountDetails.getString("locked_username"));
			}
			if(lockedAccountDetails != null && lockedAccountDetails.has("locked_ipaddress")){				 
				argsArr[1] = (lockedAccountDetails.getString("locked_ipaddress"));
			}
			if(lockedAccountDetails != null && lockedAccountDetails.has("is_account_locked")){				 
				data.put("is_account_locked",lockedAccountDetails.get("is_account_locked").toString());
			}
		}else if("Announcement_ADD".equals(notifyType) || "Announcement_UPDATE".equals(notifyType)){
			argsArr[0] = senderName;
		}else if("dc-announcement-failure".equals(notifyType)){
			argsArr[0] = moduleId.toString();
		}else if("req-count".equals(notifyType) || "tech-count".equals(notifyType) || "user-delete".equals(notifyType) || "user-count".equals(notifyType) || "failed-user-count".equals(notifyType) || "user-count-with-failure".equals(notifyType)){
			// messageid is the first argument and the domain name the second.
			argsArr[0] = String.valueOf(messageid);
			if("tech-count".equals(notifyType) || "req-count".equals(notifyType)){
				data.put("module_id", moduleId);
			  }
			argsArr[1] = domainName;
		}else if ("user-merge".equals(notifyType) || "site-association".equals(notifyType))
		   	{
			argsArr[0] = techName;
		   	}
		else if(notifyType.contains("comment") ||notifyType.contains("mention")){
			argsArr[0] = senderName;
			argsArr[1] = String.valueOf(moduleId);
		}else if ("broadcast_message".equals(notifyType)) {
			argsArr[0] = senderName;
		}else if("domain-error".equals(notifyType)){
			argsArr[0] = domainName;
		}else if("integration-key-before-expiry".equals(notifyType) || "integration-key-after-expired".equals(notifyType)){
			JSONObject integKeyInfo = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(moduleId);
			if(integKeyInfo!=null){
				argsArr[0] = integKeyInfo.getString("name");
				argsArr[1] = ServiceDeskUtil.getTimeAsString(integKeyInfo.getJSONObject("validity").getLong("value"),integKeyInfo.getJSONObject("validity").getString("display_value"));
			}
		}else if("integration-key-assigned-role-delete".equals(notifyType)){
			JSONObject integKeyInfo = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(moduleId);
			if(integKeyInfo!=null){
				argsArr[0] = integKeyInfo.getString("name");
			}
		}else if("integration-key-reassign".equals(notifyType)){
			argsArr[0] = senderName;
		}else if(ServiceDeskUtil.IS_TIMESHEET_ENABLED && ("timesheet-submit".equals(notifyType) || "timesheet-recall".equals(notifyType) || "timesheet-approve".equals(notifyType) || "timesheet-reject".equals(notifyType))){
			argsArr[0] = senderName;
		}else if("throttle-exceed".equals(notifyType)){
			argsArr[0] = senderName;
		}
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// Types starting with "zia" use the key with no arguments. A throttle-exceed with sender
		// "-" uses a fixed key. All others use the key with argsArr.
		if(!notifyType.startsWith("zia") && !("throttle-exceed".equals(notifyType) && "-".equals(senderName))){
			data.put("display_message",bnd.getString(notificationMsg,argsArr));
		} else if(notifyType.startsWith("zia")){
			data.put("display_message",bnd.getString(notificationMsg));
		} else{
			data.put("display_message",bnd.getString("sdp.admin.enable.throttle.exceeds.push.notification.nonlogin"));
		}		
		return data;
	}

	/**
	 * Stores one DynamicNotifications row and one UserNotifications row per eligible technician in
	 * a single add. It then pushes and caches only the unread recipient rows. Technician ids are
	 * Longs, and loggedin_techs holds their string forms. Errors are printed, not thrown.
	 */
	public static void addDynamicNotifEntries(ArrayList technicians, ArrayList loggedin_techs, EntityBeanObject entityObj, Long ownerId, String type, String module) throws Exception {
		try{
			
			DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
			Long createdTime = System.currentTimeMillis();
			Long moduleId = entityObj.getLong("id");
			//create the notification entry
			Row notifyRow = new Row("DynamicNotifications");
			notifyRow.set("MODULEID", moduleId);
			notifyRow.set("MODULE", module);
			notifyRow.set("NOTIFY_TIME", createdTime);
			notifyRow.set("NOTIFY_TYPE", type);
			notifyRow.set("OWNERID", ownerId);
			notifDO.addRow(notifyRow);
			
			//create the user notification entries 
			
			type = entityObj.has("type") ? entityObj.getString("type") : type;
			List<Row> rowsToDelete = new ArrayList<Row>();
			int technicians_len = technicians.size();
			for(int i=0; i<technicians_len; i++) {
				Long technicianId = (Long) technicians.get(i);
				// The owner never gets a row of their own, and ownerId must not be null.
				if(!ownerId.equals(technicianId)) {	//no need to add notification for the owner
					// Non-broadcast modules reach every technician. A broadcast reaches everyone
					// only for all_technicians, and otherwise only logged-in technicians.
					if(!"BROADCAST".equals(module) || "all_technicians".equals(type) || loggedin_techs.contains(technicianId.toString())) {
						Row users_notifyRow = new Row("UserNotifications");
						// Links each recipient row to the new notification row inside the same
						// data object before the add.
						users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
						users_notifyRow.set("USERID", technicianId);
						Boolean isRead = false;
						// Logged-in technicians are stored as already read and queued for removal
						// from the result before the push.
						if(loggedin_techs.contains(technicianId.toString())) {
							isRead = true;	// already logged in technician
							rowsToDelete.add(users_notifyRow);
						}
						users_notifyRow.set("ISREAD", isRead);
						notifDO.addRow(users_notifyRow);
					}
				}
			}
			DataObject addedDO = ResourcesUtil.getInstance().add(notifDO);
			
			//remove the already read entries from the added data object just before push notification as these need not be cached
			Iterator deleteItr = rowsToDelete.iterator();
			while(deleteItr.hasNext()) {
				Row userRow = (Row) deleteItr.next();
				addedDO.deleteRow(userRow);
			}
			// A push happens only when unread recipient rows remain, and for broadcasts only when
			// the type is all_technicians.
			if(!addedDO.isEmpty() && addedDO.containsTable("UserNotifications") && (!("BROADCAST".equals(module)) || "all_technicians".equals(type))){
				NotificationActionInvoker.getInstance().pushNotification(addedDO);
				if(addedDO.containsTable("DynamicNotifications")) {
					NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the websocket payload for a broadcast or an announcement, with the creation time and
	 * the current user. An announcement is wrapped as {"announcement": ...}. On any exception the
	 * partly filled object is returned.
	 */
	public JSONObject getEntityJSONforWebsocket(EntityBeanObject entityObject, String module)throws Exception{
		JSONObject obj=new JSONObject();
		try{
			Long userid=ServiceDeskUtil.getInstance().getUserId();
			JSONObject timeObj=new JSONObject();
			timeObj.put("value", new Long(System.currentTimeMillis()));
			// The raw value and the display value come from two separate clock reads and can
			// differ by a few milliseconds.
			timeObj.put("display_value",ServiceDeskUtil.getTimeAsString(userid, new Long(System.currentTimeMillis()), "N/A"));
			obj.put("created_time", timeObj);
			JSONObject created_by=new JSONObject();
			created_by.put("id", userid);
			created_by.put("name", ServiceDeskUtil.getInstance().getUserName(userid));
			obj.put("user", created_by);
			// The portal id is resolved from the entity's id.
			Long portalId = MDHSettings.getInstance().getHelpdeskId(entityObject.getLong("id"));
			obj.put("portalId", portalId);

			if("BROADCAST".equals(module)){
				obj.put("message", entityObject.getString("message"));
				obj.put("broadcast_id",(entityObject.get("id")).toString());
			}
			else if("ANNOUNCEMENT".equals(module)){
				obj.put("title", entityObject.getString("title"));
				// The content is cleaned of HTML and trimmed to 400 characters.
				obj.put("content",StringUtil.getInstance().getUnHTMLTrimmedString(StringUtil.getInstance().getCleanHTML(entityObject.getString("content")),400));
				obj.put("id",(entityObject.get("id")).toString());
				JSONObject resultObj=new JSONObject();
				resultObj.put("announcement",obj);
				return resultObj;
			}
		}catch(Exception e){
			e.printStackTrace();
			return obj;
		}
		return obj;
	}
	
	/**
	 * Builds an unsaved DynamicNotifications row with the same columns addDynamicNotifEntries
	 * sets; nothing is stored here.
	 */
	public static Row getDynamicNotificationRow(Long moduleId, String module, Long notifyTime, String notifyType, Long ownerId) {
		Row notifyRow = new Row("DynamicNotifications");
		notifyRow.set("MODULEID", moduleId);
		notifyRow.set("MODULE", module);
		notifyRow.set("NOTIFY_TIME", notifyTime);
		notifyRow.set("NOTIFY_TYPE", notifyType);
		notifyRow.set("OWNERID", ownerId);
		return notifyRow;
	}
	
	/**
	 * Builds an unsaved UserNotifications row; the id is an Object so a not-yet-saved notification
	 * row's id can be passed.
	 */
	public static Row getUserNotificationRow(Object dynamicNotificationId, Long userId, boolean isRead) {
		Row users_notifyRow = new Row("UserNotifications");
		users_notifyRow.set("DYNAMICNOTIFICATIONID", dynamicNotificationId);
		users_notifyRow.set("USERID", userId);
		users_notifyRow.set("ISREAD", isRead);
		return users_notifyRow;
	}
	
	/**
	 * Finds the current user's approval id for the given purchase request at a pending level. It
	 * prefers the first pending entry, then the first other one, and returns null when nothing
	 * matches.
	 */
	public Long getApprovalIdForUser(Long requestId) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"), requestId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), this.getPOApprovalStatusID("Pending Approval"), QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), this.getPOApprovalStatusID("Pending Approval"), QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        Join approvalLevelJoin = new Join("ApprovalDetails", "ApprovalLevel", new String[] { "approval_level_id" }, new String[] { "id" }, Join.INNER_JOIN);
        Join prApprovalLevelJoin = new Join("ApprovalLevel", "PR_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, Join.INNER_JOIN);
        sql.addJoin(approvalLevelJoin);
        sql.addJoin(prApprovalLevelJoin);
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.setCriteria(crit);
        DataObject dataObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
        Long approvalId = null;
        ArrayList<Long> pendingApprovalIds = new ArrayList<Long>();
        ArrayList<Long> completedApprovalIds = new ArrayList<Long>();
        // Each row is split into pending and other by comparing its STATUSID with the "Pending
        // Approval" id.
        Long pendingApprovalStatusId = getPOApprovalStatusID("Pending Approval");
        for (Iterator<Row> iter = dataObj.getRows("ApprovalDetails"); iter.hasNext();)
        {
            Row row = iter.next();
            Long approvalStatusId = (Long)row.get("STATUSID");
            approvalId = (Long)row.get("APPROVALID");
            if (pendingApprovalStatusId.equals(approvalStatusId))
            {
                pendingApprovalIds.add(approvalId);
            }
            else
            {
                completedApprovalIds.add(approvalId);
            }
        }
        // With pending ids [11, 12] the result is 11. With none pending and others [20] it is 20.
        if (pendingApprovalIds.isEmpty())
        {
            if (!completedApprovalIds.isEmpty())
            {
                approvalId = completedApprovalIds.get(0);
            }
        }
        else
        {
            approvalId = pendingApprovalIds.get(0);
        }
        return approvalId;
    }
  
    /**
     * Returns null for a null name. The name must exist in ApprovalStatusDefinition, since the row
     * is read without a null check.
     */
    public Long getPOApprovalStatusID(String statusName) throws Exception
    {
        if (statusName == null)
        {
            return null;
        }
        SelectQueryImpl approvalStatusSql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
        approvalStatusSql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
        // The whole definition table is loaded and filtered in memory on STATUSNAME.
        DataObject dObj = DataAccessUtil.getInstance().get(approvalStatusSql);
        Criteria cri = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL);
        Row row = dObj.getRow("ApprovalStatusDefinition", cri);
        return (Long)row.get("STATUSID");
    }



	/**
	 * Marks as read the current user's unread notifications for one module id and module,
	 * excluding ones the user raised. It returns how many rows were marked, or 0 after a caught
	 * exception.
	 */
	public int markAllModeuleIdRead(Long moduleId, String module) {
		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			SelectQueryImpl sqlImpl = getNotificationSelectQuery();
			Criteria userCrit = new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, QueryConstants.EQUAL);
			Criteria ownerCrit = new Criteria(Column.getColumn("DynamicNotifications", "OWNERID"), null, QueryConstants.EQUAL);
			ownerCrit = ownerCrit.or(new Criteria(Column.getColumn("DynamicNotifications", "OWNERID"), userId, QueryConstants.NOT_EQUAL));
			Criteria moduleCrit = new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), module, QueryConstants.EQUAL,false);
			// For the request module, approval-related types are left unread.
			if("request".equals(module)){
				Criteria notifyTypeCrit = new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TYPE"), new String[] { "req-rejected", "req-approved", "req-approval"}, QueryConstants.NOT_IN);
				moduleCrit=moduleCrit.and(notifyTypeCrit);
			}
			Criteria moduleIdCrit = new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), moduleId, QueryConstants.EQUAL);
			Criteria unreadCrit = new Criteria(Column.getColumn("UserNotifications", "ISREAD"), Boolean.valueOf(false), QueryConstants.EQUAL);
			// The owner, module id, module and unread tests are combined with the user test, so
			// only this user's unread rows are fetched.
			userCrit = userCrit.and(ownerCrit).and(moduleIdCrit).and(moduleCrit).and(unreadCrit);
			sqlImpl.setCriteria(userCrit);
			DataObject notifDO = DataAccessUtil.getInstance().get(sqlImpl);
			int unread_marked_count = 0;
			HashMap notifUserMap = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
			JSONObject notifJSON = notifUserMap == null ? null : (JSONObject) notifUserMap.get(userId);
			// Each matched row is set read, and all are written in a single update.
			if (notifDO.containsTable("UserNotifications")) {
				for (Iterator<Row> it = notifDO.getRows("UserNotifications"); it.hasNext();) {
					Row row = it.next();
					row.set("ISREAD", Boolean.valueOf(true));
					notifDO.updateRow(row);
					unread_marked_count++;
				}
				ResourcesUtil.getInstance().update(notifDO);
			}
			// A count that is not cached is read afresh when it is asked for.
			if (notifJSON != null) {
			// For example, a cached 4 with 6 rows marked gives -2, which is stored and sent as 0.
			int new_count = notifJSON.getInt("notifCount") - unread_marked_count;
			notifJSON.put("notifCount", new_count > -1 ? new_count : 0);
			notifUserMap.put(userId, notifJSON);
			CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap, null);
			Message notifCountMessage = new Message(Integer.toString(Math.max(new_count, 0)), Long.valueOf(0L).longValue(), "dynNotif", "DynamicNotifications", "notifCount", userId.toString());
			NotificationServlet.sendUserMessage(userId.toString(), notifCountMessage);
			}
			// The count of rows marked is returned even when no cached count existed to adjust.
			return unread_marked_count;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
}
