/*
 * Drives /ListViewFilter.do over HTTP with clients that each hold their own session cookies. A
 * signed-in technician gets the custom-filter editor for the request module, the change module's
 * tab and list view names, and the advanced search when action=advsearch. A guest gets "Access
 * denied".
 */
package com.calvodex.servicedesk.customfilter.action;

import static com.calvodex.servicedesk.testutil.WebAppServer.newClient;
import static com.calvodex.servicedesk.testutil.WebAppServer.request;
import static com.calvodex.servicedesk.testutil.WebAppServer.send;
import static com.calvodex.servicedesk.testutil.WebAppServer.signIn;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/** /ListViewFilter.do opens the custom-filter editor or the advanced search, for a user who may add filters. */
class ListViewFilterActionTest {

	/**
	 * Appends the raw query string to the action path, sends it with the client's session and
	 * returns only the body, so each check is a text search in the rendered page.
	 */
	private static String page(HttpClient client, String query) throws Exception {
		return send(client, request("/ListViewFilter.do?" + query)).body();
	}

	@Test
	void technicianOpensTheEditorAndTheAdvancedSearch() throws Exception {
		// A fresh client per test keeps one user's sign-in from leaking into another test.
		HttpClient technician = newClient();
		signIn(technician, "technician", "technician");
		assertTrue(page(technician, "module=request").contains("<h2>Custom filter</h2>"));
		String change = page(technician, "module=change");
		// The page body is passed as the failure message, so a mismatch prints what was rendered.
		assertTrue(change.contains("Tab: sdp.header.changes") && change.contains("List view: ChangesList"), change);
		assertTrue(page(technician, "module=request&action=advsearch").contains("<h2>Advanced search</h2>"));
	}

	@Test
	void requesterGetsAuthError() throws Exception {
		HttpClient guest = newClient();
		signIn(guest, "guest", "guest");
		assertTrue(page(guest, "module=request").contains("Access denied"));
	}
}
