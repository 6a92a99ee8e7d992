/*
 * Serves the admin backup and restore page. doRequest reads the form's submit action and passes
 * the request to one handler. Apply and export validate the export settings, save them, and
 * commit. Export then writes the backup while the service is suspended. Import, switch and
 * reinitialize each take two requests. The first checks permission and redirects to a confirmation
 * page, carrying values such as FileName, BackupType or CurrentDatabase. The second checks the
 * password, suspends the service, invalidates all sessions, redirects at once and closes its
 * connection before changing the database. A failure leaves the service suspended with a
 * non-refreshing error message; success resumes the service and clears the message.
 */
package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.http.response.ErrorServer;
import com.valdalor.appserver.servlet.DefaultServletContextListener;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.valdalor.appserver.session.UserProperties;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.database.Configuration;
import com.valdalor.webapp.ketura.api.database.Export;
import com.valdalor.webapp.ketura.api.database.Import;
import com.valdalor.webapp.ketura.api.database.Utils;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.db.DatabaseExportTimer;
import com.valdalor.webapp.ketura.servlet.ApplicationServletContextListener;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the database backup and restore page: saving export settings,
 * exporting the database, and importing, switching or reinitializing the
 * database after the user has confirmed their password.
 */
public class DatabaseExportAndImportFR
	extends AuthenticatedArticleServlet
	{
	/**
	 * indicates the radio button that indicates that a user defined location
	 * is to be used for import
	 */
	private static final String USER_DEFINED_LOCATION            = "ImportFromUserDefinedLocation";
	/**
	 * Request parameter naming the database chosen for a switch. The exact value "Normal" selects
	 * the primary init parameters, and any other value selects the Example ones. The first switch
	 * step forwards it to the confirmation page under the same name.
	 */
	private static final String CURRENT_DATABASE_SELECTION       = "CurrentDatabase";

	/**
	 * Request parameter carrying a backup file path. Handlers trim it and then resolve it. The
	 * resolved path is forwarded to the confirmation page under this same name.
	 */
	private static final String FILE_NAME                        = "FileName";
	/**
	 * Submit action that only saves the export settings and redirects back; no export runs.
	 */
	private static final String APPLY                            = "Apply";

	/**
	 * Submit action that saves the export settings and then exports at once to the location just
	 * saved.
	 */
	private static final String EXPORT_DATA                      = "ExportData";

	/**
	 * Submit action for the first restore step: it resolves the chosen backup file and redirects
	 * to password confirmation without importing anything.
	 */
	private static final String IMPORT_DATABASE                  = "ImportData";

	/**
	 * Both cancel actions return to the backup and restore page and differ only in the tab they
	 * select: this one selects SwitchDatabases, the next one selects RestoreDatabase.
	 */
	private static final String CANCEL                          = "Cancel";
	private static final String CANCEL_DATABASE_RESTORE          = "CancelDatabaseRestore";
	/**
	 * These three actions are the second steps posted from the confirmation pages. Each checks the
	 * password before it suspends the service or touches the database.
	 */
	private static final String CONFIRM_PASSWORD_AND_IMPORT_DATABASE
		                                                         = "ConfirmPassword";

	private static final String CONFIRM_PASSWORD_AND_SWITCH_DATABASE
		                                                         = "ConfirmPasswordForSwitch";

	private static final String CONFIRM_PASSWORD_AND_REINITIALIZE_DATABASE
		                                                         = "ConfirmPasswordForReinitialize";

	/**
     * The request parameter holding the password entered by the user
     * for confirmation.
     */
    private static final String PASSWORD                         = "OldPassword";

	/**
	 * Public parameter names of the export settings form. validateAndSaveExportSettingsWithCommit
	 * reads each one twice: once as the submitted value and once as the original value the form
	 * carried.
	 */
	public static final String DAYS_OF_DATABASE_EXPORT_NEEDED    = "DaysOfDatabaseExportsNeeded";
	public static final String EXPORT_LOCATION                   = "ExportLocation";
	public static final String EXPORT_TIME                       = "ExportTime";
	public static final String EXPORT_DATABASE_FLAG              = "ExportDatabase";

	/**
	 * First-step actions for switch and reinitialize. They check the restore permission and
	 * redirect to a confirmation page, changing nothing.
	 */
	private static final String SWITCH_DATABASE                  = "SwitchDatabase";

	private static final String REINITIALIZE_DATABASE            = "ReinitializeDatabase";

	/**
	 * @see AuthenticatedArticleServlet#doRequest(IDatabase, Connection, HttpServletRequest, HttpServletResponse)
	 */
	@Override
	protected void doRequest
		(
			IDatabase database,
			Connection connection,
			HttpServletRequest request,
			HttpServletResponse response
		)
		throws ServletException, SQLException, IOException, ApplicationException
		{
		String formSubmitAction;

		// The chain below compares this value with each action constant in turn. A value that
		// matches none of them ends in ApplicationException -101 instead of being ignored.
		formSubmitAction = RequestUtilities.getFormSubmitAction(request);

		if (formSubmitAction.equals(APPLY))
			handleApplyAction(database, connection, request, response);
		else
			if (formSubmitAction.equals(EXPORT_DATA))
				handleExportDataAction(database, connection, request, response);
			else
				if (formSubmitAction.equals(IMPORT_DATABASE))
					handleImportDatabaseAction(database, connection, request, response);
				else
					if (formSubmitAction.equals(CANCEL))
						sendRedirectResponseWithSelectedTab
							(
								request,
								response,
								URIs.getLocation(request, "/Admin/DatabaseBackupAndRestoreF.xml"),
								"SwitchDatabases",
								null
							);
					else
						if (formSubmitAction.equals(CANCEL_DATABASE_RESTORE))
							sendRedirectResponseWithSelectedTab
								(
									request,
									response,
									URIs.getLocation(request, "/Admin/DatabaseBackupAndRestoreF.xml"),
									"RestoreDatabase",
									null
								);
						else
							if (formSubmitAction.equals(CONFIRM_PASSWORD_AND_IMPORT_DATABASE))
								handleConfirmPasswordAndImportDatabaseAction(database, connection, request, response);
							else
								if (formSubmitAction.equals(CONFIRM_PASSWORD_AND_SWITCH_DATABASE))
									handleConfirmPasswordAndSwitchDatabaseAction(database, connection, request, response);
								else
									if (formSubmitAction.equals(CONFIRM_PASSWORD_AND_REINITIALIZE_DATABASE))
										handleConfirmPasswordAndReinitializeDatabaseAction(database, connection, request, response);
									else
										if (formSubmitAction.equals(SWITCH_DATABASE))
											handleSwitchDatabaseAction(database, connection, request, response);
										else
											if (formSubmitAction.equals(REINITIALIZE_DATABASE))
												handleReinitializeDatabaseAction(database, connection, request, response);
											else
												throw new ApplicationException(-101);
		}

	/**
	 * Saves the export settings and redirects back to the ExportDatabase tab with a
	 * changes-applied notice. Any validation or permission failure propagates before the redirect
	 * is sent.
	 */
	protected void handleApplyAction
		(
			IDatabase database,
			Connection connection,
			HttpServletRequest request,
			HttpServletResponse response
		)
		throws ApplicationException, IOException, SQLException
		{
		validateAndSaveExportSettingsWithCommit(database, connection, request);
		database.commit(connection);
		sendRedirectResponseWithChangesAppliedNotice
			(
				request,
				response,
				URIs.getLocation(request, "/Admin/DatabaseBackupAndRestoreF.xml"),
				"ExportDatabase",
				null
			);
		}

	/**
	 * Validates and stores the export settings, returning the export location for
	 * handleExportDataAction. Each setting is parsed both as submitted and as originally rendered,
	 * and the pairs are passed together to Export.updateExportSettings. The directory check and
	 * the backup permission check both come before anything is written. The method commits itself
	 * and reschedules the export timer only when the time changed.
	 */
	private String validateAndSaveExportSettingsWithCommit(IDatabase database, Connection connection, HttpServletRequest request) throws ApplicationException, SQLException
		{
		GregorianCalendar exportTime;
		GregorianCalendar originalExportTime;
		Integer daysOfExportsNeeded, originalDaysOfExportsNeeded;
		String exportLocation, originalExportLocation;
		Boolean exportDatabase, originalExportDatabase;

		// The submitted and original times are parsed with identical arguments and a fresh
		// application calendar each. The equals comparison at the end of the method decides from
		// these two values whether the timer is rescheduled.
		exportTime = ValueVerifier.parseParameterValueAsTime
			(
				request,
				EXPORT_TIME,
				true,
				true,
				DateUtils.getNewApplicationGregorianCalendar()
			);

		originalExportTime = ValueVerifier.parseOriginalParameterValueAsTime
			(
				request,
				EXPORT_TIME,
				true,
				true,
				DateUtils.getNewApplicationGregorianCalendar()
			);

		// Any parse or range failure on the submitted days value is replaced by
		// ApplicationException -12071, and the original exception is dropped. The original value
		// is parsed with the same range of 1 to 1000, but its failure propagates unchanged. Both
		// parses accept the digit grouping separator read from Admin.
		try
			{
			daysOfExportsNeeded = ValueVerifier.parseParameterValueAsIntegerWithinRange
				(
					request,
					DAYS_OF_DATABASE_EXPORT_NEEDED,
					false,
					true,
					1,
					1000,
					Admin.getDigitGroupingSeparator(database, connection)
				);
		  }
		catch (ApplicationException exception)
			{throw new ApplicationException(-12071);}

		originalDaysOfExportsNeeded = ValueVerifier.parseOriginalParameterValueAsIntegerWithinRange
			(
				request,
				DAYS_OF_DATABASE_EXPORT_NEEDED,
				false,
				true,
				1,
				1000,
				Admin.getDigitGroupingSeparator(database, connection)
			);

		// When saving, the submitted flag is only tested for null. Any value present counts as
		// true, and an absent parameter counts as false.
		exportDatabase = ValueVerifier.parseParameterValueAsBoolean
			(
				request,
				EXPORT_DATABASE_FLAG,
				false,
				false
			);

		originalExportDatabase = ValueVerifier.parseOriginalParameterValueAsBoolean
			(
				request,
				EXPORT_DATABASE_FLAG,
				false,
				false
			);

		// The location may be up to 255 characters and is stored as submitted. The directory check
		// below works on its own trimmed copy with trailing slashes removed.
		exportLocation = ValueVerifier.parseParameterValueAsString
			(
				request,
				EXPORT_LOCATION,
				255,
				false,
				true
			);

		originalExportLocation = ValueVerifier.parseOriginalParameterValueAsString
			(
				request,
				EXPORT_LOCATION,
				255,
				false,
				true
			);

		// This check runs before the permission test. A location that is not a directory therefore
		// fails with -11037 even for a user without the backup permission.
		verifyDirectoryExist(exportLocation);

		/* check user has permission to perform export operation */
		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_BACKUP_DATABASE.getPermissionId());

		Export.updateExportSettings
			(
				database,
				connection,
				getServletContext(),
				User.getLoggedOnUserId(request),
				exportLocation,
				originalExportLocation,
				exportTime,
				originalExportTime,
				exportDatabase != null,
				originalExportDatabase,
				daysOfExportsNeeded,
				originalDaysOfExportsNeeded
			);

		// The commit comes before rescheduling. changeDatabaseExportTime receives only the servlet
		// context, not the new time.
		database.commit(connection);

		// Only a changed time reschedules the timer. Changing the location, days or flag alone
		// does not.
		if (!exportTime.equals(originalExportTime))
			DatabaseExportTimer.changeDatabaseExportTime(getServletContext());

		// Returns the location exactly as submitted, not the trimmed copy used by the directory
		// check.
		return exportLocation;
		}

	/**
	 * Second step of a restore. The permission, file, password, build compatibility and backup
	 * contents are all checked while the service still runs, so any of these failures is an
	 * ordinary error. After that, the service is suspended, every session is invalidated, and the
	 * browser is sent to the success page before the import starts. A failed import leaves the
	 * service suspended with message 1301 and the stack trace.
	 */
	protected void handleConfirmPasswordAndImportDatabaseAction
		(
			IDatabase database,
			Connection connection,
			HttpServletRequest request,
			HttpServletResponse response
		)
		throws SQLException, IOException, ApplicationException
		{
		Locale operationSuccessfulLocale;
		Integer loggedOnUserId;
		String fullPathToSQLScriptDir;
		String fullPathToBackupFile, password;

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_RESTORE_DATABASE.getPermissionId());

		password = ValueVerifier.parseParameterValueAsString(request, PASSWORD, 64, false, true);

		// The trimmed name resolves either to itself or to the name with .zip added. That resolved
		// path is used by every later step, including the final import.
		fullPathToBackupFile = verifyFileExistsOrThatFileExistsButItsZipFileExtensionIsHidden
			(
				ValueVerifier.parseParameterValueAsString(request, FILE_NAME, 255, true, true).trim()
			);

		/* check the user entered the right password */
		verifyUserPassword(database, connection, request, password);

		/* check that the backup file can be imported into this build of Ketura */
		Import.verifyBackupDataCanBeImportedIntoThisBuild(getServletContext(), fullPathToBackupFile);

		/* Check that the backup data is acceptable */
		fullPathToSQLScriptDir = Utils.getFullPathToPathToSQLScriptDir(getServletContext());
		// This runs on the still-open request connection before suspension. An exception here
		// propagates before the service is suspended or any session is touched.
		Import.importAndOrVerifyFromXML
			(
				database,
				connection,
				User.getLoggedOnUserId(request),
				fullPathToBackupFile,
				fullPathToSQLScriptDir,
				Utils.getDatabaseName(getServletContext()),
				1
			);

		// The locale is taken from the request now, before sessions are invalidated and the
		// response is committed. It is handed to the failure helper.
		operationSuccessfulLocale = Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), request);

		ErrorServer.setServiceSuspendedMessage
			(
				"com.valdalor.webapp.ketura.constants.L10nResourceBundle",
				"1302",
				null
			);

		// The handler continues only after suspendServiceAndWait returns. Session invalidation,
		// the redirect and closing the connection all follow it.
		suspendServiceAndWait(request);

		// The user id is read here because the next line invalidates sessions, and those may
		// include this request's own session.
		loggedOnUserId = User.getLoggedOnUserId(request);
		// Every session with bound user properties is invalidated, not only the current user's.
		UserProperties.invalidateAllSessionsWithBoundUserPropertiesObjects();
		// The success page is sent before the import runs, so the browser gets it whatever the
		// outcome. A failure is reported only through the suspended-service message.
		sendImmediateRedirectResponse(request, response, URIs.getLocation(request, "/Admin/DatabaseRestoreSuccessfulF.xml"));
		try
			{
			// The connection is closed and nulled before importing. Import.importDatabase receives
			// the database object but not this connection.
			try {RequestUtilities.closeConnectionAndMarkAsInvalidated(database, connection, request);}
			finally {connection = null;} /* ensure no use of invalidated connection below */

			Import.importDatabase
				(
					database,
					response,
					request,
					getServletContext(),
					loggedOnUserId,
					fullPathToBackupFile
				);
			}
		catch (ApplicationException exception)
			{
			// All three failure types are handled alike. The method returns without resuming the
			// service, so the failure message with its stack trace stays in place.
			setDatabaseFailedMessageForServiceSuspendedErrorPage(operationSuccessfulLocale, exception);
			return;
			}
		catch (SQLException exception)
			{
			setDatabaseFailedMessageForServiceSuspendedErrorPage(operationSuccessfulLocale, exception);
			return;
			}
		catch (RuntimeException exception)
			{
			setDatabaseFailedMessageForServiceSuspendedErrorPage(operationSuccessfulLocale, exception);
			return;
			}
		// Reached only when the import succeeds. The service resumes and the suspended message is
		// cleared.
		resumeService(request);

		ErrorServer.setServiceSuspendedMessage(null, null, null);
		}

	/**
	 * Installs message 1301 from the localization bundle for the suspended-service page. The
	 * exception's stack trace is passed as the message argument.
	 */
	private static void setDatabaseFailedMessageForServiceSuspendedErrorPage(Locale locale, Exception exception)
		{
		StringWriter stringWriter;
		PrintWriter printWriter;
		String exceptionAsText;

		stringWriter = new StringWriter();
		printWriter = new PrintWriter(stringWriter);
		// printStackTrace writes the whole trace, with any causes, into the StringWriter, which
		// turns it into one string.
		exception.printStackTrace(printWriter);
		exceptionAsText = stringWriter.toString();
		ErrorServer.setServiceSuspendedMessage
			(
				"com.valdalor.webapp.ketura.constants.L10nResourceBundle",
				"1301",
				new Object[]{exceptionAsText}
			);

		// Set together with the failure message. The error page then does not refresh while the
		// service remains suspended.
		ErrorServer.setNeverRefresh(true);
		}

	/**
	 * Same steps as the import failure helper, but with message key 1310. Used when
	 * reinitialization fails after the service was suspended.
	 */
	private static void setDatabaseReinitializeFailedMessageForServiceSuspendedErrorPage(Locale locale, Exception exception)
		{
		StringWriter stringWriter;
		PrintWriter printWriter;
		String exceptionAsText;

		stringWriter = new StringWriter();
		printWriter = new PrintWriter(stringWriter);
		exception.printStackTrace(printWriter);
		exceptionAsText = stringWriter.toString();
		ErrorServer.setServiceSuspendedMessage
			(
				"com.valdalor.webapp.ketura.constants.L10nResourceBundle",
				"1310",
				new Object[]{exceptionAsText}
			);

		ErrorServer.setNeverRefresh(true);
		}

	/**
	 * Same steps with message key 1308. Used for each switch failure, including a failure to
	 * record the new current database after the service has resumed.
	 */
	private static void setDatabaseSwitchFailedMessageForServiceSuspendedErrorPage(Locale locale, Exception exception)
		{
		StringWriter stringWriter;
		PrintWriter printWriter;
		String exceptionAsText;

		stringWriter = new StringWriter();
		printWriter = new PrintWriter(stringWriter);
		exception.printStackTrace(printWriter);
		exceptionAsText = stringWriter.toString();
		ErrorServer.setServiceSuspendedMessage
			(
				"com.valdalor.webapp.ketura.constants.L10nResourceBundle",
				"1308",
				new Object[]{exceptionAsText}
			);

		ErrorServer.setNeverRefresh(true);
		}

	/**
	 * Hashes the entered password with User.getMessageHash and compares it with the stored hash of
	 * the logged-on user. Any mismatch throws ApplicationException -12010, and the calling handler
	 * stops before suspending anything.
	 */
	private void verifyUserPassword
		(
			IDatabase database,
			Connection connection,
			HttpServletRequest request,
			String password
		)
		throws ApplicationException, SQLException
		{
		if (!User.getMessageHash(password).equals(User.getUserPasswordHash(database, connection, User.getLoggedOnUserId(request))))
			throw new ApplicationException(-12010);
		}

	/**
	 * Reads the stored hash of the Constants.ADMIN_USER account, not of the logged-on user.
	 * Reinitialization passes it on to Import.
	 */
	private String getHashedAdminPassword(IDatabase database, Connection connection) throws ApplicationException, SQLException
		{
		return User.getUserPasswordHash(database, connection, Constants.ADMIN_USER);
		}

	/**
	 * Saves the settings, then exports while the service is suspended. The outer finally resumes
	 * the service even if the export throws, and the nested finally clears the message even if
	 * resumeService throws. The redirect with npIsBackupSuccessful=true is sent only when the
	 * export returns normally.
	 */
	protected void handleExportDataAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
		{
		String exportLocation;
		HashMap<String, String> parameterMap;

		exportLocation = validateAndSaveExportSettingsWithCommit(database, connection, request);
		ErrorServer.setServiceSuspendedMessage
			(
				"com.valdalor.webapp.ketura.constants.L10nResourceBundle",
				"1303",
				null
			);
		suspendServiceAndWait(request);
		try
			{Export.exportToXMLWithInitialRollbackAndFinalCommit(database, connection, User.getLoggedOnUserId(request), getServletContext(), exportLocation);}
		finally
			{try {resumeService(request);} finally {ErrorServer.setServiceSuspendedMessage(null, null, null);}}

		/* send back an indication that the backup was successful */
		parameterMap = new HashMap<String, String>(1);
		parameterMap.put("npIsBackupSuccessful", "true");
		sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/DatabaseBackupAndRestoreF.xml"), parameterMap);
		}

	/**
	 * First step of a restore. The ktSel value is either a file path or the USER_DEFINED_LOCATION
	 * marker. With the marker, the path comes from FILE_NAME, and a bad or missing file name
	 * becomes -11038, the same code used for a file that does not exist.
	 */
	protected void handleImportDatabaseAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
		{
		HashMap<String, String> parameterMap;
		String locationOfDatabaseToImport;
		String fullPathToBackupFile;
		String backupType;

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_RESTORE_DATABASE.getPermissionId());
		locationOfDatabaseToImport = ValueVerifier.parseParameterValueAsString(request, "ktSel", 15728640, true, true);

		if (USER_DEFINED_LOCATION.equals(locationOfDatabaseToImport))
			try {locationOfDatabaseToImport = ValueVerifier.parseParameterValueAsString(request, FILE_NAME, 255, true, true).trim();}
			catch (ApplicationException exception) {throw new ApplicationException(-11038);}

		fullPathToBackupFile = verifyFileExistsOrThatFileExistsButItsZipFileExtensionIsHidden(locationOfDatabaseToImport);
		// The backup type is judged only from the path text. The Normal marker is tested first, so
		// a path containing both markers counts as Normal. A path with neither, such as a renamed
		// file, gets Unknown.
		if (fullPathToBackupFile.indexOf("KeturaBackup_NormalDb_") != -1)
			backupType = "Normal";
		else
			if (fullPathToBackupFile.indexOf("KeturaBackup_ExampleDb_") != -1)
				backupType = "Example";
			else
				backupType = "Unknown";

		parameterMap = new HashMap<String, String>(2);
		parameterMap.put(FILE_NAME, fullPathToBackupFile);
		parameterMap.put("BackupType", backupType);

		// The resolved path and backup type are sent as parameters to the confirmation page. The
		// second restore step reads FILE_NAME again and resolves it again.
		sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/ConfirmPasswordForDatabaseRestoreF.xml"), parameterMap);
		}

	/**
	 * Accepts the name when it is an existing regular file, and otherwise tries it with .zip
	 * appended. For example, backup_1 returns backup_1.zip when only that file exists. Directories
	 * never match, and when neither name is a file it throws -11038.
	 */
	private String verifyFileExistsOrThatFileExistsButItsZipFileExtensionIsHidden(String fileName)
		throws ApplicationException
		{
		if ((new File(fileName)).isFile())
			return fileName;
		else
			{
			fileName = fileName + ".zip";
			if ((new File(fileName)).isFile())
				return fileName;
			else
				throw new ApplicationException(-11038);
			}
		}

	/**
	 * Checks a trimmed copy with every trailing / or \ removed. For example, " /data/exports// "
	 * becomes /data/exports. A path that does not exist, or names a regular file, fails with
	 * -11037.
	 */
	private static void verifyDirectoryExist(String locationForDatabaseExports)
		throws ApplicationException
		{
		File exportDirectory;

		locationForDatabaseExports = locationForDatabaseExports.trim();
		while (locationForDatabaseExports.endsWith("/") || locationForDatabaseExports.endsWith("\\"))
			locationForDatabaseExports = locationForDatabaseExports.substring(0, locationForDatabaseExports.length() - 1);

		exportDirectory = new File(locationForDatabaseExports);
		if (!exportDirectory.exists() || !exportDirectory.isDirectory())
			throw new ApplicationException(-11037);
		}

	/**
	 * First switch step: checks the restore permission and forwards the chosen name, up to 255
	 * characters here, to the switch confirmation page.
	 */
	protected void handleSwitchDatabaseAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
		{
		HashMap<String, String> parameterMap;
		String currentDatabase;

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_RESTORE_DATABASE.getPermissionId());
		currentDatabase = ValueVerifier.parseParameterValueAsString(request, CURRENT_DATABASE_SELECTION, 255, true, true);

		parameterMap = new HashMap<String, String>(1);
		parameterMap.put(CURRENT_DATABASE_SELECTION, currentDatabase);

		sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/ConfirmPasswordForDatabaseSwitchF.xml"), parameterMap);
		}

	/**
	 * First reinitialization step: after the permission check it redirects to the confirmation
	 * page with no parameters.
	 */
	protected void handleReinitializeDatabaseAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
		{
		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_RESTORE_DATABASE.getPermissionId());
		sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/ConfirmPasswordForDatabaseReinitializeF.xml"), null);
		}

	/**
	 * Second step of a switch. After the password check it suspends the service, invalidates all
	 * sessions, redirects to the success page and closes its connection. It then enters
	 * single-user mode, requires zero active pooled connections, rebuilds the database factory for
	 * the chosen database, and returns to multi-user mode. Failures before resumeService leave the
	 * service suspended with message 1308.
	 */
	protected void handleConfirmPasswordAndSwitchDatabaseAction
		(
			IDatabase database,
			Connection connection,
			HttpServletRequest request,
			HttpServletResponse response
		)
		throws ApplicationException, SQLException, IOException
		{
		boolean isSystemInSingleUserMode;
		Locale switchDatabaseSuccessfulLocale;
		String password;
		String currentDatabase;

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_RESTORE_DATABASE.getPermissionId());

		password = ValueVerifier.parseParameterValueAsString(request, PASSWORD, 64, false, true);
		// On this step the name is limited to 64 characters, against 255 in the first step.
		currentDatabase = ValueVerifier.parseParameterValueAsString(request, CURRENT_DATABASE_SELECTION, 64, true, true);

		/* check the user entered the right password */
		verifyUserPassword(database, connection, request, password);

		switchDatabaseSuccessfulLocale = Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), request);

		ErrorServer.setServiceSuspendedMessage
			(
				"com.valdalor.webapp.ketura.constants.L10nResourceBundle",
				"1307",
				null
			);

		suspendServiceAndWait(request);
		UserProperties.invalidateAllSessionsWithBoundUserPropertiesObjects();
		sendImmediateRedirectResponse
			(
				request,
				response,
				URIs.getLocation(request, "/Admin/DatabaseSwitchSuccessfulF.xml")
			);

		try
			{
			try {RequestUtilities.closeConnectionAndMarkAsInvalidated(database, connection, request);}
			finally {connection = null;} /* ensure no use of invalidated connection below */

				/*
				 * get the servlet context listener to set the system in single
				 * user mode and free up all idle pooled connections
				 */
			isSystemInSingleUserMode =
				ApplicationServletContextListener.putSystemInSingleUserModeAndFreeDatabaseConnections
					(getServletContext());

			// If any pooled connection is still active, the switch is aborted with
			// ApplicationException -1 after logging. The count is taken from the database held in
			// the servlet context, which is the one about to be replaced.
			if (UnauthenticatedArticleServlet.getDatabase(getServletContext()).getCountActivePooledConnections() != 0)
				{
				getServletContext().log("Database connections unexpectedly outstanding. Database not shutdown cleanly for database switch.");
				throw new ApplicationException(-1, "Database connections unexpectedly outstanding. Database not shutdown cleanly for database switch.");
				}

			try
				{
				// The old factory is uninitialized before the new one is built. Only the exact
				// string Normal selects DatabaseURL, DatabaseClassName, DatabaseUser and
				// DatabasePassword. Any other value, including normal in lower case, selects the
				// four Example parameters.
				DefaultServletContextListener.uninitializeDatabaseFactory(getServletContext());
				DefaultServletContextListener.initializeDatabaseFactory
					(
						getServletContext(),
						currentDatabase.equals("Normal") ?
							getServletContext().getInitParameter("DatabaseURL") :
							getServletContext().getInitParameter("ExampleDatabaseURL"),
						currentDatabase.equals("Normal") ?
							getServletContext().getInitParameter("DatabaseClassName") :
							getServletContext().getInitParameter("ExampleDatabaseClassName"),
						currentDatabase.equals("Normal") ?
							getServletContext().getInitParameter("DatabaseUser") :
							getServletContext().getInitParameter("ExampleDatabaseUser"),
						currentDatabase.equals("Normal") ?
							getServletContext().getInitParameter("DatabasePassword") :
							getServletContext().getInitParameter("ExampleDatabasePassword")
					);
				}
			catch (RuntimeException exception)
				{
				// The runtime failure is logged here and rethrown. The outer RuntimeException
				// handler then sets the switch failure message.
				getServletContext().log("Database switch failed due to RuntimeException", exception);

				throw exception;
				}

			// Passes back the flag returned when single-user mode was entered. This call is
			// skipped if any step above throws.
			ApplicationServletContextListener.putSystemInMultiUserMode(getServletContext(), isSystemInSingleUserMode);
			}
		catch (ApplicationException exception)
			{
			setDatabaseSwitchFailedMessageForServiceSuspendedErrorPage
				(
					switchDatabaseSuccessfulLocale,
					exception
				);
			return;
			}
		catch (RuntimeException exception)
			{
			setDatabaseSwitchFailedMessageForServiceSuspendedErrorPage
				(
					switchDatabaseSuccessfulLocale,
					exception
				);
			return;
			}
		// The service resumes before the choice is saved. If saving fails, the service is already
		// running on the new database when the failure message is set.
		resumeService(request);

		try {Configuration.getConfiguration().setCurrentDatabase(getServletContext(), currentDatabase);}
		catch (ApplicationException exception)
			{
			getServletContext().log("Database switch failed", exception);

			/* could not record the new database as the current one */
			setDatabaseSwitchFailedMessageForServiceSuspendedErrorPage
				(
					switchDatabaseSuccessfulLocale,
					exception
				);
			return;
			}

		// Clears the suspended message only when both the switch and the saving of the choice
		// succeeded.
		ErrorServer.setServiceSuspendedMessage(null, null, null);
		}

	/**
	 * Second step of reinitialization. Everything that Import.reinitalizeDatabase needs from the
	 * current database is read after suspension but before the connection is closed: the admin
	 * password hash, the backup location property and which database is current. Failures leave
	 * the service suspended with message 1310; success resumes the service and clears the message.
	 */
	protected void handleConfirmPasswordAndReinitializeDatabaseAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, IOException
		{
		Integer loggedOnUserId;
		String password;
		String pathToSQLScriptDir;
		Locale reinitializeDatabaseSuccessfulLocale;
		String pathToDatabaseSystemExports;
		boolean isExampleDatabaseCurrent;
		String hashedAdminPassword;

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_RESTORE_DATABASE.getPermissionId());

		password = ValueVerifier.parseParameterValueAsString(request, PASSWORD, 64, false, true);

		/* Check the user entered the right password */
		verifyUserPassword(database, connection, request, password);

		reinitializeDatabaseSuccessfulLocale = Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), request);

		ErrorServer.setServiceSuspendedMessage
			(
				"com.valdalor.webapp.ketura.constants.L10nResourceBundle",
				"1309",
				null
			);

		suspendServiceAndWait(request);

		loggedOnUserId = User.getLoggedOnUserId(request);
		// These reads use the connection, which is closed and nulled a few lines below. They must
		// therefore stay ahead of that close.
		hashedAdminPassword = getHashedAdminPassword(database, connection);
		pathToDatabaseSystemExports = GlobalProperty.getGlobalPropertyCached(database, connection, "DatabaseBackupLocation");
		// Built from the web application's real path, two levels up, followed by the
		// RelativePathAdjusterFragment init parameter. No separator is inserted before the
		// fragment, so the fragment must supply its own leading one.
		pathToSQLScriptDir =
			getServletContext().getRealPath("")
			+ File.separatorChar + ".." + File.separatorChar + ".."
			+ getServletContext().getInitParameter("RelativePathAdjusterFragment");
		// Inverts isNormalDatabaseCurrent, so true means the example database is the one in use.
		isExampleDatabaseCurrent = !Configuration.getConfiguration().isNormalDatabaseCurrent();

		UserProperties.invalidateAllSessionsWithBoundUserPropertiesObjects();
		// As with restore, the success page is sent before the work runs. A later failure shows
		// only through the suspended-service message.
		sendImmediateRedirectResponse(request, response, URIs.getLocation(request, "/Admin/DatabaseReinitializeSuccessfulF.xml"));
		try
			{
			try {RequestUtilities.closeConnectionAndMarkAsInvalidated(database, connection, request);}
			finally {connection = null;} /* ensure no use of invalidated connection below */

			Import.reinitalizeDatabase
				(
					database,
					response,
					request,
					getServletContext(),
					loggedOnUserId, 
					pathToSQLScriptDir,
					reinitializeDatabaseSuccessfulLocale,
					hashedAdminPassword,
					isExampleDatabaseCurrent,
					pathToDatabaseSystemExports
				);
			}
		catch (ApplicationException exception)
			{
			setDatabaseReinitializeFailedMessageForServiceSuspendedErrorPage(reinitializeDatabaseSuccessfulLocale, exception);
			return;
			}
		catch (SQLException exception)
			{
			setDatabaseReinitializeFailedMessageForServiceSuspendedErrorPage(reinitializeDatabaseSuccessfulLocale, exception);
			return;
			}
		catch (RuntimeException exception)
			{
			setDatabaseReinitializeFailedMessageForServiceSuspendedErrorPage(reinitializeDatabaseSuccessfulLocale, exception);
			return;
			}
		resumeService(request);

		ErrorServer.setServiceSuspendedMessage(null, null, null);
		}

	/**
	 * Returns the DatabaseURL init parameter when the normal database is current, and
	 * ExampleDatabaseURL otherwise. The choice is read from the Configuration singleton on every
	 * call.
	 */
	protected String getDatabaseURL(ServletContext servletContext)
		{
		if (Configuration.getConfiguration().isNormalDatabaseCurrent())
			return servletContext.getInitParameter("DatabaseURL");
		else
			return servletContext.getInitParameter("ExampleDatabaseURL");
		}
	}
