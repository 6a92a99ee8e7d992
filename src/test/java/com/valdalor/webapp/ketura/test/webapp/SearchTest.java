/*
 * Tests the search page. Each test makes its own component and issues, searches through the
 * advanced fields, the filter form, free text or a column header, and checks that the expected
 * issue is found, either with XPath on the results' XML or through its link in the HTML. Several
 * tests also check that the page keeps the filter or text in force when it is shown again.
 * Filtering by the fresh component keeps issues from earlier runs out of the results.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.search.SearchResults;
import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SearchTest extends TestCase {
	
	/**
	 * Summary of the issue that testAdvancedSearch creates. The same text recurs in every run, so
	 * that test also filters by its new component and expects the pair of id and summary.
	 */
	private static final String SEARCH_TEXT_KEYWORD = "testSearchKeyword";

	/**
	 * Searches in advanced mode with empty text and only the new component as filter, then again
	 * with * as the text. Both searches must return a SearchResults record that holds the issue's
	 * id and summary.
	 */
	public void testAdvancedSearch() throws NumberFormatException, MalformedURLException, XPathExpressionException, TransformerException, IOException, SAXException, ParserConfigurationException {
		// Create a component and issue for testing
		int iComponentId = Utils.createUniqueComponentAndReturnItsId();
		int iIssueId = Utils.createIssueAndReturnItsId(SearchTest.SEARCH_TEXT_KEYWORD, iComponentId);

		// Set up the request parameters, a submit request, and the search parameters
		WebRequest submitSearchRequest = HttpUnitUtilities.createGetRequest(Utils.getURL("/Search/SearchFR.xml"));
		// Every filter parameter is sent, empty where unused, which leaves the component as the
		// only filter in force.
		submitSearchRequest.setParameter("ktFilterSearchFixedInComponentVersionId", "");
		submitSearchRequest.setParameter("ktFilterSearchFixedInComponentBuild", "");
		submitSearchRequest.setParameter("SearchType", "advanced");
		submitSearchRequest.setParameter("SearchText", "");
		submitSearchRequest.setParameter("ktFilterSearchComponentBuild", "");
		submitSearchRequest.setParameter("ktFilterSearchComponentVersionId", "");
		submitSearchRequest.setParameter("ktFilterSearchComponentId", String.valueOf(iComponentId));
		Document xdResponse = HttpUnitUtilities.getResponseAsXMLDOM(submitSearchRequest, Utils.WEB_CONVERSATION);

		HashMap htParams = new HashMap();
		htParams.put("IssueId", String.valueOf(iIssueId));
		htParams.put("Summary", SearchTest.SEARCH_TEXT_KEYWORD);
		XPathUtilities.assertXPathTrue(xdResponse, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(SearchResults.class.getName(), htParams));

		// Now try using an asterisk in the search - it should bring the issue back
		submitSearchRequest.setParameter("SearchText", "*");
		xdResponse = HttpUnitUtilities.getResponseAsXMLDOM(submitSearchRequest, Utils.WEB_CONVERSATION);

		htParams = new HashMap();
		htParams.put("IssueId", String.valueOf(iIssueId));
		htParams.put("Summary", SearchTest.SEARCH_TEXT_KEYWORD);
		XPathUtilities.assertXPathTrue(xdResponse, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(SearchResults.class.getName(), htParams));

	}

	/**
	 * After an advanced search, the simple search's Filter form sends every filter its handler
	 * requires, so a filter kept from the advanced search (here a build no issue has) is cleared.
	 */
	public void testFilterFormClearsAdvancedSearchFilter() throws Exception {
		// Runs an advanced search for the component with a build that no issue has. It then uses
		// the simple Filter form for the component with the build left empty. The issue must be
		// found, which shows that the kept build filter was cleared.
		int iComponentId = Utils.createUniqueComponentAndReturnItsId();
		int iIssueId = Utils.createIssueAndReturnItsId(iComponentId);

		WebForm advanced = null;
		// The advanced form is the one whose action ends with AdvancedSearchFR.srv. If several
		// match, the last one wins; if none matches, advanced stays null and the next line throws.
		for (WebForm form : PageForms.open("/Search/SearchFR.xml").getForms()) {
			if (form.getAction().endsWith("AdvancedSearchFR.srv"))
				advanced = form;
		}
		advanced.setParameter("SearchText", "");
		advanced.setParameter("ComponentId", String.valueOf(iComponentId));
		advanced.setParameter("ComponentBuild", "NoSuchBuild");
		WebResponse results = PageForms.submit(advanced, "ktButtonSearch");
		PageForms.assertAtPage(results, "/Search/SearchFR.xml");

		WebForm filter = PageForms.formWithButton(results, "ktButtonFilter");
		filter.setParameter("ktFilterSearchComponentId", String.valueOf(iComponentId));
		filter.setParameter("ktFilterSearchComponentBuild", "");
		results = PageForms.submit(filter, "ktButtonFilter");
		PageForms.assertAtPage(results, "/Search/SearchFR.xml");

		// Reloads the results' URL with debug=true appended so the results can be read as XML. The
		// & assumes the URL already has a query string.
		Document xdResponse = HttpUnitUtilities.getResponseAsXMLDOM(new GetMethodWebRequest(results.getURL() + "&debug=true"), Utils.WEB_CONVERSATION);
		HashMap<String, String> htParams = new HashMap<String, String>();
		htParams.put("IssueId", String.valueOf(iIssueId));
		XPathUtilities.assertXPathTrue(xdResponse, "The issue should be found once the build filter is cleared.", XPathUtilities.getRecordsetXPath(SearchResults.class.getName(), htParams));
	}

	/**
	 * The search page shows the filter in force: opened again after Filter, its select shows the
	 * component the results are filtered by.
	 */
	public void testSearchPageShowsFilterInForce() throws Exception {
		// Filters by a new component, then opens the search page afresh. The form's select must
		// still show that component, so the filter is kept between visits.
		int iComponentId = Utils.createUniqueComponentAndReturnItsId();
		WebForm filter = PageForms.formWithButton(PageForms.open("/Search/SearchFR.xml"), "ktButtonFilter");
		filter.setParameter("ktFilterSearchComponentId", String.valueOf(iComponentId));
		PageForms.assertAtPage(PageForms.submit(filter, "ktButtonFilter"), "/Search/SearchFR.xml");

		filter = PageForms.formWithButton(PageForms.open("/Search/SearchFR.xml"), "ktButtonFilter");
		Assert.assertEquals(String.valueOf(iComponentId), filter.getParameterValue("ktFilterSearchComponentId"));
	}

	/**
	 * The search results' column headers sort them: the issue id header sorts by id, and the same
	 * header then reverses the order.
	 */
	public void testSortSearchResultsByColumnHeader() throws Exception {
		// Two issues in a fresh component; the first one created is expected to have the lower id.
		int iComponentId = Utils.createUniqueComponentAndReturnItsId();
		int iFirstIssueId = Utils.createIssueAndReturnItsId(iComponentId);
		int iSecondIssueId = Utils.createIssueAndReturnItsId(iComponentId);
		WebForm filter = PageForms.formWithButton(PageForms.open("/Search/SearchFR.xml"), "ktButtonFilter");
		filter.setParameter("SearchText", "");
		filter.setParameter("ktFilterSearchComponentId", String.valueOf(iComponentId));
		WebResponse results = PageForms.submit(filter, "ktButtonFilter");

		// The header link whose URL holds =tblIssues.IssueId sorts by id ascending. The link with
		// =-tblIssues.IssueId, used further down, gives the reverse order.
		results = Utils.WEB_CONVERSATION.getResponse(results.getFirstMatchingLink(WebLink.MATCH_URL_STRING, "=tblIssues.IssueId").getRequest());
		PageForms.assertAtPage(results, "/Search/SearchFR.xml");
		// Compares the positions of each issue's link text. The closing quote after the id stops,
		// for example, IssueId=12 from matching inside IssueId=123.
		Assert.assertTrue(results.getText().indexOf("IssueId=" + iFirstIssueId + "\"") < results.getText().indexOf("IssueId=" + iSecondIssueId + "\""));

		results = Utils.WEB_CONVERSATION.getResponse(results.getFirstMatchingLink(WebLink.MATCH_URL_STRING, "=-tblIssues.IssueId").getRequest());
		Assert.assertTrue(results.getText().indexOf("IssueId=" + iSecondIssueId + "\"") < results.getText().indexOf("IssueId=" + iFirstIssueId + "\""));
	}

	/** A search for text with % and & is sorted by a column header and keeps its text. */
	public void testSortSearchForTextThatNeedsEncoding() throws Exception {
		// The % and & in this text must be encoded in the sort link's URL. After sorting, the
		// search box must still hold this exact text, and the reverse sort link must be present.
		final String sText = "100% widget & glitch";
		int iComponentId = Utils.createUniqueComponentAndReturnItsId();
		Utils.createIssueAndReturnItsId(sText, iComponentId);
		WebForm search = PageForms.formWithButton(PageForms.open("/Search/SearchFR.xml"), "ktButtonSearch");
		search.setParameter("SearchText", sText);
		WebForm filter = PageForms.formWithButton(PageForms.submit(search, "ktButtonSearch"), "ktButtonFilter");
		filter.setParameter("ktFilterSearchComponentId", String.valueOf(iComponentId));
		WebResponse results = PageForms.submit(filter, "ktButtonFilter");
		results = Utils.WEB_CONVERSATION.getResponse(results.getFirstMatchingLink(WebLink.MATCH_URL_STRING, "=tblIssues.IssueId").getRequest());
		PageForms.assertAtPage(results, "/Search/SearchFR.xml");
		Assert.assertEquals(sText, PageForms.formWithButton(results, "ktButtonSearch").getParameterValue("SearchText"));
		Assert.assertNotNull(results.getFirstMatchingLink(WebLink.MATCH_URL_STRING, "=-tblIssues.IssueId"));
	}


	/**
	 * The advanced search offers the versions of the topic it is shown for (a topic picked, then
	 * its versions shown) and finds by the version picked the issue found in it, not the topic's
	 * other issue.
	 */
	public void testAdvancedSearchByPickedVersion() throws Exception {
		int iComponentId = Utils.createUniqueComponentAndReturnItsId();
		for (String sVersion : new String[] { "1.0", "2.0" }) {
			// Each version is added through the topic's add version page, which must return to the
			// topic page.
			WebForm addVersion = PageForms.formWithButton(PageForms.open("/Topics/AddVersionF.xml?ComponentId=" + iComponentId), "ktButtonApply");
			addVersion.setParameter("Version", sVersion);
			PageForms.assertAtPage(PageForms.submit(addVersion, "ktButtonApply"), "/Topics/TopicF.xml");
		}
		int iFoundIn2 = Utils.createIssueAndReturnItsId(iComponentId);
		int iOtherIssueId = Utils.createIssueAndReturnItsId(iComponentId);
		// Only the first issue gets version 2.0, chosen by its option text, so the search by
		// version 2.0 can tell the two issues apart.
		WebForm issue = PageForms.formWithButton(PageForms.open("/Issues/IssueF.xml?IssueId=" + iFoundIn2), "ktButtonApply");
		issue.setParameter("ComponentVersionId", optionValue(issue, "ComponentVersionId", "2.0"));
		PageForms.assertAtPage(PageForms.submit(issue, "ktButtonApply"), "/Issues/IssueF.xml");

		WebForm advanced = PageForms.formWithButton(PageForms.open("/Search/SearchFR.xml"), "ktButtonChangeComponent");
		advanced.setParameter("ComponentId", String.valueOf(iComponentId));
		// ChangeComponent reloads the page with the advanced form set to the component and its
		// versions listed.
		WebResponse page = PageForms.submit(advanced, "ktButtonChangeComponent");
		PageForms.assertAtPage(page, "/Search/SearchFR.xml");
		advanced = PageForms.formWithButton(page, "ktButtonChangeComponent");
		Assert.assertEquals(String.valueOf(iComponentId), advanced.getParameterValue("ComponentId"));
		// The options after the first, at positions 1 and 2, must be the two versions in order.
		Assert.assertEquals(Arrays.asList("1.0", "2.0"), Arrays.asList(advanced.getOptions("FixedInComponentVersionId")).subList(1, 3));
		advanced.setParameter("SearchText", "");
		advanced.setParameter("ComponentVersionId", optionValue(advanced, "ComponentVersionId", "2.0"));
		WebResponse results = PageForms.submit(advanced, "ktButtonSearch");
		PageForms.assertAtPage(results, "/Search/SearchFR.xml");
		// The link text with its closing quote identifies each issue exactly in the results' HTML.
		Assert.assertTrue("The issue found in 2.0 is found.", results.getText().contains("IssueF.xml?IssueId=" + iFoundIn2 + "\""));
		Assert.assertFalse("The other issue is not.", results.getText().contains("IssueF.xml?IssueId=" + iOtherIssueId + "\""));
	}

	/** The value of the form's option with that text. */
	private static String optionValue(WebForm form, String sName, String sText) {
		// getOptions gives the option texts and getOptionValues the values, in the same order, so
		// the index of the text picks the matching value. A text that is not offered gives index
		// -1, and the array access throws.
		return form.getOptionValues(sName)[Arrays.asList(form.getOptions(sName)).indexOf(sText)];
	}

}
