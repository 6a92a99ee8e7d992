/*
 * Streams, through a SAX content handler, the issues assigned to one milestone, together with
 * their type, component, severity, state, cached work totals and task flags, ordered by milestone
 * priority and then issue id. generateSAX writes the schema and returns early when only the schema
 * is wanted. Otherwise it reads the state option and the milestone id, and builds the positional
 * query parameters with prepareParameterArray. It then checks that the milestone exists, obtains a
 * scheduler, and passes the query, parameters and an IssueFormatter to addRecordsFromProcedure
 * with the paging bounds. The order of values in the parameter array must match the order of the ?
 * placeholders in SQL_ISSUE_LIST.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.component.IssueListForComponent;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueFormatter;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class IssueList implements IXMLSAXRecordsetGenerator
{
	/*
	 * A summary of issues assigned to a milestone.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions =
		new PermissionBase[] {
			Permission.PERMISSION_VIEW_MILESTONES,
			Permission.PERMISSION_VIEW_ISSUES
		};

	/**
	 * Placeholders in order are: the milestone id; two for the user id in the tasks subquery;
	 * pairs for severity, type, component, state and active flag; and one for the remaining-tasks
	 * condition, fourteen in all. Each IFNOTNULL pair takes the same filter value twice, with null
	 * meaning no filter. Issues with no tasks get a null count from the left join, so the IF
	 * yields 0 for IssueHasTasks. Issues of type -1 are excluded by the join on issue types.
	 */
	private static final String SQL_ISSUE_LIST = "SELECT"
											+ "\t\ttblIssues.IssueId,"
											+ "\t\ttblIssues.Summary,"
											+ "\t\ttblIssues.State,"
											+ "\t\ttblIssues.Severity,"
											+ "\t\ttblIssues.IssueType,"
											+ "\t\ttblIssues.ComponentId,"
											+ "\t\ttblIssues.MustStartByDate,"
											+ "\t\ttblIssues.MustEndByDate,"
											+ "\t\ttblComponents.Name AS ComponentName,"
											+ "\t\ttblIssueStateTypes.IsActive,"
											+ "\t\ttblIssueTypes.Name AS IssueTypeName,"
											+ "\t\ttblIssueStateTypes.Name AS StateName,"
											+ "\t\ttblIssueSeverityTypes.Name AS SeverityName,"
											+ "\t\ttblCacheIssueValues.WorkDone AS IssueWorkDone,"
											+ "\t\ttblCacheIssueValues.WorkPlanned AS IssueWorkPlanned,"
											+ "\t\ttblCacheIssueValues.WorkRemaining AS IssueWorkRemaining,"
											+ "\t\ttblMilestoneIssues.Priority,"
											+ "\t\ttblCacheIssueValues.IssueHasTasksWithNoWorkPlanned,"
											+ "\t\ttblCacheIssueValues.IssueHasUnassignedTasks,"
											+ "\t\tCAST(IF(qryIssueTaskCount.IssueTaskCount > 0, 1, 0) AS INT) AS IssueHasTasks"
											+ "\tFROM tblMilestoneIssues"
											+ "\tINNER JOIN tblIssues ON"
											+ "\t\ttblMilestoneIssues.MilestoneId = ?"
											+ "\t\tAND tblIssues.IssueId = tblMilestoneIssues.IssueId"
											+ "\tINNER JOIN tblIssueTypes ON"
											+ "\t\ttblIssues.IssueType <> -1"
											+ "\t\t AND tblIssues.IssueType = tblIssueTypes.IssueType"
											+ "\tINNER JOIN tblComponents"
											+ "\t\tON tblIssues.ComponentId = tblComponents.ComponentId"
											+ "\tINNER JOIN tblIssueSeverityTypes"
											+ "\t\tON tblIssues.Severity = tblIssueSeverityTypes.Severity"
											+ "\tINNER JOIN tblIssueStateTypes"
											+ "\t\tON tblIssues.State = tblIssueStateTypes.State"
											+ "\tLEFT JOIN tblCacheIssueValues"
											+ "\t\tON tblIssues.IssueId = tblCacheIssueValues.IssueId "
											+ "LEFT JOIN "
											+ "    (SELECT DISTINCT IssueId, 1 AS HasCompleteTasks FROM tblTasks WHERE IFNOTNULL(?, ~AssignedUserId = ?~) AND Complete = 0 "
											// Both ? take the user id filter value
											+ "     ) AS qryIssuesWithTasksRemainingForUser ON tblIssues.IssueId = qryIssuesWithTasksRemainingForUser.IssueId "
											+ "LEFT JOIN "
											+ "    ("
											+ "         SELECT"
											+ "             IssueId,"
											+ "             COUNT(TaskId) AS IssueTaskCount"
											+ "         FROM tblTasks"
											+ "         GROUP BY IssueId"
											+ "     ) AS qryIssueTaskCount ON tblIssues.IssueId = qryIssueTaskCount.IssueId "
											+ "WHERE\t\tIFNOTNULL(?, ~tblIssues.Severity = ?~)"
											+ "\t\tAND IFNOTNULL(?, ~tblIssues.IssueType = ?~)"
											+ "\t\tAND IFNOTNULL(?, ~tblIssues.ComponentId = ?~)"
											+ "\t\tAND IFNOTNULL(?, ~tblIssues.State  = ?~)"
											+ "\t\tAND IFNOTNULL(?, ~tblIssueStateTypes.IsActive = ?~)"
											+ "\t\tAND IFNOTNULL(?, ~qryIssuesWithTasksRemainingForUser.HasCompleteTasks = 1~)"
											+ "\tORDER BY tblMilestoneIssues.Priority ASC, tblIssues.IssueId ASC ";

	/**
	 * With an empty prefix, the request filter names become "ktFilterUserId", "ktFilterSeverity",
	 * "ktFilterType", "ktFilterComponentId" and "ktFilterState".
	 */
	private static final String ISSUE_FILTER_PREFIX = "";
	/**
	 * These null constants are the fixed filter values handed to prepareParameterArray for
	 * severity, state, type, component and user.
	 */
	private static final String ISSUE_SEVERITY = null;
	private static final String ISSUE_STATE = null;
	private static final String ISSUE_TYPE = null;
	private static final String ISSUE_COMPONENT = null;
	private static final String ISSUE_WITH_TASKS_REMAINING_FOR_USER_ID = null; // If set, then the issue must meet this property in order to be shown

	public PermissionBase[] getRequiredPermissions(ServletContext sc, HttpServletRequest request, KtDataItem xmlRequest)
	{
		return m_aiRequiredPermissions;
	}


	public void generateSAX(IDatabase db, Connection cnDB, KtDataItem xmlRequest, ContentHandler ch,
			ServletContext sc, HttpServletRequest request, HttpServletResponse response, int ctCurrentRecord,
			int ctMaxRecords, boolean bSchemaOnly) throws ApplicationException, SQLException, SAXException
	{
		// The schema is written before the schema-only check so that metadata requests also
		// receive it.
		XMLSAXAddData.startSchemaElement(ch);
		XMLSAXAddData.addSchemaItem(ch, "IssueId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(ch, "Severity", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(ch, "Summary", 255);
		XMLSAXAddData.addSchemaItem(ch, "State", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(ch, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(ch, "ComponentName", 128);
		XMLSAXAddData.addSchemaItem(ch, "IssueType", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(ch, "IssueTypeName", 64);
		XMLSAXAddData.addSchemaItem(ch, "StateName", 32);
		XMLSAXAddData.addSchemaItem(ch, "SeverityName", 64);
		XMLSAXAddData.addSchemaItem(ch, "IsActive", 1);
		XMLSAXAddData.addSchemaItem(ch, "IssueWorkPlanned", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(ch, "IssueWorkDone", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(ch, "IssueWorkRemaining", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(ch, "MustStartByDate", 19);
		XMLSAXAddData.addSchemaItem(ch, "MustEndByDate", 19);
		XMLSAXAddData.addSchemaItem(ch, "Priority", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(ch, "IssueHasTasksWithNoWorkPlanned", 1);
		XMLSAXAddData.addSchemaItem(ch, "IssueHasUnassignedTasks", 1);
		XMLSAXAddData.addSchemaItem(ch, "IssueHasTasks", 1);
		XMLSAXAddData.endSchemaElement(ch);

		if (bSchemaOnly)
			return;

		// The submitted state option is turned into an active/inactive Boolean by
		// getIssueActiveStateFromSubmittedOptionValue before it reaches the parameter builder.
		Integer state = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterState", false);

		// Get the passed Object Id, used as the milestone filter parameter value
		Integer milestoneId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, xmlRequest);

		// Get the filter parameters ready
		Object[] params = prepareParameterArray(db, cnDB, ch, request, ISSUE_FILTER_PREFIX,
				XMLGeneratorUtils.getIssueActiveStateFromSubmittedOptionValue(state),
				ISSUE_SEVERITY, ISSUE_STATE,	ISSUE_TYPE, ISSUE_COMPONENT,
				milestoneId,
				ISSUE_WITH_TASKS_REMAINING_FOR_USER_ID);

		// Validate the passed Object Id
		if (!com.valdalor.webapp.ketura.api.Milestone.milestoneExists(db, cnDB, milestoneId))
			throw new ApplicationException(-201, "The queried item did not exist in the database.");

		// Get the scheduler to use for calculations or display
		Scheduler scheduler = XMLGeneratorUtils.ensureSchedulerForAMilestoneExistsInRequest(db, cnDB, request, milestoneId);

		/*
		 * Now add the data.
		 */
		XMLSAXAddData.addRecordsFromProcedure(ch,
				new IssueFormatter(db, cnDB, Localization.getPreferredSupportedLocaleFromRequest(sc, request), scheduler),
				db, cnDB, new QueryProcedure(SQL_ISSUE_LIST, 0),  params,
				ctCurrentRecord, ctMaxRecords);
	}

	/**
	 * Appends values in exactly the order of the placeholders in SQL_ISSUE_LIST. The counts are 1
	 * for the milestone, 2 each for user, severity, type, component, state and active, and 1 for
	 * the remaining-tasks condition, giving fourteen entries. Changing any count or order shifts
	 * every later parameter onto the wrong placeholder.
	 */
	protected static Object[] prepareParameterArray(IDatabase db, Connection cnDB, ContentHandler ch,
			HttpServletRequest	request, String	strPrefix, Boolean isActive,
			String severity, String state, String issueType, String component, Integer milestoneId,
			String userIdWithTasksToMeetIssueCondition)
	throws ApplicationException, SQLException, SAXException
	{
		ArrayList alShouldQueryIssue = new ArrayList();

		// Filter values are set to "null" here because they are optional. If they are omitted in the request, then they should be set to null so that
		// the SQL conditionals can work (eg: "IFNOTNULL(?, ~tblIssues.Severity = ?~)")

		// Add the parameter object ID
		assert milestoneId != null;
		// The milestone id fills the first placeholder, the one in the join on tblMilestoneIssues.
		alShouldQueryIssue.add(milestoneId);

		// UserId filter
		IssueListForComponent.setFilterValue(db, cnDB, ch, request,	Utils.getInteger(userIdWithTasksToMeetIssueCondition), "ktFilter" + strPrefix	+	"UserId",		2, alShouldQueryIssue);

		// Severity filter
		IssueListForComponent.setFilterValue(db, cnDB, ch, request,	Utils.getInteger(severity), "ktFilter" + strPrefix +	"Severity", 2, alShouldQueryIssue);

		// Type filter
		IssueListForComponent.setFilterValue(db, cnDB, ch, request,	Utils.getInteger(issueType), "ktFilter" + strPrefix + "Type", 2,	alShouldQueryIssue);

		// Component filter
		IssueListForComponent.setFilterValue(db, cnDB, ch, request,	Utils.getInteger(component), "ktFilter" + strPrefix + "ComponentId", 2, alShouldQueryIssue);

		// With no active-state filter, the state pair comes from the request. Otherwise the
		// explicit state filter is dropped, and a filtered meta item is written to the handler.
		if (isActive == null) {
			// State filter
			IssueListForComponent.setFilterValue(db, cnDB, ch, request,	Utils.getInteger(state), "ktFilter" + strPrefix + "State",	2, alShouldQueryIssue);
		}
		else {
			// State filter is replaced by the active state filter. Nulls are added to maintain number of fields expected in query
			alShouldQueryIssue.add(null);
			// The two nulls keep the state pair occupied so that the following values still line
			// up with their placeholders.
			alShouldQueryIssue.add(null);
			// Add meta information about this filter
			XMLSAXAddData.addFilteredMetaItem(ch, true);
		}

		// Active state filter
		alShouldQueryIssue.add(isActive);
		// The active flag fills both placeholders of the IsActive pair; when isActive is null,
		// that condition filters nothing.
		alShouldQueryIssue.add(isActive);

		// Has tasks remaining of assigned user filter
		IssueListForComponent.setFilterValue(db, cnDB, ch, request,	Utils.getInteger(userIdWithTasksToMeetIssueCondition), "ktFilter" + strPrefix + "UserId",		1, alShouldQueryIssue);

		// Returns the fourteen positional values as an Object array for the query procedure.
		return alShouldQueryIssue.toArray();
	}

}
