/*
 * Supplies the SQL for a user's favourite milestones, each with its project plan name and two
 * issue counts. The inherited generateSAX binds the logged-on user id to its one placeholder.
 */
package com.valdalor.webapp.ketura.xmlgen.favourite;

import com.valdalor.appserver.PermissionBase;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class FavouriteMilestones extends Favourites
{
	/**
	 * ObjectTypeId 5 selects milestone favourites. The LEFT JOINs keep a milestone that has no
	 * issues, and its null IssueId counts as 0. InactiveIssueCount counts only rows where the
	 * state join matched IsActive = 0, because COUNT skips nulls. A milestone with three issues,
	 * one of them in an inactive state, gives IssueCount 3 and InactiveIssueCount 1.
	 */
	private final static String SQL_GET_FAVOURITES =
		"SELECT " +
		"    tblFavourites.FavouriteId, " +
		"    tblMilestones.MilestoneId, " +
		"    tblMilestones.Name As MilestoneName, " +
		"    tblProjectPlans.Name AS ProjectName, " +
		"    COUNT(tblMilestoneIssues.IssueId) AS IssueCount, " +
		"    COUNT(tblIssueStateTypes.IsActive) AS InactiveIssueCount " +
		"FROM tblMilestones " +
		"    INNER JOIN tblFavourites ON tblMilestones.MilestoneId = tblFavourites.ObjectId " +
		"    INNER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId " +
		"    LEFT JOIN tblMilestoneIssues ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId " +
		"    LEFT JOIN tblIssues ON tblIssues.IssueId = tblMilestoneIssues.IssueId " +
		"    LEFT JOIN tblIssueStateTypes ON tblIssueStateTypes.State = tblIssues.State AND tblIssueStateTypes.IsActive = 0 " +
		"WHERE " +
		"    tblFavourites.ObjectTypeId = 5 " + 
		"    AND tblFavourites.UserId =  ? " +
		"GROUP BY tblFavourites.FavouriteId, tblMilestones.MilestoneId, tblMilestones.Name, tblProjectPlans.Name " +
		"ORDER BY tblMilestones.Name";
	
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request)
	{
		return NO_PERMISSION_REQUIRED;
	}

	/** @return Stored-procedure name or a valid SQL statement. */
	public String getSqlStatement()
	{
		return SQL_GET_FAVOURITES;
	}
}
