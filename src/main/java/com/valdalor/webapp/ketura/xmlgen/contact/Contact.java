/*
 * Produces the full details of a single contact, chosen by the ContactId request parameter, as one
 * XML record. generate writes a schema of eighteen items that mirrors the query's columns one for
 * one, then, unless only a description is wanted, parses the ID and runs the query through
 * XMLAddData with the default item formatter. Viewing requires the view-contacts permission
 * returned by getRequiredPermissions.
 */
package com.valdalor.webapp.ketura.xmlgen.contact;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class Contact
     implements IXMLRecordGenerator {

     /**
      * The permissions a user requires to see this report.
      */
     private static final PermissionBase[] m_aiRequiredPermissions =
          { Permission.PERMISSION_VIEW_CONTACTS };

     /**
      * Countries are outer-joined, so a contact without a country still returns a row with Country
      * null; contact types are inner-joined, so a contact whose type ID has no matching type row
      * returns nothing. The one placeholder takes the contact ID.
      */
     private static final String SQL_GET_CONTACT_DETAILS =
          "SELECT Address1, Address2, BusinessFax, BusinessPhone, City, Company, ContactId, " +
          "tblContacts.ContactTypeId, ContactTypeName, tblContacts.CountryId, " +
          "tblCountries.Name AS Country," +
          "Email, FirstName, JobTitle," +
          "LastName, Notes, PostCode,  State " +
          "FROM tblContacts LEFT OUTER JOIN tblCountries " +
          "ON tblCountries.CountryId=tblContacts.CountryId " +
          "INNER JOIN tblContactTypes " +
          "ON tblContactTypes.ContactTypeId=tblContacts.ContactTypeId " +
          "WHERE ContactId = ?";

     public PermissionBase []getRequiredPermissions(
               ServletContext servletContext, HttpServletRequest request, Element eContext) {
          return m_aiRequiredPermissions;
     }
     public void generate(
               IDatabase database, Connection dbConnection, Element eContainer,
               ServletContext servletContext, HttpServletRequest request, HttpServletResponse response,
               boolean bDescribeOnly
               )
               throws SQLException, ApplicationException {
          // Adding the XML related to the schema information (field names, field types, etc.).

          Element eSchema = XMLAddData.addSchemaElement(eContainer);

          // Each item names a column or alias the query returns, such as Country for
          // tblCountries.Name; the two lists match one for one and a column added to the query
          // needs its own item here.
          XMLAddData.addSchemaItem(eSchema, "Address1", 100);
          XMLAddData.addSchemaItem(eSchema, "Address2", 100);
          XMLAddData.addSchemaItem(eSchema, "BusinessFax", 64);
          XMLAddData.addSchemaItem(eSchema, "BusinessPhone", 64);
          XMLAddData.addSchemaItem(eSchema, "City", 64);
          XMLAddData.addSchemaItem(eSchema, "Company", 64);
          XMLAddData.addSchemaItem(eSchema, "ContactId", FieldDisplaySizes.SIZE_INTEGER);
          XMLAddData.addSchemaItem(eSchema, "ContactTypeId", FieldDisplaySizes.SIZE_INTEGER);
          XMLAddData.addSchemaItem(eSchema, "ContactTypeName", 64);
          XMLAddData.addSchemaItem(eSchema, "CountryId", FieldDisplaySizes.SIZE_INTEGER);
          XMLAddData.addSchemaItem(eSchema, "Country", 64);
          XMLAddData.addSchemaItem(eSchema, "Email", 64);
          XMLAddData.addSchemaItem(eSchema, "FirstName", 64);
          XMLAddData.addSchemaItem(eSchema, "JobTitle", 64);
          XMLAddData.addSchemaItem(eSchema, "LastName", 64);
          XMLAddData.addSchemaItem(eSchema, "Notes", FieldDisplaySizes.SIZE_TEXT_STRING);
          XMLAddData.addSchemaItem(eSchema, "PostCode", 64);
          XMLAddData.addSchemaItem(eSchema, "State", 64);

          // With bDescribeOnly set, the caller receives the schema alone and the ContactId
          // parameter is never read.
          if (bDescribeOnly)
               return;

          // The ID is parsed with the digit grouping separator obtained from Admin, so the
          // parameter text is read according to that configured separator.
          Integer iContactId = ValueVerifier.parseParameterValueAsInteger(
                                   request, "ContactId", true, true,
                                   Admin.getDigitGroupingSeparator(database, dbConnection));

          // The parsed ID is the only bind value, matching the single placeholder in
          // SQL_GET_CONTACT_DETAILS.
          XMLAddData.addRecordFromProcedure(eContainer, ItemFormatterImpl.FORMATTER,
               database, dbConnection,
               new QueryProcedure(SQL_GET_CONTACT_DETAILS, 0),
               new Object[] { iContactId });
     }
}
