/*
 * Processes the component activity form, whose one accepted action is "Show". After checking that
 * the user may view any work journal, it hands the date range control to the servlet-package
 * ValueVerifier along with the topic form location. It then redirects to the referring page with
 * the Activity tab selected and the ComponentId carried over. Any other action is rejected with
 * error -101.
 */
package com.valdalor.webapp.ketura.servlet.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handle form requests from F: COMPONENT ACTIVITY form.
 *
 */
public class ComponentActivityFR extends AuthenticatedArticleServlet
{
	@Override
	protected void doRequest(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
	{
		final String actionId = RequestUtilities.getFormSubmitAction(request);

		if (actionId.equals("Show"))
		{
			handleShowAction(db, cn, request, response);
		}
		else
		{
			// Actions other than "Show" fail here, so no permission check or property update
			// happens.
			throw (new ApplicationException(-101));
		}
	}

	/**
	 * Handle form submit action "Show".
	 */
	protected void handleShowAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		// The redirection map is built before the permission check, but it is only used if every
		// later step succeeds.
		final Map<String, String> redirectionParameters = new HashMap<String, String>();

		// ComponentId is copied from the raw request for the redirect rather than parsed as an
		// object id, and it is passed on as received.
		redirectionParameters.put("ComponentId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ComponentId"));

		// Check that the current user has permission to view any work journal.
		User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL.getPermissionId());

		// Get the parameters which control what component activity will
		// be viewed.
		ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(db, cn, request, getServletContext(), URIs.getLocation(request, "/Topics/TopicF.xml"));

		// The target is the referrer URI instead of a fixed form, so the user returns to the page
		// the form was submitted from, with the Activity tab chosen.
		sendRedirectResponseWithSelectedTab(request, response, RequestUtilities.getReferrerURI(request, false), "Activity", redirectionParameters);
	}
}
