/*
 * Writes the logged-on user's details as one record of named data items: the user id is taken from
 * the request, the matching user row is loaded through the api User class, and five fields are
 * copied into the SAX content handler. Any caller may request it, and nothing is written when only
 * the schema is wanted.
 */
package com.valdalor.webapp.ketura.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * The logged on user's information, i.e., <tt>UserId</tt>, <tt>UserName</tt>, <tt>FirstName</tt>, <tt>LastName</tt> and
 * <tt>PasswordHash</tt>.
 *
 * @see com.valdalor.webapp.ketura.api.User#getLoggedOnUserId(javax.servlet.http.HttpServletRequest)
 */
public class User implements IXMLSAXRecordGenerator {
    /* (non-Javadoc)
     * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator#getRequiredPermissions(javax.servlet.ServletContext,
     * javax.servlet.http.HttpServletRequest, com.valdalor.xml.KtDataItem) */
    public PermissionBase[] getRequiredPermissions(ServletContext iServletContext, HttpServletRequest iRequest,
        KtDataItem iDataItem) {
        // No permission is demanded, because the record is built only for the user identified by
        // the current request rather than for an id passed in by the caller.
        return NO_PERMISSION_REQUIRED;
    }

    /* (non-Javadoc)
     * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator#generateSAX(com.valdalor.application.db.IDatabase,
     * java.sql.Connection, com.valdalor.xml.KtDataItem, org.xml.sax.ContentHandler, javax.servlet.ServletContext,
     * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, boolean) */
    public void generateSAX(IDatabase iDatabase, Connection iConnection, KtDataItem iDataItem,
        ContentHandler iContentHandler, ServletContext iServletContext, HttpServletRequest iRequest,
        HttpServletResponse iResponse, boolean iSchemaOnly)
        throws SQLException, ApplicationException, SAXException {
        // In schema-only mode the method returns before any database lookup, so no data items are
        // produced at all.
        if (iSchemaOnly) {
            return;
        }

        Integer sUserId = com.valdalor.webapp.ketura.api.User.getLoggedOnUserId(iRequest);
        // Every column below is read from row 0 of this result set, so it must contain a row for
        // the logged-on user; each value is cast to String.
        InMemoryResultSet sUser = com.valdalor.webapp.ketura.api.User.getUserInfo(iDatabase, iConnection, sUserId);

        // The id is written from the request value itself rather than from the loaded row, so it
        // appears even though it is not read from the result set.
        XMLSAXAddData.addDataItem(iContentHandler, "UserId", sUserId.toString());
        XMLSAXAddData.addDataItem(iContentHandler, "UserName", (String) sUser.getObject(0, "UserName"));
        XMLSAXAddData.addDataItem(iContentHandler, "FirstName", (String) sUser.getObject(0, "FirstName"));
        XMLSAXAddData.addDataItem(iContentHandler, "LastName", (String) sUser.getObject(0, "LastName"));
        XMLSAXAddData.addDataItem(iContentHandler, "PasswordHash", (String) sUser.getObject(0, "PasswordHash"));
    }
}
