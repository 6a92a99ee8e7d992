package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Lists the contacts that can still be added to one issue: contacts already linked to the issue in
 * tblIssueContacts are left out, and so is ContactId -2.
 */
public class ContactsToAdd implements IXMLRecordsetGenerator {
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {Permission.PERMISSION_VIEW_CONTACTS, Permission.PERMISSION_ADD_ISSUE_CONTACTS};
	/**
	 * These are the sort names passed to SortableQueryProcedure. Each one matches a column in the
	 * select list of SQL_CONTACT_LIST_FOR_ISSUE.
	 */
	private static final String[] PERMITTED_SORT_BY_VALUES = new String[] {"FirstName", "LastName", "Email", "JobTitle", "Company", "ContactTypeName"};
	/**
	 * There are five placeholders: the search pattern four times (the IFNOTNULL argument, email,
	 * "last first" and "first last"), then the issue id. The parameter array in generate must keep
	 * this order.
	 */
	private static final String SQL_CONTACT_LIST_FOR_ISSUE = ""
			+ "SELECT"
			+ "		tblContacts.ContactId, "
			+ "		tblContacts.FirstName, "
			+ "		tblContacts.LastName, "
			+ "		tblContacts.JobTitle,"
			+ "		tblContacts.Company, "
			+ "		tblContacts.ContactTypeId,"
			+ "		ContactTypeName, "
			+ "		tblContacts.Email"
			+ "	FROM"
			+ "		tblContacts"
			+ "			INNER JOIN tblContactTypes ON tblContacts.ContactTypeId = tblContactTypes.ContactTypeId"
			+ "	WHERE"
			+ "		ContactId <>-2"
			+ "		AND "
			+ "IFNOTNULL(?, ~("
			+ "		UPPER (Email) LIKE UPPER(?)"
			+ "		OR (UPPER (LastName) || ' ' || UPPER (FirstName) LIKE UPPER(?))"
			+ "		OR (UPPER (FirstName) || ' ' || UPPER (LastName) LIKE UPPER(?))"
			+ ")~)"
			+ "		AND tblContacts.ContactId NOT "
			+ "		IN ("
			+ "				SELECT"
			+ "					ContactId "
			+ "				FROM"
			+ "					tblIssueContacts"
			+ "				WHERE"
			+ "					IssueId=?)";

	
	/**
	 * Returns an array of Permissions that would be required to read data. A null value
	 * indicates that no permission checking should be performed.
	 * 
	 * @param servletContext
	 *           the current servlet context.
	 * @param request
	 *           the current HTTP request.
	 * @param elementRecordset
	 *           the XML tree top element of the recordset to be generated.
	 * @return the permissions to view contacts and to add issue contacts.
	 * 
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, Element elementRecordset) {
		return m_aiRequiredPermissions;
	}

	/**
	 * Generates the record set.
	 * 
	 * @param dbConnection
	 *           an open connection to the underlying database.
	 * @param servletContext
	 *           the current servlet context.
	 * @param request
	 *           the current HTTP request.
	 * @param response
	 *           the current HTTP response.
	 * @param nRecordSetSize
	 *           the maximum number of records which can be returned by this recordset generator.
	 * @param nPageSize
	 *           the size of one block; zero if no block is required.
	 * @throws java.sql.SQLException
	 *            if some error occurred in database.
	 * @throws com.valdalor.application.ApplicationException
	 *            if some other error occurred.
	 */
	public void generate(IDatabase database, Connection dbConnection, Element elementRecordset, ServletContext servletContext,
			HttpServletRequest request, HttpServletResponse response, int nRecordSetSize, int nPageSize,
			boolean bSchemaOnly) throws SQLException, ApplicationException {
		if (bSchemaOnly) return;

		final Integer issueId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, elementRecordset);
		// The ktFilterName value is limited to 64 characters. It becomes a LIKE pattern, or null
		// when it is absent or blank.
		final String searchParameterValue = getSQLSearchParameterValue(elementRecordset, ValueVerifier.parseParameterOrUserPropertyValueAsString(request, "ktFilterName", 64, false, false));
		// The same pattern fills the four filter placeholders and the issue id fills the last one.
		// This order follows the placeholders in SQL_CONTACT_LIST_FOR_ISSUE.
		XMLAddData.addRecordsFromProcedure(elementRecordset, new KeturaFormatterImpl(database, dbConnection, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request)), database, dbConnection,
			new SortableQueryProcedure(SQL_CONTACT_LIST_FOR_ISSUE, request, elementRecordset, PERMITTED_SORT_BY_VALUES),
			new Object[] {searchParameterValue, searchParameterValue, searchParameterValue, searchParameterValue, issueId}, nRecordSetSize, nPageSize);
	}

	/**
	 * Turns the filter text into a LIKE pattern. Blank or null text gives null; any other text is
	 * trimmed and wrapped in %, so " smith " becomes "%smith%". A null element throws even when
	 * there is no filter.
	 */
	public static String getSQLSearchParameterValue(Element elementRecordset, String sParameterValue) {
		if (elementRecordset == null) throw new NullPointerException("elementRecordset must not be null.");

		// Whitespace-only input counts as no filter, so it never marks the recordset as filtered.
		if (sParameterValue != null && sParameterValue.trim().length() == 0) {
			sParameterValue = null;
		}
		if (sParameterValue != null) {
			// The filtered marker is added only when a real filter value is present.
			XMLAddData.addFilteredMetaItem(elementRecordset, true);
			sParameterValue = "%" + sParameterValue.trim() + "%";
		}

		return sParameterValue;
	}
}
