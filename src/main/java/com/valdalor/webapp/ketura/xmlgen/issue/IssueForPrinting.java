/*
 * Builds the XML for one issue in a printable layout. generate first writes a schema naming every
 * output field with a size, and stops there when only the schema is wanted. Otherwise it takes the
 * issue id from the request for this generator element and runs one parameterized query. That
 * query joins the issue to its type, component, severity, state and its reported-in and fixed-in
 * component versions. The single resulting record goes out through IssueForPrintingFormatterImpl,
 * which treats the Description column specially. getRequiredPermissions gates the generator on the
 * view-issues permission.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class IssueForPrinting implements IXMLRecordGenerator
{
	/**
	 * Static and returned unchanged by getRequiredPermissions, so every caller receives this same
	 * array instance.
	 */
	private static final PermissionBase[]	m_aiRequiredPermissions = { Permission.PERMISSION_VIEW_ISSUES };

	/**
	 * tblComponentVersions is joined twice under two aliases, so one table supplies both the
	 * reported-in and the fixed-in version name and description. Those joins are LEFT OUTER, so an
	 * issue with neither version set still returns a row, with the aliased columns null. The INNER
	 * JOINs differ: an issue whose type, component, severity or state has no matching row returns
	 * no record. The single ? is bound to the issue id, and the column aliases are the names the
	 * schema in generate declares.
	 */
	private static final String SQL_ISSUE_FOR_PRINTING =
		"SELECT tblIssues.Description, FixedInComponentVersionId, aliasFixedInComponentVersions.Version AS FixedInComponentVersionName, aliasFixedInComponentVersions.Description AS FixedInComponentVersionDescription, FixedInBuild, IssueId, tblIssues.IssueType, " +
		"tblComponents.ComponentId, tblComponents.Name AS ComponentName, tblComponents.Description AS ComponentDescription, " +
		"tblIssues.ComponentVersionId, aliasReportedInComponentVersions.Version AS ComponentVersionName, aliasReportedInComponentVersions.Description AS ComponentVersionDescription, " +
		"ComponentBuild, tblIssueTypes.Name AS IssueTypeName, tblIssues.Severity, tblIssueSeverityTypes.Name AS SeverityName, tblIssueSeverityTypes.Description AS SeverityDescription, " +
		"tblIssues.State, tblIssueStateTypes.Name AS StateName, tblIssueStateTypes.Description AS StateDescription, tblIssueStateTypes.IsActive, Summary " +
		"FROM tblIssues " +
		"INNER JOIN tblIssueTypes ON tblIssueTypes.IssueType=tblIssues.IssueType " +
		"INNER JOIN tblComponents ON tblComponents.ComponentId = tblIssues.ComponentId  " +
		"INNER JOIN tblIssueSeverityTypes ON tblIssueSeverityTypes.Severity=tblIssues.Severity " +
		"INNER JOIN tblIssueStateTypes ON tblIssueStateTypes.State=tblIssues.State " +
		"LEFT OUTER JOIN tblComponentVersions aliasReportedInComponentVersions ON aliasReportedInComponentVersions.ComponentVersionId = tblIssues.ComponentVersionId " +
		"LEFT OUTER JOIN tblComponentVersions aliasFixedInComponentVersions ON aliasFixedInComponentVersions.ComponentVersionId = tblIssues.FixedInComponentVersionId " +
		"WHERE IssueId = ?";
	

	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest req, Element xmlGeneratorParams)
	{
		return m_aiRequiredPermissions;
	}

	public void generate(IDatabase db, Connection con, Element xmlGeneratorElement, ServletContext servletContext, HttpServletRequest req, HttpServletResponse res, boolean bGetSchemaOnly) throws SQLException, ApplicationException
	{
		// Get and initialize the <Schema> element
		Element elemSchema = XMLAddData.addSchemaElement(xmlGeneratorElement);
		
		// The schema is written before the bGetSchemaOnly check, so a schema-only request still
		// receives the full field list. Each name must match a column alias in
		// SQL_ISSUE_FOR_PRINTING for the record's items to line up with it. Literal sizes such as
		// 32 or 255 sit beside the FieldDisplaySizes constants used for ids and text.
		XMLAddData.addSchemaItem(elemSchema, "Description", FieldDisplaySizes.SIZE_TEXT_STRING);
		XMLAddData.addSchemaItem(elemSchema, "FixedInComponentVersionId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "FixedInComponentVersionName", 32);
		XMLAddData.addSchemaItem(elemSchema, "FixedInComponentVersionDescription", 100);
		XMLAddData.addSchemaItem(elemSchema, "FixedInBuild", 32);
		XMLAddData.addSchemaItem(elemSchema, "IssueId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "IssueType", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "ComponentName", 128);
		XMLAddData.addSchemaItem(elemSchema, "ComponentDescription", 255);
		XMLAddData.addSchemaItem(elemSchema, "ComponentVersionId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "ComponentVersionName", 32);
		XMLAddData.addSchemaItem(elemSchema, "ComponentVersionDescription", 100);
		XMLAddData.addSchemaItem(elemSchema, "ComponentBuild", 32);
		XMLAddData.addSchemaItem(elemSchema, "IssueTypeName", 64);
		XMLAddData.addSchemaItem(elemSchema, "Severity", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "SeverityName", 64);
		XMLAddData.addSchemaItem(elemSchema, "SeverityDescription", 100);
		XMLAddData.addSchemaItem(elemSchema, "State", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(elemSchema, "StateName", 32);
		XMLAddData.addSchemaItem(elemSchema, "StateDescription", 100);
		XMLAddData.addSchemaItem(elemSchema, "Summary", 255);
		
		// A schema-only request ends here, so no query runs and no formatter is built.
		if (bGetSchemaOnly) return;

		Object[] aobjParms = new Object[1];
		// This value fills the query's only placeholder: the issue id read from the request for
		// this generator element.
		aobjParms[0] = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(req, xmlGeneratorElement);

		// The preferred supported locale from the request goes to the formatter, along with the
		// same database and connection the query uses.
		IssueForPrintingFormatterImpl pFormatter = new IssueForPrintingFormatterImpl(db, con, Localization.getPreferredSupportedLocaleFromRequest(servletContext, req));
		// addRecordFromProcedure adds a single record, which suits a query filtered on one
		// IssueId.
		XMLAddData.addRecordFromProcedure(xmlGeneratorElement, pFormatter, db, con, new QueryProcedure(SQL_ISSUE_FOR_PRINTING, 0), aobjParms);
	}	
}
