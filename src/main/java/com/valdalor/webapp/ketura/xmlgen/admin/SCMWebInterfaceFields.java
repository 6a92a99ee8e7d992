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
 * Generates a set of fields used by a web interface of an SCM.
 * 
 * The SCM type and web interface are read from the request, or from the
 * stored SCM configuration when only an SCM id is supplied.
 */
public class SCMWebInterfaceFields implements IXMLSAXRecordsetGenerator {

	/**
	 * Listing the fields requires permission to view and modify global system properties, whatever
	 * the request holds.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[]{
		Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES};
	
	/**
	 * Generates XML output as specified by parameters
	 *  
	 *  @param iDatabase A database object.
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
    	final String webInterfaceId;
    	if ( ValueVerifier.doesParameterExist(request, "Type") ) {
        	type = request.getParameter("Type");
        	// WebInterfaceId is not checked here; if the parameter is absent, getParameter returns
        	// null and that null is passed to the plugin.
        	webInterfaceId = request.getParameter("WebInterfaceId");
    	} else if ( ValueVerifier.doesParameterExist(request, "ScmId") ) {
	        final Integer objScmId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, option);
	    	final InMemoryResultSet rs = SCM.getSCMConfiguration(iDatabase, connection, objScmId, true);
	    	// Anything other than exactly one configuration row produces no records and no error.
	    	if ( rs.getCountRows() != 1 ) {
	    		return;
	    	}
	    	type = (String) rs.getObject(0,"Type");
	    	webInterfaceId = (String) rs.getObject(0,"WebInterfaceId");
    	} else {
    		// With neither Type nor ScmId, nothing is written, not even a meta count.
    		return;
    	}
    	final ISCMPlugin plugin = SCM.getPlugin(type);
    	// An SCM type with no registered plugin also produces no records.
    	if ( plugin == null ) return;
    	final String[][] fields = plugin.getWebInterfaceFields(webInterfaceId,Localization.getPreferredSupportedLocaleFromRequest(servletContext, request));
    	// Each row must hold at least five columns in the order label, suggestion, hint,
    	// annotation, size. A shorter row throws ArrayIndexOutOfBoundsException below.
    	assert fields != null;

    	// Every field row is emitted; startRecord and endRecord do not limit the output.
    	for ( int i = 0; i < fields.length; i++) {
    		XMLSAXAddData.startRecordElement(contentHandler);
    		XMLSAXAddData.addDataItem(contentHandler, "SCMWebInterfaceFieldLabel", fields[i][0]);
    		XMLSAXAddData.addDataItem(contentHandler, "SCMWebInterfaceFieldSuggestion", fields[i][1]);
    		XMLSAXAddData.addDataItem(contentHandler, "SCMWebInterfaceFieldHint", fields[i][2]);
    		XMLSAXAddData.addDataItem(contentHandler, "SCMWebInterfaceFieldAnnotation", fields[i][3]);
    		XMLSAXAddData.addDataItem(contentHandler, "SCMWebInterfaceFieldSize", fields[i][4]);
    		XMLSAXAddData.endRecordElement(contentHandler);
    	}
    }
	
	/**
	@see IXMLSAXRecordsetGenerator#getRequiredPermissions
	 */
	public PermissionBase[] getRequiredPermissions(final ServletContext servletContext, final HttpServletRequest request, final KtDataItem option) throws ApplicationException {
		return m_aiRequiredPermissions;
	}
}
