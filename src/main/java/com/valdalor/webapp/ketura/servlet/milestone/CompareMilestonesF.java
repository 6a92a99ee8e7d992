/*
 * Serves the compare-milestones form only after checking the request. The Milestones parameter
 * holds 'M'-prefixed milestone IDs, and every one must belong to the given project plan. At least
 * one of them must have issues. The plan's milestone-to-issue-count map is used for both checks: a
 * milestone from another plan raises -12050, and a selection with no issues raises -12051.
 */
package com.valdalor.webapp.ketura.servlet.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The {@code CompareMilestonesF} class serves the XML file for the compare milestones form.
 */
public class CompareMilestonesF extends AuthenticatedArticleServlet {
	/**
	* Prefix character of the milestone IDs in the Milestones request parameter.
	*/
	private static final char DUMMY_CHARACTER = 'M';

	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet#doRequest(com.valdalor.application.db.IDatabase, java.sql.Connection, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	
	@Override
	protected void doRequest(IDatabase db, Connection con, HttpServletRequest req, HttpServletResponse res) throws ApplicationException, IOException, SQLException, ServletException {
		final Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(req, "ProjectPlanId", true);
		final Set selectedMilestonesId = ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(req, "Milestones", true, true, DUMMY_CHARACTER); 
		User.checkUserHasPermission(db, con, req, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());
		// The map's keys are the plan's milestone IDs, which serve as the membership test. Its
		// values are the issue counts, which serve as the non-empty test.
		final Map milestonesProjectPlanIdAndIssueCount = ProjectPlan.getMilestoneIssueCount(db, con, projectPlanId);
		// totalIssues is a flag rather than a sum: it becomes 1 at the first milestone with a
		// count above 0. For example, counts 0, 3 and 5 leave it at 1, not 8.
		int totalIssues = 0;
		//Check that all the milestones are from the specified project plan.
		for (final Iterator milestonesProjectPlanIter = selectedMilestonesId.iterator(); milestonesProjectPlanIter.hasNext();) {
			final Integer milestoneIdForProjectPlan = (Integer)milestonesProjectPlanIter.next();
			// The membership check runs for each selected ID before its count is read, so a
			// foreign ID fails even when another selected milestone has issues.
			if (!milestonesProjectPlanIdAndIssueCount.containsKey(milestoneIdForProjectPlan))
				throw new ApplicationException(-12050, "Attempt was made to compare milestones not in specified project.");
			if (((Number)milestonesProjectPlanIdAndIssueCount.get(milestoneIdForProjectPlan)).intValue() > 0)
				totalIssues = 1;
		}
		// An empty selection also ends in -12051, since the loop never runs and the flag stays 0.
		if (totalIssues == 0)
			throw new ApplicationException(-12051);
		else
			serveArticle(db, con, req, res, getServletContext().getRealPath("/Milestones/CompareMilestonesF.xml"));
	}
}
