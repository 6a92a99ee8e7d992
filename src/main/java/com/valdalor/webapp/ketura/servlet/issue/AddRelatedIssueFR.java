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

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Form receiver for adding relationships between issues.
 */
public class AddRelatedIssueFR extends AuthenticatedArticleServlet {

    // ---------------------------  Submit Actions  ---------------------------

    /**
     * The 'Submit Action' parameter value used when the Add button is pressed.
     */
    private static final String ADD = "Add";

    /**
     * The 'Submit Action' parameter value used when the Cancel button is pressed.
     */
    private static final String CANCEL = "Cancel";

    /**
     * The 'Submit Action' parameter value used when the Add Selected Issues button is pressed.
     */
    private static final String ADD_SELECTED_ISSUES = "AddSelectedIssues";

    /**
     * The 'Submit Action' parameter value used when the Do Simple Find button is pressed.
     */
    private static final String DO_SIMPLE_SEARCH = "DoSimpleSearch";

    /**
     * The 'Submit Action' parameter value used when the Filter button is pressed.
     */
    private static final String FILTER = "Filter";

    // --------------------------  Request Parameters  ------------------------

    /**
     * The parameter name for the IDs of the Issues that are supposed to be cross-linked.
     */
    private static final String RELATED_ISSUE_ID = "RelatedIssueId";

    /**
     * The parameter name for getting the {@link Issue} Id.
     */
    private static final String ISSUE_ID = "IssueId";

    /**
     * @see com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet
     *            #doRequest(IDatabase,Connection,HttpServletRequest,HttpServletResponse)
     */
    protected void doRequest(IDatabase db, Connection dbCon,
                             HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException, IOException, SQLException, ServletException {

        String submitAction = RequestUtilities.getFormSubmitAction(req);
        if( submitAction.equals( ADD ) )
        {
            handleAddAction(db, dbCon, req, res );
        }
        else if( submitAction.equals( CANCEL ) )
        {
            redirectToIssuePage(req, res);
        }
        else if( submitAction.equals( ADD_SELECTED_ISSUES ) )
        {
            handleAddSelectedIssuesAction(db, dbCon, req, res );
        }
        else if( submitAction.equals( DO_SIMPLE_SEARCH ) )
        {
            Map<String, String> requestParameters = new HashMap<String, String>();

            requestParameters.put( "SearchText", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "SearchText" ) );
            requestParameters.put( "IssueId", RequestUtilities.getUnsafeRequestParameterForRedirection( req, ISSUE_ID ) );
            // A simple search always resets SearchType to "simple", whatever was submitted.
            requestParameters.put( "SearchType", "simple" );
            // Only state, severity, type, component and milestone filters are carried into a
            // simple search. Version and build filters are not.
            requestParameters.put( "ktFilterSearchState", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "ktFilterSearchState" ) );
            requestParameters.put( "ktFilterSearchSeverity", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "ktFilterSearchSeverity" ) );
            requestParameters.put( "ktFilterSearchType", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "ktFilterSearchType" ) );
            requestParameters.put( "ktFilterSearchComponentId", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "ktFilterSearchComponentId" ) );
            requestParameters.put( "ktFilterSearchMilestoneId", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "ktFilterSearchMilestoneId" ) );

            // This redirects back to the same search form with the "simple" tab selected, so the
            // IssueId and filters must travel in the URL.
            sendRedirectResponseWithSelectedTab(
                    req, res, URIs.getLocation( req, "/Issues/AddRelatedIssueF.xml" ), "simple", requestParameters );
        }
        else if( submitAction.equals( FILTER ) )
        {
            handleFilterAction(db, dbCon, req, res );
        }
        else
        {
            // An unrecognised submit action is rejected with an error rather than redirected.
            throw new ApplicationException( -101 );
        }
    }

    /**
     * Handles the Filter link being selected.
     *
     * @param db       the database connector.
     * @param dbCon    the database connection.
     * @param req      the current servlet request object.
     * @param res      the response object to which the results and other information is to be written.
     * @throws ApplicationException if there is a problem writing the response.
     * @throws SQLException         if there is a problem executing a database operation.
     * @throws IOException          if there is a problem writing the response.
     */
    private void handleFilterAction(IDatabase db, Connection dbCon,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException, SQLException, IOException {

        // Filtering checks the modify-issues permission, as both add handlers do.
        // Keep these in mind if permissions change.
        User.checkUserHasPermission( db, dbCon, req, Permission.PERMISSION_MODIFY_ISSUES.getPermissionId() );
        // "SearchText" is passed to setUserPropertiesForPage for the AddRelatedIssueF.xml page
        // before redirecting back to that page.
        User.setUserPropertiesForPage( req, "/Issues/AddRelatedIssueF.xml", new String[] { "SearchText" });

        Map<String, String> requestParameters = new HashMap<String, String>();
        requestParameters.put( "SearchText", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "SearchText" ) );
        // Unlike the simple search, which always sends SearchType "simple", Filter forwards
        // whatever SearchType was submitted.
        requestParameters.put( "SearchType", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "SearchType" ) );
        requestParameters.put( "IssueId", RequestUtilities.getUnsafeRequestParameterForRedirection( req, ISSUE_ID ) );
        requestParameters.put( "ktFilterSearchType", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "ktFilterSearchType" ) );
        requestParameters.put( "ktFilterSearchSeverity", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "ktFilterSearchSeverity" ) );
        requestParameters.put( "ktFilterSearchState", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "ktFilterSearchState" ) );
        requestParameters.put( "ktFilterSearchComponentId", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "ktFilterSearchComponentId" ) );
        // Filter forwards the component version and build filters, which the simple search branch
        // omits.
        requestParameters.put( "ktFilterSearchComponentVersionId", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "ktFilterSearchComponentVersionId" ) );
        requestParameters.put( "ktFilterSearchFixedInComponentVersionId", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "ktFilterSearchFixedInComponentVersionId" ) );
        requestParameters.put( "ktFilterSearchComponentBuild", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "ktFilterSearchComponentBuild" ) );
        requestParameters.put( "ktFilterSearchFixedInComponentBuild", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "ktFilterSearchFixedInComponentBuild" ) );
        requestParameters.put( "ktFilterSearchMilestoneId", RequestUtilities.getUnsafeRequestParameterForRedirection( req, "ktFilterSearchMilestoneId" ) );

        sendRedirectResponse(req, res, URIs.getLocation(req, "/Issues/AddRelatedIssueF.xml"), requestParameters);
    }

    /**
     * Sends the browser to the details page of the given {@link Issue}.
     *
     * @param req   the current servlet request object.
     * @param res   the response object to which the results and other information is to be written.
     * @throws IOException if there is a problem writing the response.
     */
    private void redirectToIssuePage(HttpServletRequest req, HttpServletResponse res) throws IOException {

        Map<String, String> requestParameters = new HashMap<String, String>(1);
        requestParameters.put( ISSUE_ID, RequestUtilities.getUnsafeRequestParameterForRedirection( req, ISSUE_ID ) );

        // Cancel writes nothing and returns to the issue page with its "Related" tab selected.
        sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation( req, "/Issues/IssueF.xml"), "Related", requestParameters);
    }

    /**
     * Sends the browser to the details page of the given {@link Issue}, with a message above warning the user that
     * changes have been applied.
     *
     * @param req   the current servlet request object.
     * @param res   the response object to which the results and other information is to be written.
     * @throws IOException if there is a problem writing the response.
     */
    private void redirectToIssuePageWithChangesAppliedNotice(HttpServletRequest req, HttpServletResponse res) throws IOException {

        Map<String, String> requestParameters = new HashMap<String, String>(1);
        requestParameters.put( ISSUE_ID, RequestUtilities.getUnsafeRequestParameterForRedirection( req, ISSUE_ID ) );

        // This is used only after a commit, so the notice appears only once the relationships are
        // stored.
        sendRedirectResponseWithChangesAppliedNotice(req, res, URIs.getLocation( req, "/Issues/IssueF.xml"), "Related", requestParameters);
    }

    /**
     * Handles the Add button being pressed.
     *
     * @param db       the database connector.
     * @param dbCon    the database connection.
     * @param req      the current servlet request object.
     * @param res      the response object to which the results and other information is to be written.
     * @throws ApplicationException if there is a problem writing the response.
     * @throws SQLException         if there is a problem executing a database operation.
     * @throws IOException          if there is a problem writing the response.
     */
    private void handleAddAction(IDatabase db, Connection dbCon,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException, SQLException, IOException {

        Integer baseIssueId = ValueVerifier.parseParameterValueAsIntegerObjectId( req, ISSUE_ID, true );
        // The RelatedIssueId values carry an 'I' prefix and become a Set, so a repeated id yields
        // only one relationship. The cast below expects Integer elements.
        Set relatedIssueIds = ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds( req, RELATED_ISSUE_ID, true, true, 'I' );

        // Both ids are parsed before the permission check, so a malformed id is rejected before
        // permission is tested.
        User.checkUserHasPermission(db, dbCon, req, Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

        // If the set is empty, no relationship is created, but the commit and the changes-applied
        // redirect still run.
        for( Iterator iterator = relatedIssueIds.iterator(); iterator.hasNext(); )
        {
            int relatedIssueId = ( (Integer) iterator.next() ).intValue();
            Issue.createRelationshipBetweenIssues(db, dbCon, User.getLoggedOnUserId(req), baseIssueId, relatedIssueId);
        }
        // There is one commit, and it runs after every relationship in the loop has been created.
        // An exception partway through skips the commit and the redirect.
        db.commit(dbCon);

        redirectToIssuePageWithChangesAppliedNotice(req, res);
    }

    /**
     * Handles the Add Seleceted Issues button being pressed.
     *
     * @param db       the database connector.
     * @param dbCon    the database connection.
     * @param req      the current servlet request object.
     * @param res      the response object to which the results and other information is to be written.
     * @throws ApplicationException if there is a problem writing the response.
     * @throws SQLException         if there is a problem executing a database operation.
     * @throws IOException          if there is a problem writing the response.
     */
    private void handleAddSelectedIssuesAction(IDatabase db, Connection dbCon,
                                               HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException, SQLException, IOException {

        Integer baseIssueId = ValueVerifier.parseParameterValueAsIntegerObjectId( req, ISSUE_ID, true );
        // The ids come from the selected "ktSel" values as an array. Nothing in this method
        // removes repeated ids, unlike the Set used by the Add action.
        Integer relatedIssueIds[] = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds( req, "ktSel", true );

        User.checkUserHasPermission(db, dbCon, req, Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

        for( int i = 0; i < relatedIssueIds.length; i++ )
        {
             // Auto-unboxing requires every array element to be a non-null Integer.
             int relatedIssueId = relatedIssueIds[i];
             Issue.createRelationshipBetweenIssues(db, dbCon, User.getLoggedOnUserId(req), baseIssueId, relatedIssueId);
        }
        // As with Add, all selected relationships share a single commit after the loop.
        db.commit(dbCon);

        redirectToIssuePageWithChangesAppliedNotice(req, res);
    }
}
