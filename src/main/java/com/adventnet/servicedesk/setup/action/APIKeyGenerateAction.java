/*
 * Handles a servlet request that creates or replaces an API key for a login, stores it in
 * TechnicianKeyDefinition and answers with a small XML body. execute resolves the login from
 * request parameters, checks that the caller may act on that login, generates the key, and then
 * either updates the existing key row or adds a new one. After a successful answer, it writes a
 * UserDeptHistory header row and a UserDeptHistoryDetails row for the user. setTechnicianKeyInfo
 * does the same store-or-update from a JSON object. The remaining helpers look up logins,
 * departments and sites through DataAccessUtil and the user cache.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class APIKeyGenerateAction extends Action{
	
    private static Logger logger = Logger.getLogger(APIKeyGenerateAction.class.getName());
    /**
     * Only the "generateAPIAjaxResponse" module writes the response itself and returns null, so
     * Struts does no forward. Any other module value, including none, goes to the "successPage"
     * forward.
     */
    public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception{
        String module = req.getParameter("module");
	   logger.log(Level.FINE,"APIKeyGenerate action is invoked, requested module is "+module);
	   String techAPIKey=null;
	   if("generateAPIKeyFromPersonalize".equals(module)){
	   		try
	   		{
				String loginName = req.getParameter("loginName");
				String domainName = req.getParameter("domainName");
				String loginid = req.getParameter("loginid");
				Long loginID = null;
				Long namedLoginID = null;
				// With an explicit loginid, namedLoginID is looked up separately from loginName
				// and domainName. The privilege check below needs both ids to be equal, so a
				// loginid of 5 sent with a name that resolves to 7 is refused. Without loginid,
				// the two ids are the same value by construction.
				if(loginid!=null){
					loginID = Long.parseLong(loginid);
					namedLoginID = getLoginIDForLoginName(loginName, domainName);
				}else{
					loginID = getLoginIDForLoginName(loginName, domainName);
					namedLoginID = loginID;
				}
				logger.log(Level.FINE,"call to TechnicianKeyUtil for generate TechAPIKey ,call from url is "+module);
				Long userID = ServiceDeskUtil.getInstance().getUserIdForLogin(loginID);
				// Starts as false, so a user with no SDUser table in the cached data object can
				// never generate a key.
				Boolean canGenerateAuthtoken = false;
				DataObject dobj = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
				if(dobj!=null && dobj.containsTable("SDUser")){
						canGenerateAuthtoken = (Boolean) dobj.getFirstValue("SDUser", "CAN_GENERATE_AUTHTOKEN");
				}
				// Three conditions must all hold. The ids must agree. The caller must be the same
				// login, or must hold the ModifyRequester role under an SCP license. The user's
				// CAN_GENERATE_AUTHTOKEN flag must be set.
				if(namedLoginID != null && namedLoginID.equals(loginID) && ( ServiceDeskUtil.getInstance().getLoginId().equals(loginID) || (ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequester"))) &&  canGenerateAuthtoken)
				{
				techAPIKey = TechnicianKeyUtil.getInstance().generateTechAPIKey(loginName, domainName);
				// A null or empty key skips storage. The XML answer and the history entry below
				// are still written.
				if ( !(techAPIKey==null) && !(techAPIKey.equals("")))
				{
					 //Entry is inserted in TechnicianKeyDefinition Table if a new techAPIKey is generated or else updated
					 String apiExpiryTime = req.getParameter("expirytime");
					 DataObject techKeyDO=TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);
					 // An existing key row is updated in place with the encrypted key, status
					 // "active" and the validity. Otherwise a new row is added from the plain key
					 // and the raw expiry string.
					 if (techKeyDO!=null && !techKeyDO.isEmpty())
					 {
							 Hashtable updateHash=new Hashtable();
							 updateHash.put("TECHNICIANKEY", TechnicianKeyUtil.getInstance().getEncryptedTechKey(techAPIKey));
							 updateHash.put("STATUS","active");
							 // An empty or absent expirytime stores validity -1. A value such as
							 // "86400000" becomes Long 86400000. A non-numeric value throws
							 // NumberFormatException, which the catch turns into a 400 answer.
							 if (apiExpiryTime!=null && !apiExpiryTime.equals(""))
							     updateHash.put("VALIDITY",new Long(apiExpiryTime));
							 else
							 	updateHash.put("VALIDITY",new Long("-1"));
							 TechnicianKeyUtil.getInstance().updateTechnicianKeyInfo(updateHash,techKeyDO);
							 logger.log(Level.INFO," Technician API Key is updated for the loginid: "+loginID );
					 }else{
							 TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(techAPIKey,apiExpiryTime,loginID);
							 logger.log(Level.INFO," Technician API Key is added for the loginid: "+loginID );
					 }
				}
				// The writer is closed inside this call, so the history step after it must not
				// write to the response.
				generateAPIAjaxResponse(techAPIKey,"200",res);
				ArrayList arrayList = new ArrayList<String>(Arrays.asList("sdp.history.manual"));
				// Operation 1 and the "sdp.history.manual" edit mode are recorded. The raw
				// expirytime parameter is passed again so the history entry can show the expiry
				// date.
				handleHistoryForAuthtokenGeneration(userID,"TechnicianKeyDefinition",1,System.currentTimeMillis(),arrayList,null,req.getParameter("expirytime"));
	   		}else{
						// A refused request gets HTTP 400 and a STATUS element of "201" with the
						// localized no-privilege text.
						res.setStatus(400);
						generateAPIAjaxResponse(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.noprivilege"),"201",res);
	   		}
                }
   		catch(Exception e)
   		  {
   		  	 // Any failure during lookup, generation or storage ends here with HTTP 400 and a
   		  	 // localized error message.
   		  	 res.setStatus(400); 	 
   		  	 logger.log(Level.INFO,"Error when generating Technician API KEY for login name " + req.getParameter("loginName"), e);
						generateAPIAjaxResponse(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.tech.sdpapi.key.keygenerateerr"),"201",res);
   		  }		  
   		return null;
	   }
	   return map.findForward("successPage");
    }
   
    /**
     * Store security key  in db
     * @param jObj
     * @throws Exception
     */
    public void setTechnicianKeyInfo(JSONObject jObj) throws Exception {
      try {
			// Reads "apikey", "validity" and "user_id". getLong throws when validity or user_id is
			// missing, and the outer catch rethrows that.
			String techAPIKey=jObj.optString("apikey");
			if (techAPIKey!=null && !techAPIKey.equals("") && techAPIKey!=JSONObject.NULL){
				 Long apiExpiryTime=jObj.getLong("validity");
				 // Yields null when no AaaLogin row has this user id. That null is then passed on
				 // to the key lookup.
				 Long loginID=getLoginIDForUserID(jObj.getLong("user_id"));//Getting the techLoginID
				 //Entry is inserted in TechnicianKeyDefinition Table if a new techAPIKey is generated or else updated
				 DataObject techKeyDO=TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);
				 if (techKeyDO!=null && !techKeyDO.isEmpty())
				 {
						 Hashtable updateHash=new Hashtable();
						 updateHash.put("TECHNICIANKEY", TechnicianKeyUtil.getInstance().getEncryptedTechKey(techAPIKey));
						 updateHash.put("STATUS","active");
						 if (apiExpiryTime!=null && !apiExpiryTime.equals(""))
						     updateHash.put("VALIDITY",apiExpiryTime);
						 else
						 	updateHash.put("VALIDITY",new Long("-1"));
						 logger.log(Level.FINE,"Key already present for technician. Updating" );
						 // The update path stores the encrypted key. The add path below hands the
						 // plain key and the validity as a string to addTechnicianKeyInfo.
						 TechnicianKeyUtil.getInstance().updateTechnicianKeyInfo(updateHash,techKeyDO);
				 }
				 else
				 {
						  logger.log(Level.FINE,"Key not present for technician. Adding" );
						  TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(techAPIKey,apiExpiryTime.toString(),loginID);
				 }
			  }
      }
      catch(Exception e)
      {
         logger.log(Level.SEVERE,"Exception during technician add / update key in DB - Tech login id "+e.getMessage());
         // The exception is rethrown after logging so the caller sees the store failure.
         throw e;
      }
   }
    
    /**
     * Get login id from user ID
     * @param userId
     * @return Long
     */
    private Long getLoginIDForUserID(Long userId) throws Exception{
    	// Returns LOGIN_ID from the first AaaLogin row for the user id, or null when no row
    	// matches.
    	Long loginId=null;
     	SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        sql.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj != null && dObj.containsTable("AaaLogin")){
                Row row = dObj.getFirstRow("AaaLogin");
				loginId=(Long) row.get("LOGIN_ID");
                
        }
    	return loginId;
    }
    
    
    /**
     * Writes a fixed <result><STATUS/><MESSAGE/></result> body as UTF-8 XML. It must be the last
     * write, because the writer is closed at the end.
     */
    private void generateAPIAjaxResponse(String message, String status, HttpServletResponse response) throws Exception{
    	response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		PrintWriter pout = response.getWriter();
		pout.print("<result>");
		pout.print("<STATUS>"+status+"</STATUS>");
		pout.print("<MESSAGE>"+message+"</MESSAGE>");
		pout.print("</result>");
		pout.close();
    }
    
    /**
     * Does nothing when pout is null. Otherwise it sets status 500 and prints the text on the
     * given writer without closing it.
     */
    private void setErrorMessage(HttpServletResponse res, PrintWriter pout, String errorMsg) throws Exception{
        if(pout == null) return;
        res.setStatus(500);
        pout.print(errorMsg); 
    }
    
    public Long getLoginIDForLoginName(String loginName, String domainName) throws Exception{
    	Long toReturnID = null;
    	// A null domain, or the literal string "null" that request parameters can carry, is stored
    	// in AaaLogin terms as "-", so both forms find the same login.
    	if(domainName==null || "null".equals(domainName))
    	{
    		domainName = "-";
		}
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        Criteria cri = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
        // Matches both NAME and DOMAINNAME. The same login name in another domain is a different
        // row, and only the first matching row's LOGIN_ID is returned.
        cri = cri.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj != null && dObj.containsTable("AaaLogin")){
                Row row = dObj.getFirstRow("AaaLogin");
                toReturnID = (Long)row.get("LOGIN_ID");
        }
        return toReturnID;
    }
    
    /**
     * Reads DEPTID from the first UserDepartment row of the cached user data object, or returns
     * null when that table is absent.
     */
    public Long getDeptIDForUser(Long userID) throws Exception{
    	Long toReturn = null;
    	DataObject dObj = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
    	if(dObj!=null && dObj.containsTable("UserDepartment")){
    		Row row = dObj.getFirstRow("UserDepartment");
    		toReturn = (Long)row.get("DEPTID");
    	}
    	return toReturn;
    }

    /**
     * Left-joins DepartmentDefinition, SiteDefinition and SDOrganization with no criteria, so
     * every call fetches all rows anew. Nothing is kept between calls.
     */
    public DataObject getDepartmentSiteCache() throws Exception{
    	List tableNames = new ArrayList();
        tableNames.add("DepartmentDefinition");
        tableNames.add("SiteDefinition");
        tableNames.add("SDOrganization");
        boolean[] isLeftJoins = new boolean[tableNames.size()];
        Arrays.fill(isLeftJoins, true);
        SelectQuery sql = QueryConstructor.get(tableNames, isLeftJoins, null);
        return DataAccessUtil.getInstance().get(sql);
    }
    
    public Long getSiteIDForDepartment(Long deptID) throws Exception{
    	Long toReturn = null;
    	DataObject dObj = getDepartmentSiteCache();
    	if(dObj!=null && dObj.containsTable("DepartmentDefinition")){
    		// Filters the fetched rows by DEPTID. It returns null when the department is missing
    		// or has no SITEID.
    		Row row = dObj.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptID, QueryConstants.EQUAL));
    		if(row!=null && row.get("SITEID")!=null){
    			toReturn = (Long)row.get("SITEID");
    		}
    	}
    	return toReturn;
    }
    
    /**
     * Updates history table for auth token
     * @param userID
     * @param tableName
     * @param operation
     * @param operationTime
     * @param array
     * @param ciHistoryId
     * @param expiryTime
     * @throws Exception
     */
    
   private void handleHistoryForAuthtokenGeneration(Long userID, String tableName,int operation, Long operationTime,ArrayList array, Object ciHistoryId,String expiryTime) throws Exception{
   		
   		String attribute = "Authtoken generated";
   		String newValue = "-";
   		String oldValue = "-";
   		// Build the UserDeptHistory entry for this change
   		DataObject ciHistoryDO = constructDOForUserDeptHistory(userID, null, (String)array.get(0), operationTime);
   		String additionalInfo = "";
   		// Keeps only the text before the first comma of the formatted expiry date. Null, empty or
   		// "-1" shows the never-expires message instead, matching the -1 validity stored for no
   		// expiry.
   		if(expiryTime !=null && !expiryTime.equals("") && !expiryTime.equals("-1")){
   			additionalInfo = ServiceDeskUtil.getInstance().convertLongToDate(Long.parseLong(expiryTime)).split(",")[0];
   		}else{
   			additionalInfo = SDResourceBundle.getI18nMsg("sdp.common.register.neverexpires");
   		} 
   		DataObject addDO = ResourcesUtil.getInstance().constructDataObject();
		// The id is read from the header row built above, so the detail row points at the same
		// history entry. The Integer 0 fallback applies only to a null or empty data object.
		ciHistoryId = getUserDeptHistoryId(ciHistoryDO);
		Row historyRow = null;
		if(ciHistoryDO!=null && ciHistoryDO.containsTable("UserDeptHistory")){
			historyRow = constructRowForCIHistory(ciHistoryId,tableName,attribute,"-",newValue,oldValue,"-",operation,additionalInfo,"UserDeptHistoryDetails");
		}
		addDO.addRow(historyRow);
		// Merging the item into DO, from which rows need to be added into db
		if(!(ciHistoryDO==null || ciHistoryDO.isEmpty()) && !addDO.isEmpty()){
			ciHistoryDO.merge(addDO);
			ResourcesUtil.getInstance().add(ciHistoryDO);
		}
   }
    
    /**
     * The column argument fills ADDITIONALINFO. The caller passes the expiry text there.
     */
    private Row constructRowForCIHistory(Object ciHistoryId, String tableName, String attribute, String convertType, String newValue, String oldValue, String primaryKey, int operation, String column, String historyTableName) throws Exception{
	    Row ciHistory = new Row(historyTableName);
		ciHistory.set("HISTORYID", ciHistoryId);
		ciHistory.set("TABLENAME", tableName);
		ciHistory.set("ATTRIBUTE", attribute);
		ciHistory.set("CONVERSIONTYPE", convertType);
		ciHistory.set("NEWVALUE", newValue);
		ciHistory.set("OLDVALUE", oldValue);
		ciHistory.set("PRIMARYKEY", primaryKey);
		ciHistory.set("OPERATION",Integer.valueOf(operation));
		ciHistory.set("ADDITIONALINFO",column);
		return ciHistory;
	}
	
   private DataObject constructDOForUserDeptHistory(Long userID, Long deptID, String editMode, Long operationTime) throws Exception{
	 	DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
	 	// A null operation time falls back to the current time.
	 	operationTime = operationTime==null ? new Long(System.currentTimeMillis()) : operationTime;
		Long updatedBy = ServiceDeskUtil.getInstance().getUserId();
		// When no current user id is available, UPDATEDBY is recorded as 1.
		if(updatedBy==null)
			updatedBy = new Long(1);
		Row hisRow = new Row("UserDeptHistory");
		hisRow.set("USERID", userID);
		hisRow.set("DEPTID", deptID);
		hisRow.set("EDITMODE", editMode);
		hisRow.set("OPERATIONTIME", operationTime);
		hisRow.set("UPDATEDBY", updatedBy);
		dObj.addRow(hisRow);
		return dObj;
	}
	
	/**
	 * Returns the HISTORYID of the first UserDeptHistory row. It returns Integer 0 when the data
	 * object is null or empty.
	 */
	private Object getUserDeptHistoryId(DataObject dObj) throws Exception{
		Object toReturn=new Integer(0);
		if(!(dObj == null || dObj.isEmpty())){
			Row row = dObj.getFirstRow("UserDeptHistory");
			toReturn = row.get("HISTORYID");
		}
		return toReturn;
	} 
}
