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
 * Generates a combobox for the different countries defined inside the system
 */
public class CountryOptions implements IXMLRecordsetGenerator
{
	
	/** Statement to retrieve the list of countries */
	private static final String			SQL_COUNTRY_OPTIONS	=	" SELECT CountryId, Name FROM tblCountries ORDER BY Name Asc";

	/* (non-Javadoc)
	* @see com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator#getRequiredPermissions(javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, org.w3c.dom.Element)
	*/
	public PermissionBase [] getRequiredPermissions( ServletContext sc, HttpServletRequest request, Element elPageParametersXML )
	{
		// Any user may load the country options; no permission is checked.
		return NO_PERMISSION_REQUIRED;
	}
	
	
	public void generate( IDatabase db, Connection dbc, Element elData, ServletContext sc, HttpServletRequest request, HttpServletResponse response, int iParameter, int iPageSize, boolean bMetaDataOnly )
		throws SQLException, ApplicationException
	{
		Element elSchema;
		
		// The schema is written before the metadata-only return, so it is always present.
		elSchema = XMLAddData.addSchemaElement(elData);
		
		XMLAddData.addSchemaItem( elSchema, "CountryId", FieldDisplaySizes.SIZE_INTEGER );
		XMLAddData.addSchemaItem( elSchema, "Name", 64 );
		
		if( bMetaDataOnly == true)
		{
			return;
		}
		
		// A page size of -2 is passed instead of iPageSize. The order is fixed by the SQL, by Name
		// ascending.
		XMLAddData.addRecordsFromProcedure( elData, 
			// Use simple copying from the query to the data element
			ItemFormatterImpl.FORMATTER, 
			// database 
			db, 
			// Database connection
			dbc,
			// The query; all records are returned
			new QueryProcedure( SQL_COUNTRY_OPTIONS, 0), iParameter, XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST );
	}
	
}
