package com.valdalor.webapp.ketura.servlet.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Form handler for adding a project plan. Apply creates the plan, Cancel returns to the project
 * list without changes, and any other action raises ApplicationException(-101).
 */
public class AddProjectPlanFR extends AuthenticatedArticleServlet
{
	protected void doRequest(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
	{
		String	formSubmitAction = RequestUtilities.getFormSubmitAction(request);

		if (formSubmitAction.equals("Apply")) {
			this.handleApplyAction(database, connection, request, response);
		}
		else if (formSubmitAction.equals("Cancel")) {
			this.sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Projects/ProjectsF.xml"), "Projects", null);
		}
		else {
			throw new ApplicationException(-101);
		}
	}

	/**
	 * Process the requested form action of Apply.
	 *
	 * @param database a IDatabase object.
	 * @param connection a Connection object.
	 * @param request the ServletRequest object associated with the request.
	 * @param response the ServletResponse object for constructing the response.
	 * @throws ApplicationException in the event of a known error being caught.
	 * @throws IOException in the event of an IO error on the response stream.
	 * @throws SQLException in the event of a SQL error being reported by the database.
	 */
	protected void handleApplyAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		// The name is limited to 100 characters.
		String			name = ValueVerifier.parseParameterValueAsString(request, "Name", 100, true, true);
		// Checkbox values are read as Boolean objects.
		Boolean			automaticallyCreateTopic = ValueVerifier.parseParameterValueAsCheckbox(request, "AutomaticallyCreateTopic");
		Boolean			active = ValueVerifier.parseParameterValueAsCheckbox(request, "Active");
		Timestamp		startDate;

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_PROJECTS.getPermissionId());
		// The same locale is used to parse the start date and is passed to ProjectPlan.addNew.
		Locale preferredSupportedLocaleFromRequest = Localization.getPreferredSupportedLocaleFromRequest(this.getServletContext(), request);
		// The start date is parsed with the system long date format in the request's locale, then
		// converted to a Timestamp holding its millisecond time.
		startDate = new Timestamp(ValueVerifier.parseParameterValueAsDate(request, "StartDate", true, true, Admin.getSystemLongDateFormatAsString(database, connection), preferredSupportedLocaleFromRequest).getTimeInMillis());

		ProjectPlan.addNew(database, connection, preferredSupportedLocaleFromRequest, User.getLoggedOnUserId(request), name, startDate, active, automaticallyCreateTopic);
		// The new plan is committed before the redirect to the project list.
		database.commit(connection);
		this.sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Projects/ProjectsF.xml"), "Projects", null);
	}
}
