package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The IDatabase interface represents the services that the {@link DatabaseManager} will use to
 * communicate with each customised database.
 */
public interface IDatabase
{
    /**
     * Values for the fLockExclusive argument of lockTable.
     */
    static final boolean LOCK_EXCLUSIVE = true;
    static final boolean LOCK_SHARED = false;

    /**
     * Index kinds for the iIndexType argument of addColumn and Column. INDEX_BOTH is INDEX_ASC |
     * INDEX_DESC (1 | 2 = 3).
     */
    static final int INDEX_NONE = 0;
    static final int INDEX_ASC = 1;
    static final int INDEX_DESC = 2;
    static final int INDEX_BOTH = 3;

    /**
     * Named values for boolean arguments, so a call site reads CANNOT_BE_NULL instead of a bare
     * false.
     */
    static final boolean CAN_BE_NULL = true;
    static final boolean CANNOT_BE_NULL = false;

    /**
     * Passed as the column size for types that take no size. A null Integer stands for "no size".
     */
    static final Integer COLUMN_SIZE_NOT_APPLICABLE = null;

    /**
     * Named values for a boolean index flag, kept beside the other argument constants.
     */
    static final boolean SHOULD_INDEX = true;
    static final boolean SHOULD_NOT_INDEX = false;

    /**
     * Values for the fIsPrimaryKey argument of Column.
     */
    static final boolean IS_PRIMARY_KEY = true;
    static final boolean IS_NOT_PRIMARY_KEY = false;

    /**
     * Passed as Column's identity start value. Null marks a column that is not an identity column.
     */
    static final Integer IS_NOT_IDENTITY = null;

    /**
     * This interface's own column type codes, used by addColumn, createTable and alterColumnType.
     * They are not java.sql.Types values, although the import code works with java.sql.Types.
     */
    static final int COLUMN_TYPE_TIMESTAMP = 0;
    static final int COLUMN_TYPE_INT = 1;
    static final int COLUMN_TYPE_BIT = 2;
    static final int COLUMN_TYPE_NATIONAL_CHARACTER_VARYING = 3;
    static final int COLUMN_TYPE_NATIONAL_TEXT = 4;
    static final int COLUMN_TYPE_BIG_INT = 5;

    /**
     * The offset that needs to be subtracted from a column number (starting from 1) in order
     * to obtain the array index.
     */
    static final int COLUMN_TO_ARRAY_INDEX_OFFSET = 1;

    /**
     * The fourth parameter to the {@link IDatabase#prepareCall(Connection,String,int,boolean)}
     * that indicates that the statement does not expect a return code from the stored procedure.
     */
    static final boolean STATEMENT_DOES_NOT_HAVE_RETURN_CODE = false;

    /**
     * The fourth parameter to the {@link IDatabase#prepareCall(Connection,String,int,boolean)}
     * that indicates that the statement expects a return code from the stored procedure.
     */
    static final boolean STATEMENT_HAS_RETURN_CODE = true;

    /**
     * Same values as CAN_BE_NULL and CANNOT_BE_NULL, under a second pair of names.
     */
    static final boolean ALLOW_NULLS = true;

    static final boolean DO_NOT_ALLOW_NULLS = false;

    /**
     * Passed as objDefaultValue to addColumn when the column has no default.
     */
    static final Object NO_DEFAULT_VALUE = null;

    /**
     * Maps table name to a map from column name to java.sql.Types code. ImportDataHandler looks
     * both names up in upper case and casts the inner maps to HashMap.
     */
    Map<String,Map<String,Integer>> getColumnDataTypes(IDatabase db, Connection cn,
        String sScchema) throws ApplicationException;

    /**
     * mapColumnDataTypes has the shape returned by getColumnDataTypes. The two resource arguments
     * name a progress message template.
     */
    void importData(IDatabase db, Connection cn, String sSchemaPath,
        boolean fIsImportFromCompressedFile, InputStream isSchemaInputStream,
        Map<String,Map<String,Integer>> mapColumnDataTypes,
        String sServiceSuspendedMessageResourceBundleName,
        String sServiceSuspendedMessageResourceKey) 
        throws ApplicationException;

    /**
     * Removes each table named in asTablesToRemove on the given connection.
     */
    void dropTables(IDatabase db, Connection cn, String[] asTablesToRemove) 
        throws ApplicationException;
    
    /**
     * Determines whether the parent database supports backup and restore.
     * @return true if backups and restorations are supported, false otherwise.
     */
    boolean areBackupAndRestoreImplemented();

    /**
     * Backs up the parent database at the given location.
     * @param   cn              The Connection object to use when backing up the database.
     * @param   sParentBackupLocation   An absolute path to a directory in which the backup will be placed.
     * @return  The absolute path to the location where the backup was placed.
     * @throws  UnsupportedOperationException   If the parent database does not support backups.
     * @throws  SQLException    If there was an error whilst backing up the database.
     */
    String backup(Connection cn,String sParentBackupLocation) throws UnsupportedOperationException,SQLException,
        ApplicationException,IOException;

    /**
     * Closes the connections to the database.
     * @throws  SQLException    If there was an error whilst closing the connections.
     */
    void close() throws SQLException;

    /**
     * Closes a single connection, whereas close() closes the database's connections.
     */
    void close(Connection cn) throws SQLException;

    /**
     * Commits the work done on this connection. ImportDataHandler commits after every executed
     * batch.
     */
    void commit(Connection cn) throws SQLException;

    /**
     * Calls the <tt>execute</tt> method of the provided <tt>Procedure</tt> object.
     * Returns the number of rows affected as reported by the database. A value of
     * 0 indicates that nothing was affected.
     * 
     * @param cn the connection.
     * @param procedure the procedure to execute.
     * 
     * @throws ApplicationException  An exception occurred.
     * @throws SQLException An exception occurred.
     */
    int execute(Connection cn,Procedure procedure) throws SQLException,ApplicationException;

    /**
     * Calls the <tt>execute</tt> method of the provided <tt>Procedure</tt> object
     * with the given parameters. Returns the number of rows affected as reported by
     * the database. A value of 0 indicates that nothing was affected.
     * 
     * @param cn the connection.
     * @param procedure the procedure to execute.
     * @param aobjParameters the parameters to provide to the procedure.
     * 
     * @throws ApplicationException  An exception occurred.
     * @throws SQLException An exception occurred.
     */
    int execute(Connection cn,Procedure procedure,Object[] aobjParameters) throws SQLException,ApplicationException;

    /**
     * Executes the given UpdateProcedure once for each row of the batch data.
     * 
     * @param cn                The database connection to use when executing the batch update procedure.
     * @param bup               The UpdateProcedure object that details the parameters and the PreparedStatement to use.
     * @param aaobjBatchData    The batch data.
     * @return The update counts of the batch.
     * @throws  SQLException    If an error occurred whilst executing the batch.
     * @throws  ApplicationException    If an error occured whilst setting the values of the prepared statement.
     */
    int[] executeBatch(Connection cn,UpdateProcedure bup,Object[][] aaobjBatchData) throws SQLException,ApplicationException;
    
    /**
     * Batch lifecycle: createBatchProcedure builds the statement, addBatchRow queues one row of
     * parameters, and executeBatch runs the queued rows.
     */
    int[] executeBatch(Connection cn,BatchUpdateProcedure batchUpdateProcedure) throws SQLException,ApplicationException;
    void addBatchRow(BatchUpdateProcedure batchUpdateProcedure,Object[] aobjPreparedStatementParameters) throws SQLException,ApplicationException;
    BatchUpdateProcedure createBatchProcedure(Connection cn,String sPreparedStatement,
                    int iQueryTimeout) throws SQLException;

    /**
     * Column names in column order. getMapColumnNames maps each upper-cased name to its 1-based
     * index, as InMemoryResultSet relies on.
     */
    String[] getColumnNames(ResultSet rsSource) throws SQLException;

    /**
     * Returns a Connection object to this database.
     * @return  A Connection to the database.
     * @throws  SQLException    If a connection could not be gotten.
     */
    Connection getConnection(Object objRequester) throws SQLException;

    Connection getConnectionWhilstNotServingConnections() throws SQLException;

    int getCountActivePooledConnections();

    HashMap<String, Integer> getMapColumnNames(ResultSet rsSource) throws SQLException;

    /**
     * Returns a Connection object to this database that is not taken from the pool. It is up to the
     * caller to close the connection (using reallyCloseConnection).
     *
     * @return  A non-pooled Connection to the database.
     * @throws  SQLException    If an error occured whilst creating the non-pooled connection.
     */
    Connection getNonpooledConnection() throws SQLException;

    /**
     * Column numbers are 1-based, as in JDBC. The rsmd overloads take metadata the caller already
     * holds.
     */
    Object getObject(ResultSet rsSource, int iColumnNumber) throws SQLException,ApplicationException;

    // @param   rsmd    The corresponding meta-data object for the ResultSet object.
    Object getObject(ResultSet rsSource,int iColumnNumber,ResultSetMetaData rsmd) throws SQLException,ApplicationException;

    Object getObject(ResultSet rsSource,String sColumnName) throws SQLException,ApplicationException;

    // @param   rsmd    The corresponding meta-data object for the ResultSet object.
    
    Object getObject(ResultSet rsSource,String sColumnName,ResultSetMetaData rsmd) throws SQLException,ApplicationException;

    /**
     * Returns the database's ObjectCache.
     */
    ObjectCache getObjectCache();

    /**
     * Returns true if the database is pooling connections (i.e. startPooling has been called but not stopPooling),
     * false otherwise.
     * @return  True if the database is pooling connections, false otherwise.
     */
    boolean isPooling();

    /**
     * Determines whether the database can currently serve connections.
     * @return true if the database can currently serve connections, false otherwise.
     */
    boolean isServingConnections();

    /**
     * iFetchSize is the number of rows the statement fetches at a time. See
     * STATEMENT_HAS_RETURN_CODE for the last argument.
     */
    CallableStatement prepareCall(Connection cn,String sStatement,int iFetchSize,boolean fStatementHasReturnCodeAsFirstParameter) throws SQLException,ApplicationException;
    
    // @param   aobjParameters  In the correct order.
    // fStatementHasReturnCodeAsFirstParameter is true if the statement being executed has a return code.
    CallableStatement prepareCall(Connection cn,String sStatement,Object[] aobjParameters,boolean fStatementHasReturnCodeAsFirstParameter) throws SQLException,ApplicationException;

    /**
     * Closes a connection for real instead of returning it to a pool. Connections from
     * getNonpooledConnection must be closed this way.
     */
    void reallyCloseConnection(Connection cn) throws SQLException;

    /**
     * Moves the cursor by a signed number of rows from its current position.
     */
    boolean relative(ResultSet rsSource,int iRowOffsetFromCurrentPosition) throws SQLException;

    /**
     * Restores from a location that backup returned.
     */
    void restore(Connection cn,String sBackupLocation,String sConnectionURL) throws SQLException,ApplicationException,IOException;

    /**
     * Allows the database to serve new requests for connections from this point in time onwards. This method
     * will only succeed if stopServingConnections() was previously successfully called. 
     * @throws  IllegalStateException   If this database was not in a state to be resumed from.
     */
    void resumeServingConnections() throws IllegalStateException;

    /**
     * Discards the uncommitted work on this connection.
     */
    void rollback(Connection cn) throws SQLException;

    /**
     * iParameterNumber is 1-based, as in JDBC.
     */
    void setStatementParameter(PreparedStatement psSource,int iParameterNumber,Object objValue) throws SQLException,ApplicationException;

    // @param   fStatementHasReturnCodeAsFirstParameter True if the statement has a return code as its first parameter.
    void setStatementParameters(CallableStatement statement,Object[] aobjParameters,boolean fStatementHasReturnCodeAsFirstParameter) throws SQLException,ApplicationException;

    /**
     * Sets the statement parameters to the values in the parameter list.
     * @param   statement   The PreparedStatement object to use.
     * @param   aobjParameters  The parameter list to fill the statement with.
     * @throws  SQLException    If there was an error whilst filling the statement.
     */
    void setStatementParameters(PreparedStatement statement,Object[] aobjParameters) throws SQLException,ApplicationException;

    /**
     * isPooling reports true after startPooling and until stopPooling.
     */
    void startPooling() throws Exception,SQLException,IllegalStateException;
    void stopPooling() throws Exception,ApplicationException,IllegalStateException;

/**
 * Stops the database from serving new requests for connections from now onwards.
 */
    void stopServingConnections() throws IllegalStateException;

    /**
     * Surrounds identifiers to avoid issues with keywords or illegal characters.
     * @param sSQL the SQL or identifier to surround.
     * @return the SQL with surrounded identifiers.
     */
    String formatIdentifiers(String sSQL);

    /**
     * iColumnType takes a COLUMN_TYPE_* code. iColumnSize takes COLUMN_SIZE_NOT_APPLICABLE when
     * the type has no size, and iIndexType takes an INDEX_* value.
     */
    void addColumn(IDatabase db,Connection cn,String sTableName,String sColumnName,int iColumnType,Integer iColumnSize,int iIndexType,boolean fCanBeNull,Object objDefaultValue) throws ApplicationException,SQLException;
    /**
     * Each Column describes one column of the new table, in order.
     */
    void createTable(IDatabase db,Connection cn,String sTableName,Column[] aoColumns) throws ApplicationException,SQLException;

    
    /**
     * Describes a column used when creating a table.
     */

    static class Column {
        /**
         * Fields are set only by the constructor shown, but being package-private, code in this
         * package can still write them directly.
         */
        String m_sColumnName;
        int m_iColumnType;
        Integer m_iColumnSize;
        int m_iIndexType;
        boolean m_fCanBeNull;
        boolean m_fIsPrimaryKey;
        Integer m_iIdentityDefaultStartValue;

        public String getColumnName() {
            return m_sColumnName;
        }
        
        public int getColumnType() {
            return m_iColumnType;
        }
        
        public Integer getColumnSize() {
            return m_iColumnSize;
        }
        
        public int getIndexType() {
            return m_iIndexType;
        }
        
        public boolean canbeNull() {
            return m_fCanBeNull;
        }
        
        public boolean isPrimaryKey() {
            return m_fIsPrimaryKey;
        }

        public Integer getIdentityDefaultStartValue() {
            return m_iIdentityDefaultStartValue;
        }

        public Column(String sColumnName,
            int iColumnType,
            Integer iColumnSize,
            int iIndexType,
            boolean fCanBeNull,
            boolean fIsPrimaryKey,
            Integer iIdentityDefaultStartValue
            ){
        
            m_sColumnName   = sColumnName;
            m_iColumnType   = iColumnType;
            m_iColumnSize   = iColumnSize;
            m_iIndexType    = iIndexType;
            m_fCanBeNull    = fCanBeNull;
            m_fIsPrimaryKey = fIsPrimaryKey;
            m_iIdentityDefaultStartValue = iIdentityDefaultStartValue;
            
        }
    }
    
    
    void dropColumn(IDatabase db,
                        Connection cn,
                        String sTableName,
                        String sColumnName
                        ) throws ApplicationException, SQLException;

    void createForeignConstraint(IDatabase db,Connection cn,String sChildTableName,String sForeignKeyName,String sColumnInChild,String sParentTableName,String sColumnInParent) throws ApplicationException,SQLException;

    void createUniqueConstraint(IDatabase db,Connection cn,String sTableName,String sKeyName,String[] asColumns) throws ApplicationException,SQLException;

    void createCheckConstraint(IDatabase db,Connection cn,String sTableName,String sKeyName,String sExpression) throws ApplicationException,SQLException;

    /**
     * iNewColumnType takes a COLUMN_TYPE_* code, with a null size for types that take none.
     */
    void alterColumnType(IDatabase db,Connection cn,String sTableName,String sColumnName,int iNewColumnType,Integer iColumnSize) throws ApplicationException,SQLException;

    void dropConstraint(IDatabase db,
                        Connection cn,
                        String sTableName,
                        String sConstraintName
                        ) throws ApplicationException, SQLException;

    /**
     * fLockExclusive takes LOCK_EXCLUSIVE or LOCK_SHARED.
     */
    void lockTable(IDatabase db,Connection cn,String sTableName,boolean fLockExclusive) throws SQLException,ApplicationException;

}
