/*
 * Handles every submit action of the component configuration form: doRequest reads the submitted
 * action name and hands off to one handler per action, or throws ApplicationException(-101) for an
 * unknown name. The handlers that change data check the modify-topics permission, call Component
 * to write through the shared connection, commit that connection, and redirect to a topic or
 * configure page that carries the ComponentId. Several handlers send both the new and the
 * "original" form values, so Component gets both to compare. Deleting versions takes two steps:
 * versions tied to an issue send the user to a confirmation page, whose proceed action deletes
 * them and whose cancel action returns to the Versions tab.
 */
package com.valdalor.webapp.ketura.servlet.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Component;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.Utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the component configuration form; the base class passes the database, connection,
 * request and response into doRequest.
 */
public class ConfigureComponentFR extends AuthenticatedArticleServlet
{
    @Override
    protected void doRequest(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response)
        throws ApplicationException, SQLException, ServletException, IOException
    {
        // Each branch below matches one exact, case-sensitive action name; the first match wins.
        String formSubmitAction = RequestUtilities.getFormSubmitAction(request);

        if (formSubmitAction.equals("Apply"))
            handleApplyAction(database, connection, request, response);
        else if (formSubmitAction.equals("AddVersion"))
        {
            // AddVersion writes nothing and checks no permission; it only forwards the raw
            // ComponentId value, unvalidated, to the add-version form.
            HashMap propertiesToAppendToURI = new HashMap();

            propertiesToAppendToURI.put(
                "ComponentId",
                RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ComponentId"));

            sendRedirectResponse(
                request,
                response,
                URIs.getLocation(request, "/Topics/AddVersionF.xml"),
                propertiesToAppendToURI);
        }
        else if (formSubmitAction.equals("UpdateVersions"))
            handleUpdateVersionAction(database, connection, request, response);
        else if (formSubmitAction.equals("DeleteSelectedVersions"))
            handleDeleteSelectedComponentVersionsAction(database, connection, request, response);
        else if (formSubmitAction.equals("ProceedWithComponentVersionDeletion"))
            handleProceedWithComponentVersionDeletionAction(database, connection, request, response);
        else if (formSubmitAction.equals("UpdateTransitions"))
            handleUpdateTransitionsAction(database, connection, request, response);
        else if (formSubmitAction.equals("CancelConfirmation"))
            handleCancelConfirmation(request, response);
        else if (formSubmitAction.equals("DisplayReportedFixedIn"))
            handleDisplayReportedFixedInAction(database, connection, request, response);
        else
        {
            // Any action name not listed above ends here with error code -101.
            throw new ApplicationException(-101);
        }
    }
    
    /**
     * Saves the two display checkboxes, DisplayReportedIn and DisplayFixedIn, and passes each
     * current value with its original one, so Component can tell which of the two changed; for
     * example, a box that was checked and is now cleared arrives as original true and current
     * false.
     */
    private void handleDisplayReportedFixedInAction(IDatabase                       database,
                                                    Connection                      connection,
                                                    HttpServletRequest              request,
                                                    HttpServletResponse             response)
    throws ApplicationException, IOException, SQLException
    {
        // Parameters are parsed before the permission check.
        Integer  componentId             = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ComponentId",      true);
        Boolean  displayReportedIn       = ValueVerifier.parseParameterValueAsCheckbox(request, "DisplayReportedIn");
        Boolean  originalDisplayReportedIn = ValueVerifier.parseOriginalParameterValueAsCheckbox(request, "DisplayReportedIn");
        Boolean  displayFixedIn          = ValueVerifier.parseParameterValueAsCheckbox(request, "DisplayFixedIn");
        Boolean  originalDisplayFixedIn   = ValueVerifier.parseOriginalParameterValueAsCheckbox(request, "DisplayFixedIn");

        /* Check if user has permission to modify topics */
            User.checkUserHasPermission(
                database,
                connection,
                request,
                Permission.PERMISSION_MODIFY_TOPICS.getPermissionId());

        /* Update the component in the database */
            Component.updateDisplayReportedFixedInForComponent(
                database,
                connection,
                User.getLoggedOnUserId(request),
                componentId,
                displayReportedIn,
                originalDisplayReportedIn,
                displayFixedIn,
                originalDisplayFixedIn);
                
        /* Commit the transaction and redirect to the appropriate response page. */
            {
                // The commit is reached only after the update returns; if an earlier call throws,
                // nothing is committed and no redirect is sent.
                database.commit(connection);
                
                HashMap propertiesToAppendToURI = new HashMap();

                propertiesToAppendToURI.put("ComponentId", String.valueOf(componentId));

                // Returns to the topic page with a changes-applied notice and "Versions" as the
                // selected tab; ComponentId is rebuilt from the parsed Integer rather than copied
                // from the raw parameter.
                sendRedirectResponseWithChangesAppliedNotice(
                    request,
                    response,
                    URIs.getLocation(request, "/Topics/TopicF.xml"),
                    "Versions",
                    propertiesToAppendToURI);
            }
    }

    /**
     * Cancel on the deletion confirmation page: it checks no permission and touches no data, and
     * returns to the Versions tab of the topic page, passing the raw ktSel value through.
     */
    private void handleCancelConfirmation(HttpServletRequest request, HttpServletResponse response)
    throws ApplicationException, IOException
    {
        HashMap propertiesToAppendToURI = new HashMap();

        // ComponentId is parsed as an object id even here, so only a parsed value is put back into
        // the redirect.
        Integer componentId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ComponentId",      true);

        propertiesToAppendToURI.put("ktSel", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktSel"));
        propertiesToAppendToURI.put("ComponentId", String.valueOf(componentId));

        sendRedirectResponseWithSelectedTab(
            request,
            response,
            URIs.getLocation(request, "/Topics/TopicF.xml"),
            "Versions", 
            propertiesToAppendToURI);
    }

    /**
     * Updates a component's name and description, parsed with length arguments 128 and 255, each
     * sent together with its original value so Component can compare the two.
     */
    private void handleApplyAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response)
        throws ApplicationException, IOException, SQLException
    {
        Integer  componentId             = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ComponentId",      true);
        String   name                    = ValueVerifier.parseParameterValueAsString(request, "Name",                   128, true,  true);
        String   originalName            = ValueVerifier.parseOriginalParameterValueAsString(request, "Name",           128, true,  true);
        String   description             = ValueVerifier.parseParameterValueAsString(request, "Description",            255, false, true);
        String   originalDescription      = ValueVerifier.parseOriginalParameterValueAsString(request, "Description",    255, false, true);

        /* Check if user has permission to modify topics */
            User.checkUserHasPermission(
                database,
                connection,
                request,
                Permission.PERMISSION_MODIFY_TOPICS.getPermissionId());

        /* Update the component in the database */
            Component.updateComponent(
                database,
                connection,
                User.getLoggedOnUserId(request),
                componentId,
                name,
                originalName,
                description,
                originalDescription);
                
        /* Commit the transaction and redirect to the appropriate response page. */
            {
                database.commit(connection);
                
                HashMap propertiesToAppendToURI = new HashMap();

                propertiesToAppendToURI.put("ComponentId", String.valueOf(componentId));

                // Unlike the version actions, this one returns to the "Details" tab.
                sendRedirectResponseWithChangesAppliedNotice(
                    request,
                    response,
                    URIs.getLocation(request, "/Topics/TopicF.xml"),
                    "Details",
                    propertiesToAppendToURI);
            }
    }

    /**
     * Saves the allowed state transitions. StateType2 lists state type ids. For each id,
     * FromState_<id> holds the from-states chosen now and OriginalFromState_<id>_True holds the
     * ones set before. Both maps use the state type id as the key and a Vector<Integer> of
     * from-state ids as the value.
     */
    private void handleUpdateTransitionsAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response)
        throws ApplicationException, IOException, SQLException
    {
        Integer  componentId    = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ComponentId", true);
        String   stateTypes2[]  = ValueVerifier.parseParameterValuesAsStrings(request, "StateType2", 100, true, false);

        /* Check if user has permission to modify topics */
            User.checkUserHasPermission(
                database,
                connection,
                request,
                Permission.PERMISSION_MODIFY_TOPICS.getPermissionId());

        // Example: StateType2 = ["3"], FromState_3 = ["1","2"] and OriginalFromState_3_True =
        // ["1"] give transitions {3=[1,2]} and originalTransitions {3=[1]}.
        HashMap transitions = new HashMap();
        HashMap originalTransitions = new HashMap();

        // The per-state parameters are read after the permission check. A state type id that
        // repeats overwrites its earlier map entry, and one that isn't numeric makes
        // Integer.valueOf throw NumberFormatException.
        for (int i = 0; i < stateTypes2.length; ++i)
        {
            String fromStates[]         = ValueVerifier.parseParameterValuesAsStrings(request, "FromState_" + stateTypes2[i], 100, false, false);
            String originalFromStates[] = ValueVerifier.parseParameterValuesAsStrings(request, "OriginalFromState_" + stateTypes2[i] + "_True", 100, false, false);

            originalTransitions.put(Integer.valueOf(stateTypes2[i]),
                                    convertArrayToVector(originalFromStates));
            transitions.put(Integer.valueOf(stateTypes2[i]),
                            convertArrayToVector(fromStates));
        }

        /* Set the state transitions for the component in the database */
            Component.setStateTransitions(
                database,
                connection,
                User.getLoggedOnUserId(request),
                componentId,
                transitions,
                originalTransitions);

        /* Commit the transaction and redirect to the appropriate response page. */
            {
                database.commit(connection);

                HashMap propertiesToAppendToURI = new HashMap();

                propertiesToAppendToURI.put("ComponentId", String.valueOf(componentId));

                // Transitions are edited from the configure page, so the redirect goes back to
                // ConfigureF.xml rather than to the topic page.
                sendRedirectResponseWithChangesAppliedNotice(
                    request,
                    response,
                    URIs.getLocation(request, "/Topics/ConfigureF.xml"),
                    "IssueStateTransitionsForComponent",
                    propertiesToAppendToURI);
            }
    }

    /**
     * First step of deleting the versions selected in ktSel. The method deletes nothing if any
     * selected version is tied to an issue; in that case it sends the user on for confirmation,
     * and only otherwise deletes the versions and commits.
     */
    private void handleDeleteSelectedComponentVersionsAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response)
        throws ApplicationException, IOException, SQLException
    {
        Integer componentVersionIds[]           = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);
        Integer componentId                     = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ComponentId", true);

        /* Check if user has permission to modify topics */
            User.checkUserHasPermission(
                database,
                connection,
                request,
                Permission.PERMISSION_MODIFY_TOPICS.getPermissionId());

        // Both lists are comma-separated with a trailing comma after each id; for example,
        // selected ids 5 and 7 where only 7 is tied to an issue give "5," plus "7," = "5,7," and
        // "7,".
        StringBuffer componentVersionsWithAssociatedIssues = new StringBuffer();
        StringBuffer selectedComponentVersionIds = new StringBuffer();
        for (int i = 0; i < componentVersionIds.length; ++i)
        {
            selectedComponentVersionIds.append(componentVersionIds[i] + ",");
            // Runs one association check per selected version, through the same connection.
            if (Component.isComponentVersionAssociatedWithIssue(
                    database,
                    connection,
                    componentVersionIds[i]))
                componentVersionsWithAssociatedIssues.append(componentVersionIds[i] + ","); 
        }

        /* If any issues are attached to the versions selected 
         * for deletion, redirect to the confirmation page instead of deleting. */
            if (componentVersionsWithAssociatedIssues.length() > 0)
            {
                // The confirmation page gets every selected id as well as the ones tied to issues,
                // so that its proceed action can delete the full selection.
                HashMap propertiesToAppendToURI = new HashMap();

                    propertiesToAppendToURI.put("ComponentId", String.valueOf(componentId));
                    propertiesToAppendToURI.put("ComponentVersionsWithAssociatedIssues", componentVersionsWithAssociatedIssues.toString());
                    propertiesToAppendToURI.put("SelectedComponentVersionIds", selectedComponentVersionIds.toString());

                sendRedirectResponse(
                    request,
                    response,
                    URIs.getLocation(request, "/Topics/DeleteTopicVersionConfirmationPageF.xml"),
                    propertiesToAppendToURI);

                // Without this return the code would fall through and delete versions that are
                // still tied to issues; nothing is committed on this path.
                return;
            }
            
        /* Delete the selected Component versions */
            for (int j = 0; j < componentVersionIds.length; ++j)
                Component.deleteVersion(
                    database,
                    connection,
                    request,
                    User.getLoggedOnUserId(request),
                    componentId,
                    componentVersionIds[j]);
                
        /* Commit the transaction and redirect to the appropriate response page. */
            {
                // The commit comes after the whole loop, so it is skipped if any deletion throws.
                database.commit(connection);

                HashMap propertiesToAppendToURI = new HashMap();

                propertiesToAppendToURI.put("ComponentId", String.valueOf(componentId));

                sendRedirectResponseWithSelectedTab(
                    request,
                    response,
                    URIs.getLocation(request, "/Topics/TopicF.xml"),
                    "Versions",
                    propertiesToAppendToURI);
            }
    }
    
    /**
     * Second step, reached from the confirmation page: it deletes every version named in ktSel
     * without checking again for linked issues.
     */
    private void handleProceedWithComponentVersionDeletionAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response)
        throws ApplicationException, IOException, SQLException
    {
        // ktSel is parsed as space-separated prefixed ids into a Set, which drops duplicates; each
        // element is cast to Integer below.
        Set    componentVersionIds  = ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(request, "ktSel", true, true, ' ');

        Integer componentId  = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ComponentId", true);

        /* Check if user has permission to modify topics */
            User.checkUserHasPermission(
                database,
                connection,
                request,
                Permission.PERMISSION_MODIFY_TOPICS.getPermissionId());

        /* Delete the selected versions */
            for (Iterator i = componentVersionIds.iterator(); i.hasNext();)
            {
                // Deletions run in the Set's iteration order through the same connection; the
                // commit waits until all of them have returned.
                Component.deleteVersion(
                    database,
                    connection,
                    request,
                    User.getLoggedOnUserId(request),
                    componentId,
                    (Integer) i.next()); 
            }
        
        /* Commit the transaction and redirect to the appropriate response page. */
            {
                database.commit(connection);

                HashMap propertiesToAppendToURI = new HashMap();

                propertiesToAppendToURI.put("ComponentId", String.valueOf(componentId));
                
                sendRedirectResponseWithSelectedTab(
                    request,
                    response,
                    URIs.getLocation(request, "/Topics/TopicF.xml"),
                    "Versions", 
                    propertiesToAppendToURI);
            }
    }

    /**
     * Saves the edited version rows. The six arrays run in parallel, one entry per table row. Only
     * the rows named by Utils.getIndicesOfModifiedTableRows are written, each with its new and
     * original version and description.
     */
    private void handleUpdateVersionAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response)
        throws ApplicationException, IOException, SQLException
    {
        Integer   componentId           = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ComponentId",     true);
        // Element k of every array must describe the same row k; if an index is past the end of
        // any array, an ArrayIndexOutOfBoundsException is thrown.
        Integer   componentVersionIds[] = ValueVerifier.parseParameterValuesAsIntegerObjectIds(request, "ComponentVersionId",   true);
        String    versions[]            = ValueVerifier.parseParameterValuesAsStrings(request, "Version",      100, true,  true);
        String    originalVersions[]    = ValueVerifier.parseOriginalParameterValuesAsStrings(request, "Version",    100, true,  true);
        String    versionDescriptions[] = ValueVerifier.parseParameterValuesAsStrings(request, "VersionDescription", 255, false, true);
        String    originalVersionDescriptions[] = ValueVerifier.parseOriginalParameterValuesAsStrings(request, "VersionDescription", 255, false, true);

        /* Check if user has permission to modify topics */
            User.checkUserHasPermission(
                database,
                connection,
                request,
                Permission.PERMISSION_MODIFY_TOPICS.getPermissionId());

        /* Update the modified versions in the database */
            for (Integer i : Utils.getIndicesOfModifiedTableRows(request))
            {
                // Example: if the modified indices are [1], only componentVersionIds[1] is
                // updated, using versions[1], originalVersions[1], versionDescriptions[1] and
                // originalVersionDescriptions[1].
                int index = i.intValue();

                Component.updateVersion(
                    database,
                    connection,
                    User.getLoggedOnUserId(request),
                    componentId,
                    componentVersionIds[index],
                    versions[index],
                    originalVersions[index],
                    versionDescriptions[index],
                    originalVersionDescriptions[index]);
            }
        
        /* Commit the transaction and redirect to the appropriate response page. */
            {
                database.commit(connection);

                HashMap propertiesToAppendToURI = new HashMap();

                propertiesToAppendToURI.put("ComponentId", String.valueOf(componentId));

                sendRedirectResponseWithChangesAppliedNotice(
                    request,
                    response,
                    URIs.getLocation(request, "/Topics/TopicF.xml"),
                    "Versions", 
                    propertiesToAppendToURI);
            }
    }

    /**
     * Parses each string as an Integer, keeping order; for example, {"4","9"} becomes [4, 9].
     */
    private Vector<Integer> convertArrayToVector(String[] values)
    {
        Vector vector = new Vector();

        // A null array, such as a parameter that was absent, yields an empty vector instead of an
        // exception; a non-numeric element throws NumberFormatException.
        if (values != null)
        {
            for (int i = 0; i < values.length; i++)
            {
                String value = values[i];
                vector.add(Integer.valueOf(value));
            }
        }
        return vector;
    }
}
