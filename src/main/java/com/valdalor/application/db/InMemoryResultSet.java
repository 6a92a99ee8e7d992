package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds all rows of a result set in memory so that they can be read more than once and in any order.
 */
public class InMemoryResultSet
{

    // in memory store of the entire result set, one Object[] per row
    protected ArrayList<Object> m_listaobjRows                                           = null;

    // String = UPPERCASE column name, Integer = 1-based column index.
    private HashMap<String, Integer> m_mapColumnNames        = null;

    // the column names, in column order.
    private String[] m_asColumnNames     = null;

    /**
     * Create an InMemoryResultSet from a ResultSet.
     * 
     * @param database
     *            the database object to use.
     * @param resultSet
     *            the result set to use.
     * @param initialCapacity
     *            the initial capacity of the row list.
     * 
     * @throws SQLException
     *             an SQL exception has occured.
     */
    public InMemoryResultSet(IDatabase database,ResultSet resultSet,int initialCapacity) throws SQLException,ApplicationException
    {

        // Map keys are upper-cased names, which findColumn relies on.
        m_mapColumnNames = database.getMapColumnNames(resultSet);
        m_asColumnNames = database.getColumnNames(resultSet);

        m_listaobjRows = new ArrayList<Object>(initialCapacity);

        // Reads the result set to its end and keeps one Object[] per row.
        for(ResultSetRowWalker resultSetRowWalker = new ResultSetRowWalker(database,resultSet);resultSetRowWalker.next();)
        {
            m_listaobjRows.add(resultSetRowWalker.getRow());
        }

    }

    /**
     * Create an InMemoryResultSet from at most the given number of rows of a ResultSet.
     * 
     * @param database
     *            the database object to use.
     * @param resultSet
     *            the result set to use.
     * @param initialCapacity
     *            the initial capacity of the row list.
     * @param nCountRowsToBind
     *            the maximum number of rows to read.
     * 
     * @throws SQLException
     *             an SQL exception has occured.
     */
    public InMemoryResultSet(IDatabase database,ResultSet resultSet,int initialCapacity,int nCountRowsToBind) throws SQLException,ApplicationException
    {
        m_mapColumnNames = database.getMapColumnNames(resultSet);
        m_asColumnNames = database.getColumnNames(resultSet);

        m_listaobjRows = new ArrayList<Object>(initialCapacity);
        ResultSetRowWalker resultSetRowWalker = new ResultSetRowWalker(database,resultSet);
        // Keeps at most nCountRowsToBind rows. Zero or a negative count stores none.
        for(int iRow = 0;resultSetRowWalker.next() && iRow < nCountRowsToBind;iRow++)
        {
            m_listaobjRows.add(resultSetRowWalker.getRow());
        }

    }

    /**
     * Creates a new instance of this <tt>InMemoryResultSet</tt> that shares the rows of the provided source one.
     * 
     * @param source
     *            a <tt>InMemoryResultSet</tt>
     * 
     * @throws SQLException
     *             is never thrown.
     */
    public InMemoryResultSet(final InMemoryResultSet source) throws SQLException
    {
        // The list and arrays are shared, not copied, so a change to the rows shows in both
        // objects.
        this.m_mapColumnNames = source.m_mapColumnNames;
        this.m_asColumnNames = source.m_asColumnNames;

        this.m_listaobjRows = source.m_listaobjRows;
    }
    
    // ------------------------------------------------
    // Public Access Methods
    // ------------------------------------------------

    /**
     * Return the count of rows in this result set.
     * 
     * @return the count of rows in this result set.
     */
    public int getCountRows()
    {
        return (m_listaobjRows.size());
    }

    /**
     * Return a single row of records from the in-memory result set.
     * 
     * @param iRowIndex
     *            the row index to get
     * 
     * @return the row of records from the result set.
     */
    public Object[] getRow(int iRowIndex)
    {
        // iRowIndex is 0-based. An index outside 0 to getCountRows() - 1 throws
        // IndexOutOfBoundsException.
        return ((Object[]) m_listaobjRows.get(iRowIndex));
    }

    /**
     * Return an object stored in this in-memory result set.
     * 
     * @param iRowIndex
     *            the row index to get the object from.
     * @param iColumnIndex
     *            the 1-based column index you want to retrieve the object from.
     * 
     * @return the object required.
     */
    public Object getObject(int iRowIndex, int iColumnIndex)
    {
        // Column 1 maps to array element 0.
        return (getRow(iRowIndex)[iColumnIndex - IDatabase.COLUMN_TO_ARRAY_INDEX_OFFSET]);
    }

    /**
     * Return an object stored in this in-memory result set.
     * 
     * @param iRowIndex
     *            the row index to get the object from.
     * @param sColumnName
     *            the name of the column you want to retrieve the object from.
     * 
     * @return the object required.
     */
    public Object getObject(int iRowIndex, String sColumnName)
    {
        return (getRow(iRowIndex)[findColumn(sColumnName) - IDatabase.COLUMN_TO_ARRAY_INDEX_OFFSET]);
    }

    /**
     * Return the column index of the argument.
     * 
     * @param sColumnName
     *            the name of the column to return.
     * 
     * @return the 1-based index of the column named.
     */
    public int findColumn(String sColumnName)
    {
        // Column names match regardless of case because the lookup key is upper-cased.
        return m_mapColumnNames.get(sColumnName.toUpperCase()).intValue();
    }

    /**
     * Return the name of the column specified in the argument.
     * 
     * @param iColumnIndex
     *            the 1-based column index for which the name must be obtained.
     * 
     * @return the name of the column specified in the argument.
     */
    public String getColumnName(int iColumnIndex)
    {
        return m_asColumnNames[iColumnIndex - IDatabase.COLUMN_TO_ARRAY_INDEX_OFFSET];
    }

    /**
     * Returns the array of column names.
     * 
     * @return the array of column names.
     */
    public String[] getColumnNames()
    {
        // Returns the internal array, so writing to it changes this result set and any that share
        // it.
        return (this.m_asColumnNames);
    }

}
