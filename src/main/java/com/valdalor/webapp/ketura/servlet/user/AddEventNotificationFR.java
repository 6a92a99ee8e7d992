/*
 * Handles the form that adds an event notification for a user, branching on the submit action.
 * "Apply" validates the user, event type and component ids, checks permission, stores the
 * notification, commits and redirects to the user's page. "Cancel" redirects to the same page
 * without touching the database. Any other action fails with code -101. The permission required
 * depends on whether the target user is the one logged on.
 */
package com.valdalor.webapp.ketura.servlet.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Contact;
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

public class AddEventNotificationFR extends AuthenticatedArticleServlet
{
  /**
   * Parameter holding the id of the user whose notifications are being edited. It is read on Apply
   * and echoed back as the UserId parameter on both redirects.
   */
  private static final String
  REQUEST_PARAMETER_NAME_FOR_USER_ID = "UserId";

  private static final String
  REQUEST_PARAMETER_NAME_FOR_EVENT_TYPE_ID = "EventTypeId";

  private static final String
  REQUEST_PARAMETER_NAME_FOR_COMPONENT_ID = "ComponentId";

  @Override
  protected void doRequest
  (
    IDatabase database,
    Connection connection,
    HttpServletRequest request,
    HttpServletResponse response
  )
  throws
    ApplicationException,
    SQLException,
    ServletException,
    IOException
  {
    String
    formSubmitAction = RequestUtilities.getFormSubmitAction(request);

    if (formSubmitAction.equals("Apply"))
    {
      handleApplyAction(database, connection, request, response);
    }
    else if (formSubmitAction.equals("Cancel"))
    {
      HashMap
      requestParameters =
        new HashMap();

      // Cancel does no parsing, so the raw UserId is copied unchecked into the redirect
      // parameters.
      requestParameters.put(REQUEST_PARAMETER_NAME_FOR_USER_ID,
          RequestUtilities.getUnsafeRequestParameterForRedirection
          (
           request,
           REQUEST_PARAMETER_NAME_FOR_USER_ID
         ));

      sendRedirectResponse
      (
       request,
       response,
       URIs.getLocation(request, "/Users/UserF.xml"),
       requestParameters
     );
    }
    else
    {
      throw new ApplicationException(-101);
    }
  }

  protected void handleApplyAction
  (
    IDatabase database,
    Connection connection,
    HttpServletRequest request,
    HttpServletResponse response
  )
  throws
    ApplicationException,
    IOException,
    SQLException
  {
    // All three ids are parsed before the permission check, so malformed input fails before any
    // permission query runs.
    Integer
    userId =
      ValueVerifier.parseParameterValueAsIntegerObjectId
      (
        request,
        REQUEST_PARAMETER_NAME_FOR_USER_ID,
        true
      ),
    eventTypeId =
      ValueVerifier.parseParameterValueAsOption
      (
       request,
       REQUEST_PARAMETER_NAME_FOR_EVENT_TYPE_ID,
       true
      ),
    componentId =
      ValueVerifier.parseParameterValueAsOption
      (
       request,
       REQUEST_PARAMETER_NAME_FOR_COMPONENT_ID,
       true
      );

    // Runs before addEventNotification so that a refused permission ends the request before
    // anything is written.
    checkAddEventNotificationPermission
    (
      database,
      connection,
      request,
      userId
    );

    // The logged-on user is passed as the creator, while userId is the user who receives the
    // notifications. The CreatedByOnly checkbox becomes 1 when the parameter is present in the
    // request and 0 when it is absent.
    Contact.addEventNotification
    (
      database,
      connection,
      User.getLoggedOnUserId(request),
      eventTypeId,
      userId,
      componentId,
      Integer.valueOf(ValueVerifier.doesParameterExist(request, "CreatedByOnly") ? 1 : 0)
    );

    // Commits before redirecting so the new notification is stored once the response ends the
    // request.
    database.commit(connection);

    HashMap
    requestParameters =
      new HashMap();

    requestParameters.put
    (
      REQUEST_PARAMETER_NAME_FOR_USER_ID,
      String.valueOf(userId)
    );

    sendRedirectResponse
    (
     request,
     response,
     URIs.getLocation(request, "/Users/UserF.xml"),
     requestParameters
     );
  }

  private static void checkAddEventNotificationPermission
  (
    IDatabase database,
    Connection connection,
    HttpServletRequest request,
    Integer userId
  )
  throws
    NumberFormatException,
    ApplicationException,
    SQLException
  {
    // Editing one's own notifications needs only PERMISSION_MODIFY_OWN_PROFILE. Editing another
    // user's requires PERMISSION_MODIFY_USERS; for example, user 7 editing user 12 takes the else
    // branch.
    if (User.getLoggedOnUserId(request).equals(userId))
    {
      User.checkUserHasPermission
      (
        database,
        connection,
        request,
        Permission.PERMISSION_MODIFY_OWN_PROFILE.getPermissionId()
      );
    }
    else
    {
      User.checkUserHasPermission
      (
        database,
        connection,
        request,
        Permission.PERMISSION_MODIFY_USERS.getPermissionId()
      );
    }
  }

}
