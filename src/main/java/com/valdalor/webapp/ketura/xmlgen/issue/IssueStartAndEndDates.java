package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * IXMLRecordGenerator used to retrieve start and end dates for an Issue.
 * 
 * 
 */
public class IssueStartAndEndDates implements IXMLRecordGenerator
{
    /** {@inheritDoc} */
    public void generate(IDatabase database, Connection connection, Element elementParent, ServletContext context,
                         HttpServletRequest request, HttpServletResponse response,
                         boolean schemaOnly)
            throws SQLException, ApplicationException
    {
        // A schema-only request writes nothing, not even the two allocation flags at the end.
        if (schemaOnly)
            return;

        Integer issueId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, elementParent);
        
        // A null scheduler is tolerated below, where it gives null dates, no "false" flags and no
        // unassigned tasks.
        Scheduler scheduler = XMLGeneratorUtils.ensureSchedulerForAnIssueInRequest(database, connection, request, issueId);
        
        generateIssueStartAndEndDatesRecord( 
                database, connection, Localization.getPreferredSupportedLocaleFromRequest( context, request ), 
                issueId, elementParent, scheduler);

    }

    /** {@inheritDoc} */
    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, Element element)
    {
        return m_aiRequiredPermissions;
    }

    
    //
    // Utility method. Generates the start and end dates record.
    //
    private static void generateIssueStartAndEndDatesRecord(
            IDatabase database, 
            Connection connection, 
            Locale locale, 
            Integer issueId, 
            Element elementIssue,
            Scheduler scheduler)
            throws SQLException, ApplicationException
    {

        boolean issueHasInsufficientAllocationToComplete = false;
        boolean issueHasInsufficientAllocationToStart = false;
        
        // Find out if we're using the scheduler for this issue - only in an active project plan.
        
        QueryProcedure queryProcedure = new QueryProcedure( 
                SQL_GET_ISSUE_DETAILS,
                0 );

        try 
        {
            // The query returns a row only when the issue sits in a milestone of an active project
            // plan. No row means no scheduler items are written.
            database.execute(connection, queryProcedure, new Object[]{ 
                    issueId
            } );
            
            InMemoryResultSet imrs = queryProcedure.getInMemoryResultSet(database);
            
            Timestamp actualOrScheduledStartDate = null;
            Timestamp actualOrScheduledEndDate = null;
            
            if (imrs != null && imrs.getCountRows() > 0)
            {
                // This issue is being managed through the scheduler, so let's work out the actual or estimated start and end dates.
                
                if (scheduler != null)
                {
                    // Either date may be one of the Scheduler sentinel timestamps rather than a
                    // real date. Those are detected by equals below and are never formatted.
                    actualOrScheduledStartDate = scheduler.getActualOrScheduledStartDateForIssue(issueId, false);
                    actualOrScheduledEndDate = scheduler.getActualOrScheduledEndDateForIssue(issueId, false);
                }

                // If the end date is Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE then there isn't enough effort/allocation to calculate an end date. 
                if (actualOrScheduledEndDate != null && actualOrScheduledEndDate.equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE))
                    issueHasInsufficientAllocationToComplete = true;
                
                // If the start date is Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE then there isn't enough effort/allocation to calculate a start date. 
                if (actualOrScheduledStartDate != null && actualOrScheduledStartDate.equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE))
                    issueHasInsufficientAllocationToStart = true;
            
                // We're not able to format the date if Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE or Scheduler.NOT_APPLICABLE_TO_SCHEDULE.
                
                String formattedScheduledStartDate = actualOrScheduledStartDate == null || actualOrScheduledStartDate.equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE) || actualOrScheduledStartDate.equals(Scheduler.NOT_APPLICABLE_TO_SCHEDULE) ? 
                        null :
                            Admin.getSystemLongDateFormat(database, connection, locale).format(actualOrScheduledStartDate);

                String formattedScheduledEndDate = actualOrScheduledEndDate == null || actualOrScheduledEndDate.equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE) || actualOrScheduledEndDate.equals(Scheduler.NOT_APPLICABLE_TO_SCHEDULE) ? 
                        null :
                            Admin.getSystemLongDateFormat(database, connection, locale).format(actualOrScheduledEndDate);

                // Add the DesiredStartDateCanBeMet and DesiredEndDateCanBeMet flag if the scheduler thinks the desired start/end date cannot be met.
                // Only included in the false case.
                if (scheduler != null && !scheduler.isScheduledToMeetDesiredStartDate(issueId, false))
                {
                    // Only the false case is written. A missing item means either the date can be
                    // met or there is no scheduler.
                    XMLAddData.addDataItem(elementIssue, "fDesiredStartDateCanBeMet", "false");
                }
                
                if (scheduler != null && !scheduler.isScheduledToMeetDesiredEndDate(issueId, false))
                {
                    XMLAddData.addDataItem(elementIssue, "fDesiredEndDateCanBeMet", "false");
                }
                
                XMLAddData.addDataItem(elementIssue, "SchedulerStartDateTime", formattedScheduledStartDate);
                XMLAddData.addDataItem(elementIssue, "SchedulerEndDateTime", formattedScheduledEndDate);
                
                boolean issueHasUnassignedTasks = scheduler == null ? false : scheduler.doesIssueHaveUnassignedTasks(issueId);
                
                KeturaFormatterImpl formatter = new KeturaFormatterImpl( database, connection, locale );
                // Index 0 is the start date and 1 the end date. The raw timestamps, sentinels
                // included, are passed on.
                formatter.formatActualOrScheduledDate( elementIssue, actualOrScheduledStartDate, 0, issueHasUnassignedTasks );
                formatter.formatActualOrScheduledDate( elementIssue, actualOrScheduledEndDate, 1, issueHasUnassignedTasks );
            }
        } 
        finally
        {
            // The procedure is closed even if a scheduler or formatting call throws.
            queryProcedure.close();
        }

        // These flags are written for every issue not skipped above, so they read "false" for
        // issues outside an active plan.
        XMLAddData.addDataItem(elementIssue, "IssueHasInsuffcientAllocationToComplete", String.valueOf(issueHasInsufficientAllocationToComplete));
        XMLAddData.addDataItem(elementIssue, "IssueHasInsuffcientAllocationToStart", String.valueOf(issueHasInsufficientAllocationToStart));
        
    }
    
    /** Permission required to run this generator. */
    private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] { Permission.PERMISSION_VIEW_ISSUES };

    /**
     * SQL to test whether the scheduler was used on an issue.
     */
    private static final String SQL_GET_ISSUE_DETAILS = "" +
            "   SELECT " +
            "    tblMilestoneIssues.IssueId " +
            "FROM " +
            "    tblMilestoneIssues " +
            "        INNER JOIN tblMilestones ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId " +
            "        INNER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId AND tblProjectPlans.Active = 1 " +
            "WHERE " +
            "    tblMilestoneIssues.IssueId = ?";            
    
}
