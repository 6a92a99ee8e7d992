package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.webapp.ketura.constants.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class provides methods for getting, creating, updating and deleting user
 * groups.
 */
public class Group
{
	/** SQL used to add a permission to a specified group. */
	private static final String	SQL_INSERT_PERMISSION									= "INSERT INTO tblPermissions (GroupId,PermissionType) VALUES (?,?)";

	/** SQL used to rename or update the description of a user group. */
	private static final String	SQL_UPDATE_GROUP										= "UPDATE tblGroups SET Name = ?, Description = ? WHERE GroupId = ?";

	/** SQL used to get selected details of a specified group. */
	private static final String	SQL_GET_GROUP_DETAILS									= "SELECT * FROM tblGroups WHERE GroupId = ?";

	/**
	 * A SQL statement used to check that the name of a group is unique when
	 * creating a new group.
	 */
	private static final String	SQL_CHECK_GROUP_NAME_IS_UNIQUE_FOR_INSERT	= "SELECT Name FROM tblGroups WHERE UPPER(Name) = UPPER(?)";

	/**
	 * A SQL statement used to count whether the name of a group is unique when
	 * checking that a user group name does not change to an existing user group
	 * name, when updating an existing user group.
	 */
	private static final String	SQL_CHECK_GROUP_NAME_IS_UNIQUE_FOR_UPDATE	= "SELECT Name FROM tblGroups WHERE UPPER(Name) = UPPER(?) AND GroupId <> ?";

	/** SQL used to delete a specified group. */
	private static final String	SQL_DELETE_A_GROUP										= "DELETE FROM tblGroups WHERE GroupId = ?";

	/** SQL used to delete a group's permissions. */
	private static final String	SQL_DELETE_GROUP_RELATED_PERMISSIONS					= "DELETE FROM tblPermissions WHERE GroupId = ?";

	/** SQL used to check if a group is associated with any users. */
	private static final String	SQL_CHECK_GROUP_ASSOCIATED_WITH_ANY_USERS			= "SELECT * FROM tblUsers WHERE GroupId = ?";

	/** SQL used to create a new user group. */
	private static final String	SQL_INSERT_GROUP										= "INSERT INTO tblGroups (Name,Description) VALUES (?,?)";

	/**
	 * Used to copy all permissions from another group's set of permissions.
	 * Permissions the target group already has are skipped.
	 */
	private static final String	SQL_COPY_GROUP_PERMISSIONS							= "INSERT INTO tblPermissions SELECT ?, PermissionType FROM tblPermissions WHERE GroupId = ? AND PermissionType NOT IN (SELECT PermissionType FROM tblPermissions WHERE GroupId = ?)";

	/** SQL used to give all the permissions to the Administrator's group. */
	private static final String	SQL_INSERT_PERMISSIONS_FOR_ADMINISTRATOR_GROUP	= "INSERT INTO tblPermissions (PermissionType,GroupId) VALUES (?,-1)";

	/**
	 * Hide the default constructor.
	 */
	private Group()
	{

	}

	/**
	 * Create a new group.
	 * 
	 * @param db
	 *            reference to an IDatabase object to use to access the relevant
	 *            database.
	 * @param cn
	 *            valid database connection used to perform database access.
	 * @param iCurrentUserId
	 *            the ID of the user creating the group.
	 * @param sGroupName
	 *            a string containing the name of the new group.
	 * @param sDescription
	 *            a string containing the description of the new group.
	 * @param iCopyFromGroup
	 *            if not null, the new group will be created with the same set
	 *            of permissions as this group. If null, the permissions of
	 *            group 0 are copied.
	 * @return the ID of the new group.
	 * @exception ApplicationException
	 *                error.
	 */
	public static int createGroup(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final String sGroupName,
			final String sDescription, final Integer iCopyFromGroup) throws ApplicationException, SQLException
	{
		// db and cn are checked separately so the message names the argument that is null.
		if (db == null)
			throw new NullPointerException ("db cannot be null.");
		if (cn == null)
			throw new NullPointerException ("cn cannot be null.");

		// Check that the group name is valid.
		Group.checkGroupName (sGroupName);

		// Check that the group name does not already exist.
		if (Configuration.isStrictDataCheckingEnabled ())
			if (Utils.recordExists (db, cn, Group.SQL_CHECK_GROUP_NAME_IS_UNIQUE_FOR_INSERT, new Object[]
			{
				sGroupName
			}))
				throw new ApplicationException (-11002);

		// Create the group.
		final int iNewGroupId = Utils.executeUpdateProcedureAndReturnIdentity (db, cn, Group.SQL_INSERT_GROUP, new Object[]
		{
			sGroupName, sDescription
		});

		// If no group to copy from was specified, copy the permissions of
		// group 0.
		if (iCopyFromGroup == null)
		{

			// With no source group given, group 0's permissions are the starting set for the new
			// group. The name check above runs only when strict data checking is enabled, and it
			// ignores case.
			Group.copyPermissions (db, cn, 0, iNewGroupId);
		}

		// Copy the permissions from the copy from group.
		else
		{
			// The new group holds no permissions yet, so the copy skips nothing and the group gets
			// every permission of the source group.
			Group.copyPermissions (db, cn, iCopyFromGroup.intValue (), iNewGroupId);
		}

		// Create an event record to record the creation of the group.
		Event.log (db, cn, iCurrentUserId, EventType.EVENT_GROUP_CREATED, Integer.valueOf (iNewGroupId), sGroupName, null, null, null);

		// The ID is the identity value generated by the insert of the group row.
		return iNewGroupId;
	}

	/**
	 * Copy permissions from one group to another.
	 * 
	 * @param iCopyFromGroupId
	 *            the group from which permissions are copied.
	 * @param iCopyToGroupId
	 *            the group to which permissions are copied.
	 * @throws ApplicationException
	 *             database or other error is encountered.
	 * @throws SQLException
	 *             if error accessing the database.
	 */
	public static void copyPermissions(final IDatabase db, final Connection cn, final int iCopyFromGroupId, final int iCopyToGroupId)
			throws ApplicationException, SQLException
	{
		// Validate input parameters.
		if (db == null)
			throw new NullPointerException ("db cannot be null.");
		// The copy below binds the target, then the source, then the target again, matching the
		// SELECT value, the source filter and the NOT IN subquery. Copying a group onto itself
		// inserts nothing, because the target already holds every source permission.
		if (cn == null)
			throw new NullPointerException ("cn cannot be null.");

		// Copy the permissions from the source group.
		Utils.executeUpdateProcedureAndReturnRowCount (db, cn, Group.SQL_COPY_GROUP_PERMISSIONS, new Object[]
		{
			Integer.valueOf (iCopyToGroupId), Integer.valueOf (iCopyFromGroupId), Integer.valueOf (iCopyToGroupId)
		}, false);
	}

	/**
	 * Update the name and/or description of a group provide the name and
	 * description have not been updated in the database since the original form
	 * was displayed. Record an event if the new and old names and descriptions
	 * differ.
	 * 
	 * @param db
	 *            reference to an IDatabase object to use to access the relevant
	 *            database.
	 * @param cn
	 *            valid database connection used to perform database access.
	 * @param iCurrentUserId
	 *            the ID of the user updating the group.
	 * @param iGroupId
	 *            the ID of the group to update.
	 * @param sNewName
	 *            a string containing the new name of the group.
	 * @param sOldName
	 *            a string containing the name of the group as originally
	 *            displayed on the update group form.
	 * @param sNewDescription
	 *            a string containing the new descsription of the group.
	 * @param sOldDescription
	 *            a string containing the description of the group as originally
	 *            displayed on the update group form.
	 * @exception ApplicationException
	 *                error.
	 */
	public static void updateGroup(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iGroupId,
			final String sNewName, final String sOldName, final String sNewDescription, final String sOldDescription)
			throws ApplicationException, SQLException
	{
		// Validate input parameters.
		if (db == null || cn == null)
			throw new NullPointerException ("db and/or cn cannot be null.");

		// Check that the group name is valid.
		Group.checkGroupName (sNewName);

		// Set up a map containing the original values of the details that may
		// have been changed.
		final Map<String, String> mapOriginalValues = new HashMap<String, String> ();
		// Keys must match tblGroups column names, because the integrity check compares them with
		// the row returned by SELECT *.
		mapOriginalValues.put ("Name", sOldName);
		// A null old description is stored as null and compared as such.
		mapOriginalValues.put ("Description", sOldDescription);

		// Check that the original values of the details that may be changed do
		// not differ from those stored in the database (i.e. they have not been
		// modified in the database since the form on which the update operation
		// was performed was displayed).
		Utils
				.checkIntegrityOfOriginalFormDataAgainstDatabase (db, cn, Group.SQL_GET_GROUP_DETAILS, new Object[]
				{
					iGroupId
				}, mapOriginalValues);

		// Update the group with the new values.
		Group.updateGroupInDatabase (db, cn, iCurrentUserId, iGroupId, sNewName, sOldName, sNewDescription, sOldDescription);
	}

	/**
	 * Update the name and/or description of a group without performing an
	 * integrity check but only if the new group name is unique. Record an event
	 * if the new and old names and descriptions differ.
	 * 
	 * @param db
	 *            reference to an IDatabase object to use to access the relevant
	 *            database.
	 * @param cn
	 *            valid database connection used to perform database access.
	 * @param iCurrentUserId
	 *            the ID of the user updating the group.
	 * @param iGroupId
	 *            the ID of the group to update.
	 * @param sNewName
	 *            a string containing the new name of the group.
	 * @param sOldName
	 *            a string containing the old name of the group.
	 * @param sNewDescription
	 *            a string containing the new descsription of the group.
	 * @param sOldDescription
	 *            a string containing the description of the group.
	 * @exception ApplicationException
	 *                error.
	 */
	private static void updateGroupInDatabase(final IDatabase db, final Connection cn, final Integer iCurrentUserId,
			final Integer iGroupId, final String sNewName, final String sOldName, final String sNewDescription, final String sOldDescription)
			throws ApplicationException, SQLException
	{
		// Validate input parameters.
		if (db == null)
			throw new NullPointerException ("db cannot be null.");
		// db and cn are checked separately so the message names the argument that is null.
		if (cn == null)
			throw new NullPointerException ("cn cannot be null.");
		// iGroupId is bound both to the uniqueness check and to the UPDATE, so it must be present.
		if (iGroupId == null)
			throw new NullPointerException ("iGroupId must not be null");

		// Check that the group name is valid.
		Group.checkGroupName (sNewName);

		// Check that the new group name is unique.
		if (Utils.recordExists (db, cn, Group.SQL_CHECK_GROUP_NAME_IS_UNIQUE_FOR_UPDATE, new Object[]
		{
			sNewName, iGroupId
		}))
			throw new ApplicationException (-11002);

		// Update the group in the database with the new values.
		Utils.executeUpdateProcedureAndReturnRowCount (db, cn, Group.SQL_UPDATE_GROUP, new Object[]
		{
			sNewName, sNewDescription, iGroupId
		}, true);

		// Create event records as necessary to record changes to the name
		// and/or description of the group.
		Event.logIfChanged (db, cn, iCurrentUserId, EventType.EVENT_GROUP_MODIFIED, iGroupId, sNewName, "Name",
				sNewName, sOldName);
		// Both events carry sNewName, so a rename is logged under the group's new name. Each call
		// records only a change to its own field.
		Event.logIfChanged (db, cn, iCurrentUserId, EventType.EVENT_GROUP_MODIFIED, iGroupId, sNewName, "Description",
				sNewDescription, sOldDescription);
	}

	/**
	 * Check the validity of a group name.
	 * 
	 * @param sGroupName
	 *            a string containing the group name to check.
	 * @exception IllegalArgumentException
	 *                thrown if the group name does not meet specific
	 *                requirements.
	 */
	private static void checkGroupName(final String sGroupName)
	{
		// Validate input parameters.
		if (sGroupName == null)
			throw new NullPointerException ();
		// An empty name gets IllegalArgumentException; only a null name gets NullPointerException.
		if (sGroupName.length () == 0)
			throw new IllegalArgumentException ("sName cannot be an empty string");
		// Names longer than 64 characters are rejected; exactly 64 is allowed.
		if (sGroupName.length () > 64)
			throw new IllegalArgumentException ("sName cannot be greater than FieldDisplaySizes.SIZE_NAME_STRING");
	}

	/**
	 * Set the user group permissions for a specified group.
	 * 
	 * @param db
	 *            reference to an IDatabase object to use to access the relevant
	 *            database.
	 * @param cn
	 *            valid database connection with which to access the group
	 *            database tables.
	 * @param iCurrentUserId
	 *            the ID of the user setting the group permissions.
	 * @param iGroupId
	 *            the ID of the group whose permissions are being set.
	 * @param mapPermissionIdToState
	 *            hash map containing permission IDs (keys) and their new states
	 *            (as boolean values) to use to update the states of the
	 *            associated permissions.
	 * @exception ApplicationException
	 *                error.
	 */
	public static void setPermissions(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iGroupId,
			final HashMap<Integer, Boolean> mapPermissionIdToState) throws ApplicationException, SQLException
	{
		// Validate input parameters.
		if ((db == null) || (cn == null))
			throw new NullPointerException ("db and/or cn cannot be null.");
		// The user ID is required here even though the other methods in this class accept a null
		// one.
		if (iCurrentUserId == null)
			throw new NullPointerException ("iCurrentUserId cannot be null.");
		// iGroupId is bound to every delete and insert row, so it must be present.
		if (iGroupId == null)
			throw new NullPointerException ("iGroupId cannot be null.");
		// Each value is unboxed, so a null Boolean in the map also throws NullPointerException.
		if (mapPermissionIdToState == null)
			throw new NullPointerException ("mapPermissionIdToState cannot be null.");

		// Sets for holding permissions which need to be revoked or granted.
		final HashSet<Integer> setPermissionsToRevoke = new HashSet<Integer> ();
		// Grants win over revokes. Example: grant A, where A automatically grants B, and revoke B.
		// B ends up granted, because it is dropped from the revoke set after the grant set is
		// expanded.
		final HashSet<Integer> setPermissionsToGrant = new HashSet<Integer> ();

		// These maps indicate which permissions are granted or revoked
		// automatically when a particular permission is changed.
		final HashMap<Integer, HashSet<Integer>> mapOfPermissionToSetOfPermissionsGrantedAutomatically = PermissionBase
				.getMapOfPermissionToSetOfPermissionsGrantedAutomatically ();
		// If the revoke expansion pulls a granted permission back into the revoke set, that
		// permission is deleted and then reinserted below, so it still ends up granted.
		final HashMap<Integer, HashSet<Integer>> mapPermissionToSetOfPermissionsRevokedAutomatically = PermissionBase
				.getMapPermissionToSetOfPermissionsRevokedAutomatically ();

		// Iterate through the map of permissions to their new states and add
		// revoked and granted ones to the respective sets.
		for (final Map.Entry<Integer, Boolean> entry : mapPermissionIdToState.entrySet ())
		{
			// Revoke the permission if it has been set to false.
			if (!entry.getValue ().booleanValue ())
				setPermissionsToRevoke.add (entry.getKey ());
			// Grant the permission if it has been set to true.
			else
				setPermissionsToGrant.add (entry.getKey ());
		}

		// Add to the set of permissions that will now be granted automatically
		// due to grants that have been explicitly given.
		Group.addDependentPermissionIdsToSet (mapOfPermissionToSetOfPermissionsGrantedAutomatically, setPermissionsToGrant);

		// Remove from the revoke set any permissions that will be granted.
		setPermissionsToRevoke.removeAll (setPermissionsToGrant);

		// Take the transitive closure of permissions being revoked with respect
		// to the map of permissions revoked automatically once a certain
		// permission is revoked.
		Group.addDependentPermissionIdsToSet (mapPermissionToSetOfPermissionsRevokedAutomatically, setPermissionsToRevoke);

		// Add the permissions to be granted to the set of permissions to
		// delete, so that any existing rows for them are removed before they
		// are inserted again.
		setPermissionsToRevoke.addAll (setPermissionsToGrant);

		// Build the rows for the permissions to delete.
		final Object[][] arrRows = new Object[setPermissionsToRevoke.size ()][2];

		// Set order is arbitrary, but each row pairs the group with one permission, so the order
		// does not matter.
		final Object[] arr = setPermissionsToRevoke.toArray ();
		// An empty set produces an empty batch.
		for (int i = 0; i < arr.length; i++)
		{
			// Column 0 binds the GroupId placeholder.
			arrRows[i][0] = iGroupId;
			// Column 1 binds the PermissionType placeholder.
			arrRows[i][1] = arr[i];
		}

		// Delete those permissions from the group.
		Utils.executeBatchUpdateProcedureAndReturnRowCounts (db, cn, "DELETE FROM tblPermissions WHERE GroupId = ? AND PermissionType = ?",
				arrRows, false);

		// Every granted permission was deleted above, so inserting it again never leaves two rows
		// for the same permission, even if the group already held it.
		final Object[][] arrRowsB = new Object[setPermissionsToGrant.size ()][2];

		// Set order is arbitrary, but each row pairs the group with one permission, so the order
		// does not matter.
		final Object[] arr2 = setPermissionsToGrant.toArray ();
		// An empty grant set produces an empty batch.
		for (int i = 0; i < arr2.length; i++)
		{
			// Column 0 binds the GroupId placeholder of SQL_INSERT_PERMISSION.
			arrRowsB[i][0] = iGroupId;
			// Column 1 binds the PermissionType placeholder.
			arrRowsB[i][1] = arr2[i];
		}

		// Insert the new permissions for the group.
		Utils.executeBatchUpdateProcedureAndReturnRowCounts (db, cn, Group.SQL_INSERT_PERMISSION, arrRowsB, false);
	}

	/**
	 * Helper method which takes a set of base permission IDs and explands them
	 * to the full set of dependent permission IDs given the input mapping of
	 * how permissions dependent (and are thus affected) by a given permission.
	 * 
	 * @param mapping
	 *            the mapping between permissions.
	 * @param setInOut
	 *            the input set of permissions to be expanded, which is altered.
	 */
	private static void addDependentPermissionIdsToSet(final HashMap<Integer, HashSet<Integer>> mapping, final Set<Integer> setInOut)
	{

		// Create a temporary set for holding IDs being added.
		final HashSet<Integer> tempSet = new HashSet<Integer> ();

		// Size of the set at the start of each pass. The loop ends when a pass adds nothing.
		int nSize;

		// The set only grows, and it can only gain IDs that appear in the mapping, so the loop
		// ends even when the mapping has cycles. Example: with 1→{2} and 2→{3}, starting from {1},
		// the passes give {1,2}, then {1,2,3}, then no change, and the loop stops.
		do
		{
			// The size is recorded before adding, so an unchanged size means the set is closed
			// under the mapping.
			nSize = setInOut.size ();
			// New IDs are collected in tempSet because adding to setInOut while iterating over it
			// would throw ConcurrentModificationException.
			tempSet.clear ();
			// Each pass scans the whole set, including IDs that were already expanded.
			for (final Integer id : setInOut)
			{
				// An ID that is not in the mapping has no dependents.
				final HashSet<Integer> set = mapping.get (id);
				// Missing entries are skipped rather than treated as errors.
				if (set != null)
					tempSet.addAll (set);
			}
			// Add back into the list.
			setInOut.addAll (tempSet);

		} while (nSize != setInOut.size ());
	}

	/**
	 * Delete a specified group.
	 * 
	 * @param db
	 *            reference to an IDatabase object to use to access the relevant
	 *            database.
	 * @param cn
	 *            valid database connection with which to access the group
	 *            database tables.
	 * @param iCurrentUserId
	 *            the ID of the user deleting the group.
	 * @param iGroupId
	 *            the ID of the group to delete.
	 * @exception ApplicationException
	 *                error.
	 */
	public static void deleteGroup(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iGroupId)
			throws ApplicationException, SQLException
	{
		// Validate input parameters.
		if (db == null)
			throw new NullPointerException ("db cannot be null.");
		// db and cn are checked separately so the message names the argument that is null.
		if (cn == null)
			throw new NullPointerException ("cn cannot be null.");
		// Negative IDs mark special groups and are refused below. The group name is read before
		// anything is deleted so the event can still record it, and permission rows are removed
		// before the group row.
		if (iGroupId == null)
			throw new NullPointerException ("iGroupId must not be null");

		// Don't allow special groups (negative IDs) to be deleted.
		if (iGroupId.intValue () < 0)
			throw new ApplicationException (-11014);

		// Check that this group is not associated with any users.
		if (Utils.recordExists (db, cn, Group.SQL_CHECK_GROUP_ASSOCIATED_WITH_ANY_USERS, new Object[]
		{
			iGroupId
		}))
			throw new ApplicationException (-11013);

		// Get the name of the group for use in the event log record.
		final String sGroupName = (String) Group.getGroupInfo (db, cn, iGroupId, "Name");

		// Delete the permissions assigned to the group.
		Utils.executeUpdateProcedureAndReturnRowCount (db, cn, Group.SQL_DELETE_GROUP_RELATED_PERMISSIONS, new Object[]
		{
			iGroupId
		}, false);

		// Delete the group.
		Utils.executeUpdateProcedureAndReturnRowCount (db, cn, Group.SQL_DELETE_A_GROUP, new Object[]
		{
			iGroupId
		}, true);

		// Create an event record to record the deletion of the group.
		Event.log (db, cn, iCurrentUserId, EventType.EVENT_GROUP_DELETED, iGroupId, sGroupName, null, null, null);
	}

	/**
	 * Get information from the record for a user group.
	 * 
	 * @param db
	 *            reference to an IDatabase object to use to access the relevant
	 *            database.
	 * @param cn
	 *            valid database connection with which to access the group
	 *            database tables.
	 * @param iGroupId
	 *            the ID of the group for which information is required.
	 * @param sFieldName
	 *            a string containing the name of the field whose value is
	 *            required.
	 * @return an object reference (which may be a string, a numerical object
	 *         etc.) containing the value of the specified field.
	 * @exception ApplicationException
	 *                error.
	 */
	public static Object getGroupInfo(final IDatabase db, final Connection cn, final Integer iGroupId, final String sFieldName)
			throws SQLException, ApplicationException
	{
		// Validate input parameters.
		if (db == null || cn == null)
			throw new NullPointerException ("db and/or cn cannot be null.");
		// iGroupId is bound to the query, so it must be present.
		if (iGroupId == null)
			throw new NullPointerException ("iGroupId cannot be null.");

		// The value comes from row 0 of SELECT *, so sFieldName must be a tblGroups column name.
		final InMemoryResultSet resultSet = Utils.getInMemoryResultSet (db, cn, Group.SQL_GET_GROUP_DETAILS, new Object[]
		{
			iGroupId
		}, true);

		// Return a single value from the data returned.
		return (resultSet.getObject (0, sFieldName));
	}

	/**
	 * Add a permission to an existing group.
	 * 
	 * @param db
	 *            the Database object.
	 * @param cn
	 *            open and valid Connection to the database containing the group
	 *            tables.
	 * @param iGroupId
	 *            the ID of the group to add the permission to.
	 * @param iPermissionType
	 *            the ID of the permission to add.
	 * @exception ApplicationException
	 *                error.
	 */
	public static void addPermissionToGroup(final IDatabase db, final Connection cn, final int iGroupId, final int iPermissionType)
			throws SQLException, ApplicationException
	{
		// Validate input parameters.
		if (db == null || cn == null)
			throw new NullPointerException ("db and/or cn cannot be null.");

		// No duplicate check is made here, unlike copyPermissions, which skips permissions the
		// target already holds.
		Utils.executeUpdateProcedureAndReturnRowCount (db, cn, Group.SQL_INSERT_PERMISSION, new Object[]
		{
			iGroupId, iPermissionType
		}, true);
	}

	/**
	 * Give all the permissions to the Administrators Group.
	 * 
	 * @param db
	 *            the Database object.
	 * @param cn
	 *            open and valid Connection to the database containing the group
	 *            tables.
	 * @exception ApplicationException
	 *                error.
	 * @exception ClassNotFoundException
	 *                error.
	 */
	public static void giveAllPermissionsToAdministratorGroup(final IDatabase db, final Connection cn) throws SQLException,
			ApplicationException, ClassNotFoundException
	{
		// Validate input parameters.
		if (db == null || cn == null)
			throw new NullPointerException ("db and/or cn cannot be null.");

		// Load the Permission class so that its static initializer runs
		// before the list of permission IDs is read.
		Class.forName ("com.valdalor.webapp.ketura.constants.Permission");

		// Get a list of all the permissions from the Permission class.
		final Integer arrPermissionIds[] = PermissionBase.getAllPermissionIds ();

		// Create a two-dimensional array containing each of the permission IDs
		// to be associated with the Administrators Group (i.e. -1).
		final Object[][] arrRows = new Object[arrPermissionIds.length][1];

		// Each row binds only PermissionType; the GroupId of -1 is fixed in the SQL.
		for (int i = 0; i < arrPermissionIds.length; i++)
			arrRows[i][0] = arrPermissionIds[i];

		// Insert the permissions.
		Utils.executeBatchUpdateProcedureAndReturnRowCounts (db, cn, Group.SQL_INSERT_PERMISSIONS_FOR_ADMINISTRATOR_GROUP, arrRows, true);
	}
}
