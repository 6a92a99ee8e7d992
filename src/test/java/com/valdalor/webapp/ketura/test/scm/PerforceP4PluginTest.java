/*
 * Checks PerforceP4Plugin against the command at stubs/p4, which keeps its changelists in a
 * temporary directory passed where a server goes. For each test, setUp makes a fresh directory
 * holding two changelists recorded in order, so they carry ids 1 and 2, and a plugin system
 * connected as jdoe; tearDown deletes the directory. The list helper drains and closes each
 * enumeration the system returns. The tests check the resulting ChangeSet and Change objects, the
 * errors for an unknown changelist and an unreachable server, and plugin lookup through SCM.
 */
package com.valdalor.webapp.ketura.test.scm;

import com.valdalor.webapp.ketura.api.SCM;
import com.valdalor.webapp.ketura.scm.Change;
import com.valdalor.webapp.ketura.scm.ChangeSet;
import com.valdalor.webapp.ketura.scm.ICloseableEnumeration;
import com.valdalor.webapp.ketura.scm.ISCMPlugin;
import com.valdalor.webapp.ketura.scm.PerforceP4Plugin;
import com.valdalor.webapp.ketura.scm.SCMPluginException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;

/**
 * Runs PerforceP4Plugin against the p4 stand-in (stubs/p4), holding two changelists that name issues.
 */
public class PerforceP4PluginTest extends TestCase {

	/**
	 * Resolved against the working directory when the class loads, so the tests must run from the
	 * directory that holds stubs.
	 */
	private static final String P4 = new File("stubs/p4").getAbsolutePath();

	private File m_depot;
	private ISCMPlugin.ISCMSystem m_system;

	@Override
	protected void setUp() throws Exception {
		m_depot = Files.createTempDirectory("p4depot").toFile();
		// Recorded first, so it becomes changelist 1 with two files; the tests below rely on this
		// order.
		record("jdoe", "Fixes issue 1001", "//depot/main/a.c#3 edit", "//depot/main/b.c#1 add");
		record("ann", "Issue 1002: docs", "//depot/main/README#2 edit");
		// The depot directory goes where the server would, and the password is empty.
		m_system = new PerforceP4Plugin().getInstanceOfSCMSystem(P4, m_depot.getPath(), "jdoe", "");
	}

	@Override
	protected void tearDown() throws Exception {
		FileUtils.deleteDirectory(m_depot);
	}

	/**
	 * Runs p4 -p <depot> -u <user> record -d <description> <files...>; a nonzero exit code fails
	 * the test, and inheritIO shows the command's output in the test log.
	 */
	private void record(String user, String description, String... files) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(P4);
		command.add("-p");
		command.add(m_depot.getPath());
		command.add("-u");
		command.add(user);
		command.add("record");
		command.add("-d");
		command.add(description);
		for (String file : files) {
			command.add(file);
		}
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	private static List<Object> list(ICloseableEnumeration enumeration) throws Exception {
		List<Object> items = new ArrayList<Object>();
		while (enumeration.hasMoreElements()) {
			items.add(enumeration.nextElement());
		}
		// Closed only after the last element is read; an exception while reading leaves it open.
		enumeration.close();
		return items;
	}

	public void testChangeSetsComeOldestFirstWithCommentAndSubmitter() throws Exception {
		List<Object> changeSets = list(m_system.getEnumeratorForChangeSets(null));
		assertEquals(2, changeSets.size());
		ChangeSet first = (ChangeSet) changeSets.get(0);
		assertEquals("1", first.getChangeSetId());
		assertEquals("Fixes issue 1001", first.getComment());
		assertEquals("jdoe", first.getSubmitter());
		assertEquals("2", ((ChangeSet) changeSets.get(1)).getChangeSetId());
	}

	public void testOnlyChangeSetsAfterTheLastCheckedOneAreRead() throws Exception {
		// Giving 1 as the last checked changelist leaves only changelist 2.
		List<Object> changeSets = list(m_system.getEnumeratorForChangeSets(Long.valueOf(1)));
		assertEquals(1, changeSets.size());
		assertEquals("Issue 1002: docs", ((ChangeSet) changeSets.get(0)).getComment());
	}

	public void testSubmitterWithADotIsRead() throws Exception {
		record("jane.doe", "Issue 1003: tests", "//depot/main/t.c#1 add");
		// Changelist 3 exists only in this test, and asking from 2 on keeps just it.
		List<Object> changeSets = list(m_system.getEnumeratorForChangeSets(Long.valueOf(2)));
		assertEquals(1, changeSets.size());
		assertEquals("3", ((ChangeSet) changeSets.get(0)).getChangeSetId());
		assertEquals("jane.doe", ((ChangeSet) changeSets.get(0)).getSubmitter());
	}

	public void testChangesOfAChangeSetNameEachFile() throws Exception {
		List<Object> changes = list(m_system.getEnumeratorForChangeSetChanges("1"));
		assertEquals(2, changes.size());
		// Each Change shows the depot path, revision and action exactly as given to record, in
		// that order.
		assertEquals("//depot/main/a.c#3 edit", ((Change) changes.get(0)).getDisplayPath());
		assertEquals("//depot/main/b.c#1 add", ((Change) changes.get(1)).getDisplayPath());
	}

	public void testUnknownChangelistIsAnError() {
		try {
			m_system.getEnumeratorForChangeSetChanges("9");
			fail("An unknown changelist must be reported.");
		} catch (SCMPluginException e) {
			assertTrue(e.getMessage().contains("9 - no such changelist"));
		}
	}

	public void testPercentSynchronized() throws Exception {
		// With two changelists and 1 given as the last one checked, 50 is expected; null from
		// testSettings means the settings pass.
		assertEquals(50, m_system.getPercentSynchronized(Locale.UK, Long.valueOf(1)));
		assertNull(m_system.testSettings(Locale.UK));
	}

	public void testPluginsAreFoundAsServices() {
		assertTrue(SCM.getPlugin(PerforceP4Plugin.class.getName()) instanceof PerforceP4Plugin);
		// Looked up by class name alone, so SCM must find the Subversion plugin as well.
		assertNotNull(SCM.getPlugin("com.valdalor.webapp.ketura.scm.SubversionSVNPlugin"));
	}

	public void testMissingServerFailsToConnect() {
		try {
			// A directory that does not exist makes the command exit with code 1, which the
			// exception message must report.
			new PerforceP4Plugin().getInstanceOfSCMSystem(P4, new File(m_depot, "missing").getPath(), "jdoe", "");
			fail("A server that cannot be reached must be reported.");
		} catch (SCMPluginException e) {
			assertTrue(e.getMessage().contains("exit code: 1"));
		}
	}
}
