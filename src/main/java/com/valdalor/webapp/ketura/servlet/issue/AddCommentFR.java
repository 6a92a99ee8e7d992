package com.valdalor.webapp.ketura.servlet.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.Utils;
import com.valdalor.webapp.ketura.servlet.task.TasksFR;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet <code>AddCommentF</code>
 */
public class AddCommentFR extends AuthenticatedArticleServlet {
    private static final String APPLY = "Apply";
    private static final String CANCEL = "Cancel";
    private static final String ISSUE_ID = "IssueId";
    private static final String COMMENT_TEXT = "CommentText";
    private static final String ERROR_MESSAGES = "ErrorMessages";
    /**
     * The name of the HTTP POST parameter which specifies the tab of the
     * <code>HomePageF</code> page to which the user should be directed after
     * applying the changes. If this request parameter is not passed in the
     * application redirects to the <code>IssueF</code> page for the issue being commented.
     */
    private static final String REQUEST_PARAMETER_NAME_FOR_TAB_NAME_TO_WHICH_TO_RETURN = "TabNameToWhichToReturn";

    /**
     * Boolean flag telling whether the form showed the unassigned tasks section. When it is true,
     * Apply also assigns those tasks.
     */
    private static final String REQUEST_PARAMETER_NAME_FOR_SHOWING_UNASSIGNED_TASKS_SECTION = "ShowUnassignedTasks";

    @Override
    protected void doRequest(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException, ServletException {
        // The name of the pressed submit button picks the handler. Anything other than Apply or
        // Cancel is rejected with -101.
        String sAction = RequestUtilities.getFormSubmitAction(request);

        if (sAction.equals(APPLY))
            handleApplyAction(db, cn, request, response);
        else if (sAction.equals(CANCEL))
            handleCancelAction(request, response);
        else
            throw new ApplicationException(-101);
    }

    /**
     * Cancel writes nothing. It returns to the named home page tab when TabNameToWhichToReturn is
     * present, and otherwise to the issue's IssueDetails tab.
     */
    private void handleCancelAction(HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException {
        // redirect back to the correct tab...
        String sNameOfTabToWhichToReturn = RequestUtilities.getUnsafeRequestParameterForRedirection(request, REQUEST_PARAMETER_NAME_FOR_TAB_NAME_TO_WHICH_TO_RETURN);

        if (sNameOfTabToWhichToReturn != null)
            sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/User/HomePageF.xml"), sNameOfTabToWhichToReturn, null);
        else { // ...or a default tab if nothing has been specified
            HashMap<String, String> parameters = new HashMap<String, String>(1); // one
            // parameter

            // Determine String that represents the id of the issue to comment.
            String sIssueId = RequestUtilities.getUnsafeRequestParameterForRedirection(request, ISSUE_ID);
            parameters.put(ISSUE_ID, sIssueId);
            sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Issues/IssueF.xml"), "IssueDetails", parameters);
        }
    }

    private void handleApplyAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException {
        // Check parameters
        Integer iIssueId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, ISSUE_ID, true); // required
        // The comment may be up to 15728640 characters (15 × 1024 × 1024).
        String sCommentText = ValueVerifier.parseParameterValueAsString(request, COMMENT_TEXT, 15728640/*
                                                                                             * 15MB
                                                                                             * maximum
                                                                                             * number
                                                                                             * of
                                                                                             * characters
                                                                                             */, false, true); // optional
        // Optional. An absent value is treated like false by the check below.
        Boolean bIsShowingUnassignedTasksSection = ValueVerifier.parseParameterValueAsBoolean(request, REQUEST_PARAMETER_NAME_FOR_SHOWING_UNASSIGNED_TASKS_SECTION, false, false); // optional.

        // Permission is checked before any task is assigned or any comment is written.
        checkUserHasPermissionForApplyAction(db, cn, request);

        // The schema file is resolved from the web application's real path. It is only used when
        // the comment contains HTML.
        File xslHtmlValidationSchemaFile = new File (request.getSession().getServletContext().getRealPath("/Issues/CommentHTMLSchema.xml"));

        // Comment
        if (sCommentText != null)
            sCommentText = sCommentText.trim();

        // Check unassigned tasks.
        if (bIsShowingUnassignedTasksSection != null && bIsShowingUnassignedTasksSection) {
            // The task assignments are committed here on their own, before the comment is checked.
            // They therefore stay assigned even when the form is redisplayed with an error.
            TasksFR.assignUnassignedTasks(db, cn, request);
            db.commit(cn);
        }
        // If the comment contains any html related data...
        if (sCommentText != null && (Utils.hasEntities(sCommentText) || Utils.hasElements(sCommentText))) {
            // ...then check through the HTML to make sure it is safe. If it is not then
            // redisplay the page with an error.
            StringBuffer sMessage = new StringBuffer();
            // sMessage collects the validation messages that the redisplayed form shows.
            org.w3c.dom.Element bIsHTMLValid = Utils.validateSafeHtml(sCommentText, xslHtmlValidationSchemaFile, sMessage);
            // A null result sends the user back to the form. Any other result falls through to
            // saving the comment.
            if (bIsHTMLValid == null) {

                // Written as request parameter overrides so the forwarded page reads the messages
                // the same way it reads submitted values.
                RequestUtilities.overrideRequestParameterValue(request, ERROR_MESSAGES, sMessage.toString());
                // Clear show unassigned tasks section.
                RequestUtilities.overrideRequestParameterValue(request, REQUEST_PARAMETER_NAME_FOR_SHOWING_UNASSIGNED_TASKS_SECTION, "false");

                // A forward keeps the same request, so the redisplayed form still has the
                // submitted comment text.
                RequestDispatcher requestDispatcher = request.getRequestDispatcher("/Issues/AddCommentF.xml");
                requestDispatcher.forward(request, response);
                // Returning here skips the commit below, so no comment is stored.
                return;
            }

        }
        // A blank or whitespace-only comment is not stored, but the commit and redirect still
        // happen.
        if (sCommentText != null && sCommentText.length() != 0) {
            // Get current user id from the http request
            Issue.createIssueComment(db, cn, User.getLoggedOnUserId(request), iIssueId, sCommentText);
        }
        // save all changes to the database
        db.commit(cn);

        // redirect back to the correct tab...
        String sNameOfTabToWhichToReturn = RequestUtilities.getUnsafeRequestParameterForRedirection(request, REQUEST_PARAMETER_NAME_FOR_TAB_NAME_TO_WHICH_TO_RETURN);
        // The same return rule as Cancel: the named home page tab if one was given, otherwise the
        // issue's IssueDetails tab.
        if (sNameOfTabToWhichToReturn != null)
            sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/User/HomePageF.xml"), sNameOfTabToWhichToReturn, null);
        else { // ...or a default tab if nothing has been specified
            HashMap<String, String> hpRequestParameters = new HashMap<String, String>();
            hpRequestParameters.put(ISSUE_ID, String.valueOf(iIssueId));
            sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Issues/IssueF.xml"), "IssueDetails", hpRequestParameters);
        }
    }

    /**
     * The only permission that Apply requires.
     */
    private void checkUserHasPermissionForApplyAction(IDatabase db, Connection cn, HttpServletRequest request) throws ApplicationException, SQLException {
        User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_ADD_COMMENT_TO_ISSUE.getPermissionId()); // access check
    }
}
