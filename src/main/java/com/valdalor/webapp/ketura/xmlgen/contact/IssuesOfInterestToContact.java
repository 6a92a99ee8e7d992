/*
 * Lists the issues linked to one contact through tblIssueContacts, each with its summary, state,
 * severity and component IDs plus the display names of its type, state, severity and component.
 * generate always writes the schema, then, unless only a description is wanted, takes the contact
 * ID from the request and the container element and runs the query through a
 * SortableQueryProcedure, passing iStartRow and iMaxRows on. Viewing requires the view-issues
 * permission.
 */
package com.valdalor.webapp.ketura.xmlgen.contact;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class IssuesOfInterestToContact
     implements IXMLRecordsetGenerator {

     /**
      * The permissions a user requires to see this report.
      */
     private static final PermissionBase[] m_aiRequiredPermissions =
          { Permission.PERMISSION_VIEW_ISSUES };

     /**
      * IssueId exists in both tblIssueContacts and tblIssues, so the table-qualified forms keep
      * the sort column unambiguous in the joined query.
      */
     private static final String[] PERMITTED_SORT_BY_VALUES =
          { "tblIssues.IssueId", "tblIssues.Summary" };
      
     /**
      * The query for fetching the list of issues of interest to a contact.
      */
     private static final String SQL_ISSUE_LIST_FOR_CONTACT_ID =
          "SELECT tblIssueContacts.ContactId, tblIssues.IssueId, "
          +"tblIssues.Summary, tblIssues.State, tblIssues.Severity,"
          +"tblIssues.ComponentId,tblComponents.Name AS ComponentName, "
          +"tblIssueTypes.Name AS IssueTypeName,"
          +"tblIssueStateTypes.Name AS StateName,"
          +"tblIssueStateTypes.IsActive, tblIssueSeverityTypes.Name AS SeverityName "
          +"FROM tblIssueContacts "
          +"INNER JOIN tblIssues "
          +"ON tblIssueContacts.IssueId = tblIssues.IssueId "
          +"INNER JOIN tblComponents "
          +"ON tblIssues.ComponentId = tblComponents.ComponentId "
          +"INNER JOIN tblIssueSeverityTypes "
          +"ON tblIssues.Severity = tblIssueSeverityTypes.Severity "
          +"INNER JOIN tblIssueStateTypes "
          +"ON tblIssues.State = tblIssueStateTypes.State "
          +"INNER JOIN tblIssueTypes "
          +"ON tblIssues.IssueType = tblIssueTypes.IssueType "
          +"WHERE tblIssueContacts.ContactId = ?";

     public PermissionBase []getRequiredPermissions(
          ServletContext servletContext, HttpServletRequest request, Element eContext) {
          return m_aiRequiredPermissions;
     }

     public void generate(IDatabase database, Connection dbConnection, Element eContainer,
          ServletContext servletContext, HttpServletRequest request, HttpServletResponse response,
          int iStartRow, int iMaxRows, boolean bDescribeOnly)
          throws SQLException, ApplicationException {
          // The schema is written before the describe-only check, so even a describe request gets
          // these ten items.
          Element eSchema = XMLAddData.addSchemaElement(eContainer);

          // Item names follow the query's aliases, such as ComponentName for tblComponents.Name
          // and StateName for tblIssueStateTypes.Name.
          XMLAddData.addSchemaItem(eSchema, "ContactId", FieldDisplaySizes.SIZE_INTEGER);
          XMLAddData.addSchemaItem(eSchema, "IssueId", FieldDisplaySizes.SIZE_INTEGER);
          XMLAddData.addSchemaItem(eSchema, "Summary", 255);
          XMLAddData.addSchemaItem(eSchema, "State", FieldDisplaySizes.SIZE_INTEGER);
          XMLAddData.addSchemaItem(eSchema, "Severity", FieldDisplaySizes.SIZE_INTEGER);
          XMLAddData.addSchemaItem(eSchema, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
          XMLAddData.addSchemaItem(eSchema, "ComponentName", 100);
          XMLAddData.addSchemaItem(eSchema, "IssueTypeName", 64);
          XMLAddData.addSchemaItem(eSchema, "StateName", 64);
          XMLAddData.addSchemaItem(eSchema, "SeverityName", 64);

          if (bDescribeOnly)
               return;

          // The ID of the contact whose issues are listed.
          Object[] aobjSQLQueryParameters = { XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, eContainer) };

          // All four lookup joins are inner joins, so an issue whose component, severity, state or
          // issue type has no matching row is left out of the list rather than shown with empty
          // names; the single bind value fills the ContactId placeholder.
          XMLAddData.addRecordsFromProcedure(eContainer, ItemFormatterImpl.FORMATTER, database, dbConnection,
               new SortableQueryProcedure(SQL_ISSUE_LIST_FOR_CONTACT_ID, request, eContainer, PERMITTED_SORT_BY_VALUES),
               aobjSQLQueryParameters, iStartRow, iMaxRows);
     }
}
