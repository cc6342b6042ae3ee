/*
 * Builds each kind of dashboard widget descriptor through DashBoardWidgetDetailsEnum as the
 * administrator (account 1) and checks its module, title, URL and option lists. Before any test,
 * UserPreference rows are stored for the administrator's UserDashboard view. They pick the
 * category chart, the project type and the asset chart, and the descriptors must then reflect
 * those choices. A mocked request supplies only the viewType parameter.
 */
package com.calvodex.servicedesk.dashboard.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.authentication.filter.AssociateCredential;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.testutil.WebAppServer;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The descriptor of a widget of each kind that runs without an MSP or SCP edition, as the administrator. */
class DashBoardWidgetDetailsEnumTest {

	/**
	 * The DashBoardUtil singleton, used to resolve widget names to ids.
	 */
	private static final DashBoardUtil UTIL = DashBoardUtil.getInstance();

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
		// Preference names are the widget name plus "_UserDashboard", the administrator's default
		// view, so they apply only when viewType is null.
		savePreference("RequestsBy_UserDashboard", UTIL.getWidgetId("RequestsByCategory"));
		savePreference("PendingProjByPriorityNType_UserDashboard", "ProjectType");
		savePreference("All_Assets_UserDashboard", "ResourcesBySite");
	}

	@AfterEach
	void signOut() {
		AssociateCredential.setUserId(null);
	}

	/** A saved choice of the administrator's login account on his default view, UserDashboard. */
	private static void savePreference(String name, String value) throws Exception {
		// Writes one UserPreference row for account 1 through DataAccessUtil.
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("UserPreference");
		row.set("ACCOUNT_ID", 1L);
		row.set("PREFNAME", name);
		row.set("PREFVALUE", value);
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
	}

	/** The widget's descriptor as the administrator sees it on the view (null: his default view). */
	private static JSONObject describe(DashBoardWidgetDetailsEnum widget, String viewType) throws Exception {
		// The user is set to 1 because the descriptor reads the current user. The test's
		// @AfterEach clears it again.
		AssociateCredential.setUserId(1L);
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameter("viewType")).thenReturn(viewType);
		// The resource bundle gets a null request. The "3" argument reappears as site=3 in the
		// report URL checked below.
		return widget.getWidgetDetailJson(request, new SDResourceBundle((javax.servlet.http.HttpServletRequest) null), 1L, "3", "w1");
	}

	private static JSONArray options(JSONObject descriptor, int group) {
		// Picks option group number `group` from the descriptor's optionlist and returns its
		// options array.
		return descriptor.getJSONArray("optionlist").getJSONObject(group).getJSONArray("options");
	}

	@Test
	void requestChartOffersItsDimensionsWithTheSavedChoiceOfTheView() throws Exception {
		String category = UTIL.getWidgetId("RequestsByCategory");
		// The default view carries the saved RequestsByCategory choice, so the actual widget,
		// title and URL are the category chart's.
		JSONObject saved = describe(DashBoardWidgetDetailsEnum.RequestsBy, null);
		assertEquals("Request", saved.get("module"));
		assertEquals(category, saved.get("actualWidgetId"));
		assertEquals("Requests by category", saved.get("widget_displayname"));
		assertEquals("/reports/CreateReportTable.jsp?site=3&type=" + category, saved.get("url"));
		JSONArray options = options(saved, 0);
		// The chart offers six dimensions, technician first and service category last.
		assertEquals(6, options.length());
		assertEquals(UTIL.getWidgetId("RequestsByTechnician"), options.getJSONObject(0).get("id"));
		assertEquals("Requests by service category", options.getJSONObject(5).get("displayname"));

		// OtherView has no saved preference, so the descriptor falls back to the technician chart,
		// the first option.
		JSONObject unsaved = describe(DashBoardWidgetDetailsEnum.RequestsBy, "OtherView");
		assertEquals(UTIL.getWidgetId("RequestsByTechnician"), unsaved.get("actualWidgetId"));
		assertEquals("Requests by technician", unsaved.get("widget_displayname"));
	}

	@Test
	void singleReportChartTakesItsStoredDays() throws Exception {
		JSONObject descriptor = describe(DashBoardWidgetDetailsEnum.RequestReceived, null);
		assertEquals("Requests received in the last 7 days", descriptor.get("widget_displayname"));
		// The days value is a string, and the title is built from it.
		assertEquals("7", descriptor.getJSONObject("properties").get("days"));
		assertEquals(UTIL.getWidgetId("RequestsReceivedInLastXDays"), descriptor.get("actualWidgetId"));
	}

	@Test
	void timePeriodChartOffersItsPeriods() throws Exception {
		JSONObject descriptor = describe(DashBoardWidgetDetailsEnum.RequestSummaryByTime, null);
		assertEquals("Request summary by time", descriptor.get("widget_displayname"));
		assertEquals("time", descriptor.getJSONArray("optionlist").getJSONObject(0).get("name"));
		JSONArray options = options(descriptor, 0);
		// Four time periods, the last being last_month.
		assertEquals(4, options.length());
		assertEquals("last_month", options.getJSONObject(3).get("id"));
		assertEquals("Last month", options.getJSONObject(3).get("displayname"));
	}

	@Test
	void embeddedPageOpensItsPage() throws Exception {
		JSONObject descriptor = describe(DashBoardWidgetDetailsEnum.TaskSummary, null);
		// An embedded page has a plain JSP URL with viewFullReport=false, and no WidgetDetails.do
		// URL.
		assertEquals("/dashboard/CreateTaskTable.jsp?viewFullReport=false", descriptor.get("url"));
		assertEquals("Task summary", descriptor.get("widget_displayname"));
	}

	@Test
	void changeChartOffersTypesAndForwardPeriods() throws Exception {
		JSONObject descriptor = describe(DashBoardWidgetDetailsEnum.ChangeOpenChart, null);
		assertEquals("Change", descriptor.get("module"));
		// A change chart loads its data from WidgetDetails.do with the OpenChangeByType widget id.
		assertEquals("/WidgetDetails.do?widgetId=" + UTIL.getWidgetId("OpenChangeByType"), descriptor.get("url"));
		// Group 0 holds the grouping options (index 1 is Priority). Group 1 holds periods that
		// reach forward, with next_30_days at index 6.
		assertEquals("Open changes by Priority", options(descriptor, 0).getJSONObject(1).get("displayname"));
		assertEquals("next_30_days", options(descriptor, 1).getJSONObject(6).get("id"));
	}

	@Test
	void projectChartTitleFollowsTheSavedType() throws Exception {
		JSONObject descriptor = describe(DashBoardWidgetDetailsEnum.PendingProjByPriorityNType, null);
		assertEquals("Project", descriptor.get("module"));
		// The title ends in Type because the saved preference is ProjectType.
		assertEquals("Pending projects by Type", descriptor.get("widget_displayname"));
		assertEquals("Priority", options(descriptor, 0).getJSONObject(0).get("id"));
	}

	@Test
	void assetChartSavedAsTheChoiceIsFetchedFromTheWidgetUrl() throws Exception {
		JSONObject descriptor = describe(DashBoardWidgetDetailsEnum.All_Assets, null);
		// The saved ResourcesBySite makes the asset widget a graph whose data comes from
		// WidgetDetails.do.
		assertEquals(true, descriptor.get("isgraph"));
		assertEquals("/WidgetDetails.do?widgetId=" + UTIL.getWidgetId("ResourcesBySite"), descriptor.get("url"));
	}
}
