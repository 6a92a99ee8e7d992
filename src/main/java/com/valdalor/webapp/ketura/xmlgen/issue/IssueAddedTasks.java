/*
 * Lists the tasks whose ids arrive in the AddedTaskIds request parameter, one record per task with
 * its assignee's name fields. generateSAX writes the schema and stops there for schema-only
 * requests. When no ids are given it writes no records. Otherwise it puts the ids into the SQL
 * template and streams the rows through IssueAddedTasksFormatter, which turns the planned work
 * into three items.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class IssueAddedTasks implements IXMLSAXRecordsetGenerator {

	/**
	 * Both issue viewing and task viewing are required.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {
			Permission.PERMISSION_VIEW_ISSUES, Permission.PERMISSION_VIEW_TASKS };

	/**
	 * The %LIST_OF_TASK_IDS% token is replaced by a comma-separated id list before the query runs.
	 * The LEFT JOINs keep unassigned tasks, with null user and contact columns. Rows come back in
	 * TaskOrder order.
	 */
	public static final String SQL_TASK_LIST_FRAGMENT_START = "SELECT "
			+ "tblTasks.TaskId, "
			+ "tblTasks.AssignedUserId, "
			+ "tblTasks.Summary AS TaskSummary, " + "tblTasks.WorkPlanned, "
			+ "tblUsers.UserName,"
			+ "tblContacts.FirstName, "
			+ "tblContacts.LastName "
			+ "FROM tblTasks "
			+ "LEFT JOIN tblUsers ON "
			+ "tblTasks.AssignedUserId  = tblUsers.UserId " + "LEFT JOIN tblContacts ON "
			+ "tblUsers.ContactId = tblContacts.ContactId " + "WHERE "
			+ "tblTasks.TaskId IN (%LIST_OF_TASK_IDS%) ORDER BY TaskOrder ASC";

	@Override
	public PermissionBase[] getRequiredPermissions(final ServletContext context,
			final HttpServletRequest request, final KtDataItem object) {
		return m_aiRequiredPermissions;
	}

	@Override
	public void generateSAX(final IDatabase database, final Connection con, final KtDataItem object,
			final ContentHandler sax, final ServletContext context, final HttpServletRequest request,
			final HttpServletResponse response, final int startRecord, final int numberOfRecords,
			final boolean schemaOnly) throws ApplicationException, SQLException, SAXException {
		// WorkPlannedSeconds and WorkPlannedUnits are not query columns. The formatter derives
		// them from WorkPlanned.
		XMLSAXAddData.startSchemaElement(sax);
		XMLSAXAddData.addSchemaItem(sax, "TaskId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(sax, "AssignedUserId",
				FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(sax, "TaskSummary",
				255);
		XMLSAXAddData.addSchemaItem(sax, "WorkPlanned", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(sax, "WorkPlannedSeconds", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(sax, "WorkPlannedUnits", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.endSchemaElement(sax);
		if (schemaOnly) {
			return;
		}

		// Ids in the request carry a 'T' prefix.
		final Set taskIdSet = ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(
				request, "AddedTaskIds", false, false,
				'T');
		// A missing or empty set ends the call after the schema, which also keeps an empty IN ()
		// list out of the SQL.
		if (taskIdSet == null || taskIdSet.size() == 0) {
			return;
		}

		// The ids are written into the SQL text itself, so the procedure below gets no bind
		// parameters.
		final String sql = SQL_TASK_LIST_FRAGMENT_START.replaceFirst("%LIST_OF_TASK_IDS%",
				Utils.convertArrayToCommaSeperatedList(taskIdSet.toArray()));
		final IssueAddedTasksFormatter formatter = new IssueAddedTasksFormatter(database, con,
				Localization.getPreferredSupportedLocaleFromRequest(context, request));

		final QueryProcedure sqlProcedure = new QueryProcedure(sql, 0);

		// The parameter array is null because the statement has no placeholders left.
		XMLSAXAddData.addRecordsFromProcedure(sax, formatter, database, con, sqlProcedure, null,
				startRecord, XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST);
	}
}
