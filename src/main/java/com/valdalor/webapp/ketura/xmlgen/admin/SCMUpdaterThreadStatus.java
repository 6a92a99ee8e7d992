/*
 * Publishes the SCM updater's current status as one ThreadStatus data item that any caller may
 * read. Each call reads the status statically held by SCMAssociationsUpdater and converts it to
 * text.
 */
package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.db.SCMAssociationsUpdater;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Reports global transient status of the SCM updater background thread.
 */
public class SCMUpdaterThreadStatus implements IXMLSAXRecordGenerator {

	/**
	 * Uses none of the database, connection or request arguments, and emits the item even when
	 * processingSchema is true.
	 */
	@Override
	public void generateSAX(final IDatabase iDatabase, final Connection connection, final KtDataItem option, final ContentHandler contentHandler, final ServletContext servletContext, final HttpServletRequest request, final HttpServletResponse response, final boolean processingSchema) throws SQLException, ApplicationException, SAXException {

		// Read once into a local so that the null check and toString see the same value.
		final Integer statusObj = SCMAssociationsUpdater.getStatus();
		
		// may be null
		XMLSAXAddData.addDataItem(contentHandler,"ThreadStatus",statusObj == null  ? null : statusObj.toString());
	}

	@Override
	public PermissionBase[] getRequiredPermissions(final ServletContext servletContext, final HttpServletRequest request, final KtDataItem dataItem) throws ApplicationException {
		// No permission is required, whatever the request or data item.
		return NO_PERMISSION_REQUIRED;
	}
}
