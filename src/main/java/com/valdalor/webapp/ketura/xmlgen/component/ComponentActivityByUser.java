/*
 * Lists, for one component, how much work each user logged within a date range, one row per user,
 * with paging. The component id comes from the record's id attribute and the date range from the
 * request. The query sums work-entry durations per user and adds the user's name fields. A
 * dedicated formatter renders ComponentWorkDone as a work amount, and the base formatter handles
 * the other columns.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * XML recordset generator to list of user work done for a component
 */
public class ComponentActivityByUser implements IXMLRecordsetGenerator
{
	/**
	 * This shares the work-journal permission with the per-issue list because it exposes other
	 * users' logged durations.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions= { Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL };

	public ComponentActivityByUser()
	{}

	public PermissionBase[] getRequiredPermissions(
			ServletContext servletContext, HttpServletRequest request,
			Element schemaElement)
	{
		// The shared static array is returned on every call, so callers must not change it.
		return m_aiRequiredPermissions;
	}

	public void generate(IDatabase database, Connection connection,
			Element record, ServletContext context, HttpServletRequest request,
			HttpServletResponse response, int iStartingRecord,
			int nMaxRecordsToRead, boolean generateSchemaOnly)
			throws SQLException, ApplicationException
	{
		// The schema is declared before the schema-only return so that metadata requests see the
		// same five fields.
		Element schemaElement= XMLAddData.addSchemaElement(record);
		XMLAddData.addSchemaItem(schemaElement, "UserName", 64);
		XMLAddData.addSchemaItem(schemaElement, "UserId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schemaElement, "FirstName", 64);
		XMLAddData.addSchemaItem(schemaElement, "LastName", 64);
		XMLAddData.addSchemaItem(schemaElement, "ComponentWorkDone", FieldDisplaySizes.SIZE_INTEGER);
		if (generateSchemaOnly)
			return;

		// The resolved range supplies the second and third query parameters as inclusive timestamp
		// bounds.
		ValueVerifier.DateRange dateRange = ValueVerifier
				.parseParameterDateRangeControlUsingAndUpdatingUserProperties(
						database, connection, request, context);

		QueryProcedure queryProcedure= new QueryProcedure(SQL_GET_COMPONENT_ACTIVITY_BY_USER, 0);
		// The parameters are bound in placeholder order: component id, start, end. The paging
		// arguments pass straight through, and ordering by UserId keeps the pages stable.
		XMLAddData.addRecordsFromProcedure(record,
				new ComponentActivityByUserFormatter(database, connection,
						Localization.getPreferredSupportedLocaleFromRequest(
								context, request)), database, connection,
				queryProcedure, new Object[]
				{ XMLGeneratorUtils
						.getNonNullIntegerObjectIdValueOfAttributeFor(request,
								record), dateRange
						.getApplicationFromAsTimestamp(),
						dateRange.getApplicationToAsTimestamp() },
				iStartingRecord, nMaxRecordsToRead);
	}

	/**
	 * Here the date filter sits in the tblWorkEntries join condition, so only entries inside the
	 * range are summed. The inner joins to tblUsers and tblContacts drop entries whose user or
	 * contact row is missing. For example, a user logging 60 on one issue and 20 on another yields
	 * a single row with ComponentWorkDone 80.
	 */
	private static final String SQL_GET_COMPONENT_ACTIVITY_BY_USER=
		"SELECT "
		+"    tblWorkEntries.UserId, "
		+"    UserName, "
		+"    FirstName, "
		+"    LastName, "
		+"    SUM(tblWorkEntries.Duration) AS ComponentWorkDone "
		+"FROM "
		+"( "
		+"    SELECT tblTasks.TaskId, tblTasks.IssueId, tblIssues.State, tblIssues.Summary AS IssueSummary "
		+"    FROM "
		+"    ( "
		+"        SELECT IssueId, State, Summary "
		+"        FROM tblIssues "
		+"        WHERE ComponentId = ? "
		+"    ) AS tblIssues "
		+"    INNER JOIN tblTasks "
		+"        ON tblTasks.IssueId = tblIssues.IssueId "
		+") AS tblTasks "
		+"INNER JOIN tblWorkEntries ON tblWorkEntries.TaskId = tblTasks.TaskId "
		+"AND StartDateTime >= ? "
		+"AND StartDateTime <= ? "
		+"INNER JOIN tblUsers ON tblWorkEntries.UserId = tblUsers.UserId "
		+"INNER JOIN tblContacts ON tblUsers.ContactId = tblContacts.ContactId "
		+"GROUP BY "
		+"    tblWorkEntries.UserId, "
		+"    UserName, "
		+"    FirstName, "
		+"    LastName "
		+"ORDER BY "
		+"    tblWorkEntries.UserId ";
}
