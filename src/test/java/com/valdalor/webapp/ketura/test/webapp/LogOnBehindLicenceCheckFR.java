package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.licence.runtime.KeturaLicenceFile;
import com.valdalor.webapp.ketura.licence.runtime.LicenceFile;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.user.LogOnFR;
import com.valdalor.webapp.ketura.setup.PopulateDb;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * Test code only: the log-on of the web tests' Jetty (src/test/jetty/override-web.xml maps it at
 * /User/LogOnFR.srv; the program's own start never serves it). It begins the web tests behind the
 * licence check: it authenticates as LogOnFR does, then puts into the servlet context the licence
 * object that LogOnFR would have put there once the check had passed. That object is a mock made
 * without the constructors (they verify the maker's signature, which no licence here carries); the
 * withdrawn-licences check runs the program's own code over WEB-INF/bytes.dat. Log off is LogOnFR's.
 * <p>
 * The setup program stores the backup location after the licence, so the web tests' database lacks
 * it; it is stored here, as PopulateDb does, in the folder named by the system property
 * ketura.webtest.backupdir.
 */
public class LogOnBehindLicenceCheckFR extends LogOnFR
{
	@Override
	protected void handleLogOnAction(IDatabase database, Connection connection, HttpServletRequest request,
	                                 HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		String name;
		try
		{
			name = ValueVerifier.parseParameterValueAsString(request, "user", 64, true, true);
		}
		catch (ApplicationException applicationException)
		{
			sendRedirectResponse(request, response, URIs.getLocation(request, "/User/LogOnFailedF.xml"), null);
			return;
		}
		int userId = User.canAuthenticate(database, connection, name,
		                                  ValueVerifier.parseParameterValueAsString(request, "password", 64, false, false));
		if (Integer.MAX_VALUE == userId)
		{
			Event.log(database, connection, User.getLoggedOnUserId(request), EventType.EVENT_LOG_FAILED, null, name, null, null, null);
			database.commit(connection);
			sendRedirectResponse(request, response, URIs.getLocation(request, "/User/LogOnFailedF.xml"), null);
			return;
		}

		KeturaLicenceFile.putKeturaLicenceFileObjectIntoServletContext(getServletContext(), createVerifiedLicence());
		storeBackupLocationIfUnset(database, connection);

		Integer loggedOnUserId = User.getLoggedOnUserId(request);
		if (loggedOnUserId != null)
		{
			if (userId == loggedOnUserId)
			{
				redirectToRequestedPage(request, response);
				return;
			}
			// As LogOnFR logs off the session's other user before it logs this one on
			try
			{
				Event.log(database, connection, loggedOnUserId, EventType.EVENT_LOG_OFF, null, null, null, null, null);
			}
			finally
			{
				request.getSession().invalidate();
			}
			database.commit(connection);
		}

		initializeLoggedOnUserProperties(database, connection, request, userId);
		Event.log(database, connection, User.getLoggedOnUserId(request), EventType.EVENT_LOG_ON, null, null, null, null, null);
		database.commit(connection);
		redirectToRequestedPage(request, response);
	}

	private void redirectToRequestedPage(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		HashMap requestParameters =
			(HashMap) request.getSession().getAttribute(AuthenticatedArticleServlet.REQUESTED_PAGE_PARAMETERS_ATTRIBUTE_NAME);
		if (requestParameters != null)
		{
			requestParameters.remove("npChangesApplied");
		}
		String requestedPageURI =
			(String) request.getSession().getAttribute(AuthenticatedArticleServlet.REQUESTED_PAGE_URI_ATTRIBUTE_NAME);
		sendRedirectResponse(request, response,
		                     requestedPageURI != null ? requestedPageURI : URIs.getLocation(request, "/User/HomePageF.xml"),
		                     requestParameters);
	}

	private static void storeBackupLocationIfUnset(IDatabase database, Connection connection)
		throws ApplicationException, SQLException
	{
		String backupDirectory = System.getProperty("ketura.webtest.backupdir");
		if (backupDirectory != null && GlobalProperty.getGlobalPropertyCached(database, connection, "DatabaseBackupLocation") == null)
		{
			PopulateDb.storeDatabaseBackupLocationGlobalProperty(database, connection, backupDirectory);
			database.commit(connection);
		}
	}

	/**
	 * A licence as the check leaves it once passed: not expired, not withdrawn, for this host, for
	 * any number of active users, supporting this build, with plain values for the licence page.
	 */
	static KeturaLicenceFile createVerifiedLicence() throws ApplicationException, SQLException
	{
		TreeMap<String, String> fields = new TreeMap<String, String>();
		fields.put(KeturaLicenceFile.FIELD_NAME_LICENCE_ID, "1");
		fields.put(KeturaLicenceFile.FIELD_NAME_LICENCE_TYPE, "WebTests");
		fields.put(KeturaLicenceFile.FIELD_NAME_LICENSED_TO, "Web tests");
		fields.put(KeturaLicenceFile.FIELD_NAME_LICENSED_HOSTS, "Any");
		fields.put(KeturaLicenceFile.FIELD_NAME_CONTACT_EMAIL_1, "webtests@localhost");
		fields.put(KeturaLicenceFile.FIELD_NAME_CONTACT_EMAIL_2, "webtests@localhost");
		fields.put(KeturaLicenceFile.FIELD_NAME_LICENCE_EXPIRES, "Never");
		fields.put(KeturaLicenceFile.FIELD_NAME_SUPPORT_EXPIRES, "Never");
		fields.put(KeturaLicenceFile.FIELD_NAME_MAX_ACTIVE_USERS, "Unlimited");

		KeturaLicenceFile licence = Mockito.mock(KeturaLicenceFile.class);
		try
		{
			Field map = LicenceFile.class.getDeclaredField("m_map");
			map.setAccessible(true);
			map.set(licence, fields);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		Timestamp never = new Timestamp(Long.MAX_VALUE);
		Mockito.when(licence.isLicenceWithdrawn(ArgumentMatchers.any(ServletContext.class))).thenCallRealMethod();
		Mockito.when(licence.getLicenceField(ArgumentMatchers.anyString())).thenCallRealMethod();
		Mockito.when(licence.hasLicenceExpired()).thenReturn(false);
		Mockito.when(licence.hasSupportExpired()).thenReturn(false);
		Mockito.when(licence.isLicensedForThisHost()).thenReturn(true);
		Mockito.when(licence.isSupportedBuild(ArgumentMatchers.any(ServletContext.class))).thenReturn(true);
		Mockito.when(licence.doesLicenceSupportNumberOfActiveUsers(ArgumentMatchers.anyInt())).thenReturn(true);
		Mockito.when(licence.doesLicenceSupportMoreThanNumberOfActiveUsers(ArgumentMatchers.anyInt())).thenReturn(true);
		Mockito.when(licence.isNumberOfActiveUsersUnlimited()).thenReturn(true);
		Mockito.when(licence.isLicenceThatNeverExpires()).thenReturn(true);
		Mockito.when(licence.doesSupportNeverExpire()).thenReturn(true);
		Mockito.when(licence.getLicenceId()).thenReturn(1L);
		Mockito.when(licence.getLicenceType()).thenReturn(fields.get(KeturaLicenceFile.FIELD_NAME_LICENCE_TYPE));
		Mockito.when(licence.getLicensedTo()).thenReturn(fields.get(KeturaLicenceFile.FIELD_NAME_LICENSED_TO));
		Mockito.when(licence.getLicensedHosts()).thenReturn(fields.get(KeturaLicenceFile.FIELD_NAME_LICENSED_HOSTS));
		Mockito.when(licence.getPrimaryContactEmail()).thenReturn(fields.get(KeturaLicenceFile.FIELD_NAME_CONTACT_EMAIL_1));
		Mockito.when(licence.getSecondaryContactEmail()).thenReturn(fields.get(KeturaLicenceFile.FIELD_NAME_CONTACT_EMAIL_2));
		Mockito.when(licence.getLicenceExpiryTimestamp()).thenReturn(never);
		Mockito.when(licence.getSupportExpiryTimestamp()).thenReturn(never);
		Mockito.when(licence.getMaxActiveUsers()).thenReturn(Long.MAX_VALUE);
		Mockito.when(licence.calculateNumberOfDaysToLicenceExpiry()).thenReturn(Long.MAX_VALUE);
		Mockito.when(licence.calculateNumberOfDaysToSupportExpiry()).thenReturn(Long.MAX_VALUE);
		return licence;
	}
}
