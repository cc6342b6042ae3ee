/*
 * Serves dashboard widget content to technicians. It first checks that the Dashboard module is on
 * and that the user is a technician, then looks up the widget's module and checks the matching
 * view permission. After that it either forwards a single label, value and link for KPI widgets,
 * on MSP or SCP builds only, or writes the widget's chart data straight into the response as JSON.
 * The KPI and JSON paths are reached only when the protected permission method returns true.
 */
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class WidgetDetailsAction extends Action {

	private static Logger logger = Logger.getLogger(WidgetDetailsAction.class.getName());
	public ActionForward execute(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
			{
		if(!(ServiceDeskUtil.getInstance().isModuleEnabled("Dashboard"))){
			// Returning null makes Struts skip forwarding, so the client gets no widget content
			// while the Dashboard module is off.
			return null;
		}
		// Prevent end user from accessing dashboard widgets.
		if(!("Technician".equals(ServiceDeskUtil.getInstance().getUserType()))){
			return mapping.findForward("AuthError");
		}
		String widgetId = request.getParameter("widgetId");
		String widgetModule = DashBoardUtil.getInstance().getWidgetModule(widgetId);
		boolean isPermitted = checkUserModulePermission(request, widgetModule,widgetId);
		if(!isPermitted){
			return mapping.findForward("AuthError");
		}
		request.setAttribute("widgetModule", widgetModule);	
		/*  Start data for KPI widgets  */
		if(ServiceDeskUtil.isMSPOrSCP())
		{
			String isKPIWidget = request.getParameter("isKPIWidget");
			if("true".equals(isKPIWidget)){
				String lable = "";
				String value ="";
				String url="";
				// Any failure while reading chart data is only logged, and the KPI view still
				// opens with whatever label, value and link were filled in before the error.
				try{
					Map chartData = DashBoardUtil.getInstance().getChartData(request,widgetId);
					Map data = (Map)chartData.get("Data");
					url  = (String)chartData.get("link");
					// Only the last key visited survives the loop, so for a map with several
					// entries the label and value depend on the map's iteration order; an empty
					// map leaves the label as initialised.
					for(Iterator itr= data.keySet().iterator(); itr.hasNext();){
						lable = (String)itr.next();
					}
					value = (String)data.get(lable);
				}catch(Exception e){
					logger.log(Level.INFO,"Error on geting kpi widget details {0}",e.getMessage());
					e.printStackTrace();
				}
				Map result = new HashMap();
				result.put("lable", lable);
				result.put("value", value);
				result.put("url", url);
				request.setAttribute("data", result);
				return mapping.findForward("showkpiwidgets");
			}

		}
		/*  End data for KPI widgets  */

		String forwardTo = null;
		if(widgetId != null)
		{
			String data = DashBoardUtil.getInstance().getJSONData(request);
			// graphType is read back from a request attribute after getJSONData runs; if nothing
			// has set it, null goes into the map.
			String graphType = (String) request.getAttribute("graphType");
			Map chartData = new HashMap();
			chartData.put("chartData",new JSONObject(data));
			chartData.put("graphType", graphType);
			chartData.put("isJsonChartData", Boolean.valueOf(true));
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			// The whole reply is the JSON body written here, holding the parsed chart data, the
			// graph type and a flag marking the data as JSON.
			response.getWriter().write(new JSONObject(chartData).toString());
			return mapping.findForward(null);
		}
		return mapping.findForward(forwardTo);
			}
	/**
	 * Holders of the SDAdmin role pass outright. Otherwise the widget's module picks which view
	 * permission to test, and any module not listed keeps false, so its widgets are refused.
	 */
	protected boolean checkUserModulePermission(HttpServletRequest request,String widgetModule, String widgetId) throws Exception
	{
		boolean permitted = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");//Administrator Roles bypassed
		if(!permitted)
		{
			SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			if("Request".equals(widgetModule)){
				permitted = sdpAuthUtil.isUserPermitted(request, "ViewRequests");
			}else if("Change".equals(widgetModule)){
				permitted = sdpAuthUtil.isUserPermitted(request, "ViewChanges");
			}else if("Problem".equals(widgetModule)){
				permitted = sdpAuthUtil.isUserPermitted(request, "ViewProblems");
			}else if("Asset".equals(widgetModule)){
				permitted = sdpAuthUtil.isUserPermitted(request, "ViewInventoryWS");
				String widgetName = DashBoardUtil.getInstance().getWidgetName(widgetId);
				if("POSummary".equals(widgetName))
				{
					// For Asset widgets, the purchase-order and contract summaries also open for
					// users who hold only that module's view permission; for example, a user
					// without ViewInventoryWS but with ViewPurchaseOrder passes for POSummary.
					permitted = permitted || sdpAuthUtil.isUserPermitted(request, "ViewPurchaseOrder");
				}
				else if("ContractSummary".equals(widgetName))
				{
					permitted = permitted || sdpAuthUtil.isUserPermitted(request, "ViewContract");
				}
				
			}else if("Project".equals(widgetModule)){
				// Outside a service-desk build, Project widgets stay refused because permitted
				// remains false.
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
				{
					// The bridge is loaded by class name through reflection on every call, and any
					// failure to load it propagates as an exception from this method.
					AeSdpBridgeInterface sdpBridge = (com.adventnet.servicedesk.util.AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					permitted = sdpBridge.isUserAllowedToViewProjectsTab();
				}
			}else if(ServiceDeskUtil.isMSPLicense() && "MSP_Executive".equals(widgetModule)){
				permitted = ServiceDeskUtil.getInstance().isUserContainsRole("MSPDashboardOwner");
			}
		}
		return permitted;
	}
}
