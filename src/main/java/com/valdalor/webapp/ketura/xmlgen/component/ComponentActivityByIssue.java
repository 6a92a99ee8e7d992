/*
 * Lists the work logged against each issue of a component within a date range, one row per issue,
 * with paging. The date range is parsed from the request. The component id is taken from the
 * record's id attribute and must not be null. The query sums work-entry durations per issue. A
 * dedicated formatter renders the IssueWorkDone total as a work amount, and the base formatter
 * handles the other columns.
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
 * Generates component activity by issue
 */
public class ComponentActivityByIssue implements IXMLRecordsetGenerator
{
	/**
	 * Viewing work journals is required because the rows expose durations logged by any user.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions= { Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL };

	public ComponentActivityByIssue()
	{}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator#getRequiredPermissions(javax.servlet.ServletContext,javax.servlet.http.HttpServletRequest, org.w3c.dom.Element)
	 */
	public PermissionBase[] getRequiredPermissions(
			ServletContext servletContext, HttpServletRequest request,
			Element schemaElement)
	{
		// The same array is returned whatever the request, so it must stay unmodified.
		return m_aiRequiredPermissions;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator#generate(com.valdalor.application.db.IDatabase, java.sql.Connection, org.w3c.dom.Element, javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int, int, boolean)
	 */
	public void generate(IDatabase database, Connection connection,
			Element record, ServletContext context, HttpServletRequest request,
			HttpServletResponse response, int iStartingRecord,
			int nMaxRecordsToRead, boolean generateSchemaOnly)
			throws SQLException, ApplicationException
	{
		// The schema declares only three display fields, although the query also returns IsActive.
		Element schemaElement= XMLAddData.addSchemaElement(record);
		XMLAddData.addSchemaItem(schemaElement, "IssueId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schemaElement, "IssueSummary", 255);
		XMLAddData.addSchemaItem(schemaElement, "IssueWorkDone", FieldDisplaySizes.SIZE_INTEGER);
		if (generateSchemaOnly)
			return;

		// The date range is resolved before the query because its from and to timestamps fill the
		// second and third placeholders.
		ValueVerifier.DateRange dateRange = ValueVerifier
				.parseParameterDateRangeControlUsingAndUpdatingUserProperties(
						database, connection, request, context);

		QueryProcedure queryProcedure= new QueryProcedure(
				GET_COMPONENT_ACTIVITY_BY_ISSUE, 0);
		// The parameter order must match the placeholders: component id, range start, then range
		// end. iStartingRecord and nMaxRecordsToRead page through the grouped rows, and ordering
		// by IssueId keeps the pages consistent between calls.
		XMLAddData.addRecordsFromProcedure(record,
				new ComponentActivityByIssueFormatter(database, connection,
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
	 * Issues are first restricted to the component and then joined to their tasks. Work entries
	 * are filtered inclusively on both ends of StartDateTime, and the inner join drops issues with
	 * no work in the range. IsActive comes from a left join on the issue state, so it is null for
	 * an unlisted state. For example, an issue with two tasks logging 30 and 45 in range yields
	 * one row with IssueWorkDone 75.
	 */
	private static final String GET_COMPONENT_ACTIVITY_BY_ISSUE=
		"SELECT "
		+"    tblTasks.IssueId, "
		+"    IsActive, "
		+"    tblTasks.IssueSummary, "
		+"    SUM(tblWorkEntries.Duration) AS IssueWorkDone "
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
		+"INNER JOIN "
		+"( "
		+"    SELECT TaskId, Duration "
		+"    FROM tblWorkEntries "
		+"    WHERE StartDateTime >= ? "
		+"    AND StartDateTime <= ? "
		+") AS tblWorkEntries "
		+"    ON tblWorkEntries.TaskId = tblTasks.TaskId "
		+"LEFT JOIN tblIssueStateTypes ON tblIssueStateTypes.State=tblTasks.State "
		+"GROUP BY "
		+"    tblTasks.IssueId, "
		+"    IsActive, "
		+"    tblTasks.IssueSummary "
		+"ORDER BY "
		+"    tblTasks.IssueId ";
}
