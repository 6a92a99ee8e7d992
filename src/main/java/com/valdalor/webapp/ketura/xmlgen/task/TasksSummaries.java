package com.valdalor.webapp.ketura.xmlgen.task;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DbUtils;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * This generator retrieves a subset of the data in tblTasks based on the parameter 'SelectedTasks',
 * which contains the list of TaskIds of the tasks to include.
 * This generator returns the 'TaskId', 'AssignedUserId', 'Summary' and 'TaskComplete' columns.
 */
public class TasksSummaries implements IXMLRecordsetGenerator
	{
	/**
	 * The minimum array of permissions required for this generator. 
	 */
	private static final PermissionBase[] m_aiRequiredPermissions =
		{
			Permission.PERMISSION_VIEW_TASKS
		};

	/**
	 * The SQL to retrieve a subset of the data required for tblTasks based on the parameters 'SelectedTasks', which contains the 'search criteria'.
	 */
	private static final String SQL_TASKS = "SELECT TaskId, AssignedUserId, Summary, CAST(Complete AS INT) AS TaskComplete FROM tblTasks WHERE TaskId IN (";


	/**
	 * Returns an array of permissions that will allow the current user to view the data from this generator.
	 * The first array of permissions found by this method will be used to attempt to authenticate the user and stop
	 * and look for further permissions. If none of the permission Ids are authenticated, then an error
	 * of type NotAllowed will be returned.
	 * @param context the ServletContext of the web application.
	 * @param request the HttpServletRequest for the servlet translating parameters.
	 * @param requestData the XML request as a child of the parent DataItem which will call this generator.
	 * @return an array of permissions, one of which is required to allow the user to view the data from this generator.
	 */
	public PermissionBase[] getRequiredPermissions(final ServletContext context, final HttpServletRequest request, final Element requestData)
		{
		// The same static array is returned on every call, so callers must not modify it.
		return m_aiRequiredPermissions;
		}

	/**
	 * This method retrieves the schema information and the information detailed in 'SQL_TASKS'
	 * when schemaOnly is false. It first outputs the schema and if this is all that was required by the calling process,
	 * it immediately returns. It retrieves the data from the database using a procedure and addRecordsFromProcedure()
	 * adds the records to the output XML.
	 * <p>{@inheritDoc}</p>
	 */
	public void generate(final IDatabase database, final Connection connection, final Element data,
			final ServletContext context, final HttpServletRequest request, final HttpServletResponse response, final int aiLowRecordRequested,
			final int aiHighRecordRequested, final boolean schemaOnly)
	throws SQLException, ApplicationException
		{
		// Add the schema information.
		final Element schema = XMLAddData.addSchemaElement(data);
		XMLAddData.addSchemaItem(schema, "TaskId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, "Summary", 255);
		XMLAddData.addSchemaItem(schema, "TaskComplete", 1);

		// If only the schema element is required, return the schema information now.
		if (schemaOnly)
			{
			// Returning here, before 'SelectedTasks' is read, lets a schema-only request succeed
			// without any task list.
			return;
			}

		// Validate the parameter as a list of task Ids that will tell this generator what data to output.
		Set taskIds = ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(request, "SelectedTasks", false, false, 'T');

		// Is there a list of task ids?
		if (taskIds == null)
			{
			// Create a collection with one item, null, to force the procedure to return no data.
			taskIds = new HashSet(1);
			// A single null value gives one placeholder, so the SQL stays valid instead of ending
			// in an empty 'IN ()'. Comparing TaskId with NULL is never true in SQL, so no rows
			// come back.
			taskIds.add(null);
			}

		// The placeholder count must equal the number of bound values: three ids give three
		// placeholders, filled from taskIds.toArray() in the set's iteration order. The ids are
		// bound as parameters, not written into the SQL text. Ordering by TaskId keeps the
		// low/high record range consistent between requests.
		XMLAddData.addRecordsFromProcedure(data, ItemFormatterImpl.FORMATTER, database, connection, new QueryProcedure(
				SQL_TASKS + " " + DbUtils.getSQLPreparedStatementParameterPlaceholders(taskIds.size()) + " ) ORDER BY TaskId", 0),
				taskIds.toArray(), aiLowRecordRequested, aiHighRecordRequested);
		}
	}
