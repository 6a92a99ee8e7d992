package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.admin.ContactTypeList;
import com.valdalor.webapp.ketura.xmlgen.contact.ContactList;
import com.valdalor.webapp.ketura.xmlgen.user.UserContact;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class tests the contact types page.
 */
public class ContactTypesTest extends TestCase {

    /**
     * HashMap to store the items used to add a new contact type. These items can
     * then be used to retrieve the contact type from the XML.
     */
    private static HashMap<String, String> m_mapItemsForAddingNewContactType;

    /*
     * (non-Javadoc)
     * 
     * @see junit.framework.TestCase#setUp()
     */
    @Override
    protected void setUp() throws Exception {
        // Runs before every test method, so the HttpUnit options are set again for each one.
        super.setUp();
        HttpUnitUtilities.setHttpUnitOptions();
        // instantiate the static variable
        if (m_mapItemsForAddingNewContactType == null) {
            m_mapItemsForAddingNewContactType = new HashMap<String, String>();
            m_mapItemsForAddingNewContactType.put("ContactTypeName", "TestName");
            m_mapItemsForAddingNewContactType.put("Description", "TestDescription");
        }
    }

    /**
     * The delete at the end is reached only if the assertion passes. After a failure the TestName
     * record stays behind, and later lookups by the same name and description can then match it.
     */
    public void testAddContactType() throws MalformedURLException, IOException, SAXException,
        ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
        // add a contact type
        Document doc = addContactType();
        // get the id of the added contact type
        String sContactTypeId = getAddedContactTypeId(doc);
        // assert that the contact type exists in the xml
        XPathUtilities.assertXPathTrue(doc, "A recordset with appropriate items and values should exist.",
            XPathUtilities.getRecordsetXPath(ContactTypeList.class.getName(), m_mapItemsForAddingNewContactType));
        // delete the added contact type (so that it can be added again safely. )
        deleteContactType(sContactTypeId);
    }

    public void testEditContactType() throws MalformedURLException, IOException, SAXException,
        ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
        // add a contact type
        Document doc = addContactType();
        // get the id of the added contact type
        String sContactTypeId = getAddedContactTypeId(doc);
        // edit the contact type
        WebRequest fwdRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/ContactTypesFR.srv"));
        // The ktOrig values must equal the values the record was created with in addContactType.
        // They describe the record as it was before this edit.
        HttpUnitUtilities.setFormAction(fwdRequest, "ktButtonApply");
        fwdRequest.setParameter("ContactType", sContactTypeId);
        fwdRequest.setParameter("Name", "TestNameEdited");
        fwdRequest.setParameter("Description", "TestDescriptionEdited");
        fwdRequest.setParameter("ktOrigName", "TestName");
        fwdRequest.setParameter("ktOrigDescription", "TestDescription");
        fwdRequest.setParameter("ktFormId", "");
        doc = HttpUnitUtilities.getResponseAsXMLDOM(fwdRequest, Utils.WEB_CONVERSATION);
        // assert that the contact type has been edited
        HashMap<String, String> mapItemsForEditingContactType = new HashMap<String, String>();
        // ContactTypeId is part of the expected values, so the assertion matches this exact record
        // and not just any record with the edited name.
        mapItemsForEditingContactType.put("ContactTypeId", sContactTypeId);
        mapItemsForEditingContactType.put("ContactTypeName", "TestNameEdited");
        mapItemsForEditingContactType.put("Description", "TestDescriptionEdited");
        XPathUtilities.assertXPathTrue(doc, "A recordset with appropriate items and values should exist.",
            XPathUtilities.getRecordsetXPath(ContactTypeList.class.getName(), mapItemsForEditingContactType));
        // delete the added contact type (so that it can be added again safely. )
        deleteContactType(sContactTypeId);
    }

    /** Edits the added contact type in its row of the contact types form of the system settings page. */
    public void testEditContactTypeOnSettingsPage() throws Exception {
        String sContactTypeId = getAddedContactTypeId(addContactType());
        WebForm form = null;
        for (WebForm candidate : PageForms.open("/Admin/SystemSettingsF.xml").getForms())
            if (candidate.getAction().endsWith("ContactTypesFR.srv") && candidate.getSubmitButton("ktButtonApply") != null)
                form = candidate;
        int iRow = java.util.Arrays.asList(form.getParameterValues("ContactType")).indexOf(sContactTypeId);
        String[] asNames = form.getParameterValues("Name");
        String[] asDescriptions = form.getParameterValues("Description");
        asNames[iRow] = "TestNameEdited";
        asDescriptions[iRow] = "TestDescriptionEdited";
        form.setParameter("Name", asNames);
        form.setParameter("Description", asDescriptions);
        PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Admin/SystemSettingsF.xml");
        HashMap<String, String> mapItems = new HashMap<String, String>();
        mapItems.put("ContactTypeId", sContactTypeId);
        mapItems.put("ContactTypeName", "TestNameEdited");
        mapItems.put("Description", "TestDescriptionEdited");
        XPathUtilities.assertXPathTrue(HttpUnitUtilities.getResponseAsXMLDOM(HttpUnitUtilities.createGetRequest(Utils.getURL("/Admin/SystemSettingsF.xml")), Utils.WEB_CONVERSATION),
            "The contact type should be edited.", XPathUtilities.getRecordsetXPath(ContactTypeList.class.getName(), mapItems));
        deleteContactType(sContactTypeId);
    }

    /**
     * The final check passes only if no record with TestName and TestDescription is left. That
     * includes any left over from an earlier failed run.
     */
    public void testDeleteContactType() throws MalformedURLException, IOException, SAXException,
        ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
        // add a contact type
        Document doc = addContactType();
        // get the id of the added contact type
        String sContactTypeId = getAddedContactTypeId(doc);
        // delete the contact type
        Document response = deleteContactType(sContactTypeId);
        // assert that the contact type has been deleted
        XPathUtilities.assertXPathFalse(response, "A recordset with appropriate items and values should exist.",
            XPathUtilities.getRecordsetXPath(ContactTypeList.class.getName(), m_mapItemsForAddingNewContactType));

    }

    /**
     * The parameters here must stay in step with m_mapItemsForAddingNewContactType. The response
     * is the list page that the lookups and assertions search.
     */
    public Document addContactType() throws MalformedURLException, IOException, SAXException,
        ParserConfigurationException {
        // forward a request to add a new contact type and get the response
        WebRequest fwdRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/AddContactTypeFR.srv"));
        HttpUnitUtilities.setFormAction(fwdRequest, "ktButtonApply");
        fwdRequest.setParameter("Name", "TestName");
        fwdRequest.setParameter("Description", "TestDescription");
        return HttpUnitUtilities.getResponseAsXMLDOM(fwdRequest, Utils.WEB_CONVERSATION);
    }

    /**
     * Deletes by the id passed in ktSel and returns the resulting page, so callers can check that
     * the record is gone.
     */
    public Document deleteContactType(String contactTypeId) throws MalformedURLException, IOException, SAXException,
        ParserConfigurationException {
        WebRequest fwdRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/ContactTypesFR.srv"));
        HttpUnitUtilities.setFormAction(fwdRequest, "ktButtonDeleteSelected");
        fwdRequest.setParameter("ktSel", contactTypeId);
        return HttpUnitUtilities.getResponseAsXMLDOM(fwdRequest, Utils.WEB_CONVERSATION);
    }

    /**
     * Returns the id of the test contact type found in the given document.
     */
    private String getAddedContactTypeId(Document document) throws TransformerException, XPathExpressionException {
        // Reads the ContactTypeId item from the recordset row whose items match the shared map of
        // added values.
        return XPathUtilities.getNodeValueAsString(document, XPathUtilities.getRecordsetXPath(ContactTypeList.class
                .getName(), m_mapItemsForAddingNewContactType, "ContactTypeId"));
    }

    /**
     * This method tests whether the Add Contact Type page looks correct.
     */
    public void testAddContactTypePage() throws MalformedURLException, IOException, SAXException,
        ParserConfigurationException, XPathExpressionException, TransformerException {
        // make a forward request to the add contact type page and check that it is the expected page
        WebRequest fwdRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/AddContactTypeF.xml"));
        Document doc = HttpUnitUtilities.getResponseAsXMLDOM(fwdRequest, Utils.WEB_CONVERSATION);
        Utils.assertThatDocumentIsPageAtURI(doc, "/Admin/AddContactTypeF.xml");
    }

    /**
     * This method tests whether the add contact page looks correct.
     */
    public void testAddContactPage() throws MalformedURLException, IOException, SAXException,
        ParserConfigurationException, XPathExpressionException, TransformerException {
        // make a forward request to the add contact page and check that it is the expected page
        WebRequest fwdRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Contacts/AddContactF.xml"));
        Document doc = HttpUnitUtilities.getResponseAsXMLDOM(fwdRequest, Utils.WEB_CONVERSATION);
        Utils.assertThatDocumentIsPageAtURI(doc, "/Contacts/AddContactF.xml");
    }

    /**
     * A contact is added from the Contacts page through its own forms; the add page, opened without
     * an issue, sends no IssueId, so the contact is not taken as one for an issue.
     */
    public void testAddContactFromContactsPage() throws Exception {
        String sFirstName = "Contact_" + System.currentTimeMillis();
        WebResponse page = PageForms.submit(PageForms.formWithButton(PageForms.open("/Contacts/ContactsF.xml"), "ktButtonAdd"), "ktButtonAdd");
        PageForms.assertAtPage(page, "/Contacts/AddContactF.xml");
        WebForm form = PageForms.formWithButton(page, "ktButtonApply");
        form.setParameter("FirstName", sFirstName);
        PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Contacts/ContactsF.xml");

        WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Contacts/ContactsF.xml"));
        request.setParameter("ktFilterName", sFirstName);
        HashMap<String, String> contact = new HashMap<String, String>();
        contact.put("FirstName", sFirstName);
        XPathUtilities.assertXPathTrue(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION), "The contact should be listed.",
            XPathUtilities.getRecordsetXPath(ContactList.class.getName(), contact));
    }

    /**
     * The contacts page filtered by a name lists a contact of that name, not the "Deleted User"
     * contact (-2) that the list never shows.
     */
    public void testContactsFilteredByNameListNoDeletedUserContact() throws Exception {
        String sLastName = "User" + System.currentTimeMillis();
        WebForm form = PageForms.formWithButton(PageForms.open("/Contacts/AddContactF.xml"), "ktButtonApply");
        form.setParameter("FirstName", "Deleted");
        form.setParameter("LastName", sLastName);
        PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Contacts/ContactsF.xml");

        form = PageForms.formWithButton(PageForms.open("/Contacts/ContactsF.xml"), "ktButtonFilter");
        form.setParameter("ktFilterName", "Deleted User");
        WebResponse page = PageForms.submit(form, "ktButtonFilter");
        PageForms.assertAtPage(page, "/Contacts/ContactsF.xml");
        Assert.assertTrue("The contact of that name is listed.", page.getText().contains(sLastName));
        Assert.assertFalse("The Deleted User contact is not listed.", page.getText().contains("ContactF.xml?ContactId=-2\""));
        form = PageForms.formWithButton(page, "ktButtonFilter");
        form.setParameter("ktFilterName", "");
        PageForms.submit(form, "ktButtonFilter");
    }

    /**
     * This method creates a new user, retrieves the id of the contact associated
     * with that user, updates the notes of the contact and asserts that the
     * response is the user page.
     */
    public void testViewContactPage() throws MalformedURLException, IOException, SAXException,
        ParserConfigurationException, TransformerException, XPathExpressionException {
        // create a new user and get its id
        long _iUserNumber = System.currentTimeMillis();
        // Using the current time in milliseconds makes the first name unique per run. The
        // FirstName lookup below then finds this user's contact and no other.
        String sUserFirstName = "User_" + _iUserNumber;
        String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId(sUserFirstName, "-1");
        
        // retrieve the user page
        WebRequest wrUserPageForwardRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Users/UserF.xml"));
        wrUserPageForwardRequest.setParameter("UserId", sUserId);
        Document docUserPage = HttpUnitUtilities.getResponseAsXMLDOM(wrUserPageForwardRequest, Utils.WEB_CONVERSATION);
        Utils.assertNotErrorPage(docUserPage);
        
        // retrieve the contact id of the contact that has been associated with the new user
        HashMap<String, String> mapString = new HashMap<String, String>();
        mapString.put("FirstName", sUserFirstName);
        String sPath = XPathUtilities.getRecordXPath(UserContact.class.getName(), mapString);
        // Goes from the node matched by FirstName up to its parent before selecting the ContactId
        // item. This way the id comes from the same contact as that first name.
        sPath = sPath + "/.." + XPathUtilities.getRecordItemXPath("ContactId");
        
        String sContactId = XPathUtilities.getNodeValueAsString(docUserPage, sPath);
        // An empty value means the contact linked to the new user was not found on the user page.
        Assert.assertNotNull(sContactId);
        Assert.assertFalse(sContactId.length() == 0);

        // forward a request to update the contact notes and get the response
        WebRequest fwdRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Contacts/ContactFR.srv"));
        HttpUnitUtilities.setFormAction(fwdRequest, "ktButtonUpdateContactNotes");
        fwdRequest.setParameter("Notes", "TestNotes");
        // The original notes differ from the new notes, so the request is a real change.
        fwdRequest.setParameter("ktOrigNotes", "Test");
        fwdRequest.setParameter("UserId", sUserId);
        fwdRequest.setParameter("ContactId", sContactId);
        // The referrer names the user page, and the assertion below expects the response to be
        // that same page.
        fwdRequest.setParameter("ReferrerURI", "/Ketura/Users/UserF.xml");
        Document doc = HttpUnitUtilities.getResponseAsXMLDOM(fwdRequest, Utils.WEB_CONVERSATION);
        Utils.assertThatDocumentIsPageAtURI(doc, "/Users/UserF.xml");
    }
}
