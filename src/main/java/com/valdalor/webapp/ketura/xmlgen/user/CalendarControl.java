package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generates data required by the calendar control.
 */
public class CalendarControl implements IXMLRecordGenerator
	{
	/** This number represents the first of January. */
	private final static int FIRST_OF_JANUARY = 1;

	/**
	 * Returns an array of permissions that will allow the current user to view the data from this generator.
	 * The first array of permissions found by this method will be used to attempt to authenticate the user and stop
	 * and look for further permissions. If none of the permission Ids are authenticated, then an error
	 * of type NotAllowed will be returned.
	 * @param context the ServletContext of the web application.
	 * @param request the HttpServletRequest for the servlet translating parameters.
	 * @param requestData the XML request as a child of the parent DataItem which will call this generator.
	 * @return an array of permissions, one of which is required to allow the user to view the data from this generator.
	 */
	public PermissionBase[] getRequiredPermissions(final ServletContext context, final HttpServletRequest request, final Element requestData)
		{
		// Anyone may fetch calendar data. Whether the user may see allocations or availabilities
		// is reported in 'DoesUserHavePermission' rather than enforced here.
		return NO_PERMISSION_REQUIRED;
		}

	/**
	 * Generates the calendar data for the requested year.
	 * <p>{@inheritDoc}</p>
	 */
	public void generate(final IDatabase database, final Connection connection, final Element data,
			final ServletContext context, final HttpServletRequest request, final HttpServletResponse response, final boolean schemaOnly)
	throws SQLException, ApplicationException
		{
		// If only the schema element is required, return the schema information now.
		if (schemaOnly)
			{
			return;
			}

		// year.intValue() below requires this to be non-null.
		final Integer year = XMLGeneratorUtils.getYear(database, connection, request);

		// This is the zero-based weekday of the first of January, with Sunday as 0, so a
		// Sunday-first grid knows which cell holds the year's first day.
		XMLAddData.addDataItem(data, "StartFromCellNumber", getFirstDayofYear(year.intValue()));
		XMLAddData.addDataItem(data, "Year", String.valueOf(year));
		XMLAddData.addDataItem(data, "HourAbbreviation", GlobalProperty.getGlobalPropertyCached(database, connection,
				"HourAbbreviation"));
		XMLAddData.addDataItem(data, "DayAbbreviation", GlobalProperty.getGlobalPropertyCached(database, connection,
				"DayAbbreviation"));
		// This is sent as the string 'true' or 'false'.
		XMLAddData.addDataItem(data, "DoesUserHavePermission", doesUserHavePermissionToViewCalendar(database, connection, request));
		}

	/**
	 * Determines the day of the week of the first of January of the specified year.
	 * @param year which represents the year to be processed.
	 * @return the zero-based number that represents the day of the week, starting from Sunday.
	 */
	private static String getFirstDayofYear(final int year)
		{
		// A UTC calendar keeps the server's time zone from shifting which weekday is computed.
		final Calendar calendar = DateUtils.getNewUTCGregorianCalendar();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DAY_OF_MONTH, FIRST_OF_JANUARY);
		// Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7. Subtracting 1 gives 0 to 6,
		// so a year starting on a Saturday yields "6".
		return String.valueOf(calendar.get(Calendar.DAY_OF_WEEK) - 1);
		}

	/**
	 * Returns a string that says whether a logged on user has permission to view a calendar or not.
	 * @param database the application database on which this generator will operate.
	 * @param connection a possibly transacted connection to the Ketura database.
	 * @param request the HttpServletRequest for the servlet translating parameters.
	 * @return a flag that determines whether the user has permission to view a calendar or not.
	 * @exception SQLException thrown by underlying Ketura API.
	 * @exception ApplicationException thrown by underlying Ketura API.
	 */
	private String doesUserHavePermissionToViewCalendar(final IDatabase database, final Connection connection,
			final HttpServletRequest request)
	throws SQLException, ApplicationException
		{
		final Integer loggedOnUserId = com.valdalor.webapp.ketura.api.User.getLoggedOnUserId(request);

		// Either permission is enough. The second check runs only when the first returns false.
		return String.valueOf(com.valdalor.webapp.ketura.api.User.hasPermission(database, connection, loggedOnUserId, Permission.PERMISSION_VIEW_USERS_ALLOCATIONS.getPermissionId())
				|| com.valdalor.webapp.ketura.api.User.hasPermission(database, connection, loggedOnUserId, Permission.PERMISSION_VIEW_USERS_AVAILABILITIES.getPermissionId()));
		}
	}
