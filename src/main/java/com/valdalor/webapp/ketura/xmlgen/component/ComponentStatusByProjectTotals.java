package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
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
 * <P>
 * This class represents the XML document generator for
 * a status by project report totals document.
 * </P>
 * 
 */
public class ComponentStatusByProjectTotals implements IXMLRecordGenerator
{
  /**
   * Requires the same view topics permission as the per milestone report.
   */
  private static final PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_VIEW_TOPICS };

  /**
   * Produces a single row of sums over the component's issues in milestones of active plans. An
   * issue linked to several milestones is counted once per link. When no issue matches, each SUM
   * is null, and the formatter then writes no totals. The single placeholder takes the component
   * id.
   */
  private static final String SQL_COMPONENT_PROGRESS_TOTALS =
    "SELECT SUM(tblCacheIssueValues.WorkPlanned) AS TotalWorkPlanned, "
    + "SUM(tblCacheIssueValues.WorkDone) AS TotalWorkDone, SUM(tblCacheIssueValues.WorkRemaining) AS TotalWorkRemaining "
    + "FROM tblIssues "
    + "INNER JOIN tblCacheIssueValues ON tblIssues.IssueId = tblCacheIssueValues.IssueId AND tblIssues.ComponentId = ? "
    + "INNER JOIN tblMilestoneIssues ON tblIssues.IssueId = tblMilestoneIssues.IssueId "
    + "INNER JOIN tblMilestones ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId "
    + "INNER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId AND tblProjectPlans.Active = 1";

/**
 * The permissions do not depend on the request or element.
 */
public PermissionBase[] getRequiredPermissions( ServletContext oServletContext,
                                                HttpServletRequest oHttpRequest,
                                                Element oElement )
{
return m_aiRequiredPermissions;
}

/**
 * Writes the XML element for the fields.
 *
 * @param        oDatabase                    a database interface object
 * @param  oConnection               an active database connection
 * @param  oElement                    an element to write to
 * @param  oServletContext         a servlet context object
 * @param  oHttpServletRequest     an HTTP servlet request object
 * @param  oHttpServletResponse    an HTTP servlet response object
 * @param  bSchemaOnly             TRUE = only the schema should be generated; FALSE = generate the records also
 * @exception ApplicationException thrown if a problem occurs with the application
 * @exception SQLException         thrown if a problem occurs with the database
 */
public void generate(   IDatabase aoDatabase,
                        Connection oConnection,
                        Element oElement,
                        ServletContext oServletContext,
                        HttpServletRequest oHttpServletRequest,
                        HttpServletResponse oHttpServletResponse,
                        boolean bSchemaOnly ) throws
                                                                     SQLException,
                                                                     ApplicationException
{
    // Generate the schema element
    Element oSchemaElement = XMLAddData.addSchemaElement( oElement );

    // Add the schema items
    XMLAddData.addSchemaItem( oSchemaElement, "TotalWorkPlanned", FieldDisplaySizes.SIZE_INTEGER );
    XMLAddData.addSchemaItem( oSchemaElement, "TotalWorkRemaining", FieldDisplaySizes.SIZE_INTEGER );
    XMLAddData.addSchemaItem( oSchemaElement, "TotalWorkDone", FieldDisplaySizes.SIZE_INTEGER );

    // If only the schema was requested, we're done
    if( bSchemaOnly )
      return;

    // Get the id of the component this document is about
    Object[] aobjSearchParameters = {  XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(oHttpServletRequest, oElement) };

    // Generate the requested records
    XMLAddData.addRecordFromProcedure( oElement,
                                       new ComponentStatusByProjectTotalsFormatter(  aoDatabase,
                                                                                       oConnection,
                                                                                       Localization.getPreferredSupportedLocaleFromRequest( oServletContext, oHttpServletRequest ) ),
                                       aoDatabase,
                                       oConnection,
                                       new QueryProcedure( SQL_COMPONENT_PROGRESS_TOTALS, 0 ),
                                       aobjSearchParameters);
    }
} // end class ComponentStatusByProjectTotals
