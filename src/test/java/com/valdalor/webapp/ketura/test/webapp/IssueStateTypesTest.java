/*
 * Tests the issue state type admin pages by giving GenericTest the servlet URLs, the
 * IssueStateTypeList generator, and the parameter and expected-data maps that its add, edit and
 * delete routines use. It also checks directly that the add page loads. Edit and delete both post
 * to IssueStateTypesFR.srv, while creation posts to AddIssueStateTypeFR.srv.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.admin.IssueStateTypeList;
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
 * Test suite for issue states
 */
public class IssueStateTypesTest extends GenericTest
{
	public void testAddNewIssueStateType() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		super.testAddData("ktButtonApply");
	}
	
	public void testEditIssueStateType() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		super.testEditData("ktButtonApply");
	}

	public void testDeleteIssueStateType() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		super.testDeleteData("ktButtonApply");
	}

	@Override
	public String getAddedObjectId(Document responseXml) throws XPathExpressionException
	{
		String sId;

		// Finds the record in the IssueStateTypeList output that matches the expected
		// created-object map and reads its State item, the same key the edit maps use for the id;
		// the asserts fail the test if that value is missing or empty.
		sId = XPathUtilities.getNodeValueAsString(responseXml, XPathUtilities.getRecordsetXPath(IssueStateTypeList.class.getName(), getMapOfExpectedXMLGeneratorDataForCreatedObject(),"State"));
		Assert.assertNotNull(sId);
		Assert.assertFalse(sId.length()==0);

		return sId;
	}

	@Override
	public String getServletURLForCreateObjectRequest()
	{
		return Utils.getURL("/Admin/AddIssueStateTypeFR.srv");
	}

	@Override
	public String getServletURLForEditObjectRequest()
	{
		return Utils.getURL("/Admin/IssueStateTypesFR.srv");
	}

	@Override
	public String getServletURLForDeleteObjectRequest()
	{
		return Utils.getURL("/Admin/IssueStateTypesFR.srv");
	}

	@Override
	public String getXMLGeneratorForAddedData()
	{
		return IssueStateTypeList.class.getName();
	}

	@Override
	public String getXMLGeneratorForEditedData()
	{
		return IssueStateTypeList.class.getName();
	}

	@Override
	public HashMap<String, String> getMapOfCreateObjectRequestParameters()
	{
		HashMap map;

		map = new HashMap();
		map.put("Name", "TestName");
		map.put("Description", "TestDescription");
		map.put("ktFormId", "");

		return map;
	}

	@Override
	public HashMap<String, String> getMapOfExpectedXMLGeneratorDataForCreatedObject()
	{
		HashMap map;

		map = new HashMap(2);
		map.put("Name", "TestName");
		map.put("Description", "TestDescription");

		return map;
	}

	@Override
	public HashMap<String, String> getMapOfEditObjectRequestParameters(String sObjectId)
	{
		HashMap map;

		map = new HashMap();
		// The id returned by getAddedObjectId goes under State, and each ktOrig value repeats what
		// the create map sent.
		map.put("State", sObjectId);
		map.put("Name", "TestNameEdited");
		map.put("ktOrigName", "TestName");
		map.put("Description", "TestDescriptionEdited");
		map.put("ktOrigDescription", "TestDescription");
		// No IsActive parameter is sent; only ktOrigIsActive is given, as false, and the
		// expected-data map checks that IsActive reads false after the edit.
		map.put("ktOrigIsActive", "false");
		map.put("ktFormId", "");

		return map;
	}

	@Override
	public HashMap<String, String> getMapOfExpectedXMLGeneratorDataForEdit(String sObjectId)
	{
		HashMap map;

		map = new HashMap();
		map.put("Name", "TestNameEdited");
		map.put("Description", "TestDescriptionEdited");
		// State is part of the match, so the check targets the record with this id rather than any
		// record that has the edited name.
		map.put("State", sObjectId);
		map.put("IsActive", "false");

		return map;
	}

	public void testAddIssueStateTypePage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException
	{
		WebRequest req;
		Document resp;

		// Get data from server
		req = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/AddIssueStateTypeF.xml"));
		// The add form page is requested as a POST with no parameters; the assert confirms that
		// the server returned that same page.
		resp = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);

		Utils.assertThatDocumentIsPageAtURI(resp,"/Admin/AddIssueStateTypeF.xml");
	}
}
