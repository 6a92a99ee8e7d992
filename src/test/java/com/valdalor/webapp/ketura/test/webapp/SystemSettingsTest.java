/*
 * Tests administration pages. It checks that the system, licence and stop list pages are served,
 * follows the source control link, exports a list as CSV, changes and then restores the time
 * settings, and tests and adds a source control configuration. Each test requests pages through
 * the shared conversation and checks the page URI, an XPath on the page's XML, or text in the
 * HTML.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.admin.GlobalData;
import com.valdalor.webapp.ketura.xmlgen.admin.Licence;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentOptions;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SystemSettingsTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
		// Runs before each test, so the HttpUnit options apply whichever test runs first.
		HttpUnitUtilities.setHttpUnitOptions();
	}	
	
	public void testSystemPage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		
		//make sure system page works
		Document xdSystemPageResponse = HttpUnitUtilities.getResponseAsXMLDOM(HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/SystemAdminF.xml")), Utils.WEB_CONVERSATION);
		
		// Only checks that the system administration page is served at its own URI.
		Utils.assertThatDocumentIsPageAtURI(xdSystemPageResponse, "/Admin/SystemAdminF.xml");		

	}
	
	/** The administration page's source control integration link leads to the list of integrations. */
	public void testSourceControlIntegrationLink() throws Exception {
		WebResponse page = PageForms.open("/Admin/SystemAdminF.xml");
		// Follows the link by its text; the click must land on the settings page.
		PageForms.assertAtPage(page.getLinkWith("Source control integration").click(), "/Admin/SystemSettingsF.xml");
	}

	/** The licence page shows the licence's details. */
	public void testLicencePage() throws Exception {
		Document xdLicencePage = HttpUnitUtilities.getResponseAsXMLDOM(HttpUnitUtilities.createGetRequest(Utils.getURL("/Admin/ChangeLicenceF.xml")), Utils.WEB_CONVERSATION);
		// Only the presence of a LicenceType item is required, not its value.
		XPathUtilities.assertXPathTrue(xdLicencePage, "The licence record should exist.", XPathUtilities.getRecordItemXPath(Licence.class.getName(), "LicenceType"));
	}

	/** A list exported as CSV holds its values. */
	public void testExportAsCSV() throws Exception {
		String sName = "CSV_" + System.currentTimeMillis();
		Utils.createComponentAndReturnItsId(sName, "Exported as CSV", "");
		// The export names the list by the class name of its data, here ComponentOptions, and must
		// quote the new component's name as a CSV field.
		String sCSV = PageForms.open("/Admin/ExportDataFR.srv?mode=CSV&id=" + ComponentOptions.class.getName()).getText();
		Assert.assertTrue(sCSV, sCSV.contains("\"" + sName + "\""));
	}

	/**
	 * Sets hours per day to 7.5 and hours per week to 35, checks that GlobalData shows 7.5, and
	 * then puts 8 and 40 back.
	 */
	public void testModifyTimeSectionOfSystemSettings() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
		
		//modify hours per day for system settings to clear default of 8
		WebRequest wrTimeSettings = HttpUnitUtilities.createGetRequest(Utils.getURL("/Admin/SystemSettingsFR.srv"));
		HttpUnitUtilities.setFormAction(wrTimeSettings, "ktButtonApplyTime");
		
		wrTimeSettings.setParameter("WorkEffortDisplayUnits", "1");
		// Each setting is sent with a ktOrig twin that holds the value the form showed. Here 8 and
		// 40 are the originals, while the units and days per month stay unchanged.
		wrTimeSettings.setParameter("ktOrigWorkEffortDisplayUnits", "1");
		wrTimeSettings.setParameter("HoursPerDay", "7.5");
		wrTimeSettings.setParameter("ktOrigHoursPerDay", "8");
		wrTimeSettings.setParameter("HoursPerWeek", "35");
		wrTimeSettings.setParameter("ktOrigHoursPerWeek", "40");
		wrTimeSettings.setParameter("DaysPerMonth", "20");
		wrTimeSettings.setParameter("ktOrigDaysPerMonth", "20");
		wrTimeSettings.setParameter("ktFormId", "");

		Document xdTimeSettingsResponse = HttpUnitUtilities.getResponseAsXMLDOM(wrTimeSettings, Utils.WEB_CONVERSATION);
		
		//assert xpath for XML node for GlobalData
		HashMap htParams = new HashMap(2);
		htParams.put("HoursPerDay", "7.5");
		XPathUtilities.assertXPathTrue(xdTimeSettingsResponse, "A record with appropriate items and values should exist.", XPathUtilities.getRecordXPath(GlobalData.class.getName(), htParams));
		
		//restore the default time settings
		this.resetSystemSettingsToDefault();
	}

	/**
	 * Its name does not start with test, so JUnit 3 does not run it as a test. Its originals are
	 * the values that testModifyTimeSectionOfSystemSettings leaves, 7.5 and 35, and it sets 8 and
	 * 40 again.
	 */
	public void resetSystemSettingsToDefault() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException {

		//restore hours per day for system settings to the default of 8
		WebRequest wrTimeSettings = HttpUnitUtilities.createGetRequest(Utils.getURL("/Admin/SystemSettingsFR.srv"));
		HttpUnitUtilities.setFormAction(wrTimeSettings, "ktButtonApplyTime");
		
		wrTimeSettings.setParameter("WorkEffortDisplayUnits", "1");
		wrTimeSettings.setParameter("ktOrigWorkEffortDisplayUnits", "1");
		wrTimeSettings.setParameter("HoursPerDay", "8");
		wrTimeSettings.setParameter("ktOrigHoursPerDay", "7.5");
		wrTimeSettings.setParameter("HoursPerWeek", "40");
		wrTimeSettings.setParameter("ktOrigHoursPerWeek", "35");
		wrTimeSettings.setParameter("DaysPerMonth", "20");
		wrTimeSettings.setParameter("ktOrigDaysPerMonth", "20");
		wrTimeSettings.setParameter("ktFormId", "");

		// The response is not checked.
		HttpUnitUtilities.getResponseAsXMLDOM(wrTimeSettings, Utils.WEB_CONVERSATION);
		
	}

	public void testChangeLicencePage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		// Get response and check that it's about right.
		Document xdResponse = HttpUnitUtilities.getResponseAsXMLDOM(HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/ChangeLicenceF.xml")) , Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(xdResponse, "/Admin/ChangeLicenceF.xml");
	}

	public void testAddStopListWordPage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		// Start off by getting the "Add" page.
		WebRequest wrAddStopListWord = HttpUnitUtilities.createPostRequest(Utils.getURL("/admin/AddStopListWordF.xml"));

		// Get response and check that it is the expected page.
		Document xdResponse = HttpUnitUtilities.getResponseAsXMLDOM(wrAddStopListWord, Utils.WEB_CONVERSATION);
		// Both the request and the expected URI use the lowercase admin path, unlike the other
		// admin pages here.
		Utils.assertThatDocumentIsPageAtURI(xdResponse, "/admin/AddStopListWordF.xml");
	}

	/**
	 * "Test settings" on the add-SCM page shows its result: success against a folder of the Perforce
	 * stand-in (stubs/p4), the error for a server folder that does not exist.
	 */
	public void testTestSCMSettingsShowsResult() throws Exception {
		// A fresh temporary folder is the server address for the passing case. The same path with
		// -missing appended names a folder that does not exist.
		String sDepot = Files.createTempDirectory("p4depot").toString();
		WebResponse page = testSCMSettings(sDepot, "Perforce stand-in");
		// Reads the result from the page's TestSucceeded input. The failing case must name
		// SCMPluginException in its ErrorMessage input.
		assertEquals("true", shownValue(page, "TestSucceeded"));
		page = testSCMSettings(sDepot + "-missing", "Perforce stand-in");
		assertTrue(shownValue(page, "ErrorMessage").contains("SCMPluginException"));
	}

	/**
	 * The add page served after "Test settings" keeps what was typed (the Perforce type included), so
	 * Apply there adds the tested configuration.
	 */
	public void testTestedSCMSettingsAddedWithApply() throws Exception {
		// A timestamped name, so the settings page can be searched for this configuration alone.
		String sName = "Perforce_" + System.currentTimeMillis();
		WebResponse page = testSCMSettings(Files.createTempDirectory("p4depot").toString(), sName);
		// Apply, on the page that showed the test result, must add the configuration and return to
		// the settings page.
		page = PageForms.submit(PageForms.formWithButton(page, "ktButtonApplyAdd"), "ktButtonApplyAdd");
		PageForms.assertAtPage(page, "/Admin/SystemSettingsF.xml");
		assertTrue(page.getText().contains(sName));
	}

	/**
	 * Fills the add page's form for the Perforce plugin type, with the executable at stubs/p4
	 * resolved against the working folder. It then presses Test settings and requires a page that
	 * is not the error page, from which the caller reads the result.
	 */
	private WebResponse testSCMSettings(String sServerAddress, String sName) throws Exception {
		WebForm form = PageForms.formWithButton(PageForms.open("/Admin/AddSCMConfigurationF.xml"), "ktButtonTestAdd");
		form.setParameter("Type", "com.valdalor.webapp.ketura.scm.PerforceP4Plugin");
		form.setParameter("Name", sName);
		form.setParameter("Username", "jdoe");
		form.setParameter("ServerAddress", sServerAddress);
		form.setParameter("ExecutableLocation", new File("stubs/p4").getAbsolutePath());
		WebResponse page = PageForms.submit(form, "ktButtonTestAdd");
		assertFalse(page.getText().contains("<h1>Error</h1>"));
		return page;
	}

	/** The value of the page's (read-only) input with that id. */
	private static String shownValue(WebResponse page, String id) throws IOException {
		// The id must come before value in the same tag, and other attributes may lie between
		// them: for an input tag with id TestSucceeded, then readonly, then value true, the
		// captured group is true. No match fails the assertion below.
		Matcher matcher = Pattern.compile("id=\"" + id + "\"[^>]* value=\"([^\"]*)\"").matcher(page.getText());
		assertTrue("No " + id + " shown.", matcher.find());
		return matcher.group(1);
	}
}
