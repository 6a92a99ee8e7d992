package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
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

import org.apache.commons.lang.StringUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Standard Parameters:<br />
 * -None<br />
 * <br />
 * Additional Parameters:<br />
 * <li>MilestoneId: The identifier of the Milestone or null if getting the schema
 * <br />
 * Return Value Columns:<br />
 * <br />
 * <li>MilestoneId: The identifier of the milestone
 * <li>Name: The name of the milestone
 * <li>DesiredCompletionDate: The desired completion date of the milestone
 * <li>ProjectPlanId: The identifier of the project plan
 * <li>MilestoneOrder: The order of the milestone within the project plan
 * <li>UsersBeginTogether: If 0 the users of the milestone are not told to begin together for all issues; otherwise, it is an integer bit mask that determines for which type of issues users of the milestone are told to begin together
 * <li>IsCurrent: Is 1 if the milestone is the current milestone; otherwise 0
 * <li>ProjectPlanName: The name of the project plan
 * <li>Active: If 1 the milestone is in an active project plan; otherwise 0
 * <li>IsFirst: If 1 the milestone is the first milestone in the project plan; otherwise 0
 * <li>ShowTrendGraphs: If 1 trend graphs should be shown for the milestone (i.e., there is more than one snapshot); otherwise 0
 * </ul>
 * 
 *
 */
public class Milestone implements IXMLSAXRecordGenerator
{
	private static final PermissionBase [] m_aiRequiredPermissions = new PermissionBase []{ Permission.PERMISSION_VIEW_MILESTONES };

	private static final String SQL_GET_MILESTONE =
/* 0 */ " SELECT tblMilestones.MilestoneId, tblMilestones.Name, tblMilestones.DesiredCompletionDateTime, tblMilestones.ProjectPlanId, tblMilestones.MilestoneOrder, tblMilestones.UsersBeginTogether, tblMilestones.IsCurrent, tblProjectPlans.Name AS ProjectPlanName, tblProjectPlans.Active, COALESCE(qryFirstMilestones.IsFirst ,0) AS IsFirst,"+
/* 1 */ "	qryTrends.ShowTrendGraphs"+
/* 2 */ " FROM tblMilestones"+
/* 3 */ " INNER JOIN tblProjectPlans "+
/* 4 */ "	ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId AND tblMilestones.MilestoneId = ?"+
/* 5 */ " LEFT OUTER JOIN ( "+
/* 6 */ "	SELECT 1 AS IsFirst, ProjectPlanId, MIN(t1.MilestoneOrder) AS MilestoneOrder "+ 
/* 7 */ "	FROM tblMilestones t1 "+ 
/* 8 */ "	GROUP BY ProjectPlanId"+                        
/* 9 */ " ) AS qryFirstMilestones "+
/* 10 */ "	ON (tblMilestones.ProjectPlanId = qryFirstMilestones.ProjectPlanId) "+ 
/* 11 */ "	AND (tblMilestones.MilestoneOrder = qryFirstMilestones.MilestoneOrder) "+
/* 12 */ "			INNER JOIN"+
/* 13 */ "				("+
/* 14 */ "					SELECT"+
/* 15 */ "						@MILESTONE_ID@  AS MilestoneId,"+
/* 16 */ "						CAST(IF(COUNT(*)>1,1,0) AS SMALLINT) AS ShowTrendGraphs"+
/* 17 */ "					FROM"+
/* 18 */ "						tblMilestoneSnapshots"+
/* 19 */ "					WHERE"+
/* 20 */ "						tblMilestoneSnapshots.MilestoneId = ?"+
/* 21 */ "				) AS qryTrends ON tblMilestones.MilestoneId = qryTrends.MilestoneId";

	/**
	 * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator#generateSAX(com.valdalor.application.db.IDatabase, java.sql.Connection, com.valdalor.xml.KtDataItem, org.xml.sax.ContentHandler, javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, boolean)
	 */
	public void generateSAX( IDatabase db, Connection con, KtDataItem it, ContentHandler handler, ServletContext context, HttpServletRequest request, HttpServletResponse response, boolean boolSchemaOnly ) 
	throws SQLException, ApplicationException, SAXException
	{
		// The schema is emitted before the identifier is read, so a schema-only request needs no
		// MilestoneId.
		XMLSAXAddData.startSchemaElement( handler );
		{
			XMLSAXAddData.addSchemaItem( handler, "MilestoneId", FieldDisplaySizes.SIZE_INTEGER );
			XMLSAXAddData.addSchemaItem( handler, "Name", 100 );
			XMLSAXAddData.addSchemaItem( handler, "DesiredCompletionDate", 23 );
			XMLSAXAddData.addSchemaItem( handler, "ProjectPlanId", FieldDisplaySizes.SIZE_INTEGER );
			XMLSAXAddData.addSchemaItem( handler, "MilestoneOrder", FieldDisplaySizes.SIZE_INTEGER );
			XMLSAXAddData.addSchemaItem( handler, "UsersBeginTogether", FieldDisplaySizes.SIZE_INTEGER );
			XMLSAXAddData.addSchemaItem( handler, "IsCurrent", FieldDisplaySizes.SIZE_INTEGER );
			XMLSAXAddData.addSchemaItem( handler, "ProjectPlanName", 100 );
			XMLSAXAddData.addSchemaItem( handler, "Active", FieldDisplaySizes.SIZE_INTEGER );
			XMLSAXAddData.addSchemaItem( handler, "IsFirst", FieldDisplaySizes.SIZE_INTEGER );
			XMLSAXAddData.addSchemaItem( handler, "ShowTrendGraphs", FieldDisplaySizes.SIZE_INTEGER );
		}
		XMLSAXAddData.endSchemaElement( handler );
		if ( boolSchemaOnly ) return;
		
		final Integer nMilestoneId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor( request, it );
				
		Integer recordMilestoneId = nMilestoneId;

		// An overridden MilestoneId replaces the identifier taken from the data item. The text
		// substitution and both bound parameters use this same value, so the qryTrends literal
		// always matches the joined milestone.
		if ( RequestUtilities.getOverriddenRequestParameterValueAsString( request, "MilestoneId" ) != null )
		{
			recordMilestoneId = Utils.getInteger(RequestUtilities.getOverriddenRequestParameterValueAsString( request, "MilestoneId" ));
		}		

		final KeturaSAXFormatterImpl formatter = new KeturaSAXFormatterImpl( db, con, Localization.getPreferredSupportedLocaleFromRequest( context, request ) ); 
				
		// Integer.toString yields only an optional minus sign and digits, so the substituted
		// literal is a plain integer. StringUtils.replace matches the marker literally, not as a
		// regular expression.
		final String sql = StringUtils.replace(SQL_GET_MILESTONE, "@MILESTONE_ID@", recordMilestoneId.toString());
		
		XMLSAXAddData.addRecordFromProcedure( handler,
		                                   formatter,
		                                   db,
		                                   con,
		                                   new QueryProcedure( sql, 0 ),
		                                   new Object [] { recordMilestoneId, recordMilestoneId } );
	}

	/**
	 * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator#getRequiredPermissions()
	 */
	public PermissionBase [] getRequiredPermissions( ServletContext context, HttpServletRequest request, KtDataItem it )
	{
		return m_aiRequiredPermissions;
	}
}
