/*
 * Connection settings for Derby, SQL Server and Mckoi: driver class names, the matching
 * implementation class names, and JDBC URL templates whose $-tokens must be replaced with real
 * values before connecting. The schema version, engine key names, export metadata property names
 * and two table names are kept here as well.
 */
package com.valdalor.webapp.ketura.constants;

import com.valdalor.application.db.DerbyDatabaseImpl;
import com.valdalor.application.db.MSJDBCDatabaseImpl;
import com.valdalor.application.db.MckoiDatabaseImpl;

import java.io.File;

public class Database {
	public static final int DATABASE_SCHEMA_VERSION = 38;
	
	public static final String DERBY_JDBC_DRIVER_CLASS = "org.apache.derby.jdbc.EmbeddedDriver";
	/**
	 * Taken from the class literal, so it follows the implementation class if that class is
	 * renamed, whereas the driver names beside it are plain strings.
	 */
	public static final String DERBY_DB_CLASS_NAME = DerbyDatabaseImpl.class.getName();
	
	public static final String MSJDBC_JDBC_DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String MSJDBC_DB_CLASS_NAME = MSJDBCDatabaseImpl.class.getName();
	
	public static final String MCKOI_JDBC_DRIVER_CLASS = "com.mckoi.JDBCDriver";
	public static final String MCKOI_DB_CLASS_NAME = MckoiDatabaseImpl.class.getName();

	// tokens
	public static final String INSTALLDIR_TOKEN = "$INSTDIR";
	public static final String DATABASE_DIR_TOKEN = "$DATABASEDIR";
	public static final String DB_NAME_TOKEN = "$DATABASE_NAME";
	public static final String DB_PORT_NUMBER_TOKEN = "$PORT_NUMBER";
	public static final String HOST_NAME_TOKEN = "$HOST_NAME";

	// flags
	public static final String MCKOI_CREATE_OR_BOOT_FLAG = "?create_or_boot=true";
	
	// URLs with place holders
	public static final String EMBEDDED_MCKOI_CONNECTION_URL_FOR_CREATE_OR_BOOT = "jdbc:mckoi:local://" + DATABASE_DIR_TOKEN + "\\Mckoi\\Normal\\db.conf\\" + 
																			DB_NAME_TOKEN + MCKOI_CREATE_OR_BOOT_FLAG;
	public static final String EXAMPLE_EMBEDDED_MCKOI_CONNECTION_URL_FOR_CREATE_OR_BOOT = "jdbc:mckoi:local://" + DATABASE_DIR_TOKEN + "\\Mckoi\\Example\\db.conf\\" + 
																			DB_NAME_TOKEN + MCKOI_CREATE_OR_BOOT_FLAG;

	/**
	 * Derby's create=true attribute creates the database when it does not exist and connects to it
	 * otherwise.
	 */
	public static final String DERBY_CREATE_FLAG = ";create=true";
	/**
	 * With / as the separator this gives
	 * jdbc:derby:$DATABASEDIR/Derby/Normal/$DATABASE_NAME;create=true, and the Example variant
	 * swaps Normal for Example.
	 */
	public static final String EMBEDDED_DERBY_CONNECTION_URL_FOR_CREATE_OR_BOOT = "jdbc:derby:" + DATABASE_DIR_TOKEN + File.separatorChar + "Derby" + 
																			File.separatorChar + "Normal" + File.separatorChar + DB_NAME_TOKEN + DERBY_CREATE_FLAG;
	public static final String EXAMPLE_EMBEDDED_DERBY_CONNECTION_URL_FOR_CREATE_OR_BOOT = "jdbc:derby:" + DATABASE_DIR_TOKEN + File.separatorChar + "Derby" + 
																			File.separatorChar + "Example" + File.separatorChar + DB_NAME_TOKEN + DERBY_CREATE_FLAG;

	public static final String MSJDBC_DATABASE_CONNECTION_URL = "jdbc:sqlserver://" + HOST_NAME_TOKEN + ":" + DB_PORT_NUMBER_TOKEN + ";DatabaseName=" + 
																	DB_NAME_TOKEN + ";SelectMethod=cursor";
	
	// database key names
	public static final String DATABASE_KEY_DERBY = "Derby";
	public static final String DATABASE_KEY_MCKOI = "Mckoi";
	public static final String DATABASE_KEY_SQL_SERVER = "SqlServer";
	
	public static final String EXPORT_META_DATA_PROPERTY_NAME_SCHEMA_VERSION = "schemaVersion";
	public static final String EXPORT_META_DATA_PROPERTY_NAME_CREATION_TIME = "Creation Time (milliseconds)";
	
	public static final String TABLE_SEARCH_DICTIONARY = "tblSearchDictionary";
	
	public static final String TABLE_ISSUE_ATTACHMENTS = "tblIssueAttachments";
}
