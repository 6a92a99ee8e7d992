/*
 * Builds one totals record of a user's activity across project plans for a date range, read from
 * the request. The user id comes from the master node, and the range from date controls whose
 * parameter names depend on the requesting page. Allocated seconds are summed from a per-project
 * map kept in the request and handed to the totals formatter. Work done and cost are then summed
 * over the activity rows and written through that formatter, which hides the cost when the user
 * lacks cost permission.
 */
package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class UserActivityByProjectPlanTotal implements IXMLSAXRecordGenerator{

	public static final PermissionBase[] PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL = new PermissionBase[] { Permission.PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL };
	public static final PermissionBase[] PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL = new PermissionBase[] { Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL };
	private static final String ITEMNAME_WORK_DONE_COST = "UserWorkDoneCost";
	private static final String ITEMNAME_WORK_DONE = "UserWorkDone";

	private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST = new String[] {ITEMNAME_WORK_DONE_COST};

	/**
	 * Suffix for the date-control parameters, used only when the request comes from the user home
	 * page.
	 */
	private static final String DATE_CONTROLS_PARAMETER_SUFFIX = "UserActivityByProjectSectionOnHomePage";

	@Override
	public void generateSAX(IDatabase db, Connection con, KtDataItem masterNode, ContentHandler xml, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, boolean fSchemaOnly) throws SQLException, ApplicationException, SAXException {

		// If the user interface would not display any data then do not generate any
		if(fSchemaOnly)
			return;

		Integer intUserId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, masterNode);
		ValueVerifier.DateRange drInputFilterDateRange = null;

		String userWorkJournalViewUrl = URIs.getLocation(request, "/User/HomePageF.xml");
		// Only the home page reads its own suffixed date controls; any other location uses the
		// default date-range parameters.
		if(RequestUtilities.getLocation(request).equals(userWorkJournalViewUrl))
			drInputFilterDateRange = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(
					db, con, request, servletContext, RequestUtilities.getLocation(request), DATE_CONTROLS_PARAMETER_SUFFIX);
		else
			drInputFilterDateRange = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(db, con, request, servletContext);

		// The allocation map uses the UTC bounds of the range, while the activity query below uses
		// the application-time bounds.
		HashMap<Integer, Double> mapProjectsToAllocatedTimeInSecondsForAUser = UserActivityByProjectPlan.ensureMapOfProjectsToAllocatedTimeInSecondsForAUserExistsInRequest(request, db, con, intUserId, drInputFilterDateRange.getUTCFromAsTimestamp(), drInputFilterDateRange.getUTCToAsTimestamp());
		// Without cost permission the cost item is named as a column not to output.
		String[] arrColumnsNotToBeOutput = XMLGeneratorUtils.doesUserHasPermissionToViewCost(db, con, request) ?
				KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE : COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;

		final InMemoryResultSet irs = UserActivityByProjectPlan.getResultSetOfUserActivityByProjectPlan(
				db, con, intUserId, drInputFilterDateRange.getApplicationFromAsTimestamp(), drInputFilterDateRange.getApplicationToAsTimestamp());
		final int iProjectPlanId = irs.findColumn("ProjectPlanId");
		final int iWorkDone = irs.findColumn("WorkDone");
		final int iHourlyCost = irs.findColumn("HourlyCost");

		double dblTotalAllocatedSeconds = 0;
		// Adds one allocation per result-set row; plans with no map entry add 0. For example, rows
		// for plans 7 and 9 with only 7→3600.4 in the map give 3600.4, rounded to 3600.
		for(int iRow = 0; iRow < irs.getCountRows(); iRow++)
		{
			final Double dblAllocatedTimeInSeconds =  mapProjectsToAllocatedTimeInSecondsForAUser.get((Integer)irs.getObject(iRow, iProjectPlanId));
			dblTotalAllocatedSeconds +=  (dblAllocatedTimeInSeconds == null ? 0 : dblAllocatedTimeInSeconds);
		}

		// The formatter is built before the cost loop because the loop needs its two-decimal
		// currency setting.
		UserActivityByProjectPlanTotalFormatter p = null;
		p = new UserActivityByProjectPlanTotalFormatter(
				db, con, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request),
					Math.round(dblTotalAllocatedSeconds), arrColumnsNotToBeOutput);

		final boolean fLocalEnforce2DecimalPlaces = p.shouldCurrencyValuesBeOutputToTwoDecimalPlaces();

		long lngTotalWorkDone = 0;
		long lngTotalCost = 0;
		// Calculate the totals
		for(int iRow = 0; iRow < irs.getCountRows(); iRow++)
		{
			final long lngDoneWork = Utils.getNumber(irs.getObject(iRow, iWorkDone)).longValue();
			// Hourly cost may be null, in which case zero is used
			final Number objHourlyCost = (Number)irs.getObject(iRow, iHourlyCost);
			final long lngHourlyCost   = (objHourlyCost != null) ? objHourlyCost.longValue() :  0L;

			lngTotalWorkDone += lngDoneWork;

		    // Each row's cost is rounded as currency and turned into a long before summing. The
		    // total is turned back with the same two-decimal flag.
		    final long lngCost = XMLGeneratorUtils.getLongRepresentationOfCurrency(
					XMLGeneratorUtils.calculateCurrencyRoundedCost(lngDoneWork, lngHourlyCost, fLocalEnforce2DecimalPlaces),
					fLocalEnforce2DecimalPlaces);

		    lngTotalCost += lngCost;
		}

		// The names must match the items the totals formatters read ("UserWorkDone",
		// "UserWorkDoneCost"). The work total is boxed as a Long, which the base totals formatter
		// asserts.
		XMLSAXAddData.addItems(xml, p, new String[] { ITEMNAME_WORK_DONE, ITEMNAME_WORK_DONE_COST },
				new Object [] {lngTotalWorkDone,
								XMLGeneratorUtils.getCurrencyFromLongRepresentation(lngTotalCost, fLocalEnforce2DecimalPlaces)});
	}

	@Override
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, KtDataItem masterNode) throws ApplicationException
	{
		Integer intUserId = com.valdalor.webapp.ketura.api.User.getLoggedOnUserId(request);
		Integer intWorkJournalFromId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, masterNode);
			// The own-journal permission applies only when the logged-on user is the user whose
			// journal is shown.
			return (intUserId.equals(intWorkJournalFromId)) ? PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL : PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL;
	}

}
