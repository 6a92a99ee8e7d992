package com.valdalor.webapp.ketura.servlet.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.db.SchedulerDateCacheUpdater;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * {@code AddIssueFR}, the form action-receiver servlet for AddIssueF.xml.
 */

public class AddIssueFR extends AuthenticatedArticleServlet {
	
	/**
	 * Request parameter name constants.
	 */
	
	private static final String REQUEST_PARAMETER_NAME_MILESTONE_ID = "MilestoneId";
	private static final String REQUEST_PARAMETER_NAME_SEARCH_TEXT = "SearchText";
	private static final String REQUEST_PARAMETER_NAME_SEARCH_TYPE = "SearchType";
	private static final String REQUEST_PARAMETER_NAME_ISSUE_ID = "IssueId";
	private static final String REQUEST_PARAMETER_NAME_CONTEXT_MILESTONE_ID = "ContextMilestoneId";
	private static final String REQUEST_PARAMETER_NAME_ISSUE_IDS_STRING = "IssueIdsString";
	private static final String REQUEST_PARAMETER_NAME_ISSUE_ID_INTEGERS = "IssueIdIntegers";
	private static final String REQUEST_PARAMETER_NAME_SELECTED_OPTION = "SelectedOption";
	private static final String REQUEST_PARAMETER_NAME_PRIORITY = "Priority";
	private static final String REQUEST_PARAMETER_NAME_REFERER = "Referer";
	private static final String REQUEST_PARAMETER_NAME_COMPONENT_ID = "ComponentId";
	private static final String REQUEST_PARAMETER_NAME_PREFIX_FOR_ISSUE_PLACEMENT_PARAMETER = "Issue_";
	
	/**
	 * Request parameter value constants.
	 */
	
	private static final String REQUEST_PARAMETER_VALUE_SEARCH_TYPE_SIMPLE = "simple";
	private static final String REQUEST_PARAMETER_VALUE_MOVE_TO_MILESTONE = "MoveToMilestone";
	private static final String REQUEST_PARAMETER_VALUE_LEAVE = "Leave";
	
	/**
	 * Maximum length constants.
	 */
	
	private static final int MAX_LENGTH_OF_SEARCH_TYPE_PARAMETER_VALUE = 80;
	private static final int MAX_LENGTH_OF_PLACEMENT_RADIO_BUTTON_VALUE_PARAMETER = 20;
	private static final int MAX_LENGTH_OF_SELECTED_OPTION_PARAMETER = 15;

	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet#doRequest(com.valdalor.application.db.IDatabase, java.sql.Connection, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	
	@Override
	protected void doRequest(final IDatabase db, final Connection con, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, SQLException, ServletException, IOException {
		// Dispatches on the submitted button's action name; any action not listed here is rejected
		// with error -101.
		final String formSubmitAction = RequestUtilities.getFormSubmitAction(req);
		if (formSubmitAction.equals("Add"))
			handleAddAction(db, con, req, res);
		else if (formSubmitAction.equals("Cancel"))	
			handleCancelAction(db, con, req, res);
		else if (formSubmitAction.equals("DoSimpleSearch"))
			handleDoSimpleSearchAction(db, con, req, res);
		else if (formSubmitAction.equals("Filter"))
			handleFilterAction(db, con, req, res);
		else if (formSubmitAction.equals("AddSelectedIssues"))
			handleAddSelectedIssuesAction(db, con, req, res);
		else if (formSubmitAction.equals("ApplyIssuePlacement"))
			handleApplyIssuePlacementAction(db, con, req, res);
		else if (formSubmitAction.equals("CancelIssuePlacement"))
			handleCancelIssuePlacementAction(db, con, req, res);
		else
			throw new ApplicationException(-101);
	}

	/**
	 * Handles the user cancelling the issue placement confirmation.
	 * 
	 * @param db the database abstraction object.
	 * @param con the connection with which the database communication should be effected.
	 * @param req the request.
	 * @param res the response.
	 * @throws ApplicationException
	 * @throws IOException
	 */
	
	private void handleCancelIssuePlacementAction(final IDatabase db,
			final Connection con, final HttpServletRequest req,
			final HttpServletResponse res) throws ApplicationException, IOException  {
		// Cancelling the confirmation form returns to the page named in the Referer parameter
		// without a changes-applied notice; only when no known referer applies does it fall back
		// to the Add Issue form.
		if (redirectToPageInRefererParamIfPresent(db, con, req, res, false))
			return;
		// The original typed ID string and milestone are sent back so the Add by Issue ID tab
		// reopens with what the user entered.
		final String issueIdsString = ValueVerifier.parseParameterValueAsString(
				req, REQUEST_PARAMETER_NAME_ISSUE_IDS_STRING, 100, false, true);
		final Integer milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(
				req, REQUEST_PARAMETER_NAME_MILESTONE_ID, true);
		final Map redirParams = new HashMap(2);
		redirParams.put(REQUEST_PARAMETER_NAME_ISSUE_IDS_STRING, issueIdsString);
		redirParams.put(REQUEST_PARAMETER_NAME_MILESTONE_ID, milestoneId.toString());
		sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Milestones/AddIssueF.xml"),
				"AddByIssueId", redirParams);	
	}

	/**
	 * Handles the user clicking the Simple Search button on the Add Issue form.
	 * 
	 * @param db the database abstraction object.
	 * @param con the connection with which database communication should be effected.
	 * @param req the request.
	 * @param res the response.
	 * @throws ApplicationException
	 * @throws SQLException
	 * @throws IOException
	 */
	
	private void handleDoSimpleSearchAction(final IDatabase db, final Connection con, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, SQLException, IOException {
		// Search text may be up to 255 characters here. The search type is always set to "simple",
		// and that value also names the tab to select.
		final String searchText = ValueVerifier.parseParameterValueAsString(req, REQUEST_PARAMETER_NAME_SEARCH_TEXT, 255, true, true);
		final Integer milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(req, REQUEST_PARAMETER_NAME_MILESTONE_ID, true);
		final Map redirParams = new HashMap(3);
		redirParams.put(REQUEST_PARAMETER_NAME_SEARCH_TEXT, searchText);
		redirParams.put(REQUEST_PARAMETER_NAME_MILESTONE_ID, milestoneId.toString());
		redirParams.put(REQUEST_PARAMETER_NAME_SEARCH_TYPE, REQUEST_PARAMETER_VALUE_SEARCH_TYPE_SIMPLE);
		sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Milestones/AddIssueF.xml"),
				REQUEST_PARAMETER_VALUE_SEARCH_TYPE_SIMPLE, redirParams);			
	}

	/**
	 * Handles the user cancelling the Add Issue form.
	 * 
	 * @param db the database abstraction object.
	 * @param con the connection with which database communication should be effected.
	 * @param req the request.
	 * @param res the response.
	 * @throws IOException
	 * @throws ApplicationException
	 * @throws SQLException
	 */
		
	private void handleCancelAction(final IDatabase db, final Connection con, final HttpServletRequest req, final HttpServletResponse res) throws IOException, ApplicationException, SQLException {
		final Integer milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(req, REQUEST_PARAMETER_NAME_MILESTONE_ID, true);
		final Map redirParams = new HashMap(1);
		redirParams.put(REQUEST_PARAMETER_NAME_MILESTONE_ID, milestoneId.toString());
		sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Milestones/MilestoneF.xml"),
				"IssueList", redirParams);
		}

	/**
	 * Handles the user clicking the filter button for the database search on the Add Issue form.
	 * 
	 * @param db the database abstraction object.
	 * @param con the connection with which database communication should be effected.
	 * @param req the request.
	 * @param res the response.
	 * @throws ApplicationException
	 * @throws IOException
	 * @throws SQLException
	 */
	
	private void handleFilterAction(final IDatabase db, final Connection con, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, SQLException, IOException {
		// Filtering re-serves the Add Issue form by redirect and carries the current search state
		// and every filter field forward.
		final String searchText = ValueVerifier.parseParameterValueAsString(
				req, REQUEST_PARAMETER_NAME_SEARCH_TEXT, 100, true, true);
		final String searchType = ValueVerifier.parseParameterValueAsString(
				req, REQUEST_PARAMETER_NAME_SEARCH_TYPE, MAX_LENGTH_OF_SEARCH_TYPE_PARAMETER_VALUE, true, true); 
		final Integer milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(
				req, REQUEST_PARAMETER_NAME_MILESTONE_ID, true);
		User.checkUserHasPermission(db, con, req, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());
		// Stores the search text in the user's saved properties for the Add Issue page.
		User.setUserPropertiesForPage(req, "/Milestones/AddIssueF.xml", new String[] { REQUEST_PARAMETER_NAME_SEARCH_TEXT });
		final Map redirParams = new HashMap();
		redirParams.put(REQUEST_PARAMETER_NAME_SEARCH_TEXT, searchText);
		redirParams.put(REQUEST_PARAMETER_NAME_SEARCH_TYPE, searchType);
		redirParams.put(REQUEST_PARAMETER_NAME_MILESTONE_ID, milestoneId.toString());
		// The filter fields are copied through unparsed, exactly as submitted. A field that is
		// absent is passed on as whatever the utility returns for it.
		redirParams.put("ktFilterSearchType", 
				RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFilterSearchType"));
		redirParams.put("ktFilterSearchSeverity", 
				RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFilterSearchSeverity"));
		redirParams.put("ktFilterSearchState", 
				RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFilterSearchState"));
		redirParams.put("ktFilterSearchComponentId", 
				RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFilterSearchComponentId"));
		redirParams.put("ktFilterSearchComponentVersionId", 
				RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFilterSearchComponentVersionId"));
		redirParams.put("ktFilterSearchFixedInComponentVersionId", 
				RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFilterSearchFixedInComponentVersionId"));
		redirParams.put("ktFilterSearchComponentBuild", 
				RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFilterSearchComponentBuild"));
		redirParams.put("ktFilterSearchFixedInComponentBuild",
				RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFilterSearchFixedInComponentBuild"));
		redirParams.put("ktFilterSearchMilestoneId",
				RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFilterSearchMilestoneId"));
		sendRedirectResponse(req, res, URIs.getLocation(req, "/Milestones/AddIssueF.xml"), redirParams);
	}

	/**
	 * Handles addition of issues selected in the Search tab.
	 * 
	 * @param db the database abstraction object.
	 * @param con the connection with which database communication should be effected.
	 * @param req the request.
	 * @param res the response.
	 * @throws ApplicationException
	 * @throws SQLException
	 * @throws IOException
	 */
	
	private void handleAddSelectedIssuesAction(final IDatabase db, final Connection con, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, SQLException, IOException {
		// The selected search-result checkboxes all share the name "ktSel".
		final Integer[] selectedIssueIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(req, "ktSel", true);
		final Integer milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(req, REQUEST_PARAMETER_NAME_MILESTONE_ID, true);
		User.checkUserHasPermission(db, con, req, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());	
		// Copying into a set collapses any duplicate IDs before the conflict check.
		final Set issueIds = new HashSet(selectedIssueIds.length);
		for (int i = 0; i < selectedIssueIds.length; i++)
			issueIds.add(selectedIssueIds[i]);
		doAdd(db, con, req, res, milestoneId, issueIds);
	}

	/**
	 * Handles the user adding IDs rather than selecting from the search list.
	 * 
	 * @param db the database abstraction class.
	 * @param con the connection with which database communication should be effected.
	 * @param req the request.
	 * @param res the response. 
	 * @throws ApplicationException
	 * @throws IOException
	 * @throws SQLException
	 */
		
	private void handleAddAction(final IDatabase db, final Connection con, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, IOException, SQLException {
		final Integer milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(req, REQUEST_PARAMETER_NAME_MILESTONE_ID, true);
		// Typed IDs carry an 'I' prefix in IssueIdsString. They are collected into a set, so
		// repeated IDs count once.
		final Set issueIds = ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(req, REQUEST_PARAMETER_NAME_ISSUE_IDS_STRING, true, true, 'I');
		User.checkUserHasPermission(db, con, req, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());
		// IDs that match no existing issue are dropped before the conflict check, so unknown typed
		// IDs are skipped rather than causing a failure.
		doAdd(db, con, req, res, milestoneId, Milestone.removeNonExistingIssues(db, con, issueIds));
	}

	/**
	 * Adds the issues to the milestone if no issue conflicts will be introduced by so doing,
	 * otherwise posts a confirmation form.
	 * 
	 * @param db the database abstraction class.
	 * @param con the connection with which database communication should be effected.
	 * @param req the request.
	 * @param res the response.
	 * @param milestoneId the milestone to which the issues should be added.
	 * @param issueIdsToAdd the set of issue IDs to be added to the milestone.
	 * @throws ApplicationException
	 * @throws SQLException
	 * @throws IOException
	 */
	
	private void doAdd(IDatabase db, Connection con, HttpServletRequest req,
			HttpServletResponse res, Integer milestoneId,
			final Set<Integer> issueIdsToAdd) throws ApplicationException,
			SQLException, IOException {
		// The conflict check runs without a context milestone. An empty result means every issue
		// can be added directly; any conflict diverts to the confirmation form instead.
		if (Milestone.getSubsetOfIssuesThatWouldBeInConflictIfAddedToMilestone(db, con, milestoneId, null, issueIdsToAdd).isEmpty()) {
			// The direct path always uses priority 100 and commits inside the call. The
			// confirmation path uses the submitted Priority instead.
			Milestone.addIssuesToMilestoneRemovingConflictsUpdatingScheduleCachesWithCommit(db, con, User.getLoggedOnUserId(req), milestoneId, 100, issueIdsToAdd);
			final Map redirParams = new HashMap(1);
			// When the add was started from the issue form, the user is returned to that issue's
			// Schedule tab rather than to the milestone.
			if (RequestUtilities.getLocalReferrerURI(req, false).equals("/Issues/IssueF.xml")) {
				assert issueIdsToAdd.size() > 0;
				// Only the first ID in the set's iteration order is passed back as IssueId.
				redirParams.put(REQUEST_PARAMETER_NAME_ISSUE_ID, issueIdsToAdd.toArray()[0].toString());
				//Repopulate user properties subtree of the Issue Form
				User.setUserPropertiesForPage(req, "/Issues/IssueF.xml", new String[] { REQUEST_PARAMETER_NAME_MILESTONE_ID });
				sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Issues/IssueF.xml"), "Schedule", redirParams);
			}
			else {
				// Otherwise the user goes to the milestone's issue list.
				redirParams.put(REQUEST_PARAMETER_NAME_MILESTONE_ID, milestoneId.toString());
				sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Milestones/MilestoneF.xml"), "IssueList", redirParams);
			}
		}
		else {
			//Serve confirmation form using passed issues ID strings.
			addIssueIdSetsAsRequestParameters(req, issueIdsToAdd);
			// The confirmation form is served within this same response, not by redirect, because
			// the overridden request parameters exist only on this request.
			serveArticle(db, con, req, res, getServletContext().getRealPath("/Milestones/AddIssueConfirmationF.xml"));
		}		
	}
		
	/**
	 * Populates the request with the String representation of the issue ID set
	 * so these can be populated onto the confirmation form and posted back to
	 * be parsed once the user has made their selection.
	 * 
	 * @param req the request.
	 * @param issueIdsToAdd the set of issues IDs to be added to the milestone.
	 * @throws ApplicationException
	 */

	private static void addIssueIdSetsAsRequestParameters(HttpServletRequest req, final Set<Integer> issueIdsToAdd) throws ApplicationException {
		//Add temporary parameter holding String representation of ID set to be assembled onto the confirmation form.
		RequestUtilities.overrideRequestParameterValue(req, REQUEST_PARAMETER_NAME_ISSUE_ID_INTEGERS, StringUtils.join(issueIdsToAdd.toArray(), ','));
		//Add a temporary Referer parameter so that this can be used once the user has made their selection on
		//the confirmation form
		if (RequestUtilities.getLocalReferrerURI(req, false).equals("/Issues/IssueF.xml")) 
			RequestUtilities.overrideRequestParameterValue(req, REQUEST_PARAMETER_NAME_REFERER, "/Issues/IssueF.xml");
	}
	
	/**
	 * Adds issues to the milestone leaving the requested type of conflict for those in conflict.
	 * 
	 * @param db the database abstraction object.
	 * @param con the connection with which database communication should be effected.
	 * @param req the request.
	 * @param res the response.
	 * @throws ApplicationException
	 * @throws IOException
	 * @throws SQLException
	 */

	private void handleApplyIssuePlacementAction(IDatabase db, Connection con, HttpServletRequest req, HttpServletResponse res) throws ApplicationException, IOException, SQLException {
		final Integer milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(req, REQUEST_PARAMETER_NAME_MILESTONE_ID, true);
		// IssueIdIntegers holds the comma-joined IDs written by addIssueIdSetsAsRequestParameters,
		// for example 12, 40 and 7 become "12,40,7". That string has no 'I' prefix.
		final Set issueIds = ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(req, REQUEST_PARAMETER_NAME_ISSUE_ID_INTEGERS, true, true, ' ');
		final String selectedOption = ValueVerifier.parseParameterValueAsString(req, REQUEST_PARAMETER_NAME_SELECTED_OPTION, MAX_LENGTH_OF_SELECTED_OPTION_PARAMETER, false, true);
		// The priority is parsed with the system's digit grouping separator, so a grouped value
		// such as "1,000" is read as 1000 when the separator is a comma.
		final Integer priority = ValueVerifier.parseParameterValueAsInteger(req, REQUEST_PARAMETER_NAME_PRIORITY, true, true, Admin.getDigitGroupingSeparator(db, con));
		User.checkUserHasPermission(db, con, req, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());
		assert selectedOption != null;
		final Integer contextMilestoneId;
		// The context milestone is read only for a MoveToMilestone choice. Every other option
		// checks conflicts with a null context, as doAdd does.
		if (!selectedOption.equals(REQUEST_PARAMETER_VALUE_MOVE_TO_MILESTONE))
			contextMilestoneId = null;
		else
			contextMilestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(req, REQUEST_PARAMETER_NAME_CONTEXT_MILESTONE_ID, true);
		//Parse the request for the set of issues for which confirmation has not been granted.
		final HashSet[] sets = getFromRequestTheSetOfIssuesForWhichConfirmationHasNotBeenGrantedAndTheSetOfIssuesThatHasBeenAskedForConfirmation(req);
		// Index 0 holds the issues marked "Leave"; index 1 holds every issue the form asked about.
		final HashSet issueIdsNotGrantedConfirmation = sets[0];
		final HashSet issueIdsThatConfirmationWasAskedFor = sets[1];
		//Ensure that the issues are still in conflict and that we have not lost or gained anything since the confirmation form was served.
		if (!Milestone.getSubsetOfIssuesThatWouldBeInConflictIfAddedToMilestone(db, con, milestoneId, contextMilestoneId, issueIds).equals(issueIdsThatConfirmationWasAskedFor))
			throw new ApplicationException(-12000);
		issueIds.removeAll(issueIdsNotGrantedConfirmation);//remove from add operation any issues for which confirmation has been specifically denied.
		//Check that user has not denied the adding of all conflicting issues to the milestone; no changes are applied in this case.
		if (!issueIds.isEmpty()) {
			Integer previousMilestoneIdForProjectPlan = null;
			// Issues are removed from the context milestone only when they are moving to a
			// different milestone. That removal leaves the old plan's schedule cache stale, so the
			// plan it returns is queued for recaching after the add has run.
			if (contextMilestoneId != null && !milestoneId.equals(contextMilestoneId)) //remove from current milestone if milestone has changed.
				previousMilestoneIdForProjectPlan = Milestone.removeSetOfIssuesFromMilestoneLeavingScheduleCacheOutOfDate(
						db, con, User.getLoggedOnUserId(req), contextMilestoneId, issueIds);
			Milestone.addIssuesToMilestoneRemovingConflictsUpdatingScheduleCachesWithCommit(db, con, User.getLoggedOnUserId(req), milestoneId, priority, issueIds);
			if (previousMilestoneIdForProjectPlan != null)
				SchedulerDateCacheUpdater.addProjectToRecacheQueue(previousMilestoneIdForProjectPlan);
		}//end: user has not denied addition of every issue.
		// A Referer parameter, set when the flow began on the issue form or posted by the form
		// itself, takes precedence over the default return to the milestone.
		if (redirectToPageInRefererParamIfPresent(db, con, req, res, true))
			return;
		final Map redirParams = new HashMap(1);
		redirParams.put(REQUEST_PARAMETER_NAME_MILESTONE_ID, milestoneId.toString());
		sendRedirectResponseWithChangesAppliedNotice(req, res, URIs.getLocation(req, "/Milestones/MilestoneF.xml"),
				"IssueList", redirParams);
	}
	
	/**
	 * If the Referer request parameter is present then redirects to the form
	 * it references and returns true, otherwise returns false.
	 * 
	 * @param db the database abstraction object.
	 * @param con the connection with which database communication should be effected.
	 * @param req the request.
	 * @param res the response.
	 * @param changesApplied true if the redirect should be to a form with a Changes Applied notice, false if redirect is to be made without this.
	 * @throws IOException
	 * @throws ApplicationException
	 */
	
	private boolean redirectToPageInRefererParamIfPresent(final IDatabase db,
			final Connection con, final HttpServletRequest req,
			final HttpServletResponse res, final boolean changesApplied)
			throws IOException, ApplicationException {
		// The Referer value is a form-local parameter, not the HTTP header. It is limited to 64
		// characters and compared against the exact page paths below.
		final String referer = ValueVerifier.parseParameterValueAsString(req, REQUEST_PARAMETER_NAME_REFERER, 64, false, true);
		final Map redirParams = new HashMap();
		
		if ("/Issues/IssueF.xml".equals(referer)) {
			// From the issue form, the joined ID string is passed on unchanged as IssueId.
			redirParams.put(REQUEST_PARAMETER_NAME_ISSUE_ID, RequestUtilities.getUnsafeRequestParameterForRedirection(req, REQUEST_PARAMETER_NAME_ISSUE_ID_INTEGERS));
			//Repopulate user properties subtree of the Issue Form
			User.setUserPropertiesForPage(req, "/Issues/IssueF.xml", new String[] { REQUEST_PARAMETER_NAME_MILESTONE_ID });
			if (changesApplied)
				sendRedirectResponseWithChangesAppliedNotice(req, res, URIs.getLocation(req, "/Issues/IssueF.xml"), "Schedule", redirParams);
			else
				sendRedirectResponse(req, res, URIs.getLocation(req, "/Issues/IssueF.xml"), redirParams);
			return true;
		}
		else if (RequestUtilities.getUnsafeRequestParameterForRedirection(req, REQUEST_PARAMETER_NAME_ISSUE_ID_INTEGERS) != null && RequestUtilities.getUnsafeRequestParameterForRedirection(req, REQUEST_PARAMETER_NAME_ISSUE_ID_INTEGERS).length() < 750)
			redirParams.put("ktSel", RequestUtilities.getUnsafeRequestParameterForRedirection(req, REQUEST_PARAMETER_NAME_ISSUE_ID_INTEGERS));
		if ("/Milestones/MilestoneF.xml".equals(referer)) {
			// Returning to a milestone uses ContextMilestoneId, the milestone the user came from,
			// not MilestoneId, the target.
			redirParams.put(REQUEST_PARAMETER_NAME_MILESTONE_ID, ValueVerifier.parseParameterValueAsIntegerObjectId(req, REQUEST_PARAMETER_NAME_CONTEXT_MILESTONE_ID, true).toString());
			if (changesApplied)
				sendRedirectResponseWithChangesAppliedNotice(req, res, URIs.getLocation(req, "/Milestones/MilestoneF.xml"), "IssueList", redirParams);
			else
				sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Milestones/MilestoneF.xml"), "IssueList", redirParams);
			return true;
		}
		else if ("/Topics/TopicF.xml".equals(referer)) {
			// Returning to a topic requires ComponentId to be present and valid.
			redirParams.put(REQUEST_PARAMETER_NAME_COMPONENT_ID, ValueVerifier.parseParameterValueAsIntegerObjectId(req, REQUEST_PARAMETER_NAME_COMPONENT_ID, true).toString());
			if (changesApplied)
				sendRedirectResponseWithChangesAppliedNotice(req, res, URIs.getLocation(req, "/Topics/TopicF.xml"), "IssueList", redirParams);
			else
				sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Topics/TopicF.xml"), "IssueList", redirParams);
			return true;
		}
		// With no recognised referer nothing is sent, and the caller must produce the response
		// itself.
		return false;
	}

	/**
	 * Returns from the request two HashSet object of Integer instances; the first being the ID of
	 * the issues for which confirmation for addition to the milestone has not been given and the
	 * second being the set of issue IDs that was requested.
	 * 
	 * @param req the request.
	 * @return two HashSet object containing the set of  issues for which confirmation has not been given ("Leave" was selected) and the set of issue IDs that changes were asked for.
	 * @throws ApplicationException
	 */
	
	private HashSet[] getFromRequestTheSetOfIssuesForWhichConfirmationHasNotBeenGrantedAndTheSetOfIssuesThatHasBeenAskedForConfirmation(final HttpServletRequest req) throws ApplicationException {
		// Each "Issue_<id>" radio group on the confirmation form holds one issue's placement
		// choice.
		final HashSet issueIdsNotGrantedConfirmation = new HashSet();
		final HashSet issueIdsThatConfirmationWasAskedFor = new HashSet();
		final Enumeration requestParameterNames = req.getParameterNames();
		while (requestParameterNames.hasMoreElements()) {
			final String requestParameterName = (String)requestParameterNames.nextElement();
			if (requestParameterName.startsWith(REQUEST_PARAMETER_NAME_PREFIX_FOR_ISSUE_PLACEMENT_PARAMETER)) {
				// The text after the "Issue_" prefix must be a decimal integer; for example,
				// "Issue_42" gives 42. Any other text makes Integer.valueOf throw
				// NumberFormatException.
				final Integer issueId = Integer.valueOf(requestParameterName.substring(REQUEST_PARAMETER_NAME_PREFIX_FOR_ISSUE_PLACEMENT_PARAMETER.length()));
				assert req.getParameterValues(requestParameterName).length == 1;
				// Every Issue_ parameter counts as asked for, whatever its value.
				issueIdsThatConfirmationWasAskedFor.add(issueId);					
				// The value is compared case-insensitively. Any value other than "Leave" counts as
				// confirmation granted.
				if (ValueVerifier.parseParameterValueAsString(req, requestParameterName, MAX_LENGTH_OF_PLACEMENT_RADIO_BUTTON_VALUE_PARAMETER, true, true).equalsIgnoreCase(REQUEST_PARAMETER_VALUE_LEAVE))
					issueIdsNotGrantedConfirmation.add(issueId);
			}
		}
		return new HashSet[] { issueIdsNotGrantedConfirmation, issueIdsThatConfirmationWasAskedFor }; 
	}
}
