/*
 * Logs users on and off, and rebuilds log-ons from auto log-on cookies. "LogOn" authenticates a
 * name and password, runs the licence checks, replaces any session belonging to a different user,
 * sets up the logged-on user's properties, writes or clears the auto log-on cookies, logs an
 * event, commits and redirects to the page requested before log-on. "LogOff" logs an event, clears
 * the cookies, invalidates the session and returns to the log-on form. The static attemptAutoLogOn
 * rebuilds a log-on from the user id and password hash cookies that createAutoLogOnCookies writes.
 * User.canAuthenticate reports failure by returning Integer.MAX_VALUE.
 */
package com.valdalor.webapp.ketura.servlet.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.licence.runtime.KeturaLicenceFile;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogOnFR extends UnauthenticatedArticleServlet
{
  /**
   * Max age, in seconds, given to all three auto log-on cookies when they are created. Deletions
   * pass 0 instead.
   */
  static final int
  SECONDS_PER_YEAR = 78840000;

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
    doAction = RequestUtilities.getFormSubmitAction(request);

    if (doAction.equals("LogOn"))
    {
      handleLogOnAction(database, connection, request, response);
    }
    else if (doAction.equals("LogOff"))
    {
      handleLogOffAction(database, connection, request, response);
    }
    else
    {
      throw new ApplicationException(-101);
    }
  }

  protected void handleLogOnAction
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
    Boolean
    isAutoLogOnCheckboxChecked;
    String
    name =
      null;

    // A user name that fails validation raises no error. It goes to the same failure page as a
    // wrong password.
    try
    {
      name =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "user",
           64,
           true,
           true
        );
    }
    catch (ApplicationException applicationException)
    {
      super.sendRedirectResponse
      (
         request,
         response,
         URIs.getLocation(request, "/User/LogOnFailedF.xml"),
         null
      );

      return;
    }

    // canAuthenticate returns the user's id on success and Integer.MAX_VALUE when the name and
    // password do not match.
    int
    userId = User.canAuthenticate
    (
      database,
      connection,
      name,
      ValueVerifier.parseParameterValueAsString
      (
         request,
         "password",
         64,
         false,
         false
      )
    );

    if (Integer.MAX_VALUE == userId)
    {
      // The failed attempt is logged with the attempted name. The user id is whatever the current
      // session holds, which may be another user already logged on, or none.
      Event.log
      (
        database,
        connection,
        User.getLoggedOnUserId(request),
        EventType.EVENT_LOG_FAILED,
        null,
        name,
        null,
        null,
        null
      );

      // Committed so the failure event persists even though no log-on takes place.
      database.commit(connection);

      super.sendRedirectResponse
      (
         request,
         response,
         URIs.getLocation(request, "/User/LogOnFailedF.xml"),
         null
      );
    }
    else
    {
      // Throws on any licence failure, so a refused user gets no session changes and no cookies.
      verifyLicencePermitsUserToLogOn
      (
         userId,
         database,
         connection,
         getServletContext()
      );

      // Discards any uncommitted work the licence check left on the connection before the session
      // is touched.
      database.rollback(connection);

      Integer
      loggedOnUserId = User.getLoggedOnUserId(request);

      // A session already logged on as this same user is left as it is and only redirected. A
      // session for a different user is logged off and invalidated first, so the new user's
      // properties go into a fresh session.
      if (loggedOnUserId != null)
      {
        if (userId == loggedOnUserId)
        {
          redirectToRequestedPage(request, response);

          return;
        }

        logOffUser(database, connection, request, response);

        database.commit(connection);
      }

      // Must run before hasPermissionToAutoLogOn and the log-on event, because both read the
      // logged-on user id from the request.
      initializeLoggedOnUserProperties(database, connection, request, userId);

      isAutoLogOnCheckboxChecked =
        ValueVerifier.parseParameterValueAsCheckbox(request, "autoLogOn");

      boolean
      hasPermissionToAutoLogOn = hasPermissionToAutoLogOn(database, connection, request);

      // An unchecked box, or a checked one without PERMISSION_USE_AUTO_LOG_ON, both take the else
      // branch. That branch deletes the checkbox, user and password cookies left by any earlier
      // auto log-on.
      if (isAutoLogOnCheckboxChecked && !hasPermissionToAutoLogOn)
      {
        isAutoLogOnCheckboxChecked = false;
      }

      if (isAutoLogOnCheckboxChecked)
      {
        createAutoLogOnCookies(request, response);
      }
      else
      {
        deleteAutoLogOnCheckBoxCookie(request, response);
        deleteAutoLogOnCookies(request, response);
      }

      // Logged under the newly authenticated user, since the session now holds that id.
      Event.log
          (
        database,
        connection,
        User.getLoggedOnUserId(request),
        EventType.EVENT_LOG_ON,
        null,
        null,
        null,
        null,
        null
      );

      database.commit(connection);

      redirectToRequestedPage(request, response);
    }
  }

  /**
   * Redirects to the URI saved in the session before the log-on form was shown, or to the home
   * page when none was saved. Any parameters saved with it are passed along; when none were saved,
   * the map is null.
   */
  private void redirectToRequestedPage
  (
    HttpServletRequest request,
    HttpServletResponse response
  )
  throws
    IOException
  {
    HashMap
    requestParameters =
      (HashMap)request
        .getSession()
          .getAttribute(AuthenticatedArticleServlet.REQUESTED_PAGE_PARAMETERS_ATTRIBUTE_NAME);

    if (requestParameters != null)
    {
      // The removal changes the map held in the session itself, so npChangesApplied is also gone
      // for any later reader of that attribute.
      requestParameters.remove("npChangesApplied");
    }

    super.sendRedirectResponse
    (
      request,
      response,
      getRequestedPageURL(request),
      requestParameters
    );
  }

  /**
   * Tests the id currently stored in the session, not the id just authenticated. It therefore
   * answers for the new user only after initializeLoggedOnUserProperties has run.
   */
  private boolean hasPermissionToAutoLogOn
  (
    IDatabase database,
    Connection connection,
    HttpServletRequest request
  )
  throws
    SQLException,
    ApplicationException
  {
    return
      User
        .hasPermission
        (
          database,
          connection,
          User.getLoggedOnUserId(request),
          Permission.PERMISSION_USE_AUTO_LOG_ON.getPermissionId()
         );
  }

  /**
   * Attempts to return the page that was originally requested before the user was asked to log on i.e. before the user
   * was 'forwarded' to the log-on form. If no such page exists then the home page is returned.
   *
   * @param request
   *
   * @return The URL of the page that the user originally requested in the current session or, if no such page exists,
   *         the home page.
   */
  private String getRequestedPageURL
  (
    HttpServletRequest request
  )
  {
    String
    requestedPageURI =
      (String)request
        .getSession()
          .getAttribute(AuthenticatedArticleServlet.REQUESTED_PAGE_URI_ATTRIBUTE_NAME);

    if (requestedPageURI == null)
    {
      requestedPageURI = URIs
            .getLocation
            (
              request,
              "/User/HomePageF.xml"
        );
    }

    return requestedPageURI;
  }

  protected void handleLogOffAction
  (
    IDatabase database,
    Connection connection,
    HttpServletRequest request,
    HttpServletResponse response
  )
  throws
    IOException,
    ApplicationException,
    SQLException
  {
    // logOffUser invalidates the session, and the commit then persists the log-off event it
    // recorded.
    logOffUser(database, connection, request, response);
    database.commit(connection);

    // The restore flag lives in the servlet context rather than the session, so it survives the
    // invalidation above. Only a true value adds RestoringDatabase=true to the log-on form
    // redirect; null or false sends no parameters.
    Boolean
    restoringDatabase = (Boolean)getServletContext().getAttribute("RESTORING_DATABASE");

    HashMap
    requestParameters = null;

    if (restoringDatabase != null
        && restoringDatabase
       )
    {
      requestParameters = new HashMap();
      requestParameters.put("RestoringDatabase", restoringDatabase.toString());
    }

    super.sendRedirectResponse
    (
       request,
       response,
       URIs.getLocation(request, "/User/LogOnF.xml"),
       requestParameters
    );
  }

  private void logOffUser
  (
    IDatabase database,
    Connection connection,
    HttpServletRequest request,
    HttpServletResponse response
  ) throws
    SQLException,
    ApplicationException
  {
    // The event is logged before the session is invalidated because it reads the logged-on user id
    // from the session. The finally block invalidates the session even when logging or cookie
    // deletion throws.
    try
    {
      Event.log
      (
        database,
        connection,
        User.getLoggedOnUserId(request),
        EventType.EVENT_LOG_OFF,
        null,
        null,
        null,
        null,
        null
      );

      deleteAutoLogOnCookies(request, response);
    }
    finally
    {
      request.getSession().invalidate();
    }
  }

  /**
   * Replaces the user and password cookies with null-valued cookies of max age 0, which tells the
   * browser to drop them. The checkbox cookie is left alone here and is cleared only by
   * deleteAutoLogOnCheckBoxCookie.
   */
  private void deleteAutoLogOnCookies
  (
      HttpServletRequest request,
      HttpServletResponse response)
  {
    setAutoLogOnCookie
    (
              request,
              response,
      new Cookie
      (
        AuthenticatedArticleServlet.AUTO_LOG_ON_COOKIE_NAME_FOR_USER,
        null
      ),
      0
    );

    setAutoLogOnCookie
    (
              request,
              response,
      new Cookie
      (
        AuthenticatedArticleServlet.AUTO_LOG_ON_COOKIE_NAME_FOR_PASSWORD,
        null
      ),
      0
    );
  }

  private void deleteAutoLogOnCheckBoxCookie
  (
      HttpServletRequest request,
      HttpServletResponse response)
  {
    setAutoLogOnCookie
    (
              request,
              response,
      new Cookie
      (
        AuthenticatedArticleServlet.AUTO_LOG_ON_COOKIE_NAME_FOR_CHECKBOX,
        null
      ),
      0
    );
  }

  /**
   * Writes three cookies: the logged-on user id, User.getMessageHash of the submitted password,
   * and a checkbox value of "1". The password is parsed again from the request with the same
   * limits as in handleLogOnAction, so this only works within the log-on request. attemptAutoLogOn
   * later reads back the id and hash.
   */
  private void createAutoLogOnCookies
  (
      HttpServletRequest request,
      HttpServletResponse response
   )
  throws
    ApplicationException
  {
    String
    user = User.getLoggedOnUserId(request).toString(),
    passwordHash =
      User.getMessageHash
      (
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "password",
           64,
           false,
           false
        )
      );

    setAutoLogOnCookie
    (
              request,
              response,
      new Cookie
      (
        AuthenticatedArticleServlet.AUTO_LOG_ON_COOKIE_NAME_FOR_USER,
        user
      ),
      SECONDS_PER_YEAR
    );

    setAutoLogOnCookie
    (
              request,
              response,
      new Cookie
      (
        AuthenticatedArticleServlet.AUTO_LOG_ON_COOKIE_NAME_FOR_PASSWORD,
        passwordHash
      ),
      SECONDS_PER_YEAR
    );

    setAutoLogOnCookie
    (
              request,
              response,
      new Cookie
      (
        AuthenticatedArticleServlet.AUTO_LOG_ON_COOKIE_NAME_FOR_CHECKBOX,
        "1"
      ),
      SECONDS_PER_YEAR
    );
  }

  /**
   * The path is the context path plus "/", so the cookies are sent throughout the application.
   * Deletion cookies with the same name and path therefore replace the ones created here. HttpOnly
   * keeps the cookies from page scripts. The Secure flag follows whether this request arrived over
   * a secure connection.
   */
  private void setAutoLogOnCookie
  (
    HttpServletRequest request,
    HttpServletResponse response,
    Cookie cookie,
    int lifeTimeInSeconds
  )
  {
    cookie.setMaxAge(lifeTimeInSeconds);
    cookie.setPath(request.getContextPath() + "/");
    cookie.setHttpOnly(true);
    cookie.setSecure(request.isSecure());
    response.addCookie(cookie);
  }

  /**
   * Returns the authenticated user id, or null when there is no usable user cookie or the cookie
   * credentials fail. For example, a user cookie "42" with a matching hash returns 42 once the
   * licence checks pass, while a cookie "abc" returns null at once. ApplicationException passes
   * through unchanged, and any other exception is wrapped with code -10000.
   */
  public static Integer attemptAutoLogOn
  (
    IDatabase database,
    Connection connection,
    HttpServletRequest request,
    ServletContext servletContext
  )
  throws
    ApplicationException
  {
    String
    user = getCookieValue
        (
          request.getCookies(),
          AuthenticatedArticleServlet.AUTO_LOG_ON_COOKIE_NAME_FOR_USER
    );

    // the user cookie holds the user id (one still holding a user name logs on no one)
    if (user == null || !user.matches("[0-9]+"))
    {
      return null;
    }

    try
    {
      String
      passwordHash =
        getCookieValue
        (
          request.getCookies(),
          AuthenticatedArticleServlet.AUTO_LOG_ON_COOKIE_NAME_FOR_PASSWORD
        );

      // A missing password cookie becomes an empty string so that canAuthenticate always receives
      // a string.
      if (passwordHash == null)
      {
        passwordHash = "";
      }

      // Uses the overload that takes an Integer id. A digit string beyond int range makes
      // Integer.valueOf throw NumberFormatException, which the last-resort handler wraps as
      // -10000.
      int
      userId = User.canAuthenticate
      (
        database,
        connection,
        Integer.valueOf(user),
        passwordHash
      );

      if (Integer.MAX_VALUE == userId)
      {
        return null;
      }

      // A licence failure throws before any session state is set. The commit then ends the
      // transaction used by the checks.
      verifyLicencePermitsUserToLogOn(userId, database, connection, servletContext);
      database.commit(connection);

      // Reached only after authentication and every licence check succeed.
      initializeLoggedOnUserProperties(database, connection, request, userId);

      return userId;
    }
    catch (ApplicationException applicationException)
    {
      throw applicationException;
    }
    catch (Exception lastResortException)
    {
      throw new ApplicationException
      (
        -10000,
        lastResortException
      );
    }
  }

  /**
   * Attempts to find the cookie with the given name in the array of cookies returned by {@linkplain
   * javax.servlet.http.HttpServletRequest#getCookies()}.
   *
   * @param cookies
   * @param cookieName
   *
   * @return The value of the cookie with the given name in the array of cookies passed as an argument to the method or,
   *         if it cannot be found, <code>null</code>.
   */
  private static String getCookieValue
  (
    Cookie [] cookies,
    String cookieName
  )
  {
    // The first cookie with a matching name wins. A request with no cookies yields a null array,
    // and the method returns null.
    if (cookies != null)
    {
      Cookie
      cookie;

      for (int loopIndex = 0; loopIndex < cookies.length; loopIndex++)
      {
        cookie = cookies[loopIndex];

        if (cookieName.equals(cookie.getName()))
        {
          return cookie.getValue();
        }
      }
    }

    return null;
  }

  private static final void verifyLicencePermitsUserToLogOn
  (
    int userId,
    IDatabase database,
    Connection connection,
    ServletContext servletContext
  )
  throws
    ApplicationException,
    SQLException
  {
    // The licence is rebuilt from the global property on every call and stored in the servlet
    // context before any test. The context copy, which AddUserFR reads, is therefore refreshed
    // even when a check then fails or the user is exempt.
    KeturaLicenceFile
    keturaLicenceFile =
      new KeturaLicenceFile
      (
        database,
        connection,
        servletContext,
        GlobalProperty.getLicenceXMLStringGlobalProperty(database, connection)
      );

    KeturaLicenceFile
    .putKeturaLicenceFileObjectIntoServletContext
    (
      servletContext,
      keturaLicenceFile
    );

    // user 1000 is exempt from the licence checks
    if (1000 != userId)
    {
      // Checks run in this order: host, expiry, withdrawal, supported build, active-user count.
      // The first failure throws its own code, so the later checks are not evaluated.
      if (!keturaLicenceFile.isLicensedForThisHost())
      {
        throw new ApplicationException
        (
          -14009,
          "Keture is not licensed for the host."
        );
      }

      if (keturaLicenceFile.hasLicenceExpired())
      {
        throw new ApplicationException
        (
          -14010,
          "Licence has expired."
        );
      }

      if (keturaLicenceFile.isLicenceWithdrawn(servletContext))
      {
        throw new ApplicationException
        (
          -14013,
          "Licence is withdrawn."
        );
      }

      if (!keturaLicenceFile.isSupportedBuild(servletContext))
      {
        throw new ApplicationException
        (
          -14011,
          "The the installed licence does not provide support for the installed build."
        );
      }

      // The active-user count is read from the database at this moment, not from the licence
      // object.
      if (!keturaLicenceFile.
           doesLicenceSupportNumberOfActiveUsers(User.getActiveUsersCount(database, connection)))
      {
        throw new ApplicationException
        (
          -14012,
          "Maximum number of active users permitted by the installed licence is currently exceeded."
        );
      }
    }
  }

}
