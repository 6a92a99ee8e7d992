package com.valdalor.webapp.ketura.xmlgen.admin;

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
 * Generates the XML for generating the options for a contact-type-combobox
 * within the application
 */
public class ContactTypeOptions implements IXMLRecordsetGenerator
{
	/** SQL-Statement to generate the list of options */
	private static final String	SQL_GET_CONTACT_TYPES	=
															"SELECT ContactTypeId, ContactTypeName, Description FROM tblContactTypes ORDER BY ContactTypeName ASC";

	/* (non-Javadoc)
	* @see com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator#getRequiredPermissions(javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, org.w3c.dom.Element)
	*/
	public PermissionBase [] getRequiredPermissions( ServletContext sc, HttpServletRequest request, Element elPageParametersXML )
	{
		// Any user may load these options; no permission is checked.
		return NO_PERMISSION_REQUIRED;
	}

	public void generate( IDatabase db, Connection dbc, Element elData, ServletContext sc, HttpServletRequest request, HttpServletResponse response, int iParameter, int iPageSize, boolean bMetaDataOnly )
		throws SQLException, ApplicationException
	{
		Element elSchema;
		
		// The schema is written before the metadata-only return, so it is always present.
		elSchema = XMLAddData.addSchemaElement(elData);
		
		XMLAddData.addSchemaItem( elSchema, "ContactTypeId", FieldDisplaySizes.SIZE_INTEGER );
		XMLAddData.addSchemaItem( elSchema, "ContactTypeName", 64 );
		XMLAddData.addSchemaItem( elSchema, "Description", 64 );
		
		if( bMetaDataOnly == true)
		{
			return;
		}
		
		// A page size of -2 is passed instead of iPageSize, and the SQL fixes the order by
		// ContactTypeName.
		XMLAddData.addRecordsFromProcedure( elData, 
			// Use simple copying from the query to the data element
			ItemFormatterImpl.FORMATTER,
			// database 
			db, 
			// Database connection
			dbc,
			// The query; all records are returned
			new QueryProcedure( SQL_GET_CONTACT_TYPES, 0), iParameter, XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST );
	}
}
