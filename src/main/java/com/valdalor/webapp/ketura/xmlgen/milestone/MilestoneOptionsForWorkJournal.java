package com.valdalor.webapp.ketura.xmlgen.milestone;

/**
 * Generate (Milestone field) options for Work Journal.
 * This includes all milestones, whether they are current or no and plans are active or not.
 */
public class MilestoneOptionsForWorkJournal
	extends CurrentMilestoneOptions
{
	/**
	 * This has no IsCurrent or Active filter, so every milestone with a matching plan row is
	 * listed. Milestones whose plan row is missing are dropped by the inner join.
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
		"ORDER BY tblMilestones.ProjectPlanId, tblMilestones.MilestoneOrder";
	
	@Override
	protected String getSql()
	{
		return SQL_NON_CURRENT_MILESTONES_OPTIONS;
	}
}
