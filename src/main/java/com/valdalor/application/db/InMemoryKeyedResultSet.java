package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Adds a lookup from the values of one key column to the row holding each value.
 */
public class InMemoryKeyedResultSet extends InMemoryResultSet
{
    // ------------------------------------------------
    // Instance variables
    // ------------------------------------------------

    protected HashMap<Object,Integer> m_mapKeyedColumnValuesToRowIndexes      = null;
    /**
     * 1-based, as for getObject(int, int).
     */
    protected int m_iKeyedColumnIndex;

    // ------------------------------------------------
    // Constructors
    // ------------------------------------------------

    /**
     * Create an InMemoryKeyedResultSet from the provided ResultSet.
     * 
     * @param iKeyedColumnIndex
     *            the 1-based index of the column whose values are the keys.
     * @param database
     *            the database object to use.
     * @param resultSet
     *            the result set.
     * @param initialCapacity
     *            the initial capacity of the row list.
     * 
     * @throws SQLException
     *             an SQL exception has occured.
     */
    public InMemoryKeyedResultSet(int iKeyedColumnIndex,IDatabase database,ResultSet resultSet,int initialCapacity) throws SQLException,ApplicationException
    {
        // Load the contents of the ResultSet in to the in-memory object.
        super(database,resultSet,initialCapacity);

        // Set the keyed column's index.
        m_iKeyedColumnIndex = iKeyedColumnIndex;

        // Initialise the look-up index using the keyed column's index.
        initializeKeyedIndex(m_iKeyedColumnIndex);
    }

    /**
     * Create an InMemoryKeyedResultSet from the provided ResultSet.
     * 
     * @param sKeyedColumnName
     *            the name of the column whose values are the keys.
     * @param database
     *            the database object to use.
     * @param resultSet
     *            the result set.
     * @param initialCapacity
     *            the initial capacity of the row list.
     * 
     * @throws SQLException
     *             an SQL exception has occured.
     */
    public InMemoryKeyedResultSet(String sKeyedColumnName,IDatabase database,ResultSet resultSet,int initialCapacity) throws SQLException,ApplicationException
    {
        // Load the contents of the ResultSet in to the in-memory object.
        super(database,resultSet,initialCapacity);

        // Initialise the look-up index using the keyed column's name.
        initializeKeyedIndex(findColumn(sKeyedColumnName));
    }

    /**
     * Create an InMemoryKeyedResultSet from the provided InMemoryResultSet.
     * 
     * @param iKeyedColumnIndex
     *            the 1-based index of the column whose values are the keys.
     * @param source
     *            the InMemoryResultSet where to take the results from.
     * 
     * @throws SQLException
     *             an SQL exception has occured.
     */
    public InMemoryKeyedResultSet(int iKeyedColumnIndex,InMemoryResultSet source) throws SQLException
    {
        // The row list is shared with source, and the key index is built over those shared rows.
        super(source);

        // Initialise the look-up index using the keyed column's index.
        initializeKeyedIndex(iKeyedColumnIndex);
    }

    /**
     * Create an InMemoryKeyedResultSet from the provided InMemoryResultSet.
     * 
     * @param sKeyedColumnName
     *            the name of the column whose values are the keys.
     * @param source
     *            the InMemoryResultSet where to take the results from.
     * 
     * @throws SQLException
     *             an SQL exception has occured.
     */
    public InMemoryKeyedResultSet(String sKeyedColumnName,InMemoryResultSet source) throws SQLException
    {
        super(source);

        // Initialise the look-up index using the keyed column's name.
        initializeKeyedIndex(findColumn(sKeyedColumnName));
    }

    // ------------------------------------------------
    // Public Access Methods
    // ------------------------------------------------
    
    public Object getObject(Object objKeyedColumnValue,int index)
    {
        // index is the 1-based column index.
        return (getObject(getRowIndexFromKeyedColumnValue(objKeyedColumnValue), index));
    }

    /**
     * Return an object stored in this in-memory result set.
     * 
     * @param objKeyedColumnValue
     *            the value of the keyed column.
     * @param sColumnName
     *            the name of the column you want to retrieve the object from.
     * 
     * @return the object required.
     */
    public Object getObject(Object objKeyedColumnValue,String sColumnName)
    {
        return (getObject(getRowIndexFromKeyedColumnValue(objKeyedColumnValue), sColumnName));
    }

    // ------------------------------------------------
    // Private Instance Methods
    // ------------------------------------------------
    
    private int getRowIndexFromKeyedColumnValue(Object objKeyedColumnValue)
    {
        // Keys match by equals and hashCode on the values as read. For example, a Long key will
        // not find an Integer column value of 5.
        Integer iRowIndex = m_mapKeyedColumnValuesToRowIndexes.get(objKeyedColumnValue);
        if (iRowIndex == null)
        {
            throw new IllegalArgumentException("No row has the keyed column value " + objKeyedColumnValue + ".");
        }
        return (iRowIndex);
    }

    /**
     * Only the lower bound is checked here. An index past the last column throws
     * ArrayIndexOutOfBoundsException once there is a row. With duplicate keys the later row wins,
     * and a null value is stored as the null key.
     */
    protected void initializeKeyedIndex(int iKeyedColumnIndex)
    {
        if (iKeyedColumnIndex <= 0)
        {
            throw new IllegalArgumentException("iKeyedColumnIndex must be >= 1.");
        }
        m_iKeyedColumnIndex = iKeyedColumnIndex;
        // Sized to the row count, since every row adds one entry.
        m_mapKeyedColumnValuesToRowIndexes = new HashMap<Object,Integer>(getCountRows());
        for(int i = 0;i < getCountRows();i++)
        {
            m_mapKeyedColumnValuesToRowIndexes.put(getRow(i)[iKeyedColumnIndex - 1], i);
        }
    }
}
