package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.Permission;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * This generator returns the availability times of the default availability template.
 */
public class AvailabilityFollowedByAllUsers implements IXMLRecordGenerator
	{
	/** The SQL used to retrieve the default availability template. */
	private static final String SQL_GET_DEFAULT_AVAILABILITY_TEMPLATE = "SELECT  * From tblAvailabilityTemplates where AvailabilityTemplateId = -1";

	/**
	 * The minimum array of permissions required for this generator. 
	 */
	private static final PermissionBase[] m_aiRequiredPermissions =
		{
			Permission.PERMISSION_VIEW_USERS_AVAILABILITIES };

	/**
	 * Outputs the default availability template unless only the schema is required.
	 * <p>{@inheritDoc}</p>
	 */
	public void generate(final IDatabase database, final Connection connection, final Element data,
			final ServletContext context, final HttpServletRequest request, final HttpServletResponse response, final boolean schemaOnly)
	throws SQLException, ApplicationException
		{

		// If only the schema element is required, return the schema information now.
		if (schemaOnly)
			{
			// No schema items are written, so a schema-only request adds nothing to the data
			// element.
			return;
			}

		// The query has no placeholders, so no parameter values are passed. It selects the
		// template row whose id is -1. The formatter writes each column starting with 'Day' as a
		// raw '...Seconds' item plus a formatted work value, and appends 'Units' to the record.
		XMLAddData.addRecordFromProcedure(data, new AvailabilityFormatter(database, connection,
				Localization.getPreferredSupportedLocaleFromRequest(context, request)), database, connection, new QueryProcedure(
				SQL_GET_DEFAULT_AVAILABILITY_TEMPLATE, 0), null);

		}

	/**
	 * Returns an array of permissions that will allow the current user to view the data from this generator.
	 * The first array of permissions found by this method will be used to attempt to authenticate the user and stop
	 * and look for further permissions. If none of the permission Ids are authenticated, then an error
	 * of type NotAllowed will be returned.
	 * <p>{@inheritDoc}</p>
	 */
	public PermissionBase[] getRequiredPermissions(final ServletContext context, final HttpServletRequest request, final Element requestData)
		{
		return m_aiRequiredPermissions;
		}

	}
