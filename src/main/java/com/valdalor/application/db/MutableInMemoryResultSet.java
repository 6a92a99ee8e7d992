package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Extension of the <code>InMemoryResultSet</code> that exposes a way
 * to delete rows of the resultset by calling the deleteRow(int) method.
 */
public class MutableInMemoryResultSet extends InMemoryResultSet
{
	// -------------------------------------------------------------------------//
	//                             CONSTRUCTOR
	// -------------------------------------------------------------------------//
	public MutableInMemoryResultSet(IDatabase db, ResultSet rs, int iRACSID)
	throws SQLException, ApplicationException
	{
		super(db, rs, iRACSID);
	}

	// -------------------------------------------------------------------------//
	//                             PUBLIC METHODS
	// -------------------------------------------------------------------------//
	/**
	 * Deletes the row from the InMemoryResultSet at the given row index.
	 * @param iRowIndex the row index for the passed-in row (an index of zero represents
	 * the first row) to be deleted from the ResultSet representation.
	 */
	public void deleteRow(int iRowIndex)
	{
		// Later rows shift down by one. To delete several rows, go from the highest index down;
		// for example, delete row 5 before row 2.
		m_listaobjRows.remove(iRowIndex);
	}
}
