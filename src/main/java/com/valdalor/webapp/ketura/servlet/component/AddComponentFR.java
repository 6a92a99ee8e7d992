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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handle form requests from F: ADD_COMPONENT_F form.
 */
public class AddComponentFR extends AuthenticatedArticleServlet
{

	/**
	 * Apply adds a component. Cancel returns to the IssueTopics tab of the global issue settings
	 * form without writing anything. Any other action fails with -101.
	 */
	@Override
	protected void doRequest(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
	{
		final String actionId = RequestUtilities.getFormSubmitAction(request);

		// Leave or apply the add Component form?
		if (actionId.equals("Apply"))
		{
			handleApplyAction(db, cn, request, response);
		}
		else if (actionId.equals("Cancel"))
		{
			sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Admin/GlobalIssueSettingsF.xml"), "IssueTopics", null);
		}
		else
		{
			throw (new ApplicationException(-101));
		}
	}

	/**
	 * Handle the form submit action "Apply".<br>
	 * <br>
	 * Once any validation checks have succeeded, a new Component object is added, then the user is transferred to the issue topics tab of the
	 * global issue settings form.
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
		// Name is limited to 128 characters and Description to 255. Longer or invalid values fail
		// here, before the permission check and before anything is written.
		final String name = ValueVerifier.parseParameterValueAsString(request, "Name", 128, true, true);
		final String description = ValueVerifier.parseParameterValueAsString(request, "Description", 255, false, true);
		// Template component chosen from an option list and passed to addNew unchanged.
		final Integer templateComponentId = ValueVerifier.parseParameterValueAsOption(request, "TemplateComponentId", true);

		// Nothing is added unless the user can modify topics. All parsing errors are reported
		// before this check.
		User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_MODIFY_TOPICS.getPermissionId());

		Component.addNew(db, cn, User.getLoggedOnUserId(request), name, description, templateComponentId, true);
		// Committed before the redirect, so the issue topics tab shows the new component.
		db.commit(cn);

		sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Admin/GlobalIssueSettingsF.xml"), "IssueTopics", null);
	}
}
