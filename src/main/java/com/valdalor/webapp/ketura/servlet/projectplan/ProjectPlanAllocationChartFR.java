package com.valdalor.webapp.ketura.servlet.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Form handler for the allocation chart tab of a project. Only the Show action is accepted; any
 * other action raises ApplicationException(-101).
 */
public class ProjectPlanAllocationChartFR extends AuthenticatedArticleServlet
{
	/**
	 * Used both as the request parameter name and as the user property name for the allocation
	 * chart's user filter.
	 */
	public static final String USER_ID_FILTER = "ktFilterUserId";

	@Override
	protected void doRequest(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
	{
		String	formSubmitAction = RequestUtilities.getFormSubmitAction(request);

		if (formSubmitAction.equals("Show")) {
			this.handleShowAction(database, connection, request, response);
		}
		else {
			throw new ApplicationException(-101);
		}
	}

	/**
	 * Process the requested form action of Show (project resource allocation).
	 *
	 * @param database a IDatabase object.
	 * @param connection a Connection object.
	 * @param request the ServletRequest object associated with the request.
	 * @param response the ServletResponse object for constructing the response.
	 * @throws ApplicationException in the event of a known error being caught.
	 * @throws IOException in the event of an IO error on the response stream.
	 * @throws SQLException in the event of a SQL error being reported by the database.
	 */
	protected void handleShowAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		Integer			projectId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);

		// The parsed value is discarded, so this call only validates the user filter before it is
		// stored as a user property below.
		ValueVerifier.parseParameterValueAsOption(request, ProjectPlanAllocationChartFR.USER_ID_FILTER, true);

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_PROJECTS.getPermissionId());
		// The user filter and the date range are each stored for the project page and for its
		// printing page, so both pages stay in step.
		User.setUserPropertiesForPage(request, "/Projects/ProjectF.xml", new String[]{ProjectPlanAllocationChartFR.USER_ID_FILTER});
		// This is fully qualified because the imported ValueVerifier has the same simple name.
		com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(database, connection, request, this.getServletContext(), URIs.getLocation(request, "/Projects/ProjectF.xml"));
		User.setUserPropertiesForPage(request, "/Projects/ProjectForPrintingF.xml", new String[]{ProjectPlanAllocationChartFR.USER_ID_FILTER});
		com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(database, connection, request, this.getServletContext(), URIs.getLocation(request, "/Projects/ProjectForPrintingF.xml"));

		HashMap			redirectParameters = new HashMap(1);

		redirectParameters.put("ProjectPlanId", projectId.toString());
		// The redirect goes back to the referring page with the Allocation tab selected.
		this.sendRedirectResponseWithSelectedTab(request, response, RequestUtilities.getReferrerURI(request, false), "Allocation", redirectParameters);
	}
}
