package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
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

/**
 * Streams, through SAX, one row per user with the total duration of work entries logged on the
 * tasks of one issue within a date range.
 */
public class IssueActivityByUser implements IXMLSAXRecordsetGenerator {
	/**
	 * Cost columns left out of the output when the user may not view cost.
	 */
	private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST = new String[] {"UserHourlyCost", "UserWorkEntryCost"};

	/**
	 * The placeholders are the issue id, the range start and the range end. Both bounds are
	 * inclusive. Entries with a null Duration are dropped. Users without entries in the range do
	 * not appear, because every join is an inner join.
	 */
	static final String SQL_GET_USER_ACTIVITY_BY_ISSUE =  ""
			+ "    SELECT "
			+ "        qry.UserId, "
			+ "        qry.UserName, "
			+ "        qry.HourlyCost AS UserHourlyCost, "
			+ "        qry.FirstName, "
			+ "        qry.LastName, "
			+ "        SUM(qry.Duration) AS UserWorkDone "
			+ "    FROM ( "
			+ "        SELECT "
			+ "            tblUsers.UserId, "
			+ "            tblUsers.UserName, "
			+ "            tblUsers.HourlyCost, "
			+ "            tblContacts.FirstName, "
			+ "            tblContacts.LastName, "
			+ "            tblWorkEntries.Duration "
			+ "        FROM tblIssues "
			+ "        INNER JOIN tblTasks ON "
			+ "            tblIssues.IssueId = ?" // IssueId - issue id.
			+ "            AND tblIssues.IssueId = tblTasks.IssueId "
			+ "        INNER JOIN tblWorkEntries ON "
			+ "            tblWorkEntries.TaskId = tblTasks.TaskId AND tblWorkEntries.StartDateTime >= ? AND tblWorkEntries.StartDateTime <=? "
			+ "        INNER JOIN tblUsers ON "
			+ "            tblUsers.UserId = tblWorkEntries.UserId "
			+ "        INNER JOIN tblContacts ON "
			+ "            tblUsers.ContactId = tblContacts.ContactId "
			+ "    ) AS qry WHERE qry.Duration IS NOT NULL "
			+ "    GROUP BY "
			+ "        qry.UserId, "
			+ "        qry.UserName, "
			+ "        qry.HourlyCost, "
			+ "        qry.FirstName, "
			+ "        qry.LastName "
			+ "    ORDER BY "
			+ "        qry.UserName";

	/**
	 * Generates the record set.
	 * 
	 * @param dbConnection
	 *           an opened connection to the database.
	 * @param servletContext
	 *           the servlet's context from which this servlet is invoked.
	 * @param request
	 *           the http servlet request.
	 * @param elementRecord
	 *           the data item to which the data will be appended. It contains enough attributes for the generation process
	 *           that was initiated from the user interface.
	 * @param nRecordSetSize
	 *           the maximum number of records that can be displayed in one block.
	 * @param nPageSize
	 *           the size of one block.
	 * @param bSchemaOnly
	 *           when true, the method returns without reading any data.
	 * @throws java.sql.SQLException
	 *            thrown in case of any error occurred reading from the database.
	 * @throws com.valdalor.application.ApplicationException
	 *            thrown in case of any other error.
	 * @throws org.xml.sax.SAXException
	 *            thrown in case of any error writing the output.
	 * 
	 */
	public void generateSAX(IDatabase database, Connection dbConnection, KtDataItem elementRecord, ContentHandler contentHandler, ServletContext servletContext, HttpServletRequest request,
			HttpServletResponse response, int nRecordSetSize, int nPageSize, boolean bSchemaOnly) throws ApplicationException, SQLException, SAXException {
		// Returns before the date-range parse, so a schema-only request does not update the stored
		// user properties.
		if (bSchemaOnly) return;

		boolean bUserHasPermissionToViewCost = XMLGeneratorUtils.doesUserHasPermissionToViewCost(database, dbConnection, request);
		// Parse the date range control from the request, updating the stored user properties
		final ValueVerifier.DateRange dr = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(database, dbConnection, request, servletContext);
		final Integer nIssueId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, elementRecord);

		// The formatter hides UserHourlyCost and UserWorkEntryCost unless the user may view cost.
		// The parameter array follows the placeholder order: issue, from, to.
		XMLSAXAddData.addRecordsFromProcedure(contentHandler, new IssueWorkJournalFormatter(database, dbConnection, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request), bUserHasPermissionToViewCost ? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE
				: COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST), database, dbConnection, new QueryProcedure(SQL_GET_USER_ACTIVITY_BY_ISSUE, 0), new Object[] {nIssueId, dr.getApplicationFromAsTimestamp(), dr.getApplicationToAsTimestamp()}, nRecordSetSize, nPageSize);
	}

	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, KtDataItem elementRecordset) throws ApplicationException {
		// A new array is built on each call. Viewing any work journal is the only permission
		// required.
		return new PermissionBase[] {Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL};
	}
}
