/*
 * Produces the paged, sortable country list, with CountryId and Name, for callers holding the
 * global-system-properties permission. The schema is always written, and metadata-only requests
 * stop right after it. Other requests run the query through a SortableQueryProcedure and copy each
 * row unchanged.
 */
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

public class CountryList implements IXMLRecordsetGenerator
{
	
	/** Minimum-Permission-Requirements */
	private static final PermissionBase []	m_aiRequiredPermissions	= { Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES };

	/**
	 * Name is the only column a request may sort by; CountryId is not offered.
	 */
	private static final String [] PERMITTED_SORT_BY_VALUES =
	{
		"Name"
	};

	/**
	 * The statement has no ORDER BY of its own, so any row order has to come from the
	 * SortableQueryProcedure that wraps it.
	 */
	private static final String SQL_COUNTRY_LIST = "SELECT CountryId, Name FROM tblCountries";

	
	/* (non-Javadoc)
	* @see com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator#getRequiredPermissions(javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, org.w3c.dom.Element)
	*/
	public PermissionBase [] getRequiredPermissions( ServletContext sc, HttpServletRequest request, Element elPageParametersXML )
	{
		return m_aiRequiredPermissions;
	}

	public void generate( IDatabase db, Connection dbc, Element elData, ServletContext sc, HttpServletRequest request, HttpServletResponse response, int iParameter, int iPageSize, boolean bMetaDataOnly )
		throws SQLException, ApplicationException
	{
		
		Element elSchema;
		elSchema = XMLAddData.addSchemaElement( elData );
		
		// The schema is added before the metadata-only check, so it is present in both cases.
		XMLAddData.addSchemaItem( elSchema, "CountryId", FieldDisplaySizes.SIZE_INTEGER );
		XMLAddData.addSchemaItem( elSchema, "Name", 64 );
		
		if( bMetaDataOnly == true)
		{
			return;
		}
		
		// iParameter and iPageSize are passed straight through for paging.
		XMLAddData.addRecordsFromProcedure( elData, 
			// Use simple copying from the query to the data element
			ItemFormatterImpl.FORMATTER,
			// Database database 
			db, 
			// Database connection
			dbc,
			// The query
			new SortableQueryProcedure( SQL_COUNTRY_LIST, request, elData, PERMITTED_SORT_BY_VALUES), iParameter, iPageSize );

		}
}
