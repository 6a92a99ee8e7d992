/*
 * Lists, as a paged XML recordset, the milestones an issue belongs to, together with each
 * milestone's project plan. generate writes a six-field schema and stops there when only the
 * schema is wanted. Otherwise it runs one query bound to the issue id from the request and adds
 * records from iRecordStartIndex, up to iMaxNumberOfRecords of them, through a plain
 * KeturaFormatterImpl. getRequiredPermissions returns both the view-issues and the view-milestones
 * permissions.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class IssueProjectPlanMilestoneList implements IXMLRecordsetGenerator
{
	/**
	 * Holds both permissions in one static array, which is handed unchanged to every caller of
	 * getRequiredPermissions.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = {Permission.PERMISSION_VIEW_ISSUES, Permission.PERMISSION_VIEW_MILESTONES};
	
	/**
	 * ProjectPlanForOrdering groups each alternative plan with the plan it stands in for. A plan
	 * with no AlternativeForProjectPlanId sorts by its own id, while an alternative sorts by its
	 * parent's id. So plan 7 and an alternative plan 12 whose AlternativeForProjectPlanId is 7
	 * both sort under 7. Within that group, active plans come first, then plans by name, then
	 * milestones by MilestoneOrder. The only ? is the issue id.
	 */
	private static final String SQL_GET_ISSUE_PROJECT_PLAN_MILESTONE_LIST =
		" SELECT" + 
		"\ttblProjectPlans.ProjectPlanId," + 
		"\ttblProjectPlans.Name AS ProjectPlanName," + 
		"\ttblMilestones.MilestoneId," + 
		"   Priority AS IssuePriorityInMilestone," + 
		"\ttblMilestones.Name AS MilestoneName," + 
		"\ttblMilestones.DesiredCompletionDateTime AS DesiredEndDate," + 
		"   IF(tblProjectPlans.AlternativeForProjectPlanId IS NULL, tblProjectPlans.ProjectPlanId, tblProjectPlans.AlternativeForProjectPlanId) AS ProjectPlanForOrdering" +
		"  FROM" + 
		"\ttblMilestoneIssues" + 
		"\t\tINNER JOIN tblMilestones ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId" + 
		"\t\tINNER JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId" + 
		"  WHERE" + 
		"\t  tblMilestoneIssues.IssueId = ?" + 
		" ORDER BY ProjectPlanForOrdering ASC, tblProjectPlans.Active DESC, tblProjectPlans.Name, tblMilestones.MilestoneOrder"
		;

	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest req, Element xmlGeneratorParams)
	{
		return m_aiRequiredPermissions;
	}

	public void generate(IDatabase db, Connection con, Element xmlGeneratorElement, ServletContext servletContext, HttpServletRequest req, HttpServletResponse res, int iRecordStartIndex, int iMaxNumberOfRecords, boolean bGetSchemaOnly) throws SQLException, ApplicationException
	{
		// Get and initialize the <Schema> element
		Element elemSchema = XMLAddData.addSchemaElement(xmlGeneratorElement);
		
		// Schema names must match the query's column aliases. ProjectPlanForOrdering is selected
		// only for sorting and is not declared here.
		XMLAddData.addSchemaItem(elemSchema, "ProjectPlanId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "ProjectPlanName", 100);
		XMLAddData.addSchemaItem(elemSchema, "MilestoneId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "MilestoneName", 100);
		XMLAddData.addSchemaItem(elemSchema, "DesiredEndDate", 19);
		XMLAddData.addSchemaItem(elemSchema, "IssuePriorityInMilestone", FieldDisplaySizes.SIZE_INTEGER);
		
		// A schema-only request returns before any query runs or any formatter is built.
		if (bGetSchemaOnly) return;
		
		// The paging arguments are passed straight through to addRecordsFromProcedure. The sole
		// query parameter is the issue id taken from the request for this generator element.
		XMLAddData.addRecordsFromProcedure(
				xmlGeneratorElement, new KeturaFormatterImpl(db, con, Localization.getPreferredSupportedLocaleFromRequest(servletContext, req)), db, con,
				new QueryProcedure(SQL_GET_ISSUE_PROJECT_PLAN_MILESTONE_LIST, 0),
				new Object[] { XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(req, xmlGeneratorElement) },
				iRecordStartIndex,
				iMaxNumberOfRecords
			);
	}
}
