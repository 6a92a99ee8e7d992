/*
 * Supplies the option query for a CurrentMilestoneOptions subclass: milestones not flagged current
 * whose project plan is active.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

/**
 * Generate (Milestone field) options for Planned Tasks.
 * This includes only non-current milestones in active plans.
 */
public class MilestoneOptionsForPlannedTasks
	extends CurrentMilestoneOptions
{
	/**
	 * The Active and IsCurrent filters sit in the inner join's ON clause, which drops rows just as
	 * a WHERE would. Ordering by plan id and then MilestoneOrder keeps each plan's milestones
	 * together.
	 */
	private static final String SQL_NON_CURRENT_MILESTONES_OPTIONS =
		"SELECT " +
		" tblProjectPlans.ProjectPlanId, " +
		" tblProjectPlans.Name AS ProjectPlanName, " +
		" tblMilestones.MilestoneId, " +
		" tblMilestones.Name  AS MilestoneName, " +
		" tblMilestones.MilestoneOrder " +
		" FROM " +
		" tblMilestones " +
		" INNER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId " +
		"     AND tblProjectPlans.Active = 1 AND tblMilestones.IsCurrent = 0 " +
		"ORDER BY tblMilestones.ProjectPlanId, tblMilestones.MilestoneOrder";
	
	@Override
	protected String getSql()
	{
		return SQL_NON_CURRENT_MILESTONES_OPTIONS;
	}
}
