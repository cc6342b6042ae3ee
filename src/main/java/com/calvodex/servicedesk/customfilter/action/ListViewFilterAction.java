/*
 * Handles a Struts request to open a module's list-view custom filter. It checks whether the
 * current user may add filters for the requested module, sets which header tab is highlighted, and
 * forwards to either the advanced-search view or the custom-filter view. A static map, built once
 * when the class loads, pairs module names with the list-view link that the filter page receives
 * as the cclink attribute. Users who may not add filters are forwarded to AuthError.
 */
package com.calvodex.servicedesk.customfilter.action;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action class is written for listviews filtering
 */
public class ListViewFilterAction extends Action
{
	private static HashMap<String,String> forwardLinksMap = new HashMap<String, String>();
	/**
	 * The accountcontract entry exists only if the MSP/SCP check passes at class load, so later
	 * changes to that check do not alter the map.
	 */
	static
	{
		forwardLinksMap.put("project", "ProjectListView");
		forwardLinksMap.put("change", "ChangesList");
		if(ServiceDeskUtil.isMSPOrSCP())
		{
			forwardLinksMap.put("accountcontract", "ViewOtherContractView");
		}
	}
	
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		ActionForward newAf = null;
		Long userid = ServiceDeskUtil.getInstance().getUserId();
		String module = request.getParameter("module");
		String action = request.getParameter("action");
		if(CustomFilterUtil.getInstance().isAllowedToAddFilter(userid, module, false))
		{
			if("project".equalsIgnoreCase(module)){
				request.setAttribute("TAB_SELECT", "sdp.header.projects");
				if(ServiceDeskUtil.getInstance().isMSPLicense() && !ServiceDeskUtil.getInstance().isTechnician()){
					Long userAccount = MSPFactory.getAccountUtil().getRequesterAccount(userid);
					// The requester's account id is stored in the session as a string, so later
					// requests in the same session can read it back.
					request.getSession().setAttribute("WF_ACCOUNTID", userAccount.toString());
				}
			}
			else if("task".equalsIgnoreCase(module)){
				request.setAttribute("TAB_SELECT", "sdp.header.home");
			}else if("change".equalsIgnoreCase(module)){
				request.setAttribute("TAB_SELECT", "sdp.header.changes");
			}else if(ServiceDeskUtil.isMSPOrSCP() && "accountcontract".equalsIgnoreCase(module)){
				if(ServiceDeskUtil.isMSPLicense()){
					request.setAttribute("TAB_SELECT", "sdp.header.admin");
				}else{
					request.setAttribute("TAB_SELECT", "sdp.header.contracts");
				}
			}
			if(action != null && action.equals("advsearch"))
			{
				newAf = mapping.findForward("advsearch");
			}
			else
			{
				// The map lookup is case-sensitive, unlike the equalsIgnoreCase tab checks above,
				// so "Project" gets a tab but a null cclink, as do unmapped modules such as
				// "task".
				String cclink = forwardLinksMap.get(module);
				newAf = mapping.findForward("customFilter");
				request.setAttribute("cclink",cclink);
			}
		}
		else
		{
			newAf = mapping.findForward("AuthError");
		}
		return newAf;
	}
}
