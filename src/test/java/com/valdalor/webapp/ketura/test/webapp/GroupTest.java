/*
 * Tests the group pages over HTTP as a GenericTest subclass that supplies the servlet URLs, the
 * Group generator name and the request and expected-data maps that the inherited add and edit
 * routines use. The add and edit tests clear m_fIsRecordSet before delegating. The delete test
 * instead sends its own create request and then a delete request, both on the same
 * Utils.WEB_CONVERSATION.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.group.Group;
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
 * Group test suite.
 */
public class GroupTest extends GenericTest
{
	public void testAddNewGroup() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		// The inherited flag is cleared before testAddData runs, so the inherited routine reads
		// false; testEditGroup does the same before its own delegation.
		m_fIsRecordSet = false;
		super.testAddData("ktButtonApply");
	}

	public void testEditGroup() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		m_fIsRecordSet = false;
		super.testEditData("ktButtonApply");
	}

	public void testDeleteGroup() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException
	{
		WebRequest req;
		Document resp;
		String sId;

		// The group is created here under its own name, Test_Group, rather than the TestName used
		// by the create maps, so this test locates its record without relying on the add test's
		// data.
		req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Groups/AddGroupFR.srv"));
		HttpUnitUtilities.setFormAction(req, "ktButtonApply");
		req.setParameter("Name","Test_Group");
		req.setParameter("Description","TestDescription");
		req.setParameter("TemplateGroupId", "");

		resp = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
		HashMap map = new HashMap(1);
		map.put("Name", "Test_Group");
		// Matches the record whose Name is Test_Group, steps to its parent with /.. and reads the
		// GroupId item there; that id is then posted as ktSel in the delete request.
		sId = XPathUtilities.getNodeValueAsString(resp, XPathUtilities.getRecordXPath(Group.class.getName(),map)+"/.."+XPathUtilities.getRecordItemXPath("GroupId"));

		req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Groups/GroupsFR.srv"));
		HttpUnitUtilities.setFormAction(req, "ktButtonDeleteSelected");
		req.setParameter("ktSel",sId);

		resp = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);

		// Only the returned page is checked, not whether the Test_Group record is gone.
		Utils.assertThatDocumentIsPageAtURI(resp,"/Groups/GroupsF.xml");
	}

	@Override
	public String getAddedObjectId(Document responseXml) throws XPathExpressionException
	{
		String sId;

		// The record is located with the expected created-object map (Name TestName, Description
		// TestDescription); the asserts fail the test if no GroupId is found or if it is empty.
		sId = XPathUtilities.getNodeValueAsString(responseXml, XPathUtilities.getRecordXPath(Group.class.getName(),getMapOfExpectedXMLGeneratorDataForCreatedObject())+"/.."+XPathUtilities.getRecordItemXPath("GroupId"));
		Assert.assertNotNull(sId);
		Assert.assertFalse(sId.length()==0);

		return sId;
	}

	@Override
	public String getServletURLForCreateObjectRequest()
	{
		return Utils.getURL("/Groups/AddGroupFR.srv");
	}

	@Override
	public String getServletURLForEditObjectRequest()
	{
		return Utils.getURL("/Groups/GroupFR.srv");
	}

	@Override
	public String getServletURLForDeleteObjectRequest()
	{
		return Utils.getURL("/Groups/GroupsFR.srv");
	}

	@Override
	public String getXMLGeneratorForAddedData()
	{
		return Group.class.getName();
	}

	@Override
	public String getXMLGeneratorForEditedData()
	{
		return Group.class.getName();
	}

	@Override
	public HashMap<String, String> getMapOfCreateObjectRequestParameters()
	{
		HashMap map;

		map = new HashMap(3);
		map.put("Name", "TestName");
		map.put("Description", "TestDescription");
		map.put("TemplateGroupId", "");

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

		map = new HashMap(4);
		map.put("GroupId", sObjectId);
		map.put("Name", "TestNameEdited");
		// Each ktOrig value equals what the create map sent, pairing the new Name and Description
		// with the values the object was created with.
		map.put("ktOrigName", "TestName");
		map.put("Description", "TestDescriptionEdited");
		map.put("ktOrigDescription", "TestDescription");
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
		// GroupId is part of the match, so the check targets the edited record by its id as well
		// as by its new values.
		map.put("GroupId", sObjectId);

		return map;
	}
}
