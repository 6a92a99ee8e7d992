package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Builds the work journal of one issue: work entries on the issue's tasks that start inside the
 * chosen date range, summed per user and task.
 */
public class IssueWorkJournal implements IXMLSAXRecordsetGenerator
{

	public static final PermissionBase[] PERMISSION_VIEW_ANY_WORK_JOURNAL = {Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL};

	// Only accept columns defined in this array as sort-by values.
	private static final String[] PERMITTED_SORT_BY_VALUES = { "StartDateTime" };
	/**
	 * Package-private so the formatter can emit this column. The query does not select it; the
	 * formatter computes it from hourly cost and work done.
	 */
	static final String COLNAME_USER_WORK_DONE_COST = "UserWorkEntryCost";
	
	// The list of columns that will not be output to the client if the current user is a
	// user that does not have permission to view the hourly cost of any user.
	private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST =
		{"UserHourlyCost",COLNAME_USER_WORK_DONE_COST};	


	/**
	 * The three placeholders are, in order, the issue id, the range start and the range end, with
	 * both bounds inclusive. The parameter array in generateSAX must keep that order.
	 * StartDateTime and EndDateTime are grouping keys, so entries are summed only when they share
	 * both times as well as user and task.
	 */
	public static final String SQL_ISSUE_WORK_ENTRY_LIST =
		"SELECT  tblUsers.UserId,EndDateTime,qryWorkEntries.TaskId, tblTasks.Summary,StartDateTime, " +
		// User name and contact name are passed to the client as separate columns.
		"tblUsers.UserName, tblContacts.FirstName, tblContacts.LastName, " +
		// User hourly cost.  Returned so that the formatter can calculate and format the cost.
		"tblUsers.HourlyCost  AS UserHourlyCost,   " +
		// Summed duration of work entries
		"SUM(qryWorkEntries.Duration) AS  UserWorkDone   " +
		"FROM   (      \t\tSELECT *      \t\tFROM tblIssues      \t\tWHERE tblIssues.IssueId = ?   \t) AS qryIssues      " +
		"\tINNER JOIN tblTasks      \t\tON qryIssues.IssueId = tblTasks.IssueId      " +
		"\tINNER JOIN       \t(       \t\tSELECT *      \t\tFROM tblWorkEntries WHERE tblWorkEntries.StartDateTime >= ? AND tblWorkEntries.StartDateTime <=?      \t) AS qryWorkEntries     " +
		"\t\tON (tblTasks.TaskId = qryWorkEntries.TaskId)   " +
		"\tINNER JOIN tblUsers      \t\tON (tblUsers.UserId = qryWorkEntries.UserId)       " +
		"INNER JOIN tblContacts ON tblUsers.ContactId = tblContacts.ContactId    " +
		// Group records by user, task and date range.
		"\tGROUP BY qryWorkEntries.UserId,qryWorkEntries.TaskId,tblTasks.Summary,StartDateTime, EndDateTime,tblUsers.UserId, tblUsers.UserName, tblUsers.HourlyCost, tblContacts.FirstName, tblContacts.LastName";


	/**
	 * Generates the SAX schema and, unless only the schema is requested, the work journal records of the issue.
	 */
	public void generateSAX(IDatabase p_oDb, Connection p_oConn, KtDataItem p_oItem, ContentHandler p_contentHandler, ServletContext oServletContext, HttpServletRequest p_oRequest, HttpServletResponse p_oResponse, int p_iStartRecord, int p_iStopRecord, boolean p_bGenerateSchema) throws ApplicationException, SQLException, SAXException
	{
		// create base elements
		XMLSAXAddData.startSchemaElement(p_contentHandler);
		
		XMLSAXAddData.addSchemaItem(p_contentHandler, "UserId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(p_contentHandler, "UserName", 32);
		XMLSAXAddData.addSchemaItem(p_contentHandler, "StartDateTime", 23);
		XMLSAXAddData.addSchemaItem(p_contentHandler, "EndDateTime", 23);
		XMLSAXAddData.addSchemaItem(p_contentHandler, "UserWorkDone", FieldDisplaySizes.SIZE_INTEGER);
		
		// End indicates element list has ended.
		XMLSAXAddData.endSchemaElement(p_contentHandler);
		
		// If the schema is only to be generated then return now...
		if (p_bGenerateSchema == true)
			return;
			
		// Establish columns to ignore - those containing cost information - if the current user does not have
		// permission to view the hourly cost of any user.
		String[] asColumnsToIgnore = XMLGeneratorUtils.doesUserHasPermissionToViewCost(p_oDb,p_oConn, p_oRequest) ? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE : COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;
		
		// The range must be resolved before the query runs, since its from and to timestamps fill
		// the second and third placeholders.
		ValueVerifier.DateRange dwApplicationDateRangeFrom = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(p_oDb, p_oConn, p_oRequest, oServletContext);
		
		// Create the Journal's Formatter class to format the data from the executed procedure into XML.
		XMLSAXAddData.addRecordsFromProcedure(p_contentHandler, new IssueWorkJournalFormatter(p_oDb, p_oConn, Localization.getPreferredSupportedLocaleFromRequest(oServletContext, p_oRequest), asColumnsToIgnore), 
		p_oDb, p_oConn, new SortableQueryProcedure(SQL_ISSUE_WORK_ENTRY_LIST, p_oRequest, p_oItem, PERMITTED_SORT_BY_VALUES), new Object[] {XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(p_oRequest, p_oItem), dwApplicationDateRangeFrom.getApplicationFromAsTimestamp(),dwApplicationDateRangeFrom.getApplicationToAsTimestamp()}, p_iStartRecord, p_iStopRecord);
	}
	
	/**
	 * Returns the permission required to view the issue work journal.
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext oServletContext, HttpServletRequest p_oRequest, KtDataItem p_oItem)
	{
		// Fixed permission: the same array is returned whatever the request or item.
		return PERMISSION_VIEW_ANY_WORK_JOURNAL;
	}
	
}
