/*
 * Catalogs the dashboard widgets as enum constants and turns each one into the JSON a client needs
 * to draw it. That JSON holds the module name, a graph flag, the client widget id, a localized
 * title, often a content URL, and an optionlist of dropdown groups. Each constant supplies its own
 * five-argument getWidgetDetailJson, and many hand the whole build to DashBoardUtil. The
 * request-based overload first stores a viewType on the shared constant and then calls that
 * builder, which passes viewType to getSelectedFilter to pick the current option. moduleIndex
 * selects entries from four parallel static arrays.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public enum DashBoardWidgetDetailsEnum
{
	
	/**
	 * Every constant passes moduleIndex, widgetIdInModule, the graph flag and its report names, in
	 * that order. This one is module 0, Request, widget 57. Its JSON points at a fixed drill-down
	 * page with no header and offers no dropdown.
	 */
	DrillDownAnalysis(0, 57, false, new String[] { "DrillDownAnalysis" }) {
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,String baseUrl) throws Exception {
			JSONObject rlvMap = new JSONObject();
			// MODULES[moduleIndex] gives "Request" for this constant. Every constant fills the
			// module key the same way from its own index.
			rlvMap.put("module", MODULES[moduleIndex]);
			rlvMap.put("isgraph", isGraphBasedReport);
			rlvMap.put("url", "/ui/reports/drilldown?noheader=true&from=widget");
			rlvMap.put("widgetid", data_widgetid);
			rlvMap.put("widget_displayname", bnd.getString("drilldown.title"));
			return rlvMap;
		}
	},

	/**
	 * One table widget that switches among six request-count tables, by technician, category,
	 * level, priority, mode and service. The chosen table travels as the type query parameter of
	 * the URL.
	 */
	RequestsBy(0, 1, false, new String[] { "Request_by_*" }) {
		public String getOrigBaseUrl() {
			return "/reports/CreateReportTable.jsp";
		}

		public String getI18nKey() {
			return "sdp.dashboard.widgets.requestsby";
		}

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject reqStatusMap = new JSONObject();
			reqStatusMap.put("module", MODULES[moduleIndex]);
			// The stored choice depends on both this constant's name and the viewType last stored
			// by the request-based overload. Here it is compared against widget ids.
			String selectedWidgetId = DashBoardUtil.getInstance().getSelectedFilter(this.name(), viewType);
			if (selectedWidgetId == null) {
				// With nothing stored for this view, the technician table is the default
				// selection.
				selectedWidgetId = DashBoardUtil.getInstance().getWidgetId("RequestsByTechnician");
			}
			String repByTypeUrl = "/reports/CreateReportTable.jsp";
			reqStatusMap.put("isgraph", isGraphBasedReport);
			// The fixed path has no query string, so urlConj is "?". For site 3 the URL reads
			// /reports/CreateReportTable.jsp?site=3&type= followed by the selected widget id.
			String urlConj = repByTypeUrl.contains("?") ? "&" : "?";
			reqStatusMap.put("url", repByTypeUrl + urlConj + "site=" + siteId + "&type=" + selectedWidgetId);
			// onchangeurl is the bare path, with neither site nor type parameters.
			reqStatusMap.put("onchangeurl", repByTypeUrl);
			reqStatusMap.put("widgetid", data_widgetid);
			
			JSONObject group = new JSONObject();
			String types[]     = new String[]{ "Technician", "Category", "Level", "Priority", "Mode", "Service" };

			JSONArray  options = new JSONArray();
			
			int typesLength  = types.length;
			for (int i = 0; i < typesLength; i++) {
				JSONObject optionObj = new JSONObject();
				// Each lookup name is "RequestsBy" plus the type, for example RequestsByLevel. The
				// id and its display-name key feed the option and, on a match, the header.
				String widgetId  = DashBoardUtil.getInstance().getWidgetId("RequestsBy" + types[i]);
				optionObj.put("id", widgetId);

				String displayName = DashBoardUtil.getInstance().getWidgetDisplayName(widgetId);
				optionObj.put("displayname", bnd.getString(displayName));

				options.put(optionObj);

				// Only the option equal to the selected id sets widget_displayname and
				// actualWidgetId. If the stored filter matches none of the six ids, both keys stay
				// absent from the JSON.
				if (widgetId.equals(selectedWidgetId)) {
					reqStatusMap.put("widget_displayname", bnd.getString(displayName));
					reqStatusMap.put("actualWidgetId", selectedWidgetId);
				}
			}
			group.put("options", options);
			// The group carries no name key, and optionlist holds just this one group.
			reqStatusMap.put("optionlist", new JSONArray().put(group));
			return reqStatusMap;
		}
	},

	/**
	 * Graph widget backed by a single report. Its dropdown offers four periods whose ids are
	 * period codes, not widget ids.
	 */
	RequestSummaryByTime(0, 2, true, new String[] { "RequestSummaryByTime" }) {

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject reqSummaryMap = new JSONObject();
			reqSummaryMap.put("module", MODULES[moduleIndex]);
			reqSummaryMap.put("isgraph", isGraphBasedReport);
			// widgetReportNames[0] is RequestSummaryByTime. The widget id found for it also
			// supplies the title key and is echoed as actualWidgetId.
			String reqByTimeId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			reqSummaryMap.put("widgetid", data_widgetid);
			reqSummaryMap.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(reqByTimeId)));
			reqSummaryMap.put("actualWidgetId", reqByTimeId);
			JSONObject group = new JSONObject();

			group.put("name", "time");

			// The helper returns a fresh ordered map. The options therefore come out as this_week,
			// last_week, this_month and last_month, each with its localized label.
			Map<String, String> valToI18NVal = convertMapValuesToI18NValues(REQ_BY_TIME_OPTIONS_MAP, bnd);

			JSONArray options = new JSONArray();
			Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, String> entry = itr.next();
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", entry.getKey());
				optionObj.put("displayname", entry.getValue());
				options.put(optionObj);
			}
			group.put("options", options);
			reqSummaryMap.put("optionlist", new JSONArray().put(group));
			return reqSummaryMap;
		}
	},

	/**
	 * Non-graph table widget. getOrigBaseUrl and the fallback inside getWidgetDetailJson name the
	 * same page.
	 */
	TaskSummary(0, 3, false, new String[] { "TaskSummary" }) {

		public String getOrigBaseUrl() {
			return "/dashboard/CreateTaskTable.jsp"; // No I18N
		}

		public String getI18nKey() {
			return "sdp.dashboard.tasksummary.widget.label";
		}

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,String baseUrl) throws Exception {
			JSONObject taskStatusMap = new JSONObject();
			taskStatusMap.put("module", MODULES[moduleIndex]);
			// With a null baseUrl, as the request-based overload passes, the URL becomes
			// /dashboard/CreateTaskTable.jsp?viewFullReport=false. A baseUrl that already has a
			// query gets &viewFullReport=false appended instead.
			String repByTypeUrl = baseUrl != null ? baseUrl : "/dashboard/CreateTaskTable.jsp"; // No I18N
			String urlConj = repByTypeUrl.contains("?") ? "&" : "?"; // No I18N
			taskStatusMap.put("isgraph", isGraphBasedReport);
			taskStatusMap.put("url", repByTypeUrl + urlConj + "viewFullReport=false"); // No I18N
			taskStatusMap.put("widgetid", data_widgetid);
			taskStatusMap.put("widget_displayname", bnd.getString("sdp.dashboard.tasksummary.widget.label"));
			return taskStatusMap;
		}
	},

	/**
	 * Pie chart of open requests with five groupings. The options come from the types array below,
	 * which lists Priority first.
	 */
	OpenRequestPieChart(0, 4, true, new String[] { "OpenRequestsByLevel", "OpenRequestsByPriority", "OpenRequestsByMode","OpenRequestsByCategory","OpenRequestsByServiceCategory" }) {
		public String getI18nKey() {
			return "sdp.dashboard.widgets.openrequests";
		}

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject openReqPieChartMap = new JSONObject();
			openReqPieChartMap.put("module", MODULES[moduleIndex]);
			String selectedWidgetId = DashBoardUtil.getInstance().getSelectedFilter(this.name(), viewType);
			if (selectedWidgetId == null) {
				// With no stored filter for this view, grouping by priority is selected.
				selectedWidgetId = DashBoardUtil.getInstance().getWidgetId("OpenRequestsByPriority");
			}
			openReqPieChartMap.put("isgraph", isGraphBasedReport);
			openReqPieChartMap.put("widgetid", data_widgetid);
			JSONArray options = new JSONArray();

			// Lowercasing each type builds the label key, so ServiceCategory gives
			// sdp.dashboard.displayname.open.requests.byservicecategory. The same key becomes the
			// header when that option is the selected one.
			String types[] = new String[] { "Priority", "Level", "Mode", "Category", "ServiceCategory" }; 

			for (int i = 0; i < types.length; i++) {
				JSONObject optionObj = new JSONObject();
				String widgetId = DashBoardUtil.getInstance().getWidgetId("OpenRequestsBy" + types[i]);
				optionObj.put("id", widgetId);
				optionObj.put("displayname",
						bnd.getString("sdp.dashboard.displayname.open.requests.by" + types[i].toLowerCase()));
				options.put(optionObj);
				// If the stored id matches no option, widget_displayname and actualWidgetId are
				// not written.
				if (widgetId.equals(selectedWidgetId)) {
					openReqPieChartMap.put("widget_displayname", bnd.getString("sdp.dashboard.displayname.open.requests.by" + types[i].toLowerCase()));
					openReqPieChartMap.put("actualWidgetId", selectedWidgetId);
				}
			}

			JSONObject group = new JSONObject();

			group.put("options", options);
			openReqPieChartMap.put("optionlist", new JSONArray().put(group));
			return openReqPieChartMap;
		}
	},

	/**
	 * SLA-violation chart with six groupings. It follows the same select-then-list steps as
	 * OpenRequestPieChart and defaults to SLAViolationByPriority.
	 */
	SLAViolatedChart(0, 5, true, new String[] { "SLAViolationByPriority", "SLAViolationByGroup", "SLAViolationByTechnician","SLAViolationByLevel","SLAViolationByCategory","SLAViolationByServiceCategory" }) {
		public String getI18nKey() {
			return "sdp.dashboard.widgets.slaviolation";
		}

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,String baseUrl) throws Exception {
			JSONObject slaViolatedChartMap = new JSONObject();
			slaViolatedChartMap.put("module", MODULES[moduleIndex]);
			String selectedWidgetId = DashBoardUtil.getInstance().getSelectedFilter(this.name(), viewType);
			if (selectedWidgetId == null) {
				selectedWidgetId = DashBoardUtil.getInstance().getWidgetId("SLAViolationByPriority");
			}
			slaViolatedChartMap.put("isgraph", isGraphBasedReport);

			slaViolatedChartMap.put("widgetid", data_widgetid);
			JSONArray options = new JSONArray();
			String types[] = new String[] { "Priority", "Group", "Technician", "Level", "Category", "ServiceCategory" };

			for (int i = 0; i < types.length; i++) {
				JSONObject optionObj = new JSONObject();
				String widgetId = DashBoardUtil.getInstance().getWidgetId("SLAViolationBy" + types[i]);
				optionObj.put("id", widgetId);
				// Label keys are sdp.dashboard.displayname.slaviolated.requests.by plus the
				// lowercased type, so Technician maps to the key ending in bytechnician.
				optionObj.put("displayname",
						bnd.getString("sdp.dashboard.displayname.slaviolated.requests.by" + types[i].toLowerCase()));
				options.put(optionObj);
				if (widgetId.equals(selectedWidgetId)) {
					slaViolatedChartMap.put("widget_displayname",
							bnd.getString("sdp.dashboard.displayname.slaviolated.requests.by" + types[i].toLowerCase()));
					slaViolatedChartMap.put("actualWidgetId", selectedWidgetId);
				}
			}
			JSONObject group = new JSONObject();
			group.put("options", options);
			slaViolatedChartMap.put("optionlist", new JSONArray().put(group));
			return slaViolatedChartMap;
		}
	},

	/**
	 * From here through ApproachingSLA, each single-report graph resolves one widget id from
	 * widgetReportNames[0]. That id is reused for the title key and for actualWidgetId. None of
	 * these constants builds a dropdown.
	 */
	NewOpenRequests(0, 6, true, new String[] { "NewOpenRequests" }) {

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject angChartMapNewOpen = new JSONObject();
			angChartMapNewOpen.put("module", MODULES[moduleIndex]);
			angChartMapNewOpen.put("isgraph", isGraphBasedReport);
			String openReqWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			angChartMapNewOpen.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(openReqWidgetId)));
			angChartMapNewOpen.put("widgetid", data_widgetid);
			angChartMapNewOpen.put("actualWidgetId", openReqWidgetId);
			return angChartMapNewOpen;
		}
	},

	/**
	 * Same shape as NewOpenRequests, for the SLAViolatedRequests report.
	 */
	SLAViolatedOpenChart(0, 7, true, new String[] { "SLAViolatedRequests" }) {

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject angChartMapSLAVioOpen = new JSONObject();
			angChartMapSLAVioOpen.put("module", MODULES[moduleIndex]);
			angChartMapSLAVioOpen.put("isgraph", isGraphBasedReport);
			String slaViolatedReqWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			angChartMapSLAVioOpen.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(slaViolatedReqWidgetId)));
			angChartMapSLAVioOpen.put("widgetid", data_widgetid);
			angChartMapSLAVioOpen.put("actualWidgetId", slaViolatedReqWidgetId);
			return angChartMapSLAVioOpen;
		}
	},
	/**
	 * Widget 50 of the Request module, with the same single-report shape, built on
	 * OLAViolatedRequests.
	 */
	OLAViolatedOpenChart(0, 50, true, new String[] { "OLAViolatedRequests" }) {

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject angChartMapOLAVioOpen = new JSONObject();
			angChartMapOLAVioOpen.put("module", MODULES[moduleIndex]);
			angChartMapOLAVioOpen.put("isgraph", isGraphBasedReport);
			String olaViolatedReqWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			angChartMapOLAVioOpen.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(olaViolatedReqWidgetId)));
			angChartMapOLAVioOpen.put("widgetid", data_widgetid);
			angChartMapOLAVioOpen.put("actualWidgetId", olaViolatedReqWidgetId);
			return angChartMapOLAVioOpen;
		}
	},
	/**
	 * Beyond the common keys, this constant adds the JSONObject that getWidgetPropertyValue
	 * returns for the resolved widget id, under properties.
	 */
	ApproachingOLA(0, 51, true, new String[] { "RequestsApproachingOLA" }) {

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject angChartMapApprOLA = new JSONObject();
			angChartMapApprOLA.put("module", MODULES[moduleIndex]);
			angChartMapApprOLA.put("isgraph", isGraphBasedReport);
			String olaApproachingWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			angChartMapApprOLA.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(olaApproachingWidgetId)));
			angChartMapApprOLA.put("widgetid", data_widgetid);
			angChartMapApprOLA.put("actualWidgetId", olaApproachingWidgetId);

			angChartMapApprOLA.put("properties",
                    DashBoardUtil.getInstance().getWidgetPropertyValue(olaApproachingWidgetId));
			return angChartMapApprOLA;
		}
	},
	
	/**
	 * Overrides getI18nKey with the fixed key group.ola.violation instead of looking up the
	 * report's display-name key.
	 */
	OLAViolatedChart(0, 52, true, new String[] { "OLAViolationByGroup" }) {
		public String getI18nKey() {
			return "group.ola.violation";
		}

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject olaViolatedChartMap = new JSONObject();
			olaViolatedChartMap.put("module", MODULES[moduleIndex]);
			String olaViolatedWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			olaViolatedChartMap.put("isgraph", isGraphBasedReport);
			olaViolatedChartMap.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(olaViolatedWidgetId)));
			olaViolatedChartMap.put("widgetid", data_widgetid);
			olaViolatedChartMap.put("actualWidgetId", olaViolatedWidgetId);
			return olaViolatedChartMap;
		}
	},

	/**
	 * The report name is used exactly as spelled, because getWidgetId looks it up by this string.
	 * Like ApproachingOLA, it also attaches the widget's property object.
	 */
	ApproachingSLA(0, 8, true, new String[] { "RequestsApprochingSLA" }) {

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject angChartMapApprSLA = new JSONObject();
			angChartMapApprSLA.put("module", MODULES[moduleIndex]);
			angChartMapApprSLA.put("isgraph", isGraphBasedReport);
			String slaApproachingWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			angChartMapApprSLA.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(slaApproachingWidgetId)));
			angChartMapApprSLA.put("widgetid", data_widgetid);
			angChartMapApprSLA.put("actualWidgetId", slaApproachingWidgetId);

			angChartMapApprSLA.put("properties",
					DashBoardUtil.getInstance().getWidgetPropertyValue(slaApproachingWidgetId));
			return angChartMapApprSLA;
		}
	},
	/**
	 * The title takes a day count from the widget property Request_Received_In_Last_X_Days.
	 * getI18nParam returns that count as a one-element parameter list.
	 */
	RequestReceived(0, 9, true, new String[] { "RequestsReceivedInLastXDays" }) {
		public JSONArray getI18nParam() throws Exception {
			JSONArray params = new JSONArray();
			String reqReceivedWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			// org.json getString throws JSONException when the key is absent, so this widget needs
			// the property stored.
			params.put(DashBoardUtil.getInstance().getWidgetPropertyValue(reqReceivedWidgetId).getString("Request_Received_In_Last_X_Days"));
			return params;
		}

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject reqReceivedChart = new JSONObject();
			reqReceivedChart.put("module", MODULES[moduleIndex]);
			reqReceivedChart.put("isgraph", isGraphBasedReport);

			String reqReceivedWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			String noofdays            = DashBoardUtil.getInstance().getWidgetPropertyValue(reqReceivedWidgetId).getString("Request_Received_In_Last_X_Days");
			// The count fills the first parameter of the title pattern. A stored value "7" yields
			// the title formatted with 7, and properties becomes {"days":"7"}.
			reqReceivedChart.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(reqReceivedWidgetId), new Object[] { noofdays }));

			JSONObject properties = new JSONObject();
			properties.put("days", noofdays);
			reqReceivedChart.put("properties", properties);
			reqReceivedChart.put("widgetid", data_widgetid);
			reqReceivedChart.put("actualWidgetId", reqReceivedWidgetId);
			return reqReceivedChart;
		}
	},

	/**
	 * Mirrors RequestReceived, reading the day count from Request_Closed_In_Last_X_Days for both
	 * the title and getI18nParam.
	 */
	RequestClosed(0, 10, true, new String[] { "RequestsClosedInLastXDays" }) {
		public JSONArray getI18nParam() throws Exception {
			JSONArray params = new JSONArray();
			String reqClosedWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			params.put(DashBoardUtil.getInstance().getWidgetPropertyValue(reqClosedWidgetId).getString("Request_Closed_In_Last_X_Days"));
			return params;
		}

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject reqClosedChart = new JSONObject();
			reqClosedChart.put("module", MODULES[moduleIndex]);
			reqClosedChart.put("isgraph", isGraphBasedReport);
			String reqClosedWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			// As in RequestReceived, a missing property key makes getString throw, and the whole
			// build then fails.
			String noofdays = DashBoardUtil.getInstance().getWidgetPropertyValue(reqClosedWidgetId).getString("Request_Closed_In_Last_X_Days");
			reqClosedChart.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(reqClosedWidgetId), new Object[] { noofdays }));
			
			JSONObject properties = new JSONObject();
			properties.put("days", noofdays);
            reqClosedChart.put("properties", properties);
            reqClosedChart.put("widgetid", data_widgetid);
            reqClosedChart.put("actualWidgetId", reqClosedWidgetId);
			return reqClosedChart;
		}
	},
	
	/**
	 * Graph widget whose time dropdown extends the four standard periods with yearly and day-range
	 * choices.
	 */
	RequestsInflowByTime(0, 53, true, new String[] { "RequestsInflowByTime" }) {		

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject carryFrwdReqMap = new JSONObject();
			carryFrwdReqMap.put("module", MODULES[moduleIndex]);
			carryFrwdReqMap.put("isgraph", isGraphBasedReport);
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			carryFrwdReqMap.put("widgetid", data_widgetid);
			carryFrwdReqMap.put("actualWidgetId", widgetId);
			carryFrwdReqMap.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId)));

			JSONObject group = new JSONObject();
			group.put("name", "time");

			// The helper's map is a new copy. The four puts below therefore extend only this
			// call's options and leave REQ_BY_TIME_OPTIONS_MAP at four entries.
			Map<String, String> valToI18NVal = convertMapValuesToI18NValues(REQ_BY_TIME_OPTIONS_MAP, bnd);
			valToI18NVal.put("this_year", bnd.getString("sdp.reports.thisyear"));
			valToI18NVal.put("last_year", bnd.getString("sdp.reports.lastyear"));
			// Both day ranges share one pattern key with the count as parameter. The final order
			// is the four standard periods, then this_year, last_year, last_7_days and
			// last_30_days: eight options.
			valToI18NVal.put("last_7_days", bnd.getString("reports.dateformat.lastxdays", new Object[] { "7" }));
			valToI18NVal.put("last_30_days", bnd.getString("reports.dateformat.lastxdays", new Object[] { "30" }));

			JSONArray options = new JSONArray();
			Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, String> entry = itr.next();
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", entry.getKey());
				optionObj.put("displayname", entry.getValue());
				options.put(optionObj);
			}
			group.put("options", options);
			carryFrwdReqMap.put("optionlist", new JSONArray().put(group));
			return carryFrwdReqMap;

		}
	},
	
	/**
	 * Module 2, Change. There are two dropdown groups: change attribute (type, priority, urgency,
	 * impact, category) and time period. Unlike the next two change charts, this one sets no url.
	 */
	ChangeChart(2, 11, true, new String[] { "ChangeByType" }) {
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson.put("module", MODULES[moduleIndex]);
			viewJson.put("isgraph", isGraphBasedReport);
			viewJson.put("widgetid", data_widgetid);
			JSONArray options = new JSONArray();
			viewJson.put("widget_displayname", bnd.getString("sdp.home.globalview.changebytype"));

			// Each type label is the widgets.changeby.approved pattern filled with the resolved
			// attribute name. For example, CATEGORY receives the text of
			// sdp.requests.common.category as its parameter.
			options.put(getBirdsViewTypeDropdownJson("widgets.changeby.approved", // No I18N
					CHANGETYPE_IDS, CHANGETYPE_KEYS, bnd));
			options.put(getBirdsViewTimePeriodDropdownJson(bnd));
			viewJson.put("optionlist", options);
			return viewJson;
		}
	},
	/**
	 * Open changes by type. The widget id of OpenChangeByType is appended to the content URL.
	 */
	ChangeOpenChart(2, 54, true, new String[] { "OpenChangeByType" }) {
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			JSONArray options = new JSONArray();
			viewJson.put("module", MODULES[moduleIndex]);
			viewJson.put("isgraph", isGraphBasedReport);
			viewJson.put("widgetid", data_widgetid);
			String changebyTypeWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			viewJson.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(changebyTypeWidgetId)));
			// A null baseUrl falls back to /WidgetDetails.do, giving /WidgetDetails.do?widgetId=
			// followed by the id. url and onchangeurl get the same string.
			baseUrl = baseUrl != null ? baseUrl : "/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&" : "?";
			viewJson.put("url", baseUrl + urlConj + "widgetId=" +changebyTypeWidgetId);
			
			options.put(getBirdsViewTypeDropdownJson("widgets.changeby.open", // No I18N
					CHANGETYPE_IDS, CHANGETYPE_KEYS, bnd));
			options.put(getBirdsViewTimePeriodDropdownJson(bnd));
			viewJson.put("optionlist", options);
			viewJson.put("onchangeurl",baseUrl + urlConj + "widgetId=" +changebyTypeWidgetId);
			return viewJson;
		}
	},
	/**
	 * Same build as ChangeOpenChart for the UnapprovedChangeByType report, labelled with the
	 * widgets.changeby.unapproved pattern.
	 */
	ChangeUnapprovedChart(2, 55, true, new String[] { "UnapprovedChangeByType" }) {
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			JSONArray options = new JSONArray();
			viewJson.put("module", MODULES[moduleIndex]);
			viewJson.put("isgraph", isGraphBasedReport);
			viewJson.put("widgetid", data_widgetid);
			String changebyTypeWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			viewJson.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(changebyTypeWidgetId)));
			baseUrl = baseUrl != null ? baseUrl : "/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&" : "?";
			viewJson.put("url", baseUrl + urlConj + "widgetId=" +changebyTypeWidgetId);
			options.put(getBirdsViewTypeDropdownJson("widgets.changeby.unapproved", // No I18N
					CHANGETYPE_IDS, CHANGETYPE_KEYS, bnd));
			options.put(getBirdsViewTimePeriodDropdownJson(bnd));
			viewJson.put("optionlist", options);
			viewJson.put("onchangeurl",baseUrl + urlConj + "widgetId=" +changebyTypeWidgetId);
			return viewJson;
		}
	},
	/**
	 * Non-graph list of approved changes. It offers only the time-period dropdown.
	 */
	ChangePlan(2, 12, false, new String[] { "ApprovedChages" }) {
		public String getOrigBaseUrl() {
			return "/change/ChangePlan.jsp";
		}

		public String getI18nKey() {
			return "sdp.home.summary.apprchanges";
		}

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson.put("module", MODULES[moduleIndex]);
			viewJson.put("isgraph", isGraphBasedReport);
			viewJson.put("widgetid", data_widgetid);
			viewJson.put("widget_displayname", bnd.getString("sdp.home.summary.apprchanges"));
			// baseUrl is used verbatim with no parameter appended, and the same string serves as
			// url and onchangeurl.
			String url = baseUrl != null ? baseUrl : "/change/ChangePlan.jsp";
			viewJson.put("url", url);
			
			JSONArray options = new JSONArray();
			options.put(getBirdsViewTimePeriodDropdownJson(bnd));
			viewJson.put("optionlist", options);
			viewJson.put("onchangeurl",url);
			return viewJson;
		}
	},
	/**
	 * Like ChangePlan, but with no optionlist and no onchangeurl; only the page URL is returned.
	 */
	UnapprovedChanges(2, 13, false, new String[] { "UnapprovedChanges" }) {
		public String getOrigBaseUrl() {
			return "/change/UnapprovedChanges.jsp";
		}

		public String getI18nKey() {
			return "sdp.home.summary.unapprchanges";
		}

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson.put("module", MODULES[moduleIndex]);
			viewJson.put("isgraph", isGraphBasedReport);
			viewJson.put("widgetid", data_widgetid);
			viewJson.put("widget_displayname", bnd.getString("sdp.home.summary.unapprchanges"));
			String url = baseUrl != null ? baseUrl : "/change/UnapprovedChanges.jsp";
			viewJson.put("url", url);
			return viewJson;
		}
	},

	/**
	 * Module 3, Problem. Builds one group named MOD whose options are PRIORITY, URGENCY and
	 * IMPACT. Each is labelled through widgets.problemby with the resolved attribute name.
	 */
	ProblemChart(3, 14, true, new String[] { "ProblemByType" }) {
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson.put("module", MODULES[moduleIndex]);
			viewJson.put("isgraph", isGraphBasedReport);
			viewJson.put("widgetid", data_widgetid);
			viewJson.put("widget_displayname", bnd.getString("sdp.home.globalview.problembytype"));
			String problembyTypeWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			// Same URL scheme as ChangeOpenChart: with a null baseUrl, /WidgetDetails.do?widgetId=
			// plus the ProblemByType widget id.
			baseUrl = baseUrl != null ? baseUrl : "/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&" : "?";
			viewJson.put("url", baseUrl + urlConj + "widgetId=" +problembyTypeWidgetId);
			JSONArray options = new JSONArray();
			JSONArray typeJson = new JSONArray();
			
			String types[] = new String[] { "PRIORITY", "URGENCY", "IMPACT" };
			// keys[i] labels types[i], so both arrays must keep the same order and length.
			String keys[]  = new String[] { "sdp.requests.common.priority", "sdp.itil.common.urgency", "sdp.change.impact",};
			for (int i = 0; i < types.length; i++) {
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", types[i]);
				optionObj.put("displayname", bnd.getString("widgets.problemby", new Object[] { bnd.getString(keys[i]) }));
				typeJson.put(optionObj);
			}
			options.put(new JSONObject().put("name", "MOD").put("options", typeJson));
			viewJson.put("optionlist", options);
			viewJson.put("onchangeurl",baseUrl + urlConj + "widgetId=" +problembyTypeWidgetId);
			return viewJson;
		}
	},
	
	/**
	 * Asset-module widget that shows either the non-graph asset summary page or one of three
	 * resource charts, chosen by the stored filter. It overrides isGraphBasedReport,
	 * getOrigBaseUrl and hasMultiBaseUrl to follow that choice.
	 */
	All_Assets(1, 15, true, new String[] { "AssetSummary", "ResourcesBySite", "ResourcesByRegion", "ResourcesByState" }) {
		public String getI18nKey() {
			return "sdp.dashboard.widgets.allassets"; // All Asset
		}

		public boolean isGraphBasedReport(Map requestParamMap) {

			List<String> reportNameInList = Arrays.asList(widgetReportNames);
			Object reqGraphVal = requestParamMap.get("requiredGraph");
			int pos = 0;
			// The parameter map values are String arrays. A missing requiredGraph, an empty array
			// or a name not in widgetReportNames leaves pos at 0. For example, ResourcesBySite
			// gives pos 1 and true, while AssetSummary at index 0 gives false.
			if (reqGraphVal == null || (((String[]) reqGraphVal).length > 0) && ((pos = reportNameInList.indexOf(((String[]) reqGraphVal)[0])) < 0)) {
				pos = 0;
			}
			return (pos > 0);
		}

		public String getOrigBaseUrl() {
			String firstGraph = null;
			try {
				// The current account's firstGraph preference decides the base URL. A failed
				// lookup is printed and treated like a missing preference, which defaults to
				// AssetSummary.
				firstGraph = ServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(), "firstGraph");
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			if (firstGraph == null) {
				firstGraph = "AssetSummary";
			}

			// Only the summary page has a fixed base URL. For any chart preference the method
			// returns an empty string.
			String origUrl = "AssetSummary".equals(firstGraph) ? "/AssetHomePage.do?requiredGraph=AssetSummary&layoutPosition=first" : ""; // No I18N

			return origUrl;
		}

		public boolean hasMultiBaseUrl() {
			return true;
		}

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject allAssets = new JSONObject();
			allAssets.put("module", MODULES[moduleIndex]);
			// The stored filter is treated as a report name here: it is compared with AssetSummary
			// and passed to getWidgetId. The summary is forced whenever isRemoteServer() is true.
			String firstGraph = DashBoardUtil.getInstance().getSelectedFilter(this.name(), viewType);
			if (firstGraph == null || ServiceDeskUtil.getInstance().isRemoteServer()) {
				firstGraph = "AssetSummary";
			}
			// isGraph is true exactly when a resource chart is chosen. It replaces the constructor
			// flag in the JSON.
			boolean isGraph = !("AssetSummary".equals(firstGraph));

			// urlConj looks only at baseUrl. With a null baseUrl both fallback URLs lack a query,
			// so "?" applies. For example, ResourcesByRegion gives /WidgetDetails.do?widgetId=
			// plus its id, and AssetSummary gives
			// /AssetHomePage.do?requiredGraph=AssetSummary&layoutPosition=first.
			String urlConj = baseUrl != null && baseUrl.contains("?") ? "&" : "?"; // No I18N
			String assetWidgetId = DashBoardUtil.getInstance().getWidgetId(firstGraph);
			String assetSummayPrefixUrl = baseUrl != null ? baseUrl : "/AssetHomePage.do"; 
			String assetSummarySuffixUrl = "requiredGraph=AssetSummary&layoutPosition=first"; // No I18N
			String graphicReportUrl = baseUrl != null ? baseUrl : WIDGET_URL; 
			String widgetDisplayName = ""; // No I18N
			// if isGraph then graphicReportUrl, else assetSummaryPrefixUrl;
			String url = null;
			if (isGraph) {
				url = graphicReportUrl + urlConj + "widgetId=" + assetWidgetId; // No I18N
				widgetDisplayName = bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(assetWidgetId));
			} else {
				url = assetSummayPrefixUrl + urlConj + assetSummarySuffixUrl;
				widgetDisplayName = bnd.getString("sdp.inventory.lhsViews.asset"); // No I18N
			}
			allAssets.put("url", url);
			allAssets.put("isgraph", isGraph);
			allAssets.put("widgetid", data_widgetid);
			allAssets.put("widget_displayname", widgetDisplayName);
			allAssets.put("groupType", 2);// No I18N

			JSONObject group = new JSONObject();
			JSONArray options = new JSONArray();

			// When isRemoteServer() is true the chart options are skipped, and the dropdown offers
			// only the summary.
			if(!ServiceDeskUtil.getInstance().isRemoteServer()){
				// Starting at 1 skips AssetSummary at index 0. assetWidgetId is overwritten here
				// only after the header url and title were built from it, so those stay unchanged.
				for (int i = 1, len = widgetReportNames.length; i < len; i++) { // Options other than AssetSummary
					String widName     = widgetReportNames[i];
					JSONObject optionDetail = new JSONObject();
					assetWidgetId = DashBoardUtil.getInstance().getWidgetId(widName); // No I18N
					optionDetail.put("displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(assetWidgetId)));
					optionDetail.put("onchangeurl", graphicReportUrl + urlConj + "widgetId=" + assetWidgetId + "&requiredGraph=" + widName);
					optionDetail.put("isgraph", true);
					JSONObject optionObj = new JSONObject();
					optionObj.put("id", widName);
					// Here displayname is a nested object holding the label, onchangeurl and
					// isgraph, so each option carries its own URL and graph flag.
					optionObj.put("displayname", optionDetail);
					options.put(optionObj);
				}
			}
			// the above loop for adding charts. AssetSummary alone added
			// explicitly here
			String widgetName = "AssetSummary";
			JSONObject optionDetail = new JSONObject();
			// The summary option is appended after the charts, making it the last entry. Its
			// onchangeurl equals the header URL used when the summary is selected.
			optionDetail.put("onchangeurl", assetSummayPrefixUrl + urlConj + assetSummarySuffixUrl);
			optionDetail.put("isgraph", false);
			optionDetail.put("displayname", bnd.getString("sdp.inventory.lhsViews.asset"));
			JSONObject optionObj = new JSONObject();
			optionObj.put("id", widgetName);
			optionObj.put("displayname", optionDetail);
			options.put(optionObj);
			
			group.put("options", options);
			allAssets.put("optionlist", new JSONArray().put(group));

			return allAssets;
		}
	},

	/**
	 * Nine workstation charts in one dropdown group named widgetId. Option ids are widget ids, and
	 * name keeps the report name.
	 */
	WorkStations(1, 16, true, new String[] { "WSByOS", "WSByDomain", "WSByManufacturer", "WSByProcessorType", "WSByDepartment", "WSBySite", "WSByRegion", "WSUnaudited", "WSByStates" }) {

		public String getI18nKey() {
			return "sdp.header.workstation";
		}

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject wsWidgetJson = new JSONObject();
			wsWidgetJson.put("module", MODULES[moduleIndex]); // No I18N
			// No other constant in this enum sets is_limited_data.
			wsWidgetJson.put("is_limited_data", true); // No I18N
			wsWidgetJson.put("isgraph", isGraphBasedReport); // No I18N
			wsWidgetJson.put("widgetid", data_widgetid); // No I18N
			wsWidgetJson.put("widget_displayname", bnd.getString("common.workstation")); // No I18N

			baseUrl = baseUrl != null ? baseUrl : WIDGET_URL; // No I18N
			wsWidgetJson.put("url", baseUrl); 
			wsWidgetJson.put("onchangeurl", baseUrl);

			JSONObject group = new JSONObject();
			group.put("name", "widgetId"); // No I18N

			// The group is attached before its options array is filled. org.json keeps the
			// reference, so options added later still appear in the returned JSON.
			wsWidgetJson.put("optionlist", new JSONArray().put(group));
			JSONArray options = new JSONArray();
			group.put("options", options); 
			String allWSOptions[] = widgetReportNames;
			for (String widName : allWSOptions) {
				String widgetId = DashBoardUtil.getInstance().getWidgetId(widName);
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", widgetId);
				optionObj.put("displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId)));
				optionObj.put("name", widName); // No I18N
				options.put(optionObj);
			}
			return wsWidgetJson;
		}
	},

	/**
	 * Six software reports in one group named widgetId. Unlike WorkStations, each option carries
	 * only id and displayname.
	 */
	Software(1, 17, true, new String[] { "SWVendorsByVolume", "MicrosoftCompliance", "AllSWCompliance", "SWRarelyUsed", "SWByCategory", "SWVendorNC" }) {

		public String getI18nKey() {
			return "sdp.inventory.wsDetailView.tabHeader.software"; // SW
		}

		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject swJson = new JSONObject();
			swJson.put("module", MODULES[moduleIndex]); // No I18N
			swJson.put("isgraph", isGraphBasedReport); // No I18N
			swJson.put("widgetid", data_widgetid); // No I18N
			swJson.put("widget_displayname", bnd.getString("sdp.header.Software")); // No I18N

			baseUrl = baseUrl != null ? baseUrl : WIDGET_URL; // No I18N
			swJson.put("url", baseUrl); // No I18N
			swJson.put("onchangeurl", baseUrl);

			JSONObject group = new JSONObject();
			group.put("name", "widgetId"); // No I18N

			swJson.put("optionlist", new JSONArray().put(group));
			JSONArray options = new JSONArray();
			
			group.put("options", options); // No I18N
			
			String allSoftwareOptions[] = widgetReportNames;
			for (String widName : allSoftwareOptions) {
				String widgetId   = DashBoardUtil.getInstance().getWidgetId(widName);
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", widgetId);
				optionObj.put("displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId)));
				options.put(optionObj);
			}
			return swJson;
		}
	},

	/**
	 * Asset-module widget combining purchase-order and contract summaries in one dropdown whose
	 * options hold widget id, report name and label.
	 */
	PO_Contracts(1, 18, true, new String[] { "POSummary", "ContractSummary", }) {
		
		public String getI18nKey() {
			return "sdp.inventory.assethome.po&contracts"; // PO-Contract
		}
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject poAndContractJson = new JSONObject();
			// Both the ViewContract and ViewPurchaseOrder roles are required. Lacking either, an
			// empty JSONObject with no keys is returned.
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
				return poAndContractJson;
			}
			poAndContractJson.put("module", MODULES[moduleIndex]); // No I18N
			poAndContractJson.put("isgraph", isGraphBasedReport); // No I18N
			poAndContractJson.put("widgetid", data_widgetid); // No I18N
			poAndContractJson.put("widget_displayname", bnd.getString("sdp.inventory.assethome.po&contracts")); // No I18N
			JSONObject group = new JSONObject();
			poAndContractJson.put("optionlist", new JSONArray().put(group));
			JSONArray options = new JSONArray();
			group.put("options", options); // No I18N
			String poContractWidgetNames[] = widgetReportNames;
			for (String widName : poContractWidgetNames) {
				String widgetId   = DashBoardUtil.getInstance().getWidgetId(widName);
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", widgetId);
				optionObj.put("name", widName); // No I18N
				optionObj.put("displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId)));
				options.put(optionObj);
			}
			return poAndContractJson;
		}
	},
	
	/**
	 * Module 4, Purchase. A single-report graph with a title and no dropdown.
	 */
	POSummaryDetails(4, 19, true, new String[] { "POSummary" }) {
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject poJson = new JSONObject();
			poJson.put("module", MODULES[moduleIndex]); // No I18N
			poJson.put("isgraph", isGraphBasedReport); // No I18N
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			poJson.put("widgetid", data_widgetid); // No I18N
			poJson.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId))); // No I18N
			return poJson;
		
		}
		
		// Shares the preference name Dashboard_Graph_PO_Contracts with ContractSummaryDetails
		// instead of the per-name default.
		public String getGraphTypePreferenceName() throws Exception {
			return "Dashboard_Graph_PO_Contracts"; //No I18N
		}
	},
	/**
	 * Module 5, Contract. Mirrors POSummaryDetails for the ContractSummary report and returns the
	 * same graph preference name.
	 */
	ContractSummaryDetails(5, 20, true, new String[] { "ContractSummary" }) {
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject contractJson = new JSONObject();
			contractJson.put("module", MODULES[moduleIndex]); // No I18N
			contractJson.put("isgraph", isGraphBasedReport); // No I18N
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			contractJson.put("widgetid", data_widgetid); // No I18N
			contractJson.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId))); // No I18N
			return contractJson;
		
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "Dashboard_Graph_PO_Contracts"; //No I18N
		}
	},
	/**
	 * The empty report array makes the constructor set unSupportedWidget. The default getI18nKey
	 * reads widgetReportNames[0] and would throw on this empty array, so a fixed key is returned.
	 */
	PurchaseSummaryPage(4, 21, false, new String[] {}) {
		public String getOrigBaseUrl() {
			return "/jsp/PurchaseSummaryPage.jsp"; // No I18n
		}
		
		public String getI18nKey() {
			return "sdp.home.global.purchase.title"; // No I18n
		}
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			// TODO constant
			viewJson.put("module", MODULES[moduleIndex]); // No I18N
			viewJson.put("isgraph", isGraphBasedReport); // No I18N
			viewJson.put("widgetid", data_widgetid); // No I18N
			viewJson.put("widget_displayname", bnd.getString("sdp.home.global.purchase.title"));

			// A non-null baseUrl replaces the page path as given, with nothing appended.
			String url = baseUrl != null ? baseUrl : "/jsp/PurchaseSummaryPage.jsp"; // No I18N
			viewJson.put("url", url); // No I18N
			return viewJson;
		}
	},
	/**
	 * Also built with an empty report array, so isUnsupportedWidget returns true. Its title comes
	 * from sdp.home.global.contract.title.
	 */
	ContractSummaryPage(5, 22, false, new String[] {}) {
		public String getOrigBaseUrl() {
			return "/jsp/PurchaseSummaryPage.jsp"; // No I18n
		}

		public String getI18nKey() {
			return "sdp.home.global.contract.title"; // No I18n
		}
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson.put("module", MODULES[moduleIndex]); // No I18N
			viewJson.put("isgraph", isGraphBasedReport); // No I18N
			viewJson.put("widgetid", data_widgetid); // No I18N
			viewJson.put("widget_displayname", bnd.getString("sdp.home.global.contract.title"));

			String url = baseUrl != null ? baseUrl : "/jsp/PurchaseSummaryPage.jsp"; // No I18N
			viewJson.put("url", url); // No I18N
			return viewJson;
		}
	},
	
	/**
	 * Module 6, Project. The stored filter here is compared with the option ids Priority and
	 * ProjectType, not with widget ids. Priority is the default.
	 */
	PendingProjByPriorityNType(6, 23, true, new String[]{ "PendingProjByPriorityNType"}){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject projectbyPriortyJson = new JSONObject();
			projectbyPriortyJson.put("module", MODULES[moduleIndex]);
			String type = DashBoardUtil.getInstance().getSelectedFilter(this.name(), viewType);
			if (type == null) {
				type = "Priority";
			}
			projectbyPriortyJson.put("isgraph", isGraphBasedReport);
			projectbyPriortyJson.put("widgetid", data_widgetid);

			JSONObject group = new JSONObject();
			String types[] = new String[] { "Priority", "ProjectType" }; 
			String keys[]  = new String[]{  "sdp.requests.common.priority","common.type"};

			JSONArray options = new JSONArray();
			for (int i = 0; i < types.length; i++) {
				JSONObject optionObj = new JSONObject();

				optionObj.put("id", types[i]);
				// The title pattern sdp.dashboard.project.pending.dynamicTitle takes the resolved
				// label as its parameter. With filter ProjectType, the header therefore uses the
				// common.type text.
				String displayName = bnd.getString("sdp.dashboard.project.pending.dynamicTitle",new Object[]{bnd.getString(keys[i])});
				optionObj.put("displayname", displayName);
				options.put(optionObj);

				// A stored filter matching neither option leaves widget_displayname unset.
				if (types[i].equals(type)) {
					projectbyPriortyJson.put("widget_displayname",displayName);
				}
			}
			group.put("options", options);
			projectbyPriortyJson.put("optionlist", new JSONArray().put(group));
			return projectbyPriortyJson;
		}
	},
	/**
	 * Same build with the options Site and Department, labelled through the ae.cmdb.source keys;
	 * Site is the default.
	 */
	PendingProjBySiteNDept(6, 24, true, new String[]{ "PendingProjBySiteNDept"}){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject projectbyPriortyJson = new JSONObject();
			projectbyPriortyJson.put("module", MODULES[moduleIndex]);
			String type = DashBoardUtil.getInstance().getSelectedFilter(this.name(), viewType);
			if (type == null) {
				type = "Site";
			}
			projectbyPriortyJson.put("isgraph", isGraphBasedReport);
			projectbyPriortyJson.put("widgetid", data_widgetid);
			JSONObject group = new JSONObject();
			String types[] = new String[] { "Site", "Department" };
			
			String keys[]  = new String[]{  "ae.cmdb.source.site","ae.cmdb.source.dept"};

			JSONArray options = new JSONArray();

			for (int i = 0; i < types.length; i++) {
				JSONObject optionObj = new JSONObject();

				optionObj.put("id", types[i]);
				String displayName = bnd.getString("sdp.dashboard.project.pending.dynamicTitle",new Object[]{bnd.getString(keys[i])});
				optionObj.put("displayname", displayName);
				options.put(optionObj);

				if (types[i].equals(type)) {
					projectbyPriortyJson.put("widget_displayname",displayName);
				}
			}
			group.put("options", options);
			projectbyPriortyJson.put("optionlist", new JSONArray().put(group));
			return projectbyPriortyJson;
		}
	},
	
	/**
	 * The options Due and Overdue each use their own pattern key, with the resolved Owner label as
	 * the parameter. Due is the default.
	 */
	OverdueNDueProjByOwner(6, 25, true, new String[]{ "OverdueNDueProjByOwner"}){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject projectbyPriortyJson = new JSONObject();
			projectbyPriortyJson.put("module", MODULES[moduleIndex]);
			String type = DashBoardUtil.getInstance().getSelectedFilter(this.name(), viewType);
			if (type == null) {
				type = "Due";
			}
			projectbyPriortyJson.put("isgraph", isGraphBasedReport);
			projectbyPriortyJson.put("widgetid", data_widgetid);
			
			JSONObject group = new JSONObject();
			String types[] = new String[] { "Due", "Overdue" };
			
			String keys[]  = new String[]{  "widgets.project.dueby","widgets.project.overdueby"};

			JSONArray options = new JSONArray();

			for (int i = 0; i < types.length; i++) {
				JSONObject optionObj = new JSONObject();

				optionObj.put("id", types[i]);
				String displayName = bnd.getString(keys[i],new Object[]{bnd.getString("sdp.tasks.Owner")});
				optionObj.put("displayname", displayName);
				options.put(optionObj);

				if (types[i].equals(type)) {
					projectbyPriortyJson.put("widget_displayname",displayName);
				}
			}
			group.put("options", options);
			projectbyPriortyJson.put("optionlist", new JSONArray().put(group));
			return projectbyPriortyJson;
		}
	},
	/**
	 * The title comes straight from PROJ_VIOLATION_OPTIONS_MAP, so the stored filter is expected
	 * to be Cost or Hours. The default Cost resolves widgets.project.costbyOwner.
	 */
	ProjHourNCostVioaltionByOwner(6, 26, true, new String[]{ "ProjHourNCostVioaltionByOwner"}){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject projectbyPriortyJson = new JSONObject();
			projectbyPriortyJson.put("module", MODULES[moduleIndex]);
			String type = DashBoardUtil.getInstance().getSelectedFilter(this.name(), viewType);
			if (type == null) {
				type = "Cost";
			}
			projectbyPriortyJson.put("isgraph", isGraphBasedReport);
			projectbyPriortyJson.put("widgetid", data_widgetid);
			projectbyPriortyJson.put("widget_displayname", bnd.getString(PROJ_VIOLATION_OPTIONS_MAP.get(type)));
			
			JSONObject group = new JSONObject();
			// The options follow the map's insertion order: Cost first, then Hours.
			Map<String,String> valToI18NVal = convertMapValuesToI18NValues(PROJ_VIOLATION_OPTIONS_MAP,bnd);

			JSONArray options = new JSONArray();
			Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, String> entry = itr.next();
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", entry.getKey());
				optionObj.put("displayname", entry.getValue());
				options.put(optionObj);
			}
			group.put("options", options);
			projectbyPriortyJson.put("optionlist", new JSONArray().put(group));
			return projectbyPriortyJson;
		}
	},
	
	/**
	 * Same Due and Overdue options as OverdueNDueProjByOwner, parameterized with the Status label.
	 * getSelectedFilter is keyed by this exact lowercase-initial name.
	 */
	projByStatus(6, 27, true, new String[]{ "PendingProjByStatus"}){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject projByStatusJson = new JSONObject();
			projByStatusJson.put("module", MODULES[moduleIndex]);
			String type = DashBoardUtil.getInstance().getSelectedFilter(this.name(), viewType);
			if (type == null) {
				type = "Due";
			}
			projByStatusJson.put("isgraph", isGraphBasedReport);
			projByStatusJson.put("widgetid", data_widgetid);
			JSONObject group = new JSONObject();
			String types[] = new String[] { "Due","Overdue" }; 
			
			String keys[]  = new String[]{  "widgets.project.dueby","widgets.project.overdueby"};

			JSONArray options = new JSONArray();

			for (int i = 0; i < types.length; i++) {
				JSONObject optionObj = new JSONObject();

				optionObj.put("id", types[i]);
				String displayName = bnd.getString(keys[i],new Object[]{bnd.getString("sdp.tasks.Status")});
				optionObj.put("displayname", displayName);
				options.put(optionObj);

				if (types[i].equals(type)) {
					projByStatusJson.put("widget_displayname",displayName);
				}
			}
			group.put("options", options);
			projByStatusJson.put("optionlist", new JSONArray().put(group));
			return projByStatusJson;
		}
	},
	
	/**
	 * The title uses the projectdue pattern with an empty parameter. The time group lists
	 * this_month and next_month from PROJ_DUE_OPTIONS_MAP, labelled through the sdp.common keys.
	 */
	ProjectDueThisMonth(6, 28, true, new String[]{ "ProjectDueThisMonth"}){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			
			JSONObject projectDueJson = new JSONObject();
			
			projectDueJson.put("module", MODULES[moduleIndex]);
			
			JSONObject displayName = new JSONObject();
			displayName.put("this_month", "sdp.reports.thismonth");
			displayName.put("next_month", "sdp.home.globalview.nextmonth"); 
						
			projectDueJson.put("isgraph", isGraphBasedReport);
			projectDueJson.put("widgetid", data_widgetid);
			
			projectDueJson.put("widget_displayname", bnd.getString("sdp.dashboard.project.projectdue.dynamicTitle",new Object[]{""}));

			JSONObject group = new JSONObject();

			group.put("name", "time");

			Map<String, String> valToI18NVal = convertMapValuesToI18NValues(PROJ_DUE_OPTIONS_MAP, bnd);

			JSONArray options = new JSONArray();
			Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, String> entry = itr.next();
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", entry.getKey());
				optionObj.put("displayname", entry.getValue());
				options.put(optionObj);
			}
			group.put("options", options);
			projectDueJson.put("optionlist", new JSONArray().put(group));
			return projectDueJson;
			
		}
	},
	
	/**
	 * Same shape as ProjectDueThisMonth with the milestone title pattern. Its options are
	 * this_week and next_week from MILESTONE_DUE_OPTIONS_MAP.
	 */
	MilestoneDueThisWeek(6, 29, true, new String[]{ "MilestoneDueThisWeek"}){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			
			JSONObject projectDueJson = new JSONObject();
			
			projectDueJson.put("module", MODULES[moduleIndex]);
			
			projectDueJson.put("isgraph", isGraphBasedReport);
			projectDueJson.put("widgetid", data_widgetid);
			
			projectDueJson.put("widget_displayname", bnd.getString("sdp.dashboard.project.milestonedue.dynamicTitle",new Object[]{""}));

			JSONObject group = new JSONObject();

			group.put("name", "time");

			Map<String, String> valToI18NVal = convertMapValuesToI18NValues(MILESTONE_DUE_OPTIONS_MAP, bnd);

			JSONArray options = new JSONArray();
			Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, String> entry = itr.next();
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", entry.getKey());
				optionObj.put("displayname", entry.getValue());
				options.put(optionObj);
			}
			group.put("options", options);
			projectDueJson.put("optionlist", new JSONArray().put(group));
			return projectDueJson;
			
		}
	},
	
	/**
	 * Single-report project graph returning only module, flag, widget id and title; there is no
	 * dropdown and no url.
	 */
	ProjectCreatedNClosed(6,30, true, new String[] { "ProjectCreatedNClosed" }) {		
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject createdNClosedJson = new JSONObject();
			createdNClosedJson.put("module", MODULES[moduleIndex]);
			createdNClosedJson.put("isgraph", isGraphBasedReport);
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			createdNClosedJson.put("widgetid", data_widgetid);
			createdNClosedJson.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId)));
			return createdNClosedJson;
		}
	},
	
	/**
	 * Same title-only shape as ProjectCreatedNClosed, for the ProjectDelayedNOnSchedule report.
	 */
	ProjectDelayedNOnSchedule(6,31, true, new String[] { "ProjectDelayedNOnSchedule" }) {		
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject onScheduledNDelayedJson = new JSONObject();
			onScheduledNDelayedJson.put("module", MODULES[moduleIndex]);
			onScheduledNDelayedJson.put("isgraph", isGraphBasedReport);
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			onScheduledNDelayedJson.put("widgetid", data_widgetid);
			onScheduledNDelayedJson.put("widget_displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId)));
			return onScheduledNDelayedJson;
		}
	},
	/**
	 * Module 7, MSP_Executive. From here most constants delegate to DashBoardUtil. Graph widgets
	 * pass their preference name, while KPI tiles pass null.
	 */
	Revenue(7, 32, true,new String[]{ "Revenue" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			// The MSP chart widgets build their whole JSON in DashBoardUtil. Each passes its
			// report name, its graph type preference name and the shared widget endpoint.
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		// A fixed preference key replacing the Dashboard_Graph_ plus name default. Each delegating
		// graph below supplies its own.
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-REVENUE-WID"; //No I18N
		}
	},
	TimeSpent(7, 33, true, new String[]{ "TimeSpent" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-TIMESPENT-WID"; //No I18N
		}
	},
	TopServices_TimeSpent(7, 34, true, new String[]{ "TopServices_TimeSpent" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-TOPSERVTIMESPENT-WID"; //No I18N
		}
	},
	CSAT(7, 35, true, new String[]{ "CSAT" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-CSAT-WID"; //No I18N
		}
	},
	CSAT_Tech(7, 36, true, new String[]{ "CSAT_Tech" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-CSATTECH-WID"; //No I18N
		}
	},
	/**
	 * KPI tile: non-graph, with a null preference name. The URL argument becomes
	 * /WidgetDetails.do?isKPIWidget=true, and hideHeader is added to the helper's JSON afterwards.
	 */
	Revenue_Total(7, 37, false,new String[]{ "Revenue_Total" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject chartMap = DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null, WIDGET_URL+"?isKPIWidget=true");
			chartMap.put("hideHeader", true); //No i18
			return chartMap;
		}
	},
	/**
	 * Same KPI tile build as Revenue_Total for the Tech_Assoc report.
	 */
	Tech_Assoc(7, 38, false,new String[]{ "Tech_Assoc" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject chartMap = DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null, WIDGET_URL+"?isKPIWidget=true");
			chartMap.put("hideHeader", true); //No i18
			return chartMap;
		}
	},
	Hours_Billed(7, 39, false,new String[]{ "Hours_Billed" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject chartMap = DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null, WIDGET_URL+"?isKPIWidget=true");
			chartMap.put("hideHeader", true); //No i18
			return chartMap;
		}
	},
	Assets_Managed(7, 40, false,new String[]{ "Assets_Managed" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject chartMap = DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null, WIDGET_URL+"?isKPIWidget=true");
			chartMap.put("hideHeader", true); //No i18
			return chartMap;
		}
	},
	/**
	 * Same KPI tile build for CSAT_Total, including the isKPIWidget URL and hideHeader flag.
	 */
	CSAT_Total(7, 41, false,new String[]{ "CSAT_Total" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject chartMap = DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null, WIDGET_URL+"?isKPIWidget=true");
			chartMap.put("hideHeader", true); //No i18
			return chartMap;
		}
	},
	Tickets_Total(7, 42, false,new String[]{ "Tickets_Total" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject chartMap = DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null, WIDGET_URL+"?isKPIWidget=true");
			chartMap.put("hideHeader", true); //No i18
			return chartMap;
		}
	},
	RequestFlow(7, 43, true, new String[]{ "RequestFlow" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-REQUESTFLOW-WID"; //No I18N
		}
	},
	TechTimeSpent(7, 44, true, new String[]{ "TechTimeSpent" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-TECHTIMESPENT-WID"; //No I18N
		}
	},
	ReqSerTimeSpent(7, 45, true, new String[]{ "ReqSerTimeSpent" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-REQSERTIMESPENT-WID"; //No I18N
		}
	},
	/**
	 * Graph widget whose JSON from DashBoardUtil, built with no preference name, gains a contract
	 * dropdown named contract.
	 */
	Contract_Revenue(7, 46, true,new String[]{ "Contract_Revenue" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject chartMap = DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null, WIDGET_URL);
			JSONObject group = new JSONObject();
			group.put("name", "contract");
			// The value under key "1" from MSPThreadLocal.get() is parsed as a Long; a missing or
			// non-numeric value throws NumberFormatException. Zero selects the all-accounts branch
			// below, and any other value lists that account's contracts.
			Long mspAccountId = new Long((String)MSPThreadLocal.get().get("1"));
			group.put("title", "bill cycle");
			JSONArray options = new JSONArray();
			Long selectContId = null;
			// mspAccountId is unboxed for this comparison, so the numeric value is tested.
			if(mspAccountId != 0){
				Map<Long,String> contMap = MSPFactory.getMSPBillingUtil().getAllContractsForAccount(mspAccountId);
				Iterator<Map.Entry<Long, String>> itr = contMap.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<Long, String> entry = itr.next();
					JSONObject optionObj = new JSONObject();
					optionObj.put("id", entry.getKey());
					optionObj.put("displayname", XSSEncoder.getInstance().encodeHTML(entry.getValue()));
					options.put(optionObj);
				}
				selectContId = MSPFactory.getMSPBillingUtil().getDefaultContId(mspAccountId);
			}else{
				// Every account returned for the current user id contributes its contracts. Each
				// is labelled account name, comma, contract name, so account A with contract C
				// gives "A, C" before XSSEncoder's encodeHTML is applied.
				Map<Long,String> accountMap = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
				Iterator<Map.Entry<Long, String>> accountItr = accountMap.entrySet().iterator();
				while (accountItr.hasNext()) {
					Map.Entry<Long, String> accountEntry = accountItr.next();
					Map<Long,String> contMap = MSPFactory.getMSPBillingUtil().getAllContractsForAccount(accountEntry.getKey());
					Iterator<Map.Entry<Long, String>> itr = contMap.entrySet().iterator();
					while (itr.hasNext()) {
						Map.Entry<Long, String> entry = itr.next();
						JSONObject optionObj = new JSONObject();
						optionObj.put("id", entry.getKey());
						optionObj.put("displayname", XSSEncoder.getInstance().encodeHTML(accountEntry.getValue() + ", " + entry.getValue()));
						options.put(optionObj);
					}
				}
				// A default contract is looked up only when the MSP organization appears among
				// this user's accounts.
				if(accountMap.get(MSPFactory.getAccountUtil().getMSPOrganization()) != null){
					selectContId = MSPFactory.getMSPBillingUtil().getDefaultContId(MSPFactory.getAccountUtil().getMSPOrganization());
				}
			}
			// org.json isNull(0) is true for an empty array. With no contracts, a single No
			// Contract option with id 0 is added and selected; otherwise the default contract id
			// wins, or failing that the first option's id.
			if(options.isNull(0)){
				group.put("selected_option", 0);
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", 0);
				optionObj.put("displayname", "No Contract");
				options.put(optionObj);
			}else if(selectContId != null){
				group.put("selected_option", selectContId);
			}else{
				group.put("selected_option", options.getJSONObject(0).get("id"));
			}
			
			group.put("options", options);
			chartMap.put("optionlist", new JSONArray().put(group));
			return chartMap;
		}
	},
	/**
	 * Delegating graph for the SLARequests report with its own fixed preference name.
	 */
	SLARequests(7, 47, true, new String[]{ "SLARequests" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-SLAREQUEST-WID"; //No I18N
		}
	},
	WorklogCost(7, 48, true, new String[]{ "WorklogCost" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-WorklogCost-WID"; //No I18N
		}
	},
			
	/**
	 * Module 8, Customer. A delegating graph like the module 7 ones.
	 */
	TopAccount_Product(8, 200,true,new String[]{ "TopAccount_Product" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-TopAccount_Product-WID"; //No I18N
		}
	},
	TopAccount_Req(8, 201,true,new String[]{ "TopAccount_Req" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-TopAccount_Req-WID"; //No I18N
		}
	},
	/**
	 * Module 12, Requester. A delegating graph for TopContacts_Req.
	 */
	TopContacts_Req(12, 202, true,new String[]{ "TopContacts_Req" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-TopContacts_Req-WID"; //No I18N
		}
	},
	/**
	 * A module 0 graph delegated to DashBoardUtil and gated on licensing by its
	 * isUnsupportedWidget override.
	 */
	RequestsVsProducts(0, 203,true,new String[]{ "RequestsVsProducts" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-RequestsVsProducts-WID"; //No I18N
		}
		
		// Without an SCP license this returns true. Otherwise it falls back to the constructor
		// flag, which is false because the report list is not empty.
		public boolean isUnsupportedWidget() {
			if(!ServiceDeskUtil.isSCPLicense()) { // Only supported with an SCP license
				return true;
			}
			return super.isUnsupportedWidget();
		}
		
	},
	RequestsVsContracts(0, 204,true,new String[]{ "RequestsVsContracts" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-RequestsVsContracts-WID"; //No I18N
		}
		
		public boolean isUnsupportedWidget() {
			if(!ServiceDeskUtil.isSCPLicense()) { // Only supported with an SCP license
				return true;
			}
			return super.isUnsupportedWidget();
		}
	},
	/**
	 * Delegates with a null bundle and null preference name, passing its JSP path as the URL
	 * argument. It then puts widget_displayname from bnd, overwriting any value under that key. It
	 * is also gated on the SCP license.
	 */
	ORByAccount(0, 205, false,new String[]{ "ORByAccount" }){
		public String getOrigBaseUrl() {
			return "/setup/ORByAccount.jsp"; // No I18n
		}
		
		public String getI18nKey() {
			return "sdp.reports.reportHome.ORByAccount"; // No I18n
		}
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson = DashBoardUtil.getInstance().getWidgetDetailJson(null, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null,  "/setup/ORByAccount.jsp");
			viewJson.put("widget_displayname", bnd.getString("sdp.reports.reportHome.ORByAccount"));
			return viewJson;
		}
		
		public boolean isUnsupportedWidget() {
			if(!ServiceDeskUtil.isSCPLicense()) { // Only supported with an SCP license
				return true;
			}
			return super.isUnsupportedWidget();
		}
	},
	/**
	 * Module 12 page widget built like ORByAccount: delegate with a null bundle and the JSP path,
	 * then set the title from bnd.
	 */
	AccountAndContactSummary(12, 206, false,new String[]{ "AccountAndContactSummary" }){
		public String getOrigBaseUrl() {
			return "/setup/AccountAndContactSummary.jsp"; // No I18n
		}
		
		public String getI18nKey() {
			return "scp.dashboard.widget.name.AccountAndContactSummary"; // No I18n
		}
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson = DashBoardUtil.getInstance().getWidgetDetailJson(null, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null,  "/setup/AccountAndContactSummary.jsp");
			viewJson.put("widget_displayname", bnd.getString("scp.dashboard.widget.name.AccountAndContactSummary"));
			return viewJson;
		}
	},
	/**
	 * Module 10, AccountContract. Same delegate-then-title build with the ContractExpirySummary
	 * page.
	 */
	ContractExpirySummary(10, 208, false,new String[]{ "ContractExpirySummary" }){
		public String getOrigBaseUrl() {
			return "/setup/ContractExpirySummary.jsp"; // No I18n
		}
		
		public String getI18nKey() {
			return "scp.dashboard.widget.name.ContractExpirySummary"; // No I18n
		}
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson = DashBoardUtil.getInstance().getWidgetDetailJson(null, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null,  "/setup/ContractExpirySummary.jsp");
			viewJson.put("widget_displayname", bnd.getString("scp.dashboard.widget.name.ContractExpirySummary"));
			return viewJson;
		}
	},
	/**
	 * Module 10 page for contract creation, built the same way as ContractExpirySummary.
	 */
	ContractCreationSummary(10, 209, false,new String[]{ "ContractCreationSummary" }){
		public String getOrigBaseUrl() {
			return "/setup/ContractCreationSummary.jsp"; // No I18n
		}
		
		public String getI18nKey() {
			return "scp.dashboard.widget.name.ContractCreationSummary"; // No I18n
		}
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson = DashBoardUtil.getInstance().getWidgetDetailJson(null, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null,  "/setup/ContractCreationSummary.jsp");
			viewJson.put("widget_displayname", bnd.getString("scp.dashboard.widget.name.ContractCreationSummary"));
			return viewJson;
		}
	},
	/**
	 * Module 8 delegating graph for AccountsByTimeZone.
	 */
	AccountsByTimeZone(8, 210,true,new String[]{ "AccountsByTimeZone" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-AccountsByTimeZone-WID"; //No I18N
		}
	},
	AccountsByIndustry(8, 211,true,new String[]{ "AccountsByIndustry" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-AccountsByIndustry-WID"; //No I18N
		}
	},
	/**
	 * Module 9, AllBU. A page widget delegated with a null bundle, titled afterwards from bnd.
	 */
	BUPendingRequestsByStatus(9, 212,false,new String[]{ "BUPendingRequestsByStatus" }){
		public String getOrigBaseUrl() {
			return "/setup/BUPendingRequestsByStatus.jsp"; // No I18n
		}
		
		public String getI18nKey() {
			return "scp.dashboard.widget.name.BUPendingRequestsByStatus"; // No I18n
		}
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson = DashBoardUtil.getInstance().getWidgetDetailJson(null, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null,  "/setup/BUPendingRequestsByStatus.jsp");
			viewJson.put("widget_displayname", bnd.getString("scp.dashboard.widget.name.BUPendingRequestsByStatus"));
			return viewJson;
		}
	},
	/**
	 * Shares its JSP with BUPendingRequestsByStatus; the type=bySrep query tells the two apart.
	 * getOrigBaseUrl returns the same URL.
	 */
	BUPendingRequestsBySrep(9, 213,false,new String[]{ "BUPendingRequestsBySrep" }){
		public String getOrigBaseUrl() {
			return "/setup/BUPendingRequestsByStatus.jsp?type=bySrep"; // No I18n
		}
		
		public String getI18nKey() {
			return "scp.dashboard.widget.name.BUPendingRequestsBySrep"; // No I18n
		}
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson = DashBoardUtil.getInstance().getWidgetDetailJson(null, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null,  "/setup/BUPendingRequestsByStatus.jsp?type=bySrep");
			viewJson.put("widget_displayname", bnd.getString("scp.dashboard.widget.name.BUPendingRequestsBySrep"));
			return viewJson;
		}
	},
	
	/**
	 * Module 13, AllBUAccountContract. A page widget built on BUContractExpirySummary.jsp.
	 */
	BUContractSummary(13, 214,false,new String[]{ "BUContractSummary" }){
		public String getOrigBaseUrl() {
			return "/setup/BUContractExpirySummary.jsp"; // No I18n
		}
		
		public String getI18nKey() {
			return "scp.dashboard.widget.name.BUContractSummary"; // No I18n
		}
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson = DashBoardUtil.getInstance().getWidgetDetailJson(null, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null,  "/setup/BUContractExpirySummary.jsp");
			viewJson.put("widget_displayname", bnd.getString("scp.dashboard.widget.name.BUContractSummary"));
			return viewJson;
		}
	},
	
	/**
	 * Shares RequestApprochingSLA.jsp with the next constant, separated by type=firstResponse
	 * against type=resolution.
	 */
	RequestApprochingFRSLA(9, 216, false,new String[]{ "RequestApprochingFRSLA" }){
		public String getOrigBaseUrl() {
			return "/setup/RequestApprochingSLA.jsp?type=firstResponse"; // No I18n
		}
		
		public String getI18nKey() {
			return "scp.dashboard.widget.name.RequestApprochingFRSLA"; // No I18n
		}
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson = DashBoardUtil.getInstance().getWidgetDetailJson(null, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null,  "/setup/RequestApprochingSLA.jsp?type=firstResponse");
			viewJson.put("widget_displayname", bnd.getString("scp.dashboard.widget.name.RequestApprochingFRSLA"));
			return viewJson;
		}
	},

	RequestApprochingSLA(9, 217, false,new String[]{ "RequestApprochingSLA" }){
		public String getOrigBaseUrl() {
			return "/setup/RequestApprochingSLA.jsp?type=resolution"; // No I18n
		}
		
		public String getI18nKey() {
			return "scp.dashboard.widget.name.RequestApprochingSLA"; // No I18n
		}
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson = DashBoardUtil.getInstance().getWidgetDetailJson(null, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, null,  "/setup/RequestApprochingSLA.jsp?type=resolution");
			viewJson.put("widget_displayname", bnd.getString("scp.dashboard.widget.name.RequestApprochingSLA"));
			return viewJson;
		}
	},

	/**
	 * Module 9 delegating graph with its own preference name.
	 */
	BURequestsBySLA(9, 218,true,new String[]{ "BURequestsBySLA" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-BURequestsBySLA-WID"; //No I18N
		}
	},
	BUInboundRequests(9, 219,true,new String[]{ "BUInboundRequests" }){
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport, widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}
		
		public String getGraphTypePreferenceName() throws Exception {
			return "DASHBOARD-MSP-BUInboundRequests-WID"; //No I18N
		}
	},
	
	/**
	 * Module 11, Solution. A non-graph list whose default URL already carries fromDashBoard and
	 * type parameters.
	 */
	ApprovalPendingSolutions(11, 220,false,new String[]{ "ApprovalPendingSolutions" }) {
		public String getOrigBaseUrl() {
			return "/home/widgets/PopularSolutions.jsp?fromDashBoard=true&type=ApprovalPendingSolutions";
		}
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject taskStatusMap = new JSONObject();
			taskStatusMap.put("module", MODULES[moduleIndex]);
			// The default URL already has a query, so urlConj is "&". The result is
			// /home/widgets/PopularSolutions.jsp?fromDashBoard=true&type=ApprovalPendingSolutions&viewFullReport=false.
			String repByTypeUrl = baseUrl != null ? baseUrl : "/home/widgets/PopularSolutions.jsp?fromDashBoard=true&type=ApprovalPendingSolutions";
			String urlConj = repByTypeUrl.contains("?") ? "&" : "?";
			taskStatusMap.put("isgraph", isGraphBasedReport);
			taskStatusMap.put("url", repByTypeUrl + urlConj + "viewFullReport=false");
			taskStatusMap.put("widgetid", data_widgetid);
			taskStatusMap.put("widget_displayname", bnd.getString("sdp.solution.listview.approvalpendingsolutions"));
			return taskStatusMap;
		}
	},
	/**
	 * Same build as ApprovalPendingSolutions with type=RecentSolutions and the
	 * scp.dashboard.widget.name.RecentSolutions title.
	 */
	RecentSolutions(11, 221,false,new String[]{ "RecentSolutions" }) {
		public String getOrigBaseUrl() {
			return "/home/widgets/PopularSolutions.jsp?fromDashBoard=true&type=RecentSolutions";
		}
		
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,
				String baseUrl) throws Exception {
			JSONObject taskStatusMap = new JSONObject();
			taskStatusMap.put("module", MODULES[moduleIndex]);
			String repByTypeUrl = baseUrl != null ? baseUrl : "/home/widgets/PopularSolutions.jsp?fromDashBoard=true&type=RecentSolutions";
			String urlConj = repByTypeUrl.contains("?") ? "&" : "?";
			taskStatusMap.put("isgraph", isGraphBasedReport);
			taskStatusMap.put("url", repByTypeUrl + urlConj + "viewFullReport=false");
			taskStatusMap.put("widgetid", data_widgetid);
			taskStatusMap.put("widget_displayname", bnd.getString("scp.dashboard.widget.name.RecentSolutions"));
			return taskStatusMap;
		}
	};
	
	/**
	 * Constructor graph flag, written as isgraph by most builders. All_Assets computes its own
	 * value instead.
	 */
	final boolean isGraphBasedReport;
	/**
	 * Index into MODULES, MODULE_ROLES, MODULE_NORMALIZED_NAMES and I18N_MODULE_KEYS. Valid values
	 * are 0 to 13, the arrays' shared length.
	 */
	final int moduleIndex;
	/**
	 * Number given to each constant, returned by getWidgetIdInModule and shown by toString. It is
	 * separate from both data_widgetid and the ids from getWidgetId.
	 */
	final int widgetIdInModule;
	/**
	 * Report names passed to DashBoardUtil.getWidgetId. Single-report constants use index 0, and
	 * the two summary page constants pass an empty array.
	 */
	final String widgetReportNames[];
	/**
	 * True exactly when the report array was empty. Three constants override isUnsupportedWidget
	 * to add a license check.
	 */
	final boolean unSupportedWidget;
	/**
	 * Not final and not set by the constructor. It is written by the request-based
	 * getWidgetDetailJson just before it delegates. The five-argument overloads read it through
	 * getSelectedFilter. An enum constant is a single instance, so this field is shared by every
	 * caller of that constant; the request-based form holds the constant's lock from the write to
	 * the read. Calling the five-argument overload directly uses whatever value was
	 * stored last, or null if none was ever stored.
	 */
	String viewType;
	
	/**
	 * The four module arrays are parallel. Index 7 gives MSP_Executive, role MSPDashboardOwner,
	 * normalized name MSP_Executive and key common.dashboard. A new module needs an entry at the
	 * same position in all four.
	 */
	private static final String MODULES[] = new String[] { "Request", "Asset", "Change", "Problem", "Purchase", "Contract", "Project", "MSP_Executive", "Customer", "AllBU", "AccountContract","Solution","Requester","AllBUAccountContract" };
	/**
	 * Several modules share a role, such as SDAdmin at indices 6, 10 and 13.
	 */
	private static final String MODULE_ROLES[] = new String[] { "ViewRequests", "ViewInventoryWS", "ViewChanges", "ViewProblems", "ViewPurchaseOrder", "ViewContract","SDAdmin","MSPDashboardOwner","ViewAccounts","ViewRequests","SDAdmin","ViewSolutions","ViewRequester","SDAdmin"};
	private static final String MODULE_NORMALIZED_NAMES[] = new String[] { "Requests", "Assets", "ChangeModule", "ProblemModule", "Purchase", "Contracts", "Projects", "MSP_Executive", "Customer", "AllBU", "AccountContract","Solution","Requester","AllBUAccountContract" };
	private static final String I18N_MODULE_KEYS[]        = new String[] { "sdp.header.requests","sdp.header.resources","sdp.header.changes", "sdp.header.problems", "sdp.header.newpo", "sdp.header.contracts", "sdp.header.projects", "common.dashboard","Customer","sdp.admin.departmentsettings.departments.all","AccountContract","Solution","Requester","AllBUAccountContract"};
	/**
	 * Default content URL and base of the KPI tile URL. Some constants repeat the same literal as
	 * their fallback.
	 */
	private static final String WIDGET_URL = "/WidgetDetails.do";
	
	/**
	 * LinkedHashMap keeps insertion order, which becomes the order of the dropdown options built
	 * from these maps.
	 */
	private static final Map<String, String> REQ_BY_TIME_OPTIONS_MAP = new LinkedHashMap<String,String>();
	private static final Map<String, String> MILESTONE_DUE_OPTIONS_MAP = new LinkedHashMap<String,String>();
	private static final Map<String, String> PROJ_DUE_OPTIONS_MAP = new LinkedHashMap<String,String>();
	private static final Map<String, String> PROJ_VIOLATION_OPTIONS_MAP = new LinkedHashMap<String,String>();
	
	/**
	 * CHANGETYPE_IDS and CHANGETYPE_KEYS are parallel: the id at index i is labelled with the key
	 * at index i.
	 */
	private static final String CHANGETYPE_IDS[] = new String[]{ "CHANGETYPE", "PRIORITY", "URGENCY", "IMPACT", "CATEGORY" };
	private static final String CHANGETYPE_KEYS[]  = new String[]{  "common.type", "sdp.requests.common.priority", "sdp.itil.common.urgency", "sdp.change.impact", "sdp.requests.common.category"};
	
	static {
		// Fills the option maps once at class initialization. Each key becomes an option id, and
		// each value is resolved as that option's label.
		REQ_BY_TIME_OPTIONS_MAP.put("this_week", "sdp.reports.thisweek");
		REQ_BY_TIME_OPTIONS_MAP.put("last_week", "sdp.reports.lastweek");
		REQ_BY_TIME_OPTIONS_MAP.put("this_month", "sdp.reports.thismonth");
		REQ_BY_TIME_OPTIONS_MAP.put("last_month", "sdp.reports.lastmonth");
		
		MILESTONE_DUE_OPTIONS_MAP.put("this_week", "sdp.reports.thisweek");
		MILESTONE_DUE_OPTIONS_MAP.put("next_week", "sdp.home.globalview.nextweek"); 
		
		PROJ_DUE_OPTIONS_MAP.put("this_month", "sdp.common.thismonth");
		PROJ_DUE_OPTIONS_MAP.put("next_month", "sdp.common.nextmonth"); 
		
		PROJ_VIOLATION_OPTIONS_MAP.put("Cost", "widgets.project.costbyOwner");
		PROJ_VIOLATION_OPTIONS_MAP.put("Hours", "widgets.project.hoursbyOwner");
	}
	
	/**
	 * Runs for each constant before the static fields declared after the constants are
	 * initialized. It must therefore not read MODULES or the option maps. It stores its arguments
	 * and derives unSupportedWidget.
	 */
	DashBoardWidgetDetailsEnum(int moduleIndex, int widgetIdInModule, boolean isGraph, String[] reportOptions) {
		this.widgetIdInModule = widgetIdInModule;
		this.moduleIndex      = moduleIndex;
		isGraphBasedReport    = isGraph;
		widgetReportNames     = reportOptions;
		unSupportedWidget     = (reportOptions.length == 0);
	}
	
	/**
	 * Copies keys in the source map's order and resolves each value as a resource key, turning
	 * this_week into the text of sdp.reports.thisweek. The source map is left unmodified.
	 */
	private static Map<String,String> convertMapValuesToI18NValues(Map<String, String> map,SDResourceBundle bnd) throws Exception{
		Map<String,String> resultMap = new LinkedHashMap<String,String>();
		Iterator<Map.Entry<String, String>> itr = map.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, String> entry = itr.next();
			resultMap.put(entry.getKey(), bnd.getString(entry.getValue()));
		}
		return resultMap;
	}
	
	/**
	 * Builds one unnamed group: each type id is labelled by the baseKey pattern with the resolved
	 * keys[i] text as its parameter. keys must be at least as long as types.
	 */
	private static JSONObject getBirdsViewTypeDropdownJson(String baseKey, String types[],String keys[],SDResourceBundle bnd) throws Exception{
		JSONArray options = new JSONArray();
		for (int i = 0; i < types.length; i++) {
			JSONObject optionObj = new JSONObject();
			optionObj.put("id", types[i]);
			optionObj.put("displayname", bnd.getString(baseKey,new Object[]{bnd.getString(keys[i])}));
			options.put(optionObj);
		}
		return new JSONObject().put("options", options);
	}
	
	/**
	 * Returns a group named time with seven fixed periods, this_week through next_30_days. time
	 * and timeDisplay must stay parallel.
	 */
	private static JSONObject getBirdsViewTimePeriodDropdownJson(SDResourceBundle bnd) throws Exception{
		JSONObject timePeriodOptions = new JSONObject();
		timePeriodOptions.put("name", "time");
		String time[] = new String[] { "this_week", "next_week", "this_month", "next_month", "next_7_days", "next_15_days", "next_30_days" }; 
		String timeDisplay[] = new String[] { "sdp.reports.thisweek", "sdp.home.globalview.nextweek", "sdp.reports.thismonth", "sdp.home.globalview.nextmonth", "sdp.home.globalview.next7days", "sdp.home.globalview.next15days", "sdp.home.globalview.next30days" }; 
		JSONArray options = new JSONArray();
		for (int i = 0; i < time.length; i++) {
			JSONObject optionObj = new JSONObject();
			optionObj.put("id", time[i]);
			optionObj.put("displayname", bnd.getString(timeDisplay[i]));
			options.put(optionObj);
		}
		timePeriodOptions.put("options", options);
		return timePeriodOptions;
	}
	
	/**
	 * Each constant's own builder. baseUrl replaces the default content URL for the constants that
	 * read it.
	 */
	public abstract JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid, String baseUrl) throws Exception;

	/**
	 * Chooses viewType in this order: the viewType request parameter, then assetHome when
	 * isAssetBuild() is true, then the viewId parameter, then the user's default dashboard view.
	 */
	public synchronized JSONObject getWidgetDetailJson(HttpServletRequest request, SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid) throws Exception {
		String viewType = request.getParameter("viewType");
		if (viewType != null) {
			this.viewType = viewType;
		} else {
			String viewId    = request.getParameter("viewId");
			// Because the asset-build check comes before viewId, on such a build the viewId
			// parameter is ignored.
			boolean isAEBuild = ServiceDeskUtil.getInstance().isAssetBuild();
			if (isAEBuild) {
				this.viewType = "assetHome";
			} else if (viewId != null) {
				this.viewType = viewId;
			} else {
				this.viewType = ManagerialDashBoardUtil.getInstance().getDefaultUserDashboardView();
			}
		}
		// Passing a null baseUrl makes each constant fall back to its own default URL.
		return getWidgetDetailJson(bnd, accountId, siteId, data_widgetid, null);
	}

	/**
	 * All_Assets is the only constant that overrides this, and it returns true.
	 */
	public boolean hasMultiBaseUrl() {
		return false;
	}
	/**
	 * Defaults to /WidgetDetails.do. Table and page constants return their own path, and
	 * All_Assets returns one that depends on preference.
	 */
	public String getOrigBaseUrl() {
		return WIDGET_URL;
	}
	
	/**
	 * Returns the constructor flag and ignores the map; only the All_Assets override reads it.
	 */
	public boolean isGraphBasedReport(Map requestParamMap) {
		return isGraphBasedReport;
	}
	
	/**
	 * The default label key is the display-name key of the first report's widget id. Both
	 * constants with an empty report list override this method.
	 */
	public String getI18nKey() throws Exception {
		String id = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
		return DashBoardUtil.getInstance().getWidgetDisplayName(id);
	}

	/**
	 * The default title takes no format parameters. RequestReceived and RequestClosed return their
	 * day count instead.
	 */
	public JSONArray getI18nParam() throws Exception {
		return new JSONArray();
	}
	/**
	 * This getter and the next three index parallel arrays by moduleIndex, so for a Project
	 * constant they return Project, SDAdmin, Projects and sdp.header.projects.
	 */
	public String getModuleName() {
		return MODULES[moduleIndex];
	}
	
	public String getModuleRoleName() {
		return MODULE_ROLES[moduleIndex];
	}
	
	public String getModuleNormalizedName() {
		return MODULE_NORMALIZED_NAMES[moduleIndex];
	}

	public String getI18NModuleKey(){
		return I18N_MODULE_KEYS[moduleIndex];
	}
	
	public int getWidgetIdInModule() {
		return widgetIdInModule;
	}
	
	/**
	 * The default is Dashboard_Graph_ plus the constant name, for example
	 * Dashboard_Graph_TaskSummary; the overrides return fixed names.
	 */
	public String getGraphTypePreferenceName() throws Exception {
		return "Dashboard_Graph_"+this.name(); //No I18N
	}
	
	/**
	 * Returns a new array one longer than the input with newvalue last, so {a, b} and c give {a,
	 * b, c}. The input array is left unchanged.
	 */
	private static String[] addToArray(String[] array, String newvalue) { 
		String[] extended = new String[array.length+1]; 
		int i; 
		for(i=0;i<array.length;i++) 
			extended[i] = array[i]; 
		extended[i] = newvalue; 
		return extended; 
	}
	
	/**
	 * Maps options[i] to displayNames[i] for each index of options, so displayNames must be at
	 * least as long. A repeated option keeps its first map position but takes the later value.
	 */
	private static void populateMap(Map<String,String> map,String[] options,String[] displayNames){
		for (int i = 0; i < options.length; i++) {
			map.put(options[i], displayNames[i]);
		}
		return;
	}
	/**
	 * Returns a fixed-size view over MODULES, so add or remove on it throws
	 * UnsupportedOperationException.
	 */
	public static List getUnmodifiedModuleNameList() {
		// The MSP check runs first. Only when it fails does the MSP-or-SCP check decide between
		// seven modules and all fourteen.
		if (ServiceDeskUtil.isMSPLicense()) {
			return Arrays.asList(MODULES).subList(0, 8); // MSP: modules up to MSP_Executive
		}
		else if (!(ServiceDeskUtil.isMSPOrSCP())) { // Neither MSP nor SCP: drop MSP_Executive and the modules after it
			return Arrays.asList(MODULES).subList(0, 7);
		}
		return Arrays.asList(MODULES);
	}
	
	/**
	 * The SCP-gated constants call this through super once the license check passes.
	 */
	public boolean isUnsupportedWidget() {
		return unSupportedWidget;
	}
	/**
	 * Returns the visible component types with their internal type, resource type and resource
	 * category rows. It reads the cache entry PRODUCTTYPESDO first.
	 */
	static private DataObject getAllComponentTypes() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ComponentType");
		tableNames.add("ResourceType");
		tableNames.add("InternalComponentType");
		tableNames.add("ResourceCategory");
		DataObject ptDO = (DataObject) CacheManager.getCacheRepository().getFromCache("PRODUCTTYPESDO", tableNames, true);
		if (ptDO == null) {
			// On a cache miss, ComponentType is the base table and the other three are left-joined
			// on their id columns. A type lacking a match still appears.
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentType"));
			String[] typeId = { "COMPONENTTYPEID" };
			Join typeJoin = new Join("ComponentType", "InternalComponentType", typeId, typeId, Join.LEFT_JOIN);
			sql.addJoin(typeJoin);
			sql.addSelectColumn(Column.getColumn("ComponentType", "*"));
			sql.addSelectColumn(Column.getColumn("InternalComponentType", "*"));
			String[] resourceTypeId = { "RESOURCETYPEID" };
			Join resourceTypeJoin = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId,
					Join.LEFT_JOIN);
			sql.addJoin(resourceTypeJoin);
			String[] resourceCategoryId = { "RESOURCECATEGORYID" };
			Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", resourceCategoryId,
					resourceCategoryId, Join.LEFT_JOIN);
			sql.addJoin(resourceCategoryJoin);
			sql.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
			sql.addSelectColumn(Column.getColumn("ResourceType", "*"));
			// Only rows whose ISVISIBLE column is true are fetched.
			sql.setCriteria(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), true, QueryConstants.EQUAL));
			ptDO = DataAccessUtil.getInstance().get(sql);
			// The result is stored under the same key and with the same table list used for the
			// lookup.
			CacheManager.getCacheRepository().addToCache("PRODUCTTYPESDO", ptDO, tableNames);
		}
		return ptDO;
	}
	/**
	 * For TaskSummary this gives: Module : Request, WidgetIdInEnum : 3, isGraph : false.
	 */
	public String toString() {
		return "Module : "+getModuleName()+", WidgetIdInEnum : "+widgetIdInModule+", isGraph : "+isGraphBasedReport;
	}
	
}
