/*
 * Lists the distinct task set categories found on issues, as a one-column XML recordset that needs
 * no permission. The schema is written first, and a schema-only request returns before the query
 * runs. The query takes no parameters.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class TaskSetCategoryOptions implements IXMLRecordsetGenerator {
	/**
	 * UPPER(Category) is null exactly when Category is, so the filter only drops rows with no
	 * category.
	 */
	private static final String SQL_TASK_SET_CATEGORY_OPTIONS = " SELECT DISTINCT Category AS TaskSetCategory FROM tblIssues Where UPPER (Category) IS NOT NULL";

	public PermissionBase[] getRequiredPermissions(ServletContext servletcontext, HttpServletRequest httpservletrequest,
			Element recordsetElement) {
		return NO_PERMISSION_REQUIRED;
	}

	public void generate(IDatabase db, Connection con, Element recordsetElement, ServletContext servletcontext,
			HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse, int startIndex, int count, boolean schemaOnly)
			throws SQLException, ApplicationException {
		Element schemaElement = XMLAddData.addSchemaElement(recordsetElement);
		XMLAddData.addSchemaItem(schemaElement, "TaskSetCategory", 100);
		if (schemaOnly) {
			return;
		}
		
		// The caller's count is not used: XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST is passed where
		// the page size goes. No parameter array is given because the query has no placeholders.
		XMLAddData.addRecordsFromProcedure(recordsetElement, ItemFormatterImpl.FORMATTER, db, con,
				new QueryProcedure(SQL_TASK_SET_CATEGORY_OPTIONS, 0), startIndex, XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST);
	}

}
