/*
 * Lists a user's favourite tasks, each with a Timed value and a 0/1 flag. The flag is 1 when the
 * task is incomplete, assigned to that user, and under an active issue in a current milestone of
 * an active project plan. Its statement has two placeholders, while the other favourite generators
 * use one. It therefore overrides generateSAX to bind the logged-on user id to both.
 */
package com.valdalor.webapp.ketura.xmlgen.favourite;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.SAXItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * The statement keeps every task the user has favourited (ObjectTypeId 3), and the left joins only
 * add columns. A task with no tblCacheTaskValues row gets Timed 0. A task absent from the subquery
 * gets flag 0.
 */
public class FavouriteTasks extends Favourites
{
	// The join condition of qryActiveAndCurrentAndIncompleteAndAssignedToUser is placed on the join
	// to tblTasks rather than on the outer join to tblMilestoneIssues.
	
	private final static String SQL_GET_FAVOURITE_TASKS =
		"    SELECT " +
		"        tblFavourites.FavouriteId, " + // 0
		"        tblTasks.TaskId, " + // 1
		"        tblTasks.Summary, " + // 2
		"        CAST(COALESCE(tblCacheTaskValues.Timed,0) AS SMALLINT) AS Timed, " +  // 3
		"        CAST(IF(qryActiveAndCurrentAndIncompleteAndAssignedToUser.TaskId IS NULL , 0, 1) AS SMALLINT) AS IsActiveAndCurrentAndIncompleteAndAssignedToUser, " + // 4 0/1
		"       tblTasks.Complete" +
		"    FROM tblTasks " +
		"    INNER JOIN tblFavourites " +
		"        ON tblTasks.TaskId = tblFavourites.ObjectId " +
		"        AND tblFavourites.ObjectTypeId = 3 " + // 3 = Task
		"   LEFT JOIN tblCacheTaskValues " +
		"         ON tblTasks.TaskId = tblCacheTaskValues.TaskId " +
		"    LEFT JOIN " +
		"    ( " +
		"        SELECT tblTasks.TaskId " +
		"        FROM tblProjectPlans " +
		"        INNER JOIN tblMilestones " +
		"            ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId " +
		"            AND tblProjectPlans.Active = 1 AND tblMilestones.IsCurrent = 1 " +
		"       INNER JOIN tblMilestoneIssues ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId " +
		"        INNER JOIN tblIssues ON tblMilestoneIssues.IssueId = tblIssues.IssueId " +
		"        INNER JOIN tblIssueStateTypes " +
		"             ON tblIssues.State = tblIssueStateTypes.State " +
		"            AND tblIssueStateTypes.IsActive = 1 " +
		"         INNER JOIN tblTasks " +
		"            ON tblIssues.IssueId = tblTasks.IssueId " +
		"            AND tblTasks.Complete = 0 " +
		"            AND tblTasks.AssignedUserId = ? " + // 1
		"    ) AS qryActiveAndCurrentAndIncompleteAndAssignedToUser " +		
		"        ON tblTasks.TaskId = qryActiveAndCurrentAndIncompleteAndAssignedToUser.TaskId " +
		"    WHERE " +
		"            tblFavourites.UserId = ? " + // 2
		"    ORDER BY " +
		"        tblTasks.TaskId ";
	
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request)
	{
		return NO_PERMISSION_REQUIRED;
	}

	/**
	 * Overrides the base generateSAX only to supply two parameters. Paging with startIndex and
	 * maxResults is still left to XMLSAXAddData.
	 */
	public void generateSAX(IDatabase database, Connection connection, KtDataItem dataItem, ContentHandler document, 
			ServletContext servletContext, HttpServletRequest request, HttpServletResponse response,
			int startIndex, int maxResults, boolean schemaOnly)
			throws ApplicationException, SQLException, SAXException 
	{
		if (schemaOnly) return;
		// The id is read once, so both placeholders receive the same value.
		Integer loggedOnUserId = User.getLoggedOnUserId(request);
		// Parameters bind in placeholder order. The first is tblTasks.AssignedUserId inside the
		// subquery, and the second is tblFavourites.UserId. Because both hold the same id, the
		// flag reflects assignment to the user whose favourites are listed.
		XMLSAXAddData.addRecordsFromProcedure(
		    document, 
		    SAXItemFormatterImpl.FORMATTER, 
		    database, 
		    connection, 
		    new QueryProcedure(getSqlStatement(), 0) ,
		    new Object[]{loggedOnUserId, loggedOnUserId}, 
		    startIndex,
		    maxResults
		);
	}

	/** @return Stored-procedure name or a valid SQL statement. */
	public String getSqlStatement()
	{
		return SQL_GET_FAVOURITE_TASKS;
	}
}
