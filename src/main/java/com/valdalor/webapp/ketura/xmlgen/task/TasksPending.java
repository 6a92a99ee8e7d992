/*
 * Lists the pending tasks assigned to one user as SAX records, joined with their issue, milestone,
 * project plan, component and severity details. getSQLParameters reads the user id and the
 * milestone, component and issue state filters from the request. It binds them into a 13-element
 * array in the order of the placeholders in SQL_TASK_LIST. generateSAX passes that array and the
 * paging window to XMLSAXAddData, which runs the query and formats each row through a
 * TasksFormatter. getRequiredPermissions picks the permission set by comparing the requested user
 * with the logged-on user, and three protected methods let a subclass change the filter prefix,
 * the InProgress value and the current-milestone restriction.
 */
package com.valdalor.webapp.ketura.xmlgen.task;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class TasksPending implements IXMLSAXRecordsetGenerator
{
	/**
	 * Prefix of the request parameter or user property names for the filters; getSQLParameters
	 * appends MilestoneId, ComponentId or IssuesStateId, giving for example
	 * ktFilterPendingComponentId, and TasksPendingTotals uses the same prefix, so both read the
	 * same filter settings.
	 */
	private static final String FILTER_PREFIX = "ktFilterPending";
	/**
	 * Returned by getTaskInProgressValue and bound twice as the InProgress filter value.
	 */
	private static final Integer TASK_IN_PROGRESS_VALUE = Integer.valueOf ( 0 );
	
	/**
	 * Placeholders in order: IsCurrent flag, milestone pair, project plan pair, issue state pair,
	 * assigned user, InProgress pair, component pair, schedule-date user; each IFNOTNULL(?, ~... =
	 * ?~) takes one value twice, so getSQLParameters must change with any placeholder. Rows need
	 * an active plan, an active issue state, IssueType not -1 and an incomplete task.
	 * DateForOrdering is the earlier non-null of the cached scheduled date and DesiredDate
	 * (MustStartByDate, else MustEndByDate): scheduled day 10 with desired day 5 gives day 5,
	 * scheduled day 10 with none desired gives day 10. DateForOrderingNullSwitch is 1 only when
	 * both are null, sorting such rows last.
	 */
	private static final String SQL_TASK_LIST =
		"SELECT " +
		"    tblProjectPlans.ProjectPlanId," +
		"    tblMilestones.MilestoneOrder," +
		"    tblMilestoneIssues.Priority," +
		"    tblComponents.Name AS ComponentName," +
		"    tblIssues.IssueId," +
		"    tblIssues.ComponentId," +
		"    tblIssues.Severity AS IssueSeverity," +
		"    tblIssueSeverityTypes.Name AS IssueSeverityName," +
		"    tblIssues.Summary AS IssueSummary," +
		"    tblIssues.State AS IssueState," +
		"    tblIssueStateTypes.Name AS IssueStateName," +
		"    tblIssues.MustStartByDate," +
		"    tblIssues.MustEndByDate," +
		"    tblTasks.TaskId," +
		"    tblTasks.AssignedUserId," +
		"    tblTasks.InProgress," +
		"    tblTasks.Summary AS TaskSummary," +
		"    tblTasks.Description AS TaskDescription," +
		"    tblTasks.TaskOrder," +
		"    tblTasks.WorkPlanned," +
		"    tblTasks.WorkRemaining," +
		"    COALESCE(tblCacheTaskValues.WorkDone,0) AS WorkDone," +
		"    CAST(tblCacheTaskValues.Timed AS INT) AS Timed," +
		"    IF" +
		"     ( " +
		"        tblCacheUserScheduleDates.ScheduledForDateTime IS NOT NULL" +
		"        AND" +
		"        (" +
		"            tblIssues.DesiredDate IS NULL" +
		"              OR tblIssues.DesiredDate >= tblCacheUserScheduleDates.ScheduledForDateTime" +
		"        )" +
		"        ," +
		"             tblCacheUserScheduleDates.ScheduledForDateTime" +
		"        ," +
		"             tblIssues.DesiredDate" +
		"    )" +
		"     AS DateForOrdering," +
		"    IF " +
		"     ( " +
		"        tblCacheUserScheduleDates.ScheduledForDateTime IS NULL" +
		"        AND " +
		"        tblIssues.DesiredDate IS NULL" +
		"        ," +
		"            1" +
		"        ," +
		"            0" +
		"    )" +
		"     AS DateForOrderingNullSwitch," +
        "     IF ( tblTasks.WorkRemaining = 0 , 1 , 0 ) AS TaskHasNoWorkRemaining" +
		"    FROM" +
		"     (" +
		"         SELECT * FROM tblProjectPlans WHERE tblProjectPlans.Active = 1" +
		"     ) AS tblProjectPlans" +
		"     INNER JOIN" +
		"     (" +
		"         SELECT * FROM tblMilestones" +
		"         WHERE tblMilestones.IsCurrent = ?" +
		"         AND IFNOTNULL(?, ~tblMilestones.MilestoneId = ?~)" +
		"         AND IFNOTNULL(?, ~tblMilestones.ProjectPlanId = ?~)" +
		"     ) AS tblMilestones ON" +
		"         tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId" +
		"     INNER JOIN tblMilestoneIssues ON" +
		"         tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId" +
		"     INNER JOIN" +
		"     (" +
		"         SELECT" +
		"             tblIssues.IssueId," +
		"             tblIssues.ComponentId," +
		"             tblIssues.Severity," +
		"             tblIssues.Summary," +
		"             tblIssues.State," +
		"             tblIssues.MustStartByDate," +
		"             tblIssues.MustEndByDate," +
		"             tblIssues.IssueType," +
		"             COALESCE(tblIssues.MustStartByDate, tblIssues.MustEndByDate) AS DesiredDate" +
		"         FROM tblIssues" +
		"         WHERE tblIssues.IssueType <> -1" +
		"        AND IFNOTNULL(?, ~tblIssues.State = ?~)" +
		"     ) AS tblIssues ON" +
		"         tblMilestoneIssues.IssueId = tblIssues.IssueId" +
		"     INNER JOIN tblIssueStateTypes ON" +
		"         tblIssueStateTypes.IsActive = 1" +
		"         AND tblIssues.State = tblIssueStateTypes.State" +
		"     INNER JOIN" +
		"     (" +
		"         SELECT * FROM tblTasks" +
		"         WHERE tblTasks.AssignedUserId = ?" +
		"         AND tblTasks.Complete = 0" +
		"         AND IFNOTNULL(?, ~tblTasks.InProgress = ?~)" +
		"     ) AS tblTasks ON" +
		"         tblTasks.IssueId = tblIssues.IssueId" +
		"     INNER JOIN" +
		"     (" +
		"         SELECT * FROM tblComponents" +
		"         WHERE IFNOTNULL(?, ~tblComponents.ComponentId = ?~)" +
		"     ) AS tblComponents ON" +
		"         tblComponents.ComponentId = tblIssues.ComponentId" +
		"     INNER JOIN tblIssueSeverityTypes ON" +
		"         tblIssueSeverityTypes.Severity = tblIssues.Severity" +
		"     LEFT JOIN tblCacheUserScheduleDates ON" +
		"         tblCacheUserScheduleDates.UserId = ?" +
		"         AND tblMilestoneIssues.IssueId = tblCacheUserScheduleDates.IssueId" +
		"     LEFT JOIN tblCacheTaskValues ON" +
		"         tblCacheTaskValues.TaskId = tblTasks.TaskId" +
		"     ORDER BY" +
		"        DateForOrderingNullSwitch," +
		"        DateForOrdering ASC," +
		"        tblProjectPlans.ProjectPlanId ASC," +
		"        tblMilestones.MilestoneOrder ASC," +
		"        tblMilestoneIssues.Priority ASC," +
		"        tblIssues.IssueId ASC," +
		"        tblTasks.TaskOrder ASC";
	
	
	/**
	 * Constructor.
	 */
	public TasksPending ()
	{
		super ();
	}
	
	/* (non-Javadoc)
	 * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator#generateSAX(com.valdalor.application.db.IDatabase, java.sql.Connection, com.valdalor.xml.KtDataItem, org.xml.sax.ContentHandler, javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int, int, boolean)
	 */
	public void generateSAX ( final IDatabase database , final Connection connection , final KtDataItem xmlDataItem , final ContentHandler contentHandler , final ServletContext servletContext , final HttpServletRequest request , final HttpServletResponse response , final int iStartRecord , final int iRecordCount , final boolean schemaOnly ) throws ApplicationException , SQLException , SAXException 
	{
		// Returning here writes nothing at all, not even the filtered meta item, because
		// getSQLParameters has not run yet.
		if ( schemaOnly )
		{
			// Only the schema is requested
			return;
		}
		
		// Add the data
		
		final Object [] sqlParameters = this.getSQLParameters ( request , xmlDataItem , contentHandler );
		
		// Make sure that nothing has changed that would make the SQL out of sync
	    assert sqlParameters.length == 13;
	    
		// Writes only the rows inside the window given by iStartRecord and iRecordCount, each
		// formatted by a TasksFormatter built for the locale the request prefers; any filtered
		// meta item was already written by getSQLParameters, so it precedes these records.
		XMLSAXAddData.addRecordsFromProcedure
			(
				contentHandler ,
				new TasksFormatter
					(
						database ,
						connection ,
						Localization.getPreferredSupportedLocaleFromRequest ( servletContext , request )
					) ,
				database ,
				connection ,
				new QueryProcedure ( TasksPending.SQL_TASK_LIST , 0 ) ,
				sqlParameters ,
				iStartRecord ,
				iRecordCount
			);
		
	}

	public PermissionBase [] getRequiredPermissions ( final ServletContext servletContext , final HttpServletRequest request , final KtDataItem xmlDataItem ) throws ApplicationException
	{
	    final PermissionBase [] permissions;
	    
		// Setup the list of permissions - we require at least permission
	    // to view our own tasks. If these are not our own tasks
	    // then we require permission to view any tasks.
	    final Integer userObjectId = XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor ( request , xmlDataItem );
	    // Worked example: logged on as user 7, an object id of 7 or no id selects the own-task
	    // array, while an id of 9 selects the any-task array.
	    if ( userObjectId != null && User.getLoggedOnUserId ( request ).intValue () != userObjectId.intValue () )
	    {
		    permissions = TasksPending.PERMISSIONS_TO_VIEW_ANY_TASKS;
	    }
	    else
	    {
		    permissions = TasksPending.PERMISSIONS_TO_VIEW_OWN_TASKS;
	    }
	    
	    return ( permissions );
	}

	/**
	 * Single-element arrays returned by getRequiredPermissions; as static finals they are set when
	 * the class initialises, before any call, so their position after the method does not matter.
	 */
	private static final PermissionBase [] PERMISSIONS_TO_VIEW_OWN_TASKS =
	    new PermissionBase []
	    {
		    Permission.PERMISSION_VIEW_OWN_TASK
	    };
	private static final PermissionBase [] PERMISSIONS_TO_VIEW_ANY_TASKS =
	    new PermissionBase []
	    {
		    Permission.PERMISSION_VIEW_TASKS
	    };


	/**
	 * Builds the parameters for the task list query, marking the output
	 * as filtered when any filter value is set.
	 */
	private Object [] getSQLParameters ( final HttpServletRequest request , final KtDataItem xmlDataItem , final ContentHandler contentHandler ) throws SAXException , ApplicationException
	{
		// The user id fills both the AssignedUserId placeholder and the last placeholder, which
		// picks that user's cached schedule dates.
		final Integer userId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor ( request , xmlDataItem );
		
		// Get the milestone parameter and parse it into project plan & milestone values
		final String milestoneIdAndProjectPlanId = ValueVerifier.parseParameterOrUserPropertyValueAsString ( request , this.getFilterPrefix () + "MilestoneId" , 64 , false , false );
		// One combined value carries both ids; the two helpers split it into the project plan and
		// milestone filters.
		final Integer projectPlanId = XMLGeneratorUtils.extractProjectPlanIdFromMilestoneOptions ( milestoneIdAndProjectPlanId );
		final Integer milestoneId = XMLGeneratorUtils.extractMilestoneIdFromMilestoneOptions ( milestoneIdAndProjectPlanId );

		// Component and issue state are read as options; a null result counts as no filter in the
		// check below.
		final Integer componentId = ValueVerifier.parseParameterOrUserPropertyValueAsOption ( request , this.getFilterPrefix () + "ComponentId" , false );
		final Integer issuesStateId = ValueVerifier.parseParameterOrUserPropertyValueAsOption ( request , this.getFilterPrefix () + "IssuesStateId" , false );
		// Only the four user-chosen filters mark the output as filtered; the user id, the
		// InProgress value and the current-milestone flag never do, and the meta item goes
		// straight to contentHandler ahead of any record.
		if ( projectPlanId != null || milestoneId != null || componentId != null || issuesStateId != null )
		{
			XMLSAXAddData.addFilteredMetaItem ( contentHandler , true );
		}
		
		// Order must match the placeholders of SQL_TASK_LIST exactly, which generateSAX checks by
		// asserting a length of 13; the current-milestone hook becomes the Boolean bound to
		// tblMilestones.IsCurrent.
		return
			new Object []
			{
				this.onlyTasksInCurrentMilestones () ? Boolean.TRUE : Boolean.FALSE,
				milestoneId, milestoneId ,
				projectPlanId , projectPlanId ,
				issuesStateId , issuesStateId ,
				userId ,
				this.getTaskInProgressValue () , this.getTaskInProgressValue () ,
				componentId , componentId ,
				userId
			};
	}

	/**
	 * Overriding this renames every filter parameter read by getSQLParameters, since each name is
	 * this prefix plus a fixed suffix.
	 */
	protected String getFilterPrefix ()
	{
		return ( TasksPending.FILTER_PREFIX );
	}
	
	
	/**
	 * Gets the value for "tblTasks.InProgress" to look for
	 * 
	 * <p>Defaults to looking for pending tasks with InProgress = 0</p>
	 * 
	 * @return
	 */
	protected Integer getTaskInProgressValue ()
	{
		// A subclass returning another value lists tasks with that InProgress state instead, since
		// the value fills both InProgress placeholders.
		return ( TasksPending.TASK_IN_PROGRESS_VALUE );
	}
	

	/**
	 * Gets whether tasks only in current milestones should be considered
	 * 
	 * <p>Defaults to true</p>
	 * 
	 * @return <code>boolean</code>
	 */
	protected boolean onlyTasksInCurrentMilestones ()
	{
		// The result becomes the IsCurrent parameter; returning false would select milestones
		// whose IsCurrent equals false, not all milestones.
		return ( true );
	}

}
