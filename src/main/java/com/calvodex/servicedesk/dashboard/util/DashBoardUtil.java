/*
 * Reads widget facts from DashBoardWidget by the value of one column, builds a widget's descriptor
 * and computes its chart data. getJSONData is the entry for a chart request: it maps the widgetId
 * parameter to its report name and stores the user's graph type on the request. It then calls
 * getChartData, which counts Request rows grouped by the widget's GROUPBYCOLUMN, optionally
 * limited by the time parameter. One shared instance serves every caller and keeps no state.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The widget catalogue (table DashBoardWidget: widget id, report name, display-name key, module,
 * stored properties and, for a request widget, the Request column its chart counts by), the
 * user's saved choices, and the chart data of a widget computed from the module's records.
 */
public class DashBoardUtil {

	private static final DashBoardUtil INSTANCE = new DashBoardUtil();

	private DashBoardUtil() {
	}

	public static DashBoardUtil getInstance() {
		return INSTANCE;
	}

	/** The column of the catalogue row whose column "by" holds the value, as text; null without one. */
	private String getWidgetValue(String by, Object value, String column) throws Exception {
		// Finds the row whose given column equals the value and takes the named column. A null
		// result stays null instead of becoming the text "null".
		Object result = DBUtilities.getInstance().getResultObject("DashBoardWidget", new Criteria(Column.getColumn("DashBoardWidget", by), value, QueryConstants.EQUAL), column);
		return result == null ? null : result.toString();
	}

	public String getWidgetId(String reportName) throws Exception {
		return getWidgetValue("REPORTNAME", reportName, "WIDGETID");
	}

	/** The report name of the widget, e.g. POSummary. */
	public String getWidgetName(String widgetId) throws Exception {
		return getWidgetValue("WIDGETID", widgetId, "REPORTNAME");
	}

	/** The module of the widget, e.g. Request or Asset. */
	public String getWidgetModule(String widgetId) throws Exception {
		return getWidgetValue("WIDGETID", widgetId, "MODULE");
	}

	/** The i18n key of the widget's title. */
	public String getWidgetDisplayName(String widgetId) throws Exception {
		return getWidgetValue("WIDGETID", widgetId, "DISPLAYNAME");
	}

	/** The widget's stored settings, e.g. Request_Received_In_Last_X_Days. */
	public JSONObject getWidgetPropertyValue(String widgetId) throws Exception {
		String properties = getWidgetValue("WIDGETID", widgetId, "PROPERTIES");
		// Missing properties give an empty object, so callers can use its opt methods without a
		// null check.
		return properties == null ? new JSONObject() : new JSONObject(properties);
	}

	/** The current user's saved choice in the widget's dropdown on the dashboard view, or null. */
	public String getSelectedFilter(String widgetEnumName, String viewType) throws Exception {
		// The preference key joins the two names with an underscore, e.g. widget W and view list
		// give W_list, read for the current request's account.
		return ServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(), widgetEnumName + "_" + viewType);
	}

	/**
	 * The descriptor of a widget of the report: its chart at the URL with its widget id, its title
	 * (without a bundle the caller sets it) and the user's saved graph type of the preference name.
	 */
	public JSONObject getWidgetDetailJson(SDResourceBundle bnd, String data_widgetid, String module, boolean isGraph, String reportName, Long accountId, String graphTypePrefName, String url) throws Exception {
		// The catalogue id of the report is kept apart from data_widgetid, the id the page gives
		// the widget; the descriptor holds both.
		String widgetId = getWidgetId(reportName);
		JSONObject widget = new JSONObject();
		widget.put("module", module);
		widget.put("isgraph", isGraph);
		widget.put("widgetid", data_widgetid);
		widget.put("actualWidgetId", widgetId);
		// The widget id is joined with ? or & depending on whether the URL already has a query:
		// a.do gives a.do?widgetId=7, and a.do?x=1 gives a.do?x=1&widgetId=7.
		widget.put("url", url + (url.contains("?") ? "&" : "?") + "widgetId=" + widgetId);
		if (bnd != null) {
			widget.put("widget_displayname", bnd.getString(getWidgetDisplayName(widgetId)));
		}
		if (graphTypePrefName != null) {
			widget.put("graphType", ServiceDeskUtil.getInstance().getUserPreference(accountId, graphTypePrefName));
		}
		return widget;
	}

	/** The chart data of the request's widgetId as JSON; sets the user's saved graph type as "graphType". */
	public String getJSONData(HttpServletRequest request) throws Exception {
		String widgetId = request.getParameter("widgetId");
		String reportName = getWidgetName(widgetId);
		// Only the first enum constant whose report names include this report sets graphType. With
		// no match the attribute stays unset.
		for (DashBoardWidgetDetailsEnum widget : DashBoardWidgetDetailsEnum.values()) {
			if (Arrays.asList(widget.widgetReportNames).contains(reportName)) {
				request.setAttribute("graphType", ServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(), widget.getGraphTypePreferenceName()));
				break;
			}
		}
		return new JSONObject(getChartData(request, widgetId)).toString();
	}

	/**
	 * {"Data": label to count}: for a request widget with a column to count by, the requests per
	 * value of that column (per technician by name), of the period of the "time" option if one is
	 * given; for any other widget an empty data set, as this program holds no records of the other
	 * modules.
	 */
	public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {
		Map<String, String> data = new LinkedHashMap<>();
		String groupBy = getWidgetValue("WIDGETID", widgetId, "GROUPBYCOLUMN");
		// Both conditions must hold: the module is Request and a group-by column is stored.
		// Otherwise Data stays empty.
		if ("Request".equals(getWidgetModule(widgetId)) && groupBy != null) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("Request"));
			Column label = Column.getColumn("Request", groupBy);
			if ("TECHNICIANID".equals(groupBy)) {
				// The left join keeps requests with no technician; their FIRST_NAME is null and
				// gets the not-assigned label below. Grouping is on the first name, so technicians
				// who share one are counted together.
				query.addJoin(new Join("Request", "AaaUser", new String[] {"TECHNICIANID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
				label = Column.getColumn("AaaUser", "FIRST_NAME");
			}
			query.addSelectColumn(label);
			query.addSelectColumn(Column.getColumn("Request", "REQUESTID").count());
			// With no time parameter the criteria is null and every request is counted.
			query.setCriteria(getCreatedTimeCriteria(request.getParameter("time")));
			// Grouping on the same column that is selected makes each result row one label with
			// its count.
			query.setGroupByClause(new GroupByClause(Arrays.asList(new GroupByColumn(label, true))));
			for (Object[] values : DButilities.getInstance().executeAndGetValueFromDB(query, false)) {
				// values[0] is the label and values[1] the count. A null label takes the bundle's
				// not-assigned text, and the LinkedHashMap keeps the rows in result order.
				data.put(values[0] != null ? values[0].toString() : new SDResourceBundle(request).getString("sdp.dashboard.notassigned"), values[1].toString());
			}
		}
		Map chartData = new HashMap();
		chartData.put("Data", data);
		return chartData;
	}

	/** Requests created in the period (this_week, last_month, last_7_days, ...); null for no period. */
	private Criteria getCreatedTimeCriteria(String time) {
		// No time, or a null range from getFromToTimes, yields no criteria.
		Long[] range = time == null ? null : DateTime.getFromToTimes(time);
		if (range == null) {
			return null;
		}
		Column created = Column.getColumn("Request", "CREATEDTIME");
		// Both ends are inclusive, so a request created exactly at either bound is counted.
		return new Criteria(created, range[0], QueryConstants.GREATER_EQUAL).and(new Criteria(created, range[1], QueryConstants.LESS_EQUAL));
	}
}
