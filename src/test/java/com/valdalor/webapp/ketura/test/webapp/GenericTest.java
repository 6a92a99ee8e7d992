package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.meterware.httpunit.WebRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The abstract class containing generic methods to add, edit, delete etc.
 * 
 */
public abstract class GenericTest extends TestCase {

    /**
     * set this to true if the xml generator returns a recordset otherwise set it to false
     */
    protected boolean m_fIsRecordSet = true;

    /*
     * (non-Javadoc)
     * 
     * @see junit.framework.TestCase#setUp()
     */
    @Override
    protected void setUp() throws Exception {
        // Runs before each test, so every subclass test starts with the HttpUnit options set.
        super.setUp();
        HttpUnitUtilities.setHttpUnitOptions();
    }

    /**
     * This method adds data, asserts that it has been added correctly and then deletes the data.
     */
    public void testAddData(String formAction) throws MalformedURLException, IOException, SAXException,
        ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
        // add the data
        Document doc = submitAddDataRequest(formAction);
        // assert that the added data exists in the xml
        XPathUtilities.assertXPathTrue(doc, "A recordset with appropriate items and values should exist.",
            getRecordSetFlag() ? XPathUtilities.getRecordsetXPath(getXMLGeneratorForAddedData(),
                getMapOfExpectedXMLGeneratorDataForCreatedObject()) : XPathUtilities.getRecordXPath(
                getXMLGeneratorForAddedData(), getMapOfExpectedXMLGeneratorDataForCreatedObject()));
        // delete the added data (so that it can be added again safely. )
        submitDeleteDataRequest(doc);
    }

    /**
     * This method edits data, asserts that it has been edited correctly and then deletes the data.
     */
    public void testEditData(String formAction) throws MalformedURLException, IOException, SAXException,
        ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
        // add the data
        Document doc = submitAddDataRequest(formAction);
        // get the id of the added data
        String sObjectId = getAddedObjectId(doc);
        // edit the added data
        WebRequest fwdRequest = HttpUnitUtilities.createPostRequest(getServletURLForEditObjectRequest());
        // The form action used for create is reused for the edit request, so a subclass must pass
        // an action that both servlets accept.
        HttpUnitUtilities.setFormAction(fwdRequest, formAction);
        setRequestParameters(fwdRequest, getMapOfEditObjectRequestParameters(sObjectId));
        // The edit response is used only for the assertion. The delete below uses the add
        // response, because the id lookup searches by the created values.
        Document response = HttpUnitUtilities.getResponseAsXMLDOM(fwdRequest, Utils.WEB_CONVERSATION);
        // assert that the data has been edited
        HashMap<String, String> mapItemsForEditingData = getMapOfExpectedXMLGeneratorDataForEdit(sObjectId);
        // m_fIsRecordSet chooses between the recordset and the single-record XPath, and this
        // choice must match the shape of the XML the generator returns.
        XPathUtilities.assertXPathTrue(response, "A recordset with appropriate items and values should exist.",
            getRecordSetFlag() ? XPathUtilities.getRecordsetXPath(getXMLGeneratorForEditedData(),
                mapItemsForEditingData) : XPathUtilities.getRecordXPath(getXMLGeneratorForEditedData(),
                mapItemsForEditingData));
        // delete the added data (so that it can be added again safely. )
        submitDeleteDataRequest(doc);
    }

    /**
     * This method adds the data, deletes it and then asserts that it has been deleted (i.e. doesn't exist in the
     * XML)
     */
    public void testDeleteData(String formAction) throws MalformedURLException, IOException, SAXException,
        ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
        // add the data
        Document doc = submitAddDataRequest(formAction);
        // get the id of the added data
        String sObjectId = getAddedObjectId(doc);
        // delete the object
        Document response = submitDeleteDataRequest(doc);
        // assert that the object has been deleted
        XPathUtilities.assertXPathFalse(response, "A recordset with appropriate items and values should exist.",
            getRecordSetFlag() ? XPathUtilities.getRecordsetXPath(getXMLGeneratorForAddedData(),
                getMapOfExpectedXMLGeneratorDataForCreatedObject()) : XPathUtilities.getRecordXPath(
                getXMLGeneratorForAddedData(), getMapOfExpectedXMLGeneratorDataForCreatedObject()));

    }

    /**
     * This method submits a request to the server to add an object and returns the resultant XML.
     */
    public Document submitAddDataRequest(String formAction) throws MalformedURLException, IOException, SAXException,
        ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
        // The error-page check also runs inside getServletResponseAsDOM, so a failure shows up at
        // the first check.
        Document doc = getServletResponseAsDOM(getServletURLForCreateObjectRequest(), formAction);
        Utils.assertNotErrorPage(doc);
        return doc;
    }

    /**
     * This method makes a request to the server to delete the object.
     */
    public Document submitDeleteDataRequest(Document document) throws MalformedURLException, IOException,
        SAXException, ParserConfigurationException, XPathExpressionException {
        // The id is read from the given document using the created-object values. Passing the edit
        // response here would not find the edited record.
        String sObjectId = getAddedObjectId(document);
        Assert.assertNotNull(sObjectId);
        Assert.assertFalse(sObjectId.length() == 0);
        // delete the added object
        WebRequest fwdRequest = HttpUnitUtilities.createPostRequest(getServletURLForDeleteObjectRequest());
        // The delete always uses ktButtonDeleteSelected, whatever form action the test passed in.
        HttpUnitUtilities.setFormAction(fwdRequest, "ktButtonDeleteSelected");
        fwdRequest.setParameter("ktSel", sObjectId);
        Document response = HttpUnitUtilities.getResponseAsXMLDOM(fwdRequest, Utils.WEB_CONVERSATION);
        Utils.assertNotErrorPage(response);
        return response;
    }

    /**
     * This method performs the add data request and returns the XML that is returned.
     */
    public Document getServletResponseAsDOM(String servletUrl, String formAction) throws MalformedURLException,
        IOException, SAXException, ParserConfigurationException, XPathExpressionException {
        // Always sends the create parameters, so this suits only create requests.
        WebRequest fwdRequest = HttpUnitUtilities.createPostRequest(servletUrl);
        HttpUnitUtilities.setFormAction(fwdRequest, formAction);
        setRequestParameters(fwdRequest, getMapOfCreateObjectRequestParameters());
        Document doc = HttpUnitUtilities.getResponseAsXMLDOM(fwdRequest, Utils.WEB_CONVERSATION);
        Utils.assertNotErrorPage(doc);
        return doc;
    }

    /**
     * This method sets the request parameters from the given map.
     */
    protected void setRequestParameters(WebRequest fwdRequest, HashMap<String, String> mapRequestParameters) {
        // set the request parameters
        Iterator<Map.Entry<String, String>> iter = mapRequestParameters.entrySet().iterator();
        // Entries come in HashMap order, which is not fixed, so the order in which parameters are
        // set can vary between runs.
        Map.Entry<String, String> mapEntry;
        while (iter.hasNext()) {
            mapEntry = iter.next();
            fwdRequest.setParameter(mapEntry.getKey(), mapEntry.getValue());
        }
    }

    /**
     * This method retrieves the object id of the created object and returns it. It is used in certain test methods
     * such as those for deleting and editing, where we need to know the id of the object that is to be deleted or
     * edited.
     */
    public abstract String getAddedObjectId(Document document) throws XPathExpressionException;

    /**
     * The abstract method that returns the servlet URL from the servlet where the request is to be sent.
     */
    public abstract String getServletURLForCreateObjectRequest();

    /**
     * The abstract method that returns the servlet URL from the servlet where the request is to updated.
     */
    public abstract String getServletURLForEditObjectRequest();

    /**
     * The abstract method that returns the servlet URL from the servlet where the object is to be deleted.
     */
    public abstract String getServletURLForDeleteObjectRequest();

    /**
     * The abstract method that returns the XML generator for the object that is being added to the server.
     */
    public abstract String getXMLGeneratorForAddedData();

    /**
     * The abstract method that returns the XML generator for the object that is being edited on the server.
     */
    public abstract String getXMLGeneratorForEditedData();

    /**
     * The abstract method that returns the various request parameters that sent to the server as part of the add
     * data request.
     */
    public abstract HashMap<String, String> getMapOfCreateObjectRequestParameters();

    /**
     * The abstract method that returns the various request parameters that sent to the server as part of the edit
     * data request.
     */
    public abstract HashMap<String, String> getMapOfEditObjectRequestParameters(String objectId);

    /**
     * The abstract method that returns the various XML Generator parameters which used to assert that the data has
     * been added correctly
     */
    public abstract HashMap<String, String> getMapOfExpectedXMLGeneratorDataForCreatedObject();

    /**
     * The abstract method that returns the various XML Generator parameters which used to assert that the data has
     * been edited correctly
     */
    public abstract HashMap<String, String> getMapOfExpectedXMLGeneratorDataForEdit(String objectId);

    /**
     * returns true if the xml generator returns a set.
     */
    protected boolean getRecordSetFlag() {
        // A subclass whose generator returns a single record sets m_fIsRecordSet to false, so the
        // record XPath is used.
        return m_fIsRecordSet;
    }

}
