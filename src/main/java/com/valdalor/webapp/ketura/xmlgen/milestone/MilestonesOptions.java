/*
 * Emits an XML recordset of milestones together with their project plans. A schema of four items
 * is always added, and unless noData is set the rows of SQL_MILESTONES_OPTIONS follow.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generates milestones list.
 */
public class MilestonesOptions implements IXMLRecordsetGenerator {
    /**
     * A milestone is kept when Active = 1 holds or its plan is an alternative.
     * ProjectPlanForOrdering is the plan id, or for an alternative the id of the plan it is an
     * alternative for. So plan 5 and an alternative plan 9 for it both sort as 5 and stay
     * together. Within that group, rows sort by higher Active first, then plan name, then
     * milestone order.
     */
    public static final String SQL_MILESTONES_OPTIONS =
        "SELECT" +
        "        tblMilestones.MilestoneId," +
        "        tblMilestones.Name AS MilestoneName," +
        "        tblMilestones.ProjectPlanId," +
        "        tblProjectPlans.Name AS ProjectPlanName, " +
        "        IF(tblProjectPlans.AlternativeForProjectPlanId IS NULL " +
                ",tblProjectPlans.ProjectPlanId, tblProjectPlans.AlternativeForProjectPlanId ) AS ProjectPlanForOrdering " +
        "        FROM tblMilestones" +
        "        LEFT JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId" +
        "        WHERE (Active = 1 OR AlternativeForProjectPlanId IS NOT NULL)" +
        "        ORDER BY " +
        " ProjectPlanForOrdering ASC, " +  // this is to order plans and alternatives correctly
        "tblProjectPlans.Active DESC, " +
        "tblProjectPlans.Name, " +
        "tblMilestones.MilestoneOrder";

	/**
	 * Creates a new instance.
	 */
	public MilestonesOptions() {
		super();
	}

	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest req, Element xmltree) {
		return NO_PERMISSION_REQUIRED;
	}

	public void generate(IDatabase db, Connection con, Element xmltree, ServletContext servletContext,
						 HttpServletRequest req, HttpServletResponse resp, int startRow, int maxRows,
						 boolean noData) throws SQLException, ApplicationException {
		// The schema is written before the noData check, so callers get the item layout even when
		// no rows are wanted.
		Element schemaNode = XMLAddData.addSchemaElement(xmltree);
		XMLAddData.addSchemaItem(
			schemaNode, "MilestoneId", FieldDisplaySizes.SIZE_INTEGER
		);
		XMLAddData.addSchemaItem(schemaNode, "MilestoneName", 100);
        XMLAddData.addSchemaItem(
            schemaNode, "ProjectPlanId", FieldDisplaySizes.SIZE_INTEGER
        );
		XMLAddData.addSchemaItem(schemaNode, "ProjectPlanName", 100);

		if (noData) {
			return;
		}

		// Rows start at startRow and go through the default item formatter.
		XMLAddData.addRecordsFromProcedure(
			xmltree, ItemFormatterImpl.FORMATTER, db, con,
            new QueryProcedure(SQL_MILESTONES_OPTIONS, 0),
			startRow, XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST
		);
	}
}
