package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.webapp.ketura.constants.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Contains methods for dealing with contact types.
 *
 */
public class ContactType {

    /**
     * Both editable columns are set in one statement. The parameters bind in the order name,
     * description, id, and updateContactTypeInDatabase passes them in that order.
     */
    private static final String SQL_UPDATE_CONTACT_TYPE
            = "UPDATE tblContactTypes SET ContactTypeName = ?, Description = ? WHERE ContactTypeId = ?";

    /**
     * Excluding the row's own id lets a contact type keep its name or change only its case.
     * Renaming type 5 from "Phone" to "PHONE" matches only row 5, so it is not a collision, but
     * another row named "phone" is. Both sides go through UPPER, so case is ignored.
     */
    private static final String SQL_CHECK_CONTACT_TYPE_NAME_IS_UNIQUE_FOR_UPDATE
            = "SELECT ContactTypeName FROM tblContactTypes WHERE UPPER(ContactTypeName) = UPPER(?) AND ContactTypeId <> ?";

    /**
     * Checks whether a contact type with the specified name (case-insensitive) already exists.
     *
     */
    private static final String SQL_CHECK_CONTACT_TYPE_NAME_IS_UNIQUE_FOR_INSERT
            = "SELECT ContactTypeName FROM tblContactTypes WHERE UPPER(ContactTypeName) = UPPER(?)";

    /**
     * Gets all the information about a contact type, given the contact type id.
     *
     */
    private static final String SQL_GET_CONTACT_TYPE_DETAILS
            = "SELECT * FROM tblContactTypes WHERE ContactTypeId = ?";

    /**
     * The query string which does the actual deleting of a record specified by contact type id.
     *
     */
    private static final String SQL_DELETE_A_CONTACT_TYPE
            = "DELETE FROM tblContactTypes WHERE ContactTypeId = ?";

    /**
     * Check to see if a contact type is associated with any contacts.
     *
     */
    private static final String SQL_CHECK_CONTACT_TYPE_ASSOCIATED_WITH_ANY_CONTACTS
            = "SELECT ContactTypeId FROM tblContacts WHERE ContactTypeId = ?";

    /**
     * SQL query to insert a new contact type into the table. Used by
     * the {@link #createContactType} method.
     *
     */
    private static final String SQL_INSERT_CONTACT_TYPE
            = "INSERT INTO tblContactTypes (ContactTypeName,Description) VALUES (?,?)";

    /**
     * Private constructor to prevent instantiation (this class should be accessed statically).
     *
     */
    private ContactType() {}

    /**
     * Creates a new contact type in the database using the values supplied in the respective parameters.
     *
     * @param db The {@link IDatabase database} wrapper object to communicate with the database.
     * @param cn The open {@link Connection database connection} to query against.
     * @param iUserId The user id of the currently logged in user.
     * @param sContactTypeName The name of the contact type to create.
     * @param sContactTypeDescription The description for the newly created contact type.
     * @return The new contact type id.
     * @throws ApplicationException Business logic error, which should be displayed to the user.
     * @throws SQLException Database error.
     */
    public static int createContactType(final IDatabase db,
                                        final Connection cn,
                                        final Integer iUserId,
                                        final String sContactTypeName,
                                        final String sContactTypeDescription) throws ApplicationException, SQLException {

        if (db == null) throw new NullPointerException("db cannot be null.");

        if (cn == null) throw new NullPointerException("cn cannot be null.");

        //
        // check the contact type name for validity
        //
        ContactType.checkContactTypeName(sContactTypeName);

        //
        // with strict data checking enabled, reject a name that already exists
        // in the database
        //
        if (Configuration.isStrictDataCheckingEnabled()) {

            // This uniqueness lookup runs only when strict data checking is on. With it off, this
            // method inserts without looking for an existing name. Matching ignores case, so
            // "Email" collides with an existing "EMAIL".
            if (Utils.recordExists(db, cn, SQL_CHECK_CONTACT_TYPE_NAME_IS_UNIQUE_FOR_INSERT, new Object[]{sContactTypeName})) {

                // This is the same error code the update path raises for a duplicate name.
                throw new ApplicationException(-11002);
            }
        }

        //
        // create the contact type in the database, and get back the newly-created value
        // of its identity column
        //
        final int iContactTypeId = Utils.executeUpdateProcedureAndReturnIdentity(db, cn, SQL_INSERT_CONTACT_TYPE, new Object[]{sContactTypeName, sContactTypeDescription});

        // The event is logged only after the insert has returned an id, so a failed insert writes
        // no creation event.
        Event.log(db, cn, iUserId, EventType.EVENT_CONTACT_TYPE_CREATED, iContactTypeId, sContactTypeName, null, null, null);

        //
        // return the newly created contact type id
        //
        return iContactTypeId;
    }

    /**
     * Attempts to update an existing contact type in the database.
     *
     * @param db The {@link IDatabase database} wrapper object to communicate with the database.
     * @param cn The open {@link Connection database connection} to query against.
     * @param iUserId The user id of the currently logged in user.
     * @param iContactTypeId The id of the contact type to update.
     * @param sContactTypeName The new name of the contact type.
     * @param sContactTypeNameOriginal The original/previous name of this contact type (used for optimistic
     * concurrency control).
     * @param sContactTypeDescription The new description of the contact type.
     * @param sContactTypeDescriptionOriginal The original/previous description of this contact type (used for optimistic
     * concurrency control).
     * @throws ApplicationException Business rule error which should be displayed to the user.
     * @throws SQLException Database error.
     */
    public static void updateContactType(final IDatabase db,
                                         final Connection cn,
                                         final Integer iUserId,
                                         final Integer iContactTypeId,
                                         final String sContactTypeName,
                                         final String sContactTypeNameOriginal,
                                         final String sContactTypeDescription,
                                         final String sContactTypeDescriptionOriginal) throws ApplicationException, SQLException {

        if (db == null) throw new NullPointerException("db cannot be null.");

        if (cn == null) throw new NullPointerException("cn cannot be null.");

        //
        // check the contact type name for validity
        //
        ContactType.checkContactTypeName(sContactTypeName);

        //
        // Check the integrity of the original data against the stored data (optimistic concurrency control)
        //
        final HashMap<String, String> mapOriginals = new HashMap<String, String>();
        // Each key is the column name in the row read by SQL_GET_CONTACT_TYPE_DETAILS. Each
        // original value is compared with the stored column of the same name, so renaming a column
        // means changing its key here.
        mapOriginals.put("ContactTypeName", sContactTypeNameOriginal);
        mapOriginals.put("Description", sContactTypeDescriptionOriginal);

        // This runs before the uniqueness check and before any write. A row that changed after the
        // form was read is therefore caught before anything is written.
        Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_CONTACT_TYPE_DETAILS, new Object[]{iContactTypeId}, mapOriginals);

        //
        // perform the actual update in the database
        //
        ContactType.updateContactTypeInDatabase(db, cn, iUserId, iContactTypeId, sContactTypeName, sContactTypeNameOriginal, sContactTypeDescription, sContactTypeDescriptionOriginal);
    }

    /**
     * Check that the contact type name parameter is valid.
     *
     * <p>The name of a contact type cannot be empty or more than 64 characters.</p>
     *
     * @param sContactTypeName The name to check.
     */
    private static void checkContactTypeName(final String sContactTypeName) {

        // Invalid names raise unchecked exceptions rather than ApplicationException, so they do
        // not surface as business-rule errors.
        if (sContactTypeName == null) throw new NullPointerException();

        // Only the exact empty string is rejected. No trimming is done, so a name made only of
        // spaces passes.
        if (sContactTypeName.equals("")) throw new IllegalArgumentException("sName cannot be an empty string");

        // Length counts Java chars: a 64-character name passes and a 65-character name is
        // rejected.
        if (sContactTypeName.length() > 64) throw new IllegalArgumentException("sName cannot be greater than FieldDisplaySizes.SIZE_NAME_STRING");
    }

    /**
     * Updates an existing contact type in the database.
     *
     * @param db The {@link IDatabase database} wrapper object to communicate with the database.
     * @param cn The open {@link Connection database connection} to query against.
     * @param iUserId The user id of the currently logged in user.
     * @param iContactTypeId The id of the contact type to update.
     * @param sContactTypeName The new contact type name to set on the database.
     * @param sContactTypeNameOriginal The original name of the contact type for logging purposes.
     * @param sContactTypeDescription The new contact type description to set.
     * @param sContactTypeDescriptionOriginal The original description of the contact type for logging purposes.
     * @throws ApplicationException Business logic error, which should be displayed to the user.
     * @throws SQLException Database error.
     */
    private static void updateContactTypeInDatabase(final IDatabase db,
                                                    final Connection cn,
                                                    final Integer iUserId,
                                                    final Integer iContactTypeId,
                                                    final String sContactTypeName,
                                                    final String sContactTypeNameOriginal,
                                                    final String sContactTypeDescription,
                                                    final String sContactTypeDescriptionOriginal) throws ApplicationException, SQLException {

        if (db == null) throw new NullPointerException("db cannot be null.");

        if (cn == null) throw new NullPointerException("cn cannot be null.");

        // The id is bound into both the uniqueness query and the UPDATE, so it is checked before
        // either runs.
        if (iContactTypeId == null) throw new NullPointerException("iContactTypeId must not be null");

        //
        // check the contact type name for validity
        //
        ContactType.checkContactTypeName(sContactTypeName);

        //
        // reject the update if another contact type already has this name
        //
        if (Utils.recordExists(db, cn, SQL_CHECK_CONTACT_TYPE_NAME_IS_UNIQUE_FOR_UPDATE, new Object[]{sContactTypeName, iContactTypeId})) {

            // Unlike creation, this check does not depend on strict data checking, so renaming to
            // another row's name is always rejected.
            throw new ApplicationException(-11002);
        }

        // This runs only after every check above has passed.
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_CONTACT_TYPE, new Object[]{sContactTypeName, sContactTypeDescription, iContactTypeId}, true);

        // log changes
        Event.logIfChanged(db, cn, iUserId, EventType.EVENT_CONTACT_TYPE_MODIFIED, iContactTypeId, sContactTypeName, "Name", sContactTypeName, sContactTypeNameOriginal);
        // Each field gets its own event, and both events use the new name as the record label. The
        // original values come from the caller, not from the database.
        Event.logIfChanged(db, cn, iUserId, EventType.EVENT_CONTACT_TYPE_MODIFIED, iContactTypeId, sContactTypeName, "Description", sContactTypeDescription, sContactTypeDescriptionOriginal);
    }

    /**
     * Deletes a contact type from the database.
     *
     * <p>Checks to ensure that there are no contacts which use this contact type.</p>
     *
     * @param db The {@link IDatabase database} wrapper object to communicate with the database.
     * @param cn The open {@link Connection database connection} to query against.
     * @param iUserId The user id of the currently logged in user.
     * @param iContactTypeId The id of the contact type to delete.
     * @throws ApplicationException Any business rule error that should be displayed to the user.
     * @throws SQLException Database error.
     */
    public static void deleteContactType(final IDatabase db,
                                         final Connection cn,
                                         final Integer iUserId,
                                         final Integer iContactTypeId) throws ApplicationException, SQLException {

        if (db == null) throw new NullPointerException("db cannot be null.");

        if (cn == null) throw new NullPointerException("cn cannot be null.");

        if (iContactTypeId == null) throw new NullPointerException("iContactTypeId must not be null");

        // Negative ids are rejected as a business error before any query runs. Zero and positive
        // ids go on to the checks below.
        if (iContactTypeId < 0) throw new ApplicationException(-11003);

        //
        // check there are no contacts associated with this contact type
        //
        if (Utils.recordExists(db, cn, SQL_CHECK_CONTACT_TYPE_ASSOCIATED_WITH_ANY_CONTACTS, new Object[]{iContactTypeId})) {

            // A contact type referenced by any row in tblContacts cannot be deleted; a single
            // matching contact is enough.
            throw new ApplicationException(-11004);
        }

        //
        // retrieve the name of the contact type for log purposes
        //
        final String sContactTypeName = (String) ContactType.getContactTypeField(db, cn, iContactTypeId, "ContactTypeName");

        //
        // delete the actual contact type record from the database using the contact type id
        //
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_A_CONTACT_TYPE, new Object[]{iContactTypeId}, true);

        // The name was read before the delete because the row no longer exists at this point.
        Event.log(db, cn, iUserId, EventType.EVENT_CONTACT_TYPE_DELETED, iContactTypeId, sContactTypeName, null, null, null);
    }

    /**
     * Retrieves a single field of a particular contact type.
     *
     * @param db The {@link IDatabase database} wrapper object to communicate with the database.
     * @param cn The open {@link Connection database connection} to query against.
     * @param iContactTypeId The id of the contact type to get information about.
     * @param sTableCellName The name of the field to return from the query defined by
     * {@link #SQL_GET_CONTACT_TYPE_DETAILS}.
     * @return Returns the contact type field specified by the field name.
     * @throws SQLException Database error.
     * @throws ApplicationException Business rule error.
     */
    public static Object getContactTypeField(final IDatabase db,
                                             final Connection cn,
                                             final Integer iContactTypeId,
                                             final String sTableCellName) throws SQLException, ApplicationException {

        // The raw column value is returned as Object. Callers cast it, as deleteContactType does
        // when it reads the name as a String.
        if (db == null || cn == null) throw new NullPointerException("db and/or cn cannot be null.");

        if (iContactTypeId == null) throw new NullPointerException("iContactTypeId cannot be null.");

        InMemoryResultSet rscContactTypeInfo = Utils.getInMemoryResultSet(db, cn, SQL_GET_CONTACT_TYPE_DETAILS, new Object[]{iContactTypeId}, true);

        // Row 0 is the single row an id lookup returns. sTableCellName must be a column name of
        // tblContactTypes as produced by SELECT *.
        return rscContactTypeInfo.getObject(0, sTableCellName);
    }

    /**
     * Loads every available field of a contact type from the database into an in memory result set.
     *
     * @param db The {@link IDatabase database} wrapper object to communicate with the database.
     * @param cn The open {@link Connection database connection} to query against.
     * @param iContactTypeId The id of the contact type whose information will be retrieved.
     * @return Result set containing the information about the specified contact type.
     * @throws SQLException Any database error.
     * @throws ApplicationException Any business rule error.
     */
    public static InMemoryResultSet getContactTypeInfo(final IDatabase db,
                                                       final Connection cn,
                                                       final Integer iContactTypeId) throws SQLException, ApplicationException {
        if (db == null || cn == null) throw new NullPointerException("db and/or cn cannot be null.");

        if (iContactTypeId == null) throw new NullPointerException("iContactTypeId must not be null.");

        // The whole row set is returned; unlike getContactTypeField, no column is picked out.
        return Utils.getInMemoryResultSet(db, cn, SQL_GET_CONTACT_TYPE_DETAILS, new Object[]{iContactTypeId}, true);
    }
}
