package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanIssuesCostFormatter;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Returns the issues, and their costs, of the milestone with the identifier MilestoneId.
 *
 * Standard Parameters:<br />
 * -QueryFrom: The start date and time for the calculation (or null if none)<br />
 * -QueryTo: The end date and time for the calculation (or null if none) <br />
 * <br />
 * Additional Parameters: <br />
 * -None<br />
 * <br />
 * Return Value Columns:<br />
 * <br />
 * <li>IssueId: The identifier of the issue
 * <li>IssueSummary: The summary of the issue
 * <li>IssueWorkDone: The total amount of work done for the issue
 * <li>IssueCost: The cost of the work done for the issue within the date range (or not returned if the user does not have permission to view costs)
 * </ul>
 * 
 *
 */
public class MilestoneIssuesCost implements IXMLSAXRecordsetGenerator
{
	/**
	 * One name serves both the schema item and the suppression list, so the two stay in step.
	 */
	private static final String COLUMN_ISSUE_COST = "IssueCost";
	private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST = { COLUMN_ISSUE_COST };
	
	/**
	 * Parameters in order are the milestone id, the range start and the range end. Both ends of
	 * the range are inclusive. Because every join is an inner join, an issue with no work entries
	 * in the range produces no row. HourlyCost is cast to BIGINT so the product is 64-bit:
	 * Duration 100000 times HourlyCost 50000 gives 5,000,000,000, which is above the 32-bit
	 * maximum of 2,147,483,647. IS NOT NULL drops issues whose durations are all NULL. ORDER BY
	 * IssueId keeps row order fixed, so the nFirstRecord and nRecordsToReturn pages do not overlap
	 * or skip rows.
	 */
	private static final String SQL_MILESTONE_ISSUES_LIST =
     "SELECT qry.*, "+
     "\ttblIssues.Summary, "+
     "\ttblIssueStateTypes.IsActive"+
     " FROM ("+
     "     SELECT"+
     "         tblMilestoneIssues.IssueId,"+
     "         SUM(Duration) AS IssueWorkDone,"+
     "         SUM(Duration * CAST(tblUsers.HourlyCost AS BIGINT)) AS IssueCost"+
     "     FROM tblMilestoneIssues"+
     "     INNER JOIN tblTasks"+
     "         ON tblMilestoneIssues.MilestoneId = ?"+
     "         AND tblTasks.IssueId = tblMilestoneIssues.IssueId"+
     "     INNER JOIN tblWorkEntries"+
     "         ON (tblWorkEntries.StartDateTime >= ?)"+
     "         AND (tblWorkEntries.StartDateTime <= ?)"+
     "         AND tblWorkEntries.TaskId = tblTasks.TaskId"+
     "     INNER JOIN tblUsers ON tblUsers.UserId = tblWorkEntries.UserId"+
     "     GROUP BY tblMilestoneIssues.IssueId ) AS qry INNER JOIN tblIssues ON qry.IssueId = tblIssues.IssueId INNER JOIN tblIssueStateTypes ON tblIssueStateTypes.State=tblIssues.State WHERE qry.IssueWorkDone IS NOT NULL ORDER BY qry.IssueId ";

	/**
	 * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator#getRequiredPermissions(javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, com.valdalor.xml.KtDataItem)
	 */
	public PermissionBase [] getRequiredPermissions( ServletContext context, HttpServletRequest request, KtDataItem elementRequestDefinition )
	{
		// A new array is built on each call, and the permission is the same for every request.
		return new PermissionBase [] { Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL };
	}

	/**
	 * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator#generateSAX(com.valdalor.application.db.IDatabase, java.sql.Connection, com.valdalor.xml.KtDataItem, org.xml.sax.ContentHandler, javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int, int, boolean)
	 */
	public void generateSAX( IDatabase db, Connection con, KtDataItem it, ContentHandler handler, ServletContext context, HttpServletRequest request, HttpServletResponse response, int nFirstRecord, int nRecordsToReturn, boolean boolSchemaOnly) 
	throws ApplicationException, SQLException, SAXException
	{
		// IssueCost is declared in the schema for every user, including users whose output later
		// omits it. The schema also precedes parameter parsing, so a schema-only request reads no
		// date range.
		XMLSAXAddData.startSchemaElement( handler );
		{
			XMLSAXAddData.addSchemaItem( handler, "IssueId", FieldDisplaySizes.SIZE_INTEGER );
			XMLSAXAddData.addSchemaItem( handler, "IssueSummary", 255 );
			XMLSAXAddData.addSchemaItem( handler, "IssueWorkDone", FieldDisplaySizes.SIZE_INTEGER );
			XMLSAXAddData.addSchemaItem( handler, COLUMN_ISSUE_COST, FieldDisplaySizes.SIZE_INTEGER );
		}
		XMLSAXAddData.endSchemaElement( handler );
		if ( boolSchemaOnly ) return;
		
		// A user who may view costs has nothing suppressed. Otherwise only IssueCost is withheld,
		// and IssueWorkDone is still output.
		final String[] columnsNotToBeOutput = XMLGeneratorUtils.doesUserHasPermissionToViewCost( db, con, request ) ? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE : COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;
		// Get the filter

		final ValueVerifier.DateRange dateRange = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties( db, con, request, context );
		
		// The cost column is left out of the output if the user does not have permission to view the costs
		XMLSAXAddData.addRecordsFromProcedure( handler,
		                                    new ProjectPlanIssuesCostFormatter( db, con, Localization.getPreferredSupportedLocaleFromRequest( context, request ), columnsNotToBeOutput ),
		                                    db,
		                                    con, 		                                    
		                                    new QueryProcedure( SQL_MILESTONE_ISSUES_LIST, 0 ),
		                                    new Object [] { XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor( request, it ),
		                                    			    dateRange.getApplicationFromAsTimestamp(),
		                                    			    dateRange.getApplicationToAsTimestamp()
		                                    			  },
		                                    nFirstRecord,
		                                    nRecordsToReturn );
	}
}
