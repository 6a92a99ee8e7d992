/*
 * Lists contacts with their type, job title, company and e-mail, leaving out the contact reserved
 * for deleted users and optionally narrowing the list by a search text. generate reads the filter
 * from the request or the user's stored property, converts it through ContactsToAdd, and binds it
 * into every filter placeholder of the query. Rows are formatted by a KeturaFormatterImpl built
 * for the locale the request prefers, and sorting is limited to the listed columns. Unlike the
 * other generators here, it writes no schema.
 */
package com.valdalor.webapp.ketura.xmlgen.contact;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.issue.ContactsToAdd;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class ContactList
     implements IXMLRecordsetGenerator {

     /**
      * The permissions a user requires to see this report.
      */
     private static final PermissionBase[] m_aiRequiredPermissions =
          { Permission.PERMISSION_VIEW_CONTACTS };

     /**
      * Column names a request may sort by through SortableQueryProcedure; each one is a column
      * that SQL_GET_CONTACT_LIST returns.
      */
     private static final String[] PERMITTED_SORT_BY_VALUES =
          { "FirstName", "LastName", "Email", "JobTitle", "Company", "ContactTypeName" };

     /**
      * The query for fetching a list of the contacts, optionally filtered
      * by e-mail address or name.
      */
     private static final String SQL_GET_CONTACT_LIST =
          "SELECT ContactId, FirstName, LastName, JobTitle, Company, " +
          "tblContacts.ContactTypeId, ContactTypeName, Email " +
          "   FROM tblContacts " +
          "   INNER JOIN tblContactTypes " +
          "       ON tblContacts.ContactTypeId = tblContactTypes.ContactTypeId " +
          "   WHERE (tblContacts.ContactId <> ?) " +
          "       AND IFNOTNULL(?, ~( " +
          "       UPPER(Email) LIKE UPPER(?) " +
          "       OR (UPPER(LastName) || ' ' || UPPER(FirstName) LIKE UPPER(?)) " +
          "       OR (UPPER(FirstName) || ' ' || UPPER(LastName) LIKE UPPER(?)))~)";


     public PermissionBase []getRequiredPermissions(
          ServletContext servletContext, HttpServletRequest request, Element eContext) {
          return m_aiRequiredPermissions;
     }

     public void generate(IDatabase database, Connection dbConnection, Element eContainer,
          ServletContext servletContext, HttpServletRequest request, HttpServletResponse response,
          int iStartRow, int iMaxRows, boolean bDescribeOnly)
          throws SQLException, ApplicationException {
          // A describe-only request returns before anything is added, so no schema element is
          // produced for this list.
          if(bDescribeOnly)
               return;

          // The filter comes from the ktFilterName request parameter or user property, with 64
          // passed as its length limit.
          String sFilter = ValueVerifier.parseParameterOrUserPropertyValueAsString(request,
                                                        "ktFilterName", 64, false, false);
          // Five values are bound in query order: the deleted-user contact ID for ContactId <> ?,
          // then the filter once for the IFNOTNULL test and three more times for the e-mail,
          // last-first and first-last name comparisons. The name comparisons join the names with a
          // space and upper-case both sides, so a filter of "smith john" matches a contact with
          // LastName Smith and FirstName John through the second test.
          sFilter = ContactsToAdd.getSQLSearchParameterValue(eContainer, sFilter);          
          // Fetching the list of contacts.
           
          XMLAddData.addRecordsFromProcedure(eContainer,
                                   new KeturaFormatterImpl(database, dbConnection,
                                        Localization.getPreferredSupportedLocaleFromRequest(
                                               servletContext, request)),
                                   database, dbConnection,
                                    new SortableQueryProcedure(SQL_GET_CONTACT_LIST, request, eContainer,
                                             PERMITTED_SORT_BY_VALUES),
                                   new Object[] {
                                        Integer.valueOf(Constants.CONTACT_ID_FOR_DELETED_USER),
                                        sFilter,
                                        sFilter,
                                        sFilter,
                                        sFilter},
                                   iStartRow, iMaxRows);
                                   
     }
}
