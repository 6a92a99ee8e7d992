package com.valdalor.webapp.ketura.servlet.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Component;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handle form requests from F: ADD_VERSION_F form.
 */
public class AddVersionFR extends AuthenticatedArticleServlet
{

	@Override
	protected void doRequest(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
	{
		final String actionId = RequestUtilities.getFormSubmitAction(request);

		// Leave or apply the add Version form?
		if (actionId.equals("Apply"))
		{
			handleApplyAction(db, cn, request, response);
		}
		else if (actionId.equals("Cancel"))
		{
			// Cancel writes nothing. The ComponentId is taken unparsed, only to build the redirect
			// back to the same topic.
			final Map<String, String> redirectionParameters = new HashMap<String, String>();

			redirectionParameters.put("ComponentId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ComponentId"));

			sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Topics/TopicF.xml"), "Versions", redirectionParameters);
		}
		else
		{
			throw (new ApplicationException(-101));
		}
	}

	/**
	 * Handle the form submit action "Apply".<br>
	 * <br>
	 * Once any validation checks have succeeded, a new Version object is added, then the user is transferred to the topic form, with the
	 * Versions tab selected.
	 *
	 * @param db
	 *            database
	 * @param cn
	 *            open connection to the database specified by db.
	 * @param request
	 *            current HTTP request.
	 * @param response
	 *            current HTTP response.
	 * @throws ApplicationException
	 *             on application errors.
	 * @throws SQLException
	 *             on database errors.
	 * @throws IOException
	 *             on I/O errors.
	 */
	protected void handleApplyAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		// Parsed before the permission check, so a bad ComponentId fails first.
		final Integer componentId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ComponentId", true);
		// Version names are limited to 32 characters, unlike the 128 allowed for component names.
		// Description is limited to 255.
		final String name = ValueVerifier.parseParameterValueAsString(request, "Version", 32, true, true);
		final String description = ValueVerifier.parseParameterValueAsString(request, "Description", 255, false, true);

		// addVersion is reached only once the user holds the topic modify permission.
		User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_MODIFY_TOPICS.getPermissionId());

		Component.addVersion(db, cn, User.getLoggedOnUserId(request), componentId, name, description);
		// Committed before redirecting, so the Versions tab lists the new version.
		db.commit(cn);

		final Map<String, String> redirectionParameters = new HashMap<String, String>(1);

		// Built from the parsed id rather than the raw parameter, so the redirect targets the
		// component that was changed.
		redirectionParameters.put("ComponentId", String.valueOf(componentId));

		sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Topics/TopicF.xml"), "Versions", redirectionParameters);
	}
}
