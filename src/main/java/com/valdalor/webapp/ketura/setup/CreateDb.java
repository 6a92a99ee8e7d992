package com.valdalor.webapp.ketura.setup;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DatabaseFactory;
import com.valdalor.application.db.DerbyDatabaseImpl;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.MSJDBCDatabaseImpl;
import com.valdalor.application.db.MckoiDatabaseImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * Reads a SQL script file and creates a database based on the commands within
 * that file.
 */
public class CreateDb {

	//	----------------------------------------------------------------------------------------------------------------
	//	member variables
	//	----------------------------------------------------------------------------------------------------------------

	/** Token used in the SQL script that is replaced with the database name */
	public static final String SQL_SCRIP_DATABASE_NAME_TOKEN = "@DATABASE_NAME@";

	/** Index of database class name argument. */
	private static final int MAIN_ARG_DATABASE_CLASS_NAME_INDEX = 0;
	
	/**
	 * Argument positions follow the order in the main Javadoc. Each index is the previous one plus
	 * one, so inserting an argument shifts every later index.
	 */
	private static final int MAIN_ARG_JDBC_DRIVER_INDEX = MAIN_ARG_DATABASE_CLASS_NAME_INDEX + 1;
	
	private static final int MAIN_ARG_DATABASE_KEY_INDEX = MAIN_ARG_JDBC_DRIVER_INDEX + 1;

	private static final int MAIN_ARG_CONNECT_URI_INDEX = MAIN_ARG_DATABASE_KEY_INDEX + 1;

	private static final int MAIN_ARG_DATABASE_NAME = MAIN_ARG_CONNECT_URI_INDEX + 1;

	private static final int MAIN_ARG_DATABASE_CREATION_SQL_SCRIPT = MAIN_ARG_DATABASE_NAME + 1;
	
	/** Index of username argument. */
	private static final int MAIN_ARG_USER_INDEX = MAIN_ARG_DATABASE_CREATION_SQL_SCRIPT + 1;
	
	/** Index of password argument. */
	private static final int MAIN_ARG_PASSWORD_INDEX = MAIN_ARG_USER_INDEX + 1;

	/** We need to break on new line characters */
	private static final String SQL_TOKEN_DELIMITER = "\n";
	
	/** User wants to drop the existing database */
	public static final boolean SHOULD_DROP_EXISTING_DATABASE = true;
	
	/** User does not want to drop existing database */
	public static final boolean SHOULD_NOT_DROP_EXISTING_DATABASE = false;
	
	
	//	----------------------------------------------------------------------------------------------------------------
	//	methods
	//	----------------------------------------------------------------------------------------------------------------

	/**
	 * args[0] - database class, ie: full package name of implementation of IDatabase required
	 * 
	 * args[1] - JDBC driver class name
	 * 
	 * args[2] - database key
	 * 
	 * args[3] - connect URI
	 * 
	 * args[4] - name of database. This will substitute for all occurrences of @DATABASE_NAME@ in the SQL
	 *				script file.
	 *
	 * args[5] - path to SQL script that should be used for creation of database.
	 * 
	 * args[6] - user name
	 * 
	 * args[7] - password
	 * 
	 */
	public static void main(String[] args) {
		// User name and password default to empty strings. Seven arguments supply only the user
		// name, eight supply both, and any other count leaves both empty.
		String strPassword = "";
		String strUsername = "";
		
		if (args.length == 7) {
			strUsername = args[MAIN_ARG_USER_INDEX];
		}
		
		if (args.length == 8) {
			strPassword = args[MAIN_ARG_PASSWORD_INDEX];
			strUsername = args[MAIN_ARG_USER_INDEX];
		}
		
		// With fewer than six arguments an array access here throws, and the catch below turns
		// that into exit code -1.
		try {
			prepareAndRunScript(args[MAIN_ARG_DATABASE_CLASS_NAME_INDEX], args[MAIN_ARG_JDBC_DRIVER_INDEX],
								args[MAIN_ARG_DATABASE_KEY_INDEX], args[MAIN_ARG_CONNECT_URI_INDEX], 
								args[MAIN_ARG_DATABASE_NAME], args[MAIN_ARG_DATABASE_CREATION_SQL_SCRIPT],
								strUsername, strPassword, getMapOfTableNamesAndIdentityDefaultStartValues(), SHOULD_DROP_EXISTING_DATABASE);
		}

		catch (Exception e) {
			// Any failure prints its stack trace and ends the process with -1.
			e.printStackTrace();
			System.exit(-1);
		}

		// Reached only when the script ran and committed, because the catch above always exits.
		System.exit(0);
	}
	
	/**
	 * Creates a database using the supplied creation SQL script.
	 * 
	 * @param strCreateDBSQLScriptFilename
	 * @param strDatabaseName
	 * @param db
	 * @param cn
	 * @param mapTableNamesAndIdentityStartValues
	 * @param fDrop true if the database should be dropped
	 * @throws SQLException
	 * @throws IOException
	 * @throws ApplicationException
	 */
	public static void prepareAndRunScript(String strCreateDBSQLScriptFilename, String strDatabaseName,
										   IDatabase db, Connection cn, java.util.Map<String, Integer> mapTableNamesAndIdentityStartValues,
										   boolean fDrop) throws SQLException, IOException, ApplicationException {


		// The caller owns cn and must have turned auto-commit off. This method commits on success,
		// rolls back on SQLException and never closes cn.
		String strTemp = null;
		Statement stmt = null;

		try {
			// Get the contents of file and replace token with supplied database name
			File f = new File(strCreateDBSQLScriptFilename);
			strTemp = getTextFromScriptFile(f, strDatabaseName, db, fDrop, mapTableNamesAndIdentityStartValues);

			// Each line of the prepared script runs as one statement, so a statement must fit on
			// one line. StringTokenizer skips empty tokens, so blank lines are never executed.
			StringTokenizer stk = new StringTokenizer(strTemp, SQL_TOKEN_DELIMITER);

			try {
				stmt = cn.createStatement();

				while (stk.hasMoreTokens()) {
					strTemp = stk.nextToken();
					stmt.execute(strTemp);
				}
			}
			
			catch (SQLException ex) {
				// Roll back before rethrowing so no statement of a partly run script stays
				// applied. Only SQLException takes this path.
				db.rollback(cn);
				throw ex;
			}
		
			// One commit after the loop makes the whole script a single transaction.
			db.commit(cn);
		}
		
		finally {
			// Runs on success and on failure. Setting db to null only clears the local parameter.
			if (stmt != null) {
				stmt.close();				
				stmt = null;
				db = null;			
			}
		}
	}
	
	/**
	 * 
	 * @param strDatabaseClassName class name of the database object to create
	 * @param strJdbcDriverClassName
	 * @param strDatabaseKey database key to use for database object
	 * @param strConnectURI JDBC connect URI for use in creating the database
	 * @param strDatabaseName logical name of the database
	 * @param strPathToCreationSQLScriptFile
	 * @param strUsername username to use in creating the database
	 * @param strPassword password for the username
	 * @param mapOfTableNamesAndIdentityDefaultStartValues
	 * @param fDrop TRUE if the database should be dropped
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 * @throws ApplicationException
	 */
	public static void prepareAndRunScript(String strDatabaseClassName, String strJdbcDriverClassName, String strDatabaseKey, String strConnectURI,
										   String strDatabaseName, String strPathToCreationSQLScriptFile, String strUsername,
										   String strPassword, java.util.Map<String, Integer> mapOfTableNamesAndIdentityDefaultStartValues,
										   boolean fDrop)
									throws InstantiationException, IllegalAccessException, InvocationTargetException,
										   NoSuchMethodException, ClassNotFoundException, SQLException, IOException, ApplicationException
	{
		IDatabase db = null;		
		Connection cn = null;

		// Loading the driver class first lets it register with DriverManager before the database
		// object opens a connection.
		Class.forName(strJdbcDriverClassName);
		db = getDatabase(strDatabaseClassName, strDatabaseKey, strConnectURI, strUsername, strPassword);
		
		cn = db.getNonpooledConnection();
		// Auto-commit is off so the inner overload alone decides the single commit or rollback.
		cn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		cn.setAutoCommit(false);
		
		try {
			prepareAndRunScript(strPathToCreationSQLScriptFile, strDatabaseName, db, cn, mapOfTableNamesAndIdentityDefaultStartValues, fDrop);
		}
		finally {
			// Runs even when the script fails. The connection is closed before the database object
			// itself.
			db.close(cn);
			cn = null;
			db.close();		
			db = null;			
		}
	}


	/**
	 * Returns a map of table names (in uppercase) and default identity start values.
	 * 
	 * @return a java.util.Map
	 */
	public static HashMap<String, Integer> getMapOfTableNamesAndIdentityDefaultStartValues() {
		
		// TODO: Figure out these values based on the SQL script or similar
		HashMap<String, Integer> mapReturn = new HashMap<String, Integer>(21);
		// Keys must be upper case because each is spliced into a token of the form
		// @IDENTITY_START_VALUE_<key>@ in the script.
		mapReturn.put("TBLGROUPS",-1);
		mapReturn.put("TBLCONTACTTYPES",-1);
		mapReturn.put("TBLCOUNTRIES",1);
		mapReturn.put("TBLCONTACTS",-3);
		mapReturn.put("TBLUSERS",998);
		mapReturn.put("TBLEVENTS",1);
		mapReturn.put("TBLISSUETYPES",-1);
		mapReturn.put("TBLISSUESEVERITYTYPES",-1);
		mapReturn.put("TBLISSUESTATETYPES",-1);
		mapReturn.put("TBLCOMPONENTS",999);
		mapReturn.put("TBLCOMPONENTVERSIONS",1);
		mapReturn.put("TBLSEARCHSTOPWORDS",1);
		mapReturn.put("TBLISSUES",1000);
		mapReturn.put("TBLEVENTNOTIFICATIONS",1);
		mapReturn.put("TBLISSUEATTACHMENTS",1);
		mapReturn.put("TBLTASKS",1000);
		mapReturn.put("TBLWORKENTRIES",1000);
		mapReturn.put("TBLFAVOURITES",1);
		mapReturn.put("TBLMILESTONES",1000);
		mapReturn.put("TBLPROJECTPLANS",1000);
		mapReturn.put("TBLAVAILABILITYTEMPLATES",-1);
		mapReturn.put("TBLSCMS",1);
		mapReturn.put("TBLCHANGESETS",1);
		mapReturn.put("TBLCHANGES",1);
		
		return( mapReturn );
	}
	
	/**
	 * Gets the text from the specified script file, replaces any required tokens
	 * and returns the resultant string.
	 * 
	 * @param fCreationSQLScript database creation SQL script file.
	 * @param strDatabaseName logical name of the database. This is used to replace any
	 * 							occurrence of @DATABASE_NAME@ in the text of the SQL script.
	 * @param db IDatabase instance
	 * @param fDrop true if you want to drop database
	 * @param mapTableNamesAndIdentityStartValues map of table names and identity column start values
	 * @return database creation SQL text.
	 * @throws IOException
	 * @throws ApplicationException
	 */
	private static String getTextFromScriptFile(File fCreationSQLScript, String strDatabaseName, IDatabase db,
												boolean fDrop, Map<String, Integer> mapTableNamesAndIdentityStartValues)
														throws IOException, ApplicationException {

		BufferedReader br = null;
		String strLine = null;
		String strTemp = null;
		String strTemp2 = null;
		StringBuffer sb = new StringBuffer(1000);
		Iterator<Entry<String, Integer>> i = null;
		Entry<String, Integer> entry = null;
		String strTableName = null;
		int iNewIdentityStartValue = 0;

		try {
			br = new BufferedReader(new FileReader(fCreationSQLScript));

			// skip the first two lines
			strLine = br.readLine();
			// The first two lines are always discarded, whatever the database type or drop flag.
			strLine = br.readLine();

			// Checked only when assertions are enabled. Any other type gets no extra skipped lines
			// and a plain line copy below.
			assert (db instanceof DerbyDatabaseImpl || db instanceof MckoiDatabaseImpl || db instanceof MSJDBCDatabaseImpl);

			// Check for derby database drop
			if (fDrop == SHOULD_NOT_DROP_EXISTING_DATABASE && db instanceof DerbyDatabaseImpl) {
				// Without a drop, Derby and Mckoi scripts lose one more line, so the third line
				// must hold the drop statement. With a drop it stays and runs.
				strLine = br.readLine();
			}

			// Check for mckoi database drop
			if (fDrop == SHOULD_NOT_DROP_EXISTING_DATABASE && db instanceof MckoiDatabaseImpl) {
				strLine = br.readLine();
			}
			
			// need to hack to deal with Microsoft
			else if ((fDrop == SHOULD_NOT_DROP_EXISTING_DATABASE) && (db instanceof MSJDBCDatabaseImpl)) {
				// For SQL Server without a drop, the third line is kept and the fourth and fifth
				// are discarded.
				sb.append(br.readLine());
				sb.append(SQL_TOKEN_DELIMITER);
				strLine = br.readLine();
				strLine = br.readLine();
			}

			while ((strLine = br.readLine()) != null) {
				// strip off trailing semicolon
				if (db instanceof DerbyDatabaseImpl) {
					// Derby lines lose everything from the last semicolon onward. A line without
					// one, a blank line included, is kept whole.
					int iLastSemicolon = strLine.lastIndexOf(';');
					strTemp = (iLastSemicolon < 0) ? strLine : strLine.substring(0, iLastSemicolon);
					sb.append(strTemp);
				}

				else {
					sb.append(strLine);
				}

				// The newline re-added after each line is the delimiter the caller splits
				// statements on.
				sb.append(SQL_TOKEN_DELIMITER);
			}
		}
		finally {
			if (br != null) {
				br.close();				
				br = null;			
				strTemp = null;				
				strTemp2 = null;				
				strLine = null;
			}
		}


		// now replace any @DATABASE_NAME@ string in buffer with database name
		strTemp = sb.toString();
		// The database name is replaced first. Identity tokens follow, and any token with no map
		// entry stays in the text unchanged.
		strTemp2 = StringUtils.replace(strTemp, SQL_SCRIP_DATABASE_NAME_TOKEN, strDatabaseName);


		// replace any @IDENTITY_START_VALUE_TABLENAME@ values
		for (i = mapTableNamesAndIdentityStartValues.entrySet().iterator(); i.hasNext();) {
			entry = i.next();
			strTableName = entry.getKey();
			iNewIdentityStartValue = entry.getValue().intValue();

			// Example: key TBLUSERS with value 998 turns @IDENTITY_START_VALUE_TBLUSERS@ into 998.
			strTemp2 = StringUtils.replace(strTemp2, "@IDENTITY_START_VALUE_" + strTableName + "@",
										   String.valueOf(iNewIdentityStartValue));
		}

		return(strTemp2);
	}

	/**
	 * 
	 * @param strDatabaseClassName
	 * @param strDatabaseKey
	 * @param strConnectURI
	 * @param strUsername
	 * @param strPassword
	 * @return IDatabase instance
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws ClassNotFoundException
	 */
	public static IDatabase getDatabase(String strDatabaseClassName, String strDatabaseKey, String strConnectURI, String strUsername,
										String strPassword)
							throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		
		// A new factory is built on each call. The instance is registered under strDatabaseKey and
		// read back by that same key.
		DatabaseFactory dbFactory = new DatabaseFactory();
		dbFactory.createNewDatabaseInstance(strDatabaseClassName, strDatabaseKey, strConnectURI, strUsername, strPassword, Boolean.FALSE);

		IDatabase db = dbFactory.getDatabaseInstance(strDatabaseKey);
		return(db);
	}

	/**
	 * Returns Ketura's database creation script filename for different databases.
	 * 
	 * @param db IDatabase instance.
	 * @param nVersion version of Ketura schema to obtain
	 * @return database creation script filename based on passed in IDatabase.
	 */
	public static String getSQLCreateSchemaScriptFilename(IDatabase db, int nVersion) {
		// Checked only when assertions are enabled. Any type other than Mckoi or SQL Server gets
		// the Derby file name.
		assert(db instanceof MckoiDatabaseImpl || db instanceof MSJDBCDatabaseImpl || db instanceof DerbyDatabaseImpl);

		String strFilename = null;

		if (db instanceof MckoiDatabaseImpl) {
			strFilename = "CreateSchemaMckoi";
		}
		else if (db instanceof MSJDBCDatabaseImpl) {
			strFilename = "CreateSchemaSqlServer";
		}
		else {
			strFilename = "CreateSchemaDerby";
		}

		// Example: a Mckoi database with version 3 gives CreateSchemaMckoiV3.sql.
		strFilename = strFilename + "V" + String.valueOf(nVersion) + ".sql";

		return(strFilename);
	}

}
