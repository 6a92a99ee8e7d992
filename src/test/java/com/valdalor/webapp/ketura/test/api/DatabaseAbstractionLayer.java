/*
 * Runs one set of database-layer tests against whichever database instance a subclass names
 * through getDatabaseKey. The tests cover three areas: query preprocessing in DbUtils, batched
 * inserts, and holding several prepared statements on a pooled connection. The batch and pooling
 * tests use the connection and database instance supplied by APIBaseTestCase. The insert and
 * select statements share tblSearchDictionary, so a batch can be counted back by its word.
 */
package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.BatchUpdateProcedure;
import com.valdalor.application.db.DbUtils;
import com.valdalor.webapp.ketura.api.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class DatabaseAbstractionLayer extends APIBaseTestCase
{
	private static final String SQL_INSERT_INTO_TBL_SEARCH_DICTIONARY = "INSERT INTO tblSearchDictionary"
			+ " (ObjectId,ObjectType,Word,WordLocation) VALUES (?,?,?,?)";
	private static final String SQL_GET_TBL_SEARCH_DICTIONARY_ROWS = "SELECT * FROM tblSearchDictionary"
			+ " WHERE Word = ?";

	public void testPreprocessQueryTest()
	{
		// The expected output shows the IFNOTNULL rule: a null guard turns the clause into 2>1 and
		// drops its inner parameters, while a non-null guard keeps the clause text and drops only
		// the guard; tildes and question marks inside single quotes stay literal. Traced: 1 is
		// kept; guard null drops 2; guard 3 keeps 4; guards 5, 6 and 7 keep text with no
		// placeholders; guard null drops 8; guard 9 keeps 10 and 11, leaving 1, 4, 10, 11.
		preprocessQueryHelper(
			"SELECT * FROM tblEvents WHERE EventId = ? AND IFNOTNULL(?, ~EventTypeId = ?~) AND IFNOTNULL(?, ~EventTypeId = ?~) OR IFNOTNULL(?, ~X '~~asdasd~~~~'''~) AND IFNOTNULL(?, ~(X AND Y) OR Z OR G (df) OR 'sd'~) SUGAR IFNOTNULL(?, ~(X AND Y) OR Z OR (Q LIKE 'WIG(LE ')~) AND AND IFNOTNULL(?, ~UserId = ?~) AND IFNOTNULL(?, ~DateTimestamp >= ? AND DateTimestamp >= ?~) AND 'This question mark ? should be ignored as it's inside single quotes.",
			"SELECT * FROM tblEvents WHERE EventId = ? AND 2>1 AND EventTypeId = ? OR X '~~asdasd~~~~''' AND (X AND Y) OR Z OR G (df) OR 'sd' SUGAR (X AND Y) OR Z OR (Q LIKE 'WIG(LE ') AND AND 2>1 AND DateTimestamp >= ? AND DateTimestamp >= ? AND 'This question mark ? should be ignored as it's inside single quotes.",
			new Object[]
			{
				1, // EventId = ?
				null,
				2, // ~EventTypeId = ?~
				3,
				4, // ~EventTypeId = ?~
				5,
				6, // ~X '~~asdasd~~~~'''~
				7,
				null, // ~(X AND Y) OR Z OR G (df) OR 'sd'~
				8,
				9, // ~(X AND Y) OR Z OR (Q LIKE 'WIG(LE ')~
				10, // UserId = ?
				11
				// DateTimestamp >= ? AND DateTimestamp >= ?
			},
			new Object[]
			{
				1,
				4,
				10,
				11
			});
	}

	public void preprocessQueryHelper(
			String stUnprocessedQuery,
			String stExpectedSql,
			Object[] aobjParameters,
			Object[] aobjExpectedParameters)
	{
		DbUtils.QueryData qd = DbUtils.preprocessQuery(stUnprocessedQuery, aobjParameters);
		// Both statements are printed before the assertion so a mismatch can be compared by eye.
		System.err.println(stExpectedSql);
		System.err.println(qd.getSql());
		assertEquals("SQL is not as expected.", stExpectedSql, qd.getSql());
		assertEqualsObjectArray("Parameters not as expected.", aobjExpectedParameters, qd
			.getAobjParameters());
	}

	/**
	 * Compares element by element with equals, treating two nulls as equal; a length mismatch
	 * fails before any element is read.
	 */
	public void assertEqualsObjectArray(String message, Object[] aobj1, Object[] aobj2)
	{
		if (aobj1.length != aobj2.length)
		{
			fail(message + "aobj1's length is " + aobj1.length + " whilst aobj2's length is "
					+ aobj2.length);
		}

		for (int cObj = 0; cObj < aobj1.length; cObj++)
		{
			if (aobj1[cObj] == null && aobj2[cObj] != null)
			{
				fail(message);
			}
			if (aobj1[cObj] != null && !aobj1[cObj].equals(aobj2[cObj]))
			{
				fail(message);
			}
		}
	}

	public void testBatchUpdateProcedure() throws SQLException, ApplicationException
	{
		// The timestamp makes the word unique per run, so the count below only sees rows from this
		// batch.
		final String stWord = "testBatchUpdateProcedure" + System.currentTimeMillis();

		final BatchUpdateProcedure butp = getDatabaseInstance().createBatchProcedure(
			m_cn,
			SQL_INSERT_INTO_TBL_SEARCH_DICTIONARY,
			-1);
		for (int i = 0; i < 10; i++)
		{
			getDatabaseInstance().addBatchRow(butp, new Object[]
			{
				1, // ObjectId
				1, // ObjectType
				stWord, // Word
				64 // WordLocation
			});
		}
		// The batch is executed and the procedure closed before the count query runs, so exactly
		// ten rows are expected for the word.
		getDatabaseInstance().executeBatch(m_cn, butp);

		butp.close();

		assertEquals("Should have correct number of rows.", 10, Utils.getInMemoryResultSet(
			getDatabaseInstance(),
			m_cn,
			new Object[]
			{
				stWord
			},
			SQL_GET_TBL_SEARCH_DICTIONARY_ROWS).getCountRows());
	}

	/**
	 * A pooled connection holds five prepared statements open at the same time.
	 */
	public void testPooledConnectionHoldsFiveOpenPreparedStatements() throws Exception
	{
		getDatabaseInstance().startPooling();
		try
		{
			final Connection cn = getDatabaseInstance().getConnection(this);
			final PreparedStatement[] aps = new PreparedStatement[5];
			try
			{
				for (int i = 0; i < aps.length; i++)
				{
					aps[i] = cn.prepareStatement(SQL_GET_TBL_SEARCH_DICTIONARY_ROWS);
				}
			}
			finally
			{
				// Stops at the first null slot, which is where preparation failed, so only
				// statements actually created are closed before the connection is handed back.
				for (int i = 0; i < aps.length && aps[i] != null; i++)
				{
					aps[i].close();
				}
				getDatabaseInstance().close(cn);
			}
		}
		finally
		{
			// Pooling is stopped even if getting the connection or preparing a statement throws.
			getDatabaseInstance().stopPooling();
		}
	}

	/**
	 * Creates a new instance of DatabaseAbstractionLayer
	 */
	public DatabaseAbstractionLayer(String testName)
	{
		super(testName);
	}

}
