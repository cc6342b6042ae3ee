/*
 * Covers the widget chart data and WidgetDetailsAction's module permission. Over HTTP the action
 * answers an empty 200 even to the administrator, so the data and permission checks call the
 * action and DashBoardUtil directly. They use a Mockito request and set the current user through
 * AssociateCredential, which the @AfterEach clears.
 */
package com.calvodex.servicedesk.dashboard.action;

import static com.calvodex.servicedesk.testutil.WebAppServer.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.authentication.filter.AssociateCredential;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.testutil.WebAppServer;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The chart data of a widget and the widget permission, behind the licence check that refuses the dashboard. */
class WidgetDetailsActionTest {

	/**
	 * The RequestsByTechnician widget id is looked up once after the server starts and reused by
	 * every test.
	 */
	private static String requestsByTechnician;

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
		requestsByTechnician = DashBoardUtil.getInstance().getWidgetId("RequestsByTechnician");
	}

	@AfterEach
	void signOut() {
		AssociateCredential.setUserId(null);
	}

	@Test
	void theUrlAnswersEmptyAsTheDashboardIsNotLicensed() throws Exception {
		HttpClient client = WebAppServer.newClient();
		WebAppServer.signIn(client, "administrator", "admin");
		HttpResponse<String> response = WebAppServer.send(client, WebAppServer.request("/WidgetDetails.do?widgetId=" + requestsByTechnician));
		assertEquals(200, response.statusCode());
		// The body is empty even though the status is 200; the class comment says why.
		assertEquals("", response.body());
	}

	@Test
	void widgetsAreShownByTheModulesPermission() throws Exception {
		WidgetDetailsAction action = new WidgetDetailsAction();
		// An unstubbed mock; checkUserModulePermission gets only the module name and widget id
		// from the test.
		HttpServletRequest request = mock(HttpServletRequest.class);
		String poSummary = DashBoardUtil.getInstance().getWidgetId("POSummary");
		AssociateCredential.setUserId(1L);
		// The administrator may see the purchase widget. The technician may see a request widget
		// but neither the change widget nor the purchase widget.
		assertTrue(action.checkUserModulePermission(request, "Purchase", poSummary));
		AssociateCredential.setUserId(2L);
		assertTrue(action.checkUserModulePermission(request, "Request", requestsByTechnician));
		assertFalse(action.checkUserModulePermission(request, "Change", DashBoardUtil.getInstance().getWidgetId("OpenChangeByType")));
		assertFalse(action.checkUserModulePermission(request, "Purchase", poSummary));
	}

	@Test
	void chartDataCountsTheRequestsPerTechnicianOfThePeriod() throws Exception {
		// A new technician named dashtech, so the per-technician counts below hold only this
		// test's requests.
		Long technician = ServiceDeskUtil.getInstance().getUserIdForLogin(WebAppServer.createUser("dashtech", false));
		long now = System.currentTimeMillis();
		// Two requests created now and one 800 days ago. 800L makes the product long: 800 * 24 *
		// 3600 * 1000 = 69,120,000,000 ms, which would overflow an int.
		for (long created : new long[] {now, now, now - 800L * 24 * 3600 * 1000}) {
			api("POST", "requests", "{\"request\":{\"subject\":\"Mail down\",\"technician\":" + technician + ",\"created_time\":" + created + "}}");
		}
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameter("widgetId")).thenReturn(requestsByTechnician);
		when(request.getLocale()).thenReturn(Locale.ENGLISH);
		AssociateCredential.setUserId(1L);
		// With no time parameter all three requests count. The Data object is keyed by the
		// technician's login name and holds the count as a string.
		assertEquals("3", new JSONObject(DashBoardUtil.getInstance().getJSONData(request)).getJSONObject("Data").get("dashtech"));
		// Narrowing to this_week drops the request from 800 days ago, leaving 2.
		when(request.getParameter("time")).thenReturn("this_week");
		assertEquals("2", new JSONObject(DashBoardUtil.getInstance().getJSONData(request)).getJSONObject("Data").get("dashtech"));
	}
}
