package com.valdalor.webapp.ketura.servlet.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Form handler for the project plan list. It dispatches on the submitted form action, and any
 * unknown action raises ApplicationException(-101).
 */
public class ProjectPlansFR extends AuthenticatedArticleServlet
{
	protected void doRequest(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
	{
		String	formSubmitAction = RequestUtilities.getFormSubmitAction(request);

		if (formSubmitAction.equals("New")) {
			this.sendRedirectResponse(request, response, URIs.getLocation(request, "/Projects/AddProjectF.xml"), null);
		}
		else if (formSubmitAction.equals("DeleteSelected")) {
			this.handleDeleteSelectedAction(database, connection, request, response);
		}
		else if (formSubmitAction.equals("DuplicateSelected")) {
			this.handleDuplicateSelectedAction(database, connection, request, response);
		}
		else if (formSubmitAction.equals("Refresh")) {
			// This handler issues no commit of its own around this call.
			ProjectPlan.refreshScheduleCachesWithInitialRollbackAndFinalCommit(database, connection);
			this.sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Projects/ProjectsF.xml"), "Projects", null);
		}
		else if (formSubmitAction.equals("Filter")) {
			this.handleFilterAction(database, connection, request, response);
		}
		else if (formSubmitAction.equals("RedirectToWorkflowPage")) {
			this.handleRedirectToWorkflowPageAction(request, response);
		}
		else if (formSubmitAction.equals("RedirectToProjectsPage")) {
			this.handleRedirectToProjectsPageAction(request, response);
		}
		else {
			throw new ApplicationException(-101);
		}
	}

	/**
	 * Process the requested form action of DeleteSelected.
	 *
	 * @param database a IDatabase object.
	 * @param connection a Connection object.
	 * @param request the ServletRequest object associated with the request.
	 * @param response the ServletResponse object for constructing the response.
	 * @throws ApplicationException in the event of a known error being caught.
	 * @throws IOException in the event of an IO error on the response stream.
	 * @throws SQLException in the event of a SQL error being reported by the database.
	 */
	protected void handleDeleteSelectedAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		// At least one selected plan is required.
		Integer[]		selectedProjectPlanIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);
		boolean			workflowWarning = false;

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_PROJECTS.getPermissionId());
		for (int i = 0; i < selectedProjectPlanIds.length; i++) {
			// The check runs before each plan is deleted. A single match is enough to show the
			// warning page afterwards.
			if (ProjectPlan.areNewIssuesAddedToMilestonesOfProject(database, connection, selectedProjectPlanIds[i])) {
				workflowWarning = true;
			}

			ProjectPlan.deleteProjectPlan(database, connection, User.getLoggedOnUserId(request), selectedProjectPlanIds[i]);
		}
		// All deletions are committed together, once, after the loop.
		database.commit(connection);

		// The warning page replaces the usual redirect to the project list.
		if (workflowWarning) {
			this.sendRedirectResponse(request, response, URIs.getLocation(request, "/Projects/DeletedProjectsMilestonesWereDestinationOfWorkflowWarningF.xml"), null);
		}
		else {
			this.sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Projects/ProjectsF.xml"), "Projects", null);
		}
	}

	/**
	 * Process the requested form action of DuplicateSelected.
	 *
	 * @param database a IDatabase object.
	 * @param connection a Connection object.
	 * @param request the ServletRequest object associated with the request.
	 * @param response the ServletResponse object for constructing the response.
	 * @throws ApplicationException in the event of a known error being caught.
	 * @throws IOException in the event of an IO error on the response stream.
	 * @throws SQLException in the event of a SQL error being reported by the database.
	 */
	protected void handleDuplicateSelectedAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		Integer[]		selectedProjectPlanIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_PROJECTS.getPermissionId());
		// Each plan is duplicated by its own call. No commit follows the loop in this handler.
		for (int i = 0; i < selectedProjectPlanIds.length; i++) {
			ProjectPlan.duplicateProjectPlanWithCommit(database, connection, Localization.getPreferredSupportedLocaleFromRequest(this.getServletContext(), request), User.getLoggedOnUserId(request), selectedProjectPlanIds[i]);
		}

		this.sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Projects/ProjectsF.xml"), "Projects", null);
	}

	/**
	 * Process the requested form action of Filter.
	 *
	 * @param database a IDatabase object.
	 * @param connection a Connection object.
	 * @param request the ServletRequest object associated with the request.
	 * @param response the ServletResponse object for constructing the response.
	 * @throws ApplicationException in the event of a known error being caught.
	 * @throws IOException in the event of an IO error on the response stream.
	 * @throws SQLException in the event of a SQL error being reported by the database.
	 */
	protected void handleFilterAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_PROJECTS.getPermissionId());

		// The project state filter is limited to FieldDisplaySizes.SIZE_INTEGER characters.
		String	projectState = ValueVerifier.parseParameterValueAsString(request, "ktFilterProjectState", FieldDisplaySizes.SIZE_INTEGER, false, true);
		// TabName is passed back unparsed to select the tab after the redirect.
		String	tabName = RequestUtilities.getUnsafeRequestParameterForRedirection(request, "TabName");

		// This check only runs when assertions are enabled.
		assert RequestUtilities.getLocalReferrerURI(request, false).equals("/Projects/ProjectsF.xml");
		// The filter is stored for the referring page and for the printing page, so both list the
		// same projects.
		User.setUserProperty(request, "ktFilterProjectState", projectState, RequestUtilities.getReferrerURI(request, false), false);
		User.setUserProperty(request, "ktFilterProjectState", projectState, URIs.getLocation(request, "/Projects/ProjectsForPrintingF.xml"), false);
		// The redirect returns to the referring page with the requested tab selected.
		this.sendRedirectResponseWithSelectedTab(request, response, RequestUtilities.getReferrerURI(request, false), tabName, null);
	}

	/**
	 * Opens the Workflow tab of the task set admin page.
	 */
	private void handleRedirectToWorkflowPageAction(HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException
	{
		this.sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Admin/TaskSetsF.xml"), "Workflow", null);
	}
	
	/**
	 * Returns to the Projects tab of the project list.
	 */
	private void handleRedirectToProjectsPageAction(HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException
	{
		this.sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Projects/ProjectsF.xml"), "Projects", null);
	}
}
