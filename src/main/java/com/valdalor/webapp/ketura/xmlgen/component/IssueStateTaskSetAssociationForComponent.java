/*
 * Lists every issue state together with, for one component, the task set tied to that state, the
 * summary of the issue holding that task set, and the component's per-state settings. generate
 * writes the schema, stops on a schema-only request, then reads the component id and checks that
 * the component exists. It then runs the query through
 * IssueStateTaskSetAssociationForComponentFormatter with the caller's paging values. An unknown
 * component raises ApplicationException -201 instead of producing rows.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Component;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class IssueStateTaskSetAssociationForComponent implements IXMLRecordsetGenerator
{
	private static final PermissionBase[] m_aiRequiredPermissions = {Permission.PERMISSION_VIEW_TOPICS};

	public IssueStateTaskSetAssociationForComponent()
	{
	}

	public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, Element parent)
	{
		return m_aiRequiredPermissions;
	}

	/**
	 * tblIssueStateTypes drives the query and every filter sits in a join condition, so each state
	 * appears even without an association, with nulls in the joined columns. Both placeholders
	 * take the component id: the first limits the task set join, the second the component's state
	 * settings. The task set id joins tblIssues by IssueId, and inactive states report 0 instead
	 * of a task set id.
	 */
	private static final String SQL_TASK_SET_ASSOCIATION_FOR_COMPONENT =
            "SELECT " +
            "	tblIssueStateTypes.Name, " +
    "   	tblIssueStateTypes.Description, " +
    "   	tblIssueStateTypes.State, " +
    "   	tblIssues.Summary, " +
    "   	tblIssues.ComponentId, " +
    "   	CAST(tblIssueStateTypes.IsActive AS INT) AS IsActive, " +
    "   	tblComponentIssueStates.MarkExistingTasksAsComplete," +
    		"	tblComponentIssueStates.PromptForComment," +
    	"  IF( CAST(tblIssueStateTypes.IsActive AS SMALLINT) = 1, tblIssueStateTaskSet.TaskSetId, 0) AS TaskSetId" +
            "	FROM tblIssueStateTypes" +
            "		LEFT JOIN " + //left join because we want to show all states, even if not associated with an task set
            " 	tblIssueStateTaskSet " +
            " 	ON tblIssueStateTypes.State = tblIssueStateTaskSet.IssueState " +  // Link to this Scope
            "   AND tblIssueStateTaskSet.ComponentId = ? " + // specify Scope to filter on
    "   	LEFT JOIN tblIssues ON tblIssues.IssueId = tblIssueStateTaskSet.TaskSetId " +
    "   	LEFT JOIN tblComponentIssueStates ON tblIssueStateTypes.State = tblComponentIssueStates.IssueState AND tblComponentIssueStates.ComponentId = ?" +
            "	ORDER BY " +
            "		tblIssueStateTypes.State";

	public void generate(IDatabase db, Connection dbc, Element parent,
        ServletContext context, HttpServletRequest request,
        HttpServletResponse response, int iStartingRecordIndex, int iRecordCount,
        boolean schemaOnly)
    throws SQLException, ApplicationException
	{
		// IsActive and MarkExistingTasksAsComplete are selected by the query but not listed in the
		// schema.
		Element schema = XMLAddData.addSchemaElement(parent);
		XMLAddData.addSchemaItem(schema, "Name", 32);
		XMLAddData.addSchemaItem(schema, "Description", 100);
		XMLAddData.addSchemaItem(schema, "State", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, "TaskSetId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, "Summary", 255); // NB! For allowed text length of tblIssues.Summary field.
		XMLAddData.addSchemaItem(schema, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, "PromptForComment", FieldDisplaySizes.SIZE_INTEGER);

		if (schemaOnly) return;

		Integer iComponentId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, parent);
		
		//validate componentId value
		boolean isExistingScopeId = Component.existsComponentId(db, dbc, iComponentId);

		// Because of the left joins, an unknown component would still return every state with
		// empty columns; the existence check turns that case into an error instead.
		if( isExistingScopeId )
		{
			// The starting index and record count are passed straight through, and the component
			// id fills both placeholders.
			XMLAddData.addRecordsFromProcedure(parent,
    				new IssueStateTaskSetAssociationForComponentFormatter(db, dbc, Localization.getPreferredSupportedLocaleFromRequest(context, request)),
    				db, dbc,
    				new QueryProcedure(SQL_TASK_SET_ASSOCIATION_FOR_COMPONENT, 0),
    				new Object[] { iComponentId, iComponentId },
    				iStartingRecordIndex, iRecordCount);
		}
		else
			throw new ApplicationException(-201);
	}

}
