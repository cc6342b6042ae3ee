/*
 * Creates a help desk in one transaction. It finds the owner's account, adds the HelpDesk row
 * together with the owner's SDAdmin role row, and then runs MDHListener's create hooks with the
 * new desk set both as the thread's desk and as MDHSettings' desk in creation. Any failure rolls
 * the transaction back. Deleting runs the listener's delete hooks around the removal of the row,
 * then drops the desk's two approval reminder schedules.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;

import javax.transaction.TransactionManager;

/**
 * Creates and deletes help desks: the desk's row, then the MDHListener hooks that set up or
 * remove what belongs to it.
 */
public class MDHFactory {

	private static final MDHFactory INSTANCE = new MDHFactory();

	/**
	 * One listener serves every create and delete, on every thread.
	 */
	private final MDHListener listener = new MDHListener();

	private MDHFactory() {
	}

	public static MDHFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds the desk, with its owner as its administrator (the SDAdmin role in it), and sets it up;
	 * its id. When a step fails, nothing of it stays in the database and the files are removed.
	 */
	public Long createHelpdesk(String name, Long ownedBy) throws Exception {
		TransactionManager transaction = DataAccess.getTransactionManager();
		transaction.begin();
		try {
			// Finds the account of the user who will own the desk: AaaLogin links USER_ID to
			// LOGIN_ID, and AaaAccount is joined to it on LOGIN_ID.
			SelectQuery account = new SelectQueryImpl(Table.getTable("AaaAccount"));
			account.addSelectColumn(Column.getColumn("AaaAccount", "*"));
			account.addJoin(new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
			account.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), ownedBy, QueryConstants.EQUAL));
			DataObject desk = DataAccessUtil.getInstance().constructDataObject();
			Row deskRow = new Row("HelpDesk");
			deskRow.set("NAME", name);
			desk.addRow(deskRow);
			Row owner = new Row("SDAuthorizedRole");
			owner.set("ACCOUNT_ID", DataAccessUtil.getInstance().get(account).getFirstValue("AaaAccount", "ACCOUNT_ID"));
			// The administrator role is looked up by its name, SDAdmin, so that role row must
			// exist before any desk is created.
			owner.set("ROLE_ID", DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", QueryConstants.EQUAL))
					.getFirstValue("AaaRole", "ROLE_ID"));
			// The desk row's HELPDESKID is copied before the add, because both rows go in with the
			// same add; the id is read back with getLong only after the add.
			owner.set("HELPDESKID", deskRow.get("HELPDESKID"));
			desk.addRow(owner);
			DataAccessUtil.getInstance().add(desk);
			Long helpdeskID = deskRow.getLong("HELPDESKID");
			// Runs after the add and inside the same transaction, so the hooks see the new rows,
			// and their writes are undone along with the rows on failure.
			setUpHelpdesk(helpdeskID, ownedBy);
			transaction.commit();
			return helpdeskID;
		} catch (Exception e) {
			// Rolls back whatever the add and the hooks wrote, then passes the same exception on.
			transaction.rollback();
			throw e;
		}
	}

	/** The create hooks, with the desk as the one being created and as the thread's desk. */
	private void setUpHelpdesk(Long helpdeskID, Long ownedBy) throws Exception {
		// Kept so it can be restored afterwards, which gives a caller already working in some desk
		// that desk back.
		Long previous = MDHThreadLocal.getHelpdesk();
		MDHSettings.getInstance().setNewHelpDeskId(helpdeskID);
		MDHThreadLocal.setHelpdeskId(helpdeskID);
		try {
			listener.preInvokeForInstanceCreate(helpdeskID);
			listener.postInvokeForInstanceCreate(helpdeskID, ownedBy);
			listener.afterInstanceCreate(helpdeskID);
		} catch (Exception e) {
			// The listener gets its own chance to undo its work before the exception reaches
			// createHelpdesk's rollback.
			listener.handleExceptionForInstanceCreate(helpdeskID);
			throw e;
		} finally {
			// Runs on success and failure alike: the creation marker ends, and the thread goes
			// back to its earlier desk, or to none.
			MDHSettings.getInstance().setNewHelpDeskId(null);
			MDHThreadLocal.setHelpdeskId(previous);
		}
	}

	/** Deletes the desk, what belongs to it and, with it, its reporting configuration (database named after the desk). */
	public void deleteHelpdesk(Long helpdeskID) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("HelpDesk", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
		HashMap<String, Object> zrConfig = new HashMap<>();
		// Read before the delete, because the row and its name are gone afterwards; the name is
		// passed to afterInstanceDelete as the reporting database's name.
		zrConfig.put("ZRDatabaseName", DataAccessUtil.getInstance().get("HelpDesk", criteria).getFirstValue("HelpDesk", "NAME"));
		try {
			listener.preInvokeForInstanceDelete(helpdeskID);
			DataAccessUtil.getInstance().delete(criteria);
			listener.postInvokeForInstanceDelete(helpdeskID);
			listener.afterInstanceDelete(helpdeskID, zrConfig);
			// Schedule names carry the desk id: desk 12 has ApprovalReminderSchedule_12 and
			// ApprovalClarificationReminderSchedule_12.
			CalendarScheduler.deleteSchedule("ApprovalReminderSchedule_" + helpdeskID);
			CalendarScheduler.deleteSchedule("ApprovalClarificationReminderSchedule_" + helpdeskID);
		} catch (Exception e) {
			listener.handleExceptionForInstanceDelete(helpdeskID);
			throw e;
		}
	}
}
