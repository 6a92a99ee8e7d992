/*
 * Produces a single record holding the total work logged on all issues of a component within a
 * date range. It declares one schema field, parses the date range, and reads the component id from
 * the ComponentId request parameter. It then runs one SUM query. The formatter writes the result
 * under a different element name than the schema field.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class ComponentActivityWorkDoneTotal implements IXMLRecordGenerator
{
	public ComponentActivityWorkDoneTotal() {}

	/**
	 * Viewing any work journal is required because the total covers every user's entries.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = {Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL};
	
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request,
	                                               Element schemaElement) {
		return m_aiRequiredPermissions;
	}

	public void generate(IDatabase database, Connection connection, Element record, ServletContext context, HttpServletRequest request, HttpServletResponse response, boolean generateSchemaOnly) throws SQLException, ApplicationException
	{
		Element schemaElement=XMLAddData.addSchemaElement(record);
		XMLAddData.addSchemaItem(schemaElement,"TotalWorkDone",FieldDisplaySizes.SIZE_INTEGER);
		// Returning here skips parsing the date range and the id, so schema requests need no
		// parameters.
		if(generateSchemaOnly)
			return;

		ValueVerifier.DateRange dateRange = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(database,connection,request,context);
		// Unlike the list generators, this takes the id from the ComponentId request parameter
		// rather than from the record's id attribute.
		Integer iComponent=com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerObjectId(request,"ComponentId",true);
		QueryProcedure queryProcedure = new QueryProcedure(SQL_WORK_ENTRY_LIST_TOTAL,0);
		// A single record results because the query aggregates without GROUP BY. The parameters
		// are bound as component id, range start, then range end.
		XMLAddData.addRecordFromProcedure(record,new ComponentActivityWorkDoneTotalFormatter(database,connection, Localization.getPreferredSupportedLocaleFromRequest(context,request)),database,connection,queryProcedure,new Object[]{iComponent,dateRange.getApplicationFromAsTimestamp(),dateRange.getApplicationToAsTimestamp()});
	}
	
	
	/**
	 * With no matching work entries, SUM yields a single row containing NULL rather than 0. The
	 * bounds on StartDateTime are inclusive on both ends.
	 */
	private static final String SQL_WORK_ENTRY_LIST_TOTAL=
		"SELECT SUM(tblWorkEntries.Duration) AS TotalWorkDone "
		+"FROM "
		+"( "
		+"    SELECT tblTasks.TaskId "
		+"    FROM "
		+"    ( "
		+"        SELECT IssueId, Summary "
		+"        FROM tblIssues "
		+"        WHERE ComponentId = ? "
		+"    ) AS tblIssues "
		+"    INNER JOIN tblTasks "
		+"        ON tblTasks.IssueId = tblIssues.IssueId "
		+") AS tblTasks "
		+"   INNER JOIN tblWorkEntries ON tblTasks.TaskId = tblWorkEntries.TaskId "
		+"AND StartDateTime >= ? "
		+"AND StartDateTime <= ?";
}
