/*
 * Builds the total work and total cost figures for one issue's activity by user. It always writes
 * a two-item schema first and stops there when only the schema is asked for. Otherwise it reads
 * the issue id and a date range from the request and runs a query that sums each user's work-entry
 * durations for that issue. It hands those rows to XMLGeneratorUtils.prepareTotals and writes the
 * total work, then the total cost only when the caller may view cost.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/*
 * Generates data for Issue Edit screen for Total work and total cost by user
 *
 */
public class IssueActivityByUserTotal implements IXMLSAXRecordGenerator
{

	/**
	 * The only permission asked for is viewing or modifying one's own work journal. Cost
	 * visibility is checked separately inside generateSAX.
	 */
	public PermissionBase[] getRequiredPermissions(final ServletContext context, final HttpServletRequest request,
			final KtDataItem item) throws ApplicationException
	{
		return new PermissionBase[] { Permission.PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL };
	}

	public void generateSAX(final IDatabase database, final Connection con, final KtDataItem object, final ContentHandler sax,
			final ServletContext context, final HttpServletRequest request, final HttpServletResponse response,
			final boolean schemaOnly) throws SQLException, ApplicationException, SAXException
	{
		// The schema is written before the schemaOnly check, so schema-only and full requests
		// declare the same two items.
		XMLSAXAddData.startSchemaElement(sax);
		XMLSAXAddData.addSchemaItem(sax, "TotalWorkDone", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(sax, "TotalCost", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.endSchemaElement(sax);
		if (schemaOnly)
		{
			return;
		}

		// The IssueId parameter is parsed using the digit grouping separator configured in the
		// database.
		final Integer issueId = ValueVerifier.parseParameterValueAsInteger(request, "IssueId",
				false, false, Admin.getDigitGroupingSeparator(database, con));
		// The range's from and to timestamps bound the work entries counted below.
		final com.valdalor.webapp.ketura.servlet.ValueVerifier.DateRange dr = com.valdalor.webapp.ketura.servlet.ValueVerifier
				.parseParameterDateRangeControlUsingAndUpdatingUserProperties(database, con, request, context);
		// The inner query walks issue to tasks to work entries whose StartDateTime lies in the
		// inclusive range, then to users and contacts. Because every join is an inner join,
		// entries without a matching user or contact drop out. The outer query skips null
		// durations and groups by user, summing Duration as UserWorkDone and exposing HourlyCost
		// as UserHourlyCost. For example, entries of 30 and 45 by one user give a single row with
		// UserWorkDone 75.
		final String sql = "    SELECT         qry.UserId,"
				+ "         qry.UserName,"
				+ "         qry.HourlyCost AS UserHourlyCost,"
				+ "         qry.FirstName,"
				+ "         qry.LastName,"
				+ "         SUM(qry.Duration) AS UserWorkDone"
				+ "     FROM ("
				+ "         SELECT"
				+ "             tblUsers.UserId,"
				+ "             tblUsers.UserName,"
				+ "             tblUsers.HourlyCost,"
				+ "             tblContacts.FirstName,"
				+ "             tblContacts.LastName,"
				+ "             tblWorkEntries.Duration"
				+ "         FROM tblIssues"
				+ "         INNER JOIN tblTasks ON"
				+ "             tblIssues.IssueId = ?"
				+ "            AND tblIssues.IssueId = tblTasks.IssueId"
				+ "         INNER JOIN tblWorkEntries ON"
				+ "             tblWorkEntries.TaskId = tblTasks.TaskId AND tblWorkEntries.StartDateTime >= ? AND tblWorkEntries.StartDateTime <=?"
				+ "         INNER JOIN tblUsers ON"
				+ "             tblUsers.UserId = tblWorkEntries.UserId"
				+ "         INNER JOIN tblContacts ON"
				+ "             tblUsers.ContactId = tblContacts.ContactId"
				+ "     ) AS qry WHERE qry.Duration IS NOT NULL"
				+ "     GROUP BY"
				+ "         qry.UserId,"
				+ "         qry.UserName,"
				+ "         qry.HourlyCost,"
				+ "         qry.FirstName,"
				+ "         qry.LastName"
				+ "     ORDER BY"
				+ "         qry.UserName";
		// The order must match the three placeholders: the issue id, then the range start, then
		// the range end.
		final Object[] parms = new Object[] { issueId, dr.getApplicationFromAsTimestamp(), dr.getApplicationToAsTimestamp() };
		final InMemoryResultSet imrs = Utils.getInMemoryResultSet(database, con, sql, parms, false);

		// The formatter's locale is the preferred supported locale taken from the request.
		final KeturaSAXFormatterImpl formatter = new KeturaSAXFormatterImpl(database, con,
				Localization.getPreferredSupportedLocaleFromRequest(context, request));

		// prepare total work done and total cost
		final Object[] totals = XMLGeneratorUtils.prepareTotals(imrs, formatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces());
		final boolean permittedToViewCost = XMLGeneratorUtils.doesUserHasPermissionToViewCost(database, con, request);
		// Output context sensitive formatted items
		formatter.formatWorkItem(sax, "TotalWorkDone", (Long) totals[0]);
		// Without the cost permission, no TotalCost data item is written, even though the schema
		// declares it.
		if (permittedToViewCost)
		{
			formatter.formatCurrencyItem(sax, "TotalCost", (Double) totals[1]);
		}

	}

}
