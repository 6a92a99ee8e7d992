/*
 * Builds the XML for one component. It first declares a schema of four display fields on the
 * record. Unless only the schema is wanted, it then reads the component id and fills the record
 * from a single query. If the id is absent, or the query reports error -201, the record keeps its
 * schema and gets no data. Callers must hold the view-topics permission.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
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

public class Component implements IXMLRecordGenerator
{
	public Component() {}

	/**
	 * One shared static array is returned for every request, so callers must not modify it.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = {Permission.PERMISSION_VIEW_TOPICS};
	
	/**
	 * The result ignores the context, the request and the schema element, so every caller needs
	 * the same single permission.
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, Element schemaElement) {
		return m_aiRequiredPermissions;
	}

	public void generate(IDatabase database, Connection connection, Element record, ServletContext context, HttpServletRequest request, HttpServletResponse response, boolean generateSchemaOnly) throws SQLException, ApplicationException
	{
		// The schema is built before the schema-only check so that both modes return the same
		// field list and display sizes.
		Element schemaElement=XMLAddData.addSchemaElement(record);
		XMLAddData.addSchemaItem(schemaElement,"Name",128);
		XMLAddData.addSchemaItem(schemaElement,"ComponentId",FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schemaElement,"Description",255);
		XMLAddData.addSchemaItem(schemaElement,"MilestoneIdForNewIssues",FieldDisplaySizes.SIZE_INTEGER);

		if(generateSchemaOnly)
			return;

		// A null id returns early, leaving a record with its schema and no data rather than
		// raising an error.
		Integer iComponent=XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request,record);
		if(iComponent==null) return;
		try
		{
			// The id is bound twice because the query has two placeholders: the first sits in the
			// tblComponentVersions join condition and the second in the WHERE clause.
			XMLAddData.addRecordFromProcedure(record,ItemFormatterImpl.FORMATTER,database,connection,new QueryProcedure(SQL_GET_COMPONENT,0),new Object[]{iComponent,iComponent});
		}
		catch(ApplicationException ex)
		{
			// -201: no record found for the component
			if(ex.getErrorCode()==-201)
				return;
			// Any error code other than -201 propagates unchanged to the caller.
			throw ex;
		}
	}
	
	
	/**
	 * DisplayReportedIn and DisplayFixedIn are forced to 0 when the component has no version rows,
	 * because the left join then yields a null tblComponentVersions.ComponentId. The milestone and
	 * project plan are left-joined, so a component without a milestone for new issues still
	 * returns a row, with those columns null.
	 */
	private static final String SQL_GET_COMPONENT=
		"SELECT "
		+"    tblComponents.Description, "
		+"    tblComponents.Name, "
		+"    tblComponents.MilestoneIdForNewIssues, "
		+"    tblComponents.ComponentId, "
		+"    IF (tblComponentVersions.ComponentId IS NULL, CAST (0 AS SMALLINT), tblComponents.DisplayReportedIn) AS DisplayReportedIn, "
		+"    IF (tblComponentVersions.ComponentId IS NULL, CAST (0 AS SMALLINT), tblComponents.DisplayFixedIn) AS DisplayFixedIn, "
		+"    tblMilestones.Name AS MilestoneName, "
		+"    tblProjectPlans.ProjectPlanId, "
		+"    tblProjectPlans.Name AS ProjectPlanName "
		+"FROM "
		+"   tblComponents LEFT JOIN tblComponentVersions ON tblComponentVersions.ComponentId = ? LEFT JOIN tblMilestones ON tblComponents.MilestoneIdForNewIssues = tblMilestones.MilestoneId LEFT JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId "
		+"WHERE "
		+"    tblComponents.ComponentId = ? ";
}
