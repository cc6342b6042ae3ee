package com.calvodex.servicedesk.mailutils;

/** How the program signs in to a mail server: with a user name and password, or with OAuth tokens. */
public enum MailAuthType {
	BASIC,
	OAUTH
}
