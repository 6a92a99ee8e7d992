/*
 * Accepts the "Show" submission of the user activity date-range filter and stores the chosen range
 * in the user's properties. It then redirects back to the referring page with UserId kept, so the
 * user stays on the same page. The suffixed parser is used when the suffixed duration control was
 * submitted, otherwise the default parser. Any other action fails with code -101.
 */
package com.valdalor.webapp.ketura.servlet.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserActivityFR extends AuthenticatedArticleServlet
{

  /*
   *  constants
   */
  private static final String
  PARAMETER_NAME_FOR_DURATION_FILTER = "ktFilterDurationUserActivityByProjectSectionOnHomePage";

  /**
   * Passed to the date-range parser so that it reads and stores the suffixed controls rather than
   * the default ones.
   */
  private static final String
  PARAMETER_SUFFIX = "UserActivityByProjectSectionOnHomePage";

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

    if (formSubmitAction.equals("Show"))
    {
      handleShowAction(database, connection, request, response);
    }
    else
    {
      throw new ApplicationException(-101);
    }
  }

  protected void handleShowAction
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
    /*
     *  Maintain the user on the same page.
     */
    HashMap
    requestParameters =
      new HashMap();
    // Copied unchecked from the request purely for the redirect; it is not used in any database
    // work here.
    requestParameters.put
    (
      "UserId",
      RequestUtilities.getUnsafeRequestParameterForRedirection(request, "UserId")
    );

    /*
     *  Use the parameter suffix when the suffixed duration filter was submitted, otherwise the default controls.
     */
    if (ValueVerifier.doesParameterExist(request, PARAMETER_NAME_FOR_DURATION_FILTER))
    {
      // The fully qualified name is needed because the imported ValueVerifier from the appserver
      // package shares this simple name. Both branches also hand the parser the referrer URI.
      com.valdalor.webapp.ketura.servlet.ValueVerifier
      .parseParameterDateRangeControlUsingAndUpdatingUserProperties
      (
        database,
        connection,
        request,
        getServletContext(),
        RequestUtilities.getReferrerURI(request, false),
        PARAMETER_SUFFIX
      );
    }
    else
    {
      com.valdalor.webapp.ketura.servlet.ValueVerifier
      .parseParameterDateRangeControlUsingAndUpdatingUserProperties
      (
        database,
        connection,
        request,
        getServletContext(),
        RequestUtilities.getReferrerURI(request, false)
      );
    }

    // Returns to the same referrer URI that was handed to the parser, carrying only the UserId
    // parameter.
    sendRedirectResponse
    (
      request,
      response,
      RequestUtilities.getReferrerURI(request, false),
      requestParameters
    );
  }
}
