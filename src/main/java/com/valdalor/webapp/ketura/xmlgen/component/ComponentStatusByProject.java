package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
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
 * <P>
 * This class represents the XML document generator for
 * a status by project report document.
 * </P>
 * 
 */
public class ComponentStatusByProject implements IXMLRecordsetGenerator
{
  /**
   * Unlike the component options document, this report requires the view topics permission.
   */
  private static final PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_VIEW_TOPICS };

  /**
   * Returns one row per milestone for the component's issues. Only issues linked to a milestone
   * are included, because every join here is an INNER JOIN. The Active = 1 filter sits only in the
   * qry1 subquery. Milestones of inactive plans therefore have no qry1 row and drop out of the
   * result. The qry1 columns are per plan totals, repeated on every milestone row of that plan.
   * For example, milestones planned at 10 and 30 both carry TotalProjectWorkPlanned 40. An issue
   * linked to two milestones of the same plan counts once in each milestone row and twice in the
   * plan total. Both placeholders take the same component id: the first belongs to the outer query
   * and the second to qry1. This is why the parameter array repeats the lookup. Rows are ordered
   * by plan, then by milestone order.
   */
  private static final String SQL_COMPONENT_PROGRESS_LIST =
    " SELECT "
    + "tblProjectPlans.Name AS ProjectPlanName, "
    + "tblMilestones.ProjectPlanId, "
    + "tblMilestones.Name AS MilestoneName, "
    + "tblMilestoneIssues.MilestoneId, "
    + "SUM(tblCacheIssueValues.WorkPlanned) AS TotalWorkPlanned, "
    + "SUM(tblCacheIssueValues.WorkDone) AS TotalWorkDone, "
    + "SUM(tblCacheIssueValues.WorkRemaining) AS TotalWorkRemaining, "
    + "qry1.TotalProjectWorkPlanned, "
    + "qry1.TotalProjectWorkDone, "
    + "qry1.TotalProjectWorkRemaining "
    + "FROM tblIssues "
    + "INNER JOIN tblCacheIssueValues ON tblIssues.IssueId = tblCacheIssueValues.IssueId AND tblIssues.ComponentId = ? "
    + "INNER JOIN tblMilestoneIssues ON tblIssues.IssueId = tblMilestoneIssues.IssueId "
    + "INNER JOIN tblMilestones ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId "
    + "INNER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId "
    + "INNER JOIN ( "
    + "SELECT "
    + "tblMilestones.ProjectPlanId, "
    + "SUM(tblCacheIssueValues.WorkPlanned) AS TotalProjectWorkPlanned, "
    + "SUM(tblCacheIssueValues.WorkDone) AS TotalProjectWorkDone, "
    + "SUM(tblCacheIssueValues.WorkRemaining) AS TotalProjectWorkRemaining "
    + "FROM tblIssues "
    + "INNER JOIN tblCacheIssueValues ON tblIssues.IssueId = tblCacheIssueValues.IssueId AND tblIssues.ComponentId = ? "
    + "INNER JOIN tblMilestoneIssues ON tblIssues.IssueId = tblMilestoneIssues.IssueId "
    + "INNER JOIN tblMilestones ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId "
    + "INNER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId AND tblProjectPlans.Active = 1 "
    + "GROUP BY tblMilestones.ProjectPlanId "
    + ") AS qry1 ON tblProjectPlans.ProjectPlanId = qry1.ProjectPlanId "
    + "GROUP BY tblMilestoneIssues.MilestoneId, tblMilestones.Name, tblMilestones.ProjectPlanId, qry1.TotalProjectWorkPlanned, "
    + "qry1.TotalProjectWorkDone, qry1.TotalProjectWorkRemaining,"
    + "tblMilestones.MilestoneOrder, tblProjectPlans.Name "
    + "ORDER BY "
    + " tblMilestones.ProjectPlanId, "
    + " tblMilestones.MilestoneOrder";

/**
 * Only the static permission list is returned; the request and element do not change it.
 */
public PermissionBase[] getRequiredPermissions( ServletContext oServletContext,
                                                  HttpServletRequest oHttpRequest,
                                                  Element oElement )
{
return m_aiRequiredPermissions;
}

/**
 * Writes the XML element for the document.
 *
 * @param        oDatabase                        a database interface object
 * @param  oConnection                   an active database connection
 * @param  oElement                    an element to write to
 * @param  oServletContext             a servlet context object
 * @param  oHttpServletRequest         an HTTP servlet request object
 * @param  oHttpServletResponse        an HTTP servlet response object
 * @param  iStartRecord                the index of the record to start from
 * @param  iMaximumRecord              the maximum index to return
 * @param  bSchemaOnly                 TRUE = only the schema should be generated; FALSE = generate the records also
 * @exception ApplicationException     thrown if a problem occurs with the application
 * @exception SQLException             thrown if a problem occurs with the database
 */
public void generate(   IDatabase oDatabase,
                        Connection oConnection,
                        Element oElement,
                        ServletContext oServletContext,
                        HttpServletRequest oHttpServletRequest,
                        HttpServletResponse oHttpServletResponse,
                        int iStartRecord,
                        int iMaximumRecord,
                        boolean bSchemaOnly ) throws
                                                                                 SQLException,
                                                                                 ApplicationException

  {
    // Generate the schema element
    Element oSchemaElement = XMLAddData.addSchemaElement( oElement );
    // Schema items follow the column order of the SELECT list. Names are given a size of 100, and
    // ids and work totals use the integer size.
    XMLAddData.addSchemaItem( oSchemaElement, "ProjectPlanName", 100 );
    XMLAddData.addSchemaItem( oSchemaElement, "ProjectPlanId", FieldDisplaySizes.SIZE_INTEGER );
    XMLAddData.addSchemaItem( oSchemaElement, "MilestoneName", 100 );
    XMLAddData.addSchemaItem( oSchemaElement, "MilestoneId", FieldDisplaySizes.SIZE_INTEGER );
    XMLAddData.addSchemaItem( oSchemaElement, "TotalWorkPlanned", FieldDisplaySizes.SIZE_INTEGER );
    XMLAddData.addSchemaItem( oSchemaElement, "TotalWorkDone", FieldDisplaySizes.SIZE_INTEGER );
    XMLAddData.addSchemaItem( oSchemaElement, "TotalWorkRemaining", FieldDisplaySizes.SIZE_INTEGER );
    XMLAddData.addSchemaItem( oSchemaElement, "TotalProjectWorkPlanned", FieldDisplaySizes.SIZE_INTEGER );
    XMLAddData.addSchemaItem( oSchemaElement, "TotalProjectWorkDone", FieldDisplaySizes.SIZE_INTEGER );
    XMLAddData.addSchemaItem( oSchemaElement, "TotalProjectWorkRemaining", FieldDisplaySizes.SIZE_INTEGER );

    // If only the schema was requested, we're done
    if( bSchemaOnly )
      return;

    // Get the id of the component this document is about
    Object[] aobjSearchParameters = { XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(oHttpServletRequest, oElement),
                                      XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(oHttpServletRequest, oElement )
                                    };

    // Iterate over all them records
    XMLAddData.addRecordsFromProcedure( oElement,
                                        new ComponentStatusByProjectFormatter(  oDatabase,
                                                                                oConnection,
                                                                                Localization.getPreferredSupportedLocaleFromRequest( oServletContext, oHttpServletRequest ) ),
                                        oDatabase,
                                        oConnection,
                                        new QueryProcedure( SQL_COMPONENT_PROGRESS_LIST, 0 ),
                                        aobjSearchParameters,
                                        iStartRecord,
                                        iMaximumRecord );
 }
} // end class ComponentStatusByProject
