package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.ContactType;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>AddContactType</code> servlet.
 *
 */
public class AddContactTypeFR extends AuthenticatedArticleServlet
{
    /**
     * Entry point for the add-contact-type form. The submit button decides the path: Apply creates
     * the type, Cancel returns to the ContactTypes tab of the system settings page without
     * changes, and any other value throws -101.
     */
    protected void doRequest(IDatabase database, Connection connection,
    HttpServletRequest request, HttpServletResponse response)
    throws ApplicationException, SQLException, ServletException, IOException
    {
        // verify the type of form submission
        String sFormSubmitAction = RequestUtilities.getFormSubmitAction(request);

        if (sFormSubmitAction.equals("Apply"))
        {
            // Apply path; all database work happens in handleApplyAction.
            handleApplyAction(database, connection, request, response);
        }
        else if (sFormSubmitAction.equals("Cancel"))
        {
            // exit gracefully without making any changes
            sendRedirectResponseWithSelectedTab(request, response,
                URIs.getLocation(request,
                    "/Admin/SystemSettingsF.xml"),
                    "ContactTypes", null);
        }
        else
        {
            // form submitted without Apply or Cancel (internal error)
            throw new ApplicationException(-101);
        }
    }

    /**
     * handleApplyAction
     *
     * Creates the new contact type upon clicking the Apply button.
     *
     * @param database
     * @param connection database connection handle
     * @param request client request
     * @param response server response
     *
     * @throws ApplicationException ApplicationException
     * @throws IOException IOException
     * @throws SQLException SQLException
     */
    protected void handleApplyAction(IDatabase database,
    Connection connection, HttpServletRequest request,
    HttpServletResponse response)
    throws ApplicationException, IOException, SQLException
    {
        // verify request parameters
        String sName = ValueVerifier.parseParameterValueAsString(request,
            "Name", 64, true, true);
        // Both values are parsed before the permission check, so malformed input is reported ahead
        // of a missing permission. The type is created and committed only after the check passes,
        // and the redirect follows the commit. An exception from createContactType skips both.
        String sDescription = ValueVerifier.parseParameterValueAsString(request,
            "Description", 64,
            false, true);
        // check if the user has the correct permissions
        User.checkUserHasPermission(database, connection, request,
            Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());
        // create the contact type
        ContactType.createContactType(database, connection,
            User.getLoggedOnUserId(request), sName, sDescription);
        // issue a database commit
        database.commit(connection);
        // show the web page again with the new contact type
        sendRedirectResponseWithSelectedTab(request, response,
        	URIs.getLocation(request, "/Admin/SystemSettingsF.xml"),
    		"ContactTypes", null);
    }
}
