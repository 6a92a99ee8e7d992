package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A Procedure (stored procedure, query, function) represents an action that is performed 
 * on a database.
 * 
 * In some cases a Procedure will contain state such as a ResultSet that is not part of it's initialization, 
 * but as a consequence of it's execution.
 * 
 * When a Procedure is used, it must be closed by calling <b>close</b>, in order to make sure that
 * the statement and result set are closed properly.
 */
public abstract class Procedure 
{
	// The default capacity of an InMemoryResultSet returned by a Procedure.
    private static final int DEFAULT_IN_MEMORY_RESULT_SET_CAPACITY = 10;
    
	// The result set current associated with the Procedure.
    protected ResultSet m_rs = null;

    // The Statement used to retrieve the result set.
    protected Statement m_statement = null;
    
    // The required transaction isolation level.
    private int m_iRequiredTransactionIsolationLevel;

    /**
     * Initializes the Procedure with the given isolation level type.
     * 
     * @param iIsoLevel the isolation level (one of the TRANSACTION_* idents, see
     *                  java.sql.Connection
     */
    protected Procedure(int iIsoLevel)
    {
        m_iRequiredTransactionIsolationLevel = iIsoLevel;
    }
    
    
    /**
     * Returns the ResultSet that is associated with the Statement, or
     * null if no result set is available.
     */
    public ResultSet getResultSet()
    {
        return m_rs;
    }

    public ResultSetRowWalker getResultSetRowWalker(IDatabase db) throws SQLException
    {
        ResultSetRowWalker walker = new ResultSetRowWalker(db, getResultSet());
        return walker;
    }
    
    public InMemoryResultSet getInMemoryResultSet(IDatabase db) throws SQLException, ApplicationException
    {
    	return new InMemoryResultSet(db, getResultSet(), DEFAULT_IN_MEMORY_RESULT_SET_CAPACITY);
    }
    
    /**
     * Advances the cursor to the first row. Throws ApplicationException(-1) when there is no
     * result set or no row; an SQL NULL in the column comes back as 0 from getInt.
     */
    public int getIntegerResultFromFirstColumnOfFirstRow() throws SQLException, ApplicationException
    {
        // The integer result is read from the first column of the first row
        // of the result set.

        if (m_rs == null)
        {
            throw new ApplicationException(-1);
        }

        if (!m_rs.next())
        {
            throw new ApplicationException(-1);
        }

        return m_rs.getInt(1);
    }

    /**
     * Closes this Procedure, closing both the ResultSet and the Statement.
     */
    public void close() throws SQLException
    {
        // The finally block closes the statement even if closing the result set throws. Both
        // fields are nulled, so a second close does nothing and the finalize assertions hold.
        try
        {
            if (m_rs != null)
            {
                m_rs.close();
                m_rs = null;
            }
        }
        
        finally
        {
            if (m_statement != null)
            {
                m_statement.close();
                m_statement = null;
            }
        }
    }
    
    
    /**
     * Returns the required transaction isolation level, this will be one
     * of the TRANSACTION_* ident's in java.sql.Connection.
     */
    public int getRequiredTransactionIsolation()
    {
        return m_iRequiredTransactionIsolationLevel;      
    }
    
    
    /**
     * Sets the underlying Statement.  Subclasses must call this
     * method to set the Statement they are using to execute the
     * procedure, so that Procedure.close() closes it properly.
     * @param statement
     */
    protected void setStatement(Statement statement)
    {
        m_statement = statement;
    }

    
    /**
     * Sets the underlying ResultSet.  Subclasses must call this
     * method to set the ResultSet they are using to execute the
     * procedure, so that Procedure.close() closes it properly.
     * @param rs
     */
    protected void setResultSet(ResultSet rs)
    {
        m_rs = rs;
    }
    
    /**
     * The specified Procedure is responsible for notifying the object cache of
     * the invalidations it causes.
     * 
     * @param conn
     * @param objCache
     * @param params
     */
    abstract public void notifyObjectCacheOfInvalidations(final Connection conn, final ObjectCache objCache, Object[] params); 
    
    /**
     * Checks that close was called before collection; this only has an effect when assertions are
     * enabled.
     */
    @Override
    protected void finalize() throws Throwable
    {
        assert(m_statement == null);
        assert(m_rs == null);
        
        super.finalize();
    }
}
