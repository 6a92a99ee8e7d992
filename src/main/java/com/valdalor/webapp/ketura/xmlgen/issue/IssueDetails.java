/*
 * Adds one XML record describing where an issue is scheduled: the project plan and milestone it
 * sits in, its must-start and must-end dates, and its priority within that milestone. generate
 * takes the issue id from the request through the descriptor and passes it as the only parameter
 * of a single query. The resulting row is formatted for the request's preferred locale and added
 * to the descriptor. An ApplicationException with code -201 is swallowed, so that case leaves the
 * descriptor without a record instead of failing.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generates the details for the requested issue.
 */
public class IssueDetails implements IXMLRecordGenerator
{
    /**
     * Reading these details needs only the view-issues permission.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] 
    { 
        Permission.PERMISSION_VIEW_ISSUES
    };

	/**
	 * Because every join is an inner join, a row comes back only when the issue belongs to a
	 * milestone whose project plan has Active = 1 and whose State matches a row in
	 * tblIssueStateTypes. IsAlternativeProject carries the AlternativeForProjectPlanId value
	 * itself, not a flag.
	 */
	private final static String SQL_GET_ISSUE_DETAILS = 
		" SELECT" +
		"     tblProjectPlans.Name AS ProjectPlanName," +
		"     tblProjectPlans.ProjectPlanId," +
		"     tblProjectPlans.AlternativeForProjectPlanId AS IsAlternativeProject," +
		"     tblMilestones.Name AS MilestoneName," +
		"     tblMilestones.MilestoneId," +
		"     tblIssues.MustStartByDate," +
		"     tblIssues.MustEndByDate," +
		"     tblMilestoneIssues.Priority AS IssuePriorityInMilestone" +
		" FROM" +
		"     tblMilestoneIssues" +
		"         INNER JOIN tblMilestones ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId" +
		"         INNER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId" +
		" AND tblProjectPlans.Active = 1" +
		"         INNER JOIN tblIssues ON tblMilestoneIssues.IssueId = tblIssues.IssueId" +
		"         INNER JOIN tblIssueStateTypes ON tblIssues.State = tblIssueStateTypes.State" +
		" WHERE" +
		"     tblMilestoneIssues.IssueId = ?";


    /**
     * Returns an array of permissions required (an array with zero
     * length means the user needs no permission at all).
     */
    public PermissionBase[] getRequiredPermissions(
		ServletContext callerServletContext, 
		HttpServletRequest request,
        Element descriptor)
    {
        return m_aiRequiredPermissions;
    }

    /**
     * Unlike the record-set generators, this adds at most one record and takes no paging range.
     */
    public void generate
    (
    	IDatabase database,
		Connection con,
		Element descriptor,
		ServletContext caller,
		HttpServletRequest request,
		HttpServletResponse response,
		boolean schemaOnly
    )
        throws SQLException, ApplicationException
    {
    	// A schema-only request adds no record.
    	if (schemaOnly)
    		return;
    	
		try
		{
            // The formatter is built on each call from this database, connection and the request's
            // preferred supported locale. It shapes the values copied from the query row.
            XMLAddData.addRecordFromProcedure(
    			descriptor,
                new KeturaFormatterImpl(
                    database,
                    con,
                    Localization.getPreferredSupportedLocaleFromRequest(caller,request)),
    			database,
				con,
				new QueryProcedure(SQL_GET_ISSUE_DETAILS, 0),
                new Object[]
                {
                    XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, descriptor)
                });
		}
		catch( ApplicationException exception ) 
		{
			// Only code -201 is tolerated; every other ApplicationException propagates unchanged
			// to the caller.
			if(exception.getErrorCode() != -201)
			{
				throw exception;
			}
			// else ignore no rows selected
		}
    }
}
