/*
 * Produces a recordset of the components whose IDs are listed in the SelectedComponents request
 * parameter, with each one's ID, name and description. generate always writes the schema first and
 * stops there when only a description is asked for. Otherwise it builds an IN query with one
 * placeholder per selected ID and hands it to a sortable query procedure, with the IDs as bind
 * values and with iStartRow and iMaxRows passed on.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DbUtils;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class SelectedComponentsSummaries
     implements IXMLRecordsetGenerator {

     /**
      * The permissions a user requires to see this report.
      */
     private static final PermissionBase[] m_aiRequiredPermissions =
          { Permission.PERMISSION_VIEW_TASKS };

     /**
      * Sort values a request may pick through SortableQueryProcedure; this array holds a single
      * entry.
      */
     private static final String[] PERMITTED_SORT_BY_VALUES =
          { " Name" };

     /**
      * Left open after "IN (": generate appends the placeholders, the closing bracket and ORDER BY
      * Name, so this text is never run on its own.
      */
     private static final String SQL_TASKS =
          "SELECT ComponentId, Name, Description FROM tblComponents WHERE ComponentId IN (";

     public PermissionBase []getRequiredPermissions(
               ServletContext servletContext, HttpServletRequest request, Element eContext) {
          return m_aiRequiredPermissions;
     }

     public void generate(
               IDatabase database, Connection dbConnection, Element eContainer,
               ServletContext servletContext, HttpServletRequest request, HttpServletResponse response,
               int iStartRow, int iMaxRows, boolean bDescribeOnly
               )
               throws SQLException, ApplicationException {
          // Adding the XML related to the schema information (field names, field types, etc.).

          Element eSchema = XMLAddData.addSchemaElement(eContainer);

          XMLAddData.addSchemaItem(eSchema, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
          XMLAddData.addSchemaItem(eSchema, "Name", 128);
          XMLAddData.addSchemaItem(eSchema, "Description", 64);

          // Describe-only requests get the schema alone, and the request parameter is never
          // parsed.
          if(bDescribeOnly)
               return;

          // A null result means there is no selection to use; it is replaced below so the query
          // can still be built.
          Set setComponentIds = ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(request,
                                        "SelectedComponents", false, true, ' ');

          // With no selection, a single null ID keeps the IN clause valid
          // while matching no component.

          if(setComponentIds == null) {
               setComponentIds = new HashSet(1);
               setComponentIds.add(null);
          }

          // The placeholder count and the bind array both come from the same set, so they always
          // agree; three selected IDs give three placeholders and a three-element array, and the
          // null-only set gives one of each.
          XMLAddData.addRecordsFromProcedure(eContainer, ItemFormatterImpl.FORMATTER, database, dbConnection,

               new SortableQueryProcedure(SQL_TASKS + " " +
                    DbUtils.getSQLPreparedStatementParameterPlaceholders(setComponentIds.size()) + " ) ORDER BY Name",

                    request, eContainer, PERMITTED_SORT_BY_VALUES),

               setComponentIds.toArray(), iStartRow, iMaxRows);
     }
}
