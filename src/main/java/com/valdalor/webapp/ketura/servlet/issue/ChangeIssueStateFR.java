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

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Form receiver for changing the state of an Issue.
 */
public class ChangeIssueStateFR extends AuthenticatedArticleServlet {

    // ---------------------------  Submit Actions  ---------------------------

    /**
     * The 'Submit Action' parameter for the action of changing an Issue's state.
     */
     private static final String PARAMETER_NAME_CHANGE_ISSUE_STATE = "ChangeState";

    /**
     * The 'Submit Action' parameter for the action of not changing an Issue's state.
     */
     private static final String PARAMETER_NAME_DO_NOT_CHANGE_ISSUE_STATE = "DoNotChangeState";

    // --------------------------  Request Parameters  ------------------------

    /**
     * Request parameter name, the name of the page to which to return after handling the request.
     */
    private static final String PARAMETER_NAME_REFERER = "Referer";

    /**
     * Request parameter name, the id of the {@link Issue} whose state is being changed.
     */
    private static final String PARAMETER_NAME_ISSUE_ID = "IssueId";

    /**
     * Request parameter name, the Id of the {@link User} whose page to return to.
     */
    private static final String PARAMETER_NAME_USER_ID = "UserId";

    /**
     * Request parameter name, the id of the component of the Issue whose state is being changed.
     */
    private static final String PARAMETER_NAME_COMPONENT_ID = "ComponentId";

    /**
     * The name of the tab to which to return after the action has been processed.
     */
    private static final String PARAMETER_NAME_TAB_NAME_TO_WHICH_TO_RETURN = "TabNameToWhichToReturn";

    /**
     * Request parameter name, the comment to be added to the Issue.
     */
    private static final String PARAMETER_NAME_COMMENT_TEXT = "CommentText";

    /**
     * Request parameter name, a {@link String} containing the error messages associated with the request.
     */
    private static final String ERROR_MESSAGES = "ErrorMessages";

    /**
     * @see com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet
     *            #doRequest(IDatabase,Connection,HttpServletRequest,HttpServletResponse)
     */
    protected void doRequest(IDatabase db, Connection dbCon,
                             HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException, IOException, SQLException, ServletException {

        String submitAction = RequestUtilities.getFormSubmitAction(req);
        if (submitAction.equals(PARAMETER_NAME_CHANGE_ISSUE_STATE)) {
            handleChangeIssueStateAction(db, dbCon, req, res);
        }
        else if (submitAction.equals(PARAMETER_NAME_DO_NOT_CHANGE_ISSUE_STATE)) {
            handleDoNotChangeIssueStateAction(req, res);
        }
        else {
            throw new ApplicationException(-101);
        }
    }

    /**
     * Handles the processing for the user not wanting to change the state of the given issue.
     *
     * @param req   the current servlet request object.
     * @param res   the response object to which the results and other information is to be written.
     * @throws ApplicationException if there is a problem writing the response.
     * @throws IOException          if there is a problem writing the response.
     */
    private void handleDoNotChangeIssueStateAction(HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException, IOException {

        // Declining a state change writes nothing and only redirects back.
        sendRedirectResponse(req, res);
    }

    /**
     * Sends the actual redirect response back to the client. The actual view depends on the information present
     * in the request.
     *
     * @param req   the servlet request object which associated with this request.
     * @param res   the response object to which the results and other information is to be written.
     * @throws ApplicationException if there is a problem writing the response.
     * @throws IOException          if there is a problem writing the response.
     */
    private void sendRedirectResponse(HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException, IOException {

        String referer = ValueVerifier.parseParameterValueAsString( req, PARAMETER_NAME_REFERER, 15728640, true, false );
        String tabNameToWhichToReturn = RequestUtilities.getUnsafeRequestParameterForRedirection( req, PARAMETER_NAME_TAB_NAME_TO_WHICH_TO_RETURN);

        // Referer takes precedence over TabNameToWhichToReturn. Only these two exact page names
        // are recognised. Any other Referer falls through to the tab-name branch.
        if (referer != null && "/Issues/IssueF.xml".equals( referer )) {  // return to the issue page if it's the referer

            Map<String, String> requestParameters = new HashMap<String, String>(2);
            Integer issueId = ValueVerifier.parseParameterValueAsIntegerObjectId( req, PARAMETER_NAME_ISSUE_ID, true );
            requestParameters.put( PARAMETER_NAME_ISSUE_ID, String.valueOf( issueId ) );

            // Returning to the issue page always opens its "Tasks" tab, whatever tab was open
            // before.
            sendRedirectResponseWithSelectedTab(
                req, res, URIs.getLocation( req, referer ), "Tasks", requestParameters );
        }
        else if( referer != null && "/Users/UserF.xml".equals( referer ) )
        {
            Map<String, String> requestParameters = new HashMap<String, String>(2);
            Integer userId = ValueVerifier.parseParameterValueAsIntegerObjectId( req, PARAMETER_NAME_USER_ID, true );
            requestParameters.put( PARAMETER_NAME_USER_ID, String.valueOf( userId ) );

            String tabName = RequestUtilities.getUnsafeRequestParameterForRedirection( req, "TabName" );
            // A missing or empty TabName returns to the user page with no tab selected.
            if( tabName != null && tabName.length() != 0 )
            {
                sendRedirectResponseWithSelectedTab(
                    req, res, URIs.getLocation( req, referer ), tabName, requestParameters );
            }
            else
            {
                sendRedirectResponse(
                    req, res, URIs.getLocation( req, referer ), requestParameters );
            }
        }
        else if (tabNameToWhichToReturn != null)    // return to the specifically-named tab, under the home page
        {
            // No extra parameters are sent, so only the named tab under the home page is chosen.
            sendRedirectResponseWithSelectedTab(
                req, res, URIs.getLocation( req, "/User/HomePageF.xml" ), tabNameToWhichToReturn, null );
        }
        else    // didn't get either 'Referer' or 'TabNameToWhichToReturn', we have a serious problem on our hands
        {
            // With neither a recognised Referer nor a tab name, there is nowhere to return, so
            // this is an error.
            throw new ApplicationException(
                -104, "Was expecting either: " + PARAMETER_NAME_REFERER + " or " + PARAMETER_NAME_TAB_NAME_TO_WHICH_TO_RETURN );
        }
    }

    /**
     * Handles the processing when the user wants to change the state of the given issue.
     *
     * @param db       the database connector.
     * @param dbCon    the database connection.
     * @param req      the servlet request object which associated with this request.
     * @param res      the response object to which the results and other information is to be written.
     * @throws ApplicationException if there is a problem writing the response.
     * @throws SQLException         if there is a problem executing a database operation.
     * @throws ServletException     if there is a problem initializing which HTML validation class to use.
     * @throws IOException          if there is a problem writing the response.
     */
    private void handleChangeIssueStateAction(
            IDatabase db, Connection dbCon, HttpServletRequest req, HttpServletResponse res
        ) throws ApplicationException, SQLException, ServletException, IOException {

        // - get all the data from the request
        Integer issueId = ValueVerifier.parseParameterValueAsIntegerObjectId( req, PARAMETER_NAME_ISSUE_ID, true );
        Integer currentComponentId = ValueVerifier.parseParameterValueAsIntegerObjectId( req, PARAMETER_NAME_COMPONENT_ID, true );
        Integer newState = ValueVerifier.parseParameterValueAsOption( req, "State", true );
        Integer originalState = ValueVerifier.parseParameterValueAsIntegerObjectId( req, "OriginalState", true );
        // The comment is optional, so it is parsed with the required flag set to false and may be
        // null.
        String commentText = ValueVerifier.parseParameterValueAsString( req,PARAMETER_NAME_COMMENT_TEXT, 15728640, false, false );

        // All parameters are parsed before the permission check, so bad input fails before
        // permissions are tested.
        User.checkUserHasPermission(db, dbCon, req, Permission.PERMISSION_MODIFY_ISSUE_STATE.getPermissionId());

        // - verify the optional issue comment
        if (commentText != null && commentText.trim().length() != 0) {

            // On false, addComment has already forwarded to the comment form with error messages.
            // Returning here leaves the state unchanged and skips the commit and the redirect.
            if( !addComment( db, dbCon, req, res ) )
            {
                return;
            }
        }

        // - go update the issue (only the issue state is changing here, rest stays same)
        Issue.updateStateForIssue( db, dbCon, issueId, newState, originalState, currentComponentId, currentComponentId, User.getLoggedOnUserId( req ), true, true );

        // The comment created in addComment and the state update are committed together here.
        db.commit( dbCon );

        sendRedirectResponse(req, res);
    }

    /**
     * Adds the comment with the specified text to the given {@link Issue}. If the comment text is not valid
     * HTML, the error messages is placed in the <code>ErrorMessages</code> request parameter and 'false' is returned.
     *
     * @param db            the database connector.
     * @param dbCon         the database connection.
     * @param req           the <code>HttpServletRequest</code> object associated with this request.
     * @param res           the <code>HttpServletResponse</code> associated with this request.
     * @return              true if the comment was added, false if the HTML was not valid.
     * @throws ApplicationException     if there is a problem adding the comment to the issue.
     * @throws ServletException         if there is a problem initializing which HTML validation class to use.
     * @throws IOException              if there is a problem writing to the servlet response object.
     * @throws SQLException             if there is a problem executing a database operation.
     */
    private static final boolean addComment( IDatabase db, Connection dbCon, HttpServletRequest req, HttpServletResponse res )
        throws ApplicationException, ServletException, IOException, SQLException {

        // - get the issue and comment
        Integer issueId = ValueVerifier.parseParameterValueAsIntegerObjectId( req, PARAMETER_NAME_ISSUE_ID, true );
        String commentText = ValueVerifier.parseParameterValueAsString( req,PARAMETER_NAME_COMMENT_TEXT, 15728640, false, false );

        // - have to check if the comment is valid HTML first
        File schemaFile = new File( req.getSession().getServletContext().getRealPath( "/Issues/CommentHTMLSchema.xml" ) );

        // - the comment text can be null, but if so we skip the trim
        if (commentText != null) {
            commentText = commentText.trim();
        }

        // HTML validation runs whenever the text contains entities or elements. Otherwise the text
        // is stored without schema validation.
        if( commentText != null && (Utils.hasEntities( commentText ) || Utils.hasElements( commentText )) )
        {

            StringBuffer errors = new StringBuffer();

            org.w3c.dom.Element htmlString;
            // Only whether the result is null matters here. The comment stored below is
            // commentText as trimmed above.
            htmlString = Utils.validateSafeHtml( commentText, schemaFile, errors );

            if( htmlString == null )
            {
                // The errors are put into a request parameter so the forwarded form, served in
                // this same request, can display them.
                RequestUtilities.overrideRequestParameterValue( req, ERROR_MESSAGES, errors.toString() );
                req.getRequestDispatcher( "/Issues/ChangeIssueStateAddCommentF.xml" ).forward( req, res );
                // The forward has already produced the response, so the caller must return without
                // redirecting.
                return false;
            }
        }

        // - create the issue comment
        Issue.createIssueComment(db, dbCon, User.getLoggedOnUserId( req ), issueId, commentText);

        return true;
    }

}
