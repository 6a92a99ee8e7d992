/*
 * Handles every form action for source control integrations in the admin area: adding, testing,
 * editing, deleting and cancelling configurations, plus asking SCMAssociationsUpdater to
 * synchronize or fully refresh. doRequest dispatches on the submitted action name to a private
 * handler. The add and modify handlers share one path: read the form into a map of named values,
 * test those settings through the SCM plugin chosen by the Type value, and store the configuration
 * only when the test returns no message. Otherwise the form article is served again with that
 * message. Deletion and modification write inside a block synchronized on
 * Export.EXPORT_DATABASE_EXCLUSION_LOCK.
 */
package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.SCM;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.database.Export;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.db.SCMAssociationsUpdater;
import com.valdalor.webapp.ketura.scm.ISCMPlugin;
import com.valdalor.webapp.ketura.scm.SCMPluginException;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SCMIntegrationsFR
                          extends     AuthenticatedArticleServlet
{
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet#doRequest(com.valdalor.application.db.IDatabase, java.sql.Connection, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, boolean)
	 */
	protected void doRequest(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response, boolean requestApplied) throws ApplicationException, IOException, SQLException, ServletException
	{

		// Unknown action names raise an ApplicationException, so every button on these forms must
		// map to one of these strings.
		String action = RequestUtilities.getFormSubmitAction(request);

		if(action.equals("TestAdd"))
		{
			handleTestAddAction(database, connection, request, response);
		}
		else if(action.equals("ApplyAdd"))
		{
			handleApplyAddAction(database, connection, request, response);
		}
		else if(action.equals("CancelAdd"))
		{
			handleCancelAddAction(database, connection, request, response);
		}
		else if(action.equals("New"))
		{
			handleNewAction(database, connection, request, response);
		}
		else if(action.equals("DeleteSelected"))
		{
			handleDeleteSelectedAction(database, connection, request, response);
		}
		else if(action.equals("TestModify"))
		{
			handleTestModifyAction(database, connection, request, response);
		}
		else if(action.equals("ApplyModify"))
		{
			handleApplyModifyAction(database, connection, request, response);
		}
		else if(action.equals("ResetModify"))
		{
			handleResetModifyAction(database, connection, request, response);
		}
		else if(action.equals("CancelModify"))
		{
			handleCancelModifyAction(database, connection, request, response);
		}
		else if(action.equals("ForceSynchronize"))
		{
			handleForceSynchronizeAction(database, connection, request, response);
		}
		else if(action.equals("ForceRefresh"))
		{
			handleForceRefreshAction(database, connection, request, response);
		}
		else
		{
			throw new ApplicationException(-101);
		}

	}

	/**
	 * Reset forwards only ScmId to the configuration form, so none of the values edited in this
	 * request reach the page it redirects to.
	 */
	private void handleResetModifyAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws IOException
	{

		String scmId = RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ScmId");

		HashMap<String, String> additionalParameterTable = new HashMap<String, String>(1);
		additionalParameterTable.put("ScmId", scmId);

		sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/SCMConfigurationF.xml"), additionalParameterTable);
	}

	private void handleDeleteSelectedAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, IOException
	{

		// The checked ktSel boxes give the ids of the configurations to remove; all of them are
		// handled together by the two batch calls below.
		Integer scmIds[] = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

		// Roll back the transaction to terminate the permission check's transaction.

		database.rollback(connection);

		// Both deletes and the commit run under the export exclusion lock, so no other block
		// synchronized on that lock runs between them. The associations are removed before the
		// configurations themselves.
		synchronized(Export.EXPORT_DATABASE_EXCLUSION_LOCK)
		{

			SCM.deleteAllAssociationsForScm(database, connection, scmIds);
			SCM.deleteSCMConfigurations(database, connection, scmIds);
			database.commit(connection);
		}

		// After the commit, the browser returns to the SCM settings tab with the changes applied
		// notice.
		sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Admin/SystemSettingsF.xml"), "SCMSettings", null);
	}

	/**
	 * New needs the same permission as the other editing actions and serves the empty add form
	 * directly instead of redirecting.
	 */
	private void handleNewAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

		// Display an empty form for a new configuration

		serveArticle(database, connection, request, response, getServletContext().getRealPath("/Admin/AddSCMConfigurationF.xml"));
	}

	/**
	 * Builds the modify form map from three parts: the configuration id, every current value read
	 * by readAddIntegrationForm, and, for each of those eleven fields, an Original-prefixed entry
	 * holding the value the form was first shown with. handleApplyModifyAction passes each
	 * Original entry to SCM.updateSCMConfiguration beside its new value.
	 */
	private HashMap<String, Object> readModifyIntegrationForm(HttpServletRequest request) throws ApplicationException
	{

		HashMap<String, Object> table = new HashMap<String, Object>(18);

		// ScmId is parsed as an integer id and identifies the stored configuration being edited.
		table.put("ScmId", ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ScmId", true));
		// putAll merges the add form's keys, none of which collide with ScmId or the Original
		// keys.
		table.putAll(readAddIntegrationForm(request));
		table.put("OriginalType", ValueVerifier.parseOriginalParameterValueAsString(request, "Type", 4000, true, true));
		table.put("OriginalName", ValueVerifier.parseOriginalParameterValueAsString(request, "Name", 64, true, true));
		table.put("OriginalUsername", ValueVerifier.parseOriginalParameterValueAsString(request, "Username", 32, true, true));
		table.put("OriginalPassword", ValueVerifier.parseOriginalParameterValueAsString(request, "Password", 32, false, true));
		table.put("OriginalServerAddress", ValueVerifier.parseOriginalParameterValueAsString(request, "ServerAddress", 255, true, true));
		table.put("OriginalExecutableLocation", ValueVerifier.parseOriginalParameterValueAsString(request, "ExecutableLocation", 255, true, true));

		table.put("OriginalSCMWebInterfaceId", ValueVerifier.parseOriginalParameterValueAsString(request, "SCMWebInterfaceId", 255, false, true));
		table.put("OriginalSCMWebInterfaceField1", ValueVerifier.parseOriginalParameterValueAsString(request, "SCMWebInterfaceField1", 255, false, true));
		table.put("OriginalSCMWebInterfaceField2", ValueVerifier.parseOriginalParameterValueAsString(request, "SCMWebInterfaceField2", 255, false, true));
		table.put("OriginalSCMWebInterfaceField3", ValueVerifier.parseOriginalParameterValueAsString(request, "SCMWebInterfaceField3", 255, false, true));
		table.put("OriginalSCMWebInterfaceField4", ValueVerifier.parseOriginalParameterValueAsString(request, "SCMWebInterfaceField4", 255, false, true));

		return(table);
	}

	/**
	 * Reads the fields shared by the add and modify forms, keyed by their parameter names. Each
	 * string is limited to its given length: 64 for Name, 32 for Username and Password, 255 for
	 * the address, location and web interface fields, and 4000 for Type.
	 */
	private HashMap<String, Object> readAddIntegrationForm(HttpServletRequest request) throws ApplicationException
	{

		HashMap<String, Object> table = new HashMap<String, Object>(8);

		table.put("Type", ValueVerifier.parseParameterValueAsString(request, "Type", 4000, true, true));
		table.put("Name", ValueVerifier.parseParameterValueAsString(request, "Name", 64, true, true));
		table.put("Username", ValueVerifier.parseParameterValueAsString(request, "Username", 32, true, true));
		table.put("Password", ValueVerifier.parseParameterValueAsString(request, "Password", 32, false, true));
		table.put("ServerAddress", ValueVerifier.parseParameterValueAsString(request, "ServerAddress", 255, true, true));
		table.put("ExecutableLocation", ValueVerifier.parseParameterValueAsString(request, "ExecutableLocation", 255, true, true));

		table.put("SCMWebInterfaceId", ValueVerifier.parseParameterValueAsString(request, "SCMWebInterfaceId", 255, false, true));
		table.put("SCMWebInterfaceField1", ValueVerifier.parseParameterValueAsString(request, "SCMWebInterfaceField1", 255, false, true));
		table.put("SCMWebInterfaceField2", ValueVerifier.parseParameterValueAsString(request, "SCMWebInterfaceField2", 255, false, true));
		table.put("SCMWebInterfaceField3", ValueVerifier.parseParameterValueAsString(request, "SCMWebInterfaceField3", 255, false, true));
		table.put("SCMWebInterfaceField4", ValueVerifier.parseParameterValueAsString(request, "SCMWebInterfaceField4", 255, false, true));

		return(table);
	}

	/**
	 * Returns whatever the plugin's testSettings gives back, which callers treat as success when
	 * null and as a message to display otherwise. A plugin exception is turned into text rather
	 * than propagated.
	 */
	private String testSettingsSubmittedInForm(HttpServletRequest request, HashMap<String, Object> submittedSettings) throws ApplicationException
	{

		ISCMPlugin scmPlugin = SCM.getPlugin((String)submittedSettings.get("Type"));

		// An unknown Type has no plugin and aborts the request with an ApplicationException
		// instead of producing a message.
		if (scmPlugin == null)
		{
			throw new ApplicationException(-10000);
		}

		try
		{
			// The plugin builds a system instance from the executable location, server address,
			// username and password, and tests it in the locale preferred by the request.
			return(scmPlugin.getInstanceOfSCMSystem((String)submittedSettings.get("ExecutableLocation"), (String)submittedSettings.get("ServerAddress"), (String)submittedSettings.get("Username"), (String)submittedSettings.get("Password")).testSettings(Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), request)));
		}
		catch (SCMPluginException e)
		{
			// The full stack trace of the plugin exception becomes the error message, so a failed
			// connection is shown on the form rather than failing the request.
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);

			e.printStackTrace(printWriter);

			return(stringWriter.toString());
		}
	}

	/**
	 * Test never writes anything: it sets either TestSucceeded or ErrorMessage on the request and
	 * serves the add form again within the same request.
	 */
	private void handleTestAddAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

		HashMap<String, Object> submittedSettings = readAddIntegrationForm(request);

		String errorMessage = testSettingsSubmittedInForm(request, submittedSettings);

		if (errorMessage == null)
		{
			// TestSucceeded is set to the string true as a request parameter for the served
			// article to read.
			RequestUtilities.overrideRequestParameterValue(request, "TestSucceeded", "true");
			serveArticle(database, connection, request, response, getServletContext().getRealPath("/Admin/AddSCMConfigurationF.xml"));
		}
		else
		{
			RequestUtilities.overrideRequestParameterValue(request, "ErrorMessage", errorMessage);
			serveArticle(database, connection, request, response, getServletContext().getRealPath("/Admin/AddSCMConfigurationF.xml"));
		}
	}

	private void handleApplyAddAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, IOException
	{

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

		HashMap<String, Object> submittedSettings = readAddIntegrationForm(request);

		String errorMessage = testSettingsSubmittedInForm(request, submittedSettings);

		// Apply re-runs the same test and stores the configuration only when it passes; a failing
		// test redisplays the add form with the message, and nothing is created.
		if (errorMessage == null)
		{
			ISCMPlugin scmPlugin = SCM.getPlugin((String)submittedSettings.get("Type"));

			if (scmPlugin == null)
			{
				throw new ApplicationException(-10000);
			}

			// Every field of the add form, including the optional web interface values, goes into
			// the new configuration.
			SCM.createSCMConfiguration(database, connection, (String)submittedSettings.get("Type"), (String)submittedSettings.get("Name"), (String)submittedSettings.get("Username"), (String)submittedSettings.get("Password"), (String)submittedSettings.get("ServerAddress"), (String)submittedSettings.get("ExecutableLocation"), (String)submittedSettings.get("SCMWebInterfaceId"), (String)submittedSettings.get("SCMWebInterfaceField1"), (String)submittedSettings.get("SCMWebInterfaceField2"), (String)submittedSettings.get("SCMWebInterfaceField3"), (String)submittedSettings.get("SCMWebInterfaceField4"));

			database.commit(connection);

			// The commit comes before requestUpdateCheck, so the updater is asked to check only
			// once the new configuration is committed.
			SCMAssociationsUpdater.requestUpdateCheck();
			sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Admin/SystemSettingsF.xml"), "SCMSettings", null);
		}
		else
		{
			// The submitted values stay in the request, so they remain available to the add form
			// that is served again alongside the message.
			RequestUtilities.overrideRequestParameterValue(request, "ErrorMessage", errorMessage);
			serveArticle(database, connection, request, response, getServletContext().getRealPath("/Admin/AddSCMConfigurationF.xml"));
		}
	}

	private void handleCancelAddAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws IOException
	{

		// Cancel returns to the SCM settings tab without touching the database;
		// handleCancelModifyAction reuses it.
		sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Admin/SystemSettingsF.xml"), "SCMSettings", null);
	}

	/**
	 * Works like the add test but on the modify form, so the configuration form is served again
	 * with ScmId and the original values still in the same request.
	 */
	private void handleTestModifyAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

		HashMap<String, Object> submittedSettings = readModifyIntegrationForm(request);

		String errorMessage = testSettingsSubmittedInForm(request, submittedSettings);

		if (errorMessage == null)
		{
			RequestUtilities.overrideRequestParameterValue(request, "TestSucceeded", "true");
			serveArticle(database, connection, request, response, getServletContext().getRealPath("/Admin/SCMConfigurationF.xml"));
		}
		else
		{
			RequestUtilities.overrideRequestParameterValue(request, "ErrorMessage", errorMessage);
			serveArticle(database, connection, request, response, getServletContext().getRealPath("/Admin/SCMConfigurationF.xml"));
		}
	}

	private void handleApplyModifyAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, IOException
	{

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

		HashMap<String, Object> submittedSettings = readModifyIntegrationForm(request);

		String errorMessage = testSettingsSubmittedInForm(request, submittedSettings);

		if (errorMessage == null)
		{
			// Only a passing test reaches the update, which runs with its commit under the export
			// exclusion lock, as deletion does.
			synchronized(Export.EXPORT_DATABASE_EXCLUSION_LOCK)
			{

				// Roll back any open transaction before updating.

				database.rollback(connection);

				// Each new value is passed together with its Original counterpart from
				// readModifyIntegrationForm, in the same field order for both groups.
				SCM.updateSCMConfiguration(database, connection, (Integer)submittedSettings.get("ScmId"), (String)submittedSettings.get("Type"), (String)submittedSettings.get("Name"), (String)submittedSettings.get("Username"), (String)submittedSettings.get("Password"), (String)submittedSettings.get("ServerAddress"), (String)submittedSettings.get("ExecutableLocation"), (String)submittedSettings.get("SCMWebInterfaceId"), (String)submittedSettings.get("SCMWebInterfaceField1"), (String)submittedSettings.get("SCMWebInterfaceField2"), (String)submittedSettings.get("SCMWebInterfaceField3"), (String)submittedSettings.get("SCMWebInterfaceField4"), (String)submittedSettings.get("OriginalType"), (String)submittedSettings.get("OriginalName"), (String)submittedSettings.get("OriginalUsername"), (String)submittedSettings.get("OriginalPassword"), (String)submittedSettings.get("OriginalServerAddress"), (String)submittedSettings.get("OriginalExecutableLocation"), (String)submittedSettings.get("OriginalSCMWebInterfaceId"), (String)submittedSettings.get("OriginalSCMWebInterfaceField1"), (String)submittedSettings.get("OriginalSCMWebInterfaceField2"), (String)submittedSettings.get("OriginalSCMWebInterfaceField3"), (String)submittedSettings.get("OriginalSCMWebInterfaceField4"));

				database.commit(connection);
			}

			sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Admin/SystemSettingsF.xml"), "SCMSettings", null);
		}
		else
		{
			// A failed test leaves the stored configuration untouched and redisplays the
			// configuration form with the message.
			RequestUtilities.overrideRequestParameterValue(request, "ErrorMessage", errorMessage);
			serveArticle(database, connection, request, response, getServletContext().getRealPath("/Admin/SCMConfigurationF.xml"));
		}
	}

	/**
	 * ForceSynchronize only asks SCMAssociationsUpdater for an update check and returns to the
	 * system settings page; unlike the other redirects here, it selects no tab.
	 */
	private void handleForceSynchronizeAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		SCMAssociationsUpdater.requestUpdateCheck();

		sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/SystemSettingsF.xml"), null);
	}

	private void handleForceRefreshAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// ForceRefresh differs from ForceSynchronize only in calling requestFullRefresh instead of
		// requestUpdateCheck.
		SCMAssociationsUpdater.requestFullRefresh();

		sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/SystemSettingsF.xml"), null);
	}

	/**
	 * Cancelling a modification leads to the same SCM settings tab as cancelling an add.
	 */
	private void handleCancelModifyAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws IOException
	{

		handleCancelAddAction(database, connection, request, response);
	}
}
