/*
 * Provides per-helpdesk setup and teardown helpers. They copy default SSP thumbnails, themes and
 * ZIA datasets into helpdesk-suffixed paths under the server home, delete those files again,
 * schedule approval reminders, and add secure-attachment config rows. One lazily created instance
 * holds the server home path, and every path built here starts from it. Many file steps catch
 * exceptions and print them, so those failures are not passed to the caller.
 * updateApprovalRemainder switches the MDHThreadLocal helpdesk for its duration and then restores
 * it, while addSecureAttachmentConfigEnries uses whichever helpdesk the thread local already
 * holds, so the caller must set it first.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.AEApprovalReminderUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class MDHUtil {

	private static Logger out = Logger.getLogger(MDHUtil.class.getName());
	/**
	 * Stays null until the first getInstance call creates the one instance.
	 */
	private static MDHUtil util = null;
	
	/**
	 * Read once when the instance is built, so later changes to the system property are not seen
	 * by any path built here.
	 */
	private String serverHome = System.getProperty("server.dir"),
					separator = File.separator;
	
	private MDHUtil() { }
	
	public static MDHUtil getInstance(){
		if(util == null){
			util = new MDHUtil();
		}
		return util;
	}
	
	/**
	 * Maps each SDAdmin's AaaLogin USER_ID to its AaaAccount ACCOUNT_ID for the given helpdesk.
	 * The joins link user to login, login to account, and account to authorized role. AaaRole is
	 * joined only so that its NAME can be filtered.
	 */
	public Map<Long,Long> getSDAdminList(Long helpdeskID) throws Exception{
		Map<Long,Long> sdAdminDetails = new HashMap<Long, Long>();
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		sql.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));	
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole", "HELPDESKID"));
		
		sql.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"},Join.INNER_JOIN));
		sql.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"},Join.INNER_JOIN));
		sql.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"},Join.INNER_JOIN));
		sql.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"},Join.LEFT_JOIN));		
		
		Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL,false));
		
		
		sql.setCriteria(criteria);
		
		DataObject rolesDO = MDHSettings.getInstance().getAllHelpdeskData(sql);
		
		// An empty result has no SDAuthorizedRole table, and the method then returns an empty map.
		if(rolesDO.containsTable("SDAuthorizedRole")){
			Row rowObj = null;
			Criteria cri = null;
			Long accountID = null;
			Long loginID = null;
			
			// Walks the account rows and looks up each one's login row in the same DataObject to
			// reach USER_ID. If two accounts share a USER_ID, the later one overwrites the earlier
			// in the map.
			Iterator<?> iter = rolesDO.getRows("AaaAccount");
			while(iter.hasNext()){
				rowObj = (Row) iter.next();

				accountID = (Long) rowObj.get("ACCOUNT_ID");
				loginID = (Long) rowObj.get("LOGIN_ID");
				
				cri = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
				rowObj = rolesDO.getRow("AaaLogin", cri);
				
				// An account whose login row is not found is skipped.
				if(rowObj != null){
					sdAdminDetails.put((Long)rowObj.get("USER_ID"), accountID);
				}
			}			
		}		
		return sdAdminDetails;
	}
	
	/**
	 * Copies SSPTemplateImages into SSP_<id>/PreviewImages and keeps file dates. Any error is
	 * printed, not thrown.
	 */
	protected void copyDefaultTemplateThumbnailsZC(Long helpdeskID){
		out.log(Level.INFO,">>>>> copyDefaultTemplateThumbnailsZC method invoked...");
		try{
			String defaultImageDir = serverHome+separator+"custom"+separator+"widgets"+separator+"SSPTemplateImages";
			String destinationDir = serverHome+separator+"custom"+separator+"widgets"+separator+"SSP_"+helpdeskID+separator+"PreviewImages";
			File src= new File(defaultImageDir);
			File dest = new File(destinationDir);
			FileUtils.copyDirectory(src, dest, true);
		}catch(Exception ex){
			ex.printStackTrace();
			}
		}
	
	protected void updateApprovalRemainder(Long helpdeskID){
		out.log(Level.INFO,">>>>> updateApprovalRemainder method invoked...");
			// Saves the current helpdesk so the finally block can put it back. Meanwhile, the
			// config lookups resolve against helpdeskID.
			Long backgroundPortalId = MDHThreadLocal.getHelpdesk();
			try{
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				String isApprovalReminderEnabled = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ISENABLED", "APPROVAL_REMINDER");
				// If the config value is null, equals throws here and the catch skips both
				// reminders.
				if(isApprovalReminderEnabled.equals("true")){
					String ApprovalScheduleTimeInMins = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ScheduleTime", "APPROVAL_REMINDER");
					if(ApprovalScheduleTimeInMins==null){
						// An unset time defaults to 600 minutes, so scheduleDaily gets 600/60 = 10
						// hours and 600%60 = 0 minutes, which is 10:00.
						ApprovalScheduleTimeInMins="600";
					}
					// A non-numeric value throws NumberFormatException, and the clarification
					// reminder below is then not scheduled either.
					Integer remindTimeInMins = Integer.valueOf(ApprovalScheduleTimeInMins);
					
					// The helpdesk ID suffix keeps each helpdesk's schedule name distinct.
					AEApprovalReminderUtil.getInstance().scheduleDaily("ApprovalReminderSchedule_"+helpdeskID,remindTimeInMins/60,remindTimeInMins%60);
				}
				// Checked on its own, whatever the first reminder's setting is.
				String isApprovalClarifEnabled = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ISENABLED", "APPROVAL_CLARIFICATION_REMINDER");
				if(isApprovalClarifEnabled.equals("true")){
					String ApprovalClarificationScheduleTimeInMins = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ScheduleTime", "APPROVAL_CLARIFICATION_REMINDER");
					if(ApprovalClarificationScheduleTimeInMins==null){
						ApprovalClarificationScheduleTimeInMins="600";
					}
					Integer remindTimeInMins = Integer.valueOf(ApprovalClarificationScheduleTimeInMins);
					AEApprovalReminderUtil.getInstance().scheduleDaily("ApprovalClarificationReminderSchedule_"+helpdeskID,remindTimeInMins/60,remindTimeInMins%60);
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Runs even after a failure, so the thread does not keep helpdeskID.
				MDHThreadLocal.setHelpdeskId(backgroundPortalId);
			}
	}
	
	/**
	 * Removes customized-emailapproval-<id>.csv and customized-reopen-<id>.csv from ZIA/dataset.
	 * Missing files are skipped, and the result of delete is ignored.
	 */
	protected void deleteZiaCustomizedData(Long helpdeskID) throws Exception{
		ArrayList<String> ziaActions = new ArrayList<>();
		ziaActions.add("emailapproval");
		ziaActions.add("reopen");
		
		for(String subFileName:ziaActions) {
			String customFilePath = serverHome + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "customized-"+subFileName+"-"+helpdeskID + ".csv";
			File customFile = new File(customFilePath);
			if (customFile.exists()) {
				customFile.delete();
			}
		}
	}
	
	protected void deleteMailFetchingSchedule(Long helpdeskID) {
		try {
			// Looked up reflectively so this module doesn't depend on the setup package at compile time
			Class CalendarScheduler = Class.forName("com.adventnet.servicedesk.setup.util.CalendarScheduler");
			// Passing null as the target to invoke means deleteSchedule must be static. Any
			// reflective failure, such as a missing class, is printed below.
			Method deleteSchedule = CalendarScheduler.getMethod("deleteSchedule", String.class);
			deleteSchedule.invoke(null, "MailFetchingSchedule_"+helpdeskID);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Creates customized-reopen-<id>.csv, which is the same file deleteZiaCustomizedData later
	 * removes.
	 */
	protected void copyZiaDataFiles(Long helpdeskID) {
		try {
			String defaultFilePath = serverHome + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "default-reopen.csv";
			String customFilePath = serverHome + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "customized-reopen-"+helpdeskID + ".csv";
			FileUtils.copyFile(new File(defaultFilePath), new File(customFilePath));
		} catch (Exception e) {		
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the whole SSP_<id> tree, including the PreviewImages copied by
	 * copyDefaultTemplateThumbnailsZC.
	 */
	protected void deleteSSPFolder(Long helpdeskID){
		try{
			String folderPath = serverHome+separator+"custom"+separator+"widgets"+separator+"SSP_"+helpdeskID;
			FileUtils.deleteDirectory(new File(folderPath));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies user_styles_Blue.css to user_styles_<id>.css. Unlike most of the copy helpers, this
	 * one lets exceptions reach the caller.
	 */
	protected void copyDefaultTheme(Long helpdeskID) throws Exception{
		String custom_path = serverHome + separator + "custom" + separator + "style" + separator;
		String defaultTheme = custom_path + "user_styles_Blue.css";
		
		String portalTheme = custom_path + "user_styles_" + helpdeskID + ".css";
		
		FileUtils.copyFile(new File(defaultTheme), new File(portalTheme));
	}
	
	/**
	 * Reverses copyDefaultTheme. A missing file is only logged.
	 */
	protected void deleteDefaultTheme(Long helpdeskID){
		String filePath = serverHome + separator + "custom" + separator + "style" + separator + "user_styles_" + helpdeskID + ".css";
		File themePropFile = new File(filePath);
		if(themePropFile.exists()){
			themePropFile.delete();
		}else{
			out.log(Level.INFO, "Theme properties file doesn't exists ---> "+filePath);
		}
	}
	
	/**
	 * Deletes <name>_PORTALID_<id>.js under custom/scripts for each of the three names. Files that
	 * do not exist are skipped.
	 */
	protected void deleteCustomFiles(Long helpdeskID){
		ArrayList<String> mapFileName = new ArrayList<String>();
		mapFileName.add("ps_request_details");
		mapFileName.add("ps_request_listview");
		mapFileName.add("CustomScripts");
		
		for (String name : mapFileName) {
			File file = new File(serverHome + separator + "custom" + separator + "scripts" + separator +name+"_PORTALID_"+helpdeskID+ ".js");
			if(file.exists()){
				file.delete();
			}
		}		
	}

	protected void deleteTranslationFiles(Long helpdeskID){
		File propsDir = new File(serverHome + separator + "lib" + separator	+ "resources");
		if(propsDir.exists()){
			for(File file : propsDir.listFiles()){
				// Matching on the suffix keeps other helpdesks' files. For helpdesk 5,
				// "x_5.properties" matches, but "x_15.properties" does not, because the underscore
				// must sit just before the 5.
				if(file.getName().endsWith("_"+helpdeskID+".properties")){
					file.delete();
				}
			}
		}		
		File plainJsDir = new File(serverHome + separator + "webapps" + separator + "ROOT" + separator + "scripts" + separator+"i18n");
		if(plainJsDir.exists()){
			for(File file : plainJsDir.listFiles()){
				if(file.getName().endsWith("_"+helpdeskID+".js")){
					file.delete();
				}
			}
		}		
	}
	/**
	 * Reads the stored flag. Boolean.valueOf yields true only for "true", in any letter case. If
	 * no row exists yet, it inserts one with value "true" and returns true, so the first call also
	 * seeds the setting.
	 */
	private boolean isAllowedToCreatePasswordProtectedAttachment() throws Exception {
		DataObject dObject = DataAccessUtil.getInstance().get("AttachmentConfig", new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"),"IS_ALLOWED_TO_CREATE_PASSWORD_PROTECTED_ATTACHMENT", QueryConstants.EQUAL));
		if(dObject.containsTable("AttachmentConfig")){
			return Boolean.valueOf(dObject.getFirstRow("AttachmentConfig").getString("PARAMVALUE"));
		}
		dObject = ResourcesUtil.getInstance().constructDataObject();
		Row rowObj = new Row("AttachmentConfig");
		rowObj.set("PARAMETER", "IS_ALLOWED_TO_CREATE_PASSWORD_PROTECTED_ATTACHMENT");
		rowObj.set("PARAMVALUE", "true");
		rowObj.set("DESCRIPTION", "This boolean value is used to newly create helpdesk is password proctected or not.");
		dObject.addRow(rowObj);
		ResourcesUtil.getInstance().add(dObject);
		return true;
	}
	/**
	 * Builds all rows in one DataObject and persists them with a single add call. A protected
	 * helpdesk gets an AttachmentAuthConfig row plus a config row that points to it, and an
	 * unprotected one gets only a config row with no authentication ID.
	 */
	protected void addSecureAttachmentConfigEnries() throws Exception {
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		if(isAllowedToCreatePasswordProtectedAttachment()){
			Row rowObj = new Row("AttachmentAuthConfig");
			// A UUID has 32 hex digits without its dashes, and the first 20 of them become the
			// key.
			rowObj.set("AUTHENTICATIONKEY",UUID.randomUUID().toString().replaceAll("-","").substring(0, 20));
			dObject.addRow(rowObj);
			// The config row refers to the auth row through this ID, which is read from the new
			// row object.
			Object authID=rowObj.get("ID");
			rowObj = new Row("ESMSecureAttachmentConfig");
			rowObj.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			rowObj.set("ISPASSWORDPROTECTED", Boolean.TRUE);
			rowObj.set("AUTHENTICATIONID", authID);
			dObject.addRow(rowObj);
		}else{
			Row rowObj = new Row("ESMSecureAttachmentConfig");
			rowObj.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			rowObj.set("ISPASSWORDPROTECTED", Boolean.FALSE);
			dObject.addRow(rowObj);
		}
		ResourcesUtil.getInstance().add(dObject);
	}
	
	/**
	 * The same "Exception" message is logged both when the file is absent and when delete fails.
	 */
	protected void deleteZiaBotJSON(Long helpdeskId) {
		String filePath = serverHome + File.separator + "ZIA" + File.separator + "bot" + File.separator + "sdpbot_"
				+ helpdeskId + ".json";
		File file = new File(filePath);
		if (file.exists() && file.delete()) {
			out.log(Level.INFO, "Deleted the portal specific sdpbot JSON file");
		} else {
			out.log(Level.INFO, "Exception while deleting the portal specific sdpbot JSON file");
		}
	}

	/**
	 * Deletes depth-first, removing children before their directory, because File.delete fails on
	 * a non-empty directory. A missing path or a plain file does nothing. Entries that cannot be
	 * deleted are logged, and the walk goes on.
	 */
	protected void deleteAssociatedFiles(File filePath) throws Exception{
		if(filePath.exists() && filePath.isDirectory()){
			File[] fileList = filePath.listFiles();
			for(File file:fileList){
				if(file.isDirectory()){
					deleteAssociatedFiles(file);
				}else{
					if(!file.delete()){
						out.log(Level.INFO,"MDHFactory ::: deleteAssociatedFiles ::: File : "+file.getAbsolutePath()+" ---> unable to delete.");
					}
				}
			}
			if(!filePath.delete()){
				out.log(Level.INFO,"MDHFactory ::: deleteAssociatedFiles ::: File : "+filePath.getAbsolutePath()+" ---> unable to delete.");
			}
		}
	}

}
