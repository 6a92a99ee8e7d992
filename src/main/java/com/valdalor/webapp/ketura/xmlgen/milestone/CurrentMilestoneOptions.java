/*
 * Builds an XML recordset of the current milestones of active project plans, to be offered as
 * selectable options. The schema of four fields is always written, and a metadata-only request
 * stops there. Otherwise generate runs the query from getSql through getMilestones and walks the
 * rows in project-then-milestone order. Each time the project id changes, it first emits an extra
 * "any milestone in this project" record and then the milestone records. Option values are
 * composite strings built from the project id and either a milestone id or the any suffix.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.L10n;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class CurrentMilestoneOptions implements IXMLRecordsetGenerator
{
	private static final PermissionBase[] m_aiRequiredPermissions =
			new PermissionBase[] {			// No required permissions
			};

	/**
	 * Suffix appended to a project id to form the value of the per-project "any milestone" option;
	 * for example, project 7 gives "7_ANY".
	 */
	public static final String MILESTONE_AND_PROJECT_ID_ANY = "_ANY";

	/**
	 * Only milestones flagged current in active plans survive the join. Sorting by plan and then
	 * milestone order keeps each project's rows together, which the grouping in generate relies
	 * on.
	 */
	private static final String SQL_CURRENT_MILESTONES_OPTIONS =
			"SELECT "
					+ " tblProjectPlans.ProjectPlanId, "
					+ " tblProjectPlans.Name AS ProjectPlanName, "
					+ " tblMilestones.MilestoneId, "
					+ " tblMilestones.Name  AS MilestoneName, "
					+ " tblMilestones.MilestoneOrder "
					+ " FROM "
					+ " tblMilestones "
					+ " INNER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId "
					+ "     AND tblProjectPlans.Active = 1 AND tblMilestones.IsCurrent = 1"
					+ " ORDER BY tblMilestones.ProjectPlanId, tblMilestones.MilestoneOrder";

	@Override
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request,
			Element xmlRequest)
	{
		return m_aiRequiredPermissions;
	}

	@Override
	public void generate(IDatabase database, Connection connection, Element root, ServletContext servletContext,
			HttpServletRequest request, HttpServletResponse response, int cdStartRecord, int cdMaxRecords,
			boolean bMetaInformation) throws SQLException, ApplicationException
	{
		// Set up the schema
		Element schema = XMLAddData.addSchemaElement(root);
		XMLAddData.addSchemaItem(schema, "MilestoneId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, "MilestoneName", 100);
		XMLAddData.addSchemaItem(schema, "ProjectPlanId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, "ProjectPlanName", 100);

		// If only meta data, then this is all that is required
		if (bMetaInformation)
			return;

		// What locale are we in?
		Locale clientLocale = Localization.getPreferredSupportedLocaleFromRequest(servletContext, request);

		// Add the records
		InMemoryResultSet rs = getMilestones(database, connection);
		// Column indexes are looked up once by name so the loop can read each row by index.
		int cdProjectIdField = rs.findColumn("ProjectPlanId");
		int cdMilestoneIdField = rs.findColumn("MilestoneId");
		int cdProjectNameField = rs.findColumn("ProjectPlanName");

		Integer milestoneProjectId;
		// Starts as null so the first row never equals it and always opens a project group.
		Integer milestoneProjectIdPrevious = null;
		Integer milestoneId;
		String milestoneProjectName;
		for (int i = 0; i < rs.getCountRows(); i++)
		{
			milestoneProjectId = (Integer)rs.getObject(i, cdProjectIdField);
			milestoneId = (Integer)rs.getObject(i, cdMilestoneIdField);
			milestoneProjectName = (String)rs.getObject(i, cdProjectNameField);

			// The inner join with the project plans guarantees every milestone has a project id
			assert milestoneProjectId != null;

			// If the current project is different to the previous one
			if (!milestoneProjectId.equals(milestoneProjectIdPrevious))
			{
				milestoneProjectIdPrevious = milestoneProjectId;

				Element record = XMLAddData.addRecordElement(root);
				XMLAddData.addDataItem(record, "ProjectPlanId", milestoneProjectId.toString());
				XMLAddData.addDataItem(record, "ProjectPlanName", milestoneProjectName);
				// The header record's milestone value is the project id plus the any suffix, and
				// its name is the localized resource string with the project name substituted.
				XMLAddData.addDataItem(record, "MilestoneId", milestoneProjectId + MILESTONE_AND_PROJECT_ID_ANY);
				XMLAddData.addDataItem(record, "MilestoneName",
						I18nUtils.replace(
								L10n.getResourceString(clientLocale, "1201"),
								milestoneProjectName));
			}

			// Add the current record
			Element record = XMLAddData.addRecordElement(root);
			XMLAddData.addDataItem(record, "ProjectPlanId", milestoneProjectId.toString());
			XMLAddData.addDataItem(record, "ProjectPlanName", milestoneProjectName);
			// Composite value of project id, underscore and milestone id; for example, project 7
			// and milestone 42 give "7_42", which cannot collide with "7_ANY".
			XMLAddData.addDataItem(record, "MilestoneId", milestoneProjectId + "_" + milestoneId);
			XMLAddData.addDataItem(record, "MilestoneName", rs.getObject(i, "MilestoneName").toString());
		}

	}

	/**
	 * Runs the SQL from getSql as a query procedure and returns its rows as an in-memory result
	 * set; the procedure is closed in the finally block whether execution succeeds or throws.
	 */
	protected InMemoryResultSet getMilestones(IDatabase database, Connection connection)
			throws SQLException, ApplicationException
	{
		Procedure proc = new QueryProcedure(this.getSql(), 0);
		try {
			database.execute(connection, proc);
			return proc.getInMemoryResultSet(database);
		} finally {
			proc.close();
		}
	}

	/**
	 * Subclasses can override this to supply other SQL, which must still return the ProjectPlanId,
	 * ProjectPlanName, MilestoneId and MilestoneName columns read by generate.
	 */
	protected String getSql() {
		return SQL_CURRENT_MILESTONES_OPTIONS;
	}

}
