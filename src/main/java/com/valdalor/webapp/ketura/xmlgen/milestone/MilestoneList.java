/*
 * Lists the milestones that share a project plan with a given milestone, including the given one,
 * as SAX records. Each record carries the milestone's issue count and inactive-issue count.
 * generateSAX reads the milestone id from the request, runs one query with it and streams the rows
 * through a locale-aware formatter. getRequiredPermissions gates it on viewing milestones.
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
 * Returns records of attributes of milestones in the same plan as the specified current milestone.
 */
public class MilestoneList
	implements IXMLSAXRecordsetGenerator
{
	/**
	 * Shared by every call of getRequiredPermissions; a caller needs only the view-milestones
	 * permission.
	 */
	private static final PermissionBase [] m_aiRequiredPermissions = {
		Permission.PERMISSION_VIEW_MILESTONES
		};

	// Select milestones for same plan as given current one
	static final String SQL_GET_MILESTONES_IN_SAME_PROJECT =
		"SELECT " + 
		"    y.MilestoneId, " + 
		"    y.Name, " + 
		"    COALESCE(qry1.IssueCount, 0) AS TotalIssueCount, " + 
		"    COALESCE(qry1.InactiveIssueCount, 0) AS TotalInactiveIssueCount " + 
		"FROM " + 
		"    tblMilestones AS x INNER JOIN tblMilestones AS y ON x.ProjectPlanId = y.ProjectPlanId " + 
		"LEFT JOIN " + 
		"    ( " + 
		"        SELECT " + 
		"            MilestoneId, " + 
		"            COUNT(tblMilestoneIssues.IssueId) AS IssueCount, " + 
		"            COUNT(tblIssueStateTypes.IsActive) AS InactiveIssueCount " + 
		"        FROM " + 
		"            tblMilestoneIssues " + 
		"                LEFT JOIN tblIssues ON tblIssues.IssueId = tblMilestoneIssues.IssueId " + 
		"                LEFT JOIN tblIssueStateTypes ON tblIssueStateTypes.State = tblIssues.State AND tblIssueStateTypes.IsActive = 0 " + 
		"        GROUP BY MilestoneId " + 
		"    ) AS qry1 ON y.MilestoneId = qry1.MilestoneId " + 
		"WHERE " + 
		"    x.MilestoneId = ? " + 
		"ORDER BY " + 
		"    y.MilestoneOrder";

	/**
	 * Writes no records when the id matches no milestone, since the self-join then finds no plan.
	 */
	public void generateSAX(IDatabase database, Connection connection, KtDataItem dataItem, ContentHandler contentHandler, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, int iBeginRecord, int iNumberRecordsRequired, boolean schemaOnly)
		throws SQLException, ApplicationException, SAXException
	{
		// A schema-only request writes nothing.
		if (schemaOnly) {
			// Returning here also skips reading the milestone id, so a schema-only request needs
			// none.
			return;
		}
		
		// This is the query's only parameter. It fills the single ? in the WHERE clause, selecting
		// row x and, through it, the plan whose milestones y are listed.
		Integer idOfCurrentMilestone = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, dataItem);

		// In the subquery the state-type join matches only states with IsActive = 0, so
		// COUNT(tblIssueStateTypes.IsActive) skips active issues' NULLs. For example, three issues
		// with one inactive give counts 3 and 1. A milestone with no issues has no subquery row,
		// so COALESCE turns its NULL counts into 0.
		XMLSAXAddData.addRecordsFromProcedure(
			contentHandler,
			new KeturaSAXFormatterImpl(
					database,
					connection,
					Localization.getPreferredSupportedLocaleFromRequest(servletContext, request)),
			database,
			connection,
			new QueryProcedure(SQL_GET_MILESTONES_IN_SAME_PROJECT, 0),
			new Object[] {
				idOfCurrentMilestone
			},
			iBeginRecord,
			iNumberRecordsRequired);
	}

	public PermissionBase [] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, KtDataItem dataItem)
	{
		return m_aiRequiredPermissions;
	}
}
