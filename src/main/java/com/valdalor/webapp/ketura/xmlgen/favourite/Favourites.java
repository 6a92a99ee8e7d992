package com.valdalor.webapp.ketura.xmlgen.favourite;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.SAXItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** Abstract base class for individual favourites implementation. */
abstract class Favourites implements IXMLSAXRecordsetGenerator
{
	/**
	 * This is the default for every favourite type: no permission is needed.
	 */
	public PermissionBase[] getRequiredPermissions(
	    ServletContext servletContext, 
        HttpServletRequest request, 
        KtDataItem dataItem
    )
		throws ApplicationException
	{
		return NO_PERMISSION_REQUIRED;
	}

	/**
	 * When schemaOnly is true nothing is written. Otherwise the subclass statement runs with the
	 * logged-on user id as its only parameter. A statement with more placeholders needs its own
	 * override, as FavouriteTasks has.
	 */
	public void generateSAX(
	    IDatabase database, 
	    Connection connection, 
	    KtDataItem dataItem, 
	    ContentHandler document, 
		ServletContext servletContext, 
		HttpServletRequest request, 
		HttpServletResponse response,
		int startIndex, 
		int maxResults, 
		boolean schemaOnly)
		throws ApplicationException, SQLException, SAXException 
	{
		if (schemaOnly) return;
		XMLSAXAddData.addRecordsFromProcedure(
		    document, 
		    SAXItemFormatterImpl.FORMATTER, 
		    database, 
		    connection, 
		    new QueryProcedure(getSqlStatement(), 0),
			new Object[]{User.getLoggedOnUserId(request)}, 
		    startIndex,
		    maxResults
		);
	}
	
	/** @return Stored-procedure name or a valid SQL statement. */
	public abstract String getSqlStatement();
}
