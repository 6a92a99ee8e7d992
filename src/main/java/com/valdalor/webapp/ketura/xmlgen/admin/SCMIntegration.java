/*
 * Emits a single SCM integration configuration as SAX data. A schema of ten named items with sizes
 * is always written first. Unless schemaOnly is set, the SCM id is read from the param element and
 * the request, the configuration row is loaded through SCM.getSCMConfiguration, and row 0 is
 * written field by field. The last item tells whether a plugin for the row's Type is loaded.
 * Access needs the global system properties permission.
 */
package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.SCM;
import com.valdalor.webapp.ketura.constants.Permission;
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
 * Generator for &lt;SCMIntegration&gt; element
 *
 */
public class SCMIntegration implements IXMLSAXRecordGenerator
{

  /**
   * Generate the single SCM integration configuration for the SCM ID taken from the parameter element
   *
   */
  public void generateSAX(IDatabase db, Connection conn, KtDataItem param, ContentHandler out, ServletContext context, HttpServletRequest request,
	                  HttpServletResponse response, boolean schemaOnly)
                          throws SQLException, ApplicationException, SAXException
  {
    // The schema is written before the schemaOnly check, so schema-only callers still get every
    // item name and its maximum length.
    XMLSAXAddData.startSchemaElement(out);
    XMLSAXAddData.addSchemaItem(out, "Name", 64);
    XMLSAXAddData.addSchemaItem(out, "Username", 32);
    XMLSAXAddData.addSchemaItem(out, "Password", 32);
    XMLSAXAddData.addSchemaItem(out, "ServerAddress", 255);
    XMLSAXAddData.addSchemaItem(out, "ExecutableLocation", 255);
    XMLSAXAddData.addSchemaItem(out, "SCMWebInterfaceId", 255);
    XMLSAXAddData.addSchemaItem(out, "SCMWebInterfaceField1", 255);
    XMLSAXAddData.addSchemaItem(out, "SCMWebInterfaceField2", 255);
    XMLSAXAddData.addSchemaItem(out, "SCMWebInterfaceField3", 255);
    XMLSAXAddData.addSchemaItem(out, "SCMWebInterfaceField4", 255);
    XMLSAXAddData.endSchemaElement(out);

    // Schema-only requests end here without reading the database.
    if(schemaOnly)
      return;

    // The id comes from XMLGeneratorUtils; only row 0 of the returned set is read below, so the
    // output describes exactly one configuration.
    InMemoryResultSet rst = SCM.getSCMConfiguration(db, conn, XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, param), true);

    // The ScmId column must hold an Integer for this cast to succeed; every other column is cast
    // to String.
    XMLSAXAddData.addDataItem(out, "ScmId", ((Integer) rst.getObject(0, "ScmId")).toString());
    XMLSAXAddData.addDataItem(out, "Type", (String) rst.getObject(0, "Type"));
    XMLSAXAddData.addDataItem(out, "Name", (String) rst.getObject(0, "Name"));
    XMLSAXAddData.addDataItem(out, "Username", (String) rst.getObject(0, "Username"));
    XMLSAXAddData.addDataItem(out, "Password", (String) rst.getObject(0, "Password"));
    XMLSAXAddData.addDataItem(out, "ServerAddress", (String) rst.getObject(0, "ServerAddress"));
    XMLSAXAddData.addDataItem(out, "ExecutableLocation", (String) rst.getObject(0, "ExecutableLocation"));
    // Database column names here lack the SCM prefix (WebInterfaceId becomes SCMWebInterfaceId,
    // and likewise Field1 to Field4).
    XMLSAXAddData.addDataItem(out, "SCMWebInterfaceId", (String) rst.getObject(0, "WebInterfaceId"));
    XMLSAXAddData.addDataItem(out, "SCMWebInterfaceField1", (String) rst.getObject(0, "WebInterfaceField1"));
    XMLSAXAddData.addDataItem(out, "SCMWebInterfaceField2", (String) rst.getObject(0, "WebInterfaceField2"));
    XMLSAXAddData.addDataItem(out, "SCMWebInterfaceField3", (String) rst.getObject(0, "WebInterfaceField3"));
    XMLSAXAddData.addDataItem(out, "SCMWebInterfaceField4", (String) rst.getObject(0, "WebInterfaceField4"));

    // Is the plugin for the indicated Type loaded?
    XMLSAXAddData.addDataItem(out, "PluginAvailable", Boolean.toString(SCM.getPlugin((String) rst.getObject(0, "Type")) != null));
  }

	/**
	 * A shared static array returned on every call, naming the single permission that guards this
	 * generator.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {
		Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES
	};

	/**
	 * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator#getRequiredPermissions(ServletContext, HttpServletRequest, KtDataItem)
	 */
	@Override
	public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, KtDataItem param)
	throws ApplicationException {
		// Returns the same array instance every time.
		return m_aiRequiredPermissions;
	}

}
