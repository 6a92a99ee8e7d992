/*
 * Builds a single record describing one project plan. The record holds its name, start time,
 * active flag, the plan it is an alternative for and that plan's name, its milestone count, the
 * desired completion time of its last milestone, and whether trend graphs can be shown. generate
 * writes the schema first and returns there for a schema-only request. Otherwise it takes the plan
 * id from the element, substitutes it into the SQL text, binds it to all five placeholders, and
 * hands the resulting row to ProjectPlanFormatter.
 */
package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class ProjectPlan implements IXMLRecordGenerator 
{	
	/**
	 * Viewing projects is the only permission needed to read one plan's summary.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {Permission.PERMISSION_VIEW_PROJECTS};
	
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, Element xmlRecordElement)
	{
		return m_aiRequiredPermissions;
	}

	// @PROJECT_ID@ is replaced with the project plan id before the query is run
	private static final String SQL_GET_PROJECT_PLAN = "SELECT" +
													"\t\ttblProjectPlans.ProjectPlanId," +
													"\t\ttblProjectPlans.Name," +
													"\t\ttblProjectPlans.StartDateTime," +
													"\t\ttblProjectPlans.Active," +
													"\t\ttblProjectPlans.AlternativeForProjectPlanId,       qryProjectPlanAlternative.Name AS AlternativeForProjectPlanName," +
													"\t\tCOALESCE(qryProjectPlanMilestonesCount.MilestoneCount, 0) AS MilestoneCount," + 
													"\t\tqryFinalMilestoneDesiredCompletionDateTime.DesiredCompletionDateTime," + 
													"\t\tqryTrends.ShowTrendGraphs" +
												"\tFROM" +
												"\t\ttblProjectPlans" +
												"\t\t\tLEFT OUTER JOIN" +
												"\t\t\t\t(" +
												"\t\t\t\t\tSELECT" +
												"\t\t\t\t\t\tProjectPlanId," +
												"\t\t\t\t\t\tCOUNT(*) AS MilestoneCount " +
												"\t\t\t\t\tFROM" +
												"\t\t\t\t\t\ttblMilestones" +
												"\t\t\t\t\tWHERE" +
												"\t\t\t\t\t\tProjectPlanId = ?" +
												"\t\t\t\t\tGROUP BY" +
												"\t\t\t\t\t\tProjectPlanId" +
												"\t\t\t\t) AS qryProjectPlanMilestonesCount ON qryProjectPlanMilestonesCount.ProjectPlanId = tblProjectPlans.ProjectPlanId" +
												"\t\t\tLEFT OUTER JOIN" +
												"\t\t\t\t(" +
												"\t\t\t\t\tSELECT" +
												"\t\t\t\t\t\ttblMilestones.ProjectPlanId," +
												"\t\t\t\t\t\ttblMilestones.DesiredCompletionDateTime" +
												"\t\t\t\t\tFROM" +
												"\t\t\t\t\t\ttblMilestones" +
												"\t\t\t\t\t\t\tINNER JOIN" +
												"\t\t\t\t\t\t\t\t(" +
												"\t\t\t\t\t\t\t\t\tSELECT" +
												"\t\t\t\t\t\t\t\t\t\tMAX(tblMilestones.MilestoneOrder) AS MaxMilestoneOrder" +
												"\t\t\t\t\t\t\t\t\tFROM" +
												"\t\t\t\t\t\t\t\t\t\ttblMilestones" +
												"\t\t\t\t\t\t\t\t\tWHERE" +
												"\t\t\t\t\t\t\t\t\t\ttblMilestones.ProjectPlanId = ?" +
												"\t\t\t\t\t\t\t\t) AS qryMaxMilestoneOrder ON tblMilestones.ProjectPlanId = ? AND qryMaxMilestoneOrder.MaxMilestoneOrder = tblMilestones.MilestoneOrder" +
												"\t\t\t\t) AS qryFinalMilestoneDesiredCompletionDateTime ON qryFinalMilestoneDesiredCompletionDateTime.ProjectPlanId = tblProjectPlans.ProjectPlanId" +
												"\t\t\tLEFT OUTER JOIN" +
												"\t\t\t\t(" +
												"\t\t\t\t\tSELECT" +
												"\t\t\t\t\t\t@PROJECT_ID@  AS ProjectPlanId," +
												"\t\t\t\t\t\tCAST(IF(COUNT(*)>1,1,0) AS SMALLINT) AS ShowTrendGraphs" +
												"\t\t\t\t\tFROM" +
												"\t\t\t\t\t\ttblProjectSnapshots" +
												"\t\t\t\t\tWHERE" +
												"\t\t\t\t\t\ttblProjectSnapshots.ProjectId = ?" +
												"\t\t\t\t) AS qryTrends ON tblProjectPlans.ProjectPlanId = qryTrends.ProjectPlanId" +
												"\t\t\tLEFT OUTER JOIN" +
												"\t\t\t\t(" +
												"\t\t\t\t\tSELECT" +
												"\t\t\t\t\t\tProjectPlanId,tblProjectPlans.Name ," +
												"\t\t\t\t\t\ttblProjectPlans.AlternativeForProjectPlanId " +
												"\t\t\t\t\tFROM" +
												"\t\t\t\t\t\ttblProjectPlans" +
												"\t\t\t\t) AS qryProjectPlanAlternative ON qryProjectPlanAlternative.ProjectPlanId = tblProjectPlans.AlternativeForProjectPlanId" +
												"\tWHERE" +
												"\t\t(tblProjectPlans.ProjectPlanId = ?)";
	
	/**
	 * The schema goes out before the bSchemaOnly return, so schema-only requests still receive the
	 * column list without touching the database.
	 */
	public void generate(IDatabase database, Connection connection, Element xmlRecordElement, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, boolean bSchemaOnly) throws SQLException, ApplicationException
	{
		Element xmlSchemaElement = XMLAddData.addSchemaElement(xmlRecordElement);
		XMLAddData.addSchemaItem(xmlSchemaElement,"ProjectPlanId",FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(xmlSchemaElement, "Name", 100);
		XMLAddData.addSchemaItem(xmlSchemaElement, "StartDateTime", 23);
		XMLAddData.addSchemaItem(xmlSchemaElement, "Active", 1);
		XMLAddData.addSchemaItem(xmlSchemaElement, "CurrentMilestoneId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(xmlSchemaElement, "DesiredCompletionDateTime", 23);
		if (bSchemaOnly)
			return;
		
		// The same id is used both as literal text in the SQL and as every bound parameter, so
		// each subquery refers to the same plan. The five placeholders are, in order: the
		// milestone count filter, the highest MilestoneOrder filter, that subquery's join
		// condition, the snapshot ProjectId filter, and the final WHERE.
		Integer projectPlanId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, xmlRecordElement);
		
		
		// The @PROJECT_ID@ token sits in the trend subquery as a constant ProjectPlanId column.
		// That subquery counts snapshots with COUNT(*) and no GROUP BY, so it always yields
		// exactly one row and needs the literal to give that row an id to join on. ShowTrendGraphs
		// is 1 only with more than one snapshot: 3 snapshots give 1, while 1 or 0 give 0.
		// MilestoneCount falls back to 0 through COALESCE, because the grouped count returns no
		// row for a plan without milestones. The completion time comes from the milestone whose
		// MilestoneOrder equals the plan's maximum, and the alternative name is null when
		// AlternativeForProjectPlanId is null.
		XMLAddData.addRecordFromProcedure(xmlRecordElement,new ProjectPlanFormatter(database, connection, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request)),database, connection, new QueryProcedure(StringUtils.replace(SQL_GET_PROJECT_PLAN,"@PROJECT_ID@", projectPlanId.toString()), 0), new Object[] {projectPlanId,projectPlanId,projectPlanId,projectPlanId,projectPlanId});	

	}

	
}
