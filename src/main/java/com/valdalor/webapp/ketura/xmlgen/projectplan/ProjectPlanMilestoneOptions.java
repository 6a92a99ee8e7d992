/*
 * Lists the milestones of one project plan as id and name pairs, in milestone order. generate
 * first declares a two-column schema and returns at once when only the schema is wanted. Otherwise
 * it reads the project plan id from the request and source element and runs one query with that id
 * as its only bound parameter. Each row goes out through the shared plain item formatter, with no
 * derived columns.
 */
package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class ProjectPlanMilestoneOptions implements IXMLRecordsetGenerator {
	/**
	 * The single placeholder takes the project plan id, and the name is aliased to MilestoneName
	 * so that each row item matches the schema item of the same name.
	 */
	public static final String SQL_MILESTONES_OPTIONS =
		"SELECT " +
		"       tblMilestones.MilestoneId, " +
		"       tblMilestones.Name AS MilestoneName " +
		"       FROM tblMilestones " +
		"       WHERE tblMilestones.ProjectPlanId = ? " +
		"        ORDER BY tblMilestones.MilestoneOrder";

	/**
	 * No permission is demanded here, whereas the milestone schedule generator requires the
	 * view-projects permission.
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext context,
			HttpServletRequest request, Element source) {
		return NO_PERMISSION_REQUIRED;
	}

	public void generate(final IDatabase oDatabase, final Connection oConnection, final Element source, ServletContext context, HttpServletRequest request, HttpServletResponse response, int maxRows, int dataSetSize, boolean bSchemaOnly) throws SQLException, ApplicationException {
		//Generate the schema data
		Element schema = XMLAddData.addSchemaElement(source);
		// These two schema names must stay equal to the column names the query returns.
		XMLAddData.addSchemaItem(schema, "MilestoneId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, "MilestoneName", 100);

		// Schema-only requests stop before the plan id is read, so they work without any project
		// plan id.
		if (bSchemaOnly) return;

		// The same id fills the query's one placeholder below.
		final Integer oProjectPlanId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, source);

		//Add the data items
		XMLAddData.addRecordsFromProcedure(source, ItemFormatterImpl.FORMATTER, oDatabase, oConnection,
				new QueryProcedure(
						SQL_MILESTONES_OPTIONS,
						0
				),
				new Object[] {oProjectPlanId},
				maxRows, XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST);
	}

}
