/*
 * Runs one fixed SQL text as a read-only, forward-only prepared query on whichever of three
 * database dialects the caller picks. Each execute method converts the SQL for its dialect where
 * needed and lets DbUtils.preprocessQuery produce the final SQL and parameters, which executeSQL
 * then runs. An integer query returns the first column of the first row and closes itself. A
 * result-set query returns 0 and leaves the result set open on the Procedure for getResultSet or a
 * walker, so the caller must call close. It requests repeatable-read isolation, queues no cache
 * invalidations, and rejects every batch method.
 */
package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class QueryProcedure extends Procedure implements 
        ISupportsMSJDBC, ISupportsMckoi, ISupportsDerby
{
    /**
     * Selects what executeSQL does after running the query; only these two values pass the
     * constructor.
     */
    public final static int RETURNS_RESULTSET = 0;
    public final static int RETURNS_INTEGER = 1;

    private String m_sSQLStatement = null;
    private int m_iSQLStatementType = RETURNS_RESULTSET;

    /**
     * Rejects null SQL with NullPointerException, and rejects empty SQL or any other type code,
     * such as 2, with IllegalArgumentException.
     */
    public QueryProcedure(String sSQLStatement, int iSQLStatementType)
    {
        super(Connection.TRANSACTION_REPEATABLE_READ);

        if (sSQLStatement == null)
        {
            throw new NullPointerException("Argument sSQLStatement must not be null.");
                
        }
        
        if (sSQLStatement.length() == 0)
        {
            throw new IllegalArgumentException("Argument sSQLStatement cannot be an empty string.");
        }
        
        if ((iSQLStatementType != RETURNS_RESULTSET) && (iSQLStatementType != RETURNS_INTEGER))
        {
            throw new IllegalArgumentException("Argument iSqlStatementType must be one of the defined constants.");
        }
        
        m_iSQLStatementType = iSQLStatementType;
        m_sSQLStatement = sSQLStatement;
    }
                
    public int executeMckoi(IDatabase db, Connection connection, Object[] parameters) throws SQLException, ApplicationException
    {
        // Mckoi gets the SQL unconverted. The preprocessed SQL and parameter array, not the
        // originals, are what run.
        DbUtils.QueryData qd = DbUtils.preprocessQuery(m_sSQLStatement , parameters);
        
        return executeSQL(db, connection, qd.getSql(), qd.getAobjParameters());        
    }

    public int executeMSJDBC(IDatabase db, Connection connection, Object[] parameters) throws SQLException, ApplicationException
    {
        // The MSJDBC and Derby paths differ from Mckoi only in converting the SQL first.
        DbUtils.QueryData qd = DbUtils.preprocessQuery(DbUtils.convertSQLToMSJDBC(m_sSQLStatement), parameters);
        
        return executeSQL(db, connection, qd.getSql(), qd.getAobjParameters());
    }

    public int executeDerby(IDatabase db, Connection connection, Object[] parameters) throws SQLException, ApplicationException
    {
        DbUtils.QueryData qd = DbUtils.preprocessQuery(DbUtils.convertSQLToDerby(m_sSQLStatement), parameters);
        
        return executeSQL(db, connection, qd.getSql(), qd.getAobjParameters());
    }
    
    /**
     * Queries change nothing, so the connection's invalidation queue in ObjectCache stays as it
     * is.
     */
    @Override
    public void notifyObjectCacheOfInvalidations(final Connection conn, final ObjectCache objCache, Object[] params)
    {
        // No invalidations - nothing happens here.
    }

    /**
     * Because the result set is TYPE_FORWARD_ONLY, a ResultSetRowWalker over a kept result set is
     * not scroll-capable: its getRowCount throws IllegalStateException, and it can only move
     * forward.
     */
    private int executeSQL(IDatabase db, Connection connection, String sSQL, Object[] parameters) throws SQLException, ApplicationException
    {
        PreparedStatement preparedStatement = null;
        preparedStatement = connection.prepareStatement(
								sSQL,
                                ResultSet.TYPE_FORWARD_ONLY,
                                ResultSet.CONCUR_READ_ONLY
                            );

        // We must call setStatement here so that this statement is 
        // closed properly in Procedure.close.
        setStatement(preparedStatement);
    
        // With null parameters no placeholders are bound and the statement runs as prepared.
        if (parameters != null)
        {
            db.setStatementParameters(preparedStatement, parameters);
        }

        // executeQuery is used even for RETURNS_INTEGER, so the SQL must produce a result set.
        ResultSet rs = preparedStatement.executeQuery();
        setResultSet(rs);    
        
        if (m_iSQLStatementType == RETURNS_INTEGER)
        {
            try
            {
                // An empty result throws ApplicationException -1. Either way the finally block
                // closes the result set and statement, so nothing stays open on this path.
                return this.getIntegerResultFromFirstColumnOfFirstRow();
            }
    
            finally
            {
                close();
            }
        }
        
        else
        {
            // This 0 carries no meaning and is not a row count. The open result set is read
            // through getResultSet and released by close.
            return 0;
        }
    }

    /**
     * None of the batch entry points is supported; each throws UnsupportedOperationException
     * whatever its arguments.
     */
    public int[] executeBatchMSJDBC(IDatabase db, Connection connection, Object[][] args) throws SQLException, ApplicationException 
    {
        throw new UnsupportedOperationException("This method is not implemented for class QueryProcedure.");  
    }

    public int[] executeBatchDerby(IDatabase db, Connection connection, Object[][] args) throws SQLException, ApplicationException 
    {
        throw new UnsupportedOperationException("This method is not implemented for class QueryProcedure.");
    }

    public int[] executeBatchMckoi(IDatabase db, Connection connection, Object[][] args) throws SQLException, ApplicationException 
    {
        throw new UnsupportedOperationException("This method is not implemented for class QueryProcedure.");
    }    
    
    public int[] executeBatchMSJDBC(IDatabase db, Connection connection) throws SQLException, ApplicationException    
    {
        throw new UnsupportedOperationException("This method is not implemented for class QueryProcedure.");
    }
    
    public int[] executeBatchMckoi(IDatabase db, Connection connection) throws SQLException, ApplicationException 
    {
        throw new UnsupportedOperationException("This method is not implemented for class QueryProcedure.");
    }

    public int[] executeBatchDerby(IDatabase db, Connection connection) throws SQLException, ApplicationException 
    {
        throw new UnsupportedOperationException("This method is not implemented for class QueryProcedure.");
    }
}
