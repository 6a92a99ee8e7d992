package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Wrapper for a JDBC ResultSet that caches the rows returned by the query
 * in an array of objects such that values in the keyed column	are efficiently
 * mapped to the row index. Users can call deleteRow(int) to remove a row from
 * the <code>ResultSet</code>; the key index is then rebuilt.
 */
public class MutableInMemoryKeyedResultSet extends InMemoryKeyedResultSet
{
	// -------------------------------------------------------------------------//
	//                             CONSTRUCTOR
	// -------------------------------------------------------------------------//
	public MutableInMemoryKeyedResultSet
	(
		int			iRACSID,
		IDatabase	db,
		ResultSet	rs,
		int			iSQLColumnIndex
	)
	throws SQLException, ApplicationException
	{
		super(iRACSID, db, rs, iSQLColumnIndex);
	}

	public MutableInMemoryKeyedResultSet
	(
		String		sRACSID,
		IDatabase	db,
		ResultSet	rs,
		int			iSQLColumnIndex
	)
	throws SQLException, ApplicationException
	{
		super(sRACSID, db, rs, iSQLColumnIndex);
	}

	public MutableInMemoryKeyedResultSet
	(
		int					iRACSID,
		InMemoryResultSet	rs
	)
	throws SQLException
	{
		super(iRACSID, rs);
	}

	public MutableInMemoryKeyedResultSet
	(
		String				sRACSID,
		InMemoryResultSet	rs
	)
	throws SQLException
	{
		super(sRACSID, rs);
	}

	public void deleteRow(int iRowIndex)
	{
		// Removing a row shifts every later row down by one, which makes all stored row indexes
		// past iRowIndex stale.
		m_listaobjRows.remove(iRowIndex);
		// The whole key map is dropped and rebuilt from the remaining rows, so each delete costs a
		// full pass over the rows.
		m_mapKeyedColumnValuesToRowIndexes = null;
		initializeKeyedIndex(m_iKeyedColumnIndex);
	}
}
