package com.valdalor.webapp.ketura.xmlgen.workjournal;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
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
 * This is an XML generator that outputs the total amount of time contributed by a user to the work journal.
 */
public class WorkJournalTotal implements IXMLSAXRecordGenerator
{

    //
    // >>>>>>>>>>>>>>>>>>>>>>>>   Constants   <<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    // 

	/**
	 * The list of permissions a user must have to view their own work journal
	 */
	public static final PermissionBase[] PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL   = { Permission.PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL };

	/**
	 * The list of permissions a user must have to view anyone's work journal
	 */
	public static final PermissionBase[] PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL   = { Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL };

    // Table column names
	private static final String COLNAME_TOTAL_COST                              = "TotalCost"; 
	/**
	 * Handed to the formatter as the columns to exclude when the user may not view cost.
	 * WorkJournalTotalFormatter checks TotalCost against it.
	 */
	private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST                        
	                                                                            = new String[] { COLNAME_TOTAL_COST };
	
	
	//
	// >>>>>>>>>>>>>>>>>   SQL Callable Statements   <<<<<<<<<<<<<<<<<<<<<<<<<<<<
	//

	private static final String SQL_WORK_ENTRY_LIST_TOTAL = 
		"\tSELECT SUM(vw3.Duration) AS TotalWorkDone, (SUM(CAST(vw3.Duration AS BIGINT) * vw3.HourlyCost)) AS TotalCost " + 
		"FROM ( " +
		"\t\tSELECT " +
        "\t\t\tvw2.*, " +
        "\t\t\ttblTasks.IssueId, " +
   		"\t\t\ttblTasks.Summary AS TaskSummary " +
   		"\t\tFROM ( " +
		"\t\t\tSELECT " +
		"\t\t\t\tvw1.*, " +
		"\t\t\t\tWorkEntryId AS WorkEntryId, " +
		"\t\t\t\tTaskId,\t " +
		"\t\t\t\tStartDateTime,\t " +
		"\t\t\t\tEndDateTime, " +
		"\t\t\t\tDuration " +
		"\t\t\tFROM ( " +
		"\t\t\t\tSELECT " +
		"\t\t\t\t\ttblUsers.UserId,\tHourlyCost, " +
		"\t\t\t\t\ttblUsers.UserName " +
		"\t\t\tFROM " +
		"\t\t\t\ttblUsers " +
        "\t\t\tWHERE " +
		"\t\t\t\tIFNOTNULL(?, ~tblUsers.UserId = ?~)) AS vw1 " +
        "                INNER JOIN tblWorkEntries ON IFNOTNULL(?, ~TaskId = ?~) AND vw1.UserId = tblWorkEntries.UserId " +
        "                  AND (IFNOTNULL(?, ~(tblWorkEntries.StartDateTime >= ? AND tblWorkEntries.StartDateTime <= ?) " +
		"                OR (tblWorkEntries.EndDateTime >= ? AND tblWorkEntries.EndDateTime <= ?)~)) " +
		"\t\t\t) AS vw2" +
		"\t\t " + 
		"\t\t\tLEFT JOIN tblTasks ON vw2.TaskId = tblTasks.TaskId " + 
		"\t\t) AS vw3 " +
		"      LEFT JOIN tblIssues ON vw3.IssueId  = tblIssues.IssueId " +  
		"      LEFT JOIN tblComponents ON tblComponents.ComponentId=tblIssues.ComponentId " + 
		"      LEFT JOIN tblMilestoneIssues ON  tblIssues.IssueId = tblMilestoneIssues.IssueId " +
		"      LEFT JOIN tblMilestones ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId " + 
		" WHERE " +
		"       IFNOTNULL(?, ~vw3.IssueId = ?~) AND " +
		"       IFNOTNULL(?, ~tblMilestones.ProjectPlanId = ?~) AND " +
		"       IFNOTNULL(?, ~tblMilestones.MilestoneId = ?~) AND " + 
		"       IFNOTNULL(?, ~tblComponents.ComponentId = ?~) AND " + 
		"       IFNOTNULL(?, ~tblIssues.State = ?~)";	

    // 
    // >>>>>>>>>>>>>>>>>   Implementation of IXMLSAXRecordGenerator interface <<<<<<<<<<<<<
    //
    
    /**
     * Return the permissions required by the logged on user.
     * 
     * @throws ApplicationException
     */
    public PermissionBase[] getRequiredPermissions(ServletContext context,
                                                   HttpServletRequest request,
                                                   KtDataItem itemDataItem)
        throws ApplicationException
    {
		// The id read from the data item is compared with the logged on user's id. A null means no
		// id was given, so every user's entries count and the any-journal permission applies.
		Integer intProjectPlanIdOfIssueToModify = XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, itemDataItem);
    	
        if ((intProjectPlanIdOfIssueToModify != null) &&
            (User.getLoggedOnUserId(request).intValue() == intProjectPlanIdOfIssueToModify.intValue()))
        {
            // It is the logged on user's own id.
        	return PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL; 
        }
        else
        {
            // This is a request from the logged on user to see another user's
            // work journal, or every user's.
        	return PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL;
        }
    }


    /**
     * Generate the XML for the purpose of outputting the total time contributed
     * by the current user to the work journal.
     * 
     * @param database
     * @param connection
     * @param itemDataItem
     * @param handler  the content handler to add the XML to
     * @param context
     * @param request
     * @param response
     * @throws SQLException
     * @throws ApplicationException
     * @throws SAXException
     */
    public void generateSAX(IDatabase database, Connection connection,
            KtDataItem itemDataItem, ContentHandler handler,
            ServletContext context, HttpServletRequest request,
            HttpServletResponse response, boolean schemaOnly)
        throws SQLException, ApplicationException, SAXException
    {
        // Output a schema element.
        XMLSAXAddData.startSchemaElement(handler);
        // The schema is written before the schemaOnly check, so both kinds of request receive it.
        XMLSAXAddData.addSchemaItem(handler, "TotalWorkDone", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.endSchemaElement(handler);

        // Returning here skips the date range parsing and the query.
        if (schemaOnly)
        {
            return;
        }


    	// The check to see whether the user can view their own or anyone else's 
        // work journal is handled by getRequiredPermissions.
        
        // Parse request parameters for date range from user properties or controls.
        ValueVerifier.DateRange cDateRange = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(
        	database, connection, request, context);

		// Check to see if the user can view cost value columns for work journal. If not, include those that are to be
        // excluded from output in the array to pass to the formatter.
		String[] asColumnsToExcludeFromOutput = XMLGeneratorUtils.doesUserHasPermissionToViewCost(database, connection, request) 
			? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE 
  		    : COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;
    	
        // The values from WorkJournal.getSQLParameters must match the 19 placeholders of
        // SQL_WORK_ENTRY_LIST_TOTAL in order. There are two each for user and task, then five for
        // the date range (one before the ranges, then from, to, from, to), then two each for
        // issue, project plan, milestone, component and state. An entry counts if its start or its
        // end lies within the range, inclusive at both ends. Duration is cast to BIGINT before it
        // is multiplied by HourlyCost, so the product is computed in 64 bits. For example, a
        // duration of 2,000,000 times an hourly cost of 5,000 is 10,000,000,000, beyond the 32-bit
        // limit. SUM over no matching rows gives NULL for both totals.
        XMLSAXAddData.addRecordFromProcedure(handler, 
            new WorkJournalTotalFormatter( 
                database, connection, 
                Localization.getPreferredSupportedLocaleFromRequest(context, request), asColumnsToExcludeFromOutput ), 
            database, connection, new QueryProcedure(SQL_WORK_ENTRY_LIST_TOTAL, 0), 
            WorkJournal.getSQLParameters(database, connection, itemDataItem, request, 
            			cDateRange.getApplicationFromAsTimestamp(), cDateRange.getApplicationToAsTimestamp()) );
        
    }

	
	
}
