package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.http.response.XMLServer;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.valdalor.appserver.xml.AppServerKtDataCollection;
import com.valdalor.xslt.Transform;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;


/**
 * This class implements the action of when data is exported as a feed.
 *
 */
public class FeedFR extends UnauthenticatedArticleServlet
{
	/*
	 * Post-conditions:
	 *	None.
	 * 
	 *	@see com.valdalor.appserver.servlet.UnauthenticatedArticleServlet#doRequest(com.valdalor.application.db.IDatabase, java.sql.Connection, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doRequest(IDatabase oDatabase, Connection oDatabaseConnection, 
			HttpServletRequest oRequest, HttpServletResponse oResponse)
	throws ApplicationException, SQLException, IOException
	{
		// Every request is served as a feed. Unlike ExportDataFR there is no mode parameter, and
		// the data is built by ExportDataFR.createAppServerKtDataCollection.
		handleViewAsFeedLink(oDatabase, oDatabaseConnection, oRequest, oResponse);			
	}

	/*
	 * Handle a request to view this resource as atom. The call is users ExportDataFR's static method
	 * to do get the AppServerKtDataCollection data structure. This is then serialised to Atom format
	 * (using an XSL stylesheet).
	 * 
	 * Pre-conditions:
	 *	oDatabase is not null.
	 * 	oDatabaseConnection is not null and is open.
	 * 	oRequest is not null.
	 * 	oResponse is not null and no data has been written to it yet.
	 * 
	 * Post-conditions:
	 *	None.
	 * 
	 */
	private void handleViewAsFeedLink (
	IDatabase oDatabase, Connection oDatabaseConnection,
	HttpServletRequest oRequest,
	HttpServletResponse oResponse
	)
	throws ApplicationException, IOException {
		try {
			// The id selects the generator and is also the key read back with getDataItem, as in
			// ExportDataFR.
			String sRecordsetId = ValueVerifier.parseParameterValueAsString (oRequest, "id", 15728640, true, true);

			// getRealPath returns null when the web application is not expanded on disk.
			String sXSLTFilePath = oRequest.getSession().getServletContext().getRealPath("WEB-INF/TransformXmlToFeed.xslt");

			// Generate the XML form data dynamically using an XMLGenerator instance, through the use of a KtDataCollection object. The XMLGenerator instance
			// that will generate the XML will be the one that was specified as the sRecordsetId parameter, using the permissions of the user.
			// If no exceptions are thrown, serve the transformed XML to the ServletOutputStream, and then return.
	    	AppServerKtDataCollection ktDataCollection = null;

			// Create the ktDataCollection object.
	    	ktDataCollection = ExportDataFR.createAppServerKtDataCollection(oDatabase, oDatabaseConnection, oRequest, oResponse, sRecordsetId, getPermissionsForUser(oDatabase, oDatabaseConnection, oRequest, oResponse), getXMLGeneratorRegistry());

			// This is set before the body is written. Unlike the CSV export, no charset or
			// Content-Disposition is added.
			oResponse.setContentType("application/atom+xml");
			
			XMLServer.serveTransformedXML( "ViewAsFeed", ktDataCollection.getDataItem(sRecordsetId).getNode(), sXSLTFilePath, shouldCacheXSLT(), oResponse.getOutputStream(), Transform.INDENT_OUTPUT, ktDataCollection);

		}catch (Exception oException ) {
			// The client is sent status 500 here, and then the cause is rethrown wrapped as
			// ApplicationException -10000.
			oResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// Wrap the exception in an application exception, and re-throw that.
			throw new ApplicationException ( -10000, oException );
		}
	}
}
