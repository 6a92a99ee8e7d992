package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.PoolableConnection;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Base for the database implementations. It keeps the connection settings, an optional
 * commons-dbcp pool and the object cache whose queued invalidations follow each connection's
 * commit and rollback. Connections are served only while not suspended. The flag starts suspended
 * and is cleared only when the constructor finishes. Subclasses supply the real execute,
 * executeBatch, backup and schema operations; the versions here check isolation, build SQL or
 * throw UnsupportedOperationException.
 */
public abstract class DefaultDatabaseImpl implements IDatabase
{
    // Fragment of the SQL statement used to drop a table.  The fragment that
    // is missing is the name of the table to be dropped
    private static final String SQL_DROP_TABLE_FRAGMENT = "DROP TABLE ";

    // Variable indicating whether the database is actively serving database
    // connections.  If it is not, calling the getConnection will always
    // return a null
    private boolean m_fSuspended = true;

    // Variable that indicates the currently open data source if there is one.
    protected BasicDataSource m_dataSource = null;

    // The cache of records that are read from or written to the database.  This
    // is used when events such as the rollback of a transaction requires that
    // a given number of records have their cached versions invalidated.
    protected ObjectCache m_objectCache = new ObjectCache();

    // The URI of the database that is being connected to
    protected String m_sConnectURI = null;

    // The password for the database
    protected String m_sPassword = null;

    // The user name for the database
    protected String m_sUser = null;

    // The maximum number of parameterized statements in simultaneous use
    protected static final int MAX_POOLED_STATEMENTS = 100;

    // Determines whether new statements turn auto commit mode on or not.
    protected static final boolean PCF_NO_AUTO_COMMIT = false;

    // Determines whether new statements turn read only mode on or not.
    protected static final boolean PCF_READ_WRITE = false;

    // The SQL statement used to test a connection to the database to check
    // its status.
    protected static final String SQL_CONNECTION_TEST_STATEMENT = "SELECT COUNT(*) FROM tblValidate";

    /**
     * This is only the initial capacity of the outer map in getColumnDataTypes. A database with
     * more tables makes the map grow; nothing is lost.
     */
    private static final int LIKELY_NUMBER_OF_DATABASE_TABLES = 30;
    /**
     * This is the initial capacity of each per-table column map. Wider tables simply grow the map.
     */
    public static final int LIKELY_NUMBER_OF_TABLE_COLUMNS = 10;

    // This is a dummy object that is used whilst calling
    // SetStatementParameter to indicate that the sql param is to be NULL
    public static final Object NULL_CLOB = new Object();

    /**
    * Hidden constructor.
    *
    * @param   aSConnectURI   The URI of the database that is being connected
    *                         to.
    * @param   aSUser         The username to use when connecting to the
    *                         database.
    * @param   aSPassword     The password to use when connecting to the
    *                         database.
    * @param   afPooling      If true, the underlying database class will use
    *                         a pooling sub-system, so each connection will be
    *                         pooled and reused.  If false, each connection is
    *                         obtained directly from the driver manager.
    * @throws  Exception      If any error is encountered during the process of
    *                         initialising the database.
    */
    protected DefaultDatabaseImpl(String aSConnectURI, String aSUser, String aSPassword, Boolean afPooling) throws Exception
    {
        // Define the database value url
        m_sConnectURI = aSConnectURI;
        // The credentials are kept so that startPooling, and every later non-pooled connection,
        // can reconnect without the caller supplying them again.
        m_sUser = aSUser;
        m_sPassword = aSPassword;

        // afPooling is a Boolean and is unboxed here, so passing null throws NullPointerException.
        // Pooling is started before the suspended flag is cleared, so a failure in startPooling
        // ends construction while the object is still suspended.
        if(afPooling)
            startPooling();

        // Until this point m_fSuspended is true and getConnection and getNonpooledConnection
        // return null. From here on, callers can get connections until stopServingConnections is
        // called.
        m_fSuspended = false;
    }

    /**
     * Require implementation of the backup procedure by each database implementation
     * @throws SQLException, IOException
     */
    public String backup(Connection aCn, String aSBackupURI) throws SQLException,
        ApplicationException, IOException
    {
        // By default backup is unsupported, matching areBackupAndRestoreImplemented returning
        // false.
        throw new UnsupportedOperationException("backup is not implemented for this type of database");
    }

    /**
    * Stops pooling if it is active and releases the data source.
    */
    public synchronized void close() throws SQLException
    {
        try
        {
            if(isPooling())
                stopPooling();
        }
        catch (Exception e)
        {
            // Errors from stopping the pool are printed rather than thrown, so close always goes
            // on to release the data source reference.
            e.printStackTrace();
        }

        // When stopPooling refused because connections were still active, the exception was only
        // printed. The pool is closed here and the reference cleared, so isPooling is false and
        // later getConnection calls go to the driver manager instead of the pool.
        if(m_dataSource != null)
        {
            try
            {
                m_dataSource.close();
            }
            finally
            {
                m_dataSource = null;
            }
        }
    }

    /**
    * Closes the connection.
    *
    * @param  aCn   The connection to close.
    * @see          IDatabase#close
    */
    public void close(Connection aCn) throws SQLException
    {
        // The rollback runs first, so uncommitted work is discarded and the cache's queued
        // invalidations for this connection are rolled back before the connection goes away. If
        // the rollback throws, the connection is still closed and the exception then propagates.
        try
        {
            rollback(aCn);
        }
        finally
        {
            aCn.close();
        }
    }

    /**
    * Constructs a string that is used to call stored procedures in the
    * database.
    *
    * @param  aSProcedureName   The name of the procedure being called.
    * @param  aLCountParameters The number of parameters being passed to the
    *                           procedure.
    * @param  afReturnValue     Will be true if the called procedure returns a
    *                           value, false otherwise, so that the appropriate
    *                           number of parameters is created.
    */
    public String constructCallString(String aSProcedureName, int aLCountParameters, boolean afReturnValue)
    {
        // Create the buffer
        StringBuffer sbProcedureCall = new StringBuffer(aSProcedureName.length() + 50);
        // For example, ("p", 2, true) builds "{?=call p(?,?)}" and ("p", 0, false) builds "{call
        // p}". The "?=" slot is JDBC parameter 1, which prepareCall registers as an INTEGER out
        // parameter.
        sbProcedureCall.append("{");
        if(afReturnValue)
            sbProcedureCall.append("?=");
        sbProcedureCall.append("call ");
        sbProcedureCall.append(aSProcedureName);

        // If there are parameters, then add them to the string
        if(aLCountParameters > 0)
        {
            // Append them on to the end
            sbProcedureCall.append("(");
            // A count of zero or below leaves out the parentheses entirely, so no empty "()" is
            // ever produced.
            for(int iParam = 1; iParam <= aLCountParameters; iParam++)
            {
                // The last placeholder closes the list, so no trailing comma is written.
                if(iParam == aLCountParameters)
                    sbProcedureCall.append("?)");
                else
                    sbProcedureCall.append("?,");
            }
        }

        // Put the last bit of the procedure string on and return it to the
        // caller
        sbProcedureCall.append("}");
        return sbProcedureCall.toString();
    }

    /**
    * Execute a stored procedure without parameters within the database.  This
    * method is for stored procedures that do not return a result set.  This
    * method is equivalent to calling execute(cn, proc, null).
    *
    * @param  aCn The JDBC connection to the database which is to be used.
    * @param  aProc The Procedure to execute.
    * @return The number of rows affected.
    *
    * @throws SQLException If an error occurs whilst within the database
    *                      connection layer.
    * @throws ApplicationException   If any other error occurs.
    * @see          IDatabase#execute
    */
    public final int execute(Connection aCn, Procedure aProc) throws SQLException, ApplicationException
    {
        // Passing null as the parameter array is the documented way to run a procedure with no
        // parameters through the three-argument execute.
        return execute(aCn, aProc, null);
    }

    /**
    * Execute a stored procedure within the database.  This method is for
    * stored procedures that do not return a result set.  The default
    * implementation only checks the transaction isolation level.
    *
    * @param  aCn      The JDBC connection to the database which is to be used.
    * @param  aProc    The Procedure to execute.
    * @param  aobjParameters A list of prepared statement parameters to use
    *                        in the execution of the stored procedure.
    * @return The number of rows affected.
    *
    * @throws SQLException If an error occurs whilst within the database
    *                      connection layer.
    * @throws ApplicationException   If any other error occurs.
    * @see          IDatabase#execute
    */
    public int execute(Connection aCn, Procedure aProc, Object[] aobjParameters) throws SQLException, ApplicationException
    {
        // Perform any assertion testing that may be required in derived classes
        if(aCn.getTransactionIsolation() < aProc.getRequiredTransactionIsolation())
            throw new IllegalStateException("The connection cn is not at a sufficient transaction isolation level for the procedure.");

        // Return nothing
        return 0;
    }

    /**
    * This executes a batch of statements through a single JDBC connection.
    * The default implementation only checks the transaction isolation level.
    *
    * @param  aCn         The JDBC connection to the database which is to be
    *                     used.
    * @param  aBatchProc  The stored procedure to be called on each of the
    *                     batch rows.
    * @param aaobjBatchRows The rows of parameters for the batch.
    * @return The number of rows affected.
    *
    * @throws SQLException If an error occurs whilst within the database
    *                      connection layer.
    * @throws ApplicationException   If any other error occurs.
    * @see          IDatabase#executeBatch
    */
    public int[] executeBatch(Connection aCn, UpdateProcedure aBatchProc, Object[][] aaobjBatchRows) throws SQLException, ApplicationException
    {
        // Perform any assertion testing that may be required in derived classes
        if(aCn.getTransactionIsolation() < aBatchProc.getRequiredTransactionIsolation())
            throw new IllegalStateException("The connection cn is not at a sufficient transaction isolation level for the procedure.");

        // Return an empty update count
        return new int[0];
    }

    /**
    * Adds a row to the given batch that has been passed to the procedure.
    *
    * @param  aBatchProc   The batch procedure to which the row is to be added.
    * @param aparamParameters The actual parameters to apply to the call string
    *                         when setting the statement parameters.
    *
    * @throws SQLException If an error occurs whilst within the database
    *                      connection layer.
    * @throws ApplicationException   If any other error occurs.
    * @see         IDatabase#addBatchRow
    */
    public void addBatchRow(BatchUpdateProcedure aBatchProc, Object[] aparamParameters) throws SQLException, ApplicationException
    {
        // Execute the function on the procedure itself, so that it makes the
        // ParamParameters conform to the callstring required by the procedure
        // since it may be derived.
        aBatchProc.addBatchRow(this, aparamParameters);

        // So that the object cache can handle the invalidation of the batch
        // weve now created
        aBatchProc.notifyObjectCacheOfInvalidations(m_objectCache, aparamParameters);
    }

    /**
    * Takes the name of all the columns in the result set.
    */
    public String[] getColumnNames(ResultSet ars) throws SQLException
    {
        // Get the result set meta data.
        ResultSetMetaData rsmd = ars.getMetaData();

        // Create the variable that will hold the column names
        String asColumnNames[] = new String[rsmd.getColumnCount()];

        // Populate the values in the array with the values from the result set
        // meta data.
        for(int i = 1; i <= rsmd.getColumnCount(); i ++)
            asColumnNames[i - 1] = rsmd.getColumnName(i);

        // Return the column names to the caller
        return asColumnNames;
    }

    /**
    * This method returns a Connection which is ready for use.
    *
    * @return   If servicing of connections is suspended, NULL will be returned;
    *           otherwise, the connection will be returned.
    * @see      IDatabase#getConnection
    * @see      IDatabase#reallyCloseConnection
    */
    public synchronized Connection getConnection(Object aObjClient) throws SQLException
    {
        // Grab a connection to the database
        Connection cnDatabase;
        // The suspended check comes before the pooling check, so a suspended database returns null
        // even with a live pool. Callers must handle a null connection.
        if(m_fSuspended)
            return null;
        else if(isPooling())
            cnDatabase = m_dataSource.getConnection();
        else
            cnDatabase = getNonpooledConnection();

        // Ensure that auto-commit is off
        assert cnDatabase == null || !cnDatabase.getAutoCommit();

        // Return it
        return cnDatabase;
    }

    /**
    * This method is intended to necessarily return a database connection,
    * even whilst we're not serving connections.
    */
    public Connection getConnectionWhilstNotServingConnections() throws SQLException
    {
        // Declare the variable that is to hold the connection
        Connection cnNonPooled = null;

        // This path skips both the suspended check and the pool, so it always asks the driver
        // manager for a fresh physical connection. Any SQLException from opening it or switching
        // off auto-commit reaches the caller.
        try
        {
            // Grab a connection to the database. Note that we eliminate the
            // possibility of returning  connetion from a pool.
            cnNonPooled = DriverManager.getConnection(m_sConnectURI, m_sUser, m_sPassword);

            // Ensure that auto-commit is off
            if(cnNonPooled.getAutoCommit())
                cnNonPooled.setAutoCommit(false);

            // This assertion is checked only when assertions are enabled. Auto-commit has already
            // been switched off above regardless.
            assert !cnNonPooled.getAutoCommit();
        }
        catch (SQLException e)
        {
            cnNonPooled = null;
            throw e;
        }

        // Return the connection to the caller
        return cnNonPooled;
    }

    /**
    * Returns the number of connections currently in use.
    */
    public synchronized int getCountActivePooledConnections()
    {
        // If pooling is not active, then we should return a zero
        if (! isPooling()) return 0;

        // OK, return the number of active connections.
        return m_dataSource.getNumActive();
    }

    /**
    * Creates and returns a HashMap mapping the upper-case names of the columns
    * to their column indexes.
    */
    public HashMap<String, Integer> getMapColumnNames(ResultSet ars) throws SQLException
    {
        // Get the result set meta data.
        ResultSetMetaData rsmd = ars.getMetaData();

        // Create the variable that will hold the column names
        HashMap<String, Integer> mapInfo = new HashMap<String, Integer>(rsmd.getColumnCount());

        // Populate the values in the array with the values from the result set
        // meta data.
        for(int i = 1; i <= rsmd.getColumnCount(); i ++)
            mapInfo.put(rsmd.getColumnName(i).toUpperCase(), i);

        // Return the column names to the caller
        return mapInfo;
    }

    /**
    * Obtains a non-pooled connection.
    *
    * @return Null will be returned if servicing of connections is currently
    *         suspended.
    */
    public synchronized Connection getNonpooledConnection() throws SQLException
    {
        // If we are not actively serving any database connections, then we
        // should be returning a null.
        if(m_fSuspended)
            return null;

        // Grab the connection and return it.
        return getConnectionWhilstNotServingConnections();
    }

    /**
    * Get an object from the result set, boolean objects and clob objects must
    * be processed using the value object call, the others can be obtained
    * using a normal getObject call.
    *
    * @param  aRS  The result set whose field value is to be retrieved.
    * @param  aI   The index of the colum whose value is to be retrieved.
    *              Note that column indexes start from 1.
    * @see         IDatabase#getObject
    */
    public Object getObject(ResultSet aRS, int aI) throws SQLException, ApplicationException
    {
        // The metadata is fetched again on each call. Callers reading many columns can fetch it
        // once and use the three-argument overload.
        return getObject(aRS, aI, aRS.getMetaData());
    }

    /**
    * Get an object from the result set, boolean objects and clob objects must
    * be processed using the value object call, the others can be obtained
    * using a normal getObject call.
    *
    * @param  aRS  The result set whose field value is to be retrieved.
    * @param  aI   The index of the colum whose value is to be retrieved.
    *              Note that column indexes start from 1.
    * @param  aMetaData  The result set meta data that has been extracted
    *              from the result set object.
    * @see         IDatabase#getObject
    */
    public Object getObject(ResultSet aRS, int aI, ResultSetMetaData aMetaData) throws SQLException, ApplicationException
    {
        // Check to see if the object is null
        Object objResult = aRS.getObject(aI);

        // If it is a null then we will return null
        if (objResult == null)
            return null;

        // Now check to see whether the object is represented as a boolean,
        // as we mysql represents booleans as smallints.
        else if(aMetaData.getColumnType(aI) == Types.SMALLINT)
        {
            // First check that the object is a number.
            if (objResult instanceof Number)
            {
                // If this is 0 or 1, then return a Boolean object, otherwise
                // throw an ApplicationException
                if(((Number)objResult).intValue() == 0) return Boolean.FALSE;
                else if(((Number)objResult).intValue() == 1) return Boolean.TRUE;
                else throw new ApplicationException(-1, "ResultSet contained SMALLINT column that contained at least one value that is not 1 or 0. Columns of type SMALLINT are exclusively used to represent boolean values.");
            }
            else
                throw new ApplicationException(-1, "ResultSet contained SMALLINT column that contained an object that was not an instanceof java.lang.Number. Columns of type SMALLINT are exclusively used to represent boolean values.");
        }

        // Now check to see whether the object is represented as a clob.
        else if(aMetaData.getColumnType(aI) == Types.CLOB)
        {
            // Assert that this is a clob object
            assert objResult instanceof Clob;

            // Convert the object into a clob
            Clob clbDatabaseValue = (Clob)objResult;

            // Ensure that the clob size is less than the maximum size that
            // a string can have - i.e. max integer
            assert clbDatabaseValue.length() <= Integer.MAX_VALUE;

            // Check the length of the clob, if it is zero then we should return
            // an empty string
            if(clbDatabaseValue.length() == 0)
                return "";

            // OK, retrieve the client variable as a string
            return clbDatabaseValue.getSubString(1, (int)clbDatabaseValue.length());
        }

        // If all checks have failed then return the object.
        return objResult;
    }

    /**
    * Get an object from the result set, boolean objects and clob objects must
    * be processed using the value object call, the others can be obtained
    * using a normal getObject call.
    *
    * @param  aRS  The result set whose field value is to be retrieved.
    * @param  asName   The name of the colum whose value is to be retrieved.
    * @see         IDatabase#getObject
    * @see         #getObject(ResultSet, int)
    */
    public Object getObject(ResultSet aRS, String asName) throws SQLException, ApplicationException
    {
        // Relay the method to the parameterised function call
        return getObject(aRS, aRS.findColumn(asName));
    }

    /**
    * Get an object from the result set, boolean objects and clob objects must
    * be processed using the value object call, the others can be obtained
    * using a normal getObject call.
    *
    * @param  aRS  The result set whose field value is to be retrieved.
    * @param  asName The name of the colum whose value is to be retrieved.
    * @param  aMetaData  The result set meta data that has been extracted
    *              from the result set object.
    * @see         IDatabase#getObject
    * @see         #getObject(ResultSet, int)
    */
    public Object getObject(ResultSet aRS, String asName, ResultSetMetaData aMetaData) throws SQLException, ApplicationException
    {
        // Relay the method to the parameterised function call
        return getObject(aRS, aRS.findColumn(asName), aRS.getMetaData());
    }

    /**
    * Returns the current object cache that is just being used.
    *
    * @return This is the currently used object cache for this database.
    */
    public ObjectCache getObjectCache()
    {
        // The live cache instance is returned, so changes made through it affect this database's
        // invalidation handling.
        return m_objectCache;
    }

    /**
    * The functions returns true if it is possible to backup or restore a
    * database to or from disk.
    */
    public boolean areBackupAndRestoreImplemented()
    {
        // This returns false to match backup, which throws, and restore, which does nothing. A
        // subclass that implements them should override all three together.
        return false;
    }

    /**
    * Determines whether pooling is currently active.
    * @return   Will be true if pooling is currently active, false otherwise.
    * @see      IDatabase#isPooling
    */
    public synchronized boolean isPooling()
    {
        // Pooling state is defined only by whether a data source is held. startPooling sets it;
        // stopPooling and close clear it.
        return m_dataSource != null;
    }

    /**
    * Returns a value indicating whether the given result set is able to be
    * scrolled forwards and backwards.
    *
    * @param  rs The result set which is to be tested.
    * @return True if it is able to scroll, otherwise false.
    * @see    IDatabase#isResultSetScrollCapable
    */
    public boolean isResultSetScrollCapable(ResultSet rs) throws SQLException
    {
        // Check whether the object is null
        if (rs == null)
            throw new NullPointerException("This method cannot be called if the result set is null.");

        // Return the if the set has the specified types available
        return rs.getType() == ResultSet.TYPE_SCROLL_INSENSITIVE || rs.getType() == ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    /**
    * Prepares a call to the specified stored procedure. Calls
    * <code>Connection.prepareCall</code> with the appropriately derived string
    * for the given stored procedure.
    * @param  aCn               The connection whose call is being prepared.
    * @param  aSProcedureName   The name of the stored procedure which is to be
    *                           called using the created call.
    * @param  aLCountParameters The number of parameters in the call.
    * @param  afReturnValue     Whether the procedure has a return value or
    *                           not.
    */
    public CallableStatement prepareCall(Connection aCn, String aSProcedureName, int aLCountParameters, boolean afReturnValue) throws SQLException, ApplicationException
    {
        // Firstly, create the call
        CallableStatement csProcedure = aCn.prepareCall(constructCallString(aSProcedureName, aLCountParameters, afReturnValue));

        // So that the return variable can be set on the stored procedure and
        // used on the stored procedure
        if(afReturnValue)
            csProcedure.registerOutParameter(1, Types.INTEGER);

        // Return the stored procedure object to the caller
        return csProcedure;
    }

    /**
    * Prepares a call to the specified stored procedure and assigns the
    * parameters in the parameter object list to the procedure.  Calls
    * <code>Connection.prepareCall</code> with the appropriately derived string
    * for the given stored procedure.
    */
    public CallableStatement prepareCall(Connection aCn, String aSProcedureName, Object[] aobjParameters, boolean afReturnValue) throws SQLException, ApplicationException
    {
        // Get the initial statement for the call
        CallableStatement csCall = prepareCall(aCn, aSProcedureName, aobjParameters.length, afReturnValue);

        // Set the parameters on the statement - starting from two if one is
        // reserved for the return value.
        setStatementParameters(csCall, aobjParameters, afReturnValue);

        // Return the call to the caller
        return csCall;
    }

    /**
    * Closes the connection.
    * @see      IDatabase#reallyCloseConnection
    */
    public void reallyCloseConnection(Connection aCn) throws SQLException
    {
        // If the given connection is a poolable connection, then
        // we call actually close the connection despite it possibly being used
        // from a pool.
        if (aCn instanceof PoolableConnection)
        {
            // In commons-dbcp, close on a PoolableConnection returns it to the pool. reallyClose
            // closes the physical connection instead, so it is not handed out again.
            PoolableConnection poolableConn = (PoolableConnection)aCn;
            // The pool's own connection count is not adjusted by this call.
            poolableConn.reallyClose();
        }

        // Otherwise, it is not a pooled connection so we execute the normal
        // close procedure you will expect.
        else
        {
            // Close the connection as usual and then we have finished.
            aCn.close();
        }
    }

    /**
    * Moves the cursor a relative number of rows.  For result sets that cannot
    * be scrolled, the cursor is moved forward using <code>next</code>.
    *
    * If the call to the method <code>next</code> had an error, then this
    * method will propagate it.  This method is the equivalent of
    * ResultSet.relative or ResultSet.next in force-forward-only mode, so that
    * the library user does not have to mull over whether a ResultSet is able
    * to be scrolled or not.
    *
    * @param  rs   The result set whose relative is to be required.
    * @param  mRows The number of rows that the record set is to be offest by.
    * @return false if there is no row at that offset, otherwise true.
    * @see   IDatabase#relative
    */
    public boolean relative(ResultSet rs, int mRows) throws SQLException
    {
        // Determine whether the resultset is scroll capable
        if ( isResultSetScrollCapable(rs) )
        {
            // A scrollable result set uses the driver's relative, where a negative count moves
            // backwards and zero leaves the cursor where it is. Forward-only sets fall back to
            // calling next up to the given number of times.
            return rs.relative(mRows);
        }

        // The resultset is not scrollable therefore we need to move the rezultset
        // the old fashion way.
        else
        {
            // Declare aWhether the method is to return true or false.
            boolean fNext = false;

            // Loop through the number of times and set the fNext variable
            // each time.
            while (mRows-- != 0 && (fNext = rs.next()) == true)
                ;

            // Now return whether the variable has been set to false or true
            return fNext;
        }
    }

    /**
    * Does nothing by default.
    * @throws SQLException, ApplicationException, IOException
    */
    public void restore(Connection aCn, String aSBackupURI, String aServletDbPath) throws SQLException,
        ApplicationException, IOException
    {
    }

    /**
    * Re-enables the servicing of connections to the database from the
    * getConnection and getNonpooledConnection methods.
    * @see      IDatabase#resumeServingConnections
    */
    public synchronized void resumeServingConnections() throws IllegalStateException
    {
        // If servicing connections are already active, then an exception needs
        // to be thrown
        if (!m_fSuspended)
            throw new IllegalStateException();

        // Resume servicing connections.
        m_fSuspended = false;
    }

    /**
    * Sets a single statement parameter. This method is where special processing
    * should be done in order to work around particular functionality in certain
    * drivers.  For instance, in mysql boolean values need to be passed to the
    * statement as smallint.
    */
    public void setStatementParameter(PreparedStatement ps, int p_iCol, Object p_objValue) throws SQLException, ApplicationException
    {
        // Firstly perform the check for dates.  Note that the use of the
        // NULL_CLOB object is to indicate that the statement parameter is to
        // be set to NULL.
        if(p_objValue instanceof Timestamp)
        {
            // Set the object as a timestamp but use the UTC calendar so that
            // the timezone conversions that are usually done on inserts and
            // updates are not done.
            ps.setTimestamp(p_iCol, (Timestamp)p_objValue, DateUtils.getNewUTCGregorianCalendar());
        }
        else if(p_objValue instanceof Date)
        {
            // Set the object as a timestamp but use the UTC calendar so that
            // the timezone conversions that are usually done on inserts and
            // updates are not done.
            ps.setTimestamp(p_iCol, new Timestamp(((Date)p_objValue).getTime()), DateUtils.getNewUTCGregorianCalendar());
        }
        
        // Boolean values are passed as a smallint of 1 or 0
        else if(p_objValue instanceof Boolean)
        {
            // true is written as 1 and false as 0. getObject maps a SMALLINT column holding 0 or 1
            // back to Boolean.FALSE or Boolean.TRUE, and throws for any other value. The two must
            // stay in step so booleans round-trip.
            ps.setShort(p_iCol, (short)((((Boolean)p_objValue).booleanValue() == true) ? 1 : 0));
        }
        else if(p_objValue == null || p_objValue == NULL_CLOB)
        {
            // Set the parameter as a null
            ps.setNull(p_iCol, Types.NULL);
        }
        else
        {
            // Only values that are not a Timestamp, Date, Boolean, null or NULL_CLOB reach this
            // point and are passed to the driver unchanged. Timestamp is tested before Date
            // because it is a subclass of Date. Sending it through the Date branch would keep only
            // the millisecond time from getTime and drop the extra nanoseconds.
            ps.setObject(p_iCol, p_objValue);
        }
    }

    /**
    * Sets the statement parameters against the given statement.
    *
    * @param  aStmt The callable statement which is to have the given parameters
    *               applied against it.
    * @param  aobjParameters The list of parameters that are to be set against
    *               the given statement.  The user/caller of this function
    *               must ensure that the parameters are in the correct order,
    *               etc.
    * @param  afReturnValue If true, the first parameter is reserved for the
    *               return value, so the parameters are offset by one.
    */
    public void setStatementParameters(CallableStatement aStmt, Object[] aobjParameters, boolean afReturnValue) throws SQLException, ApplicationException
    {
        // Assertion testing, to ensure that the list of parameters is not
        // invalid.
        if(aobjParameters == null)
            throw new NullPointerException("aobjParameters must not be null.");
        // An empty array is rejected. A call without parameters has to use the count-based
        // prepareCall, because prepareCall with an Object[] always passes through this check.
        if(aobjParameters.length == 0)
            throw new IllegalArgumentException("aobjParameters must contain at least one item.");

        // Skip the return value out parameter if there is one
        int iCounter0 = afReturnValue ? 2 : 1;

        // Run a For loop that iterates through the range of objects in the list
        for(int iCounter = 0; iCounter < aobjParameters.length; iCounter++)
        {
            // Set the statement parameter
            setStatementParameter(aStmt, iCounter0++, aobjParameters[iCounter]);
        }
    }

    /**
    * Sets the statement parameters against the given statement.
    */
    public void setStatementParameters(PreparedStatement ps, Object[] aobjParameters) throws SQLException, ApplicationException
    {
        // Assertion testing, to ensure that the list of parameters is not
        // invalid.
        if(aobjParameters == null)
            throw new NullPointerException("aobjParameters must not be null.");
        // The same null and empty rules apply as for callable statements. Array element 0 goes to
        // JDBC index 1; for example, three values fill indices 1, 2 and 3.
        if(aobjParameters.length == 0)
            throw new IllegalArgumentException("aobjParameters must contain at least one item.");

        // Run a For loop that iterates through the range of objects in the list
        for(int iCounter = 0; iCounter < aobjParameters.length; iCounter++)
        {
            // Set the statement parameter.  The index is the one it is passed
            // however the items in the array are zero-based.
            setStatementParameter(ps, iCounter + 1, aobjParameters[iCounter]);
        }
    }

    /**
    * Attempts to start connection pooling. The method does not return until
    * connection pooling has successfully started, or fails.
    * @see      IDatabase#startPooling
    */
    public synchronized void startPooling() throws Exception, IllegalStateException, SQLException
    {
        // If pooling is already active, then we need to throw an exception
        // that indicates so.
        if (isPooling())
            throw new IllegalStateException();

        // We unable to pool connections if there is already an object pool
        // active.
        assert m_dataSource == null;

        // Obtain a PoolingDataSource
        this.m_dataSource = setupDataSource(m_sConnectURI, m_sUser, m_sPassword);
    }

    /**
    * Stops pooling on the database.  If there are still active connections in
    * the pool, an ApplicationException is thrown instead.
    * @see      IDatabase#stopPooling
    */
    public synchronized void stopPooling() throws SQLException, ApplicationException, IllegalStateException
    {
        // If pooling is already inactive, then we need to throw an exception
        // that indicates so.
        if (! isPooling())
            throw new IllegalStateException("Pooling is not currently active.");

        // If there are currently active connections, then we should not stop
        // pooling, since if we do that, then those active connections will
        // never be returned to the pool.
        if (getCountActivePooledConnections() != 0)
            throw new ApplicationException(-206, "The pool still has active connections.");

        // Close the underlying data source
        try
        {
            // The reference is cleared in the finally block, so isPooling becomes false even if
            // closing the data source throws. A later startPooling then builds a fresh data source
            // instead of failing with IllegalStateException.
            m_dataSource.close();
        }

        // Finally remove reference to the data source.
        finally
        {
            m_dataSource = null;
        }
    }

    /**
    * Returns a bool value that indicates whether the database is currently
    * serving connections.
    * @return   Will be false if servicing of connections is suspended and true
    *           otherwise.
    * @see      IDatabase#isServingConnections
    */
    public synchronized boolean isServingConnections()
    {
        // This is the inverse of the suspended flag. It reads true from the end of the constructor
        // until stopServingConnections is called.
        return m_fSuspended == false;
    }

    /**
    * Stops the servicing of connections to the database to the getConnection
    * and getNonpooledConnection methods.
    * @throws   IllegalStateException If servicing connections is already
    *           suspended.
    * @see      IDatabase#stopServingConnections
    */
    public synchronized void stopServingConnections() throws IllegalStateException
    {
        // If servicing connections is already suspended, then an exception
        // needs to be thrown
        if (m_fSuspended)
            throw new IllegalStateException();

        // Suspend servicing connections.
        m_fSuspended = true;
    }

    /**
    *   This method is to be called to initiate pooling the connections on the
    * database.  It creates and configures the pooling data source.
    */
    private BasicDataSource setupDataSource(String aSDatabaseConnectURI, String aSUser, String aSPassword) throws SQLException
    {
        // Create the data source through which we will
        // manage the connections to the database.
        BasicDataSource bds = new BasicDataSource();

        // Set the connection properties
        bds.setUrl(aSDatabaseConnectURI);
        // The same user name is used for pooled connections as for non-pooled ones.
        bds.setUsername(aSUser);
        bds.setPassword(aSPassword);

        // Set the connection test statement.
        bds.setValidationQuery(SQL_CONNECTION_TEST_STATEMENT);

        // Test connections prior to retrieving them from the pool - to
        // make sure that they are valid.
        bds.setTestOnBorrow(true);

        // Set whether whilst using the connection the prepared statements are
        // pooled in the data source
        bds.setPoolPreparedStatements(true);

        // Set the maximum number of open prepared statements
        bds.setMaxOpenPreparedStatements(MAX_POOLED_STATEMENTS);

        // OK, set the other default transaction details
        bds.setDefaultAutoCommit(PCF_NO_AUTO_COMMIT);
        // PCF_NO_AUTO_COMMIT is false, so pooled connections start with auto-commit off. The
        // assertion in getConnection relies on this. PCF_READ_WRITE is false, so connections are
        // not read-only.
        bds.setDefaultReadOnly(PCF_READ_WRITE);
        // Every pooled connection starts at SERIALIZABLE. That is the highest of the standard JDBC
        // isolation constants, so the isolation check in execute and executeBatch passes for any
        // standard required level. Non-pooled connections keep the driver's default level instead.
        bds.setDefaultTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

        // Initialise the connection counts
        bds.setInitialSize(5);

        // Attempt to set the login timeout
        try
        {
            // Some data sources refuse to set a login timeout. Catching the exception lets pool
            // setup carry on with the driver's default.
            bds.setLoginTimeout(30);
        }
        catch (UnsupportedOperationException e)
        {
            // Setting the login timeout is not supported; carry on without it.
        }

        // Now set the connection configuration details for the returned connections
        bds.setMaxActive(150);
        // Up to 150 connections can be handed out at once. When all are in use, getConnection
        // waits up to maxWait before failing.
        bds.setMaxIdle(10);
        // With a minimum of zero, eviction may close every idle connection.
        bds.setMinIdle(0);
        // A connection idle for at least 600000 ms (10 minutes) becomes eligible for eviction. The
        // evictor runs every 5 minutes, so an idle connection is removed between about 10 and 15
        // minutes after it was returned, provided it is among those examined in that run.
        bds.setMinEvictableIdleTimeMillis(600000);  // 10 minutes
        // Each eviction run examines at most 5 idle connections. With many idle connections, some
        // wait for later runs.
        bds.setNumTestsPerEvictionRun(5);
        // Connections are not validated when returned. Validation happens only on borrow and while
        // idle.
        bds.setTestOnReturn(false);
        // Idle connections are also checked with SQL_CONNECTION_TEST_STATEMENT during eviction
        // runs. This only works if that validation table exists in the database.
        bds.setTestWhileIdle(true);
        bds.setTimeBetweenEvictionRunsMillis(300000); // 5 minutes
        // maxWait is 30000 ms, so a caller waits at most 30 seconds for a free pooled connection.
        bds.setMaxWait(30000);

        // Return the datasource
        return bds;
    }

    /**
    * Commits the given connection.
    *
    * @param  aCn   The connection to commit.
    * @see          IDatabase#commit
    */
    public void commit(Connection aCn) throws SQLException
    {
        // The cache invalidations are committed even if the commit itself
        // throws, and the error is rethrown afterwards.
        SQLException e = null;
        try
        {
            // Execute the commit on the transaction
            aCn.commit();
        }

        // Keep the error around until after the invalidations are handled
        catch (SQLException e2)
        {
            e = e2;
        }

        // Commit the invalidations for the cache
        m_objectCache.commitQueuedInvalidations(aCn);

        // If there was an error when committing the results to the database
        // then we should rethrow it:
        if(e != null)
            throw e;
    }

    /**
    * Rolls back the given connection.
    *
    * @param  aCn   The connection to rollback.
    * @see          IDatabase#rollback
    */
    public void rollback(Connection aCn) throws SQLException
    {
        // The cache invalidations are rolled back even if the rollback itself
        // throws, and the error is rethrown afterwards.
        SQLException e = null;
        try
        {
            // Execute the rollback on the transaction
            aCn.rollback();
        }

        // Keep the error around until after the invalidations are handled
        catch (SQLException e2)
        {
            e = e2;
        }

        // Roll back the invalidations for the cache
        m_objectCache.rollbackQueuedInvalidations(aCn);

        // If there was an error when rolling back the database
        // then we should rethrow it:
        if(e != null)
            throw e;
    }

    /**
    * This will drop the specified tables from the database.
    *
    * @param  aDb  The database in which the tables are to be dropped.
    * @param  aCn  The connection to the database in which the tables are to be
    *              dropped.
    * @param  asTableNames  An array of the names of the tables in the
    *              connection that are to be dropped.
    * @throws ApplicationException If any errors occur.
    */
    public void dropTables(IDatabase aDb, Connection aCn, String[] asTableNames)
                                                throws ApplicationException
    {
        // Assertion tests
        if(aDb == null || aCn == null)
            throw new NullPointerException("db and/or cn must not be null.");
        // An empty array drops nothing and returns normally. The loop stops at the first table
        // that fails. Tables already dropped are not undone here, and any commit is left to the
        // caller.
        if(asTableNames == null)
            throw new NullPointerException("asTableNames must not be null.");

        // Wrap any error that occurs in an application exception.
        try
        {
            // Run through the appropriate number of tables that we are saying we
            // are going to drop.
            for(int iCounter0 = 0; iCounter0 < asTableNames.length; iCounter0 ++)
            {
                // Create the procedure
                UpdateProcedure upDropTable = new UpdateProcedure(
                    SQL_DROP_TABLE_FRAGMENT + asTableNames[iCounter0], false);

                // Close off the drop table update procedure.
                try
                {
                    // Drop the table on the given connection
                    aDb.execute(aCn, upDropTable);
                }
                finally
                {
                    // Close the procedure
                    upDropTable.close();
                }
            }
        }

        // Trap any error that occurs in the process of dropping a table and
        // create a new application exception to propagate the error back in.
        catch (Exception e)
        {
            // Rethrow the error.
            throw new ApplicationException(-212,
                "There was an error whilst dropping the tables.", e);
        }
    }

    /**
    * Imports XML data from the given stream into the database.
    *
    * @param  aDb  The database that is being accessed in order to import data
    *                into it.
    * @param  aCn  The connection to the database into which the data is to be
    *                imported.
    * @param  sTableName  The name of the table to which the data is to be
    *                written.
    * @param  afStopOnError  Whether to stop on error.
    * @param  aisSourceFile  The stream from which the data is to be read.
    * @param  amapColumnTypes  A two dimensional map of table name to column
    *              name to column type.
    * @param  asElementName  The name of the table element.
    * @param  asRowName  The name of the row element.
    * @throws ApplicationException If any errors occur.
    */
    public void importData(IDatabase aDb, Connection aCn, String sTableName, boolean afStopOnError,
                  InputStream aisSourceFile,
                  java.util.Map<String, java.util.Map<String, Integer>> amapColumnTypes,
                  String asElementName, String asRowName) throws ApplicationException
    {
        // The SAXException catch covers both creating the reader and parsing. IOException can only
        // come from parse and is wrapped inside the try.
        try
        {
            // Create a new SAX handler that will be used to handle the target
            // SAX parser callback for each found event.
            XMLReader xmlr = XMLReaderFactory.createXMLReader();
            // Every row and field is written by the handler through aDb and aCn. Nothing here
            // commits, so the import is committed or rolled back by whoever owns the connection.
            xmlr.setContentHandler(
                new ImportDataHandler(aDb, aCn, sTableName, amapColumnTypes,
                    asElementName, asRowName));

            // Create a new exception handler that will be able to log all import
            // errors into a standardised error handling device.
            xmlr.setErrorHandler(new ImportDataErrorHandler());

            // Never resolve external entities or DTDs referenced by the document.
            xmlr.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    // An empty source is returned instead of null. A null return would make the
                    // parser fall back to opening the entity's system identifier itself, so every
                    // external entity and DTD reference is read as empty text instead.
                    return new InputSource(new StringReader(""));
                }
            });

            // Parse the input file to the SAX parser so that it will call the
            // given content handler for each of the fields that it is handling.
            try
            {
                // The source is a byte stream, so the parser detects the character encoding from
                // the document itself.
                xmlr.parse(new InputSource(aisSourceFile));
            }

            // Trap any error that was encountered during the parsing of the
            // XML and then throw the error up to the caller of the process.
            catch (IOException e)
            {
                // Throw the IO Exception wrapped in a converting application
                // exception
                throw new ApplicationException(-212,
                    "There was a problem importing the data.", e);
            }
        }

        // Trap any SAX error raised whilst creating the reader or parsing.
        catch (SAXException e)
        {
            // Throw the error wrapped in an application exception.
            throw new ApplicationException(-212,
                "There was a problem importing the data.", e);
        }
    }

    /**
    * Returns the column data types of the given table, as listed by
    * java.sql.Types.
    *
    * @param  aDb               The database for the connection.
    * @param  aCn               The open connection to the database.
    * @param  asTableName       The name of the table for which column types are
    *                           to be queried.
    * @return A two dimensional map, the first-level of the map contains the
    *                           table name and the second level maps the
    *                           column name to its data type.
    */
    public Map<String, Map<String, Integer>> getColumnDataTypes(IDatabase aDb, Connection aCn, String asTableName)
                                                throws ApplicationException
    {
        // Make sure that a null value wasn't passed to the method
        if(aDb == null || aCn == null)
            throw new NullPointerException("db and/or cn must not be null.");

        // Create a map in which between the two maps we will map the table
        // name and the column name against a column type.  We will set the
        // initial size to be some number that is large enough to hold the
        // number of tables in the given database.
        HashMap<String, Map<String, Integer>> mapTables =
            new HashMap<String, Map<String, Integer>>(LIKELY_NUMBER_OF_DATABASE_TABLES);

        // Declare the resultset that will be executed
        ResultSet rs = null;
        // Null catalog and schema match every schema. The table name is a JDBC metadata pattern,
        // so '%' and '_' act as wildcards and null matches all tables. Because several tables can
        // match, the result is keyed by table first.
        try
        {
            // Execute the statement and then retrieve the result set
            rs = aCn.getMetaData().getColumns(null, null, asTableName, null);

            // Now loop round the result set and record the types that we
            // receive against the field names.
            while(rs.next())
            {
                // Since depending on the server the name of the table may be
                // specified in upper or lower-case, we will need to normalise
                // the name to upper case.
                String sTableName = ((String)rs.getObject("TABLE_NAME")).toUpperCase();
                
                // Do the same sort of operation as above but with the column name
                String sColumnName = ((String)rs.getObject("COLUMN_NAME")).toUpperCase();

                // Retrieve the corresponding column type.
                Integer iColumnType = ((Number)rs.getObject("DATA_TYPE")).intValue();

                // Create the column map for the table if it doesn't exist yet.
                if(!mapTables.containsKey(sTableName))
                    mapTables.put(sTableName,
                        new HashMap<String, Integer>(LIKELY_NUMBER_OF_TABLE_COLUMNS));

                // The table has been populated in the map so we can go on
                // ahead and do our operation on it.
                mapTables.get(sTableName).put(sColumnName, iColumnType);
            }
        }

        // Catch any SQL exception that is thrown when excecuting this
        // statement and wrap it up on an application exception
        catch (SQLException e)
        {
            // Throw the database generated exception wrapped in an application exception
            throw new ApplicationException(-212,
                "There was a problem getting the database column type information.", e);
        }

        // No matter what happens, if the result set was instantiated then
        // we should close it.
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }

                // Wrap any error raised whilst closing the result set.
                catch (SQLException e)
                {
                    // An exception thrown from this finally block replaces any
                    // ApplicationException already leaving the try. The close error is then what
                    // the caller sees.
                    throw new ApplicationException(-212,
                        "There was a problem getting the database column type information.", e);
                }
            }
        }

        // Finally if everything went ok, then we can return the populated
        // map back to the client.
        return mapTables;
    }

    /**
    * This method just checks the contents of the string to make sure that it
    * is not a null or a zero length string.
    *
    * @param  sIdentifier   The actual string identifier which is to be checked.
    * @return The parameter sIdentifier will be returned.
    */
    public String formatIdentifiers(String sIdentifier)
    {
        // Make sure that the string is not a null value and that it is not
        // a zero length string.  Both of these values are unacceptable for
        // identifier strings since they will produce a broken SQL command.
        if (sIdentifier == null || sIdentifier.length() == 0)
            throw new IllegalArgumentException("sIdentifier can not be null or a zero length string.");

        // Otherwise, we can return the identifier to the caller.
        return sIdentifier;
    }

    /**
    * Adds a new column to the given table on the given database.  Not
    * implemented for this type of database.
    *
    * @param  aDb The database upon which to perform the creation operation.
    * @param  aCn The connection against the database in which the creation operation
    *             is to be performed.
    * @param  sTableName   The name of the table that the column is to be added to.
    * @param  sColumnName  The column that is to be added to the table.
    * @param  iDataType    The type of the column.
    * @param  imColumnLength    The length of the allowable data in the column.
    * @param  iAllowNulls  Whether the column allows null values.
    * @throws SQLException If any error occurs whilst within the procedure that is to
    *             be applied to the table and within the database.
    * @throws ApplicationException If any other errors occur.
    */
    public void addColumn(IDatabase aDb, Connection aCn, 
            String sTableName, String sColumnName, int iDataType, 
            Integer imColumnLength, int iAllowNulls, boolean fUnique,
            Object objDefaultValue) throws ApplicationException, SQLException
    {
        // By default adding a column is unsupported. A subclass that supports it overrides this
        // method.
        throw new UnsupportedOperationException("addColumn is currently not implemented for this type of database");
    }

    /**
    * Drops the given column from the given table in the given database.  Not
    * implemented for this type of database.
    *
    * @param  aDb The database upon which to perform the drop operation.
    * @param  aCn The connection against the database in which the drop operation
    *             is to be performed.
    * @param  sTableName   The name of the table that the column is to be dropped from.
    * @param  sColumnName  The column that is to be dropped from the table.
    * @throws SQLException If any error occurs whilst within the procedure that is to
    *             be applied to the table and within the database.
    * @throws ApplicationException If any other errors occur.
    */
    public void dropColumn(IDatabase aDb, Connection aCn, String sTableName, String sColumnName) throws ApplicationException, SQLException
    {
        throw new UnsupportedOperationException("dropColumn is currently not implemented for this type of database");
    }

    /**
    * Creates one table on the given database.  Not implemented for this type
    * of database.
    *
    * @param  sTableName   The name of the table to create.
    * @param  aaColumns    An array of the columns of the table.
    * @throws SQLException If any error occurs whilst within the procedure that is to
    *             be applied within the database.
    * @throws ApplicationException If any other errors occur.
    */
    public void createTable(IDatabase aDb, Connection aCn, 
                                String sTableName, 
                                IDatabase.Column[] aaColumns) 
                                    throws ApplicationException, SQLException
    {
        throw new UnsupportedOperationException("createTable is currently not implemented for this type of database");
    }

    /**
    * Creates a unique constraint on the given table using the given columns.
    */
    public void createUniqueConstraint(IDatabase aDb, Connection aCn, 
            String sConstraintName, String sTableName, String[] asColumnNames) 
                throws ApplicationException, SQLException
    {
        // If the database or connection are null values, then a null pointer
        // should be thrown.
        if(aDb == null || aCn == null)
            throw new NullPointerException("db and/or cn must not be null");

        // If the column name or table name is a null object, then a null pointer
        // should be thrown.
        if(sConstraintName == null)
            throw new NullPointerException("sConstraintName must not be null");
        else if(sConstraintName.length() == 0)
            throw new IllegalArgumentException("sConstraintName must not be a zero length string");
        // The table name follows the same null-then-empty rule as the constraint name above it.
        if(sTableName == null)
            throw new NullPointerException("sTableName must not be null");
        else if(sTableName.length() == 0)
            throw new IllegalArgumentException("sTableName must not be a zero length string");
        if(asColumnNames == null)
            throw new NullPointerException("asColumnNames must not be null");
        else if(asColumnNames.length == 0)
            throw new IllegalArgumentException("asColumnNames must not be a zero length array");

        // Check the names listed in the array
        for(int i = 0; i < asColumnNames.length; i ++)
        {
            // Every column name is checked before any SQL is built, so a bad entry at any position
            // fails without touching the database.
            if(asColumnNames[i] == null)
                throw new NullPointerException("asColumnNames[" + i + "] must not be null");
            else if(asColumnNames[i].length() == 0)
                throw new IllegalArgumentException("asColumnNames[" + i + "] must not be a zero length string");
        }

        // OK, start adding the creation commands.
        StringBuffer sb = new StringBuffer();
        // For example, table T, constraint C and columns {"A","B"} build "ALTER TABLE T ADD
        // CONSTRAINT C UNIQUE (A,B);". Names are inserted as given, with no quoting.
        sb.append("ALTER TABLE ");
        sb.append(sTableName);
        sb.append(" ");
        sb.append("ADD CONSTRAINT ");
        sb.append(sConstraintName);
        sb.append(" UNIQUE (");

        // Enumurate the column names
        for(int i = 0; i < asColumnNames.length; i ++)
        {
            // A comma is written before every column except the first, so one column gives "UNIQUE
            // (A)".
            if(i > 0) sb.append(',');
            sb.append(asColumnNames[i]);
        }

        // Finish the creation statement
        sb.append(");");

        // Create the procedure
        UpdateProcedure up = new UpdateProcedure(sb.toString(), false);

        // Close off the update procedure whatever happens.
        try
        {
            // Add the constraint on the given connection
            aDb.execute(aCn, up);
        }
        finally
        {
            // Close the procedure
            up.close();
        }
    }

    /**
    * Creates a check constraint on the given table using the given expression.
    */
    public void createCheckConstraint(IDatabase aDb, Connection aCn, 
                                  String sConstraintName, String sTableName, 
                                  String sExpression) 
                               throws ApplicationException, SQLException
    {
        // If the database or connection are null values, then a null pointer
        // should be thrown.
        if(aDb == null || aCn == null)
            throw new NullPointerException("db and/or cn must not be null");

        // If the constraint name, table name or expression is a null object,
        // then a null pointer should be thrown.
        if(sConstraintName == null)
            throw new NullPointerException("sConstraintName must not be null");
        else if(sConstraintName.length() == 0)
            throw new IllegalArgumentException("sConstraintName must not be a zero length string");
        if(sTableName == null)
            throw new NullPointerException("sTableName must not be null");
        else if(sTableName.length() == 0)
            throw new IllegalArgumentException("sTableName must not be a zero length string");
        // The check expression must not be empty, because "CHECK ()" would not be a valid
        // constraint.
        if(sExpression == null)
            throw new NullPointerException("sExpression must not be null");
        else if(sExpression.length() == 0)
            throw new IllegalArgumentException("sExpression must not be a zero length string");

        // OK, start adding the creation commands.
        StringBuffer sb = new StringBuffer();
        // For example, table T, constraint C and expression "x > 0" build "ALTER TABLE T ADD
        // CONSTRAINT C CHECK (x > 0);". The expression is inserted exactly as given.
        sb.append("ALTER TABLE ");
        sb.append(sTableName);
        sb.append(" ");
        sb.append("ADD CONSTRAINT ");
        sb.append(sConstraintName);
        sb.append(" CHECK (");

        // Append the expression within brackets
        sb.append(sExpression);

        // Finish the creation statement
        sb.append(");");

        // Create the procedure
        UpdateProcedure up = new UpdateProcedure(sb.toString(), false);

        // Close off the update procedure whatever happens.
        try
        {
            // Add the constraint on the given connection
            aDb.execute(aCn, up);
        }
        finally
        {
            // Close the procedure
            up.close();
        }
    }

    /**
    * Alters the type of a column.  Not implemented for this type of database.
    *
    * @param  aDb       The database that contains the table which is to have
    *                   the column undergo the type alteration.
    * @param  aCn       The connection to the table in which the alteration is
    *                   to be performed.
    * @param  sTableName   The name of the table that is to be altered.
    * @param  sColumnName  The name of the column to be altered.
    * @param  iDataType    The type to which this column needs to be altered.
    * @param  imColumnLength The length of the column.
    * @throws SQLException If any error occurs whilst within the procedure that is to
    *               be applied to the table and within the database.
    * @throws ApplicationException If any other errors occur.
    */
    public void alterColumnType(IDatabase aDb, Connection aCn, String sTableName, String sColumnName, int iDataType, Integer imColumnLength) throws ApplicationException, SQLException
    {
        throw new UnsupportedOperationException("alterColumnType is currently not implemented for this type of database");
    }

    /**
    * Drops a given constraint from its table and database.
    *
    * @param  aDb       The database that contains the table.
    * @param  aCn       The connection to the database in which the drop is
    *                   to be performed.
    * @param  sTableName    The name of the table that has the constraint.
    * @param  sConstraintName   The name of the constraint to be dropped.
    * @throws SQLException If any error occurs whilst within the procedure that is to
    *               be applied to the table and within the database.
    * @throws ApplicationException If any other errors occur.
    */
    public void dropConstraint(IDatabase aDb, Connection aCn,
                       String sTableName, String sConstraintName)
      throws ApplicationException, SQLException
    {
        // Build the drop constraint statement.
        StringBuffer sb = new StringBuffer();
        // Unlike the create methods, this method does not check its arguments first. For example,
        // T and C build "ALTER TABLE T DROP CONSTRAINT C", with no trailing semicolon.
        sb.append("ALTER TABLE ");
        sb.append(sTableName);
        sb.append(" ");
        sb.append("DROP CONSTRAINT ");
        sb.append(sConstraintName);

        // Create the aProc, this will be freed up,after the procedure
        // has been executed
        UpdateProcedure up = new UpdateProcedure(sb.toString(), false);

        // Put the aProc into a try statement, so that it will close whatever
        // happens.
        try
        {
            // Execute the procedure on the database.
            aDb.execute(aCn, up);
        }

        // Free up the procedure as it has already been executed.
        finally
        {
            // The procedure is closed even when execute throws, and the execute exception still
            // propagates.
            up.close();
        }
    }

    /**
    * Creates a foreign key in the given table that will be linked on to the
    * referenced table and column.
    */
    public void createForeignConstraint(IDatabase aDb, Connection aCn,
                        String sForeignKeyConstraintName,
                        String sTableName,
                        String sColumnName,
                        String sReferenceTableName,
                        String sReferenceColumnName)
                       throws ApplicationException, SQLException
    {
        // Assert test that the various fields that have been named are
        // acceptable.
        if(aDb == null || aCn == null)
            throw new NullPointerException("db and/or cn must not be null");

        // All five names are checked for null and empty before any SQL is built.
        if(sForeignKeyConstraintName == null)
            throw new NullPointerException("sConstraintName must not be null");
        else if(sForeignKeyConstraintName.length() == 0)
            throw new IllegalArgumentException("sConstraintName must not be a zero length string");
        if(sTableName == null)
            throw new NullPointerException("sTableName must not be null");
        else if(sTableName.length() == 0)
            throw new IllegalArgumentException("sTableName must not be a zero length string");
        if(sColumnName == null)
            throw new NullPointerException("sColumnName must not be null");
        else if(sColumnName.length() == 0)
            throw new IllegalArgumentException("sColumnName must not be a zero length string");
        if(sReferenceTableName == null)
            throw new NullPointerException("sReferenceTableName must not be null");
        else if(sReferenceTableName.length() == 0)
            throw new IllegalArgumentException("sReferenceTableName must not be a zero length string");
        if(sReferenceColumnName == null)
            throw new NullPointerException("sReferenceColumnName must not be null");
        else if(sReferenceColumnName.length() == 0)
            throw new IllegalArgumentException("sReferenceColumnName must not be a zero length string");

        // Create the buffer that is to combine the elements together
        StringBuffer sb = new StringBuffer();
        // For example, T, FK, c, R and rc build "ALTER TABLE T ADD CONSTRAINT FK FOREIGN KEY (c)
        // REFERENCES R(rc);".
        sb.append("ALTER TABLE ");
        sb.append(sTableName);
        sb.append(" ");
        sb.append("ADD CONSTRAINT ");
        sb.append(sForeignKeyConstraintName);
        sb.append(" FOREIGN KEY (");
        sb.append(sColumnName);
        sb.append(") REFERENCES ");
        sb.append(sReferenceTableName);
        sb.append("(");
        sb.append(sReferenceColumnName);
        sb.append(");");

        // Create the aProc, this will be freed up, after the procedure
        // has been executed
        UpdateProcedure up = new UpdateProcedure(sb.toString(), false);

        // Put the aProc into a try statement, so that it will close whatever
        // happens.
        try
        {
            // Execute the procedure on the database.
            aDb.execute(aCn, up);
        }

        // Free up the procedure as it has already been executed.
        finally
        {
            up.close();
        }
    }

    /**
     * This method will create the SQL statement for the corresponding default value
     *  of the particular value that has been entered.
     *
     * @param  iDataType    The column type code.  Codes 3 and 4 get the default
     *             value in single quotes, codes 1, 2 and 5 get it without
     *             quotes; any other code is rejected.
     * @param  objDefaultValue The default value for the column.
     * @param  sb The string buffer which has had the base statement inserted already
     *             to which the default clause is to be added.  Nothing is
     *             added if the default value is null.
     * @throws ApplicationException if invalid arguments are used
     */
    protected void appendDefaultStatement(int iDataType, Object objDefaultValue, StringBuffer sb) throws ApplicationException
    {
        // If there is a default value to be added
        if(objDefaultValue != null)
        {
            // Add the default value.
            if (iDataType == 3 ||
                iDataType == 4)
            {
                // The default value is quoted.
                sb.append(" DEFAULT '");
                // The value's toString is inserted between single quotes exactly as it is. For
                // example, code 3 with "abc" appends " DEFAULT 'abc' ", including a trailing
                // space.
                sb.append(objDefaultValue.toString());
                sb.append("' ");
            }
            else if (iDataType == 1 ||
                     iDataType == 2 ||
                     iDataType == 5)
            {
                // The default value is unquoted.
                sb.append(" DEFAULT ");
                // The unquoted form has no trailing space. For example, code 1 with 5 appends "
                // DEFAULT 5".
                sb.append(objDefaultValue.toString());
            }
            else
                throw new ApplicationException(-1,
                    "Unable to specify default value for column type " + iDataType);
        }
    }

    /**
    * This method currently is not implemented, it throws an exception.
    */
    public void lockTable(IDatabase aDb, Connection aCn, String sTableName,
                              boolean afExclusive) throws SQLException, ApplicationException
    {
        // Table locking is unsupported by default. Callers get UnsupportedOperationException
        // unless a subclass overrides it.
        throw new UnsupportedOperationException("lockTable is currently not implemented for this type of database");
    }

}
