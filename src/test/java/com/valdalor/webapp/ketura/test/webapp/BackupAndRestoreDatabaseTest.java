/*
 * Tests the database backup and restore pages. testExportAndImport reads the current backup
 * settings, exports the database and deletes a component. It then restores the export with the
 * admin password, polls until the restore finishes, logs back on, and checks that the component
 * and the restore's audit trail entry are back. getMapOfExportProperties must run before
 * exportDatabase, because the export request resends those settings unchanged. The other tests
 * only load the confirm-password and restore-successful pages. All requests use the shared
 * Utils.WEB_CONVERSATION session.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.xmlgen.admin.AuditTrail;
import com.valdalor.webapp.ketura.xmlgen.admin.BackupFileList;
import com.valdalor.webapp.ketura.xmlgen.admin.DatabaseBackupSchedule;
import com.valdalor.webapp.ketura.xmlgen.component.Component;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class BackupAndRestoreDatabaseTest extends TestCase
{
	/**
	 * The maximum number of requests that we'll use to determine that the
	 * restore operation was a success.
	 */
	private static final int MAXIMUM_NUMBER_OF_RESTORE_SUCCESSFUL_REQUESTS = 1000;

	/**
	 * TestSuite(Class) uses this public constructor to build one instance per test method.
	 */
	public BackupAndRestoreDatabaseTest() { }

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Applies the HttpUnit options from HttpUnitUtilities before each test.
		HttpUnitUtilities.setHttpUnitOptions();
	}

	public void testExportAndImport()
		throws MalformedURLException, IOException, SAXException,
		       ParserConfigurationException, TransformerConfigurationException,
		       TransformerException, XPathExpressionException,
		       InterruptedException
	{
		// The current backup settings are read first, so the export can send them back unchanged.
		HashMap<String, String> mapOfProperties = getMapOfExportProperties();

		// Create a new component
		int iComponentId = Utils.createUniqueComponentAndReturnItsId();

		// Returns the file named by the newest entry in the backup list after the export.
		File exportFile = exportDatabase(mapOfProperties);

		// Clear database so that the db restore does something.
		deleteComponentId(iComponentId);

		// The restore handler receives the export's absolute path and the admin password under the
		// confirm-password button.
		WebRequest restoreDatabaseWebRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/DatabaseExportAndImportFR.srv")); //$NON-NLS-1$
		HttpUnitUtilities.setFormAction(restoreDatabaseWebRequest, "ktButtonConfirmPassword"); //$NON-NLS-1$
		restoreDatabaseWebRequest.setParameter("FileName", exportFile.getAbsolutePath()); //$NON-NLS-1$
		restoreDatabaseWebRequest.setParameter("OldPassword", "admin"); //$NON-NLS-1$
		// The raw response is kept, not parsed, because its text is searched for the in-progress
		// message.
		WebResponse webResponse = Utils.WEB_CONVERSATION.getResponse(restoreDatabaseWebRequest);

		// While the db is being restored the response contains the
		// localised message with resource id 1300.
		String restoreDatabaseMessageBodyText = webResponse.getText();
		// The response text is matched against the UK English string of resource 1300.
		Locale currentLocale = Locale.UK;
		// If the message is absent, the loop is skipped and the first response is the one checked
		// below.
		boolean bFileFoundAndStopWaiting = restoreDatabaseMessageBodyText.contains(L10n.getResourceString(currentLocale, "1300"));

		// Poll server until it is back
		if (bFileFoundAndStopWaiting) {
			// The same request for the restore-successful page is resent on each poll.
			WebRequest dbRestoreSuccessfulWebRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/DatabaseRestoreSuccessfulF.xml")); //$NON-NLS-1$
			// The loop runs while the message is present; for example, it ends at the third poll
			// if that reply lacks it.
			for (int retryRequestCount = 1; bFileFoundAndStopWaiting ; retryRequestCount++) {
				// After 1000 polls the test fails; with the one-second sleep after each request,
				// that is at least 1000 seconds.
				if (retryRequestCount > MAXIMUM_NUMBER_OF_RESTORE_SUCCESSFUL_REQUESTS) {
					Assert.fail("testExportAndImport timed out waiting for Tomcat service to resume whilst performing database restore operation");
					break;
				} else {
					// webResponse keeps the latest reply, which the log-on page check below
					// parses.
					webResponse = Utils.WEB_CONVERSATION.getResponse(dbRestoreSuccessfulWebRequest);
					restoreDatabaseMessageBodyText = webResponse.getText();
					bFileFoundAndStopWaiting = restoreDatabaseMessageBodyText.contains(L10n.getResourceString(currentLocale, "1300"));

					// Sleep for a second or otherwise we'll flood the server
					// with requests whilst the database restore operation is
					// running
					Thread.sleep(1000);
				}
			}
		}

		// The application should now be logged off. Check this:
		Document docResult = XPathUtilities.stringToDOM(webResponse.getText());
		// The restore ends the session, so the last reply must be the log-on page.
		Utils.assertThatDocumentIsPageAtURI(docResult,"/User/LogOnF.xml"); //$NON-NLS-1$

		// Log back on.
		WebRequest logOnWebRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/User/LogOnFR.srv")); //$NON-NLS-1$
		// Logs on again with the same form fields the log-on page posts, so the later requests run
		// as admin.
		HttpUnitUtilities.setFormAction(logOnWebRequest, "ktButtonLogOn"); //$NON-NLS-1$
		logOnWebRequest.setParameter("user", "admin"); //$NON-NLS-1$
		logOnWebRequest.setParameter("password", "admin"); //$NON-NLS-1$
		HttpUnitUtilities.getResponseAsXMLDOM(logOnWebRequest, Utils.WEB_CONVERSATION);

		// delete exported database file
		exportFile.delete();

		// The database should have been restored from the backup file.
		// The component we deleted should be available again:
		WebRequest componentWebRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Topics/TopicF.xml")); //$NON-NLS-1$
		// The component page is loaded by the id deleted before the restore.
		componentWebRequest.setParameter("ComponentId", String.valueOf(iComponentId));
		docResult = HttpUnitUtilities.getResponseAsXMLDOM(componentWebRequest, Utils.WEB_CONVERSATION);
		HashMap<String, String> mapRecordItems = new HashMap<String, String>(1);
		mapRecordItems.put("ComponentId", String.valueOf(iComponentId));
		// The assertion holds only if the page has a Component record with this id, which shows
		// that the restore brought it back.
		String xpath = XPathUtilities.getRecordXPath(Component.class.getName(), mapRecordItems);
		XPathUtilities.assertXPathTrue(docResult, "A recordset with appropriate items and values should exist.", xpath); //$NON-NLS-1$

		// The audit trail, filtered by the restore event as its Filter form does, reads what the
		// restore logs (it logs no file name).
		docResult = HttpUnitUtilities.getResponseAsXMLDOM(getAuditTrailFilterRequest("-7008"), Utils.WEB_CONVERSATION); //$NON-NLS-1$
		// Matches a record whose EVENTTYPEID is -7008 and whose DESCRIPTION, with spaces
		// normalised, is exactly that sentence.
		XPathUtilities.assertXPathTrue(docResult, "The restore event should read \"The database was restored.\"", //$NON-NLS-1$
				XPathUtilities.getRecordsetIdXPath(AuditTrail.class.getName()) + "/kt:record[kt:item[upper-case(@name) = 'EVENTTYPEID'] = '-7008']/kt:item[upper-case(@name) = 'DESCRIPTION'][normalize-space(.) = 'The database was restored.']"); //$NON-NLS-1$
		// The filter is cleared again; the whole trail it then redirects to is not read (it is large).
		Utils.WEB_CONVERSATION.getClientProperties().setAutoRedirect(false);
		// Auto-redirect is off only for this one request and is turned back on in finally, even if
		// the request throws, so later tests follow redirects again.
		try {
			// An empty event type clears the page's stored filter.
			Utils.WEB_CONVERSATION.getResponse(getAuditTrailFilterRequest("")); //$NON-NLS-1$
		} finally {
			Utils.WEB_CONVERSATION.getClientProperties().setAutoRedirect(true);
		}
	}

	/** The audit trail page's Filter form with the event type, for all time, as a request to its handler. */
	private WebRequest getAuditTrailFilterRequest(String sEventType)
	{
		// Builds the POST the audit trail page's Filter form sends: the filter button, the event
		// type, no creator, all time and the page as referrer.
		WebRequest filterWebRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/AuditTrailFR.srv")); //$NON-NLS-1$
		HttpUnitUtilities.setFormAction(filterWebRequest, "ktButtonFilter"); //$NON-NLS-1$
		filterWebRequest.setParameter("ktFilterEventType", sEventType); //$NON-NLS-1$
		filterWebRequest.setParameter("ktFilterCreatedBy", ""); //$NON-NLS-1$ //$NON-NLS-2$
		filterWebRequest.setParameter("ktFilterDuration", "alltime"); //$NON-NLS-1$ //$NON-NLS-2$
		filterWebRequest.setParameter("ReferrerURI", "/Ketura/Admin/AuditTrailF.xml"); //$NON-NLS-1$ //$NON-NLS-2$
		return filterWebRequest;
	}

	/**
	 * Loads the backup page and returns five values from it. Location, backup flag, days to keep
	 * and time come from the single DatabaseBackupSchedule record; FileName is the first entry in
	 * BackupFileList.
	 */
	public HashMap<String, String> getMapOfExportProperties()
		throws MalformedURLException, IOException, SAXException,
		       ParserConfigurationException, TransformerConfigurationException,
		       TransformerException, XPathExpressionException
	{
		HashMap<String, String> mapOfProperties = new HashMap<String, String>(4);
		WebRequest databaseBackupAndRestoreWebRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/DatabaseBackupAndRestoreF.xml")); //$NON-NLS-1$
		Document docResult = HttpUnitUtilities.getResponseAsXMLDOM(databaseBackupAndRestoreWebRequest, Utils.WEB_CONVERSATION);
		// Fails unless the response is the backup page, so the XPaths below read the right
		// document.
		Utils.assertThatDocumentIsPageAtURI(docResult, "/Admin/DatabaseBackupAndRestoreF.xml"); //$NON-NLS-1$

		// The HashMap can be empty as there is only one record.
		HashMap<String, String> recordFilter = new HashMap<String, String>();
		String sExportLocationXPath = XPathUtilities.getRecordXPath(DatabaseBackupSchedule.class.getName(), recordFilter) + XPathUtilities.getRecordItemXPath("DatabaseBackupLocation");
		String sExportDatabaseXPath = XPathUtilities.getRecordXPath(DatabaseBackupSchedule.class.getName(), recordFilter) + XPathUtilities.getRecordItemXPath("DatabaseShouldBackup");
		String sExportDaysXPath = XPathUtilities.getRecordXPath(DatabaseBackupSchedule.class.getName(), recordFilter) + XPathUtilities.getRecordItemXPath("DaysOfDatabaseBackupsToKeep");
		String sExportTimeXPath = XPathUtilities.getRecordXPath(DatabaseBackupSchedule.class.getName(), recordFilter) + XPathUtilities.getRecordItemXPath("DatabaseBackupTime");
		// [1] takes the first FileName in the backup list.
		String sExportedFileXPath = XPathUtilities.getRecordsetItemsXPath(BackupFileList.class.getName(), "FileName") + "[1]";
		// The map keys follow the export form's parameter names, not the item names, so
		// exportDatabase can look them up directly.
		mapOfProperties.put("DatabaseBackupLocation", XPathUtilities.getNodeValueAsString(docResult, sExportLocationXPath));
		mapOfProperties.put("ExportDatabase", XPathUtilities.getNodeValueAsString(docResult, sExportDatabaseXPath));
		mapOfProperties.put("DaysOfDatabaseExportsNeeded", XPathUtilities.getNodeValueAsString(docResult, sExportDaysXPath));
		mapOfProperties.put("DatabaseExportTime", XPathUtilities.getNodeValueAsString(docResult, sExportTimeXPath));
		mapOfProperties.put("FileName", XPathUtilities.getNodeValueAsString(docResult, sExportedFileXPath));
		return mapOfProperties;
	}

	/**
	 * Reads FileName from the first DatabaseBackupSchedule record on a fresh copy of the backup
	 * page, using a fixed XPath.
	 */
	public String getExportedDatabaseFile()
		throws MalformedURLException, IOException, SAXException,
		       ParserConfigurationException, TransformerConfigurationException,
		       TransformerException, XPathExpressionException
	{
		WebRequest databaseBackupAndRestoreWebRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/DatabaseBackupAndRestoreF.xml")); //$NON-NLS-1$
		Document docResult = HttpUnitUtilities.getResponseAsXMLDOM(databaseBackupAndRestoreWebRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(docResult, "/Admin/DatabaseBackupAndRestoreF.xml"); //$NON-NLS-1$
		String sXPathExportedFile = "/dx:article/kt:data/kt:recordset[@id='com.valdalor.webapp.ketura.xmlgen.admin.DatabaseBackupSchedule']/kt:record[1]/kt:item[@name='FileName']";
		return XPathUtilities.getNodeValueAsString(docResult, sXPathExportedFile);
	}

	private File exportDatabase(HashMap<String, String> mapOfProperties)
		throws MalformedURLException, TransformerConfigurationException,
			   XPathExpressionException, IOException, SAXException,
			   ParserConfigurationException, TransformerException
	{
		// Export database
		WebRequest exportDatabaseWebRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/DatabaseExportAndImportFR.srv")); //$NON-NLS-1$
		// The export button's action is sent with each setting and its ktOrig copy set to the same
		// value, so the settings stay unchanged.
		HttpUnitUtilities.setFormAction(exportDatabaseWebRequest, "ktButtonExportData"); //$NON-NLS-1$
		exportDatabaseWebRequest.setParameter("ExportLocation", mapOfProperties.get("DatabaseBackupLocation")); //$NON-NLS-1$
		exportDatabaseWebRequest.setParameter("ktOrigExportLocation", mapOfProperties.get("DatabaseBackupLocation")); //$NON-NLS-1$
		exportDatabaseWebRequest.setParameter("ExportTime", mapOfProperties.get("DatabaseExportTime")); //$NON-NLS-1$
		exportDatabaseWebRequest.setParameter("ktOrigExportTime", mapOfProperties.get("DatabaseExportTime")); //$NON-NLS-1$
		exportDatabaseWebRequest.setParameter("DaysOfDatabaseExportsNeeded", mapOfProperties.get("DaysOfDatabaseExportsNeeded")); //$NON-NLS-1$
		exportDatabaseWebRequest.setParameter("ktOrigDaysOfDatabaseExportsNeeded", mapOfProperties.get("DaysOfDatabaseExportsNeeded")); //$NON-NLS-1$
		exportDatabaseWebRequest.setParameter("ExportDatabase", mapOfProperties.get("ExportDatabase")); //$NON-NLS-1$
		exportDatabaseWebRequest.setParameter("ktOrigExportDatabase", mapOfProperties.get("ExportDatabase")); //$NON-NLS-1$

		// The handler's reply must be the backup page, which is checked for the new file below.
		Document docResult = HttpUnitUtilities.getResponseAsXMLDOM(exportDatabaseWebRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(docResult, "/Admin/DatabaseBackupAndRestoreF.xml"); //$NON-NLS-1$

		// Verify that database has been exported
		HashMap<String, String> mapRecordItems;
		// The page is read again, so FileName is now the first listed file, taken as the export
		// just made.
		mapOfProperties = getMapOfExportProperties();
		mapRecordItems = new HashMap<String, String>(1);
		mapRecordItems.put("FileName", mapOfProperties.get("FileName")); //$NON-NLS-1$
		String xpath2 = XPathUtilities.getRecordsetXPath(BackupFileList.class.getName(), mapRecordItems);
		// The assertion runs on the export reply, so that reply must already list the file.
		XPathUtilities.assertXPathTrue(docResult, "A record with appropriate database export file name should exist.", xpath2); //$NON-NLS-1$

		// A relative name resolves against the test's working directory when its absolute path is
		// taken.
		return new File(mapOfProperties.get("FileName")); //$NON-NLS-1$
	}

	public void testConfirmPasswordPage()
		throws MalformedURLException, IOException, SAXException,
		       ParserConfigurationException, XPathExpressionException,
		       TransformerException
	{
		// Only checks that the confirm-password page loads as itself.
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/ConfirmPasswordForDatabaseRestoreF.xml")); //$NON-NLS-1$
		Document docResult = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(docResult, "/Admin/ConfirmPasswordForDatabaseRestoreF.xml"); //$NON-NLS-1$
	}

	public void testRestoreSuccessfulPage()
		throws MalformedURLException, IOException, SAXException,
		       ParserConfigurationException, XPathExpressionException,
		       TransformerException
	{
		// Only checks that the restore-successful page loads as itself.
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/DatabaseRestoreSuccessfulF.xml")); //$NON-NLS-1$
		Document docResult = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(docResult, "/Admin/DatabaseRestoreSuccessfulF.xml"); //$NON-NLS-1$
	}

	public void deleteComponentId(int iComponentId)
		throws MalformedURLException, TransformerException, IOException,
	       SAXException, ParserConfigurationException
	{
		// Sends the topics list's delete-selected action with the id as the one ticked item; the
		// reply is parsed but not checked.
		WebRequest topicsWebRequestForComponentId = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/TopicsFR.srv")); //$NON-NLS-1$
		HttpUnitUtilities.setFormAction(topicsWebRequestForComponentId, "ktButtonDeleteSelected"); //$NON-NLS-1$
		topicsWebRequestForComponentId.setParameter("ktSel", String.valueOf(iComponentId));
		HttpUnitUtilities.getResponseAsXMLDOM(topicsWebRequestForComponentId, Utils.WEB_CONVERSATION);
	}
}
