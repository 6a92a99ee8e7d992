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
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generates the XML data for the Issues form. It generates just one row.
 */
public class Issue implements IXMLRecordGenerator {
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {Permission.PERMISSION_VIEW_ISSUES};
	/**
	 * Each derived table adds one lookup around the row for a single issue. Because these are
	 * inner joins, an issue with no matching component, severity, state or type row gives no
	 * record. The issue id is bound twice, first in vw1 and then in vw5.
	 */
	private static final String SQL_ISSUE = ""
			+ "	SELECT "
			+ "		vw4.*, "
			+ "		Name AS IssueTypeName, "
					// IsActiveAndCurrent - 1 if the issue is in the current milestone of an active project plan.
			+ "        vw5.IsActiveAndCurrent "
			+ "	FROM ( "
			+ "		SELECT "
			+ "			vw3.*, "
			+ "			tblIssueStateTypes.Name AS StateName, "
			+ "			tblIssueStateTypes.State AS StateId, "
			+ "			CAST(tblIssueStateTypes.IsActive AS INT) AS IsActive "
			+ "		FROM ( "
			+ "			SELECT "
			+ "				vw2.*, "
			+ "				tblIssueSeverityTypes.Name AS SeverityName "
			+ "			FROM ( "
			+ "				SELECT "
			+ "					vw1.*, "
			+ "					tblComponents.Name AS ComponentName,"
					// zero when the component has no versions
			+ "					IF (tblComponentVersions.ComponentId IS NULL, CAST (0 AS SMALLINT), tblComponents.DisplayReportedIn) AS DisplayReportedIn,"
			+ "					IF (tblComponentVersions.ComponentId IS NULL, CAST (0 AS SMALLINT), tblComponents.DisplayFixedIn) AS DisplayFixedIn "
			+ "				FROM ( "
			+ "					SELECT "
			+ "						tblIssues.Description, "
			+ "						FixedInComponentVersionId, "
			+ "						FixedInBuild,IssueId, "
			+ "						tblIssues.IssueType, "
			+ "						ComponentId, "
			+ "						ComponentVersionId, "
			+ "						ComponentBuild, "
			+ "						tblIssues.State, "
			+ "						tblIssues.Severity,"
			+ "						tblIssues.Category AS TaskSetCategory, "
			+ "                       MustStartByDate AS StartDateTime, "
			+ "                       MustEndByDate AS EndDateTime, "
			+ "						Summary "
			+ "					FROM "
			+ "						tblIssues "
			+ "					WHERE "
			+ "						IssueId = ? "
			+ "				) AS vw1 "
			+ "				INNER JOIN tblComponents ON vw1.ComponentId = tblComponents.ComponentId"
			+ "				LEFT JOIN tblComponentVersions ON tblComponentVersions.ComponentId = tblComponents.ComponentId "
			+ "			) AS vw2 "
			+ "			INNER JOIN tblIssueSeverityTypes ON vw2.Severity = tblIssueSeverityTypes.Severity "
			+ "		) AS vw3 "
			+ "		INNER JOIN tblIssueStateTypes ON vw3.State = tblIssueStateTypes.State "
			+ ") AS vw4 "
			+ "	INNER JOIN tblIssueTypes ON vw4.IssueType = tblIssueTypes.IssueType "
			+ "  INNER JOIN "
			+ "   ( "
						// qry1 returns IssueIds that are added to the active, current milestone and
						// displays IsActiveAndCurrent - true/false.
			+ "  SELECT "
			+ "            tblIssues.IssueId, "
			+ "           IF (qry1.IssueId IS NOT NULL , 1 , 0 ) AS IsActiveAndCurrent "
			+ "      FROM tblIssues "
			+ "       LEFT JOIN "
			+ "       ( "
			+ "           SELECT tblMilestoneIssues.IssueId FROM tblMilestoneIssues "
			+ "           INNER JOIN tblMilestones ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId AND tblMilestones.IsCurrent = 1 "
			+ "          INNER JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId AND tblProjectPlans.Active = 1 "
			+ "      ) AS qry1 "
			+ "       ON tblIssues.IssueId = qry1.IssueId "
			+ "       WHERE tblIssues.IssueId = ? "
			+ "   ) AS vw5 ON vw5.IssueId = vw4.IssueId ";
	
	/**
	 * Returns an array of Permissions that would be required to read data in this form.
	 * 
	 * @param servletContext
	 *           the servlet's context from which this servlet is invoked.
	 * @param request
	 *           the http servlet request.
	 * @param elementRecord
	 *           the XML element to which record data will be appended. This tag allows the user to have
	 *           context data for the generation process.
	 * @return the array of required permissions to execute this method.
	 * 
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, Element elementRecord) {
		return m_aiRequiredPermissions;
	}

	/**
	 * Generates the record.
	 * 
	 * @param dbConnection
	 *           an opened connection to the database.
	 * @param servletContext
	 *           the servlet's context from which this servlet is invoked.
	 * @param request
	 *           the http servlet request.
	 * @param elementRecord
	 *           the XML element to which the data will be appended. This element contains enough attributes for the generation process
	 *           that was initiated from the user interface.
	 * @param bSchemaOnly
	 *           when true, only the schema is added and no data is read.
	 * @throws java.sql.SQLException
	 *            thrown in case of any error occurred reading from the database.
	 * @throws com.valdalor.application.ApplicationException
	 *            thrown in case of any other error.
	 * @see com.valdalor.appserver.xmlgen.IXMLRecordGenerator#generate
	 * 
	 */
	public void generate(IDatabase database, Connection dbConnection, Element elementRecord, ServletContext servletContext, HttpServletRequest request,
			HttpServletResponse response, boolean bSchemaOnly) throws SQLException, ApplicationException {
		// The schema is added before the schema-only return, so such a request gets the column list
		// without touching the database.
		final Element element = XMLAddData.addSchemaElement(elementRecord);
		XMLAddData.addSchemaItem(element, "Description", FieldDisplaySizes.SIZE_TEXT_STRING);
		XMLAddData.addSchemaItem(element, "FixedInComponentVersionId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(element, "FixedInBuild", 32);
		XMLAddData.addSchemaItem(element, "IssueId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(element, "IssueType", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(element, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(element, "ComponentName", 128);
		XMLAddData.addSchemaItem(element, "ComponentVersionId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(element, "ComponentBuild", 32);
		XMLAddData.addSchemaItem(element, "Severity", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(element, "SeverityName", 64);
		XMLAddData.addSchemaItem(element, "State", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(element, "Summary", 255);
		XMLAddData.addSchemaItem(element, "StateName", 32);
		XMLAddData.addSchemaItem(element, "StateId", FieldDisplaySizes.SIZE_INTEGER);
		// IsActive is cast to INT in SQL_ISSUE. This schema item holds it in one character.
		XMLAddData.addSchemaItem(element, "IsActive", 1);
		XMLAddData.addSchemaItem(element, "TaskSetCategory", 100);
		XMLAddData.addSchemaItem(element, "StartDateTime", 19);
		XMLAddData.addSchemaItem(element, "EndDateTime", 19);
		if (bSchemaOnly) return;

		Integer nIssueId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, elementRecord);
		// There is one entry for each placeholder: the first filters tblIssues in vw1, the second
		// filters vw5. Both must be the same id for the final join on IssueId to match.
		final Object[] params = new Object[] {nIssueId, nIssueId};
		// Adds a single record for the issue, formatted for the locale preferred by the request.
		XMLAddData.addRecordFromProcedure(elementRecord, new KeturaFormatterImpl(database, dbConnection, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request)), database, dbConnection, new QueryProcedure(SQL_ISSUE, 0), params);
	}
}
