package com.valdalor.webapp.ketura.servlet.group;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Group;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Form request servlet for the "Add Group" form.
*/

public class AddGroupFR extends AuthenticatedArticleServlet
{
/**
* Handles the specified request.  The exactly behaviour is normally as described by the article associated
* with the request, and any system user may invoke this method; however permissions for action methods must be
* checked.
* <p>
* The specified <code>request</code> parameter is guaranteed to be non-null.  Therefore the method does not need
* to have to worry about whether a parameter has been specified, and can call {@link RequestUtilities#getFormSubmitAction}
* safely.
* <p>
* Note: If this method throws an exception, then the method must not send anything to the client; a superclass catches
* such exceptions and generates an appropriate response.
*
* @param database aggregator of database services
* @param connection a database connection
* @param request the request
* @param response the response
*
* @exception ApplicationException to rollback
* @exception SQLException to rollback
* @exception ServletException to rollback
* @exception IOException to rollback
*/

@Override
protected void doRequest (final IDatabase database, final Connection connection, final HttpServletRequest request, final HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
{
    final String formSubmitAction = RequestUtilities.getFormSubmitAction(request);

    if (formSubmitAction.equals("Apply"))
    {
        handleApplyAction(database, connection, request, response);
    }
    else if (formSubmitAction.equals("Cancel"))
    {
        sendRedirectResponse(request, response, URIs.getLocation(request, "/Groups/GroupsF.xml"), null);
    }
    else
    {
        throw new ApplicationException(-101);
    } // end else
} // doRequest

/**
* This method is called to process the "Apply" action in the current request.
*/

protected void handleApplyAction (final IDatabase database, final Connection connection, final HttpServletRequest request, final HttpServletResponse response) throws ApplicationException, IOException, SQLException
{
    final String name = ValueVerifier.parseParameterValueAsString(request, "Name", 64, true, true);
    final String description = ValueVerifier.parseParameterValueAsString(request, "Description", 4000, false, true);
    final Integer templateGroupId = ValueVerifier.parseParameterValueAsOption(request, "TemplateGroupId", true);

    User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_MODIFY_GROUPS.getPermissionId());

    final int groupId = Group.createGroup(database, connection, User.getLoggedOnUserId(request), name, description, templateGroupId);

    database.commit(connection);

    final HashMap map = new HashMap(1);

    map.put("GroupId", Integer.toString(groupId));
    sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Groups/GroupF.xml"), "Details", map);
} // handleApplyAction
} // AddGroupFR
