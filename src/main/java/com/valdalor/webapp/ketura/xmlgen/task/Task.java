/*
 * Produces the DOM record for one task whose id comes from a request attribute. generate always
 * writes a fixed schema of column names and display sizes. Unless data is skipped or no id is
 * given, it then runs SQL_GET_TASK and hands the row to a TaskFormatter. The formatter receives
 * the logged-on user and whether that user holds the view-tasks permission, so
 * getRequiredPermissions only asks for the view-own-task permission and the check on another
 * user's task happens per row in the formatter.
 */
package com.valdalor.webapp.ketura.xmlgen.task;

import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *	Generates the details of a single Task.
 */
public class Task implements IXMLRecordGenerator {

	/**
	 * Returned directly by getRequiredPermissions for every request, so changing its contents
	 * would change the requirement for all callers.
	 */
	private static final com.valdalor.appserver.PermissionBase[] m_aiRequiredPermissions = {Permission.PERMISSION_VIEW_OWN_TASK };

	/**
	 * returns the Permissions necessary to execute this Servlet
	 */
	public PermissionBase[] getRequiredPermissions(
		ServletContext servletContext,
		HttpServletRequest req,
		org.w3c.dom.Element elemSpec) {
		// Neither the request nor the spec element is consulted here; whether a task assigned to
		// someone else may be shown is decided in TaskFormatter from the row's AssignedUserId.
		return m_aiRequiredPermissions;
	}

	/**
	 * SQL to read details of a Task
	 */
   	private static final String SQL_GET_TASK =
   		"    SELECT " + 
   		"    vw3.AssignedUserId, vw3.CreatedBy, " + 
    	"    vw3.IssueId, " + 
    	"    vw3.InProgress, " + 
    	"    vw3.Summary, " + 
    	"    vw3.Description, " +
    	"    vw3.TaskId, " +
    	"    vw3.TaskOrder, " + 
        "  vw3.TaskComplete, " + 
        "    vw3.WorkDone, " + 
        "    vw3.WorkPlanned, " + 
        "    vw3.WorkRemaining, " + 
        "    vw3.IssueType, " + 
        "    vw3.IssueSummary, " +
        "  vw3.ComponentId, " + 
        "    vw3.State, " + 
        "    vw3.Severity, " +
        "  vw3.ComponentName," +
        "  tblIssueSeverityTypes.Name AS IssueSeverityName," + 
        "  CAST(tblIssueStateTypes.IsActive AS INT) AS IsActive," + 
        "  tblIssueStateTypes.Name AS IssueStateName," +
        "  vw4.ProjectPlanId," +
        "  vw4.ProjectPlanName," +
    	"  vw4.MilestoneId," + 
    	"  vw4.MilestoneName " +
    	"FROM ( " + 
    	"    SELECT " + 
    	"        vw2.*, " + 
    	"        IssueType AS IssueType, " + 
    	"        tblIssues.State, " + 
    	"        tblIssues.Severity, " + 
    	"        tblIssues.Summary AS IssueSummary, " + 
	    "      tblIssues.ComponentId AS ComponentId, " + 
	    "      tblComponents.Name AS ComponentName " + 
        "    FROM ( " + 
        "        SELECT " + 
        "            vw1.*, " + 
        "            WorkDone " + 
        "        FROM ( " + 
        "            SELECT " + 
        "                AssignedUserId, " + 
        "                CreatedBy, " + 
        "                IssueId, " +
        "                InProgress, " + 
        "                Summary, " + 
        "                Description, " + 
        "                TaskId, " + 
        "                TaskOrder, " + 
        "                WorkPlanned, " + 
        "                WorkRemaining, " +
        "                CAST(Complete AS INT) AS TaskComplete " +
        "            FROM " + 
        "                tblTasks " + 
        "            WHERE " + 
        "                TaskId = ? " + 
        "            ) AS vw1 " + 
        "            LEFT JOIN tblCacheTaskValues ON vw1.TaskId = tblCacheTaskValues.TaskId " +
        "        ) AS vw2 " + 
        "        LEFT JOIN tblIssues ON vw2.IssueId = tblIssues.IssueId " + 
        "      LEFT JOIN tblComponents ON tblComponents.ComponentId = tblIssues.ComponentId " +        
    	") AS vw3 " + 
    	"  INNER JOIN tblIssueSeverityTypes ON vw3.Severity = tblIssueSeverityTypes.Severity " + 
    	"  INNER JOIN tblIssueStateTypes ON vw3.State = tblIssueStateTypes.State " +
    	"  LEFT JOIN ( " +
        "      SELECT tblProjectPlans.ProjectPlanId, tblProjectPlans.Name AS ProjectPlanName, tblMilestones.MilestoneId, tblMilestones.Name AS MilestoneName, tblTasks.TaskId FROM tblTasks " + 
    	"      INNER JOIN tblMilestoneIssues ON tblTasks.TaskId = ? AND tblTasks.IssueId = tblMilestoneIssues.IssueId " +  
    	"       INNER JOIN tblMilestones ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId " +
    	"      INNER JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId AND tblProjectPlans.Active = 1 " +
    	"  ) AS vw4 ON vw3.TaskId = vw4.TaskId ";
    

	/**
	 * Generate the XML Data document content
	 */
	public void generate(
		IDatabase oDatabase,
		java.sql.Connection cnnOpen,
		org.w3c.dom.Element elemRecord,
		ServletContext servletContext,
		HttpServletRequest req,
		HttpServletResponse res,
		boolean fSkipData)
		throws java.sql.SQLException, com.valdalor.application.ApplicationException {
		
		// The schema is written before the fSkipData check so that a schema-only request still
		// describes the columns.
		final org.w3c.dom.Element elemSchema = XMLAddData.addSchemaElement(elemRecord);
		
		// Only these sixteen columns get schema items; other query columns such as
		// ProjectPlanName, MilestoneName, TaskComplete and IsActive are not declared here.
		XMLAddData.addSchemaItem(elemSchema, "AssignedUserId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "CreatedBy", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "IssueId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "InProgress", 1);
		XMLAddData.addSchemaItem(elemSchema, "Summary", 255);
		XMLAddData.addSchemaItem(elemSchema, "TaskId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "TaskOrder", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "WorkPlanned", FieldDisplaySizes.SIZE_INTEGER);
		// WorkDone comes from tblCacheTaskValues through a LEFT JOIN, so it is null when the task
		// has no cache row; TaskFormatter then reports it as 0.
		XMLAddData.addSchemaItem(elemSchema, "WorkDone", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "WorkRemaining", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "IssueType", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "IssueSummary", 255);
		XMLAddData.addSchemaItem(elemSchema, "ComponentName", 128);
		// The severity and state names come from INNER JOINs on the issue's Severity and State, so
		// a task whose issue has no matching type row, or which has no issue at all (the issue
		// columns are then null), returns no row.
		XMLAddData.addSchemaItem(elemSchema, "IssueSeverityName", 64);
		XMLAddData.addSchemaItem(elemSchema, "IssueStateName", 32);
		XMLAddData.addSchemaItem(elemSchema, "Description", FieldDisplaySizes.SIZE_TEXT_STRING);

		// With fSkipData set, the record holds only the schema and no query runs.
		if (fSkipData)
			return;

		// The id may come back null; the check below handles that.
		final Integer iTaskId = XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(
			req,
			elemRecord);
			
		// Without a task id the record keeps just the schema, with neither a data row nor a
		// permission indicator.
		if (iTaskId == null) return;

		// The id is bound twice because SQL_GET_TASK has two placeholders: the first selects the
		// task in the innermost subquery, the second restricts the vw4 milestone subquery to the
		// same task. vw4 is LEFT JOINed, so a task whose issue is in no milestone of an active
		// project plan still returns, with null plan and milestone columns. An issue in several
		// such milestones yields one row per milestone. The view-tasks permission is looked up
		// once here and passed to the formatter.
		XMLAddData.addRecordFromProcedure(
			elemRecord,
			new TaskFormatter(oDatabase, cnnOpen, 
					Localization.getPreferredSupportedLocaleFromRequest(servletContext, req), 
					User.getLoggedOnUserId(req),
					User.hasPermission(oDatabase, cnnOpen, User.getLoggedOnUserId(req), Permission.PERMISSION_VIEW_TASKS.getPermissionId())),
			oDatabase,
			cnnOpen,
			new QueryProcedure(SQL_GET_TASK, 0),
			new Object[] { iTaskId, iTaskId });
	}
}
