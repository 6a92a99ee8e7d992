package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Returns a list of words that are ignored in searches.
 */
public class StopList implements IXMLRecordsetGenerator {
	
	/**
	 * The set of permissions required to obtain a stop list.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[]{Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES};
	
	/**
	 * The values in the user's Option that the sql can be sorted by.
	 */
	private static final String[] PERMITTED_SORT_BY_VALUES = new String[]{
		"Word"};

	/**
     * SQL used to obtain all the words in the stop list.
	 * <p>
	 * @see #generate
	 */
	private static final String SQL_GET_STOP_WORDS = "SELECT WordId,Word FROM tblSearchStopWords";
	
	/**
	 * Return a set of PermissionBases describing the permissions required by the user to obtain a stop list
	 * <p>
	 * @param servletContext The servlet context.
	 * @param request The servlet request.
	 * @param option The Option element.
	 * @return The permissions that the user must currently
	 *         possess to generate this XML.
	 */
	public PermissionBase[] getRequiredPermissions(final ServletContext servletContext, final HttpServletRequest request, final Element option) {
		// The same permission is required for every request and option.
		return m_aiRequiredPermissions;
	}

	/**
	 * Generate XML describing all the words in the stop list of the searching system.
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
		
		// The schema is added before the processingSchema check, so schema-only requests still
		// describe WordId and Word.
		final Element schemaElement = XMLAddData.addSchemaElement(option);
		XMLAddData.addSchemaItem(schemaElement,"WordId",FieldDisplaySizes.SIZE_INTEGER);
		// A display size of 64 is declared for Word, independent of the column's stored length.
		XMLAddData.addSchemaItem(schemaElement,"Word",64);
		
		// Schema-only requests stop here without touching the database.
		if ( processingSchema ) return;
		// The start and end record numbers are passed through unchanged, so paging and the -1 and
		// -2 conventions are handled by the shared helper. Only the names in
		// PERMITTED_SORT_BY_VALUES are offered for sorting.
		XMLAddData.addRecordsFromProcedure(
			option,
			ItemFormatterImpl.FORMATTER,
			iDatabase,
			connection,
			new SortableQueryProcedure(SQL_GET_STOP_WORDS,request,option,PERMITTED_SORT_BY_VALUES),
			nStartRecordNumber,
			nEndRecordNumber);
    }
}
