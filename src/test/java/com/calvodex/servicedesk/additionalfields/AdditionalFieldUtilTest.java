/*
 * Calls AdditionalFieldUtil directly, against the running web app and its database, to check the
 * per-category config, the field-type rules, the choice of table for new columns and the parent
 * and child lookup links between fields. Fields are created through the API by addField, then
 * linked or read with DataAccessUtil queries. Some calls read the current API request, so
 * lookupHierarchyStatusBeanAndCategory installs the shared request in APIContext and clears it in
 * a finally block so later tests don't inherit it.
 */
package com.calvodex.servicedesk.additionalfields;

import static com.calvodex.servicedesk.testutil.WebAppServer.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.testutil.WebAppServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AdditionalFieldUtil's calls on the config, the field types, the tables and the fields' lookup hierarchy. */
class AdditionalFieldUtilTest {

	/**
	 * A GET request on the udf_field entity, built once and shared; AdditionalFieldUtil writes
	 * transient values onto it that later assertions read.
	 */
	private static APIRequest request;

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
		request = APIRequest.getInstance(new InputData(Entity.getByName("udf_field")), null, false, EntityOperation.GET, false, 1L);
	}

	private static long addField(String displayName, String fieldType) throws Exception {
		// Builds JSON by concatenation, so the arguments must hold no quotes; returns only the new
		// field's id.
		return api("POST", "udf_fields", "{\"udf_field\":{\"display_name\":\"" + displayName + "\",\"field_type\":\"" + fieldType
				+ "\",\"module\":{\"name\":\"request\"}}}").getJSONObject("udf_field").getLong("id");
	}

	@Test
	void configAgentAndLicence() throws Exception {
		// Compared as JSON text, so the order inside the roles array matters.
		assertEquals(new JSONArray("[\"SDAdmin\"]").toString(), AdditionalFieldUtil.getConfig("Request", "roles").toString());
		assertEquals("Request_Fields", ((JSONArray) AdditionalFieldUtil.getConfig("Request", "current_tables")).getString(0));
		// An unknown category yields null instead of an exception.
		assertNull(AdditionalFieldUtil.getConfig("No such category", "current_tables"));
		AdditionalFieldAgent agent = AdditionalFieldUtil.getCategoryInstance("Request");
		assertTrue(agent instanceof DefaultUDFAgent);
		// Agents are cached per category: the second lookup returns the very same instance.
		assertSame(agent, AdditionalFieldUtil.getCategoryInstance("Request"));
		// The agent allows at most 25 selected checkbox options.
		assertEquals(25, agent.getMaxOptionsAllowedToSelect("CheckBox"));

		assertTrue(AdditionalFieldUtil.isModuleEnabled("Request"));
		assertFalse(AdditionalFieldUtil.isModuleEnabled("Change"));
		assertTrue(SDPAPIUtil.validateLicenseForEntity("request"));
		assertFalse(SDPAPIUtil.validateLicenseForEntity("custom_module"));
	}

	@Test
	void fieldTypeRules() throws Exception {
		assertTrue(AdditionalFieldUtil.canChangeFieldType("Radio", "Pick List"));
		assertFalse(AdditionalFieldUtil.canChangeFieldType("Single Line", "Numeric"));
		assertTrue(AdditionalFieldUtil.isValidDataType("12", "long"));
		// 3000000000 is above the int maximum of 2147483647, so it is invalid for int though it
		// would fit a long.
		assertFalse(AdditionalFieldUtil.isValidDataType("3000000000", "int"));
		assertFalse(AdditionalFieldUtil.isValidDataType("x", "text"));
		assertFalse(AdditionalFieldUtil.isSupportedFieldType(1L, "Request", "Attachment"));
	}

	@Test
	void htmlFieldsStopAtTheirLimit() throws Exception {
		// The SDPAPIException must come from isSupportedFieldType: a refused addField fails on the
		// missing udf_field with a different exception, which assertThrows would reject. So the
		// limit must be met within three HTML fields, counting those already in the database.
		SDPAPIException limit = assertThrows(SDPAPIException.class, () -> {
			for (int i = 0; i < 3; i++) {
				AdditionalFieldUtil.isSupportedFieldType(1L, "Request", "HTML");
				addField("Body", "HTML");
			}
		});
		assertEquals(4021, limit.getErrorCode());
		// Past the limit the API add is refused with the same 4021.
		assertEquals(4021, api("POST", "udf_fields", "{\"udf_field\":{\"display_name\":\"More\",\"field_type\":\"HTML\",\"module\":{\"name\":\"request\"}}}")
				.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}

	@Test
	void tableChoice() throws Exception {
		// With false, 101 columns against a limit of 100 counts as reached; with true the same
		// numbers do not.
		assertTrue(AdditionalFieldUtil.isMaxColumnLimitReached(false, 101, 100));
		assertFalse(AdditionalFieldUtil.isMaxColumnLimitReached(true, 101, 100));
		assertEquals("Request_Fields", AdditionalFieldUtil.getNextUDFTableName(null, false, "Request", 100));
		// With the flag true and a limit of 0 no table is available, so error 16000 is thrown
		// instead of a name.
		assertEquals(16000, assertThrows(SDPAPIException.class, () -> AdditionalFieldUtil.getNextUDFTableName(null, true, "Request", 0)).getErrorCode());
		// Request_Fields needs no extra tables to create a column.
		assertEquals(List.of(), AdditionalFieldUtil.getExtraTablesForColumnCreation("Request", "Request_Fields"));
	}

	@Test
	void lookupHierarchyStatusBeanAndCategory() throws Exception {
		long parent = addField("Country", "Pick List");
		long child = addField("State", "Pick List");
		long grandchild = addField("City", "Pick List");
		// Sets REFERENCE_COLUMN_ID on each field's ColumnAliases row, linking child to parent and
		// grandchild to child in a three-level chain.
		for (long[] link : new long[][] {{child, parent}, {grandchild, child}}) {
			UpdateQueryImpl update = new UpdateQueryImpl("ColumnAliases");
			update.setUpdateColumn("REFERENCE_COLUMN_ID", link[1]);
			update.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), link[0], QueryConstants.EQUAL));
			DataAccessUtil.getInstance().update(update);
		}
		// Walks to the top of the chain: grandchild gives parent, not child; a top field has no
		// parent, so null.
		assertEquals(parent, AdditionalFieldUtil.getParentUDFColumnId(grandchild));
		assertNull(AdditionalFieldUtil.getParentUDFColumnId(parent));
		// Only direct children are listed: parent gives child but not grandchild.
		assertEquals(List.of(child), AdditionalFieldUtil.getChildUDFColumnIds(parent));

		// updateFieldStatus reads the current request from APIContext, so it is set for the call
		// and cleared in finally even if the call throws.
		APIContext.setAPIRequest(request);
		try {
			AdditionalFieldUtil.updateFieldStatus(parent, true);
		} finally {
			APIContext.setAPIRequest(null);
		}
		// The status is recorded on the request as a transient value keyed by the field's id, and
		// the child's INACTIVE becomes true, yet the child stays linked.
		assertEquals("draft", request.getTransientValue("field_" + parent + "_status"));
		assertEquals(true, DBUtilities.getInstance().getResultObject("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), child, QueryConstants.EQUAL), "INACTIVE"));
		assertEquals(List.of(child), AdditionalFieldUtil.getChildUDFColumnIds(parent));

		assertEquals("Pick List", AdditionalFieldUtil.getUdfFieldBean(request, child).getString("field_type"));
		// The bean is cached on the request under field_ plus the id, so repeated calls return
		// that same object.
		assertSame(request.getTransientValue("field_" + child), AdditionalFieldUtil.getUdfFieldBean(request, child));
		assertEquals("Request", AdditionalFieldUtil.getCategoryName(child));
		// An id with no field gives null.
		assertNull(AdditionalFieldUtil.getCategoryName(-1L));
	}

	@Test
	void criteriaWithoutOptionFieldsStayAndCountsFollowTheFields() throws Exception {
		String criteria = "[{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"VPN\",\"children\":[{\"field\":\"status\",\"condition\":\"is\",\"value\":\"Open\"}]}]";
		// Criteria on non-option fields, nested children included, come back unchanged as JSON
		// text.
		assertEquals(new JSONArray(criteria).toString(), AdditionalFieldUtil.transformUdfCriteria(Entity.getByName("request"), criteria));

		addField("Cost", "Numeric");
		// Zeroes the stored total so the recount must rebuild it from ColumnAliases instead of
		// keeping an old value.
		UpdateQueryImpl reset = new UpdateQueryImpl("EntityCategoryConfig");
		reset.setUpdateColumn("TOTAL_FIELDS", 0);
		reset.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), 1L, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(reset);
		AdditionalFieldUtil.udfFieldsCountUpdate(1L, null);
		long fields = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), 1L, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL))).size("ColumnAliases");
		// The stored total is an Integer, hence the cast of the long count.
		assertEquals((int) fields, DBUtilities.getInstance().getResultObject("EntityCategoryConfig",
				new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), 1L, QueryConstants.EQUAL), "TOTAL_FIELDS"));
	}
}
