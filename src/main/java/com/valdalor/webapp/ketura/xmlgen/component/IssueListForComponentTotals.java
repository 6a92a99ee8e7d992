/*
 * Builds one XML record of summed planned, done and remaining work, plus a task count, for the
 * issues that match a component and the filters taken from request parameters or user properties.
 * generate writes the schema and stops there on a schema-only request. Otherwise it collects the
 * filter values into a parameter list whose order mirrors the placeholders of
 * SQL_ISSUE_LIST_TOTALS. The single row goes to IssueListForComponentTotalsFormatter, which
 * formats the totals and derives variance and percentage items. An ApplicationException with error
 * code -201 leaves the parent without a record, and any other exception propagates.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class IssueListForComponentTotals implements IXMLRecordGenerator
  {
    /**
     * Both permissions are listed, and the same static array is returned for every call, whatever
     * context, request or parent is passed in.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = {Permission.PERMISSION_VIEW_ISSUES, Permission.PERMISSION_VIEW_TOPICS};

    public IssueListForComponentTotals()
      {
      }

    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, Element parent)
    {
      return m_aiRequiredPermissions;
    }

    /**
     * There are fourteen placeholders: each IFNOTNULL(?, ~...?~) takes two. Generate fills the
     * first five pairs (component, severity, state, issue type, state active). The project-plan
     * pair and the two milestone comparisons follow and are appended by the milestone helper, so
     * the order of additions must match. A -2 in the first milestone slot lets every row pass that
     * clause; any other value keeps only issues without a milestone. The -3 slot works the same
     * way for issues with one. When no issue matches, SUM yields NULL for every total.
     */
    private static final String SQL_ISSUE_LIST_TOTALS = " SELECT " +
      "      SUM(vw3.WorkPlanned) AS PlannedWorkTotal, " +
      "    SUM(vw3.WorkDone) AS WorkDoneTotal , " +
      "    SUM(vw3.WorkRemaining) AS WorkRemainingTotal, " +
      "    SUM (qryComponentTaskCount.IssueTaskCount)  AS ComponentHasTasks " +
      "   FROM ( " +
      "      SELECT " +
      "       tblCacheIssueValues.WorkPlanned,  " +
      "  tblCacheIssueValues.WorkDone, " +
      "  tblCacheIssueValues.WorkRemaining,  " +
      "    vw2.IssueId " +
      "       FROM  ( " +
      "           SELECT " +
      "        vw1.* " +
      "      FROM   ( " +
      "      SELECT " +
      "        * " +
      "     FROM " +
      "      tblIssues " +
      "    WHERE  " +
      "    IFNOTNULL(?, ~tblIssues.ComponentId = ?~) " +
      "     AND IFNOTNULL(?, ~tblIssues.Severity  = ?~) " +
      "   AND IFNOTNULL(?, ~tblIssues.State  = ?~) " +
      "     AND IFNOTNULL(?, ~tblIssues.IssueType  = ?~) " +
      "    AND tblIssues.IssueType <>   -1 " + // exclude special issues
      "  ) " +
      "      AS vw1 " +
      "         INNER JOIN tblIssueStateTypes ON vw1.State = tblIssueStateTypes.State AND IFNOTNULL(?, ~tblIssueStateTypes.IsActive = ?~) " +
      "  )  " +
      "   AS vw2  " +
      "   INNER JOIN tblCacheIssueValues ON vw2.IssueId = tblCacheIssueValues.IssueId " +
      "    ) " +
      "  AS  vw3 " +
      "      LEFT JOIN tblMilestoneIssues ON  vw3.IssueId =  tblMilestoneIssues.IssueId " +
      "      LEFT JOIN tblMilestones ON tblMilestoneIssues.MilestoneId =  tblMilestones.MilestoneId " +
      "      LEFT JOIN tblProjectPlans ON tblMilestones.ProjectPlanId =   tblProjectPlans.ProjectPlanId " +
      "      LEFT JOIN  " +
      "      ( " +
      "       SELECT " +
      "        IssueId, " +
      "        COUNT(TaskId) AS IssueTaskCount " +
      "       FROM tblTasks " +
      "       GROUP BY IssueId " +
      "      ) AS qryComponentTaskCount " +
      "      ON vw3.IssueId = qryComponentTaskCount.IssueId " +
      "      WHERE IFNOTNULL(?, ~tblProjectPlans.Active = ?~) " +
      "       AND  ( ? = -2 OR tblMilestones.MilestoneId IS NULL) " +
      "        AND   (? = -3 OR tblMilestones.MilestoneId IS NOT NULL) ";

    public void generate(IDatabase db, Connection dbc, Element parent,
        ServletContext context, HttpServletRequest request,
        HttpServletResponse response, boolean schemaOnly)
      throws SQLException, ApplicationException
    {
      // The schema is written before the schemaOnly check so both kinds of request get the same
      // columns; the last three names are not selected by the query but produced by the formatter
      // from the summed values.
      Element schema = XMLAddData.addSchemaElement(parent);
      XMLAddData.addSchemaItem(schema, "PlannedWorkTotal", FieldDisplaySizes.SIZE_INTEGER);
      XMLAddData.addSchemaItem(schema, "WorkDoneTotal", FieldDisplaySizes.SIZE_INTEGER);
      XMLAddData.addSchemaItem(schema, "WorkRemainingTotal", FieldDisplaySizes.SIZE_INTEGER);
      XMLAddData.addSchemaItem(schema, "TotalWorkPlannedVariance", FieldDisplaySizes.SIZE_INTEGER);
      XMLAddData.addSchemaItem(schema, "TotalWorkPlannedVariancePercentage", FieldDisplaySizes.SIZE_INTEGER);
      XMLAddData.addSchemaItem(schema, "PercentageCompleteTotal", FieldDisplaySizes.SIZE_INTEGER);

      if(schemaOnly) return;

      IssueListForComponentTotalsFormatter formatter = new IssueListForComponentTotalsFormatter(db, dbc, Localization.getPreferredSupportedLocaleFromRequest(context, request));

      	// PARSE PARAMETERS AND/OR USER PROPERTIES THAT WILL BE USED IN FILTERS
      Integer filterIssueStateId = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterState", false);
      // ACTIVE_ISSUE and INACTIVE_ISSUE are options of the same state list rather than concrete
      // states, so they must not reach the State comparison; nulling the value makes both of its
      // placeholders null, and the active or inactive choice is applied through the IsActive
      // filter instead.
      if( filterIssueStateId != null && (filterIssueStateId.intValue() == Constants.ACTIVE_ISSUE || filterIssueStateId.intValue() == Constants.INACTIVE_ISSUE) )
        filterIssueStateId = null;

      Integer iComponentId = XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, parent);
      Integer filterSeverity = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterSeverity", false);
      // ktFilterState is parsed again here because filterIssueStateId may already have been set to
      // null above, and the helper needs the raw option to derive the Boolean.
      Boolean filterIssueStateActive = XMLGeneratorUtils.getIssueActiveStateFromSubmittedOptionValue(ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterState", false));
      Integer filterIssueTypeId = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterType", false);
      Integer filterMilestoneId = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilterMilestoneId", false);

      // Every filter value is added twice, once for the null test and once for the comparison
      // inside its IFNOTNULL pair; a null value is still added so the positions of later
      // parameters do not shift.
      ArrayList<Object> aParams = new ArrayList<Object>();
      aParams.add(iComponentId);
      aParams.add(iComponentId);
      aParams.add(filterSeverity);
      aParams.add(filterSeverity);
      aParams.add(filterIssueStateId);
      aParams.add(filterIssueStateId);
      aParams.add(filterIssueTypeId);
      aParams.add(filterIssueTypeId);
      aParams.add(filterIssueStateActive);
      aParams.add(filterIssueStateActive);
      // Appends the parameters for the project-plan and milestone clauses after the ten filter
      // values, matching their place at the end of the SQL.
      IssueListForComponent.addFilterByMilestoneQueryParameters(filterMilestoneId, aParams);

      try
      {
        // Only one record is written: the outer query has aggregates and no GROUP BY, so it
        // returns a single row.
        XMLAddData.addRecordFromProcedure(parent, formatter, db, dbc, new QueryProcedure(SQL_ISSUE_LIST_TOTALS, 0), aParams.toArray());
      }
      catch (ApplicationException applicationException)
      {
        // Error code -201 is treated as an empty result: the empty statement leaves the parent
        // holding only the schema, while every other code is rethrown unchanged.
        if (applicationException.getErrorCode() == -201)
          ;  // then don't generate any xml data in the resultset
        else
          throw applicationException;
      }

    }
  }
