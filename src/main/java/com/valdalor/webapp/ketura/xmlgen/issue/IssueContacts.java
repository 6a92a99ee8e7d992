/*
 * Lists the contacts linked to one issue, with their contact type name, for paged and sortable
 * display. generate declares the row schema and stops there for schema-only requests. Otherwise it
 * binds the issue id from the datatype element's object id attribute. It then hands a
 * SortableQueryProcedure, limited to the whitelisted sort columns, to XMLAddData along with a
 * formatter built for the request's locale.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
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
 * Generates all contacts linked to an issue
 *
 */
public class IssueContacts implements IXMLRecordsetGenerator
{
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {
			Permission.PERMISSION_VIEW_ISSUES, Permission.PERMISSION_VIEW_ISSUES };

	/**
	 * These are the sort columns SortableQueryProcedure may use. Each is an output column of the
	 * outer query.
	 */
	private static final String[] PERMITTED_SORT_BY_VALUES = { "FirstName", "LastName",
			"Email", "JobTitle", "Company", "ContactTypeName" };

	/**
	 * The innermost query takes the issue's contact ids from the single placeholder, then inner
	 * joins contacts and contact types. A link whose contact or contact type has no match is
	 * therefore dropped. ContactTypeId is qualified with vw2 because tblContactTypes has a column
	 * of the same name.
	 */
	private static final String SQL_CONTACT_LIST_FOR_ISSUE_ID = "SELECT "
			+ "\tContactId, "
			+ "\tFirstName, "
			+ "\tLastName, "
			+ "\tJobTitle, "
			+ "\tCompany, "
			+ "\tvw2.ContactTypeId, "
			+ "\tContactTypeName, "
			+ "\tEmail "
			+ "FROM ( "
			+ "\t\tSELECT "
			+ "\t\t\tvw1.*, "
			+ "\t\t\tContactTypeId, "
			+ "\t\t\tFirstName, "
			+ "\t\t\tLastName, "
			+ "\t\t\tJobTitle, "
			+ "\t\t\tCompany, "
			+ "\t\t\tEmail "
			+ "FROM ( "
			+ "\t\tSELECT "
			+ "\t\t\tContactId "
			+ "\t\tFROM "
			+ "\t\t\ttblIssueContacts "
			+ "\t\tWHERE \t\t\ttblIssueContacts.IssueId = ? "
			+ ") AS vw1 "
			+ "\tINNER JOIN tblContacts ON vw1.ContactId = tblContacts.ContactId "
			+ ") AS "
			+ "vw2 INNER JOIN tblContactTypes ON vw2.ContactTypeId = tblContactTypes.ContactTypeId";

	public PermissionBase[] getRequiredPermissions(final ServletContext context, final HttpServletRequest request,
			final Element datatype)
	{
		return m_aiRequiredPermissions;
	}

	public void generate(final IDatabase database, final Connection con, final Element datatype,
			final ServletContext context, final HttpServletRequest request, final HttpServletResponse response,
			final int startRecord, final int numberOfRecords, final boolean schemaOnly) throws SQLException,
			ApplicationException
	{

		Element rowType = XMLAddData.addSchemaElement(datatype);
		// Define the schema of the various rows
		XMLAddData.addSchemaItem(rowType, "ContactId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(rowType, "FirstName", 64);
		XMLAddData.addSchemaItem(rowType, "JobTitle", 64);
		XMLAddData.addSchemaItem(rowType, "LastName", 64);
		XMLAddData.addSchemaItem(rowType, "Company", 64);
		XMLAddData.addSchemaItem(rowType, "ContactTypeId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(rowType, "ContactTypeName",
				64);
		XMLAddData.addSchemaItem(rowType, "Email", 64);

		// In schema-only mode, only the declared schema reaches the output.
		if (schemaOnly) {
			return;
		}
		// The issue id is taken from the element's object id attribute
		final Object[] oParams = new Object[] { XMLGeneratorUtils
				.getNonNullIntegerObjectIdValueOfAttributeFor(request, datatype) };

		// Add the records to the result tree
		XMLAddData.addRecordsFromProcedure(
				datatype,
				new KeturaFormatterImpl(database, con, Localization.getPreferredSupportedLocaleFromRequest(context,
						request)),
				database,
				con,
				new SortableQueryProcedure(SQL_CONTACT_LIST_FOR_ISSUE_ID, request, datatype,
						PERMITTED_SORT_BY_VALUES), oParams, startRecord, numberOfRecords);

	}

}
