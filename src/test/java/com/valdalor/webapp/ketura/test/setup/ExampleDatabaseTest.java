package com.valdalor.webapp.ketura.test.setup;

import com.valdalor.webapp.ketura.setup.CreateAndPopulateDb;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;

public class ExampleDatabaseTest extends TestCase
{
	/**
	 * The README's --example command makes the example database from the shipped backup, and
	 * ExampleDatabase adds history to the users, projects and tasks it names (here: work entries of
	 * task 1594 by user 1012). As for the normal database, it then stops at the unsigned licence.
	 */
	public void testCreateExampleDatabase() throws Exception
	{
		File dir = new File("target/example-database-test");
		FileUtils.deleteDirectory(dir);
		try {
			CreateAndPopulateDb.createAndPopulateDb(new String[] {
				"--installdir=src/main/webapp/WEB-INF", "--databasedir=" + dir.getPath(), "--dbtype=Derby",
				"--dbname=KeturaExampleDb", "--dbuser=ketura", "--dbpw=ketura", "--adminpw=admin", "--language=en",
				"--backupdir=" + dir.getPath(), "--overwrite", "--example" });
			fail("The unsigned licence was accepted.");
		}
		catch (CreateAndPopulateDb.SetupException e) {
			assertEquals("LicenceSignature is invalid", e.getCause().getMessage());
		}
		Connection cn = DriverManager.getConnection("jdbc:derby:" + dir.getPath() + "/Derby/Example/KeturaExampleDb", "ketura", "ketura");
		try {
			ResultSet rs = cn.createStatement().executeQuery("SELECT COUNT(*) FROM tblWorkEntries WHERE TaskId = 1594 AND UserId = 1012");
			rs.next();
			assertTrue(rs.getInt(1) > 0);
		}
		finally {
			cn.close();
		}
	}
}
