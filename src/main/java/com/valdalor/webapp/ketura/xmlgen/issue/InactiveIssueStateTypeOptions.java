package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * <P>
 * The generator class that produces the list of inactive issue state types.
 * </P>
 * 
 * @see IXMLRecordsetGenerator
 * 
 */
public class InactiveIssueStateTypeOptions implements IXMLRecordsetGenerator {
   /**
    * Only inactive state types are returned (IsActive=0), ordered by Name.
    */
   private static final String SQL_GET_ISSUE_STATE_TYPE_OPTIONS = "SELECT Description, Name, State, IsActive FROM tblIssueStateTypes WHERE IsActive=0 ORDER BY Name";
	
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
	 * @return an array of Permissions that would be required to read data. A null value
	 *          indicates that no permission checking should be performed.
	 * 
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, Element elementRecordset) {
		// No permission is needed to read this list.
		return NO_PERMISSION_REQUIRED;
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
		// The schema is built before the schema-only check, so such a request still produces the full
		// schema without reading any rows. The sizes are Name 32, Description 100 and IsActive 1,
		// which keeps IsActive to a single character.
		final Element elementSchema = XMLAddData.addSchemaElement(elementRecordset);
		XMLAddData.addSchemaItem(elementSchema, "Name", 32);
		XMLAddData.addSchemaItem(elementSchema, "State", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elementSchema, "Description", 100);
		XMLAddData.addSchemaItem(elementSchema, "IsActive", 1);
		if (bSchemaOnly) return;

		// No parameters are bound because the query has no placeholders.
		XMLAddData.addRecordsFromProcedure(elementRecordset, ItemFormatterImpl.FORMATTER, database, dbConnection, new QueryProcedure(SQL_GET_ISSUE_STATE_TYPE_OPTIONS, 0), nRecordSetSize, XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST);
	}
}
