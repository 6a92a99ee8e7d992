package com.valdalor.appserver.xmlgen;

import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
* Rolls back the current database transaction.
*/
public class Rollback implements IXMLSAXRecordGenerator {
	/**
	 * Retrieves the required permissions for the module being executed.
	 * @param cServletContext the servlet's context object.
	 * @param oHttpServletRequest the servlet's HTTP request object.
	 * @param dataItem the data item to be decoded and to use
	 * @return the permissions that the user must have for this module to
	 *         be executed.
	 */
	public PermissionBase[] getRequiredPermissions (ServletContext cServletContext,
			HttpServletRequest oHttpServletRequest, KtDataItem dataItem) {
		// Returns the shared no-permission constant, so any caller may run this rollback.
		return NO_PERMISSION_REQUIRED;
	}

	/**
	 * Rolls back the transaction on the given connection.
	 * @param dbDatabase the application database, if any
	 * @param dbcConnection the interactive database connection
	 * @param dataItem the data item, if any
	 * @param ch the target for the SAX stream
	 * @param cServletContext the servlet's context object
	 * @param oHttpServletRequest the servlet's HTTP request object
	 * @param oHttpServletResponse the servlet's HTTP response object
	 * @param fSkipRecord true if nothing should actually be done
	 * @throws SAXException if a SAX-related error occurs
	 * @throws SQLException if a JDBC-related error occurs
	 */
	public void generateSAX (IDatabase dbDatabase, Connection dbcConnection,
			KtDataItem dataItem, ContentHandler ch,
			ServletContext cServletContext, HttpServletRequest oHttpServletRequest,
			HttpServletResponse oHttpServletResponse, boolean fSkipRecord)
			throws SAXException, SQLException {
		// When skipping, the transaction is left as it is and no rollback happens.
		if (fSkipRecord) return;

		// Nothing is written to the SAX stream. An SQLException from the rollback goes straight to
		// the caller.
		dbDatabase.rollback(dbcConnection);
	} //	method: generateSAX
}
