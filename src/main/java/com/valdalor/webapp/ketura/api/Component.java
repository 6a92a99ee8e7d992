package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.Constants;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.session.UserProperties;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.session.UserPropertiesRemover;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;

/**
 *
 * This class implements the Component object interface.
 *
 */
public class Component {
  /**
   * Returns a row only when the state is inactive (IsActive = 0).
   */
  private static final String SQL_IS_ISSUE_STATE_INACTIVE = "SELECT IsActive from tblIssueStateTypes WHERE State = ? AND IsActive = 0";
  /**
   * Returns a row only when the flag is 1, so recordExists reads the flag as a boolean.
   */
  private static final String SQL_SHOULD_ISSUE_STATE_MARK_EXISTING_TASKS_AS_COMPLETE = "SELECT MarkExistingTasksAsComplete FROM tblComponentIssueStates WHERE ComponentId = ? AND IssueState = ? AND MarkExistingTasksAsComplete = 1";
  private static final String SQL_DOES_ISSUE_STATE_FOR_COMPONENT_EXIST = "SELECT *  FROM tblComponentIssueStates WHERE ComponentId = ? AND IssueState = ?";
  private static final String SQL_INSERT_PROMPT_FOR_COMMENT = "INSERT INTO  tblComponentIssueStates  (ComponentId,IssueState,PromptForComment) VALUES (?,?,?)";
  private static final String SQL_UPDATE_COMPONENT_ACTIVE_ISSUE_STATES = " UPDATE  tblComponentIssueStates SET MarkExistingTasksAsComplete = ? WHERE ComponentId = ? AND IssueState = ?";
  private static final String SQL_UPDATE_PROMPT_FOR_COMMENT = " UPDATE  tblComponentIssueStates SET PromptForComment = ? WHERE ComponentId = ? AND IssueState = ?";
  /**
   * Adds one row per issue state type for the component, with MarkExistingTasksAsComplete 0 and
   * PromptForComment 1.
   */
  private static final String SQL_INSERT_COMPONENT_ISSUE_STATES = " INSERT INTO tblComponentIssueStates (ComponentId,IssueState,MarkExistingTasksAsComplete,PromptForComment) SELECT ?, tblIssueStateTypes.State, 0,  1 FROM  tblIssueStateTypes";
  public static final String SQL_DELETE_COMPONENTS_ACTIVE_ISSUE_STATES = "DELETE FROM tblComponentIssueStates WHERE IssueState = ?";
  /**
   * Applies to every component that has a row for the state, not just one.
   */
  private static final String SQL_UPDATE_COMPONENTS_ACTIVE_ISSUE_STATES = "UPDATE  tblComponentIssueStates SET MarkExistingTasksAsComplete = 0 WHERE IssueState = ?";
  /**
   * Case-insensitive, so "Core" and "CORE" count as the same name. A null name matches no row,
   * because comparing with NULL is never true in SQL.
   */
  private static final String SQL_CHECK_COMPONENT_NAME_IS_UNIQUE = "SELECT * FROM tblComponents WHERE UPPER(Name) = UPPER(?)";
  private static final String SQL_CHECK_COMPONENT_VERSION_NAME_IS_UNIQUE = "SELECT * FROM tblComponentVersions WHERE ComponentId = ? AND UPPER(Version) = UPPER(?)";
  /**
   * Excludes the version's own row, so saving a version under its current name does not clash with
   * itself.
   */
  private static final String SQL_CHECK_COMPONENT_VERSION_NAME_FOR_UPDATE_IS_UNIQUE = "SELECT * FROM tblComponentVersions WHERE ComponentId = ? AND UPPER(Version) = UPPER(?) AND ComponentVersionId <> ?";
  private static final String SQL_CHECK_COMPONENT_NOT_ASSOCIATED_WITH_ISSUE = "SELECT * FROM tblIssues WHERE ComponentId = ?";
  private static final String SQL_GET_COMPONENT_DETAILS = "SELECT * FROM tblComponents WHERE ComponentId = ?";
  private static final String SQL_GET_COMPONENT_VERSION = "SELECT * FROM tblComponentVersions WHERE ComponentVersionId = ?";
  private static final String SQL_GET_STATE_NAME = "SELECT Name FROM tblIssueStateTypes WHERE State = ?";
  private static final String SQL_COMPONENT_VERSION = "SELECT Description, ComponentVersionId, Version FROM tblComponentVersions WHERE ComponentId = ? ORDER BY ComponentVersionId ASC";
  private static final String SQL_INSERT_COMPONENT = "INSERT INTO tblComponents (Name, Description, DisplayReportedIn, DisplayFixedIn) VALUES (?,?,?,?)";
  private static final String SQL_INSERT_COMPONENT_VERSION = "INSERT INTO tblComponentVersions (ComponentId,Version,Description) VALUES (?,?,?)";
  private static final String SQL_INSERT_ISSUE_STATE_TRANSITION = "INSERT INTO tblIssueStateTransitions (ComponentId, FromState, ToState) VALUES(?,?,?)";
  /**
   * Cross join of tblIssueStateTypes with itself, minus the diagonal, so no state may transition
   * to itself. With N state types this gives N*(N-1) rows. For example, 4 states yield 12
   * transitions.
   */
  private static final String SQL_INSERT_INITIAL_ISSUE_STATE_TRANSITION = "INSERT INTO tblIssueStateTransitions (ComponentId, FromState, ToState) SELECT ?, F.State AS FromState, T.State AS ToState FROM tblIssueStateTypes F,tblIssueStateTypes T WHERE F.State <> T.State";
  private static final String SQL_UPDATE_COMPONENT = "UPDATE tblComponents SET Description = ?, Name = ?, MilestoneIdForNewIssues= ?, DisplayReportedIn = ?, DisplayFixedIn = ? WHERE ComponentId = ? ";
  private static final String SQL_UPDATE_COMPONENT_DISPLAY_REPORTED_FIXED_IN_FIELDS = "UPDATE tblComponents SET DisplayReportedIn = ?, DisplayFixedIn = ? WHERE ComponentId = ? ";
  private static final String SQL_UPDATE_COMPONENT_DEFAULT_MILESTONE = "UPDATE tblComponents SET MilestoneIdForNewIssues = ? WHERE ComponentId = ? ";
  private static final String SQL_UPDATE_COMPONENT_DETAILS = "UPDATE tblComponents SET Description = ?, Name = ? WHERE ComponentId = ? ";
  /**
   * Bound with null as the new value by removeMilestoneFromComponents, which clears the milestone
   * from every component that points at it.
   */
  private static final String SQL_UPDATE_COMPONENT_MILESTONE = "UPDATE tblComponents SET MilestoneIdForNewIssues = ? WHERE MilestoneIdForNewIssues = ? ";
  private static final String SQL_UPDATE_COMPONENT_MILESTONE_FOR_NEW_ISSUES = "UPDATE tblComponents SET MilestoneIdForNewIssues = ? WHERE ComponentId =  ? ";
  private static final String SQL_UPDATE_COMPONENT_REPORTED_IN_AND_FIXED_IN = "UPDATE tblComponents SET DisplayReportedIn = ?, DisplayFixedIn= ?  WHERE ComponentId =  ? ";
  /**
   * Must run before SQL_DELETE_COMPONENT_VERSION so no issue still refers to the version when its
   * row is removed.
   */
  private static final String SQL_UPDATE_COMPONENT_VERSION_FOR_DELETE = "UPDATE tblIssues SET ComponentVersionId = NULL WHERE ComponentVersionId = ?";
  private static final String SQL_DELETE_COMPONENT_VERSION = "DELETE FROM tblComponentVersions WHERE ComponentVersionId =?";
  /**
   * Same de-association for the Fixed In column, and it must also run before the version row is
   * deleted.
   */
  private static final String SQL_UPDATE_FIXED_IN_COMPONENT_VERSION_ID_FOR_DELETE = "UPDATE tblIssues SET FixedInComponentVersionId = NULL WHERE FixedInComponentVersionId = ?";
  private static final String SQL_UPDATE_COMPONENT_VERSION = "UPDATE tblComponentVersions SET Version = ?, Description = ? WHERE ComponentVersionId = ? ";
  private static final String SQL_DELETE_STATE_TRANSITION = "DELETE FROM tblIssueStateTransitions WHERE ComponentId =?";
  private static final String SQL_DELETE_COMPONENT_VERSIONS = "DELETE FROM tblComponentVersions WHERE ComponentId = ?";
  private static final String SQL_DELETE_COMPONENT = "DELETE FROM tblComponents WHERE ComponentId = ?";
  /**
   * The component ID is bound twice, once for the IS NULL test and once for the comparison. A null
   * ID would remove the association for every component. dissociateTaskSetFromIssueState rejects a
   * null ID, so from this class the delete is always scoped to one component.
   */
  private static final String SQL_DISSOCIATE_TASK_SET_FROM_ISSUE_STATE = "DELETE FROM tblIssueStateTaskSet WHERE  IssueState= ? AND (? IS NULL OR ComponentId = ?)";
  /**
   * Appends the source component's transitions to the target without removing any the target
   * already has. copyIssueStateTransitions deletes the target's rows first. addNew calls this only
   * for a freshly inserted component with no rows yet. Parameters are target first, then source.
   */
  private static final String SQL_COPY_ISSUE_STATE_TRANSITIONS = "INSERT INTO tblIssueStateTransitions (FromState,ToState,ComponentId) SELECT FromState,ToState,? AS ComponentId FROM tblIssueStateTransitions WHERE tblIssueStateTransitions.ComponentId=?";
  private static final String SQL_DELETE_COMPONENT_WORK_FLOW_CONFIGURATION = "DELETE FROM tblComponentIssueStates  WHERE ComponentId=?";
  /**
   * INSERT ... SELECT copy of per-state flags. Parameters are target component ID first, then
   * source component ID.
   */
  private static final String SQL_COPY_WORKFLOW_CONFIGURATION_TO_COMPONENT = " INSERT INTO  tblComponentIssueStates  (ComponentId,IssueState,MarkExistingTasksAsComplete,PromptForComment)  SELECT  ?,  IssueState,  MarkExistingTasksAsComplete,  PromptForComment  FROM  tblComponentIssueStates   WHERE ComponentId = ? ";
  private static final String SQL_DELETE_ISSUE_STATE_TRANSITIONS = "DELETE FROM tblIssueStateTransitions  WHERE tblIssueStateTransitions.ComponentId=?";
  private static final String SQL_GET_ISSUE_STATE = "SELECT IssueState, TaskSetId FROM  tblIssueStateTaskSet WHERE IssueState = ? AND ComponentId= ?";
  private static final String SQL_UPDATE_tblIssueStateTaskSet = "UPDATE tblIssueStateTaskSet SET TaskSetId = ? WHERE IssueState = ? AND ComponentId= ?";
  private static final String SQL_DELETE_TASKSET_ISSUES_STATE_ASSOCIATION_FOR_COMPONENT = "DELETE FROM  tblIssueStateTaskSet WHERE  ComponentId= ?";
  /**
   * INSERT ... SELECT copy of task set associations. Parameters are target first, then source.
   */
  private static final String SQL_COPY_TASKSET_ISSUES_STATE_ASSOCIATION_TO_COMPONENT = " INSERT INTO  tblIssueStateTaskSet  (ComponentId,IssueState,TaskSetId)  SELECT  ?,  IssueState,  TaskSetId  FROM  tblIssueStateTaskSet  WHERE ComponentId = ? ";
  private static final String SQL_INSERT_ASSOCIATION = "INSERT INTO tblIssueStateTaskSet (TaskSetId, ComponentId, IssueState) VALUES (?,?,?)";
  private static final String GET_ISSUE_STATE_TRANSITION_FOR_COMPONENT = " SELECT * FROM tblIssueStateTransitions WHERE ComponentId = ?";
  private static final String SQL_EXISTS_COMPONENT_VERSION_FOR_COMPONENT_ID = "SELECT * FROM tblComponentVersions WHERE ComponentVersionId = ? AND ComponentId = ?";
  private static final String SQL_DELETE_COMPONENT_ACTIVE_ISSUE_STATES = "DELETE FROM tblComponentIssueStates WHERE ComponentId = ?";
  private static final String GET_ISSUES_ASSOCIATED_WITH_COMPONENT_VERSION_ID = " SELECT IssueId FROM tblIssues WHERE ComponentVersionId  = ? OR FixedInComponentVersionId = ?";
  /**
   * Exact comparison on Name, unlike the case-insensitive uniqueness check in
   * SQL_CHECK_COMPONENT_NAME_IS_UNIQUE.
   */
  private static final String SQL_GET_COMPONENT_ID_BY_COMPONENT_NAME = " SELECT ComponentId FROM tblComponents WHERE Name = ?";
  private static final String SQL_GET_COMPONENT_VERSION_ID_BY_COMPONENT_VERSION_NAME = " SELECT ComponentVersionId FROM tblComponentVersions WHERE ComponentId = ? AND Version = ? ";
  /**
   * Named values for the last argument of addNew. They only matter when no template component is
   * given.
   */
  public static final boolean SHOULD_CREATE_INITIAL_STATE_TRANSITIONS_IF_TEMPLATE_NOT_SUPPLIED = true;
  public static final boolean SHOULD_NOT_CREATE_INITIAL_STATE_TRANSITIONS_IF_TEMPLATE_NOT_SUPPLIED = false;

  /**
   * Component is a static class and so it cannot be constructed.
   *
   */
  private Component() {
  }

  /**
   * Create a new component object. The list of component versions, the issue state
   * transitions between issue states and the state behaviour configuration can be
   * copied from an existing component.
   *
   * The sName parameters must be a non-null string with at least one character.
   *
   * If the value of iTemplateComponent is anything other than null then this must be the ID of
   * a valid component which exists. The issue state transitions and component versions of this
   * component will be used to create the equivalent set in the newly created component.
   *
   * If the value of iTemplateComponent is equal to null then the item will be created in the
   * database with no component versions. If shouldCreateInitialStateTransitions is true, issue
   * state transitions are defined from each issue state to every other issue state.
   *
   * A successful creation will include a suitable log message in the global event audit log.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iCurrentUserId The user creating the component. This is also used for logging success.
   * @param sName The component name.
   * @param sDescription An optional description of the component.
   * @param iTemplateComponentId An optional component ID. Copies the component versions and issue
   * states from this component. If this value is null then the new component will be
   * set up with no versions defined.
   * @param shouldCreateInitialStateTransitions Specifies whether the state transitions should be automatically created
   * @return an integer which specifies the ID of the newly created component.
   * @exception SQLException a significant database exception.
   */
  public static int addNew(IDatabase db, Connection cn, Integer iCurrentUserId, String sName, String sDescription, Integer iTemplateComponentId,boolean shouldCreateInitialStateTransitions) throws ApplicationException, SQLException {
     int componentId;

    // Validate input parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }

    if (sName == null) {
      throw new NullPointerException("sName cannot be null.");
    }
    else if (sName.length() == 0) {
      throw new IllegalArgumentException("sName cannot be an empty string.");
    }

    // Check that the component name is unique.
    if (Configuration.isStrictDataCheckingEnabled() && isComponentNameUnique(db, cn, sName) == false) {
      throw new ApplicationException(-11002);
    }


    // Create the component in the database.
    componentId = createComponentInDatabase(db, cn, sName, sDescription);

    // With a template, versions, transitions, state behaviour flags, the new-issue milestone and
    // the display flags are all copied from the template. shouldCreateInitialStateTransitions is
    // ignored on this path.
    if (iTemplateComponentId != null) {
      // A template component has been specified then component versions
      // must be copied from that component.
      copyComponentVersions(db, cn, iCurrentUserId, iTemplateComponentId, componentId);
      // The new component has no transitions yet, so the plain append copy is enough here.
      // copyIssueStateTransitions would first delete what the target already has.
      insertIssueStateTransitionsForNewComponent(db, cn, iTemplateComponentId, componentId);
      copyStateBehaviourConfiguration(db, cn, iTemplateComponentId, componentId);
      copyNewIssuesMilestoneConfiguration(db, cn, iTemplateComponentId, componentId);
      copyReportedInAndFixedIn(db, cn, iTemplateComponentId, componentId);
    }
    else {
      // Without a template, transitions are created only on request. The per-state flag rows are
      // always created, with MarkExistingTasksAsComplete off and PromptForComment on.
      if (shouldCreateInitialStateTransitions){
        //setup default issue state transitions
        createInitialIssueStateTransitions(db, cn, componentId);
      }
      //initialize the prompt for comment and Mark exisiting tasks as complete  states for componentId
      initPromptForCommentAndMarkExistingTasksAsCompleteStatesForComponent(db, cn, componentId);
    }

    // Log the creation.
    Event.log(db, cn, iCurrentUserId, EventType.EVENT_COMPONENT_CREATED, new Integer(componentId), sName, null, null, null);

    return(componentId);
  }

  /**
   * Create the issue state transition rows in the database that do not allow
   * transitions from a state to itself, but allows all in between states.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param componentId the id of the component to be created.
   * @exception SQLException a significant database exception.
   */
  private static void createInitialIssueStateTransitions(IDatabase db, Connection cn, int componentId)throws SQLException, ApplicationException{

    // Validate input parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }


    //Insert an entry for every possible transition excluding the allowing of a transition from a state to itself
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_INSERT_INITIAL_ISSUE_STATE_TRANSITION,new Object[] {componentId}, true);

  }

  /**
   * Copy the issue state transitions from the template component to the new component
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param ifromComponentId the id of the template component from which the issue state transitions
   * will be copied.
   * @param itoComponentId
   * the component that is to be the target of the new issue state transitions
   * @exception SQLException a significant database exception.
   */
  public static void insertIssueStateTransitionsForNewComponent(IDatabase db, Connection cn, Integer ifromComponentId, int itoComponentId)throws SQLException, ApplicationException{

    // Validate input parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    //copy the issue state transitions from the template component to the newly created component.
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_COPY_ISSUE_STATE_TRANSITIONS,new Object[] {itoComponentId, ifromComponentId}, true);

  }



  /**
   * Copy the issue state transitions from one component to another.
   *
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iFromComponentId the id of the source component from which the work flow configuration
   * will be copied.
   * @param iToComponentId the component that is to be the target of the work flow configuration.
   * @exception SQLException a significant database exception.
   */
  public static void copyIssueStateTransitions(IDatabase db, Connection cn, Integer iFromComponentId, Integer iToComponentId) throws SQLException, ApplicationException {

    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if (iFromComponentId == null || iToComponentId == null) {
      throw new NullPointerException("iFromComponent and iToComponent   must not be null.");
    }
    // Copying onto itself is a no-op. Without this return, the delete below would empty the
    // component's transitions, and the copy would then find nothing to copy back.
    if (iFromComponentId.equals(iToComponentId)) {
      return;
    }

    //delete any issue state transititions for the component
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_ISSUE_STATE_TRANSITIONS,new Object[] {iToComponentId}, true);

    //copy the work flow configuration from the template component to the newly created component.
    insertIssueStateTransitionsForNewComponent(db, cn, iFromComponentId, iToComponentId);
  }

  /**
   * Copy the local work flow configuration for a component
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iFromComponentId the id of the source component from which the work flow configuration
   * will be copied.
   * @param iToComponentId the component that is to be the target of the work flow configuration.
   * @exception SQLException a significant database exception.
   */
  public static void  copyComponentWorkFlowConfiguration(IDatabase db, Connection cn, Integer iFromComponentId, Integer iToComponentId) throws SQLException, ApplicationException {

    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if (iFromComponentId == null || iToComponentId == null) {
      throw new NullPointerException("iFromComponent and iToComponent   must not be null.");
    }
    // Only the issue state transitions are copied here. The state behaviour flags and task set
    // associations are copied by copyStateBehaviourConfiguration.
    if (iFromComponentId.equals(iToComponentId)) {
      return;
    }

    //copy issue state transitions
    copyIssueStateTransitions(db, cn, iFromComponentId, iToComponentId);
  }

  /**
   *
   * @param db
   * @param cn
   * @param iFromComponentId
   * @param iToComponentId
   * @throws java.sql.SQLException
   * @throws com.valdalor.application.ApplicationException
   */
  public static void  copyStateBehaviourConfiguration(IDatabase db, Connection cn, Integer iFromComponentId, Integer iToComponentId) throws SQLException, ApplicationException {

    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    // Same-ID guard, because the delete-then-copy below would otherwise erase the source before
    // reading it. Passing a null iFromComponentId makes this equals call throw
    // NullPointerException.
    if (iFromComponentId.equals(iToComponentId)) {
      return;
    }



    //delete any State behaviour Configuration ie. prompt for comment and Mark Existing tasks as complete
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_COMPONENT_WORK_FLOW_CONFIGURATION,new Object[] {iToComponentId}, false);
    // Delete runs first so the target's rows are replaced rather than added to. Reversing the
    // order would leave the target with both the old and the copied rows.
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_COPY_WORKFLOW_CONFIGURATION_TO_COMPONENT,new Object[] {iToComponentId, iFromComponentId}, false);

    //copy the task set  to worklfow state association
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_TASKSET_ISSUES_STATE_ASSOCIATION_FOR_COMPONENT,new Object[] {iToComponentId}, false);
    // Same delete-then-copy order for the task set associations, scoped to iToComponentId.
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_COPY_TASKSET_ISSUES_STATE_ASSOCIATION_TO_COMPONENT,new Object[] {iToComponentId, iFromComponentId}, false);

  }

  /**
   *
   * @param db
   * @param cn
   * @param iFromComponentId
   * @param iToComponentId
   * @throws java.sql.SQLException
   * @throws com.valdalor.application.ApplicationException
   */
  public static void  copyNewIssuesMilestoneConfiguration(IDatabase db, Connection cn, Integer iFromComponentId, Integer iToComponentId) throws SQLException, ApplicationException {

    Integer fromComponentMilestone=null;
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    // Copying from a component to itself is a no-op.
    if (iFromComponentId.equals(iToComponentId)) {
      return;
    }

	//get the milestone id of the comp to copy from
	fromComponentMilestone=(Integer)getComponentField(db, cn, iFromComponentId, "MilestoneIdForNewIssues");

    //copy the milestone config from the parent
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_COMPONENT_MILESTONE_FOR_NEW_ISSUES, new Object[] {fromComponentMilestone,iToComponentId}, false);

  }

  /**
   *
   * @param db
   * @param cn
   * @param iFromComponentId
   * @param iToComponentId
   * @throws java.sql.SQLException
   * @throws com.valdalor.application.ApplicationException
   */
  public static void  copyReportedInAndFixedIn(IDatabase db, Connection cn, Integer iFromComponentId, Integer iToComponentId) throws SQLException, ApplicationException {

    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    // Copying from a component to itself is a no-op. Both display flags are read from the first
    // row of the source component.
    if (iFromComponentId.equals(iToComponentId)) {
      return;
    }

	//get the record set for the comp to copy from
	InMemoryResultSet isrs = getComponentInfo(db,cn,iFromComponentId);

    //copy the reported in and fixed in fields from the selected component.
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_COMPONENT_REPORTED_IN_AND_FIXED_IN, new Object[] {(Boolean)isrs.getObject(0,"DisplayReportedIn"),(Boolean)isrs.getObject(0,"DisplayFixedIn"),iToComponentId}, false);

  }

  /**
   * Copy the component versions of the template component to the new component.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iCurrentUserId The user creating the versions. This is also used for logging success.
   * @param iTemplateComponentId the component from which the versions are copied.
   * @param iNewComponentId the component that receives the copied versions.
   * @exception SQLException a significant database exception.
   */
  private static void copyComponentVersions(IDatabase db, Connection cn, Integer iCurrentUserId, Integer iTemplateComponentId, int iNewComponentId) throws ApplicationException, SQLException {
    InMemoryResultSet isrs;

    // Validate input parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }

    // Retrieve the versions of the template component.
    final QueryProcedure requestProcedure = new QueryProcedure(SQL_COMPONENT_VERSION, 0);

    // The finally block closes the procedure even when execute throws.
    try {
      db.execute(cn, requestProcedure, new Object[] {iTemplateComponentId});
      isrs = requestProcedure.getInMemoryResultSet(db);
    }
    finally {
      requestProcedure.close();
    }

    // Create each version in the new component.
    for (int i = 0; i < isrs.getCountRows(); i++) {
      // Each version goes through addVersion. Every copy is therefore checked for a unique name
      // within the new component and logged as its own creation event by iCurrentUserId. Versions
      // are copied in ascending ComponentVersionId order of the template.
      addVersion(db, cn, iCurrentUserId, iNewComponentId, (String)isrs.getObject(i, "Version"), (String)isrs.getObject(i, "Description"));
    }
  }

  /**
   * Insert the component record into the database.
   *
   * @param db The database.
   * @param cn Database connection object.
   * @param sName The component name.
   * @param sDescription An optional description of the component.
   * @return the ID of the newly created component.
   * @exception SQLException a significant database exception.
   */
  private static int createComponentInDatabase(IDatabase db, Connection cn, String sName, String sDescription) throws SQLException, ApplicationException {

    // Validate input parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }

    // New components display both the Reported In and Fixed In fields.
    Boolean bDisplayReportedIn = Boolean.TRUE;
    Boolean bDisplayFixedIn = Boolean.TRUE;

    // Returns the identity generated for the inserted row. New components start with both the
    // Reported In and Fixed In fields displayed.
    return(Utils.executeUpdateProcedureAndReturnIdentity(db, cn, SQL_INSERT_COMPONENT, new Object[] {sName, sDescription, bDisplayReportedIn, bDisplayFixedIn}));
  }

  /**
   * Delete a component together with its versions, issue state transitions and
   * state behaviour configuration. A component that is used by any issue cannot be deleted.
   *
   * A successful deletion will include a suitable log message in the global event audit log.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iCurrentUserId The user performing the delete.
   * @param iComponentId The component to be deleted.
   * @exception SQLException a significant database exception.
   */
  public static void deleteComponent(IDatabase db, Connection cn, Integer iCurrentUserId, Integer iComponentId) throws ApplicationException, SQLException {
    String sComponentName;

    // Validate input parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if (iComponentId == null) {
      throw new NullPointerException("iComponentId must not be null.");
    }
    if (iCurrentUserId == null) {
      throw new NullPointerException("iCurrentUserId must not be null.");
    }

    Object[] params = new Object[] {iComponentId};

    // A component that is associated with an issue cannot be deleted.
    if (Utils.recordExists(db, cn, SQL_CHECK_COMPONENT_NOT_ASSOCIATED_WITH_ISSUE, params)) {
      // Deletion is refused while any issue refers to the component. Its versions, transitions and
      // state settings are removed only after this check passes.
      throw new ApplicationException(-11025);
    }

    // Get the name of the component to be deleted.
    sComponentName = Component.getObjectName(db, cn, iComponentId);

    // Dependent rows (transitions, versions, per-state flags, task set associations) are removed
    // before the component row itself. The component name was read above, before any delete,
    // because getObjectName cannot find the row afterwards.
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_STATE_TRANSITION, params, false);
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_COMPONENT_VERSIONS, params, false);
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_COMPONENT_ACTIVE_ISSUE_STATES, params, false);
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_TASKSET_ISSUES_STATE_ASSOCIATION_FOR_COMPONENT, params, false);
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_COMPONENT, params, true);

    // Remove any user filter properties that refer to the deleted component.
    UserProperties.removePrefixedUserPropertiesOfValueFromAllSessionsAndDatabase(db, cn, UserPropertiesRemover.USER_PROPERTIES_REMOVER, Constants.FILTER_PREFIXES, iComponentId.toString());

    // The log uses the name captured before the delete.
    Event.log(db, cn, iCurrentUserId, EventType.EVENT_COMPONENT_DELETED, iComponentId, sComponentName, null, null, null);
  }

  // ------------------------------------------------------------------------

  /**
   * Create a new component version. The sVersionName parameter must be a non-null
   * string of length at least one and must be unique for the component.
   *
   * A successful creation will include a suitable log message in the global audit log
   * table.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iCurrentUserId The user creating the version. This is also used for logging success.
   * @param iComponentId The component ID to which this version belongs.
   * @param sVersionName The component version name.
   * @param sDescription An optional description of the component version.
   * @return an integer which specifies the ID of the newly created component version.
   * @exception SQLException a significant database exception.
   */
  public static int addVersion(IDatabase db, Connection cn, Integer iCurrentUserId, Integer iComponentId, String sVersionName, String sDescription) throws ApplicationException, SQLException {
	  int componentVersionId;

    // Validate input parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }

    if (sVersionName == null) {
      throw new NullPointerException("sVersionName cannot be null.");
    }
    else if (sVersionName.length() == 0) {
      throw new IllegalArgumentException("sVersionName cannot be an empty string.");
    }

    // Verify there are no other versions with the same name for the specified component.
    if (Utils.recordExists(db, cn, SQL_CHECK_COMPONENT_VERSION_NAME_IS_UNIQUE, new Object[] {iComponentId, sVersionName})) {
      // Version names are compared case-insensitively and only within iComponentId. Unlike the
      // component name check in addNew, this check always runs.
      throw new ApplicationException(-11002);
    }

    // All done with the dependency check work, create the version.
    componentVersionId = Utils.executeUpdateProcedureAndReturnIdentity(db, cn, SQL_INSERT_COMPONENT_VERSION, new Object[] {iComponentId, sVersionName, sDescription});

    // Log the created version.
    Event.log(db, cn, iCurrentUserId, EventType.EVENT_COMPONENT_VERSION_CREATED, iComponentId, Component.getObjectName(db, cn, iComponentId), null, sVersionName, null);

    return(componentVersionId);
  }

  // ------------------------------------------------------------------------

  /**
   * Return the component object name, which is the same as the component name.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iComponentId The ID of a valid component.
   * @return a String containing the name of the component.
   * @exception SQLException a significant database exception.
   */
  public static String getObjectName(IDatabase db, Connection cn, Integer iComponentId) throws SQLException, ApplicationException {
    // Goes through getComponentInfo, so a null iComponentId throws NullPointerException.
    return((String)getComponentField(db, cn, iComponentId, "Name"));
  }

  // ------------------------------------------------------------------------

  /**
   * Update the properties of the specified component version.
   *
   * The following fields can be updated:
   *
   *  - Version
   *  - Description
   *
   * A successful update will result in a suitable log entry in the global
   * event audit log table.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iCurrentUserId The user making the update. This is also used for logging success.
   * @param iComponentId
   * @param iComponentVersionId the component version to be updated must exist and
   * belong to the component iComponentId.
   * @param sNewVersionName The new component version name.
   * @param sOriginalVersionName
   * @param sNewDescription new description.
   * @param sOriginalDescription
   * @exception SQLException a significant database exception.
   */
  public static void updateVersion(IDatabase db, Connection cn, Integer iCurrentUserId , Integer iComponentId,
                                   Integer iComponentVersionId, String sNewVersionName,
                                   String sOriginalVersionName,String sNewDescription, String sOriginalDescription) throws ApplicationException, SQLException {


    // Validate parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }

    if (iComponentId == null) {
      throw new NullPointerException("iComponentId cannot be null.");
    }

    if (iComponentVersionId == null) {
      throw new NullPointerException("iComponentVersionId cannot be null.");
    }
    else if (sNewVersionName != null && sNewVersionName.length() == 0) {
      throw new IllegalArgumentException("sVersion cannot be empty strings.");
    }

	HashMap<String, Object> originalValuesMap = new HashMap<String, Object>();
	// Map keys must be the column names in the row that SQL_GET_COMPONENT_VERSION returns. The
	// values are what the form originally showed, and they are checked before anything is written.
	originalValuesMap.put("Version", sOriginalVersionName);
	originalValuesMap.put("Description", sOriginalDescription);

	//check the SQL query for DB integrity
	Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, Component.SQL_GET_COMPONENT_VERSION, new Object[] {iComponentVersionId}, originalValuesMap );


    // Verify there are no other component versions with the same version name for the component.
    if (Utils.recordExists(db, cn, SQL_CHECK_COMPONENT_VERSION_NAME_FOR_UPDATE_IS_UNIQUE, new Object[] {iComponentId, sNewVersionName, iComponentVersionId})) {
      throw new ApplicationException(-11002);
    }

    // Update the component version record supplied.
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_COMPONENT_VERSION, new Object[] {((sNewVersionName == null) ? sOriginalVersionName : sNewVersionName), ((sNewDescription == null) ? sOriginalDescription : sNewDescription), iComponentVersionId}, true);

    // Log component version changes.
    Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_COMPONENT_VERSION_MODIFIED, iComponentVersionId, Component.getObjectName(db, cn, iComponentId), "Version", sNewVersionName, sOriginalVersionName);
    Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_COMPONENT_VERSION_MODIFIED, iComponentVersionId, Component.getObjectName(db, cn, iComponentId), "Description", sNewDescription, sOriginalDescription);
  }

  /**
   * Update the properties of the specified component.
   *
   *
   * The following fields can be updated:
   *
   *   - Description
   *   - Name
   *
   *
   * A successful update will result in a suitable log entry in the global
   * event audit log table.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn The database connection.
   * @param iCurrentUserId The user making the update. This is also used for logging success.
   * @param iComponentId
   * @param sNewName
   * @param sOriginalName
   * @param sNewDescription
   * @param sOriginalDescription
   * @exception SQLException a significant database exception.
   */
  public static void updateComponent(IDatabase db, Connection cn, Integer iCurrentUserId, Integer iComponentId, String sNewName, String sOriginalName, String sNewDescription, String sOriginalDescription) throws ApplicationException, SQLException {

    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if (iComponentId == null) {
      throw new NullPointerException("iComponentId cannot be null.");
    }

	// To check the integrity of the original form data against the database,
	// maps the original data fields against database fields in a hash map
	// The original value can be obtained from data provided by the form
	HashMap<String, Object> originalValuesMap = new HashMap<String, Object>();
	// Keys are tblComponents column names, matched against the row returned by
	// SQL_GET_COMPONENT_DETAILS.
	originalValuesMap.put("Name", sOriginalName);
	originalValuesMap.put("Description", sOriginalDescription);

	//check the integrity of the original form data against the database
	Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_COMPONENT_DETAILS, new Object[] { iComponentId}, originalValuesMap);

    //check that the component name is unique
    if((ObjectUtils.equals(sNewName,sOriginalName) == false) &&  (isComponentNameUnique(db, cn, sNewName) == false)) {
      // Uniqueness is checked only when the name changes, so a description-only edit does not
      // collide with the component's own row. The check is case-insensitive, so changing only the
      // case of a name (e.g. "Core" to "CORE") finds the component's own row and is rejected.
      throw new ApplicationException(-11002);
    }

    //update the database with the new data
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_COMPONENT_DETAILS, new Object[] {((sNewDescription == null) ? sOriginalDescription : sNewDescription), ((sNewName == null) ? sOriginalName : sNewName), iComponentId}, true);

    //log the component changes
    Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_COMPONENT_NAME_MODIFIED, iComponentId, (sNewName == null) ? sOriginalName : sNewName, "Name", sNewName, sOriginalName);

    //log the description changes
    Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_COMPONENT_DESCRIPTION_MODIFIED, iComponentId, (sNewName == null) ? sOriginalName : sNewName, "Description", sNewDescription, sOriginalDescription);

  }

  /**
   * Update the display properties of the specified component.
   *
   * The following fields can be updated:
   *
   *   - DisplayReportedIn
   *   - DisplayFixedIn
   *
   * A successful update will result in a suitable log entry in the global
   * event audit log table.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn The database connection.
   * @param iCurrentUserId The user making the update. This is also used for logging success.
   * @param iComponentId
   * @param bNewReportedIn
   * @param bOriginalReportedIn
   * @param bNewFixedIn
   * @param bOriginalFixedIn
   * @exception SQLException a significant database exception.
   */
  public static void updateDisplayReportedFixedInForComponent(IDatabase db, Connection cn, Integer iCurrentUserId, Integer iComponentId, Boolean bNewReportedIn, Boolean bOriginalReportedIn, Boolean bNewFixedIn, Boolean bOriginalFixedIn) throws ApplicationException, SQLException {

    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if (iComponentId == null) {
      throw new NullPointerException("iComponentId cannot be null.");
    }

	// To check the integrity of the original form data against the database,
	// maps the original data fields against database fields in a hash map
	// The original value can be obtained from data provided by the form
	HashMap<String, Object> originalValuesMap = new HashMap<String, Object>();
	// bNewReportedIn and bNewFixedIn must be non-null. They are unboxed below to choose between
	// the shown and hidden event types, after the update has already run.
	originalValuesMap.put("DisplayReportedIn", bOriginalReportedIn);
	originalValuesMap.put("DisplayFixedIn", bOriginalFixedIn);

	//check the integrity of the original form data against the database
	Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_COMPONENT_DETAILS, new Object[] { iComponentId}, originalValuesMap);

	//update the database with the display settings
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_COMPONENT_DISPLAY_REPORTED_FIXED_IN_FIELDS, new Object[] {bNewReportedIn, bNewFixedIn, iComponentId}, true);

	//get the component name
	String sComponentName=(String)getComponentField(db,cn, iComponentId, "Name");

    //log the Reported In field value
    Event.logIfChanged(db, cn, iCurrentUserId, (bNewReportedIn.booleanValue() ? EventType.EVENT_COMPONENT_REPORTED_IN_SHOWN : EventType.EVENT_COMPONENT_REPORTED_IN_HIDDEN), iComponentId, sComponentName, "DisplayReportedIn",bNewReportedIn,bOriginalReportedIn);

    //log the Fixed In field value
    Event.logIfChanged(db, cn, iCurrentUserId, (bNewFixedIn.booleanValue() ? EventType.EVENT_COMPONENT_FIXED_IN_SHOWN : EventType.EVENT_COMPONENT_FIXED_IN_HIDDEN), iComponentId, sComponentName, "DisplayFixedIn", bNewFixedIn, bOriginalFixedIn);

  }

  /**
   * Update the  component details record in the database.
   *
   * @param db The database
   * @param cn the database connection.
   * @param params an array of parameters
   * @exception SQLException a significant database exception.
   */
  public static void updateComponentDetailsInDatabase(IDatabase db, Connection cn, Object[] params)throws SQLException, ApplicationException{

	//update the database with the new component details
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, Component.SQL_UPDATE_COMPONENT, params, true);
  }

  /**
   * Update the default milestone associated with a component
   *
   * @param db The database
   * @param cn The database connection
   * @param locale the locale
   * @param iCurrentUserId The user making the update. This is also used for logging success.
   * @param iComponentId component identifier
   * @param iNewMilestoneId the milestone selected
   * @param iOriginalMilestoneId the original milestone associated with the component
   * @exception ApplicationException
   * @exception SQLException a significant database exception.
   */
  public static void updateComponentDefaultMilestone(IDatabase db, Connection cn, Locale locale, Integer iCurrentUserId, Integer iComponentId, Integer iNewMilestoneId, Integer iOriginalMilestoneId) throws ApplicationException, SQLException{

    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if (iComponentId == null) {
      throw new NullPointerException("iComponentId cannot be null.");
    }

    // To check the integrity of the original form data against the database,
    // maps the original data fields against database fields in a hash map
    // The original value can be obtained from data provided by the form
    HashMap<String, Object> originalValuesMap = new HashMap<String, Object>();
    // Key matches the tblComponents column, so the stored milestone must equal
    // iOriginalMilestoneId before the update.
    originalValuesMap.put("MilestoneIdForNewIssues", iOriginalMilestoneId);

    //check the integrity of the original form data against the database
    Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_COMPONENT_DETAILS, new Object[] { iComponentId}, originalValuesMap);

    //update the database with the milestone info
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, Component.SQL_UPDATE_COMPONENT_DEFAULT_MILESTONE, new Object[] {iNewMilestoneId, iComponentId}, true);

    //get the the milestone naame associated with the component
    String sNewMilestoneName= ((iNewMilestoneId == null) ? L10n.getResourceString(locale,"3001") : Milestone.getObjectName(db, cn, iNewMilestoneId));
    // A null milestone ID means no milestone. Its display name comes from resource string 3001
    // with an empty project plan name, and the milestone and project plan lookups run only for a
    // non-null ID.
    String sOriginalMilestoneName=((iOriginalMilestoneId==null)? L10n.getResourceString(locale,"3001"):Milestone.getObjectName(db, cn, iOriginalMilestoneId));
    String sNewProjectPlanName=(iNewMilestoneId==null)? "": ProjectPlan.getObjectName(db, cn, Milestone.getMilestoneProjectPlanId(db, cn, iNewMilestoneId));
    String sOriginalProjectPlanName=(iOriginalMilestoneId==null)? "":ProjectPlan.getObjectName(db, cn, Milestone.getMilestoneProjectPlanId(db, cn, iOriginalMilestoneId));

    //replace the milestone and project plan names into the format string
    sNewMilestoneName=I18nUtils.replace(L10n.getResourceString(locale,"3000"),sNewMilestoneName,sNewProjectPlanName);
    // Old and new values pass through the same format string, filled with the milestone name and
    // then the project plan name. logIfChanged therefore compares formatted text, not milestone
    // IDs.
    sOriginalMilestoneName=I18nUtils.replace(L10n.getResourceString(locale,"3000"),sOriginalMilestoneName,sOriginalProjectPlanName);


    //log the default milestone changes
    Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_COMPONENT_MILESTONE_FOR_NEW_ISSUES_MODIFIED, iComponentId, (String) getComponentField(db, cn, iComponentId, "Name"),"MilestoneIdForNewIssues",sNewMilestoneName , sOriginalMilestoneName);

  }

  // ------------------------------------------------------------------------

  /**
   * Delete a component version. The component version must exist and belong to the specified
   * component.
   *
   * A successful deletion will include a suitable log message in the global event audit log.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param request servlet request object.
   * @param iCurrentUserId The user performing the delete.
   * @param iComponentId
   * @param iComponentVersionId the component version to be deleted must exist.
   * @exception SQLException a significant database exception.
   */
  public static void deleteVersion(IDatabase db, Connection cn, HttpServletRequest request, Integer iCurrentUserId, Integer iComponentId, Integer iComponentVersionId) throws ApplicationException, SQLException {
    String sComponentVersionName;

    // Validate input parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }

    if (iComponentId == null) {
      throw new NullPointerException("iComponentId cannot be null.");
    }
    if (iComponentVersionId == null) {
      throw new NullPointerException("iComponentVersionId cannot be null.");
    }

    // Get the name of the component version to be deleted.
    sComponentVersionName = Component.getComponentVersion(db, cn, iComponentVersionId);

    //de-associate the component version id from the associated issues
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, Component.SQL_UPDATE_COMPONENT_VERSION_FOR_DELETE, new Object[] {iComponentVersionId}, false);

    //de-associate the fixed in component version if any
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, Component.SQL_UPDATE_FIXED_IN_COMPONENT_VERSION_ID_FOR_DELETE, new Object[] {iComponentVersionId}, false);

    //Delete the component version
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, Component.SQL_DELETE_COMPONENT_VERSION, new Object[] {iComponentVersionId}, true);

    // sComponentVersionName was read before the delete, since the row is gone by now. The event is
    // keyed by the component, not the deleted version.
    Event.log(db, cn, iCurrentUserId, EventType.EVENT_COMPONENT_VERSION_DELETED, iComponentId, Component.getObjectName(db, cn, iComponentId), null, null, sComponentVersionName);
  }
  // ------------------------------------------------------------------------

  /**
   * Associate specified task set with a state for the given component.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iCurrentUserId The user making the change.
   * @param iComponentId the component id to uniquely identify the component
   * @param iTaskSetId
   * @param iIssueStateId state for which taskset to be associated.
   * @exception SQLException a significant database exception.
   */
  public static void associateTaskSetWithIssueState(IDatabase db, Connection cn, Integer iCurrentUserId, Integer iComponentId, Integer iTaskSetId, Integer iIssueStateId) throws ApplicationException, SQLException {

    // Make sure the parameters are valid.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if (iComponentId == null) {
      throw new NullPointerException("iComponentId cannot be null.");
    }
    if (iIssueStateId == null) {
      throw new IllegalArgumentException("iIssueStateId cannot be null.");
    }

	//if no task set is selected
    if(iTaskSetId==null){
      //de-associate the work flow state from any task set
      dissociateTaskSetFromIssueState(db, cn, iCurrentUserId, iComponentId, iIssueStateId);
      // A null task set means removing the state's association. This return skips the user,
      // component and task set existence checks, which only apply when associating.
      return;
    }

    //ensure a user exists for the specified user Id
    //ensure a component exists for the specified component Id
    //ensure a task set exists for the specified task set Id
    if(!(User.userExists(db,cn,iCurrentUserId)) || !(existsComponentId(db, cn, iComponentId)) || !(Issue.taskSetExists(db, cn, iTaskSetId))){
      // The user, the component and the task set must all exist, otherwise nothing is written.
      throw new ApplicationException(-11000);
    }

    //check whether workflow state is associated with task set or not
    if ( Utils.recordExists(db, cn, Component.SQL_GET_ISSUE_STATE, new Object[] { iIssueStateId , iComponentId })) {
        // Update when the (state, component) pair already has a row, otherwise insert. This path
        // therefore leaves at most one row per pair.
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, Component.SQL_UPDATE_tblIssueStateTaskSet, new Object[] {iTaskSetId,iIssueStateId, iComponentId}, true);
    } else{
       Utils.executeUpdateProcedureAndReturnRowCount(db, cn, Component.SQL_INSERT_ASSOCIATION, new Object[] {iTaskSetId, iComponentId, iIssueStateId}, true);
    }

    Event.logIfChanged(db, cn, iCurrentUserId,EventType.EVENT_ISSUE_STATE_ASSOCIATED_WITH_TASK_SET, iComponentId,Component.getObjectName(db, cn, iComponentId), Component.getStateName(db, cn, iIssueStateId), iTaskSetId.toString(), null);
  }

  // ------------------------------------------------------------------------

  /**
   * Dissociate the workflow state from the task set
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iCurrentUserId The user making the change.
   * @param iComponentId the component id to uniquely identify the component
   * @param iIssueStateId state from which taskset to be de-associated.
   * @exception ApplicationException
   * @exception SQLException a significant database exception.
   */
  public static void dissociateTaskSetFromIssueState(IDatabase db, Connection cn, Integer iCurrentUserId, Integer iComponentId, Integer iIssueStateId) throws ApplicationException, SQLException {

    // Validate input parameters.
    if (db == null) {
      throw new NullPointerException("db cannot be null.");
    }
    if (cn == null) {
      throw new NullPointerException("cn cannot be null.");
    }
    if (iComponentId == null) {
      throw new NullPointerException("iComponentId must not be null");
    }
    if (iIssueStateId == null) {
      throw new NullPointerException("iIssueStateId must not be null");
    }

    //dissociate tasks set from workflow state
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, Component.SQL_DISSOCIATE_TASK_SET_FROM_ISSUE_STATE, new Object[] {iIssueStateId, iComponentId, iComponentId}, false);

    Event.log(db,cn,iCurrentUserId,EventType.EVENT_ISSUE_STATE_DISSOCIATED_FROM_TASK_SET,iComponentId,Component.getObjectName(db, cn, iComponentId), null , Component.getStateName(db, cn, iIssueStateId), null);
  }

  // ------------------------------------------------------------------------

  /**
   * Set the mappings between issue states for the component. The mapping for
   * issue state "X" will indicate what states an issue in state "X" can be
   * changed to.
   * <P>
   * Before any updates are made a check is performed to ensure that the state
   * transitions have not been changed since they were retrieved. This check is
   * performed as follows: every transition currently in the database must also
   * be present in the mapOfOriginalValues data structure, otherwise an exception
   * will be thrown. This means the user can add items to their state transition
   * list, and, if another user adds items, the first update will be committed.
   * If a later user attempts to commit a change, because the original ones will
   * not match what is now in the database, this later change will be rejected.
   * <P>
   * Issue state transitions are verified to ensure the transition from a state
   * to itself is not allowed.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iCurrentUserId The user making the change.
   * @param iComponentId The component ID for which the state transitions
   * are being updated.
   * @param mapOfStateTransitions A map of component issue state
   *							    transitions. The key is an issue state ID. The
   *								value contains a vector of integers of what
   *								state transitions are available. If this method
   *								is being called to modify the component's
   *							    transitions, then any original transitions not
   *							    in this list will be deleted, and those that
   *							    are not already defined in the database will be added.
   * @param mapOfOriginalValues This maps contains the issue state
   *							  transitions at the time they were first
   *						      retrieved, if they have been changed in the
   *                            database since this data was first retrieved then the update fails.
   * @exception SQLException a significant database exception.
   */
  public static void setStateTransitions(IDatabase db, Connection cn, Integer iCurrentUserId,
                                         Integer iComponentId,
                                         HashMap<Integer, Vector<Integer>> mapOfStateTransitions,
                                         HashMap<Integer, Vector<Integer>> mapOfOriginalValues) throws ApplicationException, SQLException {

    HashMap<Integer, Vector<Integer>> mapOfCurrentValues;

    // Validate input parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }

    if (iComponentId == null) {
      throw new NullPointerException("iComponentId cannot be null.");
    }
    if (mapOfStateTransitions == null) {
      throw new NullPointerException("mapOfStateTransitions cannot be null.");
    }
    if (mapOfOriginalValues == null) {
      throw new NullPointerException("mapOfOriginalValues cannot be null.");
    }

    // Get the current transitions for the component. These will also be compared against
    // the set of original values supplied to determine the issue
    // state transitions have not changed.
    mapOfCurrentValues = getMapOfIssueStateTransitionForComponent(db, cn, iComponentId);

    // Now verify the current data has not changed from the original data.
    for (Map.Entry entry : mapOfCurrentValues.entrySet()) {

      Integer iCurrentKey =  (Integer)entry.getKey();
      Vector<Integer> vCurrentValue = ((Vector<Integer>) entry.getValue());

      // Optimistic check. Every transition now stored must appear in the caller's original list,
      // or the whole update is rejected before anything is written. Example: stored {1:[2,3]}
      // against original {1:[2]} fails, because 3 was added since the form was read. Stored
      // {1:[2]} against original {1:[2,3]} passes. A from-state with no stored transitions is not
      // a key in mapOfCurrentValues, so it is never checked.
      if (mapOfOriginalValues.get(iCurrentKey).containsAll((vCurrentValue)) == false) {
        throw new ApplicationException(-12000);
      }

    } /* for */


    // First, delete all current the component issue state transitions.
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_STATE_TRANSITION, new Object[] {iComponentId}, false);

    // Insert the new transitions into the database.
    for (Map.Entry entry : mapOfStateTransitions.entrySet()) {

      // Both maps are keyed by from-state ID. Each value lists the to-state IDs allowed from that
      // state.
      Vector<Integer> vCurrentValue = ((Vector<Integer>) entry.getValue());
      Vector<Integer> vOriginalValue = mapOfOriginalValues.get(entry.getKey());
      if (vOriginalValue == null) {
        vOriginalValue = new Vector<Integer>();
      }

      //Insert the new  workflow transitions into the database.
      for (int i = 0; (vCurrentValue != null) && (i < vCurrentValue.size()); i++) {

        // Can't have a legal mapping from a state to itself.
        if (((Integer)entry.getKey()).equals(vCurrentValue.get(i))) {
          // By the time this is thrown, the old transitions have already been deleted and earlier
          // entries of the new map inserted on cn.
          throw new IllegalArgumentException("Cannot create issue state transition from and to the same state.");
        }
        else {
          Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_INSERT_ISSUE_STATE_TRANSITION, new Object[] {iComponentId, entry.getKey(), vCurrentValue.get(i)}, false);

          // The argument is an Integer, so this resolves to Vector.remove(Object) and removes that
          // state ID by value, not the element at that index. It changes the caller's
          // mapOfOriginalValues. Whatever is left in vOriginalValue after this loop is the set of
          // transitions that were dropped.
          vOriginalValue.remove(vCurrentValue.get(i));

          // If this state transition was not present in the database before the update,
          // then log it as a new transition.
          if(mapOfCurrentValues.get(entry.getKey())== null || mapOfCurrentValues.get(entry.getKey()).contains(vCurrentValue.get(i)) == false){
            // A transition is logged as added only if it was not stored before this call. The
            // event receives the to-state name ahead of the from-state name.
            Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_ISSUE_STATE_TRANSITION_ADDED, iComponentId,Component.getObjectName(db, cn, iComponentId), null, Issue.getIssueStateTypeName(db, cn, Integer.valueOf(vCurrentValue.get(i).toString())), Issue.getIssueStateTypeName(db, cn, Integer.valueOf(entry.getKey().toString())));
          }
        }
      }

    // Any issue state transitions that remain in the original values list are issue state transitions that were deleted.
      for (int i = 0; i <  vOriginalValue.size(); i++) {
        // Example: original {1:[2,3]} and new {1:[3,4]}. Rows (1,3) and (1,4) are inserted, 4 is
        // logged as added, and 2 is left here and logged as removed. Removals are logged only for
        // from-states that are keys in mapOfStateTransitions. Other from-states are still wiped by
        // the delete above but are not logged.
        Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_ISSUE_STATE_TRANSITION_REMOVED, iComponentId, Component.getObjectName(db, cn, iComponentId), null, Issue.getIssueStateTypeName(db, cn, Integer.valueOf(vOriginalValue.get(i).toString())), Issue.getIssueStateTypeName(db, cn, Integer.valueOf(entry.getKey().toString())));
      }

    } /* for */
  }

  // ------------------------------------------------------------------------

  /**
   * Get the component data record set for a component.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iComponentId The ID of a valid component.
   * @return an InMemoryResultSet containing all the database fields for a component.
   * @exception SQLException a significant database exception.
   */
  public static InMemoryResultSet getComponentInfo(IDatabase db, Connection cn, Integer iComponentId) throws SQLException, ApplicationException {

    // Validate parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if (iComponentId == null) {
      throw new NullPointerException("iComponentId cannot be null.");
    }

    return(Utils.getInMemoryResultSet(db, cn, SQL_GET_COMPONENT_DETAILS, new Object[] {iComponentId}, true));
  }

  // ------------------------------------------------------------------------

  /**
   * Get the value of any component data field for a specified component.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iComponentId
   * @param sColumnName the component data field name.
   * @return the component data field value for the specified field and component.
   * @exception SQLException a significant database exception.
   */
  public static Object getComponentField(IDatabase db, Connection cn, Integer iComponentId, String sColumnName) throws SQLException, ApplicationException {
    // Validate parameters.
    if (sColumnName == null || sColumnName.length() == 0) {
      // An empty column name is rejected with NullPointerException, as well as null.
      throw new NullPointerException("sColumnName must not be null or a zero length string.");
    }

    // Reads the first row only. iComponentId is validated by getComponentInfo.
    return(getComponentInfo(db, cn, iComponentId).getObject(0, sColumnName));
  }

  // ------------------------------------------------------------------------

  /**
   * Return the friendly name of a state.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iIssueState the ID of the issue state for which the name is to be returned.
   * @return the state name.
   * @exception SQLException a significant database exception.
   */
  public static String getStateName(IDatabase db, Connection cn, Integer iIssueState) throws ApplicationException, SQLException {
    String sStateName = null;
    InMemoryResultSet isrs;

    // Validate parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }

    // Prepare and execute the SQL query.
    QueryProcedure requestProcedure = new QueryProcedure(SQL_GET_STATE_NAME, 0);

    try {
        db.execute(cn, requestProcedure, new Object[] {iIssueState});

        // Retrieve (if any) the state name record from the database.
        isrs = requestProcedure.getInMemoryResultSet(db);
        // Returns null when no state has this ID.
        if ((isrs != null) && (isrs.getCountRows() > 0)) {
          sStateName = (String)isrs.getObject(0, "Name");
        }
    }
    finally {
      requestProcedure.close();
    }

    return(sStateName);
  }

  // ------------------------------------------------------------------------

  /**
   * Return the friendly name of a component Version.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iComponentVersionId CompnentVersion ID
   * @return the component version name.
   * @exception SQLException a significant database exception.
   */
  public static String getComponentVersion(IDatabase db, Connection cn, Integer iComponentVersionId) throws ApplicationException, SQLException {
    String sVersionName = null;
    InMemoryResultSet isrs;

    // Validate parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }

    // Prepare and execute the SQL query.
    final QueryProcedure requestProcedure = new QueryProcedure(Component.SQL_GET_COMPONENT_VERSION, 0);

    try {

        db.execute(cn, requestProcedure, new Object[] {iComponentVersionId});

        isrs = requestProcedure.getInMemoryResultSet(db);
        // Returns null when no version has this ID.
        if ((isrs != null) && (isrs.getCountRows() > 0)) {
          sVersionName = (String)isrs.getObject(0, "Version");
        }

    }
    finally {

      requestProcedure.close();

    }

    return(sVersionName);
  }

  // ------------------------------------------------------------------------

  /**
   * Checks whether the specified component id exists in the database.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iComponentId The component ID to look for.
   * @return true if the given component exists.
   * @exception SQLException a significant database exception.
   */
  public static boolean existsComponentId(IDatabase db, Connection cn, Integer iComponentId) throws ApplicationException, SQLException {
    return(Utils.recordExists(db, cn, SQL_GET_COMPONENT_DETAILS, new Object[] {iComponentId}));
  }

  //------------------------------------------------------------------------

  /**
   * Checks whether the specified component version id exists in the database.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iComponentVersionId The component version ID to look for.
   * @return true if the given component version exists.
   * @exception SQLException a significant database exception.
   */
  public static boolean existsComponentVersionId(IDatabase db, Connection cn, int iComponentVersionId) throws ApplicationException, SQLException{

    return Utils.recordExists(db,cn, Component.SQL_GET_COMPONENT_VERSION, new Object[] {iComponentVersionId});
  }

  //------------------------------------------------------------------------

  /**
   * Checks whether the specified component version id exists in the database for the
   * given component id.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iComponentVersionId The component version ID to look for.
   * @param iComponentId
   * @return true if the given component version exists.
   * @exception SQLException a significant database exception.
   */
  public static boolean existsComponentVersionForComponentId(IDatabase db, Connection cn, Integer iComponentVersionId,
          Integer iComponentId) throws ApplicationException, SQLException{

    return Utils.recordExists(db,cn, Component.SQL_EXISTS_COMPONENT_VERSION_FOR_COMPONENT_ID, new Object[] {iComponentVersionId, iComponentId});
  }

  // ------------------------------------------------------------------------

  /**
   * Create a state transition for the specified component.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iCurrentUserId The user making the change.
   * @param iComponentId the component ID for which the state transition
   * is being added.
   * @param iFromState the state the item is transitioning from.
   * @param iToState the state the item is transitioning too.
   */
  public static void createIssueStateTransition(IDatabase db, Connection cn, Integer iCurrentUserId, Integer iComponentId, Integer iFromState, Integer iToState) throws ApplicationException, SQLException{

    //verify parameters
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if (iComponentId == null) {
      throw new NullPointerException("iComponentId must not be null");
    }
    if(iFromState == null){
      throw new NullPointerException("iFromState must not be null");
    }
    if(iToState == null){
      throw new NullPointerException("iToState must not be null");
    }
    if(iFromState.equals(iToState)){
      throw new IllegalArgumentException("iToState must not equal iFromState");
    }

    //add the issue state transition to the database
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_INSERT_ISSUE_STATE_TRANSITION, new Object[] {iComponentId, iFromState, iToState}, true);

    //log the issue state addition
    Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_ISSUE_STATE_TRANSITION_ADDED, iComponentId,Component.getObjectName(db, cn, iComponentId), null, Component.getStateName(db, cn, iToState) , Component.getStateName(db, cn, iFromState));
  }

  // ------------------------------------------------------------------------

  /**
   * Remove the specified milestone as the milestone for new issues from all components.
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iMilestoneId must not be null.
   * @exception SQLException a significant database exception.
   */
  public static void removeMilestoneFromComponents(IDatabase db, Connection cn, Integer iMilestoneId) throws ApplicationException, SQLException {

    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn must not be null.");
    }
    if (iMilestoneId == null) {
      throw new NullPointerException("iMilestoneId must not be null.");
    }

    // Binding null as the new value clears MilestoneIdForNewIssues on every component that
    // currently uses iMilestoneId.
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, Component.SQL_UPDATE_COMPONENT_MILESTONE, new Object[] {null, iMilestoneId}, false);

  }

  // ------------------------------------------------------------------------

  /**
   * Get the issue state transition map for the given component
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iComponentId the component ID whose state transitions are returned.
   * @return a map of component transition states
   * @exception SQLException a significant database exception
   */
  public static HashMap<Integer,Vector<Integer>> getMapOfIssueStateTransitionForComponent(IDatabase db, Connection cn,Integer iComponentId)
          throws ApplicationException, SQLException {

    Vector<Integer> vStates = null;

    // Validate parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if (iComponentId == null) {
      throw new NullPointerException(" iComponentId cannot be null.");
    }
    // Execute the SQL query for issue state transitions.
    final QueryProcedure requestProcedure = new QueryProcedure(GET_ISSUE_STATE_TRANSITION_FOR_COMPONENT,0);
    HashMap<Integer, Vector<Integer>> mapStateTransitionList = new HashMap<Integer, Vector<Integer>>();

    try {
      db.execute(cn, requestProcedure, new Object[]{iComponentId});

      ResultSetRowWalker iwlk = requestProcedure.getResultSetRowWalker(db);

      while((iwlk!=null) && iwlk.next()){

        // A null FromState or ToState is read as 0.
        Integer iFromState = (iwlk.getObject("FromState") == null)? 0 : (Integer) iwlk.getObject("FromState");
        Integer iToState =  (iwlk.getObject("ToState") == null)? 0 : (Integer) iwlk.getObject("ToState");

        // Rows are grouped by from-state. Example: rows (1,2), (1,3), (2,1) become {1:[2,3],
        // 2:[1]}. States with no outgoing transitions are not keys, and a null walker or no rows
        // gives an empty map.
        if (mapStateTransitionList.containsKey(iFromState) == false){
          vStates = new Vector<Integer>();
          vStates.add(iToState);
          mapStateTransitionList.put(iFromState, vStates);
        }
        else {
          vStates = mapStateTransitionList.get(iFromState);
          vStates.add(iToState);

        }
      }

    }
    finally {

      requestProcedure.close();

    }
    return mapStateTransitionList;

  }

  // ------------------------------------------------------------------------

  /**
   * Set the all components Mark Existing Tasks As Complete field to false( when an state is reactivated ).
   *
   * @param db The database to which iCurrentUserId is attached.
   * @param cn Database connection object.
   * @param iIssueState the state
   *
   */

  public static void resetMarkExistingTasksAsCompleteStateForAllComponents(IDatabase db, Connection cn, Integer iIssueState)throws SQLException, ApplicationException{
    // Validate input parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if (iIssueState == null) {
      throw new NullPointerException(" iIssueState cannot be null.");
    }

    //reset the mark existing tasks as complete field for all components
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_COMPONENTS_ACTIVE_ISSUE_STATES,new Object[] {iIssueState}, false);


  }
  /**
   *
   * @param db
   * @param cn
   * @param iComponentId
   * @throws java.sql.SQLException
   * @throws com.valdalor.application.ApplicationException
   */

  public static void initPromptForCommentAndMarkExistingTasksAsCompleteStatesForComponent(IDatabase db, Connection cn, Integer iComponentId)throws SQLException, ApplicationException{
    // Validate input parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if (iComponentId == null) {
      throw new NullPointerException(" iComponentId cannot be null.");
    }
    //initialize the prompt for comment and mark existing tasks as complete state for all states for the given component
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_INSERT_COMPONENT_ISSUE_STATES,new Object[] {iComponentId}, false);

  }
  /**
   *
   * @param db
   * @param cn
   * @param iComponentId
   * @param iIssueState
   * @param fMarkExistingTasksAsComplete
   * @throws java.sql.SQLException
   * @throws com.valdalor.application.ApplicationException
   */
  public static void updateMarkExistingTasksAsCompleteStatesForComponent(IDatabase db, Connection cn, Integer iComponentId, Integer iIssueState, Boolean fMarkExistingTasksAsComplete)throws SQLException, ApplicationException{
    // Validate input parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if (iComponentId == null) {
      throw new NullPointerException(" iComponentId cannot be null.");
    }

    if (iIssueState == null) {
      throw new NullPointerException(" iIssueStateId cannot be null.");
    }
    if (fMarkExistingTasksAsComplete == null) {
      throw new NullPointerException(" fMarkExistingTasksAsComplete cannot be null.");
    }
    //re-set the state for mark existing tasks as complete for the given component
    Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_COMPONENT_ACTIVE_ISSUE_STATES,new Object[] {fMarkExistingTasksAsComplete,iComponentId,iIssueState}, false);

  }
  /**
   *
   * @param db
   * @param cn
   * @param iComponentId
   * @param iIssueState
   * @param fPromptForComment
   * @throws java.sql.SQLException
   * @throws com.valdalor.application.ApplicationException
   */
  public static void updatePromptForCommentForComponent(IDatabase db, Connection cn, Integer iComponentId, Integer iIssueState, Boolean fPromptForComment)throws SQLException, ApplicationException{
    // Validate input parameters.
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if (iComponentId == null) {
      throw new NullPointerException(" iComponentId cannot be null.");
    }

    if (iIssueState == null) {
      throw new NullPointerException(" iIssueStateId cannot be null.");
    }
    if (fPromptForComment == null) {
      throw new NullPointerException("fPromptForComment cannot be null.");
    }
    // Update-or-insert on (component, state). The insert supplies only PromptForComment and leaves
    // the other columns to the table.
    if(Utils.recordExists(db, cn, Component.SQL_DOES_ISSUE_STATE_FOR_COMPONENT_EXIST ,new Object[]{iComponentId,iIssueState})){
       Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_PROMPT_FOR_COMMENT,new Object[] {fPromptForComment,iComponentId,iIssueState}, false);

    }else{
       Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_INSERT_PROMPT_FOR_COMMENT,new Object[] {iComponentId,iIssueState,fPromptForComment}, false);
    }

  }

  /**
   *
   * @param db
   * @param cn
   * @param iComponentId
   * @param iIssueStateId
   * @return
   * @throws com.valdalor.application.ApplicationException
   * @throws java.sql.SQLException
   */
  public static boolean  shouldIssueStateMarkExistingTasksAsComplete(IDatabase db, Connection cn, Integer iComponentId, Integer iIssueStateId)throws ApplicationException, SQLException{
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    if(iComponentId==null){
      throw new NullPointerException(" iComponentId cannot be null.");
    }
    // Checks are in order: an inactive state returns true, otherwise the per-component flag
    // decides.
    if(iIssueStateId==null){
      throw new NullPointerException(" iIssueStateId cannot be null.");
    }

    //an inactive state always marks existing tasks as complete
    if(Utils.recordExists(db,cn,Component.SQL_IS_ISSUE_STATE_INACTIVE,new Object[]{iIssueStateId})){
        // An inactive state marks existing tasks as complete regardless of the component's own
        // setting.
        return true;
    }

    //check whether the state for the component had been selected for was marked to complete or not
    return  Utils.recordExists(db,cn, Component.SQL_SHOULD_ISSUE_STATE_MARK_EXISTING_TASKS_AS_COMPLETE,new Object[]{iComponentId,iIssueStateId});
  }

  /**
   * tests whether the given component version is being used in any existing issue or not.
   *
   * @param db
   * @param cn
   * @param iComponentVersionId
   * @return
   * @throws com.valdalor.application.ApplicationException
   * @throws java.sql.SQLException
   */
  public static boolean isComponentVersionAssociatedWithIssue(IDatabase db, Connection cn, Integer iComponentVersionId)throws ApplicationException, SQLException{
     if (db == null || cn == null) {
       throw new NullPointerException("db and/or cn cannot be null.");
     }
     if(iComponentVersionId==null){
        throw new NullPointerException(" iComponentVersionId cannot be null.");
     }

     // The same ID is bound twice, so a match in either the Reported In (ComponentVersionId) or
     // Fixed In (FixedInComponentVersionId) column counts.
     return Utils.recordExists(db,cn,Component.GET_ISSUES_ASSOCIATED_WITH_COMPONENT_VERSION_ID,new Object[]{iComponentVersionId,iComponentVersionId});
  }

  //------------------------------------------------------------------------

  /**
   * Use to check whether the supplied component name is unique
   *
   * @param db
   * @param cn
   * @param sComponentName the name of the component
   * @return true if there is no component present in the database with the same sComponentName else return false
   * @throws com.valdalor.application.ApplicationException
   * @throws java.sql.SQLException
   */

  public static boolean isComponentNameUnique(IDatabase db, Connection cn,String sComponentName) throws ApplicationException,SQLException{
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    // True when no row matches case-insensitively. A null name matches nothing and so reports as
    // unique.
    return (Utils.recordExists(db,cn,SQL_CHECK_COMPONENT_NAME_IS_UNIQUE,new Object[]{sComponentName})==false);
  }

  //------------------------------------------------------------------------

  /**
   * retrieve the unique component id for the component name.
   * @param db
   * @param cn
   * @param sComponentName the name of the component
   * @return Integer component id
   * @throws com.valdalor.application.ApplicationException
   * @throws java.sql.SQLException
   */
  public static Integer getComponentIdByComponentName(IDatabase db, Connection cn,String sComponentName) throws SQLException, ApplicationException{
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    return (Integer)Utils.getRecordItem(db, cn, Component.SQL_GET_COMPONENT_ID_BY_COMPONENT_NAME,new Object[]{sComponentName},"ComponentId");

  }

  //------------------------------------------------------------------------

  /**
   * retrieve the unique component version id for the component version name and the component id.
   *
   * @param db
   * @param cn
   * @param sVersionName the name of the version
   * @param iComponentId the unique identifier for the component
   * @return Integer the unique identifier for the component versions
   * @throws com.valdalor.application.ApplicationException
   * @throws java.sql.SQLException
   */
  public static Integer getComponentVersionIdByComponentVersionName(IDatabase db, Connection cn,String sVersionName, Integer iComponentId) throws SQLException, ApplicationException{
    if (db == null || cn == null) {
      throw new NullPointerException("db and/or cn cannot be null.");
    }
    // Parameters are bound component ID first, then version name, the reverse of this method's
    // argument order. The version name must match exactly.
    return (Integer)Utils.getRecordItem(db, cn, Component.SQL_GET_COMPONENT_VERSION_ID_BY_COMPONENT_VERSION_NAME,new Object[]{iComponentId,sVersionName},"ComponentVersionId");


  }

}
