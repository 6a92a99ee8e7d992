/*
 * Tests the issue type admin pages through GenericTest by supplying servlet URLs, generator names,
 * and request and expected-data maps, plus a check that the add page loads. Creation is verified
 * against the IssueTypeList output. Edits post to IssueTypeFR.srv and are verified against the
 * IssueType output, while deletion posts to IssueTypesFR.srv. Building the expected edit data also
 * clears the inherited m_fIsRecordSet flag.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.admin.IssueType;
import com.valdalor.webapp.ketura.xmlgen.admin.IssueTypeList;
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
 * Test suite for issue types
 * @see com.valdalor.webapp.ketura.xmlgen.admin.IssueType
 */
public class IssueTypesTest extends GenericTest
{

	public void testAddNewIssueType() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		super.testAddData("ktButtonApply");
	}

	public void testEditIssueType() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		super.testEditData("ktButtonApply");
	}


	public void testDeleteIssueType() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		super.testDeleteData("ktButtonApply");
	}

	@Override
	public String getAddedObjectId(Document responseXml) throws XPathExpressionException
	{
		String sId;

		// Matches the IssueTypeList record against the expected created-object map, including
		// IssueDescriptionDefault, and reads its IssueType item, the key the edit maps use for the
		// id; a missing or empty value fails the test.
		sId = XPathUtilities.getNodeValueAsString(responseXml, XPathUtilities.getRecordsetXPath(IssueTypeList.class.getName(), getMapOfExpectedXMLGeneratorDataForCreatedObject(),"IssueType"));
		Assert.assertNotNull(sId);
		Assert.assertFalse(sId.length()==0);

		return sId;
	}

	@Override
	public String getServletURLForCreateObjectRequest()
	{
		return Utils.getURL("/Admin/AddIssueTypeFR.srv");
	}

	@Override
	public String getServletURLForEditObjectRequest()
	{
		return Utils.getURL("/Admin/IssueTypeFR.srv");
	}

	@Override
	public String getServletURLForDeleteObjectRequest()
	{
		return Utils.getURL("/Admin/IssueTypesFR.srv");
	}

	@Override
	public String getXMLGeneratorForAddedData()
	{
		return IssueTypeList.class.getName();
	}

	@Override
	public String getXMLGeneratorForEditedData()
	{
		// Edited data is read from a different generator than added data, so the expected-edit map
		// is matched against the IssueType output.
		return IssueType.class.getName();
	}

	@Override
	public HashMap<String, String> getMapOfCreateObjectRequestParameters()
	{
		HashMap map;

		map = new HashMap();
		map.put("Name", "TestName");
		map.put("Description", "TestDescription");
		map.put("IssueDescriptionDefault", "TestIssueDescriptionDefault");
		// The create request already carries ktOrigIssueDescriptionDefault, sent empty, next to
		// the new default text; the edit map later sends the created text as its ktOrig value.
		map.put("ktOrigIssueDescriptionDefault", "");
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
		map.put("IssueDescriptionDefault", "TestIssueDescriptionDefault");

		return map;
	}

	@Override
	public HashMap<String, String> getMapOfEditObjectRequestParameters(String sObjectId)
	{
		HashMap map;

		map = new HashMap();
		map.put("IssueType", sObjectId);
		map.put("Name", "TestNameEdited");
		map.put("ktOrigName", "TestName");
		map.put("Description", "TestDescriptionEdited");
		map.put("ktOrigDescription", "TestDescription");
		map.put("IssueDescriptionDefault", "TestIssueDescriptionDefaultEdited");
		map.put("ktOrigIssueDescriptionDefault", "TestIssueDescriptionDefault");
		map.put("ktFormId", "");

		return map;
	}

	@Override
	public HashMap<String, String> getMapOfExpectedXMLGeneratorDataForEdit(String sObjectId)
	{
		HashMap map;

		// Calling this getter sets the inherited m_fIsRecordSet to false as a side effect, so
		// every caller sees the flag changed once the expected edit data has been built.
		m_fIsRecordSet=false;

		map = new HashMap();
		map.put("Name", "TestNameEdited");
		map.put("Description", "TestDescriptionEdited");
		map.put("IssueDescriptionDefault", "TestIssueDescriptionDefaultEdited");
		// IssueType carries the object id, so the edited record is matched by its id as well as by
		// its new values.
		map.put("IssueType", sObjectId);

		return map;
	}

	public void testAddIssueTypePage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException
	{
		WebRequest req;
		Document resp;

		// Get data from server
		req = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/AddIssueTypeF.xml"));
		// The POST carries no parameters; the assert checks that the server answered with the add
		// issue type page itself.
		resp = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);

		Utils.assertThatDocumentIsPageAtURI(resp,"/Admin/AddIssueTypeF.xml");
	}
}
