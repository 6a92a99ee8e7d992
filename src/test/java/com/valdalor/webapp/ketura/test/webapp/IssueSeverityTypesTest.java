package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.admin.IssueSeverityTypeList;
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
 * Test suite for issue severity type
 */
public class IssueSeverityTypesTest extends GenericTest
{
	/**
	 * test unit for creating new severity type
	 */
	public void testAddNewSeverityType() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		super.testAddData("ktButtonApply");	
	}
	
	/**
	 * test unit for editing and making changes to existing severity type
	 */
	public void testEditIssueSeverityType() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		super.testEditData("ktButtonApply");
	}
	
	/**
	 * test unit for deleting a severity type 
	 */	
	public void testDeleteIssueSeverityType() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		super.testDeleteData("ktButtonApply");
	}
	
	/**
	 * returns id of the new severity type object
	 * @param responseXml the server response in DOM format
	 * @throws XPathExpressionException Throws when the xpath query cannot be evaluated
	 */
	@Override
	public String getAddedObjectId(Document responseXml) throws XPathExpressionException
	{
		String sId;

		sId = XPathUtilities.getNodeValueAsString(responseXml, XPathUtilities.getRecordsetXPath(IssueSeverityTypeList.class.getName(), getMapOfExpectedXMLGeneratorDataForCreatedObject(),"Severity"));
		Assert.assertNotNull(sId);
		Assert.assertFalse(sId.length()==0);

		return sId;
	}
	
	/**
	 * return URL for creating a new issue severity type.
	 */
	@Override
	public String getServletURLForCreateObjectRequest()
	{
		return Utils.getURL("/Admin/AddIssueSeverityTypeFR.srv");
	}

	/**
	 * return URL for editing an existing severity type.
	 */
	@Override
	public String getServletURLForEditObjectRequest()
	{
		return Utils.getURL("/Admin/IssueSeverityTypesFR.srv");
	}

	/**
	 * return URL for deleting an existing severity type.
	 */
	@Override
	public String getServletURLForDeleteObjectRequest()
	{
		return Utils.getURL("/Admin/IssueSeverityTypesFR.srv");
	}

	/**
	 * Returns the name of the class which generates response XML file.
	 */
	@Override
	public String getXMLGeneratorForAddedData()
	{
		return IssueSeverityTypeList.class.getName();
	}

	/**
	 * Returns the name of the class which generates response XML file.
	 */
	@Override
	public String getXMLGeneratorForEditedData()
	{
		return IssueSeverityTypeList.class.getName();
	}

	@Override
	public HashMap<String, String> getMapOfCreateObjectRequestParameters()
	{
		HashMap map = new HashMap();
		map.put("Severity", "TestSeverity");
		map.put("Description", "TestDescription");
		map.put("Weight", "20");

		return map;
	}

	@Override
	public HashMap<String, String> getMapOfExpectedXMLGeneratorDataForCreatedObject()
	{
		HashMap map;

		map = new HashMap(2);
		map.put("Name", "TestSeverity");
		map.put("Description", "TestDescription");
		map.put("Weight", "20");

		return map;
	}

	@Override
	public HashMap<String, String> getMapOfEditObjectRequestParameters(String sObjectId)
	{
		HashMap map;

		map = new HashMap(4);
		map.put("SeverityType", sObjectId);
		map.put("Name", "TestSeverityEdited");
		map.put("ktOrigName", "TestSeverity");
		map.put("Description", "TestDescriptionEdited");
		map.put("ktOrigDescription", "TestDescription");
		map.put("Weight", "30");
		map.put("ktOrigWeight", "20");
		map.put("ktFormId", "");

		return map;
	}

	@Override
	public HashMap<String, String> getMapOfExpectedXMLGeneratorDataForEdit(String sObjectId)
	{
		HashMap map;

		map = new HashMap();
		map.put("Name", "TestSeverityEdited");
		map.put("Description", "TestDescriptionEdited");
		map.put("Weight", "30");
		map.put("Severity", sObjectId);

		return map;
	}

	public void testAddIssueSeverityTypePage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException
	{
		WebRequest req;
		Document resp;

		// Get data from server
		req = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/AddIssueSeverityTypeF.xml"));
		resp = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);

		Utils.assertThatDocumentIsPageAtURI(resp,"/Admin/AddIssueSeverityTypeF.xml");
	}
}
