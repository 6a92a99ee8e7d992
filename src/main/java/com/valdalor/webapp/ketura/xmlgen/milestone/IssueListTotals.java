/*
 * Builds one XML record of work totals for the issues of a single milestone, optionally narrowed
 * by the request's issue filters. generate first declares the schema items on the tag and stops
 * there in schema-only mode. Otherwise it binds the values from prepareParameterArray to the
 * aggregate query and passes the resulting row to IssueListTotalsFormatter, which formats the work
 * figures and derives the percentage and variance items. The parameter array and the query's
 * placeholders are matched only by position, so both must keep the same order.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Returns totals of work remaining and work done of the issues of a Milestone.
 * 
 * Parameters / Attributes:
 * 
 * The procedure uses the following attributes of a parent XML tag for which the data is
 * being generated:
 * 
 * tblMilestones.MilestoneId: The id of Milestone for which to return the data.
 */
public class IssueListTotals implements IXMLRecordGenerator {

    /**
     * Both viewing permissions are required, and the same static array is returned whatever the
     * request or element.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_VIEW_MILESTONES, Permission.PERMISSION_VIEW_ISSUES };

    /**
     * Sums the cached work values over the milestone's issues and always leaves out issue type -1.
     * Because the state and cache joins are inner joins, an issue without a state type row or a
     * cache row also drops out. COUNT ignores nulls, so TaskCount is the number of matched issues
     * that have at least one task, not the number of tasks. The second subquery lists issues with
     * a task whose Complete is 0, narrowed by assignee, and the last condition refers to it. The
     * query has 14 placeholders in all.
     */
    private static final String SQL_ISSUE_LIST_TOTALS =
        "	SELECT " +
        "		SUM(tblCacheIssueValues.WorkDone) AS WorkDoneTotal," +
        "		SUM(tblCacheIssueValues.WorkPlanned) AS PlannedWorkTotal," +
        "		SUM(tblCacheIssueValues.WorkRemaining) AS WorkRemainingTotal, " +
        "      COUNT(qryTaskCount.CountOfTasks) AS TaskCount" +
        "	FROM tblMilestoneIssues" +
        "	INNER JOIN tblIssues" +
        "		ON tblMilestoneIssues.MilestoneId = ?" +
        "		AND tblIssues.IssueId = tblMilestoneIssues.IssueId" +
        "	INNER JOIN tblIssueStateTypes" +
        "		ON tblIssues.State = tblIssueStateTypes.State" +
        "	INNER JOIN tblCacheIssueValues" +
        "		ON tblIssues.IssueId = tblCacheIssueValues.IssueId " +
        "LEFT JOIN(SELECT IssueId, COUNT(*) AS CountOfTasks FROM tblTasks GROUP BY IssueId ) AS qryTaskCount ON tblIssues.IssueId = qryTaskCount.IssueId " +

        // filter on tasks assigned to the given user
        " LEFT JOIN " +
        "     (" +
        "         SELECT DISTINCT " +
        "             IssueId, 1 AS HasCompleteTasks " +
        "         FROM tblTasks " +
        "         WHERE IFNOTNULL(?, ~AssignedUserId = ?~) AND Complete = 0 " +
        "     ) AS qryIssuesWithWorkRemainingForUser ON tblIssues.IssueId = qryIssuesWithWorkRemainingForUser.IssueId" +

        "	WHERE tblIssues.IssueType <> -1" +
        "	AND IFNOTNULL(?, ~tblIssues.Severity = ?~)" +
        "	AND IFNOTNULL(?, ~tblIssues.State  = ?~)" +
        "	AND IFNOTNULL(?, ~tblIssues.IssueType = ?~)" +
        "	AND IFNOTNULL(?, ~tblIssues.ComponentId = ?~)" +
        "	AND IFNOTNULL(?, ~tblIssueStateTypes.IsActive = ?~) " +
        " AND IFNOTNULL(?, ~qryIssuesWithWorkRemainingForUser.HasCompleteTasks = 1~)" ;
        
        
    /**
     * {@inheritDoc}
     */
    public PermissionBase[] getRequiredPermissions(
            ServletContext servletContext_p, HttpServletRequest request_p,
            Element element_p) {
        return m_aiRequiredPermissions;
    }

    /**
     * {@inheritDoc}
     */
    public void generate(IDatabase db_p, Connection con_p, Element tag_p,
            ServletContext servletContext_p, HttpServletRequest request_p,
            HttpServletResponse response_p, boolean bSchemaOnly_p) throws SQLException, ApplicationException {

        // Schema items are declared before the schema-only check, so a schema request still
        // receives them. PercentageCompleteTotal is not a query column; the formatter computes it.
        Element schema =  XMLAddData.addSchemaElement(tag_p);
        
        XMLAddData.addSchemaItem(schema, "PlannedWorkTotal", FieldDisplaySizes.SIZE_INTEGER );        
        XMLAddData.addSchemaItem(schema, "WorkDoneTotal", FieldDisplaySizes.SIZE_INTEGER );
        XMLAddData.addSchemaItem(schema, "WorkRemainingTotal", FieldDisplaySizes.SIZE_INTEGER );
        
        XMLAddData.addSchemaItem(schema, "PercentageCompleteTotal", FieldDisplaySizes.SIZE_INTEGER );
        
        if (bSchemaOnly_p)
            return;

        // SUM without GROUP BY yields exactly one row, so a single record is added.
        XMLAddData.addRecordFromProcedure(tag_p,
                new IssueListTotalsFormatter(db_p, con_p,
                        Localization.getPreferredSupportedLocaleFromRequest( servletContext_p, request_p) ), db_p, con_p,
                        new QueryProcedure(SQL_ISSUE_LIST_TOTALS, 0), prepareParameterArray(tag_p,request_p));
        
    }

    /**
     * Each IFNOTNULL clause has two placeholders, so its filter value appears twice in a row. The
     * closing task-subquery check has only one, so the user id appears three times in total.
     */
    private Object[] prepareParameterArray(Element tag_p,
            HttpServletRequest request_p) throws ApplicationException {

        Integer ktFilterUserId = ValueVerifier.parseParameterOrUserPropertyValueAsOption(
                request_p, "ktFilterUserId", false);
        Integer ktFilterSeverity = ValueVerifier.parseParameterOrUserPropertyValueAsOption(
                request_p, "ktFilterSeverity", false);
        Integer ktFilterState = ValueVerifier.parseParameterOrUserPropertyValueAsOption(
                request_p, "ktFilterState", false);
        Integer ktFilterType = ValueVerifier.parseParameterOrUserPropertyValueAsOption(
                request_p, "ktFilterType", false);
        Integer ktFilterComponentId = ValueVerifier.parseParameterOrUserPropertyValueAsOption(
                request_p, "ktFilterComponentId", false);
        
        Boolean active = XMLGeneratorUtils.getIssueActiveStateFromSubmittedOptionValue(ktFilterState);
        
        Integer milestoneId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request_p, tag_p);
           
        // Stays null unless active is null, so a state option that maps to an active flag filters
        // on IsActive and is never compared with tblIssues.State.
        Integer iFilterState = null;
        if (active == null) {
            iFilterState = ktFilterState;
        }
        
        // Order follows the SQL: milestone id, user pair, then the severity, state, type,
        // component and active pairs, then the user id once more.
        return new Object[] {milestoneId,
                ktFilterUserId,
                ktFilterUserId,
            ktFilterSeverity, ktFilterSeverity,
            iFilterState, iFilterState,
            ktFilterType, ktFilterType, 
            ktFilterComponentId, ktFilterComponentId,
            active, active, 
            ktFilterUserId} ;                         
    }
}
