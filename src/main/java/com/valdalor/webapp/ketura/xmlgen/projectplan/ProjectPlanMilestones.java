/*
 * Produces the milestones of one project plan along with their scheduled dates, completion date
 * variances and completion percentages. generate declares the schema first, including the derived
 * columns named by constants in ProjectPlanMilestonesFormatter, and returns early for schema-only
 * requests. Otherwise it obtains a Scheduler for the plan and hands it to a
 * ProjectPlanMilestonesFormatter, which works out the derived values for each row. The rows come
 * from a query procedure supplied by ProjectPlan, bound with the plan id three times. Access
 * requires the view-projects permission.
 */
package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generates the milestones of a project plan together with their schedule information.
 */
public class ProjectPlanMilestones implements IXMLRecordsetGenerator {
	/**
	 * The same array is returned by every call, so any change a caller makes to it would affect
	 * every later permission check.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {
	    Permission.PERMISSION_VIEW_PROJECTS
	};

	public PermissionBase[] getRequiredPermissions(ServletContext context,
	        HttpServletRequest request, Element source) {
		return m_aiRequiredPermissions;
	}

	/* (non-Javadoc)
	 * @see com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator#generate(com.valdalor.application.db.IDatabase, java.sql.Connection, org.w3c.dom.Element, javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int, int, boolean)
	 */
	public void generate(final IDatabase oDatabase, final Connection oConnection, final Element source, ServletContext context, HttpServletRequest request, HttpServletResponse response, int maxRows, int dataSetSize, boolean bSchemaOnly) throws SQLException, ApplicationException {
	    //Generate the schema data
		Element schema = XMLAddData.addSchemaElement(source);
		// Plain columns taken from the query come first; their names must match the query's column
		// names.
		XMLAddData.addSchemaItem(schema, "MilestoneId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, "MilestoneName", 100);
		XMLAddData.addSchemaItem(schema, "CompletionDateDesired", 23);
		XMLAddData.addSchemaItem(schema, "IsCurrent", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, "WorkDone", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, "WorkRemaining", FieldDisplaySizes.SIZE_INTEGER);
		// The derived columns use the formatter's constants, so schema names and emitted item
		// names cannot drift apart; the expected-work constant resolves to PercentageComplete.
		XMLAddData.addSchemaItem(schema, ProjectPlanMilestonesFormatter.COLNAME_COMPLETION_DATE_EXPECTED, 23);
		XMLAddData.addSchemaItem(schema, ProjectPlanMilestonesFormatter.COLNAME_COMPLETION_DATE_PERCENTAGE_VARIANCE, 23);
		XMLAddData.addSchemaItem(schema, ProjectPlanMilestonesFormatter.COLNAME_COMPLETION_DATE_VARIANCE, FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, ProjectPlanMilestonesFormatter.COLNAME_COMPLETION_DATE_VARIANCE_UNITS, 3);
		XMLAddData.addSchemaItem(schema, ProjectPlanMilestonesFormatter.COLNAME_EXPECTED_WORK_PERCENT_COMPLETE, FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, ProjectPlanMilestonesFormatter.COLNAME_START_DATE_EXPECTED, 23);

		// Returns before any request parsing, scheduler work or database access.
		if (bSchemaOnly) return;

		// This one id drives both the scheduler lookup and all three query parameters.
		final Integer oProjectPlanId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, source);

		// The formatter asks this Scheduler, for every row, for the milestone's start and end
		// dates, for whether it has unassigned tasks, and whether it is first in the plan.
		Scheduler oScheduler = XMLGeneratorUtils.ensureSchedulerForAProjectPlanExistsInRequest(oDatabase, oConnection, request,oProjectPlanId);
		// Checked only when assertions are enabled; a null scheduler would otherwise surface as a
		// NullPointerException inside the formatter on the first row.
		assert(  oScheduler!=null);

		// Add the data items
		XMLAddData.addRecordsFromProcedure(source,
		        new ProjectPlanMilestonesFormatter(oDatabase, oConnection, Localization.getPreferredSupportedLocaleFromRequest(context, request), oScheduler),
		        oDatabase,
		        oConnection,
		        com.valdalor.webapp.ketura.api.ProjectPlan.getQueryProcedureForProjectPlanMilestonesScheduleInfo(oDatabase, oConnection),
		        new Object[] {
		        		oProjectPlanId,oProjectPlanId,oProjectPlanId
		        },
		        maxRows,
		        dataSetSize);
	}
}
