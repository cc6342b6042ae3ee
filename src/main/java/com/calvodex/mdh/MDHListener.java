/*
 * Holds lifecycle hooks for creating, updating and deleting a helpdesk instance, each keyed by
 * helpdeskID. Creation copies default assets and secure attachment config and loads the bot
 * through a bridge class found by name. It then processes relationship config, the approval
 * reminder and default outgoing mail settings, and on failure removes the SSP folder and theme.
 * Update hooks, and the pre and exception hooks for delete, only log. Deletion removes the SSP
 * folder, then per-helpdesk files, schedules, ZR configuration and trust store files, and, when
 * isMDHSetup is false, shared attachment, media, ESM mail and trust store data too.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHListener {
	
	private static Logger out = Logger.getLogger(MDHListener.class.getName());
	
	protected void preInvokeForInstanceCreate(Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's preInvokeForInstanceCreate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
	}
	
	protected void postInvokeForInstanceCreate(Long helpdeskID, Long ownedBy) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's postInvokeForInstanceCreate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
		out.log(Level.INFO, "ownedBy ::: "+ownedBy);
		// Copies the default thumbnails, data files and theme into this helpdesk before the bot is
		// loaded below.
		MDHUtil.getInstance().copyDefaultTemplateThumbnailsZC(helpdeskID);
		MDHUtil.getInstance().copyZiaDataFiles(helpdeskID);
		MDHUtil.getInstance().copyDefaultTheme(helpdeskID);
		MDHUtil.getInstance().addSecureAttachmentConfigEnries();
		// The bridge implementation is loaded by class name at runtime and cast to
		// AeSdpBridgeInterface; a missing class or failed cast propagates as an Exception from
		// this hook.
		AeSdpBridgeInterface aebridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
		aebridge.loadZiaBot(helpdeskID);
	}
	
	protected void afterInstanceCreate(Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's afterInstanceCreate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
		// The after-create steps run in this fixed order, and the first one that throws stops the
		// rest.
		AQBManager.getInstance().processRelationshipConfig();
		MDHUtil.getInstance().updateApprovalRemainder(helpdeskID);
		MailUtilities.getInstance().migrateDefaultOutgoingSettings();
	}
	
	protected void handleExceptionForInstanceCreate(Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's handleExceptionForInstanceCreate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
		// Reverses the folder and theme set up during creation; the same SSP folder deletion also
		// runs in postInvokeForInstanceDelete.
		MDHUtil.getInstance().deleteSSPFolder(helpdeskID);
		MDHUtil.getInstance().deleteDefaultTheme(helpdeskID);
	}
	
	protected void preInvokeForInstanceUpdate(Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's preInvokeForInstanceUpdate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
	}
	
	protected void postInvokeForInstanceUpdate(Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's postInvokeForInstanceUpdate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
	}
	
	protected void afterInstanceUpdate(Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's afterInstanceUpdate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
	}
	
	protected void handleExceptionForInstanceUpdate(Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's handleExceptionForInstanceUpdate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
	}
	
	protected void preInvokeForInstanceDelete(Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's preInvokeForInstanceDelete method invoked...");
		out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
	}
	
	protected void postInvokeForInstanceDelete(Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's postInvokeForInstanceDelete method invoked...");
		out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
		MDHUtil.getInstance().deleteSSPFolder(helpdeskID);
	}
	
	/**
	 * zrConfig must hold a String under "ZRDatabaseName"; a null map fails on the get before the
	 * configuration is removed, after the file and schedule deletions above have already run.
	 */
	protected void afterInstanceDelete(Long helpdeskID, HashMap<?, ?> zrConfig) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's afterInstanceDelete method invoked...");
		out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
		out.log(Level.INFO, "zrConfig ::: "+zrConfig);
		MDHUtil.getInstance().deleteDefaultTheme(helpdeskID);
		MDHUtil.getInstance().deleteCustomFiles(helpdeskID);
		MDHUtil.getInstance().deleteTranslationFiles(helpdeskID);
		MDHUtil.getInstance().deleteZiaCustomizedData(helpdeskID);
		MDHUtil.getInstance().deleteZiaBotJSON(helpdeskID);
		MDHUtil.getInstance().deleteMailFetchingSchedule(helpdeskID);

		ZRConfigurator.getInstance().removeConfiguration((String) zrConfig.get("ZRDatabaseName"), zrConfig, helpdeskID, true);

		// Each helpdesk has its own trust store folder named by its ID under
		// CUSTOM_TRUSTSTORE_PATH.
		MDHUtil.getInstance().deleteAssociatedFiles(new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH+File.separator+helpdeskID));		
		// Runs only when isMDHSetup is false. It clears this helpdesk's attachment and media
		// folders, the ESM outgoing settings, trust store rows selected by a null HELPDESKID, and
		// the shared esm_directory trust store folder.
		if(!MDHSettings.getInstance().isMDHSetup()) {
			MDHUtil.getInstance().deleteAssociatedFiles(new File(ServiceDeskUtil.getInstance().getAttachmentPath()+File.separator+"fileAttachments"+File.separator+helpdeskID));
			MDHUtil.getInstance().deleteAssociatedFiles(new File(ServiceDeskUtil.getInstance().getAttachmentPath()+File.separator+"mediaFiles"+File.separator+helpdeskID));
			MailUtilities.getInstance().deleteESMOutgoingSettings();
			
			// Current and history trust store rows are deleted through the same notifying
			// persistence, with identical criteria on HELPDESKID.
			SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("CustomTrustStore", "HELPDESKID"), null, QueryConstants.EQUAL));
			SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("CustomTrustStoreHistory", "HELPDESKID"), null, QueryConstants.EQUAL));
			MDHUtil.getInstance().deleteAssociatedFiles(new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH+File.separator+"esm_directory"));
		}
	}
	
	protected void handleExceptionForInstanceDelete(Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's handleExceptionForInstanceDelete method invoked...");
		out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
	}
}
