/*
 * Finds the issues of a given project plan that are already scheduled in some other active plan,
 * so that making the given plan active would put those issues in two active plans at once.
 * generateSAX streams a ten-column schema to the SAX content handler and returns after it when
 * only the schema is wanted. Otherwise it reads the plan id from the recordset element's "for"
 * attribute and binds it to all four query placeholders. Each result row pairs a milestone of the
 * given plan with a milestone of another active plan that holds the same issue.
 */
package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ConflictingIssuesIfGivenProjectIsMadeActive implements IXMLSAXRecordsetGenerator 
{	
	/**
	 * All three view permissions are needed because every row names a plan, a milestone and an
	 * issue.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {Permission.PERMISSION_VIEW_PROJECTS, Permission.PERMISSION_VIEW_MILESTONES, Permission.PERMISSION_VIEW_ISSUES};
	
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, KtDataItem xmlRecordsetElement) throws ApplicationException
	{
		return m_aiRequiredPermissions;
	}
	

	// Issues of the given project plan that are also scheduled in another active project plan (other than the one it is an alternative for)
	private static final String SQL_SELECT_ISSUES_THAT_WOULD_BE_IN_CONFLICT_IF_PROJECT_WERE_MADE_ACTIVE =
		"        SELECT qryProjectBeingMadeActive.IssueId, Summary, ProjectPlanId, ProjectPlanName, MilestoneId, IsActive,        MilestoneName, ActiveProjectPlanId, ActiveProjectPlanName, ActiveMilestoneId, ActiveMilestoneName    FROM    (    SELECT     \ttblProjectPlans.ProjectPlanId AS ActiveProjectPlanId,    \ttblProjectPlans.Name AS ActiveProjectPlanName,    \ttblMilestones.MilestoneId AS ActiveMilestoneId,    \ttblMilestones.Name AS ActiveMilestoneName,    \ttblMilestoneIssues.IssueId    FROM       tblProjectPlans            INNER JOIN tblMilestones ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId            INNER JOIN tblMilestoneIssues ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId    WHERE       tblProjectPlans.Active = 1 AND        tblProjectPlans.ProjectPlanId <> ? AND       tblProjectPlans.ProjectPlanId  NOT IN (                                                                                            SELECT                                                                                                COALESCE(tblProjectPlans.AlternativeForProjectPlanId,0)                                                                                            FROM                                                                                                tblProjectPlans                                                                                            WHERE                                                                                                tblProjectPlans.ProjectPlanId = ?                                                                                        ) AND        tblMilestoneIssues.IssueId IN                                                                    (                                                                        SELECT                                                                            tblMilestoneIssues.IssueId                                                                        FROM                                                                            tblMilestones                                                                                INNER JOIN tblMilestoneIssues ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId                                                                        WHERE                                                                            tblMilestones.ProjectPlanId = ?                                                                    )   ) AS qryOtherActiveProjects   INNER JOIN   (   \tSELECT   \t \ttblProjectPlans.ProjectPlanId,    \t \ttblProjectPlans.Name AS ProjectPlanName,   \t \ttblMilestones.MilestoneId,   \t \ttblMilestones.Name AS MilestoneName,  \t \ttblIssues.IssueId,   \ttblIssues.Summary,       tblIssueStateTypes.IsActive   \tFROM tblProjectPlans   \tINNER JOIN tblMilestones   \t\tON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId   \tINNER JOIN tblMilestoneIssues   \t\tON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId   \tINNER JOIN tblIssues   \t\tON tblIssues.IssueId = tblMilestoneIssues.IssueId      INNER JOIN tblIssueStateTypes ON tblIssueStateTypes.State=tblIssues.State   \tWHERE tblProjectPlans.ProjectPlanId = ?   ) AS qryProjectBeingMadeActive   \tON qryOtherActiveProjects.IssueId = qryProjectBeingMadeActive.IssueId";
	
	
	
	
	/**
	 * The schema items are written between the start and end schema calls before the bSchemaOnly
	 * check, so a schema-only request still gets the full column list.
	 */
	public void generateSAX(IDatabase database, Connection connection, KtDataItem xmlRecordsetElement, ContentHandler contentHandler, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, int iFirstRecord, int iNumberOfRecords, boolean bSchemaOnly) throws SQLException, ApplicationException, SAXException	
	{
		XMLSAXAddData.startSchemaElement(contentHandler);
		XMLSAXAddData.addSchemaItem(contentHandler, "IssueId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(contentHandler, "Summary", 255);
		XMLSAXAddData.addSchemaItem(contentHandler, "ProjectPlanId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(contentHandler, "ProjectPlanName", 100);
		XMLSAXAddData.addSchemaItem(contentHandler, "MilestoneId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(contentHandler, "MilestoneName", 100);
		XMLSAXAddData.addSchemaItem(contentHandler, "ActiveProjectPlanId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(contentHandler, "ActiveProjectPlanName", 100);
		XMLSAXAddData.addSchemaItem(contentHandler, "ActiveMilestoneId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(contentHandler, "ActiveMilestoneName", 100);
		XMLSAXAddData.endSchemaElement(contentHandler);
		if (bSchemaOnly)
			return;
		   
		// The id is the plan being considered for activation. In order, the four placeholders use
		// it as: the plan left out of the other active plans, the plan whose alternative-for plan
		// is also left out, the plan whose milestone issues limit the other side, and the plan
		// whose milestones and issues form the left side of the join.
		Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, xmlRecordsetElement.getAttributes().getValue("for"), true);
		
		// The alternative-for id is wrapped in COALESCE with 0 because NOT IN against a NULL is
		// never true, which would drop every row for a plan that is an alternative for no other
		// plan. Example: plan 7 is an alternative for plan 3, and issue 42 sits in a milestone of
		// plan 7 and in milestones of active plans 3 and 5. Only the pairing with plan 5 is
		// returned. An issue held by two milestones of other active plans gives two rows.
		XMLSAXAddData.addRecordsFromProcedure(contentHandler,new KeturaSAXFormatterImpl(database, connection, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request)),database, connection, new QueryProcedure(SQL_SELECT_ISSUES_THAT_WOULD_BE_IN_CONFLICT_IF_PROJECT_WERE_MADE_ACTIVE, 0), new Object[] {projectPlanId, projectPlanId, projectPlanId,projectPlanId}, iFirstRecord, iNumberOfRecords);	
	}

}
