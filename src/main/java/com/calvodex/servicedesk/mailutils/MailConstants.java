/*
 * Central holder of shared mail-handling identifiers: string names for settings, modules, API
 * handles and notification types; integer codes for thresholds, mail-move outcomes and
 * schedule-stop reasons; and two enums. MailProperty lists twenty-two message attributes.
 * PropertyType splits them into a basic group of fourteen and an other group of eight, each built
 * once when the enum is initialised. PropertyType.contains tells whether a given attribute belongs
 * to a group.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.ArrayList;
import java.util.Arrays;

public class MailConstants {
    
	/**
	 * Every static final String here is a compile-time constant, so the compiler copies its value
	 * into each class that references it. Changing a literal only takes effect in classes
	 * recompiled against the new value.
	 */
	public static final String MAILFETCHINGSCHEDULE ="MailFetchingSchedule";
	public static final String MAILFETCHINGTEMPLATE ="MailFetchingTemplate";
    public static final String MAILFETCHINGMODULE   = "MAIL_FETCHING";
    public static final String MAILSETTINGS ="Email Settings";
    public static final String REQUESTMODULE ="Request";
    public static final String CHANGEMODULE ="Change";
    public static final String RELEASEMODULE ="Release";
    public static final String APPROVALMODULE ="Approval";

    public static final String GRAPHENDPOINT  = "GRAPHENDPOINT";
    public static final String GRAPHPROXYID = "GRAPHPROXYID";
    public static final String GRAPHOAUTHCREDID = "GRAPHOAUTHCREDID";
    public static final String ISINCOMING = "ISINCOMING";
    public static final String ISDEBUGENABLED = "ISDEBUGENABLED";
    public static final String GRAPHPROXY = "GRAPHPROXY";
    public static final String GRAPHEMAILID = "GRAPHEMAILID";
    /**
     * Unlike the fields around it, this array is neither final nor a compile-time constant. It is
     * read at run time, and both the reference and its three elements can be replaced.
     */
    public static String[] approval_notifications = { "REQ_APPROVAL", "POPendingApprovalNotification",
            "PRPendingApprovalNotification" };
    //Attachment Constants
    public static final String PROCESS_MSG_CONTENT_ATTACHMENT = "processboth";
    public static final String PROCESS_MSG_CONTENT = "processcontentalone";
    public static final String PROCESS_MSG_ATTACHMENT = "processattachmentalone";
    public static final String ATTACHMENTSIZE = "ATTACHMENTSIZE";
    public static final String AVSCAN = "AVSCAN";

//ErrorMail Constants
    public static final String ERROR_FOLDER_ENABLED = "ERRORFOLDERENABLED";
    public static final String ERROR_FOLDER_NAME = "ERRORFOLDERNAME";
    public static final String ERROR_FOLDER_IDENTIFIER = "ERRORFOLDERIDENTIFIER";
    public static final String ERROR_MAILS_THRESHOLD = "ERRORMAILSTHRESHOLD";
    public static final String ERROR_MAIL_NOTIFICATION_ENABLED = "ERRORMAILNOTIFICATIONENABLED";
    public static final String ERROR_MAIL_PASSWORD = "ERRORMAILPASSWORD";
    /**
     * These are plain int counts rather than setting names; as compile-time constants they are
     * inlined like the strings above.
     */
    public static final int ERRORMAIL_SKIP_THRESHOLD = 2;
    public static final int ERRORMAIL_SKIPMAP_THRESHOLD = 10;
    public static final int DELETION_ERROR_THRESHOLD = 20;
    public static final String FETCHING_MAILBOX_CONNECTIVITY = "FETCHING_MAILBOX_CONNECTIVITY";

//Fetching Mail Notification -consecutive failure
    public static final String CONSECUTIVE_RETRY_THRESHOLD = "CONSECUTIVE_RETRY_THRESHOLD";
    public static final String NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED";
    public static final String MAILFETCHING_CONNECTIVITY_ISSUE = "mailfetching-connectivity-issue";
    public static final String MAILSENDING_MODULE = "MAIL_SENDING";
    public static final String MAILFETCHING_STOPPED = "mailfetching-stopped";

//Attachment validation constants
    public static final String ATTACHMENT_INVALID_FILENAME = "ATTACHMENT_INVALID_FILENAME";
    public static final String ATTACHMENT_EMPTY_FILE = "ATTACHMENT_EMPTY_FILE";
    public static final String ATTACHMENT_INVALID_EXTENSION = "ATTACHMENT_INVALID_EXTENSION";
    public static final String ATTACHMENT_INVALID_CONTENTTYPE = "ATTACHMENT_INVALID_CONTENTTYPE";

	//IncomingMail API Constants
	public static final String INCOMING_JAVAMAIL_API = "incoming_javamail";
	public static final String INCOMING_EWSMAIL_API = "incoming_ewsmail";
    public static final String COMMON_MAIL_PROPERTY_API = "common_mail_property";

	//Outgoing Mail API Constants
	public static final String OUTGOING_JAVAMAIL_API = "outgoing_javamail";
    public static final String OUTGOING_EWSMAIL_API = "outgoing_ewsmail";

    public static final String SPAM_FILTER_API = "spam_filter";
    public static final String EMAIL_PARSER_API = "email_parser";

    public static final String DELIMITER_API = "delimiter";

    //Mail schedule API constant
    public static final String MAIL_SCHEDULE_API = "mail_schedule";

    //Graph constants
    public static final String INCOMING_GRAPHMAIL_API = "incoming_graphmail";
    public static final String OUTGOING_GRAPHMAIL_API = "outgoing_graphmail";

    //MailFlow Constants
    public static final String MAIL_FLOW = "mailflow";

    //MoveMails results
    public static final int MOVEMAILS_SUCCESS = 1;
    public static final int MOVEMAILS_FAILURE = 2;
    public static final int MOVEMAILS_FAILURE_SINCE_DISABLED = 3;
    public static final int MOVEMAILS_NO_MAILS_TO_MOVE = 4;

    //Reasons for Mail Schedules stopping
    public static final int MAILSCHEDULE_STOPPED_FROM_UI = 1;
    public static final int MAILSCHEDULE_STOPPED_BY_CONFIGURATION_CHANGES = 2;
    public static final int MAILSCHEDULE_STOPPED_BY_ERROR = 3;
    public static final int MAILSCHEDULE_STOPPED_SINCE_RETIRED_OR_EXPIRED_PORTAL = 4;

    //Mail Operation API constants
    public static final String ESM_MAIL_OPERATION = "esm_mail_operation";
    // Notification while recovering from Out of quota state
    public static final String RECOVERABLE_QUOTA_NOTIFICATION = "RECOVERABLE_QUOTA_NOTIFICATION";
    public static final String MAILFETCHING_RECOVERABLE_OUT_OF_QUOTA = "mailfetching-recoverable-quota";

	/**
	 * Declaration order fixes each constant's ordinal(), so inserting or reordering entries
	 * changes ordinal values and compareTo results.
	 */
	public enum MailProperty{
		FROM_ADDRESS,
		TO_ADDRESS,
		CC_ADDRESS,
		BCC_ADDRESS,
		SUBJECT,
		MESSAGE_ID,
		INREPLYTO_HEADER,
		REFERENCES_HEADER,
		REPLY_ADDRESS,
		RECEIVED_DATE,
		SENT_DATE,
		SENDER_NAME,
		ALL_HEADERS,
		XMAILER,
		XCOMMENTS,
		XCOMMENTS2,
		XPRIORITY,
		MAILSIZE,
		FLAGSTATUS,
		MAILCONTENT,
		ATTACHMENT,
		INLINE
	}

	/**
	 * Partitions MailProperty: BASIC_PROPERTIES takes fourteen constants and OTHER_PROPERTIES the
	 * remaining eight, so each of the twenty-two appears in exactly one group. A new MailProperty
	 * belongs to neither group until it is added here.
	 */
	public enum PropertyType{
		BASIC_PROPERTIES (MailProperty.FROM_ADDRESS,
                MailProperty.TO_ADDRESS,
                MailProperty.CC_ADDRESS,
                MailProperty.BCC_ADDRESS,
                MailProperty.SUBJECT,
                MailProperty.MESSAGE_ID,
                MailProperty.INREPLYTO_HEADER,
                MailProperty.REFERENCES_HEADER,
                MailProperty.REPLY_ADDRESS,
                MailProperty.RECEIVED_DATE,
                MailProperty.SENT_DATE,
                MailProperty.SENDER_NAME,
                MailProperty.ALL_HEADERS,
                MailProperty.MAILSIZE),
        OTHER_PROPERTIES (MailProperty.XMAILER,
                MailProperty.XCOMMENTS,
                MailProperty.XCOMMENTS2,
                MailProperty.XPRIORITY,
                MailProperty.FLAGSTATUS,
                MailProperty.MAILCONTENT,
                MailProperty.ATTACHMENT,
                MailProperty.INLINE);

		/**
		 * Each enum constant is a single shared instance, so each group has exactly one list. The
		 * constructor fills it, and every user of that constant sees the same list.
		 */
		public ArrayList<MailProperty> mailPropertyArrayList = new ArrayList<MailProperty>();

		/**
		 * Runs once per constant during enum initialisation, appending the varargs in the order
		 * written.
		 */
		private PropertyType(MailProperty... name){
			mailPropertyArrayList.addAll(Arrays.asList(name));
		}

		public boolean contains(MailProperty name){
			// Linear scan of the group's list; for example,
			// BASIC_PROPERTIES.contains(MailProperty.SUBJECT) is true while
			// OTHER_PROPERTIES.contains(MailProperty.SUBJECT) is false.
			return mailPropertyArrayList.contains(name);
		}
	}
	
}
