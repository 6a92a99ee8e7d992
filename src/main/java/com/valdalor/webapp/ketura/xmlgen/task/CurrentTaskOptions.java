package com.valdalor.webapp.ketura.xmlgen.task;

import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 *	Generates the incomplete tasks assigned to a user within current milestones of active project plans.
 *
 */
public class CurrentTaskOptions implements IXMLSAXRecordsetGenerator {

	/**
	 * Lists the user's incomplete tasks whose issue is in an active state and in a current
	 * milestone of an active project plan. Sorting by IssueId then TaskId keeps each issue's tasks
	 * together.
	 */
	private static final String SQL_TASK_LIST = "" +
		"   SELECT" +
		"\t\tTaskId," +
		"\t\ttblTasks.IssueId," +
		"\t\ttblTasks.Summary AS TaskSummary,  " +
		"\t\ttblIssues.Summary AS IssueSummary" +
		"\tFROM tblTasks " +
		"\tINNER JOIN tblIssues ON tblTasks.IssueId = tblIssues.IssueId  " +
		"\tINNER JOIN tblIssueStateTypes ON tblIssueStateTypes.State = tblIssues.State " +
		"\t\tAND tblIssueStateTypes.IsActive = 1 " +
		"\tINNER JOIN tblMilestoneIssues ON tblTasks.IssueId = tblMilestoneIssues.IssueId " +
		"\tINNER JOIN tblMilestones ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId AND tblMilestones.IsCurrent = 1" +
		"\tINNER JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId AND tblProjectPlans.Active = 1 " +
		"\tWHERE tblTasks.AssignedUserId = ? AND tblTasks.Complete = 0" +
		"   ORDER BY " +
		"\t\ttblTasks.IssueId," +
		"tblTasks.TaskId";

	public void generateSAX(IDatabase oDatabase, java.sql.Connection cnnOpen,
		KtDataItem recordSpec, ContentHandler handler, ServletContext servletContext, 
		javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res,
		int iStartRecord, int iMaxRecordCount, boolean fSkipData) 
		throws com.valdalor.application.ApplicationException, java.sql.SQLException, SAXException {

		// When data is skipped, nothing at all is emitted, not even an empty record set.
		if (fSkipData) return;
		
		// The user id comes from the request attribute named by the record spec, so the query is
		// always scoped to one user.
		final Integer iLoggedOnUserId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(req, recordSpec);
		
		// The single placeholder in the query is bound to the user id, and output starts at
		// iStartRecord.
		XMLSAXAddData.addRecordsFromProcedure(
			handler, 
				  new CurrentTaskOptionsFormatter(oDatabase, cnnOpen,
						  Localization.getPreferredSupportedLocaleFromRequest(servletContext, req)),
				  oDatabase, cnnOpen, new QueryProcedure(SQL_TASK_LIST, 0),
				  new Object[] { iLoggedOnUserId }, iStartRecord, XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST);
	}


	/**
	* Returns the Permissions necessary to execute this Servlet
	* Returns IXMLGenerator.NO_PERMISSION_REQUIRED for the logged on user's own tasks, which anyone can ask for;
	* another user's tasks need the permission to view any tasks.
	*/
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest req, KtDataItem oSpec) throws com.valdalor.application.ApplicationException {
		// The query returns the tasks assigned to the requested user id, so only a request for
		// another user's tasks is checked.
		return User.getLoggedOnUserId(req).equals(XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(req, oSpec)) ?
			NO_PERMISSION_REQUIRED :
			PERMISSIONS_TO_VIEW_ANY_TASKS;
	}

	/**
	 * Returned as it is by getRequiredPermissions, so callers must not modify it.
	 */
	private static final PermissionBase[] PERMISSIONS_TO_VIEW_ANY_TASKS =
		new PermissionBase[] { Permission.PERMISSION_VIEW_TASKS };
}
