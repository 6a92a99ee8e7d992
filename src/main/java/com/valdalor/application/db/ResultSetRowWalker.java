package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * This class provides a collection of methods which makes it easier to iterate over
 * the row's of a result set, treating each row as an array of column values obtained
 * through the IDatabase.
 * 
 * The values of the current row are read once and cached until the cursor is moved.
 * 
 * ResultSetRowWalker is *not* threadsafe.
 */
public class ResultSetRowWalker {
    // The current row from the result set, or null if
    // the row has not been retrieved since the cursor
    // was last moved.
    private Object[] m_asRowValues = null;

    // The result set which is being walked through.
    private ResultSet m_rs = null;
    /**
     * Supplies column value conversion, column names and relative cursor movement.
     */
    private IDatabase m_db = null;

    // The row number tracked by next() and skip(), given
    // that the first row is row 1.
    private int m_iCurrentRowNumber = 0;

    public ResultSetRowWalker(final IDatabase db, final ResultSet rs) 
    {
        m_db = db;
        m_rs = rs;
    }

    /**
     * The row number is incremented even when next() returns false, so after the last row it is
     * one past the last row. The cached row is cleared before the cursor moves.
     */
    public boolean next() throws SQLException, ApplicationException
    {
        m_iCurrentRowNumber++;

        m_asRowValues = null;

        try
        {
            return m_rs.next();
        }

        catch (SQLException ex)
        {
            // These transaction-rollback SQL states are reported as ApplicationException(-205);
            // any other SQLException is rethrown unchanged.
            if ("40001".equals(ex.getSQLState()) || "40XL1".equals(ex.getSQLState()) || "40XL2".equals(ex.getSQLState()))
            {
                throw new ApplicationException(-205, ex);
            }

            else
            {
                throw ex;
            }
        }
    }

    public void beforeFirst() throws SQLException
    {
        m_iCurrentRowNumber = 0;
        m_asRowValues = null;
        m_rs.beforeFirst();
    }

    public boolean absolute(int iRowNum) throws SQLException
    {
        m_iCurrentRowNumber = iRowNum;
        m_asRowValues = null;
        return m_rs.absolute(iRowNum);
    }

    /**
     * A count of zero returns true without touching the cursor or the cached row.
     */
    public boolean skip(int iRowCount) throws SQLException
    {
        if (iRowCount == 0)
        {
            return true;
        }
        
        m_iCurrentRowNumber += iRowCount;
        m_asRowValues = null;
        return m_db.relative(m_rs, iRowCount);
    }

    public int getRowNumber() throws SQLException
    {
        // The check is skipped for Derby. For other databases the tracked number must equal the
        // driver's getRow().
        assert (m_db instanceof DerbyDatabaseImpl) || (m_iCurrentRowNumber == m_rs.getRow());

        return m_iCurrentRowNumber;
    }

    /**
     * Reads the row once per cursor position. The cached array itself is returned, so a caller's
     * changes to it are seen by later getObject calls until the cursor moves.
     */
    public Object[] getRow() throws SQLException, ApplicationException
    {
        // Each index in the array corresponds to the column index of the original
        // result set, minus one.
        if (m_asRowValues == null)
        {
            ResultSetMetaData meta = m_rs.getMetaData();

            // Resize to the appropriate number of columns.
            m_asRowValues = new Object[meta.getColumnCount()];

            // Populate each index in the array with the corresponding value appropriately
            // from the result set.
            for (int i = 1; i <= meta.getColumnCount(); i++)
            {
                // Column i is stored at index i - 1; for example, column 1 goes to index 0.
                m_asRowValues[i - 1] = m_db.getObject(m_rs, i, meta);
            }
        }

        return m_asRowValues;
    }

    public Object getObject(final int iColumnIndex) throws SQLException, ApplicationException
    {
        getRow();

        return m_asRowValues[getRowObjectArrayIndexFromColumn(iColumnIndex)];
    }

    public Object getObject(final String sColumnName) throws SQLException, ApplicationException
    {
        getRow();

        return m_asRowValues[getRowObjectArrayIndexFromColumn(sColumnName)];
    }

    public int getRowObjectArrayIndexFromColumn(final String sColumnName) throws SQLException
    {
        int iColumnNumber = findColumn(sColumnName);
        return getRowObjectArrayIndexFromColumn(iColumnNumber);
    }
    
    public int getRowObjectArrayIndexFromColumn(int iColumnNumber) throws SQLException
    {
        // Converts a 1-based JDBC column to a 0-based array index, for example 3 to 2. There is no
        // range check.
        return iColumnNumber - 1;
    }

    public String[] getColumnNames() throws SQLException
    {
        return m_db.getColumnNames(m_rs);
    }

    public int findColumn(final String sColumnName) throws SQLException
    {
        return m_rs.findColumn(sColumnName);
    }
    
    public int getResultSetType() throws SQLException
    {
        if (m_rs == null)
        {
            throw new NullPointerException("This method cannot be called if the underlying result set is null.");
        }

        return m_rs.getType();
    }
    
    /**
     * Without a reset, the cursor is left on the last row. An empty result set returns 0, and its
     * position is not restored.
     */
    public int getRowCount(final boolean bResetPositionAfterCallToMethod) throws SQLException
    {
        // Retrieves the number of rows in the underlying result set, which
        // is only possible if the result set is scrollable.
        
        if (m_rs == null)
        {
            throw new NullPointerException("This method cannot be called if the underlying result set is null.");
        }
        
        final int iScrollPaneRowCount;
        
        // The row count of a result set marked as TYPE_FORWARD_ONLY
        // cannot be determined this way.
        if (!isResultSetScrollCapable())
        {
        	throw new IllegalStateException("The underlying ResultSet must be of type TYPE_SCROLL_INSENSITIVE or TYPE_SCROLL_SENSITIVE");
        }

        // This is 0 if the cursor was before the first row; absolute(0) then puts it back before
        // the first row.
        iScrollPaneRowCount = m_rs.getRow();

        if (m_rs.last())
        {
            final int iRowCount = m_rs.getRow();
      
            assert(iRowCount != 0);

            if (bResetPositionAfterCallToMethod)
            {
                // Return the cursor to the row it was on before the call.
                m_rs.absolute(iScrollPaneRowCount);

                assert(m_rs.getRow() == iScrollPaneRowCount);
            }

            else
            {
                m_iCurrentRowNumber = iRowCount;
                m_asRowValues = null;
            }

            return iRowCount;
        }

        else
        {
            // No rows found.
            return 0;
        }
    }
    
    /**
     * Throws NullPointerException through getResultSetType when there is no result set.
     */
    public boolean isResultSetScrollCapable() throws SQLException
    {
        // A result set is scrollable only if the underlying result set is
        // scrollable.
        return (getResultSetType() == ResultSet.TYPE_SCROLL_INSENSITIVE) ||
        								   (getResultSetType() == ResultSet.TYPE_SCROLL_SENSITIVE);
    }
    
    public boolean isAfterLast() throws SQLException
    {
        if (m_rs == null)
        {
            throw new NullPointerException("This method cannot be called if the underlying result set is null.");
        }
        
        return m_rs.isAfterLast();
    }
    
    public boolean isLast() throws SQLException
    {
        if (m_rs == null)
        {
            throw new NullPointerException("This method cannot be called if the underlying result set is null.");
        }
        
        return m_rs.isLast();
    }
}
