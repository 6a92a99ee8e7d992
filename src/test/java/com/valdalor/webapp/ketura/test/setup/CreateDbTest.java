/*
 * Runs CreateDb.prepareAndRunScript on a small Derby script written to disk and checks that the
 * table after a blank line was created.
 */
package com.valdalor.webapp.ketura.test.setup;

import com.valdalor.webapp.ketura.constants.Database;
import com.valdalor.webapp.ketura.setup.CreateDb;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;

public class CreateDbTest extends TestCase
{
	/**
	 * A blank line in a Derby script is skipped, as it is for the other databases, and the
	 * statements after it still run.
	 */
	public void testDerbyScriptWithBlankLine() throws Exception
	{
		// Deleted and made again so a database from an earlier run can neither make the creation
		// fail nor make the check pass.
		File dir = new File("target/create-db-test");
		FileUtils.deleteDirectory(dir);
		dir.mkdirs();
		File script = new File(dir, "CreateSchemaDerbyTest.sql");
		// Two comment lines, the schema with the @DATABASE_NAME@ token, then tblOne, a blank line
		// and tblTwo; tblTwo exists only if execution carries on past the blank line.
		FileUtils.writeStringToFile(script, "-- first line\n-- second line\nCREATE SCHEMA @DATABASE_NAME@;\n"
			+ "CREATE TABLE tblOne (Id INT NOT NULL);\n\nCREATE TABLE tblTwo (Id INT NOT NULL);\n", "UTF-8");
		String url = "jdbc:derby:" + dir.getPath() + "/KeturaTest";
		// The ;create=true suffix makes embedded Derby create the database; the later connection
		// uses the plain URL.
		CreateDb.prepareAndRunScript(Database.DERBY_DB_CLASS_NAME, "org.apache.derby.jdbc.EmbeddedDriver", "Derby",
			url + ";create=true", "KeturaTest", script.getPath(), "KeturaTest", "KeturaTest",
			CreateDb.getMapOfTableNamesAndIdentityDefaultStartValues(), CreateDb.SHOULD_DROP_EXISTING_DATABASE);
		Connection cn = DriverManager.getConnection(url, "KeturaTest", "KeturaTest");
		try {
			// The query throws if tblTwo is missing; a count of 0 shows the table exists and is
			// empty.
			ResultSet rs = cn.createStatement().executeQuery("SELECT COUNT(*) FROM tblTwo");
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
		finally {
			cn.close();
		}
	}
}
