/*
 * Creates, updates and deletes rows of tblContacts and replaces rows of tblEventNotifications,
 * recording each change through Event. The update methods first hand the values the form was
 * loaded with, plus the contact query, to Utils.checkIntegrityOfOriginalFormDataAgainstDatabase.
 * They then run the UPDATE and log one event per field through Event.logIfChanged. deleteContact
 * refuses contacts linked to a user and removes issue links before the contact row. It reads the
 * row through getContactInfo first, so the name can still be logged afterwards. getContactInfo and
 * getObjectName form the read path that the other methods reuse.
 */
package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.webapp.ketura.constants.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public final class Contact {

    /**
     * The fifteen placeholders follow this column list, with ContactTypeId eighth and Notes last.
     * createContact's argument array must keep this order, which differs from the method's
     * parameter order.
     */
    private static final String SQL_CREATE_CONTACT =
    "INSERT INTO tblContacts " + " (FirstName, " + " LastName, " + " JobTitle, " + " Company, " + " BusinessPhone, " +
        " BusinessFax, " + " Email, " + " ContactTypeId, " + " Address1, " + " Address2, " + " City, " + " State, " +
        " PostCode, " + " CountryId, " + " Notes) " + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private static final String SQL_GET_CONTACT_DETAILS =
        "SELECT * FROM tblContacts " + "WHERE ContactId = ?";

    /**
     * Placeholders run FirstName, ContactTypeId, LastName and then the remaining columns up to
     * CountryId, with ContactId last for the WHERE clause; updateContactInDatabase binds in
     * exactly this order.
     */
    private static final String SQL_UPDATE_CONTACT_DETAILS =

        "UPDATE tblContacts " + "SET FirstName = ?," + "ContactTypeId = ?, " + "LastName = ?, " + "JobTitle = ?, " +
        "Company = ?," + "BusinessPhone = ?, " + "BusinessFax = ?, " + "Email=?, " + "Address1 = ?, " +
        "Address2 = ?,  " + "City = ?, " + "State = ?," + "PostCode = ?, " + "CountryId = ? " + "WHERE ContactId = ? ";

    private static final String SQL_UPDATE_CONTACT_NOTES =
        "UPDATE tblContacts " + "SET Notes = ? " + "WHERE ContactId = ? ";

    private static final String SQL_DELETE_CONTACT =
        "DELETE FROM tblContacts WHERE ContactId = ?";

    /**
     * Each column is compared in a null-safe way. Since "col = NULL" is never true in SQL, a null
     * parameter matches only rows whose column is NULL, which is why every value is bound twice.
     * CreatedByOnly is not part of the match.
     */
    private static final String SQL_DELETE_EVENT_NOTIFICATIONS =
        "DELETE FROM tblEventNotifications " +
        "WHERE((EventTypeId IS NULL AND ? IS NULL) OR EventTypeId=?) " +
        "AND ((UserId IS NULL AND ? IS NULL) OR UserId=?) " +
        "AND((ComponentId IS NULL AND ? IS NULL) OR ComponentId=?)";

    private static final String SQL_CREATE_EVENT_NOTIFICATION =
        "INSERT INTO tblEventNotifications (EventTypeId, UserId, ComponentId, CreatedByOnly) VALUES (?,?,?,?)";

    /**
     * Any row returned here means a user account refers to the contact; deleteContact uses this to
     * refuse the deletion.
     */
    private static final String SQL_GET_USER_ID = "SELECT UserId FROM tblUsers WHERE ContactId = ?";

    private static final String SQL_DELETE_CONTACT_ISSUE_REFERENCES =
        "DELETE FROM tblIssueContacts " + "WHERE tblIssueContacts.ContactId = ?";


    private Contact() {
    }

    /**
     * Update contacts information in db if it has changed from the form
     *
     * @param db
     * @param cn
     * @param iActingUserId
     * @param iContactId
     * @param iContactType
     * @param sFirstName
     * @param sFirstNameOrig
     * @param sLastName
     * @param sLastNameOrig
     * @param sJobTitle
     * @param sJobTitleOrig
     * @param sCompany
     * @param sCompanyOrig
     * @param sBusinessPhone
     * @param sBusinessPhoneOrig
     * @param sBusinessFax
     * @param sBusinessFaxOrig
     * @param sEmail
     * @param sEmailOrig
     * @param sAddress1
     * @param sAddress1Orig
     * @param sAddress2
     * @param sAddress2Orig
     * @param sCity
     * @param sCityOrig
     * @param sState
     * @param sStateOrig
     * @param sPostCode
     * @param sPostCodeOrig
     * @param iCountryId
     * @param iCountryIdOrig
     * @throws ApplicationException
     * @throws SQLException
     */
    public static void updateContactInDatabase(IDatabase db, Connection cn,
                                               Integer iActingUserId, Integer iContactId, Integer iContactType,
                                               String sFirstName, String sFirstNameOrig, String sLastName,
                                               String sLastNameOrig, String sJobTitle, String sJobTitleOrig,
                                               String sCompany, String sCompanyOrig,
                                               String sBusinessPhone, String sBusinessPhoneOrig,
                                               String sBusinessFax, String sBusinessFaxOrig,
                                               String sEmail, String sEmailOrig, String sAddress1,
                                               String sAddress1Orig, String sAddress2, String sAddress2Orig,
                                               String sCity, String sCityOrig, String sState, String sStateOrig,
                                               String sPostCode, String sPostCodeOrig,
                                               Integer iCountryId, Integer iCountryIdOrig) throws ApplicationException,
        SQLException {

        if (db == null) {
            throw new NullPointerException("db cannot be null.");
        }

        if (cn == null) {
            throw new NullPointerException("cn cannot be null.");
        }

        if (iContactId == null) {
            throw new NullPointerException("iContactId cannot be null.");
        }

        if (iContactType == null) {
            throw new NullPointerException("iContactType cannot be null.");
        }

        // Either first name may be null but neither may be empty, so "" throws while null passes.
        // Only the first names get this emptiness check.
        if ((sFirstName != null && sFirstName.length() == 0) ||
            (sFirstNameOrig != null && sFirstNameOrig.length() == 0)) {
            throw new IllegalArgumentException("sFirstName and/or sFirstNameOrig cannot be empty strings.");
        }

        // Keys are tblContacts column names, mapped to the values the form was loaded with.
        // ContactTypeId is not among them, so a concurrent change to the type is not part of the
        // check.
        HashMap<String, Object> fieldsToCheck = new HashMap<String, Object>();
        fieldsToCheck.put("FirstName", sFirstNameOrig);
        fieldsToCheck.put("LastName", sLastNameOrig);
        fieldsToCheck.put("JobTitle", sJobTitleOrig);
        fieldsToCheck.put("Company", sCompanyOrig);
        fieldsToCheck.put("BusinessPhone", sBusinessPhoneOrig);
        fieldsToCheck.put("BusinessFax", sBusinessFaxOrig);
        fieldsToCheck.put("Email", sEmailOrig);
        fieldsToCheck.put("Address1", sAddress1Orig);
        fieldsToCheck.put("Address2", sAddress2Orig);
        fieldsToCheck.put("City", sCityOrig);
        fieldsToCheck.put("State", sStateOrig);
        fieldsToCheck.put("PostCode", sPostCodeOrig);
        fieldsToCheck.put("CountryId", iCountryIdOrig);

        // The originals and the contact query go to this helper before the UPDATE runs, so any
        // exception it raises stops the method with nothing written.
        Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_CONTACT_DETAILS, new Object[]{iContactId},
                                                              fieldsToCheck);

        // The array is bound in the placeholder order of SQL_UPDATE_CONTACT_DETAILS, with
        // iContactType second and iContactId last for the WHERE clause.
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_CONTACT_DETAILS,
                                                      new Object[]{sFirstName, iContactType, sLastName, sJobTitle,
            sCompany,
            sBusinessPhone, sBusinessFax, sEmail, sAddress1, sAddress2, sCity, sState, sPostCode, iCountryId,
            iContactId},
                                                      true);
        // Each call names the contact as first name, a space and last name; Java concatenation
        // turns a null last name into the text "null", unlike getObjectName. Only the twelve text
        // columns are passed to logIfChanged, so the contact type and country are written without
        // an event.
        Event.logIfChanged(db, cn, iActingUserId, EventType.EVENT_CONTACT_MODIFIED, iContactId,
                           sFirstName + " " + sLastName, "FirstName", sFirstName, sFirstNameOrig);
        Event.logIfChanged(db, cn, iActingUserId, EventType.EVENT_CONTACT_MODIFIED, iContactId,
                           sFirstName + " " + sLastName, "LastName", sLastName, sLastNameOrig);
        Event.logIfChanged(db, cn, iActingUserId, EventType.EVENT_CONTACT_MODIFIED, iContactId,
                           sFirstName + " " + sLastName, "JobTitle", sJobTitle, sJobTitleOrig);
        Event.logIfChanged(db, cn, iActingUserId, EventType.EVENT_CONTACT_MODIFIED, iContactId,
                           sFirstName + " " + sLastName, "Company", sCompany, sCompanyOrig);
        Event.logIfChanged(db, cn, iActingUserId, EventType.EVENT_CONTACT_MODIFIED, iContactId,
                           sFirstName + " " + sLastName, "BusinessPhone", sBusinessPhone, sBusinessPhoneOrig);
        Event.logIfChanged(db, cn, iActingUserId, EventType.EVENT_CONTACT_MODIFIED, iContactId,
                           sFirstName + " " + sLastName, "BusinessFax", sBusinessFax, sBusinessFaxOrig);
        Event.logIfChanged(db, cn, iActingUserId, EventType.EVENT_CONTACT_MODIFIED, iContactId,
                           sFirstName + " " + sLastName, "Email", sEmail, sEmailOrig);
        Event.logIfChanged(db, cn, iActingUserId, EventType.EVENT_CONTACT_MODIFIED, iContactId,
                           sFirstName + " " + sLastName, "Address1", sAddress1, sAddress1Orig);
        Event.logIfChanged(db, cn, iActingUserId, EventType.EVENT_CONTACT_MODIFIED, iContactId,
                           sFirstName + " " + sLastName, "Address2", sAddress2, sAddress2Orig);
        Event.logIfChanged(db, cn, iActingUserId, EventType.EVENT_CONTACT_MODIFIED, iContactId,
                           sFirstName + " " + sLastName, "City", sCity, sCityOrig);
        Event.logIfChanged(db, cn, iActingUserId, EventType.EVENT_CONTACT_MODIFIED, iContactId,
                           sFirstName + " " + sLastName, "State", sState, sStateOrig);
        Event.logIfChanged(db, cn, iActingUserId, EventType.EVENT_CONTACT_MODIFIED, iContactId,
                           sFirstName + " " + sLastName, "PostCode", sPostCode, sPostCodeOrig);
    }

    /**
     * Updates the notes of a contact if they have not changed in the database since the form was loaded.
     *
     * @param db
     * @param cn
     * @param iActingUserId
     * @param iContactId
     * @param sNotes
     * @param sNotesOrig
     * @throws ApplicationException
     * @throws SQLException
     */
    public static void updateContactNotesInDatabase(IDatabase db, Connection cn, Integer iActingUserId,
                                                    Integer iContactId, String sNotes, String sNotesOrig) throws
        ApplicationException, SQLException {

        // Both notes values must be non-null here, unlike most fields of updateContactInDatabase,
        // because sNotes is trimmed below and both take part in the check and the log.
        if (db == null) {
            throw new NullPointerException("db cannot be null.");
        } else if (cn == null) {
            throw new NullPointerException("cn cannot be null.");
        } else if (iContactId == null) {
            throw new NullPointerException("iContactId cannot be null.");
        } else if (sNotes == null) {
            throw new NullPointerException("sNotes cannot be null.");
        } else if (sNotesOrig == null) {
            throw new NullPointerException("sNotesOrig cannot be null.");
        }

        // Only the new notes are trimmed, so "abc  " is saved and logged as "abc". sNotesOrig is
        // checked against the database exactly as given.
        sNotes = sNotes.trim();

        // Check that the Notes field in the database have not changed since they were loaded into the current form:
        HashMap<String, Object> fieldsToCheck = new HashMap<String, Object>();
        fieldsToCheck.put("Notes", sNotesOrig);

        Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_CONTACT_DETAILS, new Object[]{iContactId},
                                                              fieldsToCheck);

        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_CONTACT_NOTES,
                                                      new Object[]{sNotes, iContactId}, true);

        // getObjectName re-reads the row after the update, so the logged name reflects the names
        // currently stored.
        Event.logIfChanged(db, cn, iActingUserId, EventType.EVENT_CONTACT_MODIFIED, iContactId,
                           getObjectName(db, cn, iContactId), "Notes", sNotes, sNotesOrig);
    }

    /**
     * Returns the contact's first name, followed by the last name if there is one.
     *
     * @param db
     * @param cn
     * @param iContactId
     * @return String
     * @throws SQLException
     * @throws ApplicationException
     */
    public static String getObjectName(IDatabase db, Connection cn, Integer iContactId) throws SQLException,
        ApplicationException {

        // getContactInfo rejects a null db, cn or iContactId, so this method raises the same
        // NullPointerExceptions.
        InMemoryResultSet imrsContact = getContactInfo(db, cn, iContactId);
        String sFirstName = (String) imrsContact.getObject(0, "FirstName");
        String sLastName = (String) imrsContact.getObject(0, "LastName");
        assert (sFirstName != null);
        // A null or whitespace-only last name leaves just the first name. First "X" with last "  "
        // gives "X", while "X" and "Y" give "X Y". The assert is checked only when assertions are
        // enabled.
        if ((sLastName == null) || (sLastName.trim().length() == 0))
            return sFirstName;

        return sFirstName + " " + sLastName;
    }


    /**
     * Replaces any matching event notification with a new one.
     *
     * @param db Database instance
     * @param cn The connection to the database.
     * @param iActingUserId acting user
     * @param iEventTypeId The event type; may be null.
     * @param iUserId The user to notify; must not be null.
     * @param iComponentId The component; may be null.
     * @param iCreatedByOnly 1: only the events the user to notify causes; 0 or null: anyone's.
     * @return The identity of the new entry.
     */
    public static int addEventNotification(IDatabase db, Connection cn, Integer iActingUserId, Integer iEventTypeId,
                                                 Integer iUserId, Integer iComponentId, Integer iCreatedByOnly) throws ApplicationException,
        SQLException {

        if ((db == null) || (cn == null)) {
            throw new NullPointerException("db and/or cn cannot be null.");
        }

        // Only the user is required. A null event type or component is still valid and matches
        // NULL columns in the delete below.
        if (iUserId == null) {
            throw new NullPointerException("iUserId cannot be null.");
        }

        // The delete runs first, so repeated calls with the same event type, user and component
        // leave one entry instead of accumulating them. An older entry with the same three values
        // but a different CreatedByOnly is replaced as well.
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_EVENT_NOTIFICATIONS,
                                                      new Object[]{iEventTypeId, iEventTypeId, iUserId, iUserId,
                                                      iComponentId, iComponentId},
                                                      false);

        // CreatedByOnly is stored as passed, including null, and the identity of the inserted row
        // becomes the return value.
        int iReturn = Utils.executeUpdateProcedureAndReturnIdentity(db, cn,
                SQL_CREATE_EVENT_NOTIFICATION,
                new Object[]{iEventTypeId, iUserId, iComponentId, iCreatedByOnly});

        // The event is logged against the notified user's id and name, not against the component
        // or the event type.
        Event.log(db, cn, iActingUserId, EventType.EVENT_NOTIFICATION_ADDED, iUserId,
                  User.getUserName(db, cn, iUserId), null, null, null);

        return iReturn;
    }

    /**
     * Creates contact in db.
     *
     * @param db
     * @param cn
     * @param iActingUserId
     * @param iContactType
     * @param sFirstName
     * @param sLastName
     * @param sEmail
     * @param sJobTitle
     * @param sCompany
     * @param sAddress1
     * @param sAddress2
     * @param sCity
     * @param sState
     * @param sPostCode
     * @param iCountryId
     * @param sBusinessPhone
     * @param sBusinessFax
     * @param sNotes
     * @throws ApplicationException
     * @throws SQLException
     * @return The identity of the new contact.
     */
    public static Integer createContact(IDatabase db, Connection cn, Integer iActingUserId,
                                              Integer iContactType, String sFirstName, String sLastName,
                                              String sEmail, String sJobTitle, String sCompany, String sAddress1,
                                              String sAddress2, String sCity, String sState, String sPostCode,
                                              Integer iCountryId, String sBusinessPhone, String sBusinessFax,
                                              String sNotes) throws ApplicationException, SQLException {

        if ((db == null) || (cn == null)) {
            throw new NullPointerException("db and/or cn cannot be null.");
        }

        if (sFirstName == null) {
            throw new NullPointerException("sFirstName cannot be null.");
        }

        if (sLastName == null) {
            throw new NullPointerException("sLastName cannot be null.");
        }

        if (iContactType == null) {
            throw new NullPointerException("iContactTypeId cannot be null.");
        }

        if (sNotes == null) {
            throw new NullPointerException("sNotes cannot be null.");
        }

        // Only the first name must be non-empty; an empty last name is accepted and gives an event
        // name that ends with a space.
        if (sFirstName.length() == 0) {
            throw new IllegalArgumentException("sFirstName cannot be an empty string.");
        }

        // The array follows SQL_CREATE_CONTACT's column order rather than this method's
        // parameters, so sJobTitle is third and iContactType eighth.
        Integer iContactId = Utils.executeUpdateProcedureAndReturnIdentity(db, cn, SQL_CREATE_CONTACT,
                new Object[]{sFirstName, sLastName, sJobTitle, sCompany, sBusinessPhone, sBusinessFax, sEmail, iContactType, sAddress1, sAddress2, sCity, sState, sPostCode, iCountryId, sNotes});

        Event.log(db, cn, iActingUserId, EventType.EVENT_CONTACT_CREATED, iContactId, sFirstName + " " + sLastName,
                  null, null, null);

        return iContactId;
    }

    /**
     * Delete Contact
     *
     * @param db
     * @param cn
     * @param iActingUserId
     * @param iContactId
     * @throws ApplicationException - if contact is a user
     * @throws SQLException
     */
    public static void deleteContact(IDatabase db, Connection cn, Integer iActingUserId, Integer iContactId) throws
        ApplicationException, SQLException {

        if ((db == null) || (cn == null)) {
            throw new NullPointerException("db and/or cn cannot be null.");
        }

        if (iContactId == null) {
            throw new NullPointerException("iContactId should not be null.");
        }

        // A contact that any user row points to cannot be deleted; error -11032 is raised before
        // anything is removed.
        if (Utils.recordExists(db, cn, SQL_GET_USER_ID, new Object[]{iContactId})) {
            throw new ApplicationException(-11032);
        }

        // The row is fetched before deletion because its names are needed for the event after the
        // contact is gone.
        InMemoryResultSet imrs = getContactInfo(db, cn, iContactId);

        // Remove references to the contact from issues:
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_CONTACT_ISSUE_REFERENCES,
                                                      new Object[]{iContactId}, false);
        // The issue links are deleted before the contact row so that none is left referring to the
        // deleted ContactId.
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_CONTACT, new Object[]{iContactId},
                                                      true);

        // The names are joined with a space; a null last name appears as the text "null".
        Event.log(db, cn, iActingUserId, EventType.EVENT_CONTACT_DELETED, iContactId,
                  (String) imrs.getObject(0, "FirstName") + " " + (String) imrs.getObject(0, "LastName"),
                  null, null, null);
    }

    /**
     * Fetch details on single contact record
     *
     * @param db
     * @param cn
     * @param iContactId
     * @return InMemoryResultSet
     * @throws SQLException
     * @throws ApplicationException
     */
    public static InMemoryResultSet getContactInfo(IDatabase db, Connection cn, Integer iContactId) throws
        SQLException, ApplicationException {

        if ((db == null) || (cn == null)) {
            throw new NullPointerException("db and/or cn cannot be null.");
        }

        if (iContactId == null) {
            throw new NullPointerException("iContactId should not be null.");
        }

        // SELECT * returns every contact column. The integrity checks, getObjectName and
        // deleteContact all read from it by column name.
        return Utils.getInMemoryResultSet(db, cn, SQL_GET_CONTACT_DETAILS, new Object[]{iContactId}, true);
    }
}
