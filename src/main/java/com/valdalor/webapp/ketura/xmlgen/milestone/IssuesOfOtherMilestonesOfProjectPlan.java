package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Returns the listed issues that are issues of the other milestones of the project plan of the given milestone
 * (excluding the given milestone itself). If the project plan of the given milestone is active, the listed issues
 * that are issues of milestones of active project plans are returned as well.
 *
 * Standard Parameters:<br />
 * -None<br />
 * <br />
 * Additional Parameters:<br />
 * <li>MilestoneId: The identifier of the milestone
 * <li>IssueIdIntegers: A comma separated list of the issue identifiers to be used in the query. If IssueIdIntegers is empty, no rows are<br />
 * returned
 * <br />
 * <br />
 * Return Value Columns:<br />
 * <br />
 * <li>IssueSummary: The brief description of the issue
 * <li>IssueId: The identifier of the issue
 * <li>MilestoneId: The identifier of the milestone
 * <li>MilestoneName: The name of the milestone
 * <li>ProjectPlanId: The identifier of the project plan
 * <li>ProjectPlanName: The name of the project plan
 * </ul>
 * 
 */
public class IssuesOfOtherMilestonesOfProjectPlan implements IXMLRecordsetGenerator
{
	/**
	 * Rows combine milestone data with issue data, so both view permissions are listed.
	 */
	private static final PermissionBase [] m_aiRequiredPermissions = new PermissionBase []{ Permission.PERMISSION_VIEW_MILESTONES, Permission.PERMISSION_VIEW_ISSUES };

	private static final String SQL_GET_ISSUE_MILESTONE_DETAILS = 
		"    Select DISTINCT  qry.*" + 
		"   From" +
		"   (" +
		" SELECT" +
		"   tblMilestoneIssues.IssueId," +
		"  tblIssueStateTypes.IsActive," +
		"   tblIssues.Summary," +
		"   qryOtherMilestones.MilestoneId," +
		"  qryOtherMilestones.Name AS MilestoneName," +
		"  qryOtherMilestones.ProjectPlanId," +
		"  tblProjectPlans.Name AS ProjectPlanName" +
		"  FROM" + 
		"   (" +
		"        SELECT" +
		"            tblMilestones.MilestoneId," +
		"            tblMilestones.Name," +
		"            tblMilestones.ProjectPlanId" +
		"      FROM tblMilestones" +
		"           WHERE tblMilestones.ProjectPlanId =" +
		"      (" +
		"         SELECT" +
		"         tblMilestones.ProjectPlanId" +
		"         FROM tblMilestones" +
		"          WHERE tblMilestones.MilestoneId = ?" +
		" " +
		" )" +
		"       AND tblMilestones.MilestoneId <> ?)" +
		"    AS qryOtherMilestones" +
		"   INNER JOIN tblMilestoneIssues" +
		"   ON qryOtherMilestones.MilestoneId = tblMilestoneIssues.MilestoneId" +
		"   AND tblMilestoneIssues.IssueId IN (@ISSUE_LIST@ )" +
		"  INNER JOIN tblIssues ON tblMilestoneIssues.IssueId = tblIssues.IssueId" +
		"  INNER JOIN tblIssueStateTypes ON tblIssueStateTypes.State=tblIssues.State" +
		"  INNER JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = qryOtherMilestones.ProjectPlanId" +
		"  UNION ALL" +
		"   SELECT" +
		"    tblMilestoneIssues.IssueId," +
		"  tblIssueStateTypes.IsActive," +
		"   tblIssues.Summary," +
		"   tblMilestones.MilestoneId," +
		"  tblMilestones.Name AS MilestoneName," +
		"  tblProjectPlans.ProjectPlanId," +
		"  tblProjectPlans.Name AS ProjectPlanName" +
		"  FROM tblMilestoneIssues" +
		"  INNER JOIN tblIssues" +
		"   ON tblIssues.IssueId = tblMilestoneIssues.IssueId" +
		"   AND tblMilestoneIssues.IssueId IN (@ISSUE_LIST@ )" +
		"  INNER JOIN tblIssueStateTypes ON tblIssueStateTypes.State=tblIssues.State" +
		"  INNER JOIN tblMilestones ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId" +
		"  INNER JOIN tblProjectPlans" +
		"   ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId" +
		"  AND tblProjectPlans.Active = 1" +
		"  WHERE 1 =" + 
		"   (  SELECT  tblProjectPlans.Active" +
		"  FROM tblMilestones" +
		"   INNER JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId" +
		"  AND tblMilestones.MilestoneId = ? )" + 
		" )AS qry";
		
	/**
	 * @see com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator#getRequiredPermissions(javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, org.w3c.dom.Element)
	 */
	public PermissionBase [] getRequiredPermissions( ServletContext context, HttpServletRequest request, Element elementRequestDefinition )
	{
		return m_aiRequiredPermissions;
	}
	
	/**
	 * @see com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator#generate(com.valdalor.application.db.IDatabase, java.sql.Connection, org.w3c.dom.Element, javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int, int, boolean)
	 */
	public void generate( IDatabase db, Connection con, Element elementRequestRoot, ServletContext context, HttpServletRequest request, HttpServletResponse response, int nFromRecord, int nRecordsToReturn, boolean boolSchemaOnly ) 
	throws SQLException, ApplicationException
	{
		// The schema is written before any parameter is read, so a schema-only request returns
		// without needing MilestoneId or IssueIdIntegers.
		final Element elementSchemaRoot = XMLAddData.addSchemaElement( elementRequestRoot );

		XMLAddData.addSchemaItem( elementSchemaRoot, "IssueId", FieldDisplaySizes.SIZE_INTEGER );
		XMLAddData.addSchemaItem( elementSchemaRoot, "IssueSummary", 255 );
		XMLAddData.addSchemaItem( elementSchemaRoot, "MilestoneId", FieldDisplaySizes.SIZE_INTEGER );
		XMLAddData.addSchemaItem( elementSchemaRoot, "MilestoneName", 100 );
		XMLAddData.addSchemaItem( elementSchemaRoot, "ProjectPlanId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem( elementSchemaRoot, "ProjectPlanName", 100 );
		if ( boolSchemaOnly ) return;
		
		// MilestoneId is parsed from the request even when an overridden value replaces it below.
		final Integer nMilestoneId = ValueVerifier.parseParameterValueAsInteger( request, "MilestoneId", true, false, Admin.getDigitGroupingSeparator( db, con ) );
		
		Integer recordMilestoneId = nMilestoneId;
				
		// An overridden MilestoneId takes precedence over the parsed value, and only this value is
		// bound into the query.
		if ( RequestUtilities.getOverriddenRequestParameterValueAsString( request, "MilestoneId" ) != null )
		{
			recordMilestoneId = Utils.getInteger(RequestUtilities.getOverriddenRequestParameterValueAsString( request, "MilestoneId" ));
		}
										
		assert RequestUtilities.isRequestParameterOverridden ( request, "IssueIdIntegers" );
		
		// The list is rebuilt from parsed numbers, so the text placed into the SQL holds only
		// digits, minus signs and commas. A non-numeric entry throws NumberFormatException here,
		// before any query runs.
		final String csvIssues = toIntegerList( RequestUtilities.getOverriddenRequestParameterValueAsString ( request, "IssueIdIntegers" ) );
		
		// An empty list becomes NULL because "IN ( )" is not valid SQL, while "IN (NULL )" is
		// valid and matches no row. replaceAll reads its first argument as a regular expression
		// and replaces both markers. The replacement holds no '$' or '\', so it is inserted
		// literally.
		final String sql = SQL_GET_ISSUE_MILESTONE_DETAILS.replaceAll("\\@ISSUE_LIST@", csvIssues.length() > 0 ? csvIssues : "NULL");
						
		// The three values fill the ? placeholders in text order: the plan lookup, the exclusion
		// of the given milestone, and the active-plan check.
		XMLAddData.addRecordsFromProcedure( elementRequestRoot,
		                                    new KeturaFormatterImpl( db, con, Localization.getPreferredSupportedLocaleFromRequest( context, request ) ),
		                                    db,
		                                    con, 		                                    
		                                    new QueryProcedure( sql, 0 ),
		                                    new Object [] { recordMilestoneId, recordMilestoneId, recordMilestoneId },
		                                    nFromRecord,
		                                    nRecordsToReturn );
	}

	/**
	 * Parses a comma separated list of integers and returns it rebuilt from the parsed values.
	 */
	private static String toIntegerList( String csv )
	{
		final StringBuilder sb = new StringBuilder();
		// For example, " 3, 7,,12 " gives "3,7,12". Blank entries are skipped, so an empty or
		// all-blank input yields "". Long.parseLong accepts "+4" and writes it back as "4". A null
		// csv throws NullPointerException.
		for ( String s : csv.split( "," ) )
		{
			final String t = s.trim();
			if ( t.length() == 0 ) continue;
			// A comma is added only between values, so skipped blanks leave no leading, trailing
			// or doubled commas.
			if ( sb.length() > 0 ) sb.append( ',' );
			sb.append( Long.parseLong( t ) );
		}
		return sb.toString();
	}
}
