/*
 * Lists the source-control changes attached to the issues of one milestone, one record per changed
 * path, optionally limited to a submission time window. generateSAX first reads a date range from
 * the request. It then runs a single query whose five parameters are the milestone id and each
 * bound twice. Rows are written with the issue SCM-changes formatter, pointed at the
 * Issues/IssueF.xml location.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueSCMChanges;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Returns the SCM Changes for a given milestone within a time range.
 */
public class MilestoneSCMChanges
	implements IXMLSAXRecordsetGenerator
{
	/**
	 * Unlike the milestone list and status generators, this one asks for view-issues rather than
	 * view-milestones permission.
	 */
	private static final PermissionBase [] m_aiRequiredPermissions = {
		Permission.PERMISSION_VIEW_ISSUES
		};

	/**
	 * The inner subquery keeps change sets linked to any issue of milestone ? and counts their
	 * distinct changes. DISTINCT matters because a set linked to 3 of the milestone's issues
	 * repeats each of its 2 changes, giving 6 joined rows but ChangeCount 2. The outer join to
	 * tblChanges expands each set back to one row per change, repeating ChangeCount. Newest sets
	 * come first, and a set's paths stay adjacent.
	 */
	private static final String SQL_SELECT_CHANGES =
		"SELECT " + 
		"   tblIssueChangeSets.ChangeSetId, " + 
		"    tblIssueChangeSets.ChangeCount, " + 
		"    tblChangeSets.ScmChangeSetId, " + 
		"    tblChangeSets.Comment, " + 
		"    tblChangeSets.ScmId, " + 
		"    tblScms.Name AS ScmName, " + 
		"    tblScms.Type, " + 
		"    tblScms.WebInterfaceId, " + 
		"    tblScms.WebInterfaceField1, " + 
		"    tblScms.WebInterfaceField2, " + 
		"    tblScms.WebInterfaceField3, " + 
		"    tblScms.WebInterfaceField4, " + 
		"    tblChangeSets.SubmissionTimestamp, " + 
		"    tblChangeSets.Submitter, " + 
		"    tblChanges.ScmPath, " + 
		"    tblChanges.ChangeId " +
		"FROM " + 
		" ( " + 
		"    SELECT tblIssueChangeSets.ChangeSetId, COUNT(DISTINCT tblChanges.ChangeId) AS ChangeCount " +
		"FROM tblIssueChangeSets " + 
		"     INNER JOIN tblMilestoneIssues ON tblIssueChangeSets.IssueId = tblMilestoneIssues.IssueId AND " + 
		"     tblMilestoneIssues.MilestoneId = ? " + 
		"     INNER JOIN tblChanges ON tblIssueChangeSets.ChangeSetId = tblChanges.ChangeSetId " +
		"     GROUP BY tblIssueChangeSets.ChangeSetId " + 
		" ) " + 
		" AS tblIssueChangeSets " + 
		"INNER JOIN " + 
		" ( " + 
		"    SELECT * " + 
		"    FROM tblChangeSets " + 
		"    WHERE " + 
		"         ( " + 
		"            ? IS NULL OR tblChangeSets.SubmissionTimestamp >= ? " + 
		"         ) " + 
		"        AND " + 
		"        ( " + 
		"            ? IS NULL OR tblChangeSets.SubmissionTimestamp <= ? " + 
		"         ) " + 
		") AS tblChangeSets " +
		"ON tblIssueChangeSets.ChangeSetId = tblChangeSets.ChangeSetId " + 
		"INNER JOIN tblScms ON tblChangeSets.ScmId = tblScms.ScmId " + 
		"INNER JOIN tblChanges ON tblChangeSets.ChangeSetId = tblChanges.ChangeSetId " +
		"ORDER BY " + 
		"    tblChangeSets.SubmissionTimestamp DESC, " + 
		"    tblChangeSets.ChangeSetId ASC, " + 
		"    tblChanges.ScmPath ASC ";

	/**
	 * schemaOnly is not checked, so the query runs and writes records even for schema-only
	 * requests.
	 */
	public void generateSAX(IDatabase iDatabase, Connection iConnection, KtDataItem dataItem, ContentHandler contentHandler, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, int iBeginRecord, int iNumberRecordsRequired, boolean schemaOnly)
		throws SQLException, ApplicationException, SAXException
	{
		// Parsed before the query because both bounds become query parameters. The SQL accepts
		// either bound as NULL, which leaves that side of the window open.
		ValueVerifier.DateRange rangeOfDates = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(iDatabase, iConnection, request, servletContext);

		// Parameter order must follow the ? order in the SQL: the milestone id, then the from
		// bound for its IS NULL test and its comparison, then the to bound likewise. With only a
		// to bound, every change set submitted up to that time passes.
		XMLSAXAddData.addRecordsFromProcedure(
			contentHandler,
			new IssueSCMChanges.IssueSCMChangesFormatter(
				iDatabase, iConnection,
				Localization.getPreferredSupportedLocaleFromRequest(servletContext, request),
				URIs.getLocation(request, "/Issues/IssueF.xml")),
			iDatabase,
			iConnection,
			new QueryProcedure(SQL_SELECT_CHANGES, 0),
			new Object[] {
				XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, dataItem),
				rangeOfDates.getApplicationFromAsTimestamp(),
				rangeOfDates.getApplicationFromAsTimestamp(),
				rangeOfDates.getApplicationToAsTimestamp(),
				rangeOfDates.getApplicationToAsTimestamp()
			},
			iBeginRecord,
			iNumberRecordsRequired)
			;
	}

	/**
	 * Returns the shared static array whatever its arguments; nothing in the body throws the
	 * declared ApplicationException.
	 */
	public PermissionBase [] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, KtDataItem dataItem)
		throws ApplicationException
	{
		return m_aiRequiredPermissions;
	}
}
