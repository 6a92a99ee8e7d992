/*
 * Handles the admin form for the search stop-word list. doRequest reads the submit action and
 * either applies edited words, redirects to the add-word form, deletes the selected words or
 * rebuilds the search dictionary; any other action raises error -101. The edit and delete paths
 * follow the same order: validate the form, check the global-system-properties permission, write
 * on the request's connection, commit, then redirect to the CommonWords section of the system
 * settings page. The rebuild path instead suspends the service, sends its redirect at once, closes
 * the request's connection and runs the rebuild on its own connection in single-user mode, undoing
 * each step in nested finally blocks.
 */
package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.http.response.ErrorServer;
import com.valdalor.webapp.ketura.api.Search;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.ApplicationServletContextListener;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.Utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StopListFR extends AuthenticatedArticleServlet {

    @Override
    protected void doRequest(IDatabase dbObj,Connection connection,HttpServletRequest request,HttpServletResponse response)
                    throws ApplicationException, SQLException, ServletException, IOException
    {
        String sFormSubmitAction = RequestUtilities.getFormSubmitAction(request);
        if (sFormSubmitAction.equals("Apply"))
        {
            handleApplyAction(dbObj,connection,request,response);
        }
        else if (sFormSubmitAction.equals("Add"))
        {
            // Nothing is parsed, permission-checked or written before this redirect.
            sendRedirectResponse(request,response,URIs.getLocation(request,"/admin/AddStopListWordF.xml"),null);
        }
        else if (sFormSubmitAction.equals("DeleteSelected"))
        {
            handleDeleteSelectedAction(dbObj,connection,request,response);
        }
        else if (sFormSubmitAction.equals("RebuildDictionary"))
        {
            handleRebuildDictionary(dbObj,connection,request,response);
        }
        else
        {
            throw new ApplicationException(-101);
        }
    }

    protected void handleApplyAction(IDatabase dbObj,Connection connection,HttpServletRequest request,HttpServletResponse response)
                    throws ApplicationException, IOException, SQLException
    {
        // form input verification
        Integer[] id = ValueVerifier.parseParameterValuesAsIntegerObjectIds(request,"WordId",true);
        // The id, word and original-word arrays are read as parallel arrays, so index i must refer
        // to the same table row in all three.
        String[] word = ValueVerifier.parseParameterValuesAsStrings(request,"Word",64,true,true);
        String[] wordOriginal = ValueVerifier.parseOriginalParameterValuesAsStrings(request,"Word",64,true,true);

        // permission checking
        User.checkUserHasPermission(dbObj,connection,request,Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

        // Only rows reported as modified are written. For example, if rows 0 and 2 changed, the
        // update runs for id[0]/word[0] and id[2]/word[2], and row 1 is left untouched. Both the
        // submitted and the originally displayed word are passed for each row.
        Set<Integer> sParameterName = Utils.getIndicesOfModifiedTableRows(request);
        for (int i : sParameterName)
        {
            Search.updateSearchStopWord(dbObj,connection,User.getLoggedOnUserId(request),id[i],word[i],wordOriginal[i]);
        }

        // This runs only after every update succeeds. If any update throws, it is never reached.
        dbObj.commit(connection);
        sendRedirectResponseWithChangesAppliedNotice(request,response,URIs.getLocation(request,"/Admin/SystemSettingsF.xml"),"CommonWords",null);
    }

    protected void handleRebuildDictionary(IDatabase dbObj,Connection connection,HttpServletRequest request,HttpServletResponse response)
                    throws ApplicationException, IOException, SQLException
    {
        // permission checking
        User.checkUserHasPermission(dbObj,connection,request,Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

        // The suspension message is set before the service is suspended. It is cleared again in
        // the outermost finally, after the service resumes.
        ErrorServer.setServiceSuspendedMessage("com.valdalor.webapp.ketura.constants.L10nResourceBundle", "1305", null);
        suspendServiceAndWait(request);
        // The redirect goes out before the rebuild starts, not after it finishes.
        sendImmediateRedirectResponseWithChangesAppliedNotice(request,response,URIs.getLocation(request,"/Admin/SystemSettingsF.xml"),"CommonWords");

        try {
            // Close the request's connection and mark it as invalidated.
            RequestUtilities.closeConnectionAndMarkAsInvalidated(dbObj, connection, request);

            Connection cnRebuild = null;
            // This starts as true so that, if entering single-user mode throws, the finally below
            // still passes a defined value to putSystemInMultiUserMode.
            boolean bLoggedOnUsersWereForcedOut = true;
            ServletContext servletContext = getServletContext();
            try {
                // Put the system in single-user mode and free the database connections.
                bLoggedOnUsersWereForcedOut = ApplicationServletContextListener.putSystemInSingleUserModeAndFreeDatabaseConnections(servletContext);

                // Obtain JDBC connection.
                cnRebuild = dbObj.getConnectionWhilstNotServingConnections();

                if (cnRebuild == null) {
                    throw new ApplicationException(-204,"Could not obtain connection for serach dictionary rebuild operation.");
                }
                // Autocommit is turned off, so rebuild changes persist only if they are committed
                // on cnRebuild before it is closed below.
                cnRebuild.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                cnRebuild.setAutoCommit(false);

                try {
                    // The minimum word length is read on the same rebuild connection and passed
                    // straight into the rebuild.
                    Search.rebuildSearchDictionaryWithCommit(dbObj,cnRebuild,Search.getMinimumAllowedWordLength(dbObj,cnRebuild));
                }
                finally {
                    // Free database connection.
                    dbObj.close(cnRebuild);
                    cnRebuild = null;
                }
            }
            finally {
                // Multi-user mode is restored whether or not the rebuild or the connection setup
                // failed.
                ApplicationServletContextListener.putSystemInMultiUserMode(servletContext,bLoggedOnUsersWereForcedOut);
            }
        }
        finally {
            // Always call resumeService within the context of a finally block.
            resumeService(request);
            ErrorServer.setServiceSuspendedMessage(null,null,null);
        }
    }



    protected void handleDeleteSelectedAction(IDatabase dbObj,Connection connection,HttpServletRequest request,HttpServletResponse response)
                    throws ApplicationException, IOException, SQLException
    {
        // form input verification
        Integer[] sSel = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request,"ktSel",true);

        // permission checking
        User.checkUserHasPermission(dbObj,connection,request,Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

        // Each selected id is deleted separately. An empty selection array skips the loop and
        // still commits and redirects.
        for (int i=0;i<sSel.length;i++)
        {
            Search.deleteSearchStopWord(dbObj,connection,User.getLoggedOnUserId(request),sSel[i]);
        }

        dbObj.commit(connection);
        sendRedirectResponseWithChangesAppliedNotice(request,response,URIs.getLocation(request,"/Admin/SystemSettingsF.xml"),"CommonWords",null);
    }
}
