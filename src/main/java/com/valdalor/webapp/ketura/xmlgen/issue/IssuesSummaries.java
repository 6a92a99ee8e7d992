package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DbUtils;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Routine to generate the XML for the issue summaries list in the xmlgen package.
 */
public class IssuesSummaries implements IXMLRecordsetGenerator {

	private static final PermissionBase[] m_aiRequiredPermissions  =  new PermissionBase[]{Permission.PERMISSION_VIEW_ISSUES};

	
	/**
	 * Open-ended: generate appends one placeholder per selected id and the closing ") ORDER BY
	 * IssueId". The inner join leaves out issues whose state has no row in tblIssueStateTypes.
	 */
	private static final String SQL_ISSUE =	"SELECT " +
"IssueId, " +
"Summary, " +
"tblIssueStateTypes.IsActive" +
" FROM tblIssues" +
		" " + " INNER JOIN tblIssueStateTypes ON tblIssues.State = tblIssueStateTypes.State " +  		
" WHERE IssueId IN (";

	
		
	/**
	 * Creates the XMLGenerator Generator to execute the issue summaries query and Generates the XML.
	 */
	public void generate(IDatabase p_db, Connection p_dbConn, Element p_elCommand, ServletContext p_servletContext, 
		HttpServletRequest p_req, HttpServletResponse p_res, int p_iStartRecord, int p_iStopRecord, boolean p_bGenerateSchema) throws SQLException, ApplicationException {
	
		// Add in the schema definition for the issue summaries list
		Element elSchemaRoot = XMLAddData.addSchemaElement(p_elCommand);
				
		// Only IssueId and Summary are declared in the schema, although IsActive is also selected.
		XMLAddData.addSchemaItem(elSchemaRoot, "IssueId",            FieldDisplaySizes.SIZE_INTEGER);
	
		XMLAddData.addSchemaItem(elSchemaRoot, "Summary",			 255);	
			
		
		// If the schema is only to be generated then return now...
		if (p_bGenerateSchema == true)
			return;		

		Set oSetSelectedIssueIds;
		
		
		// Ids are read from the SelectedIssues parameter or user property, each prefixed with 'I'.
		// A Set collapses duplicates, so each distinct id gets exactly one placeholder. The set's
		// order is arbitrary, but the ORDER BY in the query fixes the output order.
		oSetSelectedIssueIds = ValueVerifier.parseParameterOrUserPropertyValueAsSetOfPrefixedObjectIds(p_req,
				"SelectedIssues",
				false, false, 'I');
		
		
		// If no issues were selected then retrieve the empty set of issues instead.
		if (oSetSelectedIssueIds == null)
		{
			// A set holding only null yields IN ( ? ) bound to NULL, which matches no row, so an
			// empty list is returned.
			oSetSelectedIssueIds = new HashSet(1);
			oSetSelectedIssueIds.add(null);			
		}
		
		// Use the default item formatter to format the data from the executed procedure into XML.
		XMLAddData.addRecordsFromProcedure(p_elCommand, ItemFormatterImpl.FORMATTER,
			p_db, p_dbConn, new QueryProcedure(SQL_ISSUE + " " + DbUtils.getSQLPreparedStatementParameterPlaceholders(oSetSelectedIssueIds.size()) + " ) ORDER BY IssueId", 0),
				oSetSelectedIssueIds.toArray(), p_iStartRecord, p_iStopRecord);
	}
 
	/**
	 * Determines the permission required to view the issue summaries list.
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext p_servletContext, HttpServletRequest p_req, Element p_elCommand) {
		return m_aiRequiredPermissions;
	}

	
}
