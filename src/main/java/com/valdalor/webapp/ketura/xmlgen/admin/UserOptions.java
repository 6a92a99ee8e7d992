package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generates a list of user name options for use by the list control.
 */
public class UserOptions implements IXMLRecordsetGenerator {
	
	/**
	 * The set of permissions required to obtain user options.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[]{Permission.PERMISSION_VIEW_TASKS};
	
	/**
     * SQL used to obtain the UserName, FirstName, LastName and Active flag of all the Users in the system
	 * except user ids 999 and 998.
	 * We separate the active from non-active users (see UserOptionsFormatter)
	 * <p>
	 * @see #generate
	 */
	private static final String SQL_GET_USER_OPTION = "SELECT  tblUsers.UserId, UserName,  FirstName, LastName, Active FROM tblUsers INNER JOIN tblContacts ON tblContacts.ContactId = tblUsers.ContactId WHERE UserId <>999 AND UserId <> 998 ORDER BY tblUsers.Active DESC, tblUsers.UserName ASC";

	/**
	 * Return a set of PermissionBases describing the permissions required by the user to obtain a list of options.
	 * <p>
	 * @param servletContext The servlet context.
	 * @param request The servlet request.
	 * @param option The Option element.
	 * @return The permissions that the user must currently
	 *         possess to generate this XML.
	 */
	public PermissionBase[] getRequiredPermissions(final ServletContext servletContext, final HttpServletRequest request, final Element option) {
		
		// Any logged-on user gets the list without extra permission. PERMISSION_VIEW_TASKS is
		// returned only when no logged-on user id is found.
		if ( User.getLoggedOnUserId(request) != null ) {
			return NO_PERMISSION_REQUIRED;
		}
		return m_aiRequiredPermissions;
	}

	/**
	 * Generate XML describing all the Users.
	 * <p>
	 * @param iDatabase A database object.
	 * @param connection The open database connection to use for processing this request.
	 * @param option The Option element.
	 * @param servletContext The servlet context.
	 * @param request The servlet request.
	 * @param response The servlet response.
	 * @param nStartRecordNumber The start record.  This will be <code>-1</code> if the entire recordset
	 *                           should be returned, or <code>-2</code> if the meta information should
	 *                           be returned.
	 * @param nEndRecordNumber The end record number.
	 * @param processingSchema A value indicating whether we are processing only the schema.
	 * @throws SQLException A database error has occurred whilst generating this XML.
	 * @throws ApplicationException An application exception has occurred.
	 */
	public void generate(final IDatabase iDatabase, final Connection connection, final Element option, final ServletContext servletContext, final HttpServletRequest request,
			final HttpServletResponse response, final int nStartRecordNumber, final int nEndRecordNumber, final boolean processingSchema) throws SQLException, ApplicationException {

		// The schema is declared before the processingSchema check so schema-only requests still
		// describe every item.
		final Element schemaElement = XMLAddData.addSchemaElement(option);
		XMLAddData.addSchemaItem(schemaElement,"UserId",FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schemaElement,"UserName",32);
        XMLAddData.addSchemaItem(schemaElement,"FirstName",64);
        XMLAddData.addSchemaItem(schemaElement,"LastName",64);
        XMLAddData.addSchemaItem(schemaElement,"Active",1);
        // UserFirstAndLastName is not a query column. The formatter adds it, so it is declared
        // here to appear in the schema.
        XMLAddData.addSchemaItem(schemaElement,"UserFirstAndLastName",64);

		// The query orders active users first, so each ActiveGrouping label added by the formatter
		// covers one contiguous run of records. The caller's end record number is not used; -2 is
		// passed instead.
		if ( processingSchema ) {
			return;
		}

        // Get all the options from tblUsers; the formatter adds the grouping and combined name items.
		XMLAddData.addRecordsFromProcedure(
				option,
				new UserOptionsFormatter(Localization.getPreferredSupportedLocaleFromRequest(servletContext, request)),
				iDatabase,
				connection,
				new QueryProcedure(SQL_GET_USER_OPTION, 0),
				nStartRecordNumber,
				XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST);
	}
}
