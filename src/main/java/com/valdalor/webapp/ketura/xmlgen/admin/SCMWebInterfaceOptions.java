package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.SCM;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.scm.ISCMPlugin;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Generates a list of web interfaces available for a given type of an SCM.
 */
public class SCMWebInterfaceOptions implements IXMLSAXRecordsetGenerator {

	/**
	 * Listing options requires the same permission as listing web interface fields.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[]{
		Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES};
	
	/**
	 * Generates XML output as specified by parameters
	 *  <p>
	 *  @param iDatabase A datbase object.
 	 * 	@param connection The open database connection to use for processing this
	 *                    request.
	 *  @param option The option node of the XML document that defines this request.
	 *  @param contentHandler The content handler to receive SAX events.
	 *  @param servletContext The servlet context.
	 *  @param request The servlet request.
	 *  @param response The servlet response.
	 *  @param processingSchema A boolean indicating whether the schema
	 *                    for this XML document is being processed.  If
	 *                    only the schema is to be output --- and so
	 *                    no data is needed --- then this value will be
	 *                    <code>true</code>.
	 *  @throws java.sql.SQLException A database error has occurred while 
	 *                    generating XML.
	 */
    public void generateSAX(final IDatabase iDatabase, final Connection connection, final KtDataItem option, final ContentHandler contentHandler, final ServletContext servletContext, final HttpServletRequest request, final HttpServletResponse response, final int startRecord, final int endRecord, final boolean processingSchema) throws SQLException, ApplicationException, SAXException {

    	// When both Type and ScmId are present, Type wins and the stored configuration is not
    	// read.
    	final String type;
    	if ( ValueVerifier.doesParameterExist(request, "Type") ) {
        	type = request.getParameter("Type");
    	} else if ( ValueVerifier.doesParameterExist(request, "ScmId") ) {
	        final Integer objScmId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, option);
	    	final InMemoryResultSet rs = SCM.getSCMConfiguration(iDatabase, connection, objScmId, true);
	    	if ( rs.getCountRows() != 1 ) {
	    		// Every early exit still writes a meta count of 0, so the client always receives a
	    		// count.
	    		XMLSAXAddData.addMetaItem(contentHandler,0);
	    		return;
	    	}
	    	type = (String) rs.getObject(0,"Type");
    	} else {
    		XMLSAXAddData.addMetaItem(contentHandler,0);
    		return;
    	}
    	// Only the type selects the plugin; the stored web interface id plays no part in listing
    	// options.
    	final ISCMPlugin plugin = SCM.getPlugin(type);
    	if ( plugin == null ) {
    		XMLSAXAddData.addMetaItem(contentHandler,0);
    		return;
    	}
    	final String[][] options = plugin.getWebInterfaceOptions(Localization.getPreferredSupportedLocaleFromRequest(servletContext, request));
    	// Each row must hold at least three columns in the order id, name, description.
    	assert options != null;
    	for ( int i = 0; i < options.length; i++ ) {
	    	XMLSAXAddData.startRecordElement(contentHandler);
	        XMLSAXAddData.addDataItem(contentHandler, "SCMWebInterfaceId", options[i][0]);
	        XMLSAXAddData.addDataItem(contentHandler, "SCMWebInterfaceName", options[i][1]);
		    XMLSAXAddData.addDataItem(contentHandler, "SCMWebInterfaceDescription", options[i][2]);
	    	XMLSAXAddData.endRecordElement(contentHandler);
    	}
    	// The meta count is written after the records and equals the row count. For example, three
    	// options give three records and a count of 3.
    	XMLSAXAddData.addMetaItem(contentHandler,options.length);
    }
	
	/**
	@see IXMLSAXRecordsetGenerator#getRequiredPermissions
	 */
	public PermissionBase[] getRequiredPermissions(final ServletContext servletContext, final HttpServletRequest request, final KtDataItem option) throws ApplicationException {
		return m_aiRequiredPermissions;
	}
}
