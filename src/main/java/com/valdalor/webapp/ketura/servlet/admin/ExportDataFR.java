package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.http.response.XMLServer;
import com.valdalor.appserver.xml.AppServerKtDataCollection;
import com.valdalor.appserver.xmlgen.IXMLGeneratorBase;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.appserver.xmlgen.XMLGeneratorRegistry;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.xslt.Transform;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;


import org.xml.sax.helpers.AttributesImpl;

/**
 * This class implements the actions of when data is exported.
 *
 */
public class ExportDataFR extends AuthenticatedArticleServlet
{
	/*
	 * Post-conditions:
	 *	None.
	 * 
	 *	@see com.valdalor.appserver.servlet.AuthenticatedArticleServlet#doRequest(com.valdalor.application.db.IDatabase, java.sql.Connection, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doRequest(IDatabase oDatabase, Connection oDatabaseConnection, 
			HttpServletRequest oRequest, HttpServletResponse oResponse)
	throws ApplicationException, SQLException, IOException
	{
		// The mode parameter is read before any generation, so an unknown mode fails without
		// querying the database.
		String mode = ValueVerifier.parseParameterValueAsString (oRequest, "mode", 3, true, true); 

		// Matching is exact and case sensitive. For example, "xml" or "Csv" falls through to error
		// -101.
		if(mode.equals("XML")) {
			handleViewAsXMLLink(oDatabase, oDatabaseConnection, oRequest, oResponse);
		} else if(mode.equals("CSV")) {
			handleViewAsCSVLink(oDatabase, oDatabaseConnection, oRequest, oResponse);			
		} else {
			throw new ApplicationException(-101);
		}
	}

	/*
	 * Handle a request to view this resource as XML. Serve straight XML from the recordset generators.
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
	private void handleViewAsXMLLink (
	IDatabase oDatabase, Connection oDatabaseConnection,
	HttpServletRequest oRequest,
	HttpServletResponse oResponse
	)
	throws ApplicationException, IOException {
		try {
			// The id names the XML generator in the registry and is also the key passed to
			// getDataItem below, so both uses see the same string.
			String sRecordsetId = ValueVerifier.parseParameterValueAsString (oRequest, "id", 15728640, true, true);

			// Generate the XML form data dynamically using an XMLGenerator instance, through the use of a KtDataCollection object. The XMLGenerator instance
			// that will generate the XML will be the one that was specified as the sRecordsetId parameter, using the permissions of the user.
			// If no exceptions are thrown, serve the XML to the ServletOutputStream, and then return.

	    	AppServerKtDataCollection ktDataCollection = null;

			// Create the ktDataCollection object.
			ktDataCollection = createAppServerKtDataCollection(oDatabase, oDatabaseConnection, oRequest, oResponse, sRecordsetId, getPermissionsForUser(oDatabase, oDatabaseConnection, oRequest, oResponse), getXMLGeneratorRegistry());

			// The content type is set before getOutputStream is called and before anything is
			// written, because headers cannot change once the body has started.
			oResponse.setContentType("text/xml; charset=UTF-8");
	
    		// Any exception while serving the data item stored under sRecordsetId leaves as
    		// ApplicationException -10000 with the cause attached.
    		XMLServer.serveXML( ktDataCollection.getDataItem(sRecordsetId).getNode(), oResponse.getOutputStream() );

		}catch (Exception oException ) {
			// Wrap the exception in an application exception, and re-throw that.
			throw new ApplicationException ( -10000, oException );
		}
	}

	/*
	 * Handle a request to view this resource as CSV. Serve the XML from the recordset generators transformed to CSV.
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
	private void handleViewAsCSVLink (
	IDatabase oDatabase, Connection oDatabaseConnection,
	HttpServletRequest oRequest,
	HttpServletResponse oResponse
	)
	throws ApplicationException, IOException {
		try {
			String sRecordsetId = ValueVerifier.parseParameterValueAsString (oRequest, "id", 15728640, true, true);

			// getRealPath maps the stylesheet path onto the deployed web application. Under the
			// servlet API it returns null when the application is not expanded on disk.
			String sXSLTFilePath = oRequest.getSession().getServletContext().getRealPath("WEB-INF/TransformXmlToCsv.xslt");

			// Generate the XML form data dynamically using an XMLGenerator instance, through the use of a KtDataCollection object. The XMLGenerator instance
			// that will generate the XML will be the one that was specified as the sRecordsetId parameter, using the permissions of the user.
			// If no exceptions are thrown, serve the transformed XML to the ServletOutputStream, and then return.

	    	AppServerKtDataCollection ktDataCollection = null;

			// Create the ktDataCollection object.
			ktDataCollection = createAppServerKtDataCollection(oDatabase, oDatabaseConnection, oRequest, oResponse, sRecordsetId, getPermissionsForUser(oDatabase, oDatabaseConnection, oRequest, oResponse), getXMLGeneratorRegistry());

			// All headers are set here, before serveTransformedXML starts writing to the output
			// stream.
			oResponse.setContentType("text/plain; charset=UTF-8");
			oResponse.setContentType("application/force-download");
			// The download name is the text after the last full stop of the id. For example,
			// a.b.Issues gives Issues.csv. An id ending in a full stop throws
			// IllegalArgumentException, which is wrapped as -10000.
			oResponse.setHeader("Content-Disposition", "inline; filename = \""+getClassNameExcludingPackageName(sRecordsetId)+".csv\"");
			
			XMLServer.serveTransformedXML( "ViewAsCSV", ktDataCollection.getDataItem(sRecordsetId).getNode(), sXSLTFilePath, shouldCacheXSLT(), oResponse.getOutputStream(), Transform.INDENT_OUTPUT, ktDataCollection);

		}catch (Exception oException ) {
			// Wrap the exception in an application exception, and re-throw that.
			throw new ApplicationException ( -10000, oException );
		}
	}

	/* ======================================= Static methods (do not rely on non-static properties of this class). ========================================================= */

	/*
     * This static method can be called from other classes. It takes the same key parameter required by doRequest, and creates an AppServerKtDataCollection containing
     * that single element. It is intended to be called by FeedFR, because and Atom feed needs to render the data using much of the same code.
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
	static public AppServerKtDataCollection createAppServerKtDataCollection (
	IDatabase oDatabase, Connection oDatabaseConnection,
	HttpServletRequest oRequest,
	HttpServletResponse oResponse,
	String sRecordsetId,
	Set<Integer> permissionIds,
	XMLGeneratorRegistry generatorRegistry
	)
	throws SQLException, ApplicationException, ClassNotFoundException {
		// Get the servlet context, and then create a KtDataCollection of the correct type.
		final AppServerKtDataCollection ktDataCollection = new AppServerKtDataCollection ( oRequest.getSession().getServletContext(), oRequest, permissionIds );

		// Create an attributes list, and add the "for" as specified in the XML, if one is specified.
		AttributesImpl attributes = new AttributesImpl();
		// The value is read through getUnsafeRequestParameter. Only null and the empty string are
		// filtered out, and any other text is passed on as the for attribute unchanged.
		String sForObjectId = RequestUtilities.getUnsafeRequestParameter (oRequest, "for");
		if (sForObjectId != null && sForObjectId.length() != 0) {
			attributes.addAttribute ("", "for", "for", "CDATA", sForObjectId);
		}
		// The id attribute is added in every case, even when the registry lookup below finds no
		// usable generator.
		attributes.addAttribute ("", "id", "id", "CDATA", sRecordsetId);

		// Check if the XMLGenerator used for the recordset is for multiple objects or is suitable for a single object.
		IXMLGeneratorBase oXMLGeneratorBase = generatorRegistry.getXMLGeneratorForName(sRecordsetId);

		// If the registry returns null or a generator of neither the record nor the recordset
		// kind, neither instanceof test matches. In that case no notification is sent, and the
		// collection holds only what addData adds below.
		if ( (oXMLGeneratorBase instanceof IXMLRecordsetGenerator) || (oXMLGeneratorBase instanceof IXMLSAXRecordsetGenerator)) {
			// The XMLGenerator is for a number of objects, so indicate this is a recordset.
			attributes.addAttribute ("", "paged", "paged", "CDATA", "false"); // The recordset is never paged when it comes to the export - export the whole thing.
			ktDataCollection.receiveNotification("recordset", "kt:recordset", sRecordsetId, attributes);
		}else if ( (oXMLGeneratorBase instanceof IXMLRecordGenerator) || (oXMLGeneratorBase instanceof IXMLSAXRecordGenerator) ) {
			// The XMLGenerator is for just one object, so indicate this is a record.
			ktDataCollection.receiveNotification("record", "kt:record", sRecordsetId, attributes);
		}
	
        // Now add the data to the collection.
		XMLAddData.addData(generatorRegistry, ktDataCollection, oDatabase, oDatabaseConnection, oRequest.getSession().getServletContext(), oRequest, oResponse, 
							15);
		return ktDataCollection; // Return the ktDataCollection that has been created.
	}

	/**
	 * This method takes the fully qualified class name, and returns the part of the string starting at
	 * the last full stop. You cannot call this method passing in a pkg name, as this method's name implies,
	 * it returns the class name.
	 * 
     * Pre-conditions:
     *	sRecordsetId is not null.
     * 
     * Post-conditions
     *  Returns the part of the String sRecordsetId that appears after the last full stop, if there is a full stop in the String sRecordsetId, else, returns the String sRecordsetId.
     * 
 	 * @param sRecordsetId The String to take the class name from.
	 * @return Returns the part of the sRecordsetId that appears after the last full stop, if there is one, else, returns the whole String.
     * @exception IllegalArgumentException Thrown if sRecordsetId is null or has zero length.
	 */
	static private String getClassNameExcludingPackageName(String sRecordsetId) {
		// Null and empty are rejected first, so lastIndexOf is never called on null.
		if (sRecordsetId == null || sRecordsetId.length() == 0) {
			throw new IllegalArgumentException ("sRecordsetId must not be null or a zero length string.");
		}

		// A trailing full stop would leave nothing after it, because substring from the length
		// returns an empty string. Such an id is rejected instead.
		if (sRecordsetId.endsWith(".")) {
			throw new IllegalArgumentException ("sRecordsetId must not end in a full stop.");
		}

		// The lastIndexOf method either returns the index of the last occurrence of a string, or -1, if the string isn't found.
		int iLastIndexOfFullStop = sRecordsetId.lastIndexOf(".");

		// With no full stop the whole id is the name. For example, Issues stays Issues.
		if (iLastIndexOfFullStop == -1) {
			return sRecordsetId;
		} else {
			// For example, com.x.Issues has its last full stop at index 5, so substring(6) gives
			// Issues.
			return sRecordsetId.substring(iLastIndexOfFullStop + 1);
		}
	}
}
