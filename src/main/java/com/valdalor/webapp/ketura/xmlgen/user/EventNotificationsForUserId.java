package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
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

/**
 * This generator returns the event notifications for the given user id.
 */
public class EventNotificationsForUserId implements IXMLRecordsetGenerator
	{
	/**
	 * The minimum array of permissions required for this generator. 
	 */
	private static final PermissionBase[] m_aiRequiredPermissions =

	new PermissionBase[] { Permission.PERMISSION_VIEW_USERS, Permission.PERMISSION_VIEW_USERS };

	/**
	 * The SQL used to retrieve the event notifications of the user.
	 */
	static private final String SQL_GET_EVENT_NOTIFICATIONL_LIST = "SELECT NotificationId, tblEventNotifications.EventTypeId, tblComponents.ComponentId,"
			+ "tblComponents.Name AS ComponentName" + " FROM tblEventNotifications" + " LEFT OUTER JOIN tblComponents" + " ON tblComponents.ComponentId = tblEventNotifications.ComponentId"
			+ " WHERE tblEventNotifications.UserId = ? ";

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

	/**
	 * This method outputs the schema information. It first outputs the schema and if this is all that was required
	 * by the calling process, it immediately returns. It retrieves the data from the database using a procedure and
	 * addRecordsFromProcedure() adds the records to the output XML.
	 * <p>{@inheritDoc}</p>
	 */
	public void generate(final IDatabase database, final Connection connection, final Element data,
			final ServletContext context, final HttpServletRequest request, final HttpServletResponse response, final int aiLowRecordRequested,
			final int aiHighRecordRequested, final boolean schemaOnly)
	throws SQLException, ApplicationException
		{
		// Add the schema information.
		final Element schema = XMLAddData.addSchemaElement(data);
		XMLAddData.addSchemaItem(schema, "NotificationId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, "EventTypeId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(schema, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
		// ComponentId and ComponentName come from a left outer join, so they are null for a
		// notification with no component. In that case the formatter writes 'Any' as the name.
		XMLAddData.addSchemaItem(schema, "ComponentName", 128);
		// 'Name' is not a query column. The formatter derives it from EventTypeId.
		XMLAddData.addSchemaItem(schema, "Name", 4000);

		// If only the schema element is required, return the schema information now.
		if (schemaOnly)
			{
			// Returning before the user id is read lets a schema-only request omit it.
			return;
			}

		// The one element of the parameter array fills the single 'UserId = ?' placeholder with
		// the id taken from the request's data element. A new formatter is built for each call,
		// using the locale the request prefers.
		XMLAddData.addRecordsFromProcedure(data, new EventNotificationsFormatter(database, connection,
				Localization.getPreferredSupportedLocaleFromRequest(context, request)), database, connection, new QueryProcedure(
				SQL_GET_EVENT_NOTIFICATIONL_LIST, 0), new Object[] { XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, data) }, aiLowRecordRequested, aiHighRecordRequested);
		}
	}
