/*
 * Writes one SAX record for each SCM plugin that SCM.getAvailablePlugins returns. Each record
 * holds the plugin's class name, its localized type name and name suggestion, and its suggested
 * server address and executable location. No schema is written: schema-only requests produce
 * nothing, and count and max are not used, so every plugin is listed. Access needs the global
 * system properties permission.
 */
package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.SCM;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.scm.ISCMPlugin;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Generator for &lt;SCMPluginOptions&gt;, which contains a row for each plugin available, and includes suggested
 * names, server address and executable location details.
 *
 */
public class SCMPluginOptions implements IXMLSAXRecordsetGenerator
{
	/**
  	 * Output a record for each available SCM plugin.
  	 * 
	 */
	@Override
	public void generateSAX(IDatabase db, Connection conn, KtDataItem param, ContentHandler out, ServletContext context, HttpServletRequest request,
	                  HttpServletResponse response, int count, int max, boolean schemaOnly)
                          throws SQLException, ApplicationException, SAXException
	{
		// Returns before any output, since this generator writes no schema.
		if (schemaOnly) {
			return;
		}
		
		// The assert runs only when assertions are enabled; otherwise a null iterator fails at
		// hasNext.
		Iterator<ISCMPlugin> iter = SCM.getAvailablePlugins();
		assert iter != null;
		while (iter.hasNext())
		{
			ISCMPlugin isp = iter.next();
			// Each plugin's five items are wrapped in their own start and end record elements.
			XMLSAXAddData.startRecordElement(out);
			// Uses getCanonicalName of the runtime class, which Java returns as null for local and
			// anonymous classes.
			XMLSAXAddData.addDataItem(out, "PluginClassname", isp.getClass().getCanonicalName());
			// The locale is resolved again for each of these two calls, once more per plugin.
			XMLSAXAddData.addDataItem(out, "PluginName", isp.getTypeName(Localization.getPreferredSupportedLocaleFromRequest(context, request)));
			XMLSAXAddData.addDataItem(out, "NameSuggestion", isp.getNameSuggestion(Localization.getPreferredSupportedLocaleFromRequest(context, request)));
			XMLSAXAddData.addDataItem(out, "ServerAddressSuggestion", isp.getServerAddressSuggestion());
			XMLSAXAddData.addDataItem(out, "ExecutableLocationSuggestion", isp.getExecutableLocationSuggestion());
			XMLSAXAddData.endRecordElement(out);
		}
	}

	/**
	 * A shared static array naming the one required permission.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {
		Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES
	};

	/**
	 * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator#getRequiredPermissions(ServletContext, HttpServletRequest, KtDataItem)
	 */
	@Override
	public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, KtDataItem param)
	throws ApplicationException {
		// Returns the same array instance every time.
		return m_aiRequiredPermissions;
	}
}
