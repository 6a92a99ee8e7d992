package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.I18nUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one INSERT or UPDATE statement, singly or in batches, against MS JDBC, Derby or Mckoi. It
 * queues cache invalidation for the first "tbl" table that the statement names.
 */
public class UpdateProcedure extends Procedure implements ISupportsMSJDBC,
	ISupportsMckoi, ISupportsDerby
{
	/**
	 * Readable values for the fReturnIdentity constructor argument.
	 */
	public static final boolean IDENTITY_RETURNED = true;
	public static final boolean IDENTITY_NOT_RETURNED = false;

	private final String m_sSQLStatement;
	private final String m_sTableName;
	private final boolean m_fReturnIdentity;
	private final int m_iKeyIndexIntoParameterArray;

	/**
	 * The match is case-sensitive and unanchored. find() takes the first "tbl" anywhere in the
	 * statement, then the shortest run up to a word boundary, so "INSERT INTO tblUser (Name)
	 * VALUES (?)" yields "tblUser". A statement with no "tbl" yields null.
	 */
	static final Pattern PATTERN_FIRST_TABLE_NAME = Pattern
		.compile("\\s*(tbl.*?)\\b");
	private static final String SQL_SELECT_IDENTITY_FOR_MSJDBC = "SELECT @@identity";
	private static final String SQL_SELECT_IDENTITY_FOR_DERBY = "SELECT IDENTITY_VAL_LOCAL()";

	/**
	 * This indicates that the {@link UpdateProcedure} is designed so that it
	 * will never affect a cached object, for example, a non-cached join table
	 * that is used to represent a relationship. The corolary is that if the
	 * table being affected is involved in caching then the specific object that
	 * is cached must have its Id passed in to the
	 * {@link #UpdateProcedure(String, int, boolean)} constructor.
	 */
	public static final int NO_KEY = -1;

	public UpdateProcedure(String sSQLStatement, boolean fReturnIdentity)
	{
		this(sSQLStatement, NO_KEY, fReturnIdentity);
	} // ctor()

	/**
	 * @param sSQLStatement
	 *            A SQL statement having JDBC parameter place holders where
	 *            indicated by a '?'.
	 * @param iKeyIndexIntoParameterArray
	 *            This is a value that indicates where the key to the object
	 *            being affected by this procedure is to be found in the
	 *            parameter list of the procedure. This must be set to the value
	 *            {@link #NO_KEY} if the {@link UpdateProcedure} is to be
	 *            operating upon an un-cached table or table that should not be
	 *            cached, for example, a relationship table or session table.
	 * @param fReturnIdentity
	 *            This Boolean indicates if the primary key of the inserted
	 *            record is to be returned or not.
	 */
	public UpdateProcedure(String sSQLStatement,
		int iKeyIndexIntoParameterArray, boolean fReturnIdentity)
	{
		super(4);
		if (sSQLStatement == null)
		{
			throw new NullPointerException(
				"Argument \"sSQLStatement\" cannot be null.");
		}
		if (sSQLStatement.length() == 0)
		{
			throw new IllegalArgumentException(
				"sSQLStatement cannot be an empty string.");
		}
		m_sSQLStatement = sSQLStatement;
		// May be null; in that case notifyObjectCacheOfInvalidations does nothing.
		m_sTableName = parseSQLStatementForTableName(sSQLStatement);
		m_fReturnIdentity = fReturnIdentity;
		m_iKeyIndexIntoParameterArray = iKeyIndexIntoParameterArray;
	} // Ctor()

	@Override
	public void notifyObjectCacheOfInvalidations(Connection cn,
		ObjectCache cache, Object[] aoParameterValues)
	{
		// A statement whose table name could not be parsed never invalidates the cache.
		if (m_sTableName == null)
		{
			return;
		}

		// NO_KEY invalidates every object dependent on the table. Otherwise the key is read from
		// the parameter array, so the index must lie within it.
		if (m_iKeyIndexIntoParameterArray == NO_KEY)
		{
			cache.queueInvalidationOfObjectsDependentUpon(cn, m_sTableName);
		}
		else
		{
			cache.queueInvalidationOfObjectsDependentUpon(cn, m_sTableName,
				aoParameterValues[m_iKeyIndexIntoParameterArray]);
		}
	} // NotifyObjectCacheOfInvalidations

	/**
	 * This method is used to parse out the name of the first table named in a
	 * SQL statement, which is assumed to be a INSERT or UPDATE SQL statement.
	 * It assumes that the name string of the first table name that will be
	 * encountered will start with the characters "tbl" after the INSERT or
	 * UPDATE verb. It parses out the table name and returns it; if it cannot,
	 * for whatever reason the method will return a null value.
	 * 
	 * @param sSQLStatement
	 *            A string representing the SQL statement.
	 * @return A string representing the parsed table name, or null if the table
	 *         name could not be found, for whatever reason.
	 */
	public static String parseSQLStatementForTableName(String sSQLStatement)
	{
		Matcher mc = PATTERN_FIRST_TABLE_NAME.matcher(sSQLStatement);

		return mc.find() ? mc.group(1) : null;
	} // ParseSQLStatementForTableName

	/**
	 * MS JDBC and Derby run a converted copy of the statement, while Mckoi runs it unchanged.
	 */
	public int[] executeBatchMSJDBC(IDatabase db, Connection cn,
		Object[][] aoParameterValues) throws SQLException,
		ApplicationException
	{
		return executeBatchUpdate(db, cn, aoParameterValues, DbUtils
			.convertSQLToMSJDBC(m_sSQLStatement));
	} // ExecuteBatchMSJDBC()

	public int[] executeBatchDerby(IDatabase db, Connection cn,
		Object[][] aoParameterValues) throws SQLException,
		ApplicationException
	{
		return executeBatchUpdate(db, cn, aoParameterValues, DbUtils
			.convertSQLToDerby(m_sSQLStatement));
	} // ExecuteBatchDerby()

	public int[] executeBatchMckoi(IDatabase db, Connection cn,
		Object[][] aoParameterValues) throws SQLException,
		ApplicationException
	{
		return executeBatchUpdate(db, cn, aoParameterValues, m_sSQLStatement);
	} // ExecuteBatchMckoi()

	private int[] executeBatchUpdate(IDatabase db, Connection cn,
		Object[][] aoParameterValues, String sSQLStatement) throws SQLException,
		ApplicationException
	{
		// Null or empty input returns a one-element array holding 0, not an empty array, and
		// prepares no statement.
		int[] aiReturn = { 0 };

		if (aoParameterValues == null || aoParameterValues.length == 0)
		{
			// Nothing to do
			return aiReturn;
		}

		PreparedStatement s =
			cn.prepareStatement(sSQLStatement);

		try
		{
			for (int i = 0; i < aoParameterValues.length; i++)
			{
				// JDBC parameter indexes are 1-based. JDBC keeps parameter values until they are
				// cleared, so a row shorter than the one before it leaves that earlier row's
				// trailing values bound.
				for (int j = 0; j < aoParameterValues[i].length; j++)
				{
					db.setStatementParameter(s, j + 1, aoParameterValues[i][j]);
				}
				s.addBatch();
			}
			return s.executeBatch();
		}
		finally
		{
			s.close();
		}
	} // ExecuteBatchUpdate()	

	private int execute(IDatabase db, Connection cn, Object[] aoParameterValues,
		String sSQLStatement, String sIdentitySelectSQLStatement)
		throws SQLException, ApplicationException
	{
		if (!m_fReturnIdentity)
		{
			return executeAndReturnCountAffectedRows(db, cn, aoParameterValues,
				sSQLStatement);
		}
		else
		{
			try
			{
				PreparedStatement s =
					cn.prepareStatement(sSQLStatement);

				setStatement(s);
				if (aoParameterValues != null)
				{
					db.setStatementParameters(s, aoParameterValues);
				}

				s.execute();
			}
			finally
			{
				close();
			}

			// Stays 0 if the select returns no row and assertions are disabled. The identity is
			// read as an int.
			int iIdentity = 0;

			PreparedStatement s =
				cn.prepareStatement(sIdentitySelectSQLStatement);

			try
			{
				ResultSet rs = s.executeQuery();

				if (rs.next())
				{
					iIdentity = rs.getInt(1);
				}
				else
				{
					assert false;
				}

				return iIdentity;
			}
			finally
			{
				if (s != null)
				{
					s.close();
				}
			}
		}
	}

	public int executeMSJDBC(IDatabase db, Connection cn,
		Object[] aoParameterValues) throws SQLException,
		ApplicationException
	{
		return execute(db, cn, aoParameterValues, DbUtils
			.convertSQLToMSJDBC(m_sSQLStatement),
			SQL_SELECT_IDENTITY_FOR_MSJDBC);
	} // ExecuteMSJDBC()

	public int executeDerby(IDatabase db, Connection cn,
		Object[] aoParameterValues) throws SQLException,
		ApplicationException
	{
		// The FROM clause names the table parsed from the statement, and only the first row of the
		// result is read.
		return execute(db, cn, aoParameterValues, DbUtils
			.convertSQLToDerby(m_sSQLStatement), SQL_SELECT_IDENTITY_FOR_DERBY
			+ " FROM " + m_sTableName);
	} // ExecuteDerby()

	public int executeMckoi(IDatabase db, Connection cn,
		Object[] aoParameterValues) throws SQLException,
		ApplicationException
	{
		// CURRVAL is given the parsed table name, so the sequence must share the table's name.
		return execute(db, cn, aoParameterValues, m_sSQLStatement,
			I18nUtils.replace("SELECT CURRVAL ('{0}')",
				parseSQLStatementForTableName(m_sSQLStatement)));
	} // ExecuteMckoi()

	private int executeAndReturnCountAffectedRows(IDatabase db, Connection cn,
		Object[] aoParameterValues, String sSQLStatement) throws SQLException,
		ApplicationException
	{
		PreparedStatement s =
			cn.prepareStatement(sSQLStatement);

		try
		{
			setStatement(s);
			if (aoParameterValues != null)
			{
				db.setStatementParameters(s, aoParameterValues);
			}

			// Returns the number of rows affected.
			return s.executeUpdate();
		}
		finally
		{
			close();
		}
	} // ExecuteAndReturnCountAffectedRows() 

	/**
	 * The batch overloads that take no parameter values always throw.
	 */
	public int[] executeBatchMSJDBC(IDatabase db, Connection cn)
		throws SQLException, ApplicationException
	{
		throw new UnsupportedOperationException(
			"This method is not implemented for class QueryProcedure.");
	}

	public int[] executeBatchMckoi(IDatabase db, Connection cn)
		throws SQLException, ApplicationException
	{
		throw new UnsupportedOperationException(
			"This method is not implemented for class QueryProcedure.");
	}

	public int[] executeBatchDerby(IDatabase db, Connection cn)
		throws SQLException, ApplicationException
	{
		throw new UnsupportedOperationException(
			"This method is not implemented for class QueryProcedure.");
	}

}
