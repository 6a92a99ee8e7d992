package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * IXMLRecordsetGenerator class to create the record set that can be used to populate the issue state dropdown list in the issue
 * detail page.
 * 
 * 
 */
public class IssueStateTypeOptions implements IXMLRecordsetGenerator
{
    /** {@inheritDoc} */
    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, Element elementParent)
    {
        // Any caller may run this generator.
        return NO_PERMISSION_REQUIRED;
    }

	/** {@inheritDoc} */
		public void generate(IDatabase database,
				final Connection connection, Element nodeParent,
				ServletContext context, HttpServletRequest request, HttpServletResponse response, int iRowStart, int iCountRows, boolean schemaOnly) throws SQLException,
				ApplicationException
    {
        // Nothing is generated for a schema-only request.
        if (schemaOnly)
            return;

		// Show current state if required
		if (shouldIncludeCurrentState()) {
			// The current state is emitted before the allowed transitions, so it heads the
			// dropdown list. Both queries take the issue ID from the parent element.
			XMLAddData.addRecordsFromProcedure(nodeParent, ItemFormatterImpl.FORMATTER, database, connection,
					new QueryProcedure(SQL_CURRENT_ISSUE_STATE_TYPE,
							0), new Object[] { XMLGeneratorUtils
							.getNonNullIntegerObjectIdValueOfAttributeFor(request, nodeParent) }, iRowStart, XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST);
		}

		// Show all possible transitions
		XMLAddData
				.addRecordsFromProcedure(
						nodeParent,
						ItemFormatterImpl.FORMATTER,
						database,
						connection,
						new QueryProcedure(
								SQL_ALLOWED_ISSUE_STATE_TYPES,
								0),
						new Object[] { XMLGeneratorUtils
								.getNonNullIntegerObjectIdValueOfAttributeFor(
										request, nodeParent) },
										iRowStart, -2);
    }

    /**
     * Should the current state be included in the list.
     * 
     * @return true if the current state is to be included
     */
    protected boolean shouldIncludeCurrentState()
    {
        // This is a hook for subclasses. Returning false leaves only the allowed transitions,
        // which are filtered by the issue's component and current state and ordered by name.
        return true;
    }
    
    /**
     * Get the state types the issue can move to from its current state.
     */
    private static final String SQL_ALLOWED_ISSUE_STATE_TYPES = "" + 
    		"  SELECT DISTINCT " +
    		"    tblIssueStateTypes.IsActive, " +
    		"    tblIssueStateTypes.Description, " +
    		"    tblIssueStateTypes.State, " +
    		"    tblIssueStateTypes.Name " +
    		"FROM " +
    		"    tblIssues " +
    		"        INNER JOIN tblIssueStateTransitions ON " + 
    		"            ( " +
    		"                tblIssues.ComponentId = tblIssueStateTransitions.ComponentId AND " +
    					"                tblIssues.State = tblIssueStateTransitions.FromState AND tblIssues.IssueId = ? " +
    					"            ) " +
    					"        INNER JOIN tblIssueStateTypes ON " +
    					"            tblIssueStateTransitions.ToState = tblIssueStateTypes.State " +
    		"ORDER BY " +
    		"    tblIssueStateTypes.Name";

    /**
     * Get the state of an issue
     */
    private static final String SQL_CURRENT_ISSUE_STATE_TYPE = " " + 
			"SELECT " +
				"    tblIssueStateTypes.IsActive, " +
				"    tblIssueStateTypes.Description, " +
				"    tblIssueStateTypes.State, " +
				"    tblIssueStateTypes.Name " +
				"FROM " +
				"    tblIssues " +
				"        INNER JOIN tblIssueStateTypes ON tblIssues.State = tblIssueStateTypes.State AND tblIssues.IssueId = ?";

}
