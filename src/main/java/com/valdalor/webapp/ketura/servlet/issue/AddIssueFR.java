package com.valdalor.webapp.ketura.servlet.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.licence.runtime.KeturaLicenceFile;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Request response servlet which handles adding a issue to the db from the <code>AddIssueF</code> file.
 */
public class AddIssueFR extends AuthenticatedArticleServlet
{
	/*
	 * Request parameter names for the page.
	 */
    /**
     * The name of the <i>Apply</i> button pressed in this article.
     */
	private static final String REQUEST_PARAMETER_NAME_APPLY = "Apply";
    /**
     * The name of the <i>Cancel</i> button pressed in this article.
     */
	private static final String REQUEST_PARAMETER_NAME_CANCEL = "Cancel";
	/**
	 * The name of the drop down box for component selection.
	 */
	private static final String REQUEST_PARAMETER_NAME_COMPONENT_ID = "ComponentId";
	/**
	 * The name of the summary input box.
	 */
	private static final String REQUEST_PARAMETER_NAME_SUMMARY = "Summary";
	/**
	 * The name of the drop down box for software version selection.
	 */
	private static final String REQUEST_PARAMETER_NAME_COMPONENT_VERSION_ID = "ComponentVersionId";
	/**
	 * The name of the input box for entering build info.
	 */
	private static final String REQUEST_PARAMETER_NAME_COMPONENT_BUILD = "ComponentBuild";
	/**
	 * The name of the drop down box for issue type selection.
	 */
	private static final String REQUEST_PARAMETER_NAME_ISSUE_TYPE = "IssueType";
	/**
	 * The name of the drop down box for severity selection.
	 */
	private static final String REQUEST_PARAMETER_NAME_SEVERITY = "Severity";
	/**
	 * The name of the memo input box for entering the description of an issue.
	 */
	private static final String REQUEST_PARAMETER_NAME_DESCRIPTION = "Description";
	/**
	 * The name of the <i>Cancel</i> button pressed on the <code>TaskSetF</code> page.
	 */
	private static final String REQUEST_PARAMETER_NAME_CANCEL_CREATE_TASK_SET = "CancelTaskSet";
	/**
	 * The name of the task set category tree control.
	 */
	private static final String REQUEST_PARAMETER_NAME_TASK_SET_CATEGORY = "TaskSetCategory";
	/**
	 * The name of the issue id request parameter on the add issues page.
	 */
	private static final String ISSUE_ID = "IssueId";
	
	/**
	 * Dispatches on the pressed button. Apply creates the issue, while Cancel and CancelTaskSet
	 * only redirect.
	 */
	@Override
	protected void doRequest(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response)
			throws ApplicationException, IOException, SQLException, ServletException 
	{
	    String sAction = RequestUtilities.getFormSubmitAction(request);
		
		if (sAction.equals(REQUEST_PARAMETER_NAME_APPLY))
		{
			handleApplyAction(db, cn, request, response);
		}
		else if (sAction.equals(REQUEST_PARAMETER_NAME_CANCEL))
		{
			handleCancelAction(db, cn, request, response);
		}
		else if (sAction.equals(REQUEST_PARAMETER_NAME_CANCEL_CREATE_TASK_SET))
		{
		    handleCancelCreateTaskSetAction(db, cn, request, response);
		}
		else
			throw new ApplicationException (-101);
		
	}
	
	/**
	 * Handles when the <i>Cancel</i> button is hit on this screen.
	 * @param db the database connection.
	 * @param cn the connection object.
	 * @param request the request object.
	 * @param response the response object.
	 * @throws ApplicationException  an error occured during execution.
	 * @throws ServletException an servlet error occured.
	 * @throws IOException an io error occured.
	 */
	private void handleCancelAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, ServletException, IOException
	{
		// Got the cancel button 
		Integer iMilestoneId = ValueVerifier.parseParameterValueAsInteger(request, "MilestoneId", false, true, '&'); // optional
		
        // A MilestoneId means the form was opened from a milestone, so Cancel returns to that
        // milestone's IssueList tab. Otherwise it goes to the home page.
        if (iMilestoneId != null)//cancel from milestone.
        {
        	HashMap<String, String> hpRequestParameters = new HashMap<String, String>();
			hpRequestParameters.put("MilestoneId", iMilestoneId.toString());
			
			sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Milestones/MilestoneF.xml"), "IssueList", hpRequestParameters);
			return;
        }
        else//cancel from main page.
        {
        	sendRedirectResponse(request, response, URIs.getLocation(request, "/User/HomePageF.xml"), null);
        }
        
	}	
	
/**
 * Cancels the task set creation process.
 * @param db the database connection.
 * @param cn the connection object.
 * @param request the request object.
 * @param response the response object.
 * @throws ApplicationException  an error occured during execution.
 * @throws ServletException an servlet error occured.
 * @throws IOException an io error occured.
 */
	private void handleCancelCreateTaskSetAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, ServletException, IOException
	{
		//Got a request to cancel the creation of a task set. Redirect to the task sets page.
   		sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Admin/TaskSetsF.xml"), "TaskSets", null);
        
	}
	
	/**
	 * Handles the <i>Apply</i> action for an issue creation.
	 * @param db the database connection.
	 * @param cn the connection object.
	 * @param request the request object.
	 * @param response the response object.
	 * @throws ApplicationException  an error occured during execution.
	 * @throws SQLException if an error occurs with the database.
	 * @throws IOException  an io error occured.
	 */
	private void handleApplyAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, IOException
	{
		// check parameters
		Integer iComponentId = ValueVerifier.parseParameterValueAsOption(request, REQUEST_PARAMETER_NAME_COMPONENT_ID, true); // required
		// The summary is required and may be at most 255 characters.
		String sSummary = ValueVerifier.parseParameterValueAsString(request, REQUEST_PARAMETER_NAME_SUMMARY, 255, true, true); // required
		Integer iComponentVersionId = ValueVerifier.parseParameterValueAsOption(request, REQUEST_PARAMETER_NAME_COMPONENT_VERSION_ID, true); // optional
		// The build text may be at most 32 characters.
		String sComponentBuild = ValueVerifier.parseParameterValueAsString(request, REQUEST_PARAMETER_NAME_COMPONENT_BUILD, 32, false, true); // optional
		Integer iIssueType = ValueVerifier.parseParameterValueAsOption(request, REQUEST_PARAMETER_NAME_ISSUE_TYPE, true); // required
		Integer iSeverity = ValueVerifier.parseParameterValueAsOption(request, REQUEST_PARAMETER_NAME_SEVERITY, true); // optional
		// The description may be up to 15728640 characters.
		String sDescription = ValueVerifier.parseParameterValueAsString(request, REQUEST_PARAMETER_NAME_DESCRIPTION, 15728640, false, true); // optional
		String[] saTaskSetCategory = ValueVerifier.parseParameterValuesAsStrings(request, REQUEST_PARAMETER_NAME_TASK_SET_CATEGORY, 255, false, false); //optional.
		// Only the first selected category is used. The value is null when none, or an empty one, was sent.
		String sTaskSetCategory = saTaskSetCategory == null || saTaskSetCategory[0].length() == 0 ? null : saTaskSetCategory[0];
		// MilestoneId decides where the user goes after the issue is created: back to the
		// milestone, or on to the issue pages.
		Integer iMilestoneId = ValueVerifier.parseParameterValueAsInteger(request, "MilestoneId", false, false, '&'); // optional
		
		//Make sure the licence is still valid.
		KeturaLicenceFile klf = KeturaLicenceFile.getKeturaLicenceFileObjectFromServletContext (getServletContext());
		// The expiry and withdrawal checks run before the permission check and before any write,
		// so no issue is created under an expired or withdrawn licence.
		if (klf.hasLicenceExpired())
			throw new ApplicationException(-14005,
					"Issue cannot be created because licence has expired.");
		if (klf.isLicenceWithdrawn(getServletContext()))
			throw new ApplicationException(-14014,
					"Issue cannot be created because licence is withdrawn.");
		// The permission is checked only after the licence checks pass.
		User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_MODIFY_ISSUES.getPermissionId()); // access check

		//create the issue. This can also create a task set.
		Issue.IssueDetails issueDetails = Issue.createIssue(db, cn, User.getLoggedOnUserId(request),  sSummary, sDescription, iIssueType, iSeverity, iComponentId, iComponentVersionId, sComponentBuild, sTaskSetCategory, iMilestoneId);

		// The commit happens before any redirect, so the new issue and any task set created with
		// it are saved before the next page asks for them.
		db.commit(cn);
			
        if (iMilestoneId != null)//From Milestone,  go back to the milestone.
        {
		    
	        // Remembers the chosen ComponentId and ComponentVersionId for the milestone form. The
	        // main form keeps its own values under its own page path.
	        User.setUserPropertiesForPage(request, "/Milestones/AddIssueF.xml", new String[] {"ComponentId", "ComponentVersionId"});
	    		    
			// When the component's default new-issue state adds unassigned tasks, the user is sent
			// to UnassignedTasksF to assign them.
			if ( Issue.doesDefaultNewIssueStateAddUnassignedTasks( db, cn, iComponentId ) )
			{
				//display the unassigned Tasks page.
				HashMap<String, String> hpRequestParameters = new HashMap<String, String>(2);
				hpRequestParameters.put("MilestoneId", iMilestoneId.toString());
				hpRequestParameters.put("IssueId", String.valueOf(issueDetails.getNewIssueId()));
				
				// AddedTaskIds is sent only when tasks were added, joined with commas. For
				// example, ids 12, 15 and 20 give "12,15,20".
				if(issueDetails.getAddedTaskIds() != null && issueDetails.getAddedTaskIds().size() > 0)
				{
					String addedTaskIds = StringUtils.join(issueDetails.getAddedTaskIds().toArray(), ',');
					hpRequestParameters.put("AddedTaskIds", addedTaskIds);
				}
				
				sendRedirectResponse(request, response, URIs.getLocation(request, "/Issues/UnassignedTasksF.xml"), hpRequestParameters);

			}
			else
			{
				HashMap<String, String> hpRequestParameters = new HashMap<String, String>();
				hpRequestParameters.put("MilestoneId", iMilestoneId.toString());
			    
			    sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Milestones/MilestoneF.xml"), "IssueList", hpRequestParameters);
			}

        }
        else// From Main page. Do the normal with what is here already.
        {
	    	
	    	// Stores the same two field values as the milestone branch, but keyed to the main
	    	// AddIssueF page.
	    	User.setUserPropertiesForPage(request, "/Issues/AddIssueF.xml", new String[] {"ComponentId", "ComponentVersionId"});
			
			HashMap<String, String> hpRequestParameters;
			
			// the issue has been applied... is a task set selected?
			if (iIssueType == -1)
			{	    	
				// An issue type of -1 opens the TaskSetF page instead of either the unassigned
				// tasks page or the issue page.
				hpRequestParameters = new HashMap<String, String>();
				hpRequestParameters.put("IssueId", Integer.toString(issueDetails.getNewIssueId()));
				//The user selected a task set. We will not display these unassigned tasks.
				sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Issues/TaskSetF.xml"), "IssueDetails", hpRequestParameters);
			}
			// the issue has been applied... should we assign new tasks to the user?
			else if (Issue.doesDefaultNewIssueStateAddUnassignedTasks( db, cn, iComponentId ))
			{
				//display the unassigned Tasks page.
				hpRequestParameters = new HashMap<String, String>(1);
				hpRequestParameters.put("IssueId", String.valueOf(issueDetails.getNewIssueId()));
				
				// The same comma-joined task id list as in the milestone branch, left out when no
				// task was added.
				if(issueDetails.getAddedTaskIds() != null && issueDetails.getAddedTaskIds().size() > 0)
				{
					String addedTaskIds = StringUtils.join(issueDetails.getAddedTaskIds().toArray(), ',');
					hpRequestParameters.put("AddedTaskIds", addedTaskIds);
				}
				
				sendRedirectResponse(request, response, URIs.getLocation(request, "/Issues/UnassignedTasksF.xml"), hpRequestParameters);
			}
			// Show the new issue page.
			else
			{
					
				hpRequestParameters = new HashMap<String, String>();
				hpRequestParameters.put("IssueId", Integer.toString(issueDetails.getNewIssueId()));
				// When no task set was chosen and no unassigned tasks are added, the new issue
				// opens on its IssueDetails tab.
				sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Issues/IssueF.xml"), "IssueDetails", hpRequestParameters);
			}
        }
	}
}
