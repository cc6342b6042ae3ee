/*
 * Maps the stored AUTHTYPEID values 1 and 2 to the two sign-in kinds.
 */
package com.calvodex.servicedesk.mailutils;

/** How the program signs in to a mail server: with a user name and password, or with OAuth tokens. */
public enum MailAuthType {
	BASIC(1L),
	OAUTH(2L);

	private final Long id;

	MailAuthType(Long id) {
		this.id = id;
	}

	/** The value of a mail server row's AUTHTYPEID. */
	public Long getId() {
		return id;
	}

	/** The type of an AUTHTYPEID value; null for none. */
	public static MailAuthType fromId(Long authTypeId) {
		for (MailAuthType type : values()) {
			// Calls equals on the constant's id, so a null argument matches nothing and returns
			// null instead of throwing.
			if (type.id.equals(authTypeId)) {
				return type;
			}
		}
		return null;
	}
}
