/*
 * Lists every issue attached to a chosen set of milestones, one record per issue, ordered by
 * milestone order, then issue priority within the milestone, then issue id. generate reads the
 * prefixed milestone ids and the optional type, severity, state and component filters from the
 * request. It flags the output as filtered when any filter applies, fills the milestone list into
 * the query and binds the parameters in placeholder order. Each row then goes through
 * IssuesOfMilestonesFormatter together with a map of issue moves taken from the request, so the
 * formatter can report a milestone other than the stored one.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DbUtils;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.milestone.CompareMilestonesFR;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Returns all the issues of the given milestones.
 * 
 * Parameter / Attribute:
 * "Milestones": Multi Select parameter; A set of prefixed (M-prefix) milestone
 *                 ids for which the issues are being returned.
 *                 
 * Optional Parameters:
 * The following optional post / get parameters can be used to filter the issue details
 * returned for each milestone:
 * 
 * ktFilterType: Issue type filter.
 * ktFilterSeverity: Issue severity filter.
 * ktFilterState: Issue state filter.
 * ktFilterComponentId: Component id filter.
 * 
 * {@inheritDoc}
 *
 */
public class IssuesOfMilestones implements IXMLRecordsetGenerator {

    /**
     * Both viewing permissions are required whatever the request or element.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = {
        Permission.PERMISSION_VIEW_MILESTONES, Permission.PERMISSION_VIEW_ISSUES
    };
    
    /**
     * {0} is replaced with one placeholder per milestone id before the query runs. The filters sit
     * in the ON clauses of inner joins. An issue that fails any of them, or lacks a type,
     * severity, state, cache row or component, therefore drops out just as it would under a WHERE
     * clause.
     */
    private static final String SQL_GET_ISSUES_OF_MILESTONES = 
        " SELECT " + 
        " tblIssues.IssueId AS IssueId, " + 
        " tblIssues.Summary AS IssueSummary, " + 
        " tblComponents.ComponentId AS ComponentId, " +
        " tblComponents.Name AS ComponentName, " + 
        " tblIssueTypes.Name AS Type, " + 
        " tblIssueSeverityTypes.Name AS Severity, " +
        " tblIssueStateTypes.Name AS State, " + 
        " tblCacheIssueValues.WorkRemaining AS WorkRemaining, " +
        " tblCacheIssueValues.WorkPlanned AS WorkPlanned, " + 
        " qryProjectPlanMilestones.MilestoneId AS MilestoneId, " 
        + " qryProjectPlanMilestones.Name AS MilestoneName, " + 
        " qryProjectPlanMilestones.MilestoneOrder AS MilestoneOrder, " +
        " tblMilestoneIssues.Priority AS IssuePriority, " + 
        " tblIssueStateTypes.IsActive " + 
        "FROM (" + 
        " 	SELECT tblMilestones.MilestoneId, tblMilestones.Name, tblMilestones.MilestoneOrder " + 
        " 	FROM tblMilestones WHERE tblMilestones.MilestoneId IN ({0}) " + 
        ") qryProjectPlanMilestones " + 
        "INNER JOIN tblMilestoneIssues " + 
        " 	ON qryProjectPlanMilestones.MilestoneId = tblMilestoneIssues.MilestoneId " + 
        "INNER JOIN tblIssues " + 
        " 	ON tblIssues.IssueId = tblMilestoneIssues.IssueId " + 
        "INNER JOIN tblIssueTypes " + 
        " 	ON tblIssues.IssueType <> -1 " +
        " 	AND tblIssues.IssueType = tblIssueTypes.IssueType AND IFNOTNULL(?, ~tblIssues.IssueType = ?~) " + 
        "INNER JOIN tblIssueSeverityTypes " + 
        " 	ON tblIssues.Severity = tblIssueSeverityTypes.Severity " +
        " AND IFNOTNULL(?, ~tblIssues.Severity = ?~) " + 
        "INNER JOIN tblIssueStateTypes " + 
        " 	ON tblIssues.State = tblIssueStateTypes.State " +
        " AND IFNOTNULL(?, ~tblIssues.State  = ?~)" + 
        " AND IFNOTNULL(?, ~tblIssueStateTypes.IsActive = ? ~) " +
        "INNER JOIN tblCacheIssueValues " + 
        " 	ON tblIssues.IssueId = tblCacheIssueValues.IssueId " + 
        "INNER JOIN tblComponents " + 
        " 	ON tblIssues.ComponentId = tblComponents.ComponentId " +  
        " AND  IFNOTNULL(?, ~tblComponents.ComponentId = ?~)" +
        " ORDER BY qryProjectPlanMilestones.MilestoneOrder ASC, tblMilestoneIssues.Priority ASC, tblIssues.IssueId ASC";
    
    /**
     * {@inheritDoc}
     */
    public PermissionBase[] getRequiredPermissions(
            ServletContext servletContext_p, HttpServletRequest request_p, Element element_p) {
        return m_aiRequiredPermissions;
    }

    /**
     * {@inheritDoc}
     */
    public void generate(IDatabase db_p, Connection con_p, Element tag_p,
            ServletContext servletContext_p, HttpServletRequest request_p,
            HttpServletResponse response_p, int iFirstRecord_p, int iLastRecord_p,
            boolean bSchemaOnly_p) throws SQLException, ApplicationException {

        // Schema-only mode adds nothing to the tag here, unlike the totals generator.
        if (bSchemaOnly_p) {
            return;
        }

        // The ids arrive in the Milestones parameter with an M prefix. The parsed set supplies
        // both the number of IN placeholders and the first query parameters.
        Set<Integer> predecessorPrecedingMilestones = ValueVerifier
                .parseParameterValueAsSetOfPrefixedObjectIds(request_p, "Milestones", false, true, 'M');

        List<Object> sqlParameters = new ArrayList<Object>();

        //This will return the HashMap which will be required by the formatter
        HashMap<Integer, Integer[]> map = CompareMilestonesFR.getHashMapOfIssueMoves(request_p,"Issue_",":");
        
        Integer iFilterState = ValueVerifier.parseParameterOrUserPropertyValueAsOption(
                request_p, "ktFilterState", false);
        Integer iFilterType = ValueVerifier.parseParameterOrUserPropertyValueAsOption(
                request_p, "ktFilterType", false);
        Integer iFilterSeverity = ValueVerifier.parseParameterOrUserPropertyValueAsOption(
                request_p, "ktFilterSeverity", false);
        // active must be derived before the next line clears the state, since it depends on the
        // original option. For the active or inactive choice, the state comparison is dropped and
        // only IsActive filters.
        Boolean active = XMLGeneratorUtils.getIssueActiveStateFromSubmittedOptionValue(iFilterState);
        if(iFilterState != null && (iFilterState == Constants.INACTIVE_ISSUE || iFilterState == Constants.ACTIVE_ISSUE)) 
        	iFilterState = null;
        Integer iFilterComponentId = ValueVerifier.parseParameterOrUserPropertyValueAsOption(
                request_p, "ktFilterComponentId", false);
        
        
        // active is checked here too, so a state choice of -2 or -3 alone also sets this flag.
        if (iFilterType != null || iFilterSeverity != null || iFilterState != null 
                || iFilterComponentId != null || active != null) {
            XMLAddData.addFilteredMetaItem(tag_p, true);
        }

        // Order must match the placeholders: all milestone ids for IN, then the type, severity,
        // state, active and component values, each added twice for its IFNOTNULL clause.
        sqlParameters.addAll(predecessorPrecedingMilestones);
        sqlParameters.add(iFilterType);
        sqlParameters.add(iFilterType);
        sqlParameters.add(iFilterSeverity);
        sqlParameters.add(iFilterSeverity);
        sqlParameters.add(iFilterState);
        sqlParameters.add(iFilterState);
        sqlParameters.add(active);
        sqlParameters.add(active);
        sqlParameters.add(iFilterComponentId);
        sqlParameters.add(iFilterComponentId);
        
        // For three selected milestones, {0} becomes three placeholders and the first three
        // parameters are the ids. iFirstRecord_p and iLastRecord_p are passed through to bound
        // which rows become records.
        XMLAddData.addRecordsFromProcedure( tag_p,
                new IssuesOfMilestonesFormatter(
                        db_p, con_p, Localization.getPreferredSupportedLocaleFromRequest(servletContext_p, request_p), map), 
                        db_p,
                        con_p, new QueryProcedure( 
                                I18nUtils.replace(SQL_GET_ISSUES_OF_MILESTONES,
                                    DbUtils.getSQLPreparedStatementParameterPlaceholders(predecessorPrecedingMilestones.size())), 0),
                    sqlParameters.toArray(), iFirstRecord_p, iLastRecord_p);
    }
}
