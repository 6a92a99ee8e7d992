/*
 * Handles the form submissions for task sets and for the issue-state automation of a component.
 * doRequest reads the submit action and dispatches to one of six handlers; any other action fails
 * with -101. Handlers either only redirect, or check a permission, change data through Issue or
 * Component, commit, and redirect. The automatic-addition path reads three families of
 * per-issue-state form fields, each keyed by the state id after the first underscore and compared
 * with a hidden "ktOrig" copy, and applies them in turn before one commit. Filter actions save the
 * filter as a user page property and redirect back to the page that submitted it.
 */
package com.valdalor.webapp.ketura.servlet.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Component;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ManageTaskSetsFR extends AuthenticatedArticleServlet
{
  /**
   * Submit action values and request parameter names, matched exactly by equals or startsWith
   * against what the pages send.
   */
  private final static String ISSUE_ID                                 = "IssueId";
  private final static String ADD_FROM_SELECTED                        = "AddFromSelected";
  private final static String AUTOMATIC_ISSUE_TASK_SET_ADDITION        = "AutomaticIssueTaskSetAddition";
  private final static String CREATE_TASK_SET                          = "CreateTaskSet";
  private final static String DELETE_SELECTED_TASK_SET                 = "DeleteSelected";
  private final static String FILTER_TASK_SET                          = "TaskSetFilter";
  private final static String COMPONENT_ID                             = "ComponentId";
  private final static String CANCEL_ADD_FROM_TASK_SET                 = "CancelAddFromSelected";
  /**
   * Filter field name, both saved as a user page property and forwarded in the filter redirects.
   */
  private final static String TASK_SET_CATEGORY                        = "ktFilterTaskSetCategory";

  @Override
  protected void doRequest(IDatabase mainDatabase, Connection mainConnection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
  {
    String action = RequestUtilities.getFormSubmitAction(request);

    if (action.equals(CREATE_TASK_SET))
    {
      handleCreateTaskSetAction(request, response);
    }
    else if (action.equals(ADD_FROM_SELECTED))
    {
      handleAddFromSelectedAction(mainDatabase, mainConnection, request, response);
    }
    else if (action.equals(DELETE_SELECTED_TASK_SET))
    {
      handleDeleteSelectedAction(mainDatabase, mainConnection, request, response);
    }
    else if (action.equals(FILTER_TASK_SET))
    {
      handleFilterAction(mainDatabase, mainConnection, request, response);
    }
    else if (action.equals(CANCEL_ADD_FROM_TASK_SET))
    {
      handleCancelAddFromTaskSetAction(request, response);
    }
    else if (action.equals(AUTOMATIC_ISSUE_TASK_SET_ADDITION))
    {
      handleAutomaticIssueTaskSetAddition(mainDatabase, mainConnection, request, response);
    }
    else
    {
      throw new ApplicationException(-101);
    }
  }

  /**
   * IssueId is required here; it is parsed and re-serialized before being forwarded, so only a
   * valid integer id reaches the redirect.
   */
  private void handleCancelAddFromTaskSetAction(HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException
  {
    Integer issueId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, ISSUE_ID, true);
    HashMap<String, Object> parameterMap = new HashMap<String, Object>();
    parameterMap.put(ISSUE_ID, issueId.toString());
    redirectToIssueOrTaskSetPage(request, response, parameterMap);
  }

  /**
   * Only redirects to the add-task-set page; no database work is done.
   */
  private void handleCreateTaskSetAction(HttpServletRequest request, HttpServletResponse response) throws IOException, ApplicationException
  {
    sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/AddTaskSetF.xml"), null);
  }

  /**
   * ktSel may carry several ids here. The permission check runs before the first deletion, so a
   * user without the permission changes nothing.
   */
  protected void handleDeleteSelectedAction(IDatabase database, Connection conn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
  {
    Integer[] selectedTaskSetIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);
    // does user have permission to modify task sets
    User.checkUserHasPermission(database, conn, request, Permission.PERMISSION_MODIFY_TASK_SETS.getPermissionId());
    // Deletes the selected sets one at a time in submitted order, then returns to the admin Task
    // Sets tab.
    for (int i = 0; i < selectedTaskSetIds.length; i++)
    {
      Issue.deleteTaskSetWithCommit(database, conn, User.getLoggedOnUserId(request), selectedTaskSetIds[i]);
    }
    sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Admin/TaskSetsF.xml"), "TaskSets", null);
  }

  /**
   * Used for both add-from-task-set pages: saves the category filter for the referring page and
   * redirects to actionPath with the filter, IssueId and IssueType, so the page keeps its issue
   * context.
   */
  protected void handleAddTaskFromTaskSetFilterAction(IDatabase database, Connection conn, HttpServletRequest request, HttpServletResponse response, String actionPath) throws ApplicationException, IOException, SQLException
  {
    User.setUserPropertiesForPage(request, RequestUtilities.getLocalReferrerURI(request, false), new String[] { TASK_SET_CATEGORY });
    HashMap<String, Object> parameterMap = new HashMap<String, Object>();
    parameterMap.put(TASK_SET_CATEGORY, RequestUtilities.getUnsafeRequestParameterForRedirection(request, TASK_SET_CATEGORY));
    parameterMap.put(ISSUE_ID, RequestUtilities.getUnsafeRequestParameterForRedirection(request, ISSUE_ID));
    parameterMap.put("IssueType", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "IssueType"));
    sendRedirectResponse(request, response, URIs.getLocation(request, actionPath), parameterMap);
  }

  protected void handleManageTaskSetsFilterAction(IDatabase database, Connection conn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
  {
    // Remember the state of the filter
    User.setUserPropertiesForPage(request, RequestUtilities.getLocalReferrerURI(request, false), new String[] { TASK_SET_CATEGORY });

    // Capacity 1 because only the category filter is forwarded.
    HashMap<String, Object> parameterMap = new HashMap<String, Object>(1);
    parameterMap.put(TASK_SET_CATEGORY, RequestUtilities.getUnsafeRequestParameterForRedirection(request, TASK_SET_CATEGORY));
    sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Admin/TaskSetsF.xml"), "TaskSets", parameterMap);
  }

  /**
   * Requires the topic-modify permission rather than the task-set one. The three updates run in a
   * fixed order and are followed by one commit, and the redirect goes back to the component's
   * configure page with a changes-applied notice.
   */
  protected void handleAutomaticIssueTaskSetAddition(IDatabase database, Connection conn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
  {
    Integer componentId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, COMPONENT_ID, true);
    // does user have permission to modify topics
    User.checkUserHasPermission(database, conn, request, Permission.PERMISSION_MODIFY_TOPICS.getPermissionId());
    updateAutomaticIssueTaskSetAddition(database, conn, request, componentId);
    updateMarkExistingTasksAsCompleteStates(database, conn, request, componentId);
    updatePromptForComment(database, conn, request, componentId);
    database.commit(conn);

    HashMap<String, Object> parameterMap = new HashMap<String, Object>();
    parameterMap.put(COMPONENT_ID, String.valueOf(componentId));

    sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Topics/ConfigureF.xml"), "AssociationOfTaskSetWthIssueStates", parameterMap);
  }

  private void updateMarkExistingTasksAsCompleteStates(IDatabase database, Connection conn, HttpServletRequest request, Integer componentId) throws ApplicationException, SQLException
  {
    // Values are "1" or "0" strings from the collector below; equals("1") turns them into the
    // Boolean the update expects.
    HashMap<String, String> issueStateAndTaskSetPairs = getMapOfIssueStateAndMarkExistingTasksAsCompletePairs(request);
    Iterator<Entry<String, String>> it = issueStateAndTaskSetPairs.entrySet().iterator();
    while (it.hasNext())
    {
      Entry<String, String> pair = it.next();
      // The key is the state id text after the underscore; a non-numeric key makes Integer.valueOf
      // throw NumberFormatException.
      Component.updateMarkExistingTasksAsCompleteStatesForComponent(database, conn, componentId, Integer.valueOf(pair.getKey().trim()), pair.getValue().equals("1") ? Boolean.TRUE : Boolean.FALSE);
    }
  }

  private void updateAutomaticIssueTaskSetAddition(IDatabase database, Connection conn, HttpServletRequest request, Integer componentId) throws ApplicationException, SQLException
  {
    // Only states whose drop-down value changed from its hidden original arrive here, so unchanged
    // states are not rewritten.
    HashMap<String, String> issueStateAndTaskSetPairs = getMapOfIssueStateAndTaskSetPairs(request);
    Iterator<Entry<String, String>> it = issueStateAndTaskSetPairs.entrySet().iterator();
    while (it.hasNext())
    {
      Entry<String, String> pair = it.next();
      Integer issueState = Integer.valueOf(pair.getKey().trim());
      String taskSetId = pair.getValue();
      // A blank value clears the association by passing null; for example "" gives null and "12"
      // gives task set 12.
      Component.associateTaskSetWithIssueState(database, conn, User.getLoggedOnUserId(request), componentId, taskSetId.trim().length() == 0 ? null : Integer.valueOf(taskSetId), issueState);
    }
  }

  private void updatePromptForComment(IDatabase database, Connection conn, HttpServletRequest request, Integer componentId) throws ApplicationException, SQLException
  {
    // Holds an entry for every state that had a hidden original field, whether or not the checkbox
    // changed.
    HashMap<String, Boolean> issueStateAndPromptForCommentPairs = getMapOfIssueStateAndPromptForCommentPairs(request);
    Iterator<Entry<String, Boolean>> it = issueStateAndPromptForCommentPairs.entrySet().iterator();
    while (it.hasNext())
    {
      Entry<String, Boolean> pair = it.next();
      Component.updatePromptForCommentForComponent(database, conn, componentId, Integer.valueOf(pair.getKey().trim()), pair.getValue());
    }
  }

  /**
   * Collects TaskSetForIssueState_N fields whose value differs from ktOrigTaskSetForIssueState_N.
   * Example: TaskSetForIssueState_3=5 with original 2 gives "3"→"5"; equal values are skipped.
   */
  public static HashMap<String, String> getMapOfIssueStateAndTaskSetPairs(HttpServletRequest request)
  {
    HashMap<String, String> pairs = new HashMap<String, String>();
    Enumeration requestParameterNames = request.getParameterNames();
    String nextParameterName;
    while (requestParameterNames.hasMoreElements())
    {
      nextParameterName = (String) requestParameterNames.nextElement();
      if (nextParameterName.startsWith("TaskSetForIssueState_"))
      {
        if (!RequestUtilities.getUnsafeRequestParameter(request, "ktOrig" + nextParameterName).equals(RequestUtilities.getUnsafeRequestParameter(request, nextParameterName)))
          pairs.put(nextParameterName.substring(nextParameterName.indexOf("_") + 1, nextParameterName.length()) , RequestUtilities.getUnsafeRequestParameter(request, nextParameterName));
      }
    }
    return pairs;
  }

  /**
   * Driven by the hidden ktOrigPromptForComment_N fields, so states whose checkbox was cleared
   * still get an entry. Example: ktOrigPromptForComment_4 with PromptForComment_4 present gives
   * "4"→TRUE, and with it absent gives "4"→FALSE.
   */
  public static HashMap<String, Boolean> getMapOfIssueStateAndPromptForCommentPairs(HttpServletRequest request)
  {
    HashMap<String, Boolean> pairs = new HashMap<String, Boolean>();
    Enumeration requestParameterNames = request.getParameterNames();
    String nextParameterName;
    while (requestParameterNames.hasMoreElements())
    {
      nextParameterName = (String) requestParameterNames.nextElement();
      if (nextParameterName.startsWith("ktOrigPromptForComment_"))
      {
        // Dropping the "ktOrig" prefix yields the checkbox's own name, whose presence is the
        // checked state.
        if (RequestUtilities.getUnsafeRequestParameter(request, nextParameterName.substring("ktOrig".length())) != null)
          pairs.put(nextParameterName.substring(nextParameterName.indexOf("_") + 1, nextParameterName.length()) , Boolean.TRUE);
        else
          pairs.put(nextParameterName.substring(nextParameterName.indexOf("_") + 1, nextParameterName.length()) , Boolean.FALSE);
      }
    }
    return pairs;
  }

  /**
   * Returns "0" when the checkbox is absent. When it is present, the entry is made only if the
   * hidden value differs from originalValue, and the value is "1" only for the text "true".
   * Example: hidden "0" with checkbox "true" gives "2"→"1"; hidden "1" with checkbox "true" gives
   * no entry.
   */
  public static HashMap<String, String> getMapOfIssueStateAndMarkExistingTasksAsCompletePairs(HttpServletRequest request)
  {
    HashMap<String, String> pairs = new HashMap<String, String>();
    Enumeration requestParameterNames = request.getParameterNames();
    String nextParameterName;
    while (requestParameterNames.hasMoreElements())
    {
      nextParameterName = (String) requestParameterNames.nextElement();
      if (nextParameterName.startsWith("ktOrigMarkExistingTasksAsComplete_"))
      {
        // originalValue reflects whether the hidden field is present, not its text: any present
        // value gives "1".
        String originalValue = RequestUtilities.getUnsafeRequestParameter(request, nextParameterName) == null ? "0" : "1";
        if (RequestUtilities.getUnsafeRequestParameter(request, nextParameterName.substring("ktOrig".length())) == null)
          pairs.put(nextParameterName.substring(nextParameterName.indexOf("_") + 1, nextParameterName.length()) , "0");
        else if (!originalValue.equals(RequestUtilities.getUnsafeRequestParameter(request, nextParameterName)))
          pairs.put(nextParameterName.substring(nextParameterName.indexOf("_") + 1, nextParameterName.length()) , (RequestUtilities.getUnsafeRequestParameter(request, nextParameterName.substring("ktOrig".length()))).equals("true") ? "1" : "0");
      }
    }
    return pairs;
  }

  /**
   * Each filter redirects back to the page that submitted it, with the referrer compared exactly;
   * any other referrer fails with -101.
   */
  protected void handleFilterAction(IDatabase database, Connection conn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
  {
    // Dispatch on the page that generated the filter request
    if ("/Issues/AddFromTaskSetF.xml".equals(RequestUtilities.getLocalReferrerURI(request, false)))
      handleAddTaskFromTaskSetFilterAction(database, conn, request, response, "/Issues/AddFromTaskSetF.xml");
    else if ("/Issues/AddFromTaskSetToIssueF.xml".equals(RequestUtilities.getLocalReferrerURI(request, false)))
      handleAddTaskFromTaskSetFilterAction(database, conn, request, response, "/Issues/AddFromTaskSetToIssueF.xml");
    else if ("/Admin/TaskSetsF.xml".equals(RequestUtilities.getLocalReferrerURI(request, false)))
      handleManageTaskSetsFilterAction(database, conn, request, response);
    else
    {
      throw new ApplicationException(-101);
    }
  }

  /**
   * Here ktSel names a single task set whose tasks are copied into the issue; the copy is
   * committed before the redirect.
   */
  protected void handleAddFromSelectedAction(IDatabase database, Connection conn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
  {
    Integer issueId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, ISSUE_ID, true);
    Integer taskSetId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ktSel", true);
    HashSet<Integer> taskSequenceList = new HashSet<Integer>();
    Issue.copyTasksFromTaskSet(database, conn, User.getLoggedOnUserId(request), false, taskSetId, issueId, taskSequenceList);
    database.commit(conn);
    HashMap<String, Object> parameterMap = new HashMap<String, Object>();
    // IssueId is forwarded as submitted rather than as the parsed integer used for the copy.
    parameterMap.put(ISSUE_ID, RequestUtilities.getUnsafeRequestParameterForRedirection(request, ISSUE_ID));
    redirectToIssueOrTaskSetPage(request, response, parameterMap);
  }

  /**
   * IssueType "-1" sends the user to the task set page; any other value, or none, goes to the
   * issue page. Both open on the Tasks tab.
   */
  protected void redirectToIssueOrTaskSetPage(HttpServletRequest request, HttpServletResponse response, HashMap<String, Object> parameterMap) throws ApplicationException, IOException
  {
    if (String.valueOf(-1).equals(RequestUtilities.getUnsafeRequestParameter(request, "IssueType")))
      sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Issues/TaskSetF.xml"), "Tasks", parameterMap);
    else
      sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Issues/IssueF.xml"), "Tasks", parameterMap);
  }
}
