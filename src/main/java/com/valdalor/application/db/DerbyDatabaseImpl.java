/*
 * Derby-specific database dialect built on DefaultDatabaseImpl. The single-call execute runs the
 * base execute and then the procedure's Derby path. It retries up to three times, with a random
 * pause, when Derby reports a deadlock or lock wait, and notifies the object cache only after a
 * successful run. The batch paths do not retry; they turn the same lock states into
 * ApplicationException -205. The DDL helpers build ALTER/CREATE text, map column-type constants
 * through COLUMN_TYPE_DEFINITIONS, run it as an UpdateProcedure through the given db, and close
 * that procedure in a finally block.
 */
package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.I18nUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

public class DerbyDatabaseImpl extends DefaultDatabaseImpl
{	
	/**
	 * lockTable passes the table name for {0} and one of the two mode words below for {1}, e.g.
	 * "LOCK TABLE ORDERS IN EXCLUSIVE MODE".
	 */
	private static final String SQL_LOCK_TABLE_TOKENED = "LOCK TABLE {0} IN {1} MODE";

	private static final String SQL_LOCK_EXCLUSIVE = "EXCLUSIVE";

	private static final String SQL_LOCK_SHARED = "SHARE";
	
	/**
	 * Indexed directly by the column-type constant. Of the three methods that read it, only
	 * addColumn range-checks the index; in createTable and alterColumnType an out-of-range type
	 * throws ArrayIndexOutOfBoundsException. Only the VARCHAR entry gets a "(size)" suffix
	 * appended by the callers.
	 */
	private static final String[] COLUMN_TYPE_DEFINITIONS = new String[]
	{
		"TIMESTAMP",	// IDatabase.SQL_DATE
		"INT",			// IDatabase.SQL_INT
		"SMALLINT",	// IDatabase.SQL_BIT
		"VARCHAR",	// IDatabase.SQL_NVARCHAR
		"CLOB",		// IDatabase.SQL_NTEXT
		"BIGINT"		// IDatabase.SQL_UNIQUE_ID
	};
	
	public static final int MAX_NVARCHAR_LENGTH = 4000;
	public static final int MAX_VARCHAR_LENGTH = 8000;
	
    /**
     * 0x80000000 as an int is -2147483648, the same value as Integer.MIN_VALUE.
     */
    public final static int ERROR_EXECUTING_SQL			= 0x80000000;

	/**
	 * Integer division: 2147483647 / 2 = 1073741823.
	 */
	public static final int MAX_NTEXT_LENGTH = Integer.MAX_VALUE / 2;

	/**
	 * Counts total attempts, not extra ones, so a call makes at most three tries with at most two
	 * pauses between them.
	 */
	private static final int SQL_RETRIES_MAXIMUM_ATTEMPTS = 3;

	/**
	 * Thread.sleep takes milliseconds. With nextInt(2000) returning 0..1999, each pause lasts from
	 * 1000 to 2999 ms.
	 */
	private static final int DEADLOCK_TRIGGERED_SLEEP_MINIMUM_DURATION = 1000;

	private static final int DEADLOCK_TRIGGERED_SLEEP_ADDITIONAL_RANDOM_DURATION_MAXIMUM = 2000;

	/**
	 * These three SQL states are the only ones execute retries and the only ones the batch methods
	 * wrap as ApplicationException -205. Every other SQLException propagates unchanged.
	 */
	public static final String SQL_STATE_FOR_DEADLOCK = "40001";

	public static final String SQL_STATE_FOR_LOCK_WAIT_1 = "40XL1";

	public static final String SQL_STATE_FOR_LOCK_WAIT_2 = "40XL2";

	/**
	 * Shared by all instances. The random part spreads apart the retries of callers that collided
	 * on the same locks.
	 */
	private static final Random RANDOM_GENERATOR = new Random();

	public DerbyDatabaseImpl(String sUrl, String sUser, String sPassword, Boolean bAutoCommit) throws Exception
	{
		super(sUrl, sUser, sPassword, bAutoCommit);
	}

	/**
	 * Rejects a null procedure with a NullPointerException and a non-ISupportsDerby procedure with
	 * ApplicationException -1, before anything runs. The result of super.execute is discarded; the
	 * value returned comes from executeDerby.
	 */
	@Override
	public int execute(Connection cn, Procedure p, Object[] aParameters) throws SQLException, ApplicationException
	{
		if(p == null)
			throw new NullPointerException("procedure must not be null");

		if (!(p instanceof ISupportsDerby))
			throw new ApplicationException(-1, "procedure must be an instance of " + ISupportsDerby.class.getName());

		super.execute(cn, p, aParameters);

		for (int iRetries = 1; iRetries <= SQL_RETRIES_MAXIMUM_ATTEMPTS; iRetries++)
		{
			try
			{
				// Each retry re-runs the whole Derby call with the same parameters on the same
				// connection.
				int iRetval = ((ISupportsDerby) p).executeDerby(this, cn, aParameters);
				
				// Reached only after executeDerby returns normally, so a failed attempt leaves the
				// cache untouched. An exception thrown here enters the catch below like any other
				// SQLException.
				p.notifyObjectCacheOfInvalidations(cn, m_objectCache, aParameters);

				return iRetval;
			} 
			catch (SQLException sqle)
			{
				// Any state outside the three lock states is rethrown on the first failure, with
				// no retry.
				if(!SQL_STATE_FOR_DEADLOCK.equals(sqle.getSQLState()) && !SQL_STATE_FOR_LOCK_WAIT_1.equals(sqle.getSQLState()) && !SQL_STATE_FOR_LOCK_WAIT_2.equals(sqle.getSQLState()))
				{
					// An exception that is not chosen as a victim of a deadlock or lock wait.
					throw sqle;
				}

				// By this point the state is already known to be a lock state, so in effect only
				// the attempt count decides. Example: attempt 3 fails with 40XL1, so
				// ApplicationException -205 wraps it; attempt 1 or 2 falls through to the sleep.
				if((SQL_STATE_FOR_DEADLOCK.equals(sqle.getSQLState()) || SQL_STATE_FOR_LOCK_WAIT_1.equals(sqle.getSQLState()) || SQL_STATE_FOR_LOCK_WAIT_2.equals(sqle.getSQLState())) && iRetries == SQL_RETRIES_MAXIMUM_ATTEMPTS)
				{
					// An exception that is chosen as a victim of a deadlock or lock wait.
					throw new ApplicationException(-205, sqle);
				}

				try
				{
					// Example: nextInt returns 742, giving a pause of 1742 ms before the next
					// attempt.
					Thread.sleep(DEADLOCK_TRIGGERED_SLEEP_MINIMUM_DURATION + RANDOM_GENERATOR.nextInt(DEADLOCK_TRIGGERED_SLEEP_ADDITIONAL_RANDOM_DURATION_MAXIMUM));
				} 
				catch (InterruptedException ie)
				{
					// Restores the interrupt flag cleared by sleep, so code further up can still
					// see the interruption. Retrying stops, and the lock exception is reported as
					// -205.
					Thread.currentThread().interrupt();
					throw new ApplicationException(-205, sqle);
				}
			}
		}
		
		// Every pass of the loop returns or throws by the third attempt, so this line only
		// satisfies Java's rule that a non-void method must return a value.
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Runs once with no retry. A failure after executeBatchDerby returns is not rolled back here.
	 */
	@Override
	public int[] executeBatch(Connection cn, UpdateProcedure p, Object[][] aaParameters) throws SQLException, ApplicationException
	{
		if(p == null)
			throw new NullPointerException("procedure must not be null");

		super.executeBatch(cn, p, aaParameters);

		try
		{
			int[] iRetval = p.executeBatchDerby(this, cn, aaParameters);

			// One cache notification per parameter row, e.g. three rows give three notifications,
			// sent only after the whole batch call returned. The loop reads aaParameters.length,
			// so aaParameters must be non-null here.
			for(int i = 0; i < aaParameters.length; i++)
				p.notifyObjectCacheOfInvalidations(cn, m_objectCache, aaParameters[i]);

			return iRetval;
		} 
		catch (SQLException sqle)
		{
			// A lock conflict in a batch becomes -205 immediately; other SQLExceptions pass
			// through unchanged.
			if (SQL_STATE_FOR_DEADLOCK.equals(sqle.getSQLState()) || SQL_STATE_FOR_LOCK_WAIT_1.equals(sqle.getSQLState()) || SQL_STATE_FOR_LOCK_WAIT_2.equals(sqle.getSQLState())) 
				throw new ApplicationException(-205, sqle);
			else
				throw sqle;
		}
	}

	/**
	 * Unlike the parameter-array overload, this path neither calls a base method nor notifies the
	 * object cache.
	 */
	public int[] executeBatch(Connection cn, BatchUpdateProcedure bup) throws SQLException, ApplicationException
	{
		if (bup == null)
			throw new NullPointerException("procedure must not be null");
		
		try
		{
			return bup.executeBatchDerby(this, cn);
		} 
		catch (SQLException sqle)
		{
			if (SQL_STATE_FOR_DEADLOCK.equals(sqle.getSQLState()) || SQL_STATE_FOR_LOCK_WAIT_1.equals(sqle.getSQLState()) || SQL_STATE_FOR_LOCK_WAIT_2.equals(sqle.getSQLState())) 
				throw new ApplicationException(-205, sqle);
			else
				throw sqle;
		}
	}
	
	/**
	 * Builds the procedure that the BatchUpdateProcedure overload of executeBatch later runs.
	 */
	public BatchUpdateProcedure createBatchProcedure(Connection cn, String sSQL, int iMaxRowsPerBatch) throws SQLException
	{
		return BatchUpdateProcedure.createBatchUpdateProcedureDerby(cn, sSQL, iMaxRowsPerBatch);
	}
	
	@Override
	public void setStatementParameter(PreparedStatement ps, int parameterIndex, Object parameterValue) throws SQLException, ApplicationException
	{
		if(parameterValue == null)
		{
			// A plain Java null is bound with SQL type -1 rather than a type taken from the
			// column.
			ps.setNull(parameterIndex, -1);
			return;
		}

		// Compared by identity against the NULL_CLOB marker, so only that exact object produces a
		// CLOB-typed null.
		if(parameterValue == NULL_CLOB)
		{
			ps.setNull(parameterIndex, java.sql.Types.CLOB);
			return;			
		}

		// Non-null values, and nulls other than the marker, go through the base binding rules.
		super.setStatementParameter(ps, parameterIndex, parameterValue);
	}

	@Override
	public String formatIdentifiers(String sIdentifier)
	{
		// Null or empty input throws IllegalArgumentException. Otherwise the result is upper case,
		// e.g. "AppServerOption" becomes "APPSERVEROPTION".
		if (sIdentifier == null || sIdentifier.length() == 0)
			throw new IllegalArgumentException("sIdentifier can not be null or a zero length string.");

		return sIdentifier.toUpperCase();
	}

	@Override
	public synchronized void close() throws SQLException
	{
		// Base resources are closed first; the engine shutdown follows even though it affects
		// every Derby database in this JVM.
		super.close();
		
		try
		{
			// The URL names no database, so the request shuts down the whole embedded engine.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} 
		catch (SQLException se)
		{
			// Derby signals a successful engine shutdown with an SQLException of state XJ015 and
			// code 50000. Only that exception is swallowed; any other one propagates, and the
			// driver reload below is then skipped.
			if (!(se.getErrorCode() == 50000 && "XJ015".equals(se.getSQLState()))) 
				throw se;
		}

		try
		{
			// After an engine shutdown the embedded driver is loaded and instantiated again, so
			// later DriverManager connections in this JVM can find it. A failure here is only
			// printed, not thrown.
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	@Override
	public void addColumn(IDatabase db, Connection cn, String sTableName, String sColumnName, int iColumnType, Integer iColumnSize, int iIndexType, boolean isAllowNull, Object oDefaultValue) throws ApplicationException, SQLException
	{
		if (iColumnType < 0 || iColumnType >= COLUMN_TYPE_DEFINITIONS.length)
			throw new IllegalArgumentException("iColumnType does not point to an element in COLUMN_TYPE_DEFINITIONS.");

		StringBuffer sBuffer = new StringBuffer();
		
		sBuffer.append("ALTER TABLE ");
		sBuffer.append(sTableName);
		sBuffer.append(" ADD ");
		sBuffer.append(sColumnName);
		sBuffer.append(" ");
		sBuffer.append(COLUMN_TYPE_DEFINITIONS[iColumnType]);
		
		// For VARCHAR, iColumnSize must be non-null or toString throws NullPointerException.
		// Example: ALTER TABLE ORDERS ADD NAME VARCHAR(200).
		if(iColumnType == COLUMN_TYPE_NATIONAL_CHARACTER_VARYING)
		{
			sBuffer.append("(");
			sBuffer.append(iColumnSize.toString());
			sBuffer.append(")");
		}
		
		// The default clause is placed after the type and before NOT NULL.
		appendDefaultStatement(iColumnType, oDefaultValue, sBuffer);

		if (!isAllowNull)
			sBuffer.append(" NOT NULL ");

		// The column must exist before the CREATE INDEX statements below can refer to it, so this
		// statement runs first.
		UpdateProcedure pAddColumn = new UpdateProcedure(sBuffer.toString(), false);

		try
		{
			db.execute(cn, pAddColumn);
		}
		finally
		{
			pAddColumn.close();
		}

		sBuffer = new StringBuffer();

		// 1 = ascending, 3 = ascending and descending
		if (iIndexType == INDEX_ASC || iIndexType == INDEX_BOTH)
		{
			// Index names join table, column and direction with no separator, e.g. table ORDERS,
			// column ID gives ORDERSIDASC.
			sBuffer.append("CREATE INDEX ");
			sBuffer.append(sTableName);
			sBuffer.append(sColumnName);
			sBuffer.append("ASC ON ");
			sBuffer.append(sTableName);
			sBuffer.append(" (");
			sBuffer.append(sColumnName);
			sBuffer.append(" ASC");
			sBuffer.append(")");

			UpdateProcedure pCreateIndexASC = new UpdateProcedure(sBuffer.toString(), false);

			try
			{
				db.execute(cn, pCreateIndexASC);
			}
			finally
			{
				pCreateIndexASC.close();
			}
		}

		// 2 = descending, 3 = ascending and descending
		if (iIndexType == INDEX_DESC || iIndexType == INDEX_BOTH)
		{
			// A new buffer is needed because the ascending block may already have filled the one
			// created above.
			sBuffer = new StringBuffer();
			sBuffer.append("CREATE INDEX ");
			sBuffer.append(sTableName);
			sBuffer.append(sColumnName);
			sBuffer.append("DESC ON ");
			sBuffer.append(sTableName);
			sBuffer.append(" (");
			sBuffer.append(sColumnName);
			sBuffer.append(" DESC");
			sBuffer.append(")");

			UpdateProcedure pCreateIndexDESC = new UpdateProcedure(sBuffer.toString(), false);

			try
			{
				db.execute(cn, pCreateIndexDESC);
			}
			finally
			{
				pCreateIndexDESC.close();
			}
		}
	}

	@Override
	public void createTable(IDatabase db, Connection cn, String sTableName, IDatabase.Column[] acolumn) throws ApplicationException, SQLException
	{
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn must not be null");

		if (sTableName == null)
			throw new NullPointerException("sTableName must not be null");

		if (sTableName.length() == 0)
			throw new IllegalArgumentException("sTableName must not be a zero length string");

		if (acolumn == null)
			throw new NullPointerException("acolumn must not be null");

		StringBuffer sBuffer = new StringBuffer();

		sBuffer.append("CREATE TABLE ");
		sBuffer.append(sTableName);
		sBuffer.append(" (");

		// Column entries are not null-checked individually. An empty array produces "CREATE TABLE
		// T ()".
		for (int i = 0; i < acolumn.length; i++)
		{
			sBuffer.append(acolumn[i].getColumnName());
			sBuffer.append(" ");
			sBuffer.append(COLUMN_TYPE_DEFINITIONS[acolumn[i].getColumnType()]);

			if (acolumn[i].getColumnType() == COLUMN_TYPE_NATIONAL_CHARACTER_VARYING)
			{
				sBuffer.append("(");
				sBuffer.append(acolumn[i].getColumnSize().toString());
				sBuffer.append(")");
			}

			if (acolumn[i].getIdentityDefaultStartValue() != null)
			{	
				// Example: a start value of 100 gives identity values 100, 101, 102, ... unless a
				// value is supplied explicitly.
				sBuffer.append(" GENERATED BY DEFAULT AS IDENTITY(START WITH " + acolumn[i].getIdentityDefaultStartValue() + ", INCREMENT BY 1) ");
			}
			
			if(acolumn[i].isPrimaryKey())
			{
				sBuffer.append(" PRIMARY KEY");
			}
			if (!acolumn[i].canbeNull())
			{
				sBuffer.append(" NOT NULL");
			}

			// Separates columns with ", " but adds none after the last one.
			if (i != (acolumn.length -1))
			{	
				sBuffer.append(", ");
			}
		}
		
		sBuffer.append(")");

		// Every generated CREATE TABLE statement is written to standard output.
		System.out.println(sBuffer.toString());
		
		UpdateProcedure pCreateTable = new UpdateProcedure(sBuffer.toString(), false);

		try
		{
			db.execute(cn, pCreateTable);
		}
		finally
		{
			pCreateTable.close();
		}

		// Indexes are created only after the table exists. A column can get up to two indexes, one
		// for each direction, named like those in addColumn.
		for (int i = 0; i < acolumn.length; i++)
		{	
			if (acolumn[i].getIndexType() == INDEX_ASC || acolumn[i].getIndexType() == INDEX_BOTH)
			{
				sBuffer = new StringBuffer();
				sBuffer.append("CREATE INDEX ");
				sBuffer.append(sTableName);
				sBuffer.append(acolumn[i].getColumnName());
				sBuffer.append("ASC ON ");
				sBuffer.append(sTableName);
				sBuffer.append(" (");
				sBuffer.append(acolumn[i].getColumnName());
				sBuffer.append(" ASC");
				sBuffer.append(")");
	
				UpdateProcedure pCreateIndexASC = new UpdateProcedure(sBuffer.toString(), false);
	
				try
				{
					db.execute(cn, pCreateIndexASC);
				}
				finally
				{
					pCreateIndexASC.close();
				}
			}
			if (acolumn[i].getIndexType() == INDEX_DESC || acolumn[i].getIndexType() == INDEX_BOTH)
			{
				sBuffer = new StringBuffer();
				sBuffer.append("CREATE INDEX ");
				sBuffer.append(sTableName);
				sBuffer.append(acolumn[i].getColumnName());
				sBuffer.append("DESC ON ");
				sBuffer.append(sTableName);
				sBuffer.append(" (");
				sBuffer.append(acolumn[i].getColumnName());
				sBuffer.append(" DESC");
				sBuffer.append(")");

				UpdateProcedure pCreateIndexDESC = new UpdateProcedure(sBuffer.toString(), false);

				try
				{
					db.execute(cn, pCreateIndexDESC);
				}
				finally
				{
					pCreateIndexDESC.close();
				}
			}
		}
	}

	@Override
	public void dropColumn(IDatabase db, Connection cn, String sTableName, String sColumnName) throws ApplicationException, SQLException
	{
		// No argument checks are made here; null names appear as the text "null" in the statement.
		StringBuffer sBuffer = new StringBuffer();

		sBuffer.append("ALTER TABLE ");
		sBuffer.append(sTableName);
		sBuffer.append(" DROP COLUMN ");
		sBuffer.append(sColumnName);

		UpdateProcedure pDropColumn = new UpdateProcedure(sBuffer.toString(), false);

		try
		{
			db.execute(cn, pDropColumn);
		}
		finally
		{
			pDropColumn.close();
		}
	}

	@Override
	public void createForeignConstraint(IDatabase db, Connection cn, String sConstraintName, String sTableName, String sColumnName, String sReferenceTableName, String sReferenceColumnName) throws ApplicationException, SQLException
	{
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn must not be null");

		if (sConstraintName == null)
			throw new NullPointerException("sConstraintName must not be null");

		if (sConstraintName.length() == 0)
			throw new IllegalArgumentException("sConstraintName must not be a zero length string");

		if (sTableName == null)
			throw new NullPointerException("sTableName must not be null");

		if (sTableName.length() == 0)
			throw new IllegalArgumentException("sTableName must not be a zero length string");

		if (sColumnName == null)
			throw new NullPointerException("sColumnName must not be null");

		if (sColumnName.length() == 0)
			throw new IllegalArgumentException("sColumnName must not be a zero length string");

		if (sReferenceTableName == null)
			throw new NullPointerException("sReferenceTableName must not be null");

		if (sReferenceTableName.length() == 0)
			throw new IllegalArgumentException("sReferenceTableName must not be a zero length string");

		if (sReferenceColumnName == null)
			throw new NullPointerException("sReferenceColumnName must not be null");

		if (sReferenceColumnName.length() == 0)
			throw new IllegalArgumentException("sReferenceColumnName must not be a zero length string");

		// Example: ALTER TABLE ORDERS ADD CONSTRAINT FK_CUST FOREIGN KEY (CUSTID) REFERENCES
		// CUSTOMERS(ID).
		StringBuffer sBuffer = new StringBuffer();

		sBuffer.append("ALTER TABLE ");
		sBuffer.append(sTableName);
		sBuffer.append(" ADD CONSTRAINT ");
		sBuffer.append(sConstraintName);
		sBuffer.append(" FOREIGN KEY (");
		sBuffer.append(sColumnName);
		sBuffer.append(") REFERENCES ");
		sBuffer.append(sReferenceTableName);
		sBuffer.append("(");
		sBuffer.append(sReferenceColumnName);
		sBuffer.append(")");

		UpdateProcedure pCreateForeignConstraint = new UpdateProcedure(sBuffer.toString(), false);

		try
		{
			db.execute(cn, pCreateForeignConstraint);
		}
		finally
		{
			pCreateForeignConstraint.close();
		}
	}

	@Override
	public void createUniqueConstraint(IDatabase db, Connection cn, String sConstraintName, String sTableName, String[] asColumnNames) throws ApplicationException, SQLException
	{
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn must not be null");

		if (sConstraintName == null)
			throw new NullPointerException("sConstraintName must not be null");

		if (sConstraintName.length() == 0)
			throw new IllegalArgumentException("sConstraintName must not be a zero length string");

		if (sTableName == null)
			throw new NullPointerException("sTableName must not be null");

		if (sTableName.length() == 0)
			throw new IllegalArgumentException("sTableName must not be a zero length string");

		if (asColumnNames == null)
			throw new NullPointerException("asColumnNames must not be null");

		if (asColumnNames.length == 0)
			throw new IllegalArgumentException("asColumnNames must not be a zero length array");

		// Every name is checked before any SQL is built, so one bad entry stops the call before
		// anything runs.
		for (int i = 0; i < asColumnNames.length; i++)
		{
			if (asColumnNames[i] == null)
				throw new NullPointerException("asColumnNames[" + i + "] must not be null");

			if (asColumnNames[i].length() == 0)
				throw new IllegalArgumentException("asColumnNames[" + i + "] must not be a zero length string");
		}

		StringBuffer sBuffer = new StringBuffer();

		sBuffer.append("ALTER TABLE ");
		sBuffer.append(sTableName);
		sBuffer.append(" ADD CONSTRAINT ");
		sBuffer.append(sConstraintName);
		sBuffer.append(" UNIQUE (");

		// Names are joined by a bare comma, e.g. UNIQUE (A,B).
		for (int i = 0; i < asColumnNames.length; i++)
		{
			if (i > 0)
				sBuffer.append(',');

			sBuffer.append(asColumnNames[i]);
		}

		sBuffer.append(")");

		UpdateProcedure pCreateUniqueConstraint = new UpdateProcedure(sBuffer.toString(), false);

		try
		{
			db.execute(cn, pCreateUniqueConstraint);
		}
		finally
		{
			pCreateUniqueConstraint.close();
		}
	}

	@Override
	public void createCheckConstraint(IDatabase db, Connection cn, String sConstraintName, String sTableName, String sExpression) throws ApplicationException, SQLException
	{
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn must not be null");

		if (sConstraintName == null)
			throw new NullPointerException("sConstraintName must not be null");

		if (sConstraintName.length() == 0)
			throw new IllegalArgumentException("sConstraintName must not be a zero length string");

		if (sTableName == null)
			throw new NullPointerException("sTableName must not be null");

		if (sTableName.length() == 0)
			throw new IllegalArgumentException("sTableName must not be a zero length string");

		if (sExpression == null)
			throw new NullPointerException("sExpression must not be null");

		if (sExpression.length() == 0)
			throw new IllegalArgumentException("sExpression must not be a zero length string");

		StringBuffer sBuffer = new StringBuffer();

		sBuffer.append("ALTER TABLE ");
		sBuffer.append(sTableName);
		sBuffer.append(" ADD CONSTRAINT ");
		sBuffer.append(sConstraintName);
		sBuffer.append(" CHECK (");
		// The expression is inserted as given, so it must already be valid Derby SQL.
		sBuffer.append(sExpression);
		sBuffer.append(")");

		UpdateProcedure pCreateCheckConstraint = new UpdateProcedure(sBuffer.toString(), false);

		try
		{
			db.execute(cn, pCreateCheckConstraint);
		}
		finally
		{
			pCreateCheckConstraint.close();
		}
	}
	
	@Override
	public void lockTable(IDatabase db, Connection cn, String sTableName, boolean isExclusive) throws SQLException, ApplicationException
	{
		// No validation is done; isExclusive chooses EXCLUSIVE, otherwise SHARE. The lock is taken
		// on the given connection.
		final UpdateProcedure p = new UpdateProcedure(I18nUtils.replace(SQL_LOCK_TABLE_TOKENED, sTableName, isExclusive ? SQL_LOCK_EXCLUSIVE : SQL_LOCK_SHARED), false);
		
		try
		{
			db.execute(cn, p);
		}
		finally
		{
			p.close();
		}
	}

	/**
	 * Examples:
	 * ALTER TABLE AppServerOption ALTER Value SET DATA TYPE VARCHAR(4000)
	 * ALTER TABLE AppServerOption ALTER Value SET DATA TYPE CLOB
	 */
	@Override
	public void alterColumnType(IDatabase db, Connection cn, String sTableName, String sColumnName, int iColumnType, Integer iColumnSize) throws ApplicationException, SQLException
	{
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn must not be null");

		if (sTableName == null)
			throw new NullPointerException("sTableName must not be null");

		if (sTableName.length() == 0)
			throw new IllegalArgumentException("sTableName must not be a zero length string");

		StringBuffer sBuffer = new StringBuffer();

		sBuffer.append("ALTER TABLE ");
		sBuffer.append(sTableName);
		sBuffer.append(" ALTER ");
		sBuffer.append(sColumnName);
		sBuffer.append(" SET DATA TYPE ");
		// sColumnName is not checked, and the type index is used without a range check.
		sBuffer.append(COLUMN_TYPE_DEFINITIONS[iColumnType]);

		if (iColumnType == COLUMN_TYPE_NATIONAL_CHARACTER_VARYING)
		{
			sBuffer.append("(");
			sBuffer.append(iColumnSize.toString());
			sBuffer.append(")");
		}
		
		// The procedure is closed in finally, so it is released whether the ALTER succeeds or
		// throws.
		final UpdateProcedure p = new UpdateProcedure(sBuffer.toString(), false);

		try
		{
			db.execute(cn, p);
		}
		finally
		{
			p.close();
		}

	}
}
