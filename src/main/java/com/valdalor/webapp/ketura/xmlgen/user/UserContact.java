/*
 * Adds one user's contact record to the XML response: first a schema of field names and display
 * sizes, then the data row. The permission check and the query both take the user id from the
 * object id attribute on the data parent. Viewing your own contact needs only the own-profile
 * permission, while another user's contact needs the user and contact viewing permissions. The
 * schema is written before the skipQueries check, so a schema-only request still gets every field
 * and its size.
 */
package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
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

public class UserContact implements IXMLRecordGenerator {

	/**
	 * Returned when the requested id differs from the logged-on user's id.
	 */
	private static final PermissionBase[] PERMISSIONS_TO_VIEW_ANY_USER_CONTACT = new PermissionBase[] { Permission.PERMISSION_VIEW_USERS,
			Permission.PERMISSION_VIEW_CONTACTS};

	private static final PermissionBase[] PERMISSIONS_TO_VIEW_OWN_USER_CONTACT = new PermissionBase[] { Permission.PERMISSION_VIEW_OWN_PROFILE};

	/**
	 * Selects the contact linked to the user through tblUsers.ContactId, with UserId as the only
	 * parameter. The country join is outer, so a contact with no matching country still gives a
	 * row, with null CountryId and Country. The contact type join is inner, so a contact whose
	 * type has no row in tblContactTypes gives no record.
	 */
	private static final String SQL_GET_USER_CONTACT = //
	"SELECT " + //
			"Address1, " + //
			"Address2, " + //
			"BusinessFax, " + //
			"BusinessPhone, " + //
			"City, " + //
			"Company, " + //
			"tblContacts.ContactId, " + //
			"tblContacts.ContactTypeId, "  + //
			"ContactTypeName, " + //
			"tblCountries.CountryId, " + //
			"tblCountries.Name AS Country, " + //
			"Email, " + //
			"FirstName, " + //
			"JobTitle, " + //
			"LastName, " + //
			"Notes, " + //
			"PostCode, " + //
			"State " + //
			"FROM tblContacts " + //
			"LEFT OUTER JOIN tblCountries ON  tblContacts.CountryId  = tblCountries.CountryId " + //
			"INNER JOIN tblUsers ON tblUsers.ContactId=tblContacts.ContactId " + //
			"INNER JOIN tblContactTypes ON tblContactTypes.ContactTypeId = tblContacts.ContactTypeId\t" + //
			"WHERE UserId = ?";

	public PermissionBase[] getRequiredPermissions(ServletContext application, HttpServletRequest request, Element dataParent) throws ApplicationException {
		// Own-profile access is chosen only when the logged-on user's id equals the data parent's
		// id attribute. For example, user 7 asking for id 7 gets the own-profile set, and asking
		// for id 9 gets the broader set.
		return com.valdalor.webapp.ketura.api.User.getLoggedOnUserId(request).equals(XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, dataParent)) ? PERMISSIONS_TO_VIEW_OWN_USER_CONTACT : PERMISSIONS_TO_VIEW_ANY_USER_CONTACT;
	}

	public void generate(IDatabase db, Connection conn, Element dataParent, ServletContext application, HttpServletRequest request, HttpServletResponse response, boolean skipQueries) throws SQLException, ApplicationException {

		Element eleTemp;
		
		// Each schema item name matches a column or alias in SQL_GET_USER_CONTACT, such as Country
		// for tblCountries.Name, and each number is that field's display size.
		eleTemp = XMLAddData.addSchemaElement(dataParent);

		XMLAddData.addSchemaItem(eleTemp, "Address1", 100);
		XMLAddData.addSchemaItem(eleTemp, "Address2", 100);
		XMLAddData.addSchemaItem(eleTemp, "BusinessFax", 64);
		XMLAddData.addSchemaItem(eleTemp, "BusinessPhone", 64);
		XMLAddData.addSchemaItem(eleTemp, "City", 64);
		XMLAddData.addSchemaItem(eleTemp, "Company", 64); 
		XMLAddData.addSchemaItem(eleTemp, "ContactId",FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(eleTemp, "ContactTypeId", FieldDisplaySizes.SIZE_INTEGER); 
		XMLAddData.addSchemaItem(eleTemp, "ContactTypeName", 64);
		XMLAddData.addSchemaItem(eleTemp, "CountryId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(eleTemp, "Country", 64);
		XMLAddData.addSchemaItem(eleTemp, "Email", 64);
		XMLAddData.addSchemaItem(eleTemp, "FirstName", 64);
		XMLAddData.addSchemaItem(eleTemp, "JobTitle", 64);
		XMLAddData.addSchemaItem(eleTemp, "LastName", 64);
		XMLAddData.addSchemaItem(eleTemp, "Notes", FieldDisplaySizes.SIZE_TEXT_STRING);
		XMLAddData.addSchemaItem(eleTemp, "PostCode", 64);
		XMLAddData.addSchemaItem(eleTemp, "State", 64);
	 
		if (skipQueries)
			return;

		// The same id attribute that chose the permission set is bound here as the UserId
		// parameter.
		Object[] iParams = new Object[] { XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, dataParent) };

		// Add the data record
		XMLAddData.addRecordFromProcedure(dataParent, ItemFormatterImpl.FORMATTER, db, conn, new QueryProcedure(SQL_GET_USER_CONTACT, 0), iParams);

	}

}
