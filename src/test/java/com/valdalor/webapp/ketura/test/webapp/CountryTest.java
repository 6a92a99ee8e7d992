/*
 * Exercises the country administration through the add, edit and delete cycle of GenericTest,
 * supplying the servlet URLs, request parameters and expected CountryList values that its methods
 * call back into. Each cycle posts an add request, reads the new CountryId from the returned
 * CountryList recordset by matching the name, and later posts ktButtonDeleteSelected with that id.
 * Two more tests work on the system settings page: one renames the added country in its countries
 * form, the other fetches the countries CSV export through its link. Each test deletes the country
 * it added, so the fixed name AddTestName can be added again by the next test.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.admin.CountryList;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class tests the adding, editing and deleting actions on the countries view.
 */
public class CountryTest extends GenericTest {

    /**
     * The same button name serves as the form action for the add request and for the edit request.
     */
    public void testAddNewCountry() throws MalformedURLException, TransformerConfigurationException,
        XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException {
        testAddData("ktButtonApply");
    }

    public void testEditCountry() throws MalformedURLException, TransformerConfigurationException,
        XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException {
        testEditData("ktButtonApply");
    }

    public void testDeleteCountry() throws MalformedURLException, TransformerConfigurationException,
        XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException {
        testDeleteData("ktButtonApply");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getAddedObjectId(
     * org.w3c.dom.Document)
     */
    @Override
    public String getAddedObjectId(Document document) throws XPathExpressionException {
        // The lookup matches on the name sent at creation, so it finds the id only in a document
        // that still lists the country as AddTestName.
        String sReturnValue = XPathUtilities.getNodeValueAsString(document, XPathUtilities.getRecordsetXPath(
            CountryList.class.getName(), getMapOfExpectedXMLGeneratorDataForCreatedObject(), "CountryId"));
        // A missing or empty id fails here, so the edit and delete requests never post an empty
        // CountryId or ktSel.
        Assert.assertNotNull(sReturnValue);
        Assert.assertFalse(sReturnValue.length() == 0);
        return sReturnValue;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getServletURLForCreateObjectRequest()
     */
    @Override
    public String getServletURLForCreateObjectRequest() {
        return Utils.getURL("/Admin/AddCountryFR.srv");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getServletURLForEditObjectRequest()
     */
    @Override
    public String getServletURLForEditObjectRequest() {
        // Edit and delete both post to this list servlet and are told apart only by the form
        // action: ktButtonApply for edit, ktButtonDeleteSelected for delete.
        return Utils.getURL("/Admin/CountriesFR.srv");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getXMLGeneratorForAddedData()
     */
    @Override
    public String getXMLGeneratorForAddedData() {
        return CountryList.class.getName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getXMLGeneratorForEditedData()
     */
    @Override
    public String getXMLGeneratorForEditedData() {
        return CountryList.class.getName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getServletURLForDeleteObjectRequest()
     */
    @Override
    public String getServletURLForDeleteObjectRequest() {
        return Utils.getURL("/Admin/CountriesFR.srv");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getMapOfCreateObjectRequestParameters()
     */
    @Override
    public HashMap<String, String> getMapOfCreateObjectRequestParameters() {
        HashMap<String, String> mapRequestParameters = new HashMap<String, String>(1);
        mapRequestParameters.put("Name", "AddTestName");
        return mapRequestParameters;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getMapOfExpectedXMLGeneratorDataForCreatedObject()
     */
    @Override
    public HashMap<String, String> getMapOfExpectedXMLGeneratorDataForCreatedObject() {
        HashMap<String, String> mapRequestParameters = new HashMap<String, String>(1);
        mapRequestParameters.put("Name", "AddTestName");
        return mapRequestParameters;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getMapOfEditObjectRequestParameters(String)
     */
    @Override
    public HashMap<String, String> getMapOfEditObjectRequestParameters(String objectId) {
        HashMap<String, String> mapRequestParameters = new HashMap<String, String>(4);
        mapRequestParameters.put("CountryId", objectId);
        mapRequestParameters.put("Name", "AddTestNameEdited");
        // ktOrigName carries the value before the edit, and it must equal the name sent by the add
        // request.
        mapRequestParameters.put("ktOrigName", "AddTestName");
        mapRequestParameters.put("ktFormId", "");
        return mapRequestParameters;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getMapOfExpectedXMLGeneratorDataForEdit(String)
     */
    @Override
    public HashMap<String, String> getMapOfExpectedXMLGeneratorDataForEdit(String objectId) {
        // Holds the CountryId as well as the new name, so the assertion matches the edited row
        // itself and not some other country that happens to have the same name.
        HashMap<String, String> mapRequestParameters = new HashMap<String, String>(2);
        mapRequestParameters.put("Name", "AddTestNameEdited");
        mapRequestParameters.put("CountryId", objectId);
        return mapRequestParameters;
    }

    /** Renames the added country in its row of the countries form of the system settings page. */
    public void testEditCountryOnSettingsPage() throws Exception {
        Document doc = submitAddDataRequest("ktButtonApply");
        String sCountryId = getAddedObjectId(doc);
        WebForm form = null;
        // The loop keeps the last form whose action ends in CountriesFR.srv and that has an apply
        // button, so it skips any other form on the settings page that posts to the same servlet.
        for (WebForm candidate : PageForms.open("/Admin/SystemSettingsF.xml").getForms())
            if (candidate.getAction().endsWith("CountriesFR.srv") && candidate.getSubmitButton("ktButtonApply") != null)
                form = candidate;
        String[] asNames = form.getParameterValues("Name");
        // The form lists one row per country with parallel Name and CountryId values. The row
        // index is where the added id falls among the CountryId values; for example, if the id is
        // third, only the third name changes.
        asNames[java.util.Arrays.asList(form.getParameterValues("CountryId")).indexOf(sCountryId)] = "AddTestNameEdited";
        form.setParameter("Name", asNames);
        PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Admin/SystemSettingsF.xml");
        // The settings page is fetched again as XML, because the assertion reads the CountryList
        // recordset and not the HTML reply to the submit.
        Document settings = HttpUnitUtilities.getResponseAsXMLDOM(HttpUnitUtilities.createGetRequest(Utils.getURL("/Admin/SystemSettingsF.xml")), Utils.WEB_CONVERSATION);
        XPathUtilities.assertXPathTrue(settings, "The country should be renamed.",
            XPathUtilities.getRecordsetXPath(CountryList.class.getName(), getMapOfExpectedXMLGeneratorDataForEdit(sCountryId)));
        // The add response is passed here, not the settings page, because the id lookup needs the
        // original name, which that page no longer shows after the rename.
        submitDeleteDataRequest(doc);
    }

    /** The countries list of the system settings page links its export as CSV, which holds the added country. */
    public void testExportCountriesAsCSVByLink() throws Exception {
        Document doc = submitAddDataRequest("ktButtonApply");
        // The link is found by a URL that holds both the CSV mode and the CountryList generator
        // name.
        WebLink link = PageForms.open("/Admin/SystemSettingsF.xml").getFirstMatchingLink(WebLink.MATCH_URL_STRING, "mode=CSV&id=" + CountryList.class.getName());
        String sCSV = Utils.WEB_CONVERSATION.getResponse(link.getRequest()).getText();
        // The country is deleted before the assertion, so a failed check still leaves no test
        // country behind.
        submitDeleteDataRequest(doc);
        // The quotes around the name make the test match the name as a whole CSV field, and on
        // failure the message shows the full CSV text.
        Assert.assertTrue(sCSV, sCSV.contains("\"AddTestName\""));
    }

    /**
     * This method tests whether the Add Country page looks correct.
     */
    public void testAddCountryPage() throws MalformedURLException, IOException, SAXException,
        ParserConfigurationException, XPathExpressionException, TransformerException {
        // make a forward request to the add country page and check that it is the expected page
        WebRequest fwdRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/AddCountryF.xml"));
        Document doc = HttpUnitUtilities.getResponseAsXMLDOM(fwdRequest, Utils.WEB_CONVERSATION);
        Utils.assertThatDocumentIsPageAtURI(doc, "/Admin/AddCountryF.xml");
    }
}
