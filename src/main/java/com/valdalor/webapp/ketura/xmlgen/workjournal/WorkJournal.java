/*
 * Streams a page of work journal entries as SAX records, filtered by user, task or issue, date
 * range, project plan, milestone, component and issue state. generateSAX always writes the column
 * schema first. Unless data output is skipped, it then resolves the date range, chooses which
 * columns to hide, reads the stored sort choice and runs the query through SortableQueryProcedure.
 * getSQLParameters builds the positional parameter array for SQL_WORK_ENTRY_LIST, so its order
 * must track the placeholders in that SQL. getRequiredPermissions picks the own-journal or
 * any-journal permission from the user id attribute.
 */
package com.valdalor.webapp.ketura.xmlgen.workjournal;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * XML generator method for work entry details.
 */
public class WorkJournal implements IXMLSAXRecordsetGenerator {

	/**
	 * Returned by getRequiredPermissions, and the any-journal array is also returned by
	 * WorkJournalForOwnActivity when its check throws.
	 */
	public static final PermissionBase[] PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL  = new PermissionBase[] {Permission.PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL};
	public static final PermissionBase[] PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL  = new PermissionBase[] {Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL};
	
	/**
	 * The only sort value passed to SortableQueryProcedure; the stored sort property may also hold
	 * its '-' prefixed form, as the assertion in generateSAX allows.
	 */
	private static final String[] PERMITTED_SORT_BY_VALUES = new String[] {
		"StartDateTime,EndDateTime"
	};
	private static final String COLNAME_TOTAL_COST = "WorkEntryDurationCost";
	
	/**
	 * Used when the user lacks the cost permission, so the cost column is dropped from each record
	 * while still listed in the schema.
	 */
	private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST = new String[] {COLNAME_TOTAL_COST};
	
	/**
	 * Placeholders bind in this order: user id 2, task id 2, date range 5, issue id 2, project
	 * plan 2, milestone 2, component 2, issue state 2, for 19 in all, matching both arrays built
	 * in getSQLParameters; each IFNOTNULL group takes its leading ? and then the ones inside it.
	 * Duration is widened to BIGINT before multiplying by HourlyCost, WorkJournalLocked is 1 when
	 * an entry ends before the user's lock date, and an entry matches the range when its start or
	 * its end falls within it.
	 */
	private static final String SQL_WORK_ENTRY_LIST =
		"SELECT " +
		"		vw3.WorkEntryId AS WorkEntryId, " +
		"		vw3.TaskId," +
		" 		vw3.StartDateTime, " +
		"		vw3.EndDateTime, " +
		"		vw3.Duration, " +
		"		vw3.UserId," +
		" 		vw3.UserName," +
		"		CAST(vw3.Timed AS INT) AS Timed, "+
		"		(vw3.HourlyCost  * CAST(vw3.Duration AS BIGINT)) AS " + COLNAME_TOTAL_COST + ", " +
		"		vw3.TaskSummary," +
		"        vw3.TaskComplete, " +
		"		tblIssues.IssueId AS IssueId," +
		" 		tblIssues.Summary AS IssueSummary, " +
		" 		tblIssues.ComponentId As ComponentId," +
		"        tblComponents.Name As ComponentName," +
		"        tblIssueStateTypes.IsActive,"+
		"		IF (vw3.EndDateTime < vw3.WorkJournalLockDate, 1, 0) AS WorkJournalLocked," +
		"      vw3.AssignedUserId" +
	"	FROM ( " +
	"		SELECT " +
	"			vw2.*, " +
	"			tblTasks.IssueId, " +
	"			tblTasks.Summary AS TaskSummary," +
	"          CAST(tblTasks.Complete AS INT) AS TaskComplete," +
	"          tblTasks.AssignedUserId" +
	"		FROM ( " +
	"			SELECT " +
	"				vw1.*, " +
	"				WorkEntryId AS WorkEntryId," +
	"              tblWorkEntries.Timed, " +
	"				TaskId,"+
	" 				StartDateTime,"+
	"				EndDateTime, " +
	"				Duration " +
	"			FROM ( " +
	"				SELECT " +
	"					tblUsers.UserId,"+
	"					tblUsers.UserName, " +
	"					tblUsers.HourlyCost,"+
	"					tblUsers.WorkJournalLockDate " +
	"				FROM " +
	"					tblUsers " +
	"				WHERE " +
	"					IFNOTNULL(?, ~tblUsers.UserId = ?~)) AS vw1 " +
	"				INNER JOIN tblWorkEntries ON IFNOTNULL(?, ~TaskId = ?~) AND vw1.UserId = tblWorkEntries.UserId " +
	" AND (IFNOTNULL(?, ~(tblWorkEntries.StartDateTime >= ? AND tblWorkEntries.StartDateTime <= ?)"+
	"				OR (tblWorkEntries.EndDateTime >= ? AND tblWorkEntries.EndDateTime <= ?)~)) " +
	"			) AS vw2 "+
	" 			LEFT JOIN tblTasks ON vw2.TaskId = tblTasks.TaskId " +
	"		) AS vw3 " +
	"		LEFT JOIN tblIssues ON vw3.IssueId  = tblIssues.IssueId "+
	"       LEFT JOIN tblIssueStateTypes ON tblIssueStateTypes.State=tblIssues.State" +
	"       LEFT JOIN tblComponents ON tblComponents.ComponentId=tblIssues.ComponentId " +
	"       LEFT JOIN tblMilestoneIssues ON  tblIssues.IssueId = tblMilestoneIssues.IssueId " +
	"       LEFT JOIN tblMilestones ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId " +
	"	WHERE " +
	"	   IFNOTNULL(?, ~vw3.IssueId = ?~) AND " +
	"       IFNOTNULL(?, ~tblMilestones.ProjectPlanId = ?~) AND " +
	"       IFNOTNULL(?, ~tblMilestones.MilestoneId = ?~) AND " +
	"       IFNOTNULL(?, ~tblComponents.ComponentId = ?~) AND " +
	"       IFNOTNULL(?, ~tblIssues.State = ?~)";

	/**
	 * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator#getRequiredPermissions(
	 * 		javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, com.valdalor.xml.KtDataItem)
	 */
	@Override
	public PermissionBase[] getRequiredPermissions(
		ServletContext context,
		HttpServletRequest request,
		KtDataItem dataItem
	) throws ApplicationException {
		// Viewing another user's journal, or every user's journal when no user id is given, needs
		// the any-journal permission. Viewing your own id needs only the own-journal permission.
		Integer possiblyNullUserId          = XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, dataItem);

		// Comparison is by int value, since the two Integer objects need not be the same instance.
		if ( possiblyNullUserId == null  ||  User.getLoggedOnUserId(request).intValue() != possiblyNullUserId.intValue() )
			return PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL;
		else
			return PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL;
	}

	/**
	 * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator#generateSAX(com.valdalor.application.db.IDatabase, java.sql.Connection, com.valdalor.xml.KtDataItem, org.xml.sax.ContentHandler, javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int, int, boolean)
	 */
	@Override
	public void generateSAX(
		IDatabase db,
		Connection conn,
		KtDataItem dataItem,
		ContentHandler xmlDataSet,
		ServletContext cx,
		HttpServletRequest request,
		HttpServletResponse response,
		int startRow,
		int countRows,
		boolean skipDataOutput
	) throws ApplicationException, SQLException, SAXException {

		// The schema goes out before the skipDataOutput check, so a caller skipping data still
		// gets all eleven column definitions; the cost column is listed even when its values are
		// hidden later.
		XMLSAXAddData.startSchemaElement(xmlDataSet);
		XMLSAXAddData.addSchemaItem(xmlDataSet, "UserId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xmlDataSet, "UserName", 32);
		XMLSAXAddData.addSchemaItem(xmlDataSet, "TaskId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xmlDataSet, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xmlDataSet, "StartDateTime", 23);
		XMLSAXAddData.addSchemaItem(xmlDataSet, "EndDateTime", 23);
		XMLSAXAddData.addSchemaItem(xmlDataSet, COLNAME_TOTAL_COST, FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xmlDataSet, "WorkEntryId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xmlDataSet, "IssueId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(xmlDataSet, "IssueSummary", 255);
		XMLSAXAddData.addSchemaItem(xmlDataSet, "Duration", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.endSchemaElement(xmlDataSet);

		if ( skipDataOutput )
			return;

		/*
		 * Date range from the request parameters or the user properties.
		 */
		final ValueVerifier.DateRange range = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(db, conn, request, cx);

		// Cost permission alone decides suppression; without it the WorkEntryDurationCost values
		// are dropped from each record.
		final String[] columnsNotToBeOutput;
		if ( XMLGeneratorUtils.doesUserHasPermissionToViewCost(db, conn, request) )
			columnsNotToBeOutput = KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE;
		else
			columnsNotToBeOutput = COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;

		// The procedure gets the SQL, request, data item and permitted sort list; the parameter
		// array from getSQLParameters is passed separately when records are added.
		SortableQueryProcedure procedure = new SortableQueryProcedure(
			SQL_WORK_ENTRY_LIST,
			request,
			dataItem,
			PERMITTED_SORT_BY_VALUES
		);
		// The property key includes the runtime class name, so a subclass such as
		// WorkJournalForOwnActivity stores its sort choice apart from this class.
		String sortBy	= User.getUserProperty(
			request,
			"ktSort" + this.getClass().getName(),
			null,
			RequestUtilities.getLocation(request)
		);
		// Only no stored value, the plain value or its '-' prefixed form are expected; with
		// assertions off, other strings pass through.
		assert ((sortBy == null) ||
			(sortBy.equals("StartDateTime,EndDateTime")) ||
			(sortBy.equals("-StartDateTime,EndDateTime"))
		);
		// The formatter's last argument is true when no sort is stored or the plain
		// StartDateTime,EndDateTime value is stored, and false for the '-' form; the range bounds
		// are passed as timestamps.
		XMLSAXAddData.addRecordsFromProcedure(
			xmlDataSet,
			new WorkJournalFormatter(
				db,
				conn,
				Localization.getPreferredSupportedLocaleFromRequest(cx, request),
				columnsNotToBeOutput,
				((sortBy == null) || (sortBy.equals("StartDateTime,EndDateTime")))
			),
			db,
			conn,
			procedure,
			WorkJournal.getSQLParameters(
				db,
				conn,
				dataItem,
				request,
				range.getApplicationFromAsTimestamp(),
				range.getApplicationToAsTimestamp()
			),
			startRow,
			countRows
		);
	}

	/**
	 * Builds the 19 positional values for SQL_WORK_ENTRY_LIST; each filter value appears twice,
	 * once for the leading slot of its IFNOTNULL group and once for its comparison. Task and issue
	 * ids come only from request parameters, while project plan, issue state, component and
	 * milestone may also come from user properties.
	 */
	protected static Object[] getSQLParameters(
		IDatabase db,
		Connection conn,
		KtDataItem dataItem,
		HttpServletRequest request,
		Timestamp fromDate,
		Timestamp toDate
	) throws SQLException, ApplicationException {
		// Both ids are parsed using the digit grouping separator read through Admin.
		Integer possiblyNullTaskId  = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsInteger(request, "TaskId", false, false, Admin.getDigitGroupingSeparator(db, conn));
		Integer possiblyNullIssueId = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsInteger(request, "IssueId", false, false, Admin.getDigitGroupingSeparator(db, conn));
		Integer possiblyNullProjectPlanId = com.valdalor.appserver.http.request.ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterProjectPlanId", false);
		Integer possiblyNullIssueStateTypeId = com.valdalor.appserver.http.request.ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterIssueStateTypeId", false);
		Integer possiblyNullComponentId = com.valdalor.appserver.http.request.ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterComponentId", false);
		// Read as a string of at most 64 characters, from which both a project plan id and a
		// milestone id are extracted below.
		final String milestoneId = com.valdalor.appserver.http.request.ValueVerifier.parseParameterOrUserPropertyValueAsString(request, "ktFilterMilestoneId", 64, false, false);
		Integer possiblyNullMilestoneId = null;

		// A milestone filter replaces any project plan id read above with the one extracted from
		// the milestone string.
		if( milestoneId != null ) {
			possiblyNullProjectPlanId = XMLGeneratorUtils.extractProjectPlanIdFromMilestoneOptions(milestoneId);
			possiblyNullMilestoneId = XMLGeneratorUtils.extractMilestoneIdFromMilestoneOptions(milestoneId);
		}

		Object[] retValue;

		// With neither a task nor an issue given, the list is filtered by user and date range.
		// Otherwise the date conditions get null and the task or issue filter applies instead,
		// still limited to the user id when one is given.
		if ( (possiblyNullTaskId == null) && (possiblyNullIssueId == null) ) {
			// Date group: fromDate fills the leading slot, then from and to for StartDateTime,
			// then from and to for EndDateTime.
			retValue = new Object[] {
				XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, dataItem),
				XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, dataItem),
				null,
				null,
				fromDate,
				fromDate,
				toDate,
				fromDate,
				toDate,
				null,
				null,
				possiblyNullProjectPlanId,
				possiblyNullProjectPlanId,
				possiblyNullMilestoneId,
				possiblyNullMilestoneId,
				possiblyNullComponentId,
				possiblyNullComponentId,
                possiblyNullIssueStateTypeId,
                possiblyNullIssueStateTypeId
			};
		} else {
			// Task and issue pairs are bound as given, so when only one of them is set the other
			// pair stays null.
			retValue = new Object[] {
				XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, dataItem),
				XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, dataItem),
				possiblyNullTaskId,
				possiblyNullTaskId,
				null,
				null,
				null,
				null,
				null,
				possiblyNullIssueId,
				possiblyNullIssueId,
				possiblyNullProjectPlanId,
				possiblyNullProjectPlanId,
				possiblyNullMilestoneId,
				possiblyNullMilestoneId,
				possiblyNullComponentId,
				possiblyNullComponentId,
                possiblyNullIssueStateTypeId,
                possiblyNullIssueStateTypeId
			};
		}
		return retValue;
	}
}
