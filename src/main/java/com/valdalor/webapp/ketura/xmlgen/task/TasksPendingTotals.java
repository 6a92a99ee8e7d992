/*
 * Produces one SAX record holding the summed planned, remaining and done work of the incomplete
 * tasks assigned to a user, filtered like the pending task list. generateSAX always writes a
 * four-column schema first. Unless only the schema is wanted, it then runs SQL_TASK_LIST_TOTALS
 * with parameters from getSQLParameters and formats the single row through a
 * TaskListTotalsFormatter. Filters are read from request parameters or user properties under the
 * ktFilterPending prefix, and the permission check uses the same own-versus-other-user rule as the
 * list.
 */
package com.valdalor.webapp.ketura.xmlgen.task;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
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

public class TasksPendingTotals implements IXMLSAXRecordGenerator
{
	private static final String FILTER_PREFIX = "ktFilterPending";
	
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
	 * Twelve placeholders in order: IsCurrent flag, milestone pair, project plan pair, issue state
	 * pair, component pair, assigned user, InProgress pair; each IFNOTNULL pair takes one value
	 * twice. TotalWorkBaseline and TotalWorkPlanned both sum WorkPlanned, so they hold the same
	 * number. The LEFT JOIN keeps tasks with no cache row, and SUM skips their null WorkDone; if
	 * no task matches, the aggregate still returns one row with every total null.
	 */
	private static final String SQL_TASK_LIST_TOTALS =
		"SELECT " +
		"    SUM(tblTasks.WorkPlanned) AS TotalWorkBaseline, " +
        "    SUM(tblTasks.WorkPlanned) AS TotalWorkPlanned, " +
		"    SUM(tblTasks.WorkRemaining) AS TotalWorkRemaining, " +
		"    SUM(tblCacheTaskValues.WorkDone) AS TotalWorkDone " +
		"FROM ( " +
		"    SELECT * FROM tblProjectPlans WHERE tblProjectPlans.Active = 1 " +
		") AS tblProjectPlans " +
		"INNER JOIN ( " +
		"    SELECT * FROM tblMilestones " +
		"    WHERE tblMilestones.IsCurrent = ? " +
		"    AND IFNOTNULL(?, ~tblMilestones.MilestoneId = ?~) " +
		"    AND IFNOTNULL(?, ~tblMilestones.ProjectPlanId = ?~) " +
		") AS tblMilestones " +
		"    ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId " +
		"INNER JOIN tblMilestoneIssues " +
		"    ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId " +
		"INNER JOIN ( " +
		"    SELECT * " +
		"    FROM tblIssues " +
		"    WHERE tblIssues.IssueType <> -1" +
		"    AND IFNOTNULL(?, ~tblIssues.State = ?~) " +
		"    AND IFNOTNULL(?, ~tblIssues.ComponentId = ?~) " +
		") AS tblIssues " +
		"    ON tblIssues.IssueId = tblMilestoneIssues.IssueId " +
		"INNER JOIN ( " +
		"    SELECT * FROM tblTasks " +
		"    WHERE tblTasks.AssignedUserId = ? " +
		"    AND tblTasks.Complete = 0 " +
		"    AND IFNOTNULL(?, ~tblTasks.InProgress = ?~) " +
		") AS tblTasks " +
		"\tON tblIssues.IssueId = tblTasks.IssueId " +
		"INNER JOIN tblIssueStateTypes " +
		"    ON tblIssueStateTypes.IsActive = 1 " +
		"    AND tblIssueStateTypes.State = tblIssues.State " +
		"LEFT JOIN tblCacheTaskValues " +
		"    ON tblTasks.TaskId = tblCacheTaskValues.TaskId ";
	
	/**
	 * Returned by getTaskInProgressValue and bound as the last two parameters.
	 */
	private static final Integer TASK_IN_PROGRESS_VALUE = Integer.valueOf ( 0 );

	/**
	 * Constructor.
	 */
	public TasksPendingTotals ()
	{
		super ();
	}

	/* (non-Javadoc)
	 * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator#generateSAX(com.valdalor.application.db.IDatabase, java.sql.Connection, com.valdalor.xml.KtDataItem, org.xml.sax.ContentHandler, javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, boolean)
	 */
	public void generateSAX ( final IDatabase database , final Connection connection , final KtDataItem xmlDataItem , final ContentHandler contentHandler , final ServletContext servletContext , final HttpServletRequest request , final HttpServletResponse response , final boolean schemaOnly ) throws SQLException , ApplicationException , SAXException
	{
		// The schema is written even when only the schema is requested, so callers see the columns
		// either way.
		XMLSAXAddData.startSchemaElement ( contentHandler );
			// Four integer columns named after the aliases in SQL_TASK_LIST_TOTALS.
			XMLSAXAddData.addSchemaItem ( contentHandler , "TotalWorkBaseline" , FieldDisplaySizes.SIZE_INTEGER );
			XMLSAXAddData.addSchemaItem ( contentHandler , "TotalWorkPlanned" , FieldDisplaySizes.SIZE_INTEGER );
			XMLSAXAddData.addSchemaItem ( contentHandler , "TotalWorkDone" , FieldDisplaySizes.SIZE_INTEGER );
			XMLSAXAddData.addSchemaItem ( contentHandler , "TotalWorkRemaining" , FieldDisplaySizes.SIZE_INTEGER );
		XMLSAXAddData.endSchemaElement ( contentHandler );
		
		if ( schemaOnly )
		{
			return;
		}
		
		// Add the data
		XMLSAXAddData.addRecordFromProcedure
			(
				contentHandler ,
				new TaskListTotalsFormatter
					(
						database,
						connection,
						Localization.getPreferredSupportedLocaleFromRequest ( servletContext , request )
					) ,
				database ,
				connection ,
				new QueryProcedure ( TasksPendingTotals.SQL_TASK_LIST_TOTALS , 0 ) ,
				this.getSQLParameters ( database , connection , request , xmlDataItem )
			);
	}

	public PermissionBase [] getRequiredPermissions ( final ServletContext servletContext , final HttpServletRequest request , final KtDataItem xmlDataItem ) throws ApplicationException
	{
		// Setup the list of permissions
	    final PermissionBase [] permissions;
	    
	    final Integer userObjectId = XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor( request , xmlDataItem );
	    // Worked example: logged on as user 7, an id of 9 needs PERMISSION_VIEW_TASKS, while 7 or
	    // no id needs only PERMISSION_VIEW_OWN_TASK.
	    if ( userObjectId != null && User.getLoggedOnUserId ( request ).intValue () != userObjectId.intValue () )
	    {
		    permissions = TasksPendingTotals.PERMISSIONS_TO_VIEW_ANY_TASKS;
	    }
	    else
	    {
		    permissions = TasksPendingTotals.PERMISSIONS_TO_VIEW_OWN_TASKS;
	    }
	    return ( permissions );
	}

	
	protected String getFilterPrefix ()
	{
		return ( TasksPendingTotals.FILTER_PREFIX );
	}
	
	/**
	 * Takes the database and connection because the integer filters are parsed with the digit
	 * grouping separator obtained through Admin; the user id fills the single AssignedUserId
	 * placeholder.
	 */
	protected Object [] getSQLParameters ( final IDatabase database , final Connection connection , final HttpServletRequest request , final KtDataItem xmlDataItem ) throws ApplicationException , SQLException
	{
		final Integer userId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor ( request , xmlDataItem );
		
		// Get the milestone parameter and parse it into project plan & milestone values
		final String milestoneIdAndProjectPlanId =
			ValueVerifier.parseParameterOrUserPropertyValueAsString
				( request ,
						this.getFilterPrefix () +
						"MilestoneId" ,
						64 , false , false );
		// Project plan and milestone ids are split from the one combined MilestoneId value.
		final Integer projectPlanId = XMLGeneratorUtils.extractProjectPlanIdFromMilestoneOptions ( milestoneIdAndProjectPlanId );
		final Integer milestoneId = XMLGeneratorUtils.extractMilestoneIdFromMilestoneOptions ( milestoneIdAndProjectPlanId );

		// Issue state and component are parsed as integers rather than options, and the grouping
		// separator is requested once for each filter.
		final Integer issuesStateId =
			ValueVerifier.parseParameterOrUserPropertyValueAsInteger
				(
					request ,
					this.getFilterPrefix () + "IssuesStateId" ,
					false ,
					false ,
					Admin.getDigitGroupingSeparator ( database , connection ) );
		final Integer componentId =
		    ValueVerifier.parseParameterOrUserPropertyValueAsInteger
		        (
		        		request ,
		        		this.getFilterPrefix () + "ComponentId" ,
		        		false ,
		        		false ,
		        		Admin.getDigitGroupingSeparator ( database , connection ) );
		
		// Order must match the twelve placeholders of SQL_TASK_LIST_TOTALS; the component pair
		// comes before the user id here, whereas in TasksPending it follows the InProgress pair,
		// so the two arrays are not interchangeable. No filtered meta item is written for the
		// totals.
		return
			new Object []
			{
				this.onlyTasksInCurrentMilestones () ? Boolean.TRUE : Boolean.FALSE,
				milestoneId , milestoneId ,
				projectPlanId , projectPlanId , 
				issuesStateId , issuesStateId ,
				componentId , componentId ,
				userId ,
				this.getTaskInProgressValue () , this.getTaskInProgressValue ()
			};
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
		// Override to total tasks with another InProgress value; it fills both InProgress
		// placeholders.
		return ( TasksPendingTotals.TASK_IN_PROGRESS_VALUE );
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
		// The result becomes the IsCurrent parameter, so false selects milestones whose IsCurrent
		// is false rather than all milestones.
		return ( true );
	}

}
