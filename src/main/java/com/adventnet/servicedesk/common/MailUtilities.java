package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.entity.Entity;

public class MailUtilities {

	private static final String MAIL_GROUP = "mail";

	/** Whether the entity is one of the mail settings (group "mail"), which share one history. */
	public static boolean isMailEntity(Entity entity) {
		return MAIL_GROUP.equalsIgnoreCase(entity.getGroup());
	}

	/** The history rows of all the mail entities. */
	public static Criteria getAdditionalEntityCriteria(Entity entity, boolean isHistory) {
		return new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITY"), Entity.getNamesInGroup(MAIL_GROUP).toArray(), QueryConstants.IN);
	}
}
