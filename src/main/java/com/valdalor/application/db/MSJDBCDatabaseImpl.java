package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Represents a database connection to a Microsoft(R) SQL Server using MS's
 * direct JDBC driver.
 */
public class MSJDBCDatabaseImpl extends DefaultDatabaseImpl
{
	// -------------------------------------------------------------------------//
	//                             CONSTANTS
	// -------------------------------------------------------------------------//
	private final static String[] COLUMN_TYPE_DEFINITIONS =
	{
		/* COLUMN_TYPE_DATETIME */
		"DATETIME",

		/* COLUMN_TYPE_INTEGER */
		"INT",

		/* COLUMN_TYPE_SMALL_INTEGER */
		"SMALLINT",

		/* COLUMN_TYPE_NATIONAL_CHARACTER_VARYING */
		"NVARCHAR",

		/* COLUMN_TYPE_NTEXT */
		"NTEXT",

		/* COLUMN_TYPE_LONG_INTEGER */
		"BIGINT"
	};

	/**
	 * Maximum number of characters allowed for NVARCHAR under MS SQL Server
	 * (See Microsoft Documentation).
	 */
	public final static int MAX_NVARCHAR_LENGTH = 4000;

	/**
	 * Maximum number of characters allowed for VARCHAR under MS SQL Server
	 * (See Microsoft Documentation).
	 */
	public final static int MAX_VARCHAR_LENGTH = 8000;

	/**
	 * Maximum number of characters allowed for NTEXT under MS SQL Server
	 * (See Microsoft Documentation).
	 */
	public final static int MAX_NTEXT_LENGTH = 1073741823;

	/**
	 * The SQL state code reported when a statement fails because of a deadlock.
	 */
	private final static String SQL_STATE_FOR_DEADLOCK = "40001";

	// -------------------------------------------------------------------------//
	//                             CONSTRUCTOR
	// -------------------------------------------------------------------------//
	/**
	 * Creates an instance of MSJDBCDatabaseImpl.
	 * @param sConnectionString the connection string
	 * @param sUsername the user name
	 * @param sPassword the password
	 * @param pool whether database connections are pooled
	 * @exception java.lang.Exception If there is difficulty initializing database connections.
	 */
	public MSJDBCDatabaseImpl(String sConnectionString, String sUsername, String sPassword, Boolean pool) throws java.lang.Exception
	{
		super(sConnectionString, sUsername, sPassword, pool);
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

	A deadlock reported by the server is turned into an ApplicationException.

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
		// Checked before the instanceof test, because a null procedure would otherwise fail that
		// test and be reported as the wrong type.
		if (proc == null) throw new NullPointerException("procedure must not be null");
		// Only procedures that implement ISupportsMSJDBC can run here; any other procedure is
		// rejected before the object cache is touched.
		if ( !(proc instanceof ISupportsMSJDBC) )
		{
			throw new ApplicationException(-1, "procedure must be an instance of "+ISupportsMSJDBC.class.getName());
		}

		// Push the parameters into the object cache
		super.execute(cn, proc, aobjParams);

		// The order is: push the parameters to the cache, run the query, then notify
		// invalidations. Only the last two steps are inside the try, so an SQLException from
		// super.execute is not translated.
		try {
		// Run the query
		int iRowsAffected = ((ISupportsMSJDBC)proc).executeMSJDBC(this, cn, aobjParams);

		// Clear the object cache of the invalidations
		proc.notifyObjectCacheOfInvalidations(cn, m_objectCache, aobjParams);

		return iRowsAffected;

		} catch (SQLException e) {
			// SQL state 40001 becomes ApplicationException code -205, so callers can tell a
			// deadlock apart and retry. Every other SQLException propagates unchanged.
			if (MSJDBCDatabaseImpl.SQL_STATE_FOR_DEADLOCK.equals(e.getSQLState()) == true) {
				throw new ApplicationException(-205, e);
			}
			throw e;
		}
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
		// Unlike execute, this overload does not turn a deadlock into code -205. aaobjParams must
		// be non-null because the loop below reads its length.
		if (proc == null) throw new NullPointerException("procedure must not be null");

		// Push the parameters into the object cache
		super.executeBatch( cn, proc, aaobjParams );

		// Run the query
		int[] aiRowsAffected = proc.executeBatchMSJDBC(this, cn, aaobjParams);

		// Clear the object cache of the invalidations
		for (int i=0; i<aaobjParams.length; i++)
		{
			// Invalidations are sent once per parameter row, and only after the whole batch has
			// returned.
			proc.notifyObjectCacheOfInvalidations( cn, m_objectCache, aaobjParams[i] );
		}

		// Holds one row count per entry of aaobjParams, as returned by executeBatchMSJDBC.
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
		if (proc == null) throw new NullPointerException("procedure must not be null");
		try {
			// This overload does no object cache push and sends no invalidation notice. Only the
			// deadlock translation is shared with execute.
			return proc.executeBatchMSJDBC(this, cn);
		} catch (SQLException e) {
			if (MSJDBCDatabaseImpl.SQL_STATE_FOR_DEADLOCK.equals(e.getSQLState()) == true) {
				throw new ApplicationException(-205, e);
			}
			throw e;
		}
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
		// The procedure is built for the MS JDBC flavour, which matches the executeBatchMSJDBC
		// call made in executeBatch.
		return BatchUpdateProcedure.createBatchUpdateProcedureMSJDBC( cn, sQueryText, iMaximumBatchSize );
	}

	/*#############################################################################

	public void setStatementParameter
	[
		 IN:  PreparedStatement		stat
		 IN:  int					iSQLParameterIndex
		 IN:  Object					value
		OUT:  void
	]

	#############################################################################*/
	public void setStatementParameter
	(
		PreparedStatement	stat,
		int					iSQLParameterIndex,
		Object				value
	)
	throws
	SQLException,
	ApplicationException
	{
		// NULL_CLOB is bound as SQL null, the same as a Java null. Both pass type -1 so the driver
		// still gets a column type when there is no value.
		if ( value == null || value == NULL_CLOB )
		{
			stat.setObject( iSQLParameterIndex, null, -1 /* java.sql.Types.LONGVARCHAR */ );

			return;
		}

		// Every non-null value is bound by the default implementation.
		super.setStatementParameter(stat, iSQLParameterIndex, value);
	}

	/*############################################################################

	public void setIdentityInsert
	[
		 IN:  IDatabase		db
		 IN:  Connection	cn
		 IN:  String		sTableName
		 IN:  boolean		bOn
		OUT:  void
	]

	Turns identity insert on or off for the passed-in table.

	#############################################################################*/
   public void setIdentityInsert( IDatabase db, Connection cn, String sTableName, boolean bOn )
   throws ApplicationException
   {
	   // sTableName is put into the statement text as it is, so it must already be a valid SQL
	   // Server table name.
	   String sAppend = (bOn == true) ? " ON" : " OFF";

	   // Starts as null so the finally block can tell whether createStatement succeeded.
	   Statement stat = null;

	   try
	   {
		  stat = cn.createStatement();

		  stat.execute( "SET IDENTITY_INSERT "+sTableName+sAppend);
	   }
	   catch (SQLException e)
	   {
		  throw new ApplicationException(-1, "There was a problem setting the identity insert state.", e);
	   }
	   finally
	   {
		  try
		  {
			 // A failure to close is reported the same way. Because it is thrown from finally, it
			 // replaces any exception already in flight.
			 if ( stat != null ) stat.close();
		  }
		  catch (SQLException f )
		  {
			  throw new ApplicationException(-1, "There was a problem setting the identity insert state.", f);
		  }
	   }
   }

	/*#############################################################################

	  public void importData
	  [
	  OUT:  void
	  ]

	  Forward the call to the importData method of the DefaultDatabaseImpl class
	  but wrap that call with identity insert on-off call.
	  #############################################################################*/
	 public void importData
	 (
		IDatabase                   db,
		Connection                  cn,
		String                      sTableName,
		boolean                     bContainsAutoIncrementPrimaryKey,
		InputStream                 is,
		Map<String,Map<String,Integer>> mmapdata,
		String                      sColumnDelimiter,
		String                      sRowDelimiter
	)
	throws ApplicationException
	{
		// SQL Server accepts explicit values in an identity column only while IDENTITY_INSERT is
		// ON, so imported rows can keep their own keys.
		if ( bContainsAutoIncrementPrimaryKey )
		{
			setIdentityInsert( db, cn, sTableName, true );
		}

		try
		{
		super.importData( db, cn, sTableName, bContainsAutoIncrementPrimaryKey, is, mmapdata, sColumnDelimiter, sRowDelimiter);
		}
		finally
		{
		// Switched back off after the import, because SQL Server allows IDENTITY_INSERT ON for
		// only one table per session at a time.
		if ( bContainsAutoIncrementPrimaryKey )
		{
			setIdentityInsert( db, cn, sTableName, false );
		}
		}
	 }

	/*#############################################################################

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

	Add a column to an existing table.  The iColumnSize parameter is ignored if it
	does not apply to the iColumnType parameter.  An index is created on the new
	column unless iColumnIndexType is 0.

	#############################################################################*/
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
			// This bounds check protects the COLUMN_TYPE_DEFINITIONS lookup below.
			throw new IllegalArgumentException( "iColumnType does not point to an element in COLUMN_TYPE_DEFINITIONS." );
		}

		// Build the SQL statement
		StringBuffer sb = new StringBuffer();

		sb.append( "ALTER TABLE " );
		sb.append( sTableName );
		sb.append( " ADD " );
		sb.append( sColumnName );
		sb.append( " " );
		sb.append( COLUMN_TYPE_DEFINITIONS[iColumnType] );

		// NVARCHAR takes a size
		if ( iColumnType == COLUMN_TYPE_NATIONAL_CHARACTER_VARYING )
		{
			// iColumnSize is required for type 3 (NVARCHAR) and ignored for every other type. For
			// example, size 255 gives "NVARCHAR(255)". The size is not compared against
			// MAX_NVARCHAR_LENGTH here.
			sb.append( "(" ).append( iColumnSize.toString() ).append( ")" );
		}

		// Append the part of the statement setting the default value
		// if any is indicated.
		appendDefaultStatement(iColumnType, objDefaultValue, sb);

		// Append the part of the statement setting the column as NOT NULL,
		// if applicable.
		if ( bAllowsNull == false )
		{
			// Clause order is type, optional size, default clause, then NOT NULL.
			sb.append( " NOT NULL " );
		}

		// Add the column
		UpdateProcedure proc = new UpdateProcedure( sb.toString(), false );

		try
		{
			db.execute( cn, proc );
		}
		finally
		{
			// The procedure is closed whether or not the statement fails.
			proc.close();
		}

		// Create a new field index
		if ( iColumnIndexType != INDEX_NONE )
		{
			// The index name is the table name joined directly to the column name, for example
			// "Orders" plus "Date" gives "OrdersDate". dropColumn looks the index up by this same
			// name. Any nonzero iColumnIndexType gives the same plain index.
			sb = new StringBuffer();

			sb.append( "CREATE INDEX " );
			sb.append( sTableName );
			sb.append( sColumnName );
			sb.append( " ON " );
			sb.append( sTableName );
			sb.append( " (" );
			sb.append( sColumnName );
			sb.append( ")" );

			proc = new UpdateProcedure( sb.toString(), false );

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

	/**
	 * Creates a new table with the given list of columns specified.
	 * @param db the IDatabase instance used to execute the update.
	 * @param sTableName the name of the table to be created in the underlying database.
	 * @throws ApplicationException if there is a problem attempting to create the table.
	 * 	See error message for details.
	 * @throws SQLException if there is a problem attempting to execute
	 * 	the SQL statements used in creating the table.
	 * @param columns
	 * @param cn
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

		// An empty columns array yields "CREATE TABLE T ();".
		for ( int i = 0; i < columns.length; ++i )
		{
			sb.append( columns[i].getColumnName() );
			sb.append( " " );
			// Column types are not range-checked here, so a value outside COLUMN_TYPE_DEFINITIONS
			// raises ArrayIndexOutOfBoundsException.
			sb.append( COLUMN_TYPE_DEFINITIONS[ columns[i].getColumnType() ] );

			// NVARCHAR takes a size
			if ( columns[i].getColumnType() == COLUMN_TYPE_NATIONAL_CHARACTER_VARYING )
			{
				sb.append( "(" ).append( columns[i].getColumnSize().toString() ).append( ")" );
			}

			// Add the identity
			if ( columns[i].getIdentityDefaultStartValue() != null )
			{
				// The seed comes from the column and the increment is fixed at 1. For example,
				// start value 1000 gives "IDENTITY(1000,1)".
				sb.append( " IDENTITY(" + columns[i].getIdentityDefaultStartValue() + ",1)" );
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

			// A separator is added between columns only, never after the last one.
			if ( i != columns.length - 1 ) sb.append( ", " );
		}

		sb.append( ");" );

		// Create the table
		UpdateProcedure	proc = new UpdateProcedure(sb.toString(), false);

		try
		{
			// The table has to exist before the indexes can be created, so indexes are added in a
			// second pass.
			db.execute( cn, proc );
		}
		finally
		{
			proc.close();
		}

		// Now add the indexes
		for ( int i = 0; i < columns.length; ++i )
		{
			// Create a plain index on the column
			if ( columns[i].getIndexType() != INDEX_NONE )
			{
				// Uses the same table-plus-column index name as addColumn, so dropColumn can find
				// it.
				sb = new StringBuffer();

				sb.append( "CREATE INDEX " );
				sb.append( sTableName );
				sb.append( columns[i].getColumnName() );
				sb.append( " ON " );
				sb.append( sTableName );
				sb.append( " (" );
				sb.append( columns[i].getColumnName() );
				sb.append( ")" );

				UpdateProcedure procedure = new UpdateProcedure( sb.toString(), false );

				try
				{
					db.execute( cn, procedure );
				}
				finally
				{
					procedure.close();
				}
			}
		}
	}

	/**
	 * Alters the type of a column in a table.
	 * @param db the IDatabase instance used to execute the update.
	 * @param cn
	 * @param sTableName the table name
	 * @param sColumnName the name of the column to be altered
	 * @param iColumnType the new column type to be applied to the column
	 * @param iColumnSize the new column size (for NVARCHAR columns)
	 * @throws ApplicationException if there is a problem executing the update.
	 */
	public void alterColumnType
	(
		IDatabase db,
		Connection cn,
		String sTableName,
		String sColumnName,
		int iColumnType,
		Integer iColumnSize
	)
	throws ApplicationException, SQLException
	{
		// iColumnType is not range-checked here. For example, type 3 with size 100 gives "ALTER
		// TABLE T ALTER COLUMN C NVARCHAR(100)".
		if (db == null || cn == null) throw new NullPointerException("db and/or cn must not be null");

		if ( sTableName == null )
		{
			throw new NullPointerException( "sTableName must not be null" );
		}

		if ( sTableName.length() == 0 )
		{
			throw new IllegalArgumentException( "sTableName must not be a zero length string" );
		}

		// Build the SQL statement
		StringBuffer sb = new StringBuffer();

		sb.append( "ALTER TABLE " );
		sb.append( sTableName );
		sb.append( " ALTER COLUMN " );
		sb.append( sColumnName );
		sb.append( " " );
		sb.append( COLUMN_TYPE_DEFINITIONS[iColumnType] );

		// NVARCHAR takes a size
		if ( iColumnType == COLUMN_TYPE_NATIONAL_CHARACTER_VARYING )
		{
			sb.append( "(" ).append( iColumnSize.toString() ).append( ")" );
		}

		// Alter the column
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

	/*############################################################################
	 *
	 * public void lockTable
	 *
	[
		 IN:  IDatabase		db
		 IN:  Connection	sString
		 IN:  String		sTablename
		 IN:  boolean		bLock
		OUT:  void
	]

	Does nothing for this database.

	#############################################################################*/
	public void lockTable
	(
		IDatabase db,
		Connection sString,
		String sTablename,
		boolean bLock
	)
	throws SQLException, ApplicationException
	{
	}

	/**
	 * Drops a column from a table, together with its index if there is one.
	 * @param db the IDatabase instance used to execute the update.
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
		// Drop the index
		StringBuffer sb = new StringBuffer();

		// SQL Server will not drop a column that an index still uses, so the table-plus-column
		// index is dropped first. IF EXISTS turns this into a no-op for columns that were never
		// indexed.
		sb.append( "IF EXISTS (SELECT name FROM sysindexes WHERE name = '" );
		sb.append( sTableName );
		sb.append( sColumnName );
		sb.append( "') DROP INDEX " );
		sb.append( sTableName );
		sb.append( "." );
		sb.append( sTableName );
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

		// Drop the column
		sb = new StringBuffer();

		// Runs only after the index statement has completed.
		sb.append( "ALTER TABLE " );
		sb.append( sTableName );
		sb.append( " DROP COLUMN " );
		sb.append( sColumnName );

		proc = new UpdateProcedure( sb.toString(), false );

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
