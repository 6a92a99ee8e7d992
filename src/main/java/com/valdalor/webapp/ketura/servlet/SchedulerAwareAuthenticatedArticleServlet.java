package com.valdalor.webapp.ketura.servlet;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.db.SchedulerDateCacheUpdater;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SchedulerAwareAuthenticatedArticleServlet
    extends AuthenticatedArticleServlet
{
    /**
     * This method processes the request, and then adds the project plan identified by the request parameters
     * to the scheduler date recache queue.
     * @param testDatabase This is the test IDatabase that is used to connect to the database.
     * @param testConnection This is the test database connection.
     * @param request This is the HTTP servlet request.
     * @param response This is the HTTP servlet response.
     * @param requestApplied true if the request was flagged as redundant.
     */
    @Override
    protected void doRequest(IDatabase testDatabase,
                             Connection testConnection,
                             HttpServletRequest request,
                             HttpServletResponse response,
                             boolean requestApplied)
        throws ApplicationException, IOException, SQLException,
               ServletException
    {
        super.doRequest(testDatabase, testConnection, request, response, requestApplied);

        Integer projectPlanId = null;
        /*
        // Check to see if the schedule date cache needs to be updated, by
        // looking for one or more of the following request parameters:
        //
        //   ProjectPlanId
        //   MilestoneId
        //   IssueId
        //
        */
        String projectPlanIdString = request.getParameter("ProjectPlanId");
        if (projectPlanIdString != null)
        {
            projectPlanId = Integer.valueOf(projectPlanIdString);
        }
        else
        {
            String milestoneIdString = request.getParameter("MilestoneId");
            if (milestoneIdString != null)
            {
                projectPlanId = Milestone.getMilestoneProjectPlanId(testDatabase,
                                                                    testConnection,
                                                                    Integer.valueOf(milestoneIdString));
            }
            else
            {
                String issueIdString = request.getParameter("IssueId");
                if (issueIdString != null)
                {
                    projectPlanId = Issue.getIssueProjectPlanId(testDatabase,
                                                                testConnection,
                                                                Integer.valueOf(issueIdString));
                }
            }
        }

        // We found the project plan id so we can add this to the
        // SchedulerDateCacheUpdater.
        //
        if (projectPlanId != null)
        {
            SchedulerDateCacheUpdater.addProjectToRecacheQueue(projectPlanId);
        }
    }
}
