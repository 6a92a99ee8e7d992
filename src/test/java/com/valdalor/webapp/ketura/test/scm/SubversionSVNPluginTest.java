/*
 * Checks SubversionSVNPlugin against a real svnserve process. setUp builds a fresh repository
 * under a temporary root, commits two revisions through a file URL, starts svnserve on a free
 * local port and waits until it accepts connections before connecting the plugin. tearDown stops
 * the server before removing the root. The tests read revisions, the paths changed in one
 * revision, and the settings and synchronization reports, using the list helper, which drains and
 * closes each enumeration.
 */
package com.valdalor.webapp.ketura.test.scm;

import com.valdalor.webapp.ketura.scm.Change;
import com.valdalor.webapp.ketura.scm.ChangeSet;
import com.valdalor.webapp.ketura.scm.ICloseableEnumeration;
import com.valdalor.webapp.ketura.scm.ISCMPlugin;
import com.valdalor.webapp.ketura.scm.SubversionSVNPlugin;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;

/**
 * Runs the svn:// plugin against a repository made here with svnadmin and served by svnserve on
 * 127.0.0.1, holding two commits whose messages name issues.
 */
public class SubversionSVNPluginTest extends TestCase {

	private File m_root;
	private Process m_svnserve;
	private ISCMPlugin.ISCMSystem m_system;

	@Override
	protected void setUp() throws Exception {
		m_root = Files.createTempDirectory("svnroot").toFile();
		run("svnadmin", "create", new File(m_root, "repository").getPath());
		// Commits go straight to the repository files, so they need no server and are in place
		// before svnserve starts.
		String url = "file://" + m_root.getPath() + "/repository";
		run("svn", "mkdir", "-q", "-m", "Issue 1001: start the trunk", url + "/trunk");
		// Revision 2 adds two directories in one commit, which testChangesOfARevisionNameEachPath
		// counts.
		run("svn", "mkdir", "-q", "-m", "Fixes issue 1002", url + "/trunk/docs", url + "/trunk/src");
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again so svnserve can bind
		// to it.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		m_svnserve = new ProcessBuilder("svnserve", "-d", "--foreground", "--listen-host", "127.0.0.1", "--listen-port", Integer.toString(port), "-r", m_root.getPath()).start();
		// Polls every 100 ms; after 50 failed tries, about five seconds, the next failed
		// connection fails the test.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (java.io.IOException e) {
				assertTrue("svnserve did not start", i < 50);
				Thread.sleep(100);
			}
		}
		// The address is host, port and the repository's path below the root given to svnserve
		// with -r.
		m_system = new SubversionSVNPlugin().getInstanceOfSCMSystem("/usr/bin/svn", "127.0.0.1:" + port + "/repository", "anonymous", "");
	}

	@Override
	protected void tearDown() throws Exception {
		m_svnserve.destroy();
		// Waiting for the process to end lets it release the repository before the directory is
		// deleted.
		m_svnserve.waitFor();
		FileUtils.deleteDirectory(m_root);
	}

	private static void run(String... command) throws Exception {
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	private static List<Object> list(ICloseableEnumeration enumeration) throws Exception {
		List<Object> items = new ArrayList<Object>();
		while (enumeration.hasMoreElements()) {
			items.add(enumeration.nextElement());
		}
		enumeration.close();
		return items;
	}

	public void testRevisionsAreReadWithTheirMessages() throws Exception {
		List<Object> changeSets = list(m_system.getEnumeratorForChangeSets(null));
		assertEquals(2, changeSets.size());
		assertEquals("1", ((ChangeSet) changeSets.get(0)).getChangeSetId());
		assertEquals("Issue 1001: start the trunk", ((ChangeSet) changeSets.get(0)).getComment());
		assertEquals("Fixes issue 1002", ((ChangeSet) changeSets.get(1)).getComment());
		// Starting after revision 1 leaves only revision 2.
		assertEquals(1, list(m_system.getEnumeratorForChangeSets(Long.valueOf(1))).size());
	}

	public void testChangesOfARevisionNameEachPath() throws Exception {
		List<Object> changes = list(m_system.getEnumeratorForChangeSetChanges("2"));
		assertEquals(2, changes.size());
		// Checked by containment rather than equality, so any text around the path is accepted.
		assertTrue(((Change) changes.get(0)).getDisplayPath().contains("/trunk/docs"));
		assertTrue(((Change) changes.get(1)).getDisplayPath().contains("/trunk/src"));
	}

	public void testSettingsAndSynchronization() throws Exception {
		assertNull(m_system.testSettings(Locale.UK));
		// Two revisions with 1 given as the last checked give 50, as for Perforce.
		assertEquals(50, m_system.getPercentSynchronized(Locale.UK, Long.valueOf(1)));
	}
}
