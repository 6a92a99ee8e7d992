package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.webapp.ketura.xmlgen.admin.EventTypeOptions;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generates the event type options for issues.
 */
public class IssueEventTypeOptions implements IXMLRecordsetGenerator
{
    /**
     * Listing event type options requires no permission.
     */
    public PermissionBase[] getRequiredPermissions(
        ServletContext caller, HttpServletRequest request, Element descriptor)
    {   return NO_PERMISSION_REQUIRED; }

    /**
     * @param database The database
     * @param con The database connection
     * @param descriptor The XML descriptor element
     * @param caller The servlet context in which this method is being
     * executed
     * @param request The servlet request in which this method is being
     * executed
     * @param response The servlet response in which this method is being
     * executed
     * @param iStart The first record to generate
     * @param iCount The number of records to generate
     * @param schemaOnly True if only the schema is requested
     */
    public void generate
    (
    	IDatabase database,
		Connection con,
		Element descriptor,
		ServletContext caller,
		HttpServletRequest request,
		HttpServletResponse response,
		int iStart, int iCount, boolean schemaOnly
    )
        throws SQLException, ApplicationException
    {
		// Because of this return, the schemaOnly passed below is always false.
		if(schemaOnly)
		{ return; }
        // Options use the UK locale whatever the request's locale is. Only iStart is passed on;
        // iCount is not.
        EventTypeOptions.generateOptions(descriptor, iStart, schemaOnly, Locale.UK, true);
		}
}
