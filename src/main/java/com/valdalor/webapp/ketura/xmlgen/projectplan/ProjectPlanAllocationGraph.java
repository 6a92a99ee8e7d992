package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.UsersInfo;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
import com.valdalor.webapp.ketura.servlet.svg.Graph;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes one record per day of the selected date range for one user and project plan. Each record
 * holds the work done, the allocation to this plan, the allocation to other plans and the time
 * left unallocated, all in seconds.
 */
public class ProjectPlanAllocationGraph implements IXMLSAXRecordsetGenerator
{
	/**
	 * The shared array is returned as is from getRequiredPermissions, so its contents must not be
	 * changed at run time.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL, Permission.PERMISSION_VIEW_USERS_ALLOCATIONS };

	@Override
	public void generateSAX(final IDatabase db, final Connection cn, final KtDataItem dataItem, final ContentHandler output, final ServletContext servletContext, final HttpServletRequest request, final HttpServletResponse response, final int iRecordStart, final int iRecordCount, final boolean bNoRecordsGenerated)
		throws SQLException, ApplicationException, SAXException
	{
	
		// When bNoRecordsGenerated is true nothing is written at all, not even the meta item.
		if (!bNoRecordsGenerated)
		{
			// The date range, the work done and the allocations are all read through db and cn, so
			// both must be present.
			if (db != null && cn != null)
			{

				// Checked before the date range, the project plan and the user filter are read,
				// since all three come from the request.
				if (request == null) {
					throw new NullPointerException("request must not be null.");
				}
				
				// Get the selected date range param into the user properties if present.
				final ValueVerifier.DateRange dateRange = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(db, cn, request, servletContext, URIs.getLocation(request, "/Projects/ProjectF.xml"));
					
				// Get the selected project plan id param if present
				final Integer projectPlanId = Graph.verifyAndReturnProjectIdFromRequestParameter(request);	

				// Get the user selected in the filter.
				final Integer userId = Graph.getNonNullUserIdFromSelectorFilter(request);

				// Convert the supplied start and end dates to integer Modified Julian Dates and calculate the number of days in the range being iterated over.
				double mjdStart = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(dateRange.getUTCFromAsTimestamp());
				// Both ends are set to midnight UTC, so their difference is a whole number of
				// days. For example, an MJD start of 60000 and end of 60006 gives an mjdCount of
				// 7, and the loop below runs for indexes 0 to 6.
				double mjdEnd = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(dateRange.getUTCToAsTimestamp());

				// Both the start and the end day are included.
				int mjdCount = ((int) (mjdEnd - mjdStart)) + 1;
									
				// Get the actual work done, one value per day in the range.
				double[] aGraphYValueActualWorkHours = Graph.getActualWorkDone(db, cn, projectPlanId, userId, dateRange.getApplicationFromAsTimestamp(), dateRange.getApplicationToAsTimestamp(), mjdCount, true);
				
				// Get the populated UsersInfo object for reading allocation values for the user from.
				final com.valdalor.webapp.ketura.api.scheduler.UsersInfo scheduler_userInfo = com.valdalor.webapp.ketura.api.scheduler.UsersInfo.getNewInstanceOfUsersInfoUsingDateRange(db, cn, userId, dateRange.getUTCFromAsTimestamp(), dateRange.getUTCToAsTimestamp());
					
				// Iterate over the start and end date range.
				for (double mjd = mjdStart; mjd <= mjdEnd; ++mjd) {
					
					// The index in the array of the current day we are 
					// adding work and allocation values for.
					final int iGraphSampleIndex = (int)mjd - (int)mjdStart;
					
					// Add the record from the item.
					XMLSAXAddData.startRecordElement(output);

					// Add the date the values are for.
					XMLSAXAddData.addDataItem(output, "Date", Admin.getSystemLongDateFormat(db, cn, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request)).format(Scheduler.getTimestampFromModifiedJulianDate(mjd)));

					// Add the actual work done for the day, truncated to whole seconds.
					XMLSAXAddData.addDataItem(output, "ActualWorkDoneInSeconds", Integer.toString((int) aGraphYValueActualWorkHours[iGraphSampleIndex]));

					// Get the allocation value, in seconds, of the user to the current project plan for the day.
					XMLSAXAddData.addDataItem(output,"ProjectAllocationAsSeconds", Integer.toString((int) scheduler_userInfo.getAllocation(userId.intValue(), mjd, projectPlanId)));

					// Get the allocation value, in seconds, of the user to all other project plans for the day.
					XMLSAXAddData.addDataItem(output, "OtherProjectAllocationAsSeconds", Integer.toString((int) scheduler_userInfo.getAllocationForOtherProjects(userId, mjd, projectPlanId)));

					// The unallocated time is the availability less both allocations.
					XMLSAXAddData.addDataItem(output, "UnallocationAsSeconds", Integer.toString((int) scheduler_userInfo.getAvailability(userId, mjd).getAvailability().doubleValue() - ((int) scheduler_userInfo.getAllocation(userId.intValue(), mjd, projectPlanId) + (int) scheduler_userInfo.getAllocationForOtherProjects(userId, mjd, projectPlanId)))); 
										
					// Return the project plan id and user id with each record.
					XMLSAXAddData.addDataItem(output, "ProjectPlanId", projectPlanId.toString());
					// Each record carries the same plan and user ids so that it can be read
					// without the meta item.
					XMLSAXAddData.addDataItem(output, "UserId", userId.toString());
					
					// A record must be closed before the next day's record is started.
					XMLSAXAddData.endRecordElement(output);
				}
				
				// Every day is written regardless of iRecordStart and iRecordCount. The total
				// passed is the day count, for example 7 for a one-week range.
				XMLSAXAddData.addMetaItem(output, iRecordStart, iRecordCount, mjdCount);
	  	}
	  	else {
	  		
	  		// This is reached only when records are requested, so an empty result never needs a
	  		// connection.
	  		throw new NullPointerException("db and/or cn must not be null.");
	  	}
	  }
	}

	/**
	 * @see IXMLSAXRecordsetGenerator#getRequiredPermissions(ServletContext, HttpServletRequest, KtDataItem)
	 */
	@Override
	public PermissionBase[] getRequiredPermissions(final ServletContext servletContext, final HttpServletRequest request, final KtDataItem dataItem)
	{
		return m_aiRequiredPermissions;
	}
}
