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
 * Form handler for the activity tab of a project. Only the Show action is accepted; any other
 * action raises ApplicationException(-101).
 */
public class ProjectPlanUserActivityFR extends AuthenticatedArticleServlet
{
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
	 * Process the requested form action of Show (project user activity).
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
		// ProjectPlanId is required and is parsed as an integer id.
		Integer			projectId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);
		HashMap			redirectParameters;

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_PROJECTS.getPermissionId());

		redirectParameters = new HashMap();
		redirectParameters.put("ProjectPlanId", projectId.toString());

		// The date range is stored for both the project page and its printing page, so both show
		// the same period. The qualified name avoids a clash with the imported ValueVerifier.
		com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(database, connection, request, this.getServletContext(), URIs.getLocation(request, "/Projects/ProjectF.xml"));
		com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(database, connection, request, this.getServletContext(), URIs.getLocation(request, "/Projects/ProjectForPrintingF.xml"));

		// Unlike the allocation chart, this always redirects to the fixed project page rather than
		// to the referrer.
		this.sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Projects/ProjectF.xml"), "Activity", redirectParameters);
	}
}
