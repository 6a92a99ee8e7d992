package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.webapp.ketura.constants.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Contains methods for dealing with countries.
 *
 */
public class Country {

    /**
     * Only the name is editable. The parameters bind as name, then id.
     */
    private static final String SQL_UPDATE_COUNTRY_NAME
            = "UPDATE tblCountries SET Name = ? WHERE CountryId=?";

    /**
     * Excluding the row's own id lets a country keep its name or change only its case. Renaming
     * country 7 from "France" to "FRANCE" matches only row 7. Both sides are upper-cased, so case
     * is ignored.
     */
    private static final String SQL_CHECK_COUNTRY_NAME_IS_UNIQUE_FOR_UPDATE
            = "SELECT Name FROM tblCountries WHERE UPPER(Name) = UPPER(?) AND CountryId <> ?";

    /**
     * Checks whether a country with the specified name (case-insensitive) already exists.
     *
     */
    private static final String SQL_CHECK_COUNTRY_NAME_IS_UNIQUE_FOR_INSERT
            = "SELECT Name FROM tblCountries WHERE UPPER(Name) = UPPER(?)";

    /**
     * Gets all the information about a country, given the country id.
     *
     */
    private static final String SQL_GET_COUNTRY_DETAILS
            = "SELECT * FROM tblCountries WHERE CountryId = ?";

    /**
     * The query string which does the actual deleting of a record specified by country id.
     *
     */
    private static final String SQL_DELETE_A_COUNTRY
            = "DELETE FROM tblCountries WHERE CountryId = ?";

    /**
     * Check to see if a country is associated with any contacts.
     *
     */
    private static final String SQL_CHECK_COUNTRY_ASSOCIATED_WITH_ANY_CONTACTS
            = "SELECT * FROM tblContacts WHERE CountryId = ?";

    /**
     * SQL query to insert a new country into the table. Used by
     * the {@link #createCountry} method.
     *
     */
    private static final String SQL_INSERT_COUNTRY
            = "INSERT INTO tblCountries (Name) VALUES (?)";

    /**
     * Private constructor to prevent instantiation (this class should be accessed statically).
     *
     */
    private Country() {}

    /**
     * Creates a country after validating its name, then logs the creation. Unlike
     * createContactType, the new id is not returned; it is used only for the log event. A
     * duplicate name raises ApplicationException only when strict data checking is enabled.
     */
    public static void createCountry(final IDatabase db,
                                     final Connection cn,
                                     final Integer iUserId,
                                     final String sName) throws ApplicationException, SQLException {

        if (db == null) throw new NullPointerException("db cannot be null.");

        if (cn == null) throw new NullPointerException("cn cannot be null.");

        //
        // check the country name for validity
        //
        Country.checkCountryName(sName);

        //
        // with strict data checking enabled, reject a name that already exists
        // in the database
        //
        if (Configuration.isStrictDataCheckingEnabled()) {

            // This lookup runs only under strict data checking. With it off, the name is inserted
            // without a uniqueness check.
            if (Utils.recordExists(db, cn, SQL_CHECK_COUNTRY_NAME_IS_UNIQUE_FOR_INSERT, new Object[]{sName})) {

                throw new ApplicationException(-11002);
            }
        }

        //
        // create the country in the database, and get back the newly-created value
        // of its identity column
        //
        final int iCountryId = Utils.executeUpdateProcedureAndReturnIdentity(db, cn, SQL_INSERT_COUNTRY, new Object[]{sName});

        // The event is logged after the insert returns, so a failed insert writes no event.
        Event.log(db, cn, iUserId, EventType.EVENT_COUNTRY_CREATED, iCountryId, sName, null, null, null);
    }

    /**
     * Updates a country's name. sOriginalName is first compared with the stored name, then the new
     * name is checked for uniqueness. The original name is also what the change log compares
     * against.
     */
    public static void updateCountry(final IDatabase db,
                                     final Connection cn,
                                     final Integer iUserId,
                                     final Integer iCountryId,
                                     final String sName,
                                     final String sOriginalName) throws ApplicationException, SQLException {

        if (db == null) throw new NullPointerException("db cannot be null.");

        if (cn == null) throw new NullPointerException("cn cannot be null.");

        Country.checkCountryName(sName);

        //
        // Check the integrity of the original data against the stored data (optimistic concurrency control)
        //
        final HashMap<String, String> mapOriginalValues = new HashMap<String, String>();
        // "Name" is the column in the row read by SQL_GET_COUNTRY_DETAILS. The stored value
        // compared with sOriginalName is read from that column.
        mapOriginalValues.put("Name", sOriginalName);

        // This runs before any write, so a name changed after the form was read stops the update.
        Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_COUNTRY_DETAILS, new Object[]{iCountryId}, mapOriginalValues);

        Country.updateCountryInDatabase(db, cn, iUserId, iCountryId, sName, sOriginalName);
    }

    /**
     * The rules match contact type names: not null, not the exact empty string, and at most 64
     * chars (64 passes, 65 fails). Failures raise unchecked exceptions, not ApplicationException.
     */
    private static void checkCountryName(final String sName) {

        if (sName == null) throw new NullPointerException();

        if (sName.equals("")) throw new IllegalArgumentException("sName cannot be an empty string");

        if (sName.length() > 64) throw new IllegalArgumentException("sName cannot be greater than FieldDisplaySizes.SIZE_NAME_STRING");
    }

    /**
     * Updates an existing country in the database.
     *
     * @param db The {@link IDatabase database} wrapper object to communicate with the database.
     * @param cn The open {@link Connection database connection} to query against.
     * @param iUserId The user id of the currently logged in user.
     * @param iCountryId The id of the country to update.
     * @param sName The new country name to set on the database.
     * @param sOriginalName The original name of the country for logging purposes.
     * @throws ApplicationException Business logic error, which should be displayed to the user.
     * @throws SQLException Database error.
     */
    private static void updateCountryInDatabase(final IDatabase db,
                                                final Connection cn,
                                                final Integer iUserId,
                                                final Integer iCountryId,
                                                final String sName,
                                                final String sOriginalName) throws ApplicationException, SQLException {

        if (db == null) throw new NullPointerException("db cannot be null.");

        if (cn == null) throw new NullPointerException("cn cannot be null.");

        if (iCountryId == null) throw new NullPointerException("iCountryId must not be null");

        //
        // check the country name for validity
        //
        Country.checkCountryName(sName);

        //
        // reject the update if another country already has this name
        //
        if (Utils.recordExists(db, cn, SQL_CHECK_COUNTRY_NAME_IS_UNIQUE_FOR_UPDATE, new Object[]{sName, iCountryId})) {

            // This check always applies on update, whether or not strict data checking is enabled.
            throw new ApplicationException(-11002);
        }

        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_COUNTRY_NAME, new Object[]{sName, iCountryId}, true);

        // log changes
        Event.logIfChanged(db, cn, iUserId, EventType.EVENT_COUNTRY_MODIFIED, iCountryId, sName, "Name", sName, sOriginalName);
    }

    /**
     * Deletes a country from the database.
     *
     * <p>Checks to ensure that there are no contacts which use this country.</p>
     *
     * @param db The {@link IDatabase database} wrapper object to communicate with the database.
     * @param cn The open {@link Connection database connection} to query against.
     * @param iUserId The user id of the currently logged in user.
     * @param iCountryId The id of the country to delete.
     * @throws ApplicationException Any business rule error that should be displayed to the user.
     * @throws SQLException Database error.
     */
    public static void deleteCountry(final IDatabase db,
                                     final Connection cn,
                                     final Integer iUserId,
                                     final Integer iCountryId) throws ApplicationException, SQLException {

        if (db == null) throw new NullPointerException("db cannot be null.");

        if (cn == null) throw new NullPointerException("cn cannot be null.");

        if (iCountryId == null) throw new NullPointerException("iCountryId must not be null");

        //
        // check there are no contacts associated with this country
        //
        if (Utils.recordExists(db, cn, SQL_CHECK_COUNTRY_ASSOCIATED_WITH_ANY_CONTACTS, new Object[]{iCountryId})) {

            // Any single contact with this CountryId blocks the delete.
            throw new ApplicationException(-11010);
        }

        //
        // retrieve the name of the country for log purposes
        //
        final String sName = (String) Country.getCountryInfo(db, cn, iCountryId, "Name");

        //
        // delete the actual country record from the database using the country id
        //
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_A_COUNTRY, new Object[]{iCountryId}, true);

        // The name was read before the delete because the row no longer exists at this point.
        Event.log(db, cn, iUserId, EventType.EVENT_COUNTRY_DELETED, iCountryId, sName, null, null, null);
    }

    /**
     * Retrieves a single field of a particular country.
     *
     * @param db The {@link IDatabase database} wrapper object to communicate with the database.
     * @param cn The open {@link Connection database connection} to query against.
     * @param iCountryId The id of the country to get information about.
     * @param sTableCellName The name of the field to return from the query defined by
     * {@link #SQL_GET_COUNTRY_DETAILS}.
     * @return Returns the country field specified by the field name.
     * @throws SQLException Database error.
     * @throws ApplicationException Business rule error.
     */
    public static Object getCountryInfo(final IDatabase db,
                                        final Connection cn,
                                        final Integer iCountryId,
                                        final String sTableCellName) throws SQLException, ApplicationException {

        if (db == null || cn == null) throw new NullPointerException("db and/or cn cannot be null.");

        if (iCountryId == null) throw new NullPointerException("iCountryId cannot be null.");

        InMemoryResultSet rscCountry = Utils.getInMemoryResultSet(db, cn, SQL_GET_COUNTRY_DETAILS, new Object[]{iCountryId}, true);

        // Row 0 is the single row an id lookup returns. sTableCellName must be a column name of
        // tblCountries as produced by SELECT *.
        return rscCountry.getObject(0, sTableCellName);
    }
}
