package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Database implementation for the Mckoi SQL database.
 */
public class MckoiDatabaseImpl extends DefaultDatabaseImpl
{
	// -------------------------------------------------------------------------//
	//                             CONSTANTS
	// -------------------------------------------------------------------------//
	private final static String[] COLUMN_TYPE_DEFINITIONS =
	{
		/* COLUMN_TYPE_DATETIME */
		"timestamp",

		/* COLUMN_TYPE_INTEGER */
		"int",

		/* COLUMN_TYPE_SMALL_INTEGER */
		"smallint",

		/* COLUMN_TYPE_NATIONAL_CHARACTER_VARYING */
		"varchar",

		/* COLUMN_TYPE_NTEXT */
		"TEXT",

		/* COLUMN_TYPE_LONG_INTEGER */
		"bigint"
	};

	// -------------------------------------------------------------------------//
	//                             CONSTRUCTOR
	// -------------------------------------------------------------------------//
	public MckoiDatabaseImpl( String sHost, String sUsername, String sPassword, Boolean bPool ) throws java.lang.Exception
	{
		super(sHost,sUsername,sPassword,bPool);
	}

	// -------------------------------------------------------------------------//
	//                             PUBLIC METHODS
	// -------------------------------------------------------------------------//
	/*#############################################################################

	public int execute
	[
		 IN:  Connection			cn
		 IN:  Procedure			proc
		 IN:  Object[]				aobjParams
		OUT:  int
	]

	#############################################################################*/
	public int execute
	(
		Connection		cn,
		Procedure		proc,
		Object[]			aobjParams
	)
	throws
	SQLException,
	ApplicationException
	{
		// Checked before the instanceof test, so a null procedure is not reported as the wrong
		// type.
		if (proc == null) throw new NullPointerException("procedure must not be null");

		// Only procedures that implement ISupportsMckoi can run here.
		if ( !(proc instanceof ISupportsMckoi) )
		{
			throw new ApplicationException(-1, "procedure must be an instance of "+ISupportsMckoi.class.getName());
		}

		// Push the parameters into the object cache
		super.execute(cn, proc, aobjParams);

		// Run the query
		int iRowsAffected = ((ISupportsMckoi)proc).executeMckoi(this, cn, aobjParams);

		// Clear the object cache of the invalidations
		proc.notifyObjectCacheOfInvalidations(cn, m_objectCache, aobjParams);

		// Any SQLException from the query propagates unchanged. There is no deadlock translation
		// in this class.
		return iRowsAffected;
	}

	/*#############################################################################

	public void executeBatch
	[
		 IN:  Connection				cn
		 IN:  UpdateProcedure	proc
		 IN:  Object[][]				aaobjParams
		OUT:  int[]
	]

	Runs the procedure once for each entry in aaobjParams.

	#############################################################################*/
	public int[] executeBatch
	(
		Connection				cn,
		UpdateProcedure	proc,
		Object[][]				aaobjParams
	)
	throws
	SQLException,
	ApplicationException
	{
		if (proc == null) throw new NullPointerException("procedure must not be null");

		// Push the parameters into the object cache
		super.executeBatch( cn, proc, aaobjParams );

		// Run the query
		int[] aiRowsAffected = proc.executeBatchMckoi(this, cn, aaobjParams);

		// Clear the object cache of the invalidations
		for (int i=0; i<aaobjParams.length; i++)
		{
			proc.notifyObjectCacheOfInvalidations( cn, m_objectCache, aaobjParams[i] );
		}

		return aiRowsAffected;
	}

	/**
	 * Execute a <code>BatchUpdateProcedure</code>.
     * @param cn
     * @param proc
     * @return an array of int where each value represents the
     * number of rows affected by a query.
	 * @throws java.sql.SQLException
     * @throws ApplicationException
	 */
	public int[] executeBatch(Connection cn, BatchUpdateProcedure proc)
	throws
	SQLException,
	ApplicationException
	{
		// A null proc raises NullPointerException from this call. Nothing is pushed to the object
		// cache and no invalidation is sent.
		return proc.executeBatchMckoi(this, cn);
	}

	/**
	 * Creates a BatchUpdateProcedure using the current database type.
     * @param cn
     * @param sQueryText
     * @param iMaximumBatchSize
     * @return a BatchUpdateProcedure which can then be run using
     * executeBatch(Connection, BatchUpdateProcedure).
     * @throws java.sql.SQLException
	 */
	public BatchUpdateProcedure createBatchProcedure(Connection cn, String sQueryText, int iMaximumBatchSize)
	throws
	SQLException
	{
		// The procedure is built for the Mckoi flavour, which matches executeBatchMckoi.
		return BatchUpdateProcedure.createBatchUpdateProcedureMckoi( cn, sQueryText, iMaximumBatchSize );
	}

	/**
	 * Add a column to an existing table.  The iColumnSize parameter is ignored if it
	 * does not apply to the iColumnType parameter.
	 * @param db
	 * @param cn
	 * @param sTableName
	 * @param sColumnName
	 * @param iColumnType
	 * @param iColumnSize
	 * @param iColumnIndexType
	 * @param bAllowsNull
	 * @param objDefaultValue
	 * @throws ApplicationException if there is a problem executing the update.
     * @throws java.sql.SQLException
	 */
	public void addColumn
	(
		IDatabase db,
		Connection cn,
		String sTableName,
		String sColumnName,
		int iColumnType,
		Integer iColumnSize,
		int iColumnIndexType,
		boolean bAllowsNull,
		Object objDefaultValue
	)
	throws ApplicationException, SQLException
	{
		// Check the arguments
		if ( iColumnType < 0 || iColumnType >= COLUMN_TYPE_DEFINITIONS.length )
		{
			throw new IllegalArgumentException( "iColumnType does not point to an element in COLUMN_TYPE_DEFINITIONS" );
		}

		// varchar needs a size
		if ( iColumnType == COLUMN_TYPE_NATIONAL_CHARACTER_VARYING && iColumnSize == null )
		{
			// The size is checked up front because the append below calls toString on it for
			// varchar.
			throw new IllegalArgumentException( "iColumnSize must not be null when iColumnType = IDatabase.COLUMN_TYPE_NATIONAL_CHARACTER_VARYING" );
		}

		// Build the SQL statement
		StringBuffer sb = new StringBuffer();

		sb.append( "ALTER TABLE " );
		sb.append( sTableName );
		sb.append( " ADD " );
		sb.append( sColumnName );
		sb.append( " " );
		sb.append( COLUMN_TYPE_DEFINITIONS[iColumnType] );

		if ( iColumnType == COLUMN_TYPE_NATIONAL_CHARACTER_VARYING )
		{
			sb.append( "(" ).append( iColumnSize.toString() ).append( ")" );
		}

		// Append the part of the statement setting the default value
		// if any is indicated.
		appendDefaultStatement(iColumnType, objDefaultValue, sb);

		// Append the part of the statement setting the column as NOT NULL,
		// if applicable.
		if ( bAllowsNull == false )
		{
			sb.append( " NOT NULL " );
		}

		// Ask for no index on the column
		if (iColumnIndexType == INDEX_NONE)
		{
			// INDEX_NONE asks Mckoi not to index the column. Any nonzero iColumnIndexType leaves
			// the default, and no separate CREATE INDEX is issued.
			sb.append( " INDEX_NONE ");
		}

		// Create a new field
		UpdateProcedure proc = new UpdateProcedure( sb.toString(), false );

		try
		{
			db.execute( cn, proc );
		}
		finally
		{
			proc.close();
		}
	}

	/**
	 * Creates a new table with the given list of columns specified.
	 * Identity columns take their values from a sequence named after the table.
	 * @param db
	 * @param cn
	 * @param sTableName
	 * @param columns
	 * @throws ApplicationException if there is a problem executing the update.
     * @throws java.sql.SQLException
	 */
	public void createTable( IDatabase db, Connection cn, String sTableName, IDatabase.Column[] columns )
	throws ApplicationException, SQLException
	{
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null");
		}

		// Check that sTableName is not null
		if ( sTableName == null )
		{
			throw new NullPointerException( "sTableName must not be null" );
		}

		if ( sTableName.length() == 0 )
		{
			throw new IllegalArgumentException( "sTableName must not be a zero length string" );
		}

		if ( columns == null )
		{
			throw new NullPointerException( "acolumn must not be null" );
		}

		// Build the SQL statement
		StringBuffer sb = new StringBuffer();

		sb.append( "CREATE TABLE " );
		sb.append( sTableName );
		sb.append( " (" );

		for ( int i = 0; i < columns.length; ++i )
		{
			sb.append( columns[i].getColumnName() );
			sb.append( " " );
			sb.append( COLUMN_TYPE_DEFINITIONS[ columns[i].getColumnType() ] );

			// varchar takes a size
			if ( columns[i].getColumnType() == COLUMN_TYPE_NATIONAL_CHARACTER_VARYING )
			{
				sb.append( "(" ).append( columns[i].getColumnSize().toString() ).append( ")" );
			}

			// Add the identity
			if ( columns[i].getIdentityDefaultStartValue() != null )
			{
				// Identity values come from a sequence named after the table, so every identity
				// column in the table draws from that one sequence.
				sb.append( " DEFAULT NEXTVAL('" + sTableName + "')" );
			}

			// Add the column to the primary key
			if ( columns[i].isPrimaryKey() )
			{
				sb.append( " PRIMARY KEY" );
			}

			// Add the not nullable
			if ( columns[i].canbeNull() == false )
			{
				sb.append( " NOT NULL" );
			}

			// Ask for no index on unindexed columns that are not primary keys
			if ( columns[i].getIndexType() == INDEX_NONE && !columns[i].isPrimaryKey() )
			{
				// Primary key columns never get INDEX_NONE.
				sb.append( " INDEX_NONE" );
			}

			if ( i != columns.length - 1 ) sb.append( ", " );
		}

		sb.append( ");" );

		// Run the query
		UpdateProcedure proc = new UpdateProcedure(sb.toString(), false);

		try
		{
			db.execute( cn, proc );
		}
		finally
		{
			proc.close();
		}

		// Commit table schema updates
		db.commit( cn );

		// Now set the sequence of the identity fields to the
		// default identity start value specified.
		for ( int i = 0; i < columns.length; ++i )
		{
			if ( columns[i].getIdentityDefaultStartValue() != null )
			{
				sb = new StringBuffer();

				// For example, table "Orders" with start value 1000 gives "SELECT
				// SETVAL('Orders',1000)". All identity columns share one sequence, so if there are
				// several, the last one's start value is the one that stays.
				sb.append( "SELECT SETVAL('" );
				sb.append( sTableName );
				sb.append( "'," );
				sb.append( columns[i].getIdentityDefaultStartValue() );
				sb.append( ")" );

				QueryProcedure queryproc = new QueryProcedure( sb.toString(), 1 );

				try
				{
					db.execute( cn, queryproc );
				}
				finally
				{
					queryproc.close();
				}
			}
		}
	}

	/**
	 * Locks a table for the rest of the transaction. Mckoi has no LOCK TABLE statement: its
	 * transactions are serializable, and a transaction that has read a table fails on commit if
	 * another transaction has committed a change to that table in the meantime. Reading the table
	 * here puts it under that check, which stands for both a shared and an exclusive lock.
	 * @param db
	 * @param cn
	 * @param sTableName
	 * @param bExclusive
	 * @throws ApplicationException if there is a problem executing the query.
     * @throws java.sql.SQLException
	 */
	public void lockTable( IDatabase db, Connection cn, String sTableName, boolean bExclusive )
	throws SQLException, ApplicationException
	{
		QueryProcedure proc = new QueryProcedure( "SELECT COUNT(*) FROM " + sTableName, 1 );

		try
		{
			db.execute( cn, proc );
		}
		finally
		{
			proc.close();
		}
	}

	/**
	 * Drops a column from a table.
	 * @param db
	 * @param cn
	 * @param sTableName
	 * @param sColumnName
	 * @throws ApplicationException if there is a problem executing the update.
     * @throws java.sql.SQLException
	 */
	public void dropColumn
	(
		IDatabase db,
		Connection cn,
		String sTableName,
		String sColumnName
	)
	throws ApplicationException, SQLException
	{
		// Drop the column
		StringBuffer sb = new StringBuffer();

		// Unlike the SQL Server version, no index is dropped first.
		sb.append( "ALTER TABLE " );
		sb.append( sTableName );
		sb.append( " DROP COLUMN " );
		sb.append( sColumnName );

		UpdateProcedure proc = new UpdateProcedure( sb.toString(), false );

		try
		{
			db.execute( cn, proc );
		}
		finally
		{
			proc.close();
		}
	}
}
