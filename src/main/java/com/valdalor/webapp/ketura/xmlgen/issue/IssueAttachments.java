/*
 * Lists the attachments of one issue for paged, sortable display. generate declares eight row
 * items and returns when only the schema is wanted. Otherwise it binds the issue id taken from the
 * datatype element and hands the SQL, sort whitelist and paging bounds to SortableQueryProcedure
 * and XMLAddData, using the shared default formatter.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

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

/**
 * Generates attachment list.
 *
 */
public class IssueAttachments implements IXMLRecordsetGenerator
{

	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] { Permission.PERMISSION_VIEW_ISSUES };

	/**
	 * These are the sort columns allowed to SortableQueryProcedure. They are the outer query's
	 * column names, for example Length, which comes from Len AS Length.
	 */
	private static final String[] PERMITTED_SORT_BY_VALUES = { "Filename", "Description",
			"Length", "UserName", "Email", "DateTimestamp" };

	/**
	 * The innermost query picks the issue's attachments by the single placeholder and renames Len.
	 * The outer joins then add the user's name and the contact's email. Being LEFT OUTER joins,
	 * they keep attachments whose user or contact has no match, with null UserName or Email.
	 */
	private static final String SQL_ATTACHMENTS_FOR_ISSUE = "\t\tSELECT "
			+ "\tAttachmentId,  "
			+ "\tDateTimestamp, "
			+ "\tDescription, "
			+ "\tFilename, "
			+ "\tLength, "
			+ "\tUserId, "
			+ "\tUserName, "
			+ "\tEmail "
			+ "\tFROM ( "
			+ "\t\tSELECT " + "\t\t\tvw1.*, " + "\t\t\ttblUsers.UserName, "
			+ "\t\t\ttblUsers.ContactId "
			+ "\t\tFROM( "
			+ "\t\t\tSELECT "
			+ "\t\t\t\tAttachmentId,  "
			+ "\t\t\t\tDateTimestamp, "
			+ "\t\t\t\tDescription, "
			+ "\t\t\t\tFilename, "
			+ "\t\t\t\tLen AS Length, "
			+ "\t\t\t\ttblIssueAttachments.UserId "
			+ "\t\t\tFROM "
			+ "\t\t\t\ttblIssueAttachments "
			+ "\t\t\tWHERE " + "\t\t\t\ttblIssueAttachments.IssueId = ? " + "\t\t) AS vw1 "
			+ "\t\tLEFT OUTER JOIN tblUsers ON vw1.UserId = tblUsers.UserId " + ") AS vw2 "
			+ "LEFT OUTER JOIN tblContacts ON vw2.ContactId = tblContacts.ContactId";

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
		Element rowtype = XMLAddData.addSchemaElement(datatype);
		XMLAddData.addSchemaItem(rowtype, "AttachmentId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(rowtype, "UserId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(rowtype, "DateTimestamp",
				23);
		XMLAddData.addSchemaItem(rowtype, "Description", 255);
		XMLAddData.addSchemaItem(rowtype, "Email", 64);
		XMLAddData.addSchemaItem(rowtype, "Filename", 255);
		XMLAddData.addSchemaItem(rowtype, "Length", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(rowtype, "UserName", 32);
		// In schema-only mode, only the schema items above are added.
		if (schemaOnly) {
			return;
		}

		// The issue id comes from the datatype element's object id attribute and fills the only
		// placeholder.
		final Object[] aoParms = new Object[] { XMLGeneratorUtils
				.getNonNullIntegerObjectIdValueOfAttributeFor(request, datatype) };
		// Add the records to the result tree
		XMLAddData.addRecordsFromProcedure(
				datatype,
				ItemFormatterImpl.FORMATTER,
				database,
				con,
				new SortableQueryProcedure(SQL_ATTACHMENTS_FOR_ISSUE, request, datatype,
						PERMITTED_SORT_BY_VALUES), aoParms, startRecord, numberOfRecords);
	}
}
