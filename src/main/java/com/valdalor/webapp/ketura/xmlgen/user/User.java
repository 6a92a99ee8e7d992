package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This generator returns the details of a single user.
 */
public class User implements IXMLSAXRecordGenerator
	{
	/**
	 * The permissions required for this generator if the user is trying to view any other user.
	 */
	private static final PermissionBase[] PERMISSIONS_TO_VIEW_ANY_USER =
		{
			Permission.PERMISSION_VIEW_USERS };

	/**
	 * The permissions required for this generator if the user is trying to view their own user.
	 */
	private static final PermissionBase[] PERMISSIONS_TO_VIEW_OWN_USER =
		{
			Permission.PERMISSION_VIEW_OWN_PROFILE };

	/** The SQL for retrieving user details. */
	private static final String SQL_GET_USER_DETAILS = ""
			+ "SELECT"
			+ "\t\ttblUsers.UserName,"
			+ "\t\ttblUsers.UserId,"
			+ "\t\ttblUsers.GroupId,"
			+ "\t\ttblGroups.Name AS GroupName,"
			+ "\t\ttblUsers.ContactId,"
			+ "\t\ttblContacts.Email,"
			+ "\t\ttblUsers.Active,"
			+ "\t\ttblContacts.FirstName,"
			+ "\t\ttblContacts.LastName, "
			+ "      tblUsers.HourlyCost AS HourlyCost,"
			+ "\t\ttblUsers.WorkJournalLockDate"
			+ "\tFROM tblUsers"
			+ "\t\tINNER JOIN tblGroups ON tblGroups.GroupId = tblUsers.GroupId"
			+ "\t\tINNER JOIN tblContacts ON tblUsers.ContactId = tblContacts.ContactId"
			+ "\tWHERE"
			+ "\t\ttblUsers.UserId = ?";

	/**
	 * Returns an array of permissions that will allow the current user to view the data from this generator.
	 * The first array of permissions found by this method will be used to attempt to authenticate the user and stop
	 * and look for further permissions. If none of the permission Ids are authenticated, then an error
	 * of type NotAllowed will be returned.
	 * @param context the ServletContext of the web application.
	 * @param request the HttpServletRequest for the servlet translating parameters.
	 * @param requestData the XML request as a child of the parent DataItem which will call this generator.
	 * @return the permissions to view the own user if the requested user is the logged on user, otherwise the permissions to view any user.
	 */
	public PermissionBase[] getRequiredPermissions(final ServletContext context, final HttpServletRequest request, final KtDataItem requestData)
	throws ApplicationException
		{
		// The requested id is read with the same helper generateSAX uses, so the permissions
		// chosen here match the user whose details are output. Equal ids need only
		// PERMISSION_VIEW_OWN_PROFILE; any other id needs PERMISSION_VIEW_USERS.
		return com.valdalor.webapp.ketura.api.User.getLoggedOnUserId(request).equals(
				XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, requestData)) ? PERMISSIONS_TO_VIEW_OWN_USER
				: PERMISSIONS_TO_VIEW_ANY_USER;
		}

	/**
	 * Returns details of the user specified in the 'id' attribute.
	 * @param data the dataItem which requested information on the required data.
	 * @param context the ServletContext of the web application.
	 * @param request the HttpServletRequest for the servlet translating parameters.
	 * @param response the HttpServletResponse to the client.
	 * @exception ApplicationException thrown by the underlying Ketura API.
	 * @exception SQLException thrown by the underlying Ketura API.
	 */
	public void generateSAX(final IDatabase database, final Connection connection, final KtDataItem data,
			final ContentHandler contentHandler, final ServletContext context, final HttpServletRequest request,
			final HttpServletResponse response, final boolean schemaOnly)
	throws SQLException, ApplicationException, SAXException
		{
		// Write the schema.
		XMLSAXAddData.startSchemaElement(contentHandler);
		// Every schema item must lie between startSchemaElement and endSchemaElement, and the
		// schema is written before any record.
		XMLSAXAddData.addSchemaItem(contentHandler, "UserName", 32);
		XMLSAXAddData.addSchemaItem(contentHandler, "UserId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(contentHandler, "GroupId", FieldDisplaySizes.SIZE_INTEGER);
		// Group and contact columns come from inner joins, so a user without a matching group or
		// contact row yields no record.
		XMLSAXAddData.addSchemaItem(contentHandler, "GroupName", 64);
		XMLSAXAddData.addSchemaItem(contentHandler, "ContactId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(contentHandler, "Email", 64);
		XMLSAXAddData.addSchemaItem(contentHandler, "Active", 1);
		XMLSAXAddData.addSchemaItem(contentHandler, "FirstName", 64);
		XMLSAXAddData.addSchemaItem(contentHandler, "LastName", 64);
		// HourlyCost stays in the schema even when the caller lacks cost permission and the column
		// is withheld from the data.
		XMLSAXAddData.addSchemaItem(contentHandler, "HourlyCost", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(contentHandler, "WorkJournalLockDate", 19);
		// The schema element is closed before the schema-only return, so that output is complete
		// too.
		XMLSAXAddData.endSchemaElement(contentHandler);

		// If only schema info is being output, return now.
		if (schemaOnly)
			{
			// The cost permission check and the user query both come after this return, so a
			// schema-only request needs neither.
			return;
			}

		// If the user does not have permission to see the cost, the cost should not be returned in the data
		// so it can't possibly be viewed by any other route such as the debugger.
		final String[] asColumnsNotToBeOutput = XMLGeneratorUtils.doesUserHasPermissionToViewCost(database, connection, request) ? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE
				: new String[] { "HourlyCost" };

		// Write the data.
		XMLSAXAddData.addRecordFromProcedure(contentHandler, new UserFormatter(database, connection, Localization
				.getPreferredSupportedLocaleFromRequest(context, request), asColumnsNotToBeOutput), database, connection,
				new QueryProcedure(SQL_GET_USER_DETAILS, 0), new Object[] { XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(
						request, data) });

		}
	}
