/*
 * Integer error codes for mail operations, each a distinct compile-time int constant inlined into
 * the classes that reference it.
 */
package com.calvodex.servicedesk.mailutils;

public class MailErrorCodes {
    /**
     * Codes run from 401 upward without repeats; 420 is not assigned, so the sequence jumps from
     * 419 to 421.
     */
    public static final int ERRORMAIL_COUNT_NULL = 401;
    public static final int ERRORFOLDER_NOT_ACCESSIBLE = 402;
    public static final int ERRORFOLDER_OPTION_DISABLED=403;
    public static final int NOT_IMAP_CONNECTION=404;
    public static final int NO_MAIL_SERVER_CONFIGURED = 405;
    public static final int FOLDER_NOT_ACCESSIBLE = 406;
    public static final int MAILBOX_EMPTY = 407;
    public static final int EMPTY_TO_ADDRESS = 408;
    public static final int EMPTY_SUBJECT_DESCRIPTION = 409;
    public static final int RETIRED_LICENSE_EXPIRED_PORTAL = 410;
    public static final int WRONGLY_FORMATTED_ADDRESS =411;
    public static final int INVALID_ENCODING = 412;
    public static final int MAIL_SENDING_FAILED= 413;
    public static final int FAILED_TO_ACQUIRE_PERMIT = 414;
    public static final int GRAPH_CLIENT_ID_NOT_UNIQUE = 415;
    public static final int INCOMING_MAILBOX_NOT_UNIQUE = 416;
    public static final int O365_BASIC_CONFIGURATION = 417;
    public static final int OAUTH_DIFFERENT_EMAIL = 418;
    public static final int RECOVERABLE_FOLDER_OUT_OF_QUOTA = 419;
    /**
     * Values are fixed literals rather than derived, so a new code must pick a number not already
     * listed in this class.
     */
    public static final int CONNECTION_ERROR = 421;
    public static final int CUSTOM_TRUSTSTORE_ERROR = 422;

}
