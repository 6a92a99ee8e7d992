/*
 * Produces a grid of every ordered pair of issue states and marks, for one component, whether
 * moving from one to the other is allowed. generate first loads the component's rows from
 * tblIssueStateTransitions into memory. It then runs a cross join of tblIssueStateTypes, passing
 * the in-memory rows to IssueStateTransitionsFormatter, which adds a TransitionValid item to each
 * pair. The transitions must be loaded before the second query, since the formatter is constructed
 * with them.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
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

public class IssueStateTransitionsForComponent implements IXMLRecordsetGenerator
{
	private static final PermissionBase[] m_aiRequiredPermissions = {Permission.PERMISSION_VIEW_TOPICS};

	public IssueStateTransitionsForComponent()
	{
	}

	public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, Element parent)
	{
		return m_aiRequiredPermissions;
	}

	// Get the allowed state transitions of the chosen ComponentId
	private static final String SQL_STATE_TRANSITIONS = "SELECT * FROM tblIssueStateTransitions WHERE ComponentId=?";
	// select to return table with every FromState to every ToState
	private static final String SQL_STATE_TRANSITIONS_FOR_COMPONENT =
  "SELECT FromState.State AS FromState, FromState.Name AS FromStateName, ToState.State AS ToState, ToState.Name AS ToStateName FROM tblIssueStateTypes AS FromState,tblIssueStateTypes AS ToState ORDER BY FromState.Name,ToState.Name";

	public void generate(IDatabase db, Connection dbc, Element parent,
    ServletContext context, HttpServletRequest request,
        HttpServletResponse response, int iStartingRecordIndex, int iRecordCount,
        boolean schemaOnly)
    throws SQLException, ApplicationException
	{
		Element schema = XMLAddData.addSchemaElement(parent);
		XMLAddData.addSchemaItem(schema, "FromState", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, "FromStateName", 32);
		XMLAddData.addSchemaItem(schema, "ToState", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, "ToStateName", 32);
		// TransitionValid is not selected by either query; it is the per-row item the formatter
		// adds. The cross join yields n × n rows for n states, each state also paired with itself,
		// ordered by from-name then to-name.
		XMLAddData.addSchemaItem(schema, "TransitionValid", 1);

		if (schemaOnly) return;

		// Read the component's transitions into memory
		Object[] aParam = {XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, parent)};
		InMemoryResultSet rs = null;
		// The rows are copied into an InMemoryResultSet before the procedure is closed, so rs
		// stays usable in the formatter while the grid query runs on the same connection.
		QueryProcedure qp = new QueryProcedure(SQL_STATE_TRANSITIONS, 0);
		try
		{
			db.execute(dbc, qp, aParam);
			rs = qp.getInMemoryResultSet(db);
		}
		finally
		{
			// close runs even when execute fails; the exception then propagates and no records are
			// written.
			qp.close();
		}

		// Get resultset with formatter that can add TransitionValid XML elements
		XMLAddData.addRecordsFromProcedure(parent,
    new IssueStateTransitionsFormatter(db, dbc, Localization.getPreferredSupportedLocaleFromRequest(context, request), rs),
				db, dbc,
    new QueryProcedure(SQL_STATE_TRANSITIONS_FOR_COMPONENT, 0),
    iStartingRecordIndex, XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST);
	}

}
