/*
 * Creates a user from a submitted form, branching on the submit action. "Apply" first checks that
 * the licence allows another active user, then parses every field, requires
 * PERMISSION_MODIFY_USERS, compares the two passwords, creates the user, commits and returns to
 * the users list. "Cancel" returns to the same list with no database work, and any other action
 * fails with code -101. The licence object is read from the servlet context, where LogOnFR stores
 * a freshly built one during each of its licence checks.
 */
package com.valdalor.webapp.ketura.servlet.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.licence.runtime.KeturaLicenceFile;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddUserFR extends AuthenticatedArticleServlet
{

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
      // Both Cancel and a successful Apply end at the users list with the "Users" tab selected and
      // no extra parameters.
      sendRedirectResponseWithSelectedTab
      (
         request,
         response,
         URIs.getLocation(request, "/Users/UsersF.xml"),
         "Users",
         null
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
    // The licence test runs before any field is parsed. When the current active-user count leaves
    // no room, the request fails with -14006 whatever the form contains. The test uses the licence
    // copy held in the servlet context, not the licence text stored in the database.
    if
    (
      KeturaLicenceFile
      .getKeturaLicenceFileObjectFromServletContext(getServletContext())
      .doesLicenceSupportMoreThanNumberOfActiveUsers
      (
       User.getActiveUsersCount(database, connection)
      )
    )
    {
      // Text fields are capped at 64 characters, except the address lines at 100 and the notes.
      // The email field uses its own email-address parser. UserName and FirstName are the only
      // text fields passing true as the first flag.
      String
      userName =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "UserName",
           64,
           true,
           true
        );

      Integer
      groupId =
        ValueVerifier.parseParameterValueAsOption
        (
         request,
         "GroupId",
         true
        );

      String
      password1 =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "Password1",
           64,
           false,
           true
        ),
      password2 =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "Password2",
           64,
           false,
           true
        ),
      firstName =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "FirstName",
           64,
           true,
           true
        ),
      lastName =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "LastName",
           64,
           false,
           true
        ),
      email =
        ValueVerifier.parseParameterValueAsEmailAddress
        (
           request,
           "Email",
           false,
           true
        ),
      jobTitle =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "JobTitle",
           64,
           false,
           true
        ),
      company =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "Company",
           64,
           false,
           true
        ),
      businessPhone =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "BusinessPhone",
           64,
           false,
           true
        ),
      businessFax =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "BusinessFax",
           64,
           false,
           true
        ),
      address1 =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "Address1",
           100,
           false,
           true
        ),
      address2 =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "Address2",
           100,
           false,
           true
        ),
      city =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "City",
           64,
           false,
           true
        ),
      state =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "State",
           64,
           false,
           true
        ),
      postCode =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "PostCode",
           64,
           false,
           true
        );

      Integer
      countryId =
        ValueVerifier.parseParameterValueAsOption
        (
         request,
         "CountryId",
         true
        );

      // 15 * 1024 * 1024 lets notes run to 15,728,640 characters.
      String
      notes =
        ValueVerifier.parseParameterValueAsString
        (
           request,
           "Notes",
           15 * 1024 * 1024,
           false,
           true
        );

      // Checked only after every parameter has parsed, so bad input reports a parse error first.
      // Because it runs before createUser, a refusal writes nothing.
      User.checkUserHasPermission
      (
        database,
        connection,
        request,
        Permission.PERMISSION_MODIFY_USERS.getPermissionId()
      );

      // String.equals compares the passwords exactly, with no trimming, so entries differing only
      // in case or spacing are rejected with -12005 before anything is written.
      if (!password1.equals(password2))
      {
        throw new ApplicationException(-12005);
      }

      // Only the notes are trimmed here. Null notes stay null and reach createUser as null.
      if (notes != null)
      {
        notes = notes.trim();
      }

      // The logged-on user is recorded as the creator. The plain password1 is passed together with
      // PASSWORD_IS_NOT_HASHED, which tells createUser the value given is not a hash.
      User.createUser
      (
        database,
        connection,
        User.getLoggedOnUserId(request),
        userName,
        groupId,
        -1,
        password1,
        firstName,
        lastName,
        email,
        jobTitle,
        company,
        address1,
        address2,
        city,
        state,
        postCode,
        countryId,
        businessPhone,
        businessFax,
        notes,
        User.PASSWORD_IS_NOT_HASHED
      );

      // Commits before redirecting so the new user is stored once the response ends the request.
      database.commit(connection);

      sendRedirectResponseWithSelectedTab
      (
         request,
         response,
         URIs.getLocation(request, "/Users/UsersF.xml"),
         "Users",
         null
      );
    }
    else
    {
      throw new ApplicationException(-14006,
          "Maximum number active users currently reached. Cannot add new active user.");
    }
  }
}
