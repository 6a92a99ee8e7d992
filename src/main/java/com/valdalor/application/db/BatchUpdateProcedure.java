package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A batch update procedure.
 *
 */
public class BatchUpdateProcedure implements ISupportsMSJDBC, ISupportsMckoi, ISupportsDerby
{

    /**
     * Not final because close() sets it to null.
     */
    PreparedStatement m_preparedStatement;
    private final String m_sTableName;
    private final int m_iKeyIndexIntoParameterArray;
    private final Connection m_cn;

    private static final int NO_KEY = -1;
    /**
     * True only between addBatchRow and the next execute, so execute can skip an empty batch.
     */
    private boolean m_fHasBatchRows = false;


    /**
     * Creates a <code>BatchUpdateProcedure</code>.
     *
     * @param cn Connection to the database on which this procedure will be executed.
     */
    BatchUpdateProcedure(Connection cn, String sSQLStatment,
                         int iKeyIndexIntoParameterArray) throws SQLException
    {
        if (cn == null)
        {
            throw new NullPointerException("cn must not be null");
        }
        else if (sSQLStatment == null || sSQLStatment.length() == 0)
        {
            throw new IllegalArgumentException("sSQLStatment must not be null or an empty string");
        }

        // Prepared once per instance and reused for every batch until close().
        m_preparedStatement = cn.prepareStatement(sSQLStatment);

        assert m_preparedStatement != null;

        m_cn = cn;
        // When no table name is found this stays null, and notifyObjectCacheOfInvalidations then
        // invalidates nothing.
        m_sTableName = UpdateProcedure.parseSQLStatementForTableName(sSQLStatment);
        // NO_KEY (-1) invalidates every object that depends on the table. Any other value indexes
        // the parameter array given to notifyObjectCacheOfInvalidations and is not range-checked
        // here.
        m_iKeyIndexIntoParameterArray = iKeyIndexIntoParameterArray;

        return;
    }

    static BatchUpdateProcedure createBatchUpdateProcedureMckoi(Connection cn, String sSQLStatment,
                                                  int iKeyIndexIntoParameterArray) throws SQLException
    {
        return new BatchUpdateProcedure(cn, sSQLStatment, iKeyIndexIntoParameterArray);

    }

    static BatchUpdateProcedure createBatchUpdateProcedureDerby(Connection cn, String sSQLStatment,
                                                  int iKeyIndexIntoParameterArray) throws SQLException
    {
        // For Derby, only the Mckoi IF(a, b, c) expressions are rewritten to CASE before
        // preparing.
        return new BatchUpdateProcedure(cn, DbUtils.convertSQLToDerby(sSQLStatment), iKeyIndexIntoParameterArray);

    }

    static BatchUpdateProcedure createBatchUpdateProcedureMSJDBC(Connection cn, String sSQLStatment,
                                                  int iKeyIndexIntoParameterArray) throws SQLException
    {
        // For SQL Server, "||" becomes "+", IF becomes CASE, and double becomes DOUBLE PRECISION
        // before preparing.
        return new BatchUpdateProcedure(cn, DbUtils.convertSQLToMSJDBC(sSQLStatment), iKeyIndexIntoParameterArray);

    }

    /**
     * Notify the given object cache of those database objects contained in the cache which
     * have been invalidated as a result of running this action.  If necessary, the caller
     * should follow up the call to this method with a flush operation on the object cache.
     *
     * @param owningObjectCache Object cache to notify.
     * @param aobjParameterValues The parameter values passed to the method.
     */
    public void notifyObjectCacheOfInvalidations (ObjectCache owningObjectCache,
                                     Object[] aobjParameterValues)
    {
        // The key path reads aobjParameterValues[m_iKeyIndexIntoParameterArray], so that array
        // must be at least index + 1 long.
        if  (m_sTableName == null)
        {
            // no table name was found in the statement, so there is nothing to invalidate
            return;
        }
        else if (m_iKeyIndexIntoParameterArray == NO_KEY)
        {
            // no key was specified; therefore we need to invalidate all
            // objects that are dependent upon the table
            owningObjectCache.queueInvalidationOfObjectsDependentUpon(m_cn, m_sTableName);
        }
        else
        {
            // assume that the parameter indicated by iKeyIndexIntoParameterArray is the key
            owningObjectCache.queueInvalidationOfObjectsDependentUpon(m_cn, m_sTableName,
                aobjParameterValues[m_iKeyIndexIntoParameterArray]);
        }
    }

    /**
     * Adds a batch row. The values are bound to the statement parameters in
     * the order in which they appear in the array.
     */

    void addBatchRow(final IDatabase db, final Object[] ao) throws SQLException, ApplicationException
    {
        if (db == null)
        {
            throw new NullPointerException("db must not be null");
        }
        else if (ao == null)
        {
            throw new NullPointerException("ao must not be null");
        }

        // JDBC parameter indexes start at 1, so ao[0] binds to the first '?', ao[1] to the second,
        // and so on.
        for (int i = 0; i < ao.length; ++i)
        {
            db.setStatementParameter(m_preparedStatement, i + 1, ao[i]);
        }

        // Only queues the row on the statement; nothing reaches the database until execute().
        m_preparedStatement.addBatch();

        // Flag that there are batch rows waiting to be executed
        m_fHasBatchRows = true;
    }

    /**
     * db and cn are ignored; the batch always runs on the connection the statement was prepared
     * on.
     */
    public int[] executeBatchMSJDBC(final IDatabase db, final Connection cn) throws SQLException, ApplicationException
    {
        return execute();
    }

    public int[] executeBatchMckoi(final IDatabase db, final Connection cn) throws SQLException, ApplicationException
    {
        return execute();
    }

    public int[] executeBatchDerby(final IDatabase db, final Connection cn) throws SQLException, ApplicationException
    {
        return execute();
    }

    /**
     * Executes the batch rows added so far; returns an empty array if no
     * rows have been added.
     */

    public int[] execute() throws SQLException
    {
        // Avoids calling executeBatch with nothing queued; the caller gets a zero-length array.
        if (!m_fHasBatchRows)
        {
            return new int[0];
        }

        // Returns one update count per row, in addBatch order. If this throws, clearBatch and the
        // flag reset are not reached, so the flag stays set.
        int[] a = m_preparedStatement.executeBatch();

        // Clear the batch rows
        m_preparedStatement.clearBatch();

        // No batch rows remain pending
        m_fHasBatchRows = false;

        return a;
    }


    // Throwing unsupported exception methods

    /**
     * Executes this procedure; NOT currently implemented in this class.
     */

    public int executeMSJDBC(final IDatabase db, final Connection cn, final Object[] parameterValues) throws SQLException, ApplicationException
    {
        // Single-row and array-batch execution are not offered here; rows go through addBatchRow
        // and then execute().
        throw new UnsupportedOperationException("This method is not implemented for class BatchUpdateProcedure.");
    }

    public int[] executeBatchMSJDBC(final IDatabase db, final Connection cn, final Object[][] aaobjParameterValues) throws SQLException, ApplicationException
    {
        throw new UnsupportedOperationException("This method is not implemented for class BatchUpdateProcedure.");
    }

    /**
     * Executes this procedure; NOT currently implemented in this class.
     */

    public int executeMckoi(final IDatabase db, final Connection cn, final Object[] parameterValues) throws SQLException, ApplicationException
    {
        throw new UnsupportedOperationException("This method is not implemented for class BatchUpdateProcedure.");
    }

    public int[] executeBatchMckoi(final IDatabase db, final Connection cn, final Object[][] aaobjParameterValues) throws SQLException, ApplicationException
    {
        throw new UnsupportedOperationException("This method is not implemented for class BatchUpdateProcedure.");
    }

    /**
     * Executes this procedure; NOT currently implemented in this class.
     */

    public int executeDerby(final IDatabase db, final Connection cn, final Object[] parameterValues) throws SQLException, ApplicationException
    {
        throw new UnsupportedOperationException("This method is not implemented for class BatchUpdateProcedure.");
    }

    public int[] executeBatchDerby(final IDatabase db, final Connection cn, final Object[][] aaobjParameterValues) throws SQLException, ApplicationException
    {
        throw new UnsupportedOperationException("This method is not implemented for class BatchUpdateProcedure.");
    }


    /**
     * Closes this resource.
     */
    public void close() throws SQLException
    {
        // A second close() fails, because the statement is already null. After close, addBatchRow
        // also fails, while execute() with no pending rows still returns an empty array.
        assert m_preparedStatement != null;
        m_preparedStatement.close();
        m_preparedStatement = null;
    }
}
