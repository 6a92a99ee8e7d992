package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * XML generator which returns one data item which
 * contains a mailto: URL which can be included directly
 * in a link on a page
 */
public class IssueContactsEmail implements IXMLRecordGenerator
{
    /**
     * Viewing the issue's contacts requires permission to view issues.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[]
			
			{	
				Permission.PERMISSION_VIEW_ISSUES,
				Permission.PERMISSION_VIEW_ISSUES
			};

    /**
     * The issue id is bound to both placeholders. The WHERE clause picks the issue's contacts, and
     * the join on tblIssues attaches that issue's summary to every contact row. An issue with no
     * contacts returns no rows.
     */
    private static String SQL_CONTACT_LIST_FOR_ISSUE_ID  =
		"SELECT " +
			"tblContacts.ContactId, " +
			"tblIssues.Summary AS IssueSummary, " +
            "FirstName," +
            "LastName," +
            "JobTitle," +
            "Company, " +
            "tblContacts.ContactTypeId," +
            "ContactTypeName, " +
            "Email " +
		"FROM " +
			"tblIssueContacts  " +
				"INNER JOIN tblContacts  " +
				"ON tblIssueContacts.ContactId = tblContacts.ContactId " +
				"INNER JOIN tblContactTypes  " +
				"ON tblContactTypes.ContactTypeId = tblContacts.ContactTypeId " +
				"INNER JOIN tblIssues " +
				"ON tblIssues.IssueId = ? " +
		"WHERE " +
			"(tblIssueContacts.IssueId = ?)";

    /**
     * Returns an array of permissions required (an array with zero
     * length means the user needs no permission at all).
     */
    public PermissionBase[] getRequiredPermissions(
        ServletContext caller,
        HttpServletRequest request,
        Element descriptor)
    {
        return m_aiRequiredPermissions;
    }

    /**
     * @param database The database
     * @param conn The database connection
     * @param descriptor The XML descriptor element
     * @param caller The servlet context in which this method is being
     * executed
     * @param request The servlet request in which this method is being
     * executed
     * @param response The servlet response in which this method is being
     * executed
     * @param schemaOnly True if only the schema is requested
     */
    public void generate
    (
    	IDatabase database,
		Connection conn,
		Element descriptor,
		ServletContext caller,
		HttpServletRequest request,
		HttpServletResponse response,
		boolean schemaOnly
    )
        throws SQLException, ApplicationException
    {
		Element schema;
		Object aparam[];

		// The schema is added before the schema-only and missing-id returns, so even those responses
		// declare the MailToURL item.
		schema = XMLAddData.addSchemaElement(descriptor);
		XMLAddData.addSchemaItem(schema, "MailToURL", 100);
		if(schemaOnly)
		{ return; }
		// With no issue id, only the schema is output and no data item is added.
		Integer iIssueId = XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, descriptor);
		if(iIssueId == null)
		{ return;}
        aparam = new Object[]
            { iIssueId, iIssueId };
        StringBuffer sbMailTo = new StringBuffer("mailto:");
        String strIssueSummary = "";
        // Counts the non-blank addresses appended. It decides where commas go and whether the
        // fallback URL is used.
        int iNoEmails = 0;

			// Retrieves the list of Contacts for the Issue
		Procedure sp =
            new QueryProcedure(SQL_CONTACT_LIST_FOR_ISSUE_ID, 0);
		try
			{
			database.execute(conn, sp, aparam);
			InMemoryResultSet irs = sp.getInMemoryResultSet(database);
			for (int i = 0; i < irs.getCountRows(); i++)
				{
				String strEmail = (String) irs.getObject(i,"Email");
                // Every row carries the same summary from the join, so overwriting it on each row
                // is harmless. With no rows it stays "".
                strIssueSummary = (String) irs.getObject(i,"IssueSummary");
                // Null and blank addresses are skipped, so they never leave an empty entry between
                // commas.
                if(strEmail != null && strEmail.trim().length() != 0)
                    {
                    // A comma goes only before the second and later addresses.
                    if(iNoEmails++ > 0)
                        { sbMailTo.append(','); }
                    // Every Java platform must support UTF-8, so this catch is not expected to
                    // run.
                    try{ sbMailTo.append(URLEncoder.encode(strEmail, "UTF-8")); }
                    catch(UnsupportedEncodingException e) { throw new ApplicationException(-10000); }
                    }
				}
            // Resource "1204" has the issue id and summary substituted into it, in the request's
            // preferred locale.
            String strSubject = I18nUtils.replace(
                L10n.getResourceString(
                    Localization.getPreferredSupportedLocaleFromRequest(caller,request), "1204"), iIssueId, strIssueSummary);
			// URLEncoder turns spaces into '+', which a mailto URL does not read as a space.
			// Restoring the spaces keeps the subject readable.
			try
                { sbMailTo.append( "?subject=" +
                    URLEncoder.encode(strSubject, "UTF-8").replace('+', ' ') ); }
            catch(UnsupportedEncodingException e){ throw new ApplicationException(-10000); }
            }
		finally
			{ sp.close(); }
        // With no usable addresses, the URL built above is discarded and "mailto:" plus resource
        // "1203" is output instead.
        XMLAddData.addDataItem(
            descriptor,
            "MailToURL",
            iNoEmails > 0 ?
                sbMailTo.toString()
                :
                "mailto:" + L10n.getResourceString(
                    Localization.getPreferredSupportedLocaleFromRequest(caller,request), "1203")
        );
        }
}
