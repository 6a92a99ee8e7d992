/*
 * Lists every SCM configuration on the system as a SAX recordset. generateSAX writes nothing for
 * schema-only requests; otherwise it passes SCM.getSCMConfigurations to
 * addRecordsFromInMemoryResultSet, paged by count and max, with a private formatter that writes
 * each row. For each row the formatter copies every column, adds PluginAvailable and TypeName
 * right after Type, and collects connection details and LastChecked. It then asks the plugin for
 * the percentage synchronized, reporting null when there is no plugin or the plugin raises
 * SCMPluginException. Access needs the global system properties permission.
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
import com.valdalor.webapp.ketura.scm.SCMPluginException;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Generator for the list of SCM integrations
 *
 */
public class SCMIntegrations implements IXMLSAXRecordsetGenerator
{
	/**
  	 * Just generate a list of all SCMs on the system; the configuration of a single SCM
  	 * is generated in more detail by SCMIntegration.
  	 *
	 */
	@Override
	public void generateSAX(IDatabase db, Connection conn, KtDataItem param, ContentHandler out, ServletContext context, HttpServletRequest request,
	                  HttpServletResponse response, int count, int max, boolean schemaOnly)
                          throws SQLException, ApplicationException, SAXException
	{
		// No schema is written, so a schema-only request produces no output.
		if (schemaOnly) {
			return;
		}
		
		// A new formatter is built for each request, with the request's preferred supported
		// locale, which the formatter reads as m_locale.
		XMLSAXAddData.addRecordsFromInMemoryResultSet(out, new SCMIntegrationsFormatter(db, conn, Localization.getPreferredSupportedLocaleFromRequest(context, request)),
													  SCM.getSCMConfigurations(db, conn), count, max);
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

	/**
	 * Overrides formatItems, which this formatter uses to write one record from parallel name and
	 * value arrays.
	 */
	private static class SCMIntegrationsFormatter extends KeturaSAXFormatterImpl
	{
		/**
		 * Only forwards to the base formatter; it adds no fields of its own.
		 */
		public SCMIntegrationsFormatter(IDatabase db, Connection conn, Locale locale)
		throws SQLException, ApplicationException {
			super(db, conn, locale);
		}

		/**
		 * Output the existing configuration for each item. Indicate whether a plugin for the SCM system is available and pull-in
		 * the percentage synchronized (if available).
		 * 
		 */
		@Override
		public void formatItems(ContentHandler out, String[] asItemNames, Object[] aobjItemValues)
		throws SQLException, ApplicationException, SAXException {
			// The two arrays are parallel; a length mismatch throws before anything is written.
			if (asItemNames.length != aobjItemValues.length) {
				throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");
			}
			
			// These locals collect values from several columns, because the percentage call needs
			// all of them after the loop has run.
			ISCMPlugin plugin = null;
			String user = null, password = null, serverAddress = null, scmFileName = null;
			Long timestamp = null;
			
			// Columns are written at index i+1, so the first column has position 1.
			for (int i = 0; i < asItemNames.length; i++) 
			{
				// Every column is written unchanged, whatever its name.
				formatItem(out, i+1, asItemNames[i], aobjItemValues[i]);
				// Names match case-insensitively. The Type value must be a String, and the two
				// derived items share Type's position index.
				if (asItemNames[i].equalsIgnoreCase("Type")) 
				{
					plugin = SCM.getPlugin((String) aobjItemValues[i]);
					formatItem(out, i+1, "PluginAvailable", (plugin != null));
					// TypeName is null when no plugin is registered for the type, and is localized
					// otherwise.
					formatItem(out, i+1, "TypeName", plugin == null ? null : plugin.getTypeName(m_locale));
				}
				if (asItemNames[i].equalsIgnoreCase("Username")) {
					user = (String) aobjItemValues[i];
				}
				if (asItemNames[i].equalsIgnoreCase("Password")) {
					password = (String) aobjItemValues[i];
				}
				if (asItemNames[i].equalsIgnoreCase("ServerAddress")) {
					serverAddress = (String) aobjItemValues[i];
				}
				if (asItemNames[i].equalsIgnoreCase("ExecutableLocation")) {
					scmFileName = (String) aobjItemValues[i];
				}
				// LastChecked must hold a Long for this cast; if the column is missing, the value
				// stays null.
				if (asItemNames[i].equalsIgnoreCase("LastChecked")) {
					timestamp = (Long) aobjItemValues[i];
				}
			}
			
			// pull-in the percentage synchronized, when available
			Integer percentComplete = null;
			// plugin is only set when a Type column was seen and SCM.getPlugin found a match, so
			// rows with no Type column skip the call.
			if (plugin != null)
			{
				try 
				{
					// A null timestamp is sent as 0. For example, a row with no LastChecked column
					// results in getPercentSynchronized(m_locale, 0).
					percentComplete = plugin.getInstanceOfSCMSystem(scmFileName, serverAddress, user, password).getPercentSynchronized(m_locale, (timestamp == null) ? Long.valueOf(0) : timestamp);
				} 
				catch ( SCMPluginException e ) 
				{
					// ignore -- the percentage is then reported as unknown
				}
			}
			// report the percent completed even when the plugin is not available
			formatItem(out, -1, "PercentSynchronized", percentComplete);
		}
	}	
}
