/*
 * Builds a throwaway Subversion repository in a temporary directory with two revisions whose
 * messages name the test issue, serves it through svnserve on a free loopback port, and registers
 * it as an SCM through the administration form. The test forces a synchronization, waits until the
 * issue's related tab shows the change, then checks both pages and the one merge tool link on
 * each. setUp must have run first, since the test reads its issue, milestone and SCM name.
 * tearDown removes the SCM entry by that name, stops svnserve and deletes the directory, in that
 * order.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebResponse;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;

/**
 * Changes committed to a Subversion repository made here (svnadmin, committed to by file:// URL, served to the program by
 * svnserve on 127.0.0.1) with "I&lt;issue id&gt;" in their messages, the repository added through the administration pages and
 * the changes associated with the issue by the SCM associations updater (Force synchronize).
 */
public class SCMChangesTest extends TestCase {

	/**
	 * Holds the repository and the working file a.txt that revisions are committed from.
	 */
	private File m_root;
	/**
	 * Kept so tearDown can stop the server before its directory is deleted.
	 */
	private Process m_svnserve;
	/**
	 * Unique per run, because tearDown finds the SCM's id by this display text among the list's
	 * options.
	 */
	private String m_sScmName;
	private int m_iIssueId;
	private int m_iMilestoneId;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		m_iIssueId = Utils.createIssueAndReturnItsId(Utils.createUniqueComponentAndReturnItsId());
		m_iMilestoneId = Utils.createUniqueMilestoneAndReturnItsId(Utils.createProjectDeletingDefaultMilestones(true));
		Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(m_iMilestoneId, m_iIssueId);

		m_root = Files.createTempDirectory("svnroot").toFile();
		// Revision numbering follows from the steps below: import makes revision 1, the mkdir
		// batch revision 2 and the put revision 3.
		run("svnadmin", "create", new File(m_root, "repository").getPath());
		String sUrl = "file://" + m_root.getPath() + "/repository";
		File file = new File(m_root, "a.txt");
		FileUtils.writeStringToFile(file, "one\n", "UTF-8");
		run("svn", "import", "-q", "-m", "Start", file.getPath(), sUrl + "/trunk/a.txt");
		// 31 changes in one revision: more than the merge tool is offered for.
		List<String> command = new ArrayList<String>(Arrays.asList("svnmucc", "-m", "Folders for I" + m_iIssueId));
		// Folders 0 to 30, so revision 2 ends with folder30, which the test looks for.
		for (int i = 0; i < 31; i++)
			command.addAll(Arrays.asList("mkdir", sUrl + "/trunk/folder" + i));
		run(command.toArray(new String[0]));
		FileUtils.writeStringToFile(file, "one\ntwo\n", "UTF-8");
		run("svnmucc", "-m", "Fixes I" + m_iIssueId + ": a second line", "put", file.getPath(), sUrl + "/trunk/a.txt");

		// Port 0 lets the system choose a free port; the socket is closed so svnserve can bind it.
		ServerSocket socket = new ServerSocket(0);
		int iPort = socket.getLocalPort();
		socket.close();
		m_svnserve = new ProcessBuilder("svnserve", "-d", "--foreground", "--listen-host", "127.0.0.1", "--listen-port", Integer.toString(iPort), "-r", m_root.getPath()).start();
		// Retries the connection every 100 ms and fails after 50 misses, about 5 seconds.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", iPort).close();
				break;
			} catch (java.io.IOException e) {
				assertTrue("svnserve did not start", i < 50);
				Thread.sleep(100);
			}
		}

		m_sScmName = "Subversion_" + System.currentTimeMillis();
		WebForm form = PageForms.formWithButton(PageForms.open("/Admin/SystemSettingsF.xml"), "ktButtonNew");
		// Pressing New leads to the add form, which holds the Apply button.
		form = PageForms.formWithButton(PageForms.submit(form, "ktButtonNew"), "ktButtonApplyAdd");
		PageForms.pick(form, "Type", "com.valdalor.webapp.ketura.scm.SubversionSVNPlugin");
		form.setParameter("Name", m_sScmName);
		// svnserve serves paths under the temporary root given with -r, so the repository is
		// addressed by its folder name.
		form.setParameter("ServerAddress", "127.0.0.1:" + iPort + "/repository");
		form.setParameter("ExecutableLocation", "/usr/bin/svn");
		form.setParameter("Username", "anonymous");
		form.setParameter("SCMWebInterfaceId", "com.valdalor.webapp.ketura.scm.SubversionPluginAbstractBase_Generic");
		form.setParameter("SCMWebInterfaceField1", "http://localhost/revision/{REVISION_ID}");
		form.setParameter("SCMWebInterfaceField2", "http://localhost/file{FILE_PATH}");
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApplyAdd"), "/Admin/SystemSettingsF.xml");
	}

	@Override
	protected void tearDown() throws Exception {
		WebForm form = PageForms.formWithButton(PageForms.open("/Admin/SystemSettingsF.xml"), "ktButtonForceSynchronize");
		// Options come as parallel arrays of labels and values, so the label's index gives the id
		// to select.
		String sScmId = form.getOptionValues("ktSel")[Arrays.asList(form.getOptions("ktSel")).indexOf(m_sScmName)];
		form.setParameter("ktSel", sScmId);
		PageForms.submit(form, "ktButtonDeleteSelected");
		m_svnserve.destroy();
		// Waiting for the process to end keeps it from holding files while the directory is
		// deleted.
		m_svnserve.waitFor();
		FileUtils.deleteDirectory(m_root);
		super.tearDown();
	}

	/**
	 * The issue's related tab and its milestone's page list both revisions' changes and offer the merge tool for the change of
	 * the small revision alone; the link answers the comparison file of that change, before and after it.
	 */
	public void testMergeToolLinkOfCommittedChange() throws Exception {
		PageForms.submit(PageForms.formWithButton(PageForms.open("/Admin/SystemSettingsF.xml"), "ktButtonForceSynchronize"), "ktButtonForceSynchronize");
		String sRelatedTab = "/Issues/IssueF_RelatedTab.xml?IssueId=" + m_iIssueId;
		// The updater works in the background, so the tab is reloaded every 500 ms for up to about
		// 30 seconds.
		for (int i = 0; !PageForms.open(sRelatedTab).getText().contains("M /trunk/a.txt@3"); i++) {
			assertTrue("The updater did not associate the change with the issue.", i < 60);
			Thread.sleep(500);
		}
		for (String sPage : new String[] { sRelatedTab, "/Milestones/MilestoneF.xml?MilestoneId=" + m_iMilestoneId }) {
			WebResponse page = PageForms.open(sPage);
			assertTrue(page.getText().contains("A /trunk/folder30@2"));
			List<WebLink> links = new ArrayList<WebLink>();
			for (WebLink link : page.getLinks())
				if (link.getText().equals("Open the change in the merge tool"))
					links.add(link);
			// Exactly one link: revision 3 changed one file, while revision 2's 31 changes are
			// more than the tool is offered for.
			assertEquals(sPage, 1, links.size());
			WebResponse comparison = links.get(0).click();
			assertEquals("application/x-valdalor-ketura-comparison", comparison.getContentType());
			String sText = comparison.getText();
			// Left is the file as of revision 2, before the change; right is revision 3, after it.
			assertTrue(sText, sText.contains("/repository/trunk/a.txt@2</leftLocation>"));
			assertTrue(sText, sText.contains("/repository/trunk/a.txt@3</rightLocation>"));
		}
	}

	/**
	 * Output goes to the test's console, and a non-zero exit status fails the test with the
	 * command line as the message.
	 */
	private static void run(String... command) throws Exception {
		assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}
