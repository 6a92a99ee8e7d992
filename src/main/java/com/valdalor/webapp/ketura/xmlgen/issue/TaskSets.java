/*
 * Lists task sets, which are the issues whose IssueType is -1, with id, summary, description and
 * category, sorted by category, summary and id. No permission is required. After the schema,
 * generate reads an optional IssueId and an optional category from the request. Each value is
 * bound twice, once per placeholder of its IFNOTNULL filter.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class TaskSets implements IXMLRecordsetGenerator {
	/**
	 * Placeholders are bound in order: IssueId twice, then category twice, as generate supplies
	 * them.
	 */
	private static final String SQL_TASK_SET_LIST_FOR_COMPONENT = "SELECT IssueId AS TaskSetId, Summary AS TaskSetSummary, Description AS TaskSetDescription, Category AS TaskSetCategory FROM tblIssues WHERE tblIssues.IssueType = -1 AND IFNOTNULL(?, ~tblIssues.IssueId <> ?~) AND  IFNOTNULL(?, ~Category = ?~)  ORDER BY TaskSetCategory, TaskSetSummary, TaskSetId";

	public PermissionBase[] getRequiredPermissions(ServletContext servletcontext, HttpServletRequest httpservletrequest,
			Element recordsetElement) {
		return NO_PERMISSION_REQUIRED;
	}

	public void generate(IDatabase db, Connection con, Element recordsetElement, ServletContext servletcontext,
			HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse, int startIndex, int count, boolean schemaOnly)
			throws SQLException, ApplicationException {
		Element schemaElement = XMLAddData.addSchemaElement(recordsetElement);
		XMLAddData.addSchemaItem(schemaElement, "TaskSetId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schemaElement, "TaskSetSummary", 255);
		XMLAddData.addSchemaItem(schemaElement, "TaskSetDescription", FieldDisplaySizes.SIZE_TEXT_STRING); // 15 MB
		XMLAddData.addSchemaItem(schemaElement, "TaskSetCategory", 100);
		if (schemaOnly) {
			return;
		}
		
		// issueId stays null when the request carries no IssueId.
		String issueId = null;
		// The number is parsed using the digit grouping separator from the admin settings.
		Integer id = ValueVerifier.parseParameterValueAsInteger(httpservletrequest, "IssueId", false, false, Admin.getDigitGroupingSeparator(db, con));      
		if(id != null)
		  issueId = String.valueOf(id);
        // The category is read from the request parameter or the user property of the same name,
        // up to 64 characters.
        String category = ValueVerifier.parseParameterOrUserPropertyValueAsString(httpservletrequest, "ktFilterTaskSetCategory", 64, false, false);
        // The literal "any" is made null, so it is bound the same way as a missing category.
        if("any".equals(category))
    	   category = null;
        
		// The array order must match the four placeholders in the SQL: id, id, category, category.
		XMLAddData.addRecordsFromProcedure(recordsetElement, ItemFormatterImpl.FORMATTER, db, con, new QueryProcedure(SQL_TASK_SET_LIST_FOR_COMPONENT, 0), new Object[] {Utils.getInteger(issueId), Utils.getInteger(issueId), category, category}, startIndex, count);
	}
}
