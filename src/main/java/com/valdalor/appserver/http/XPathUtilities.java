/*
 * Helpers for tests that check XML documents with XPath: the assert methods evaluate an expression
 * against a DOM Document and wrap the result in a JUnit assertion, and the get...XPath builders
 * produce expression strings for the records, recordsets and items under /dx:article/kt:data. A
 * builder's output is passed as the xpath argument of an assert or value method. stringToDOM
 * parses text into the Document those methods read, and every evaluation goes through the one
 * shared XPATH instance.
 */
package com.valdalor.appserver.http;

import com.valdalor.xml.NamespaceContextImpl;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XPathUtilities
{
	/**
	 * Only construct one XPath instance.
	 */
	private static final XPath XPATH = NamespaceContextImpl.getNewXPath();

	/**
	 * Only static members, so instances are never created.
	 */
	private XPathUtilities()
	{
	}

	public static void assertXPathNodeCountChildren( Document doc, String message, int expectedCount, String xpath ) throws NumberFormatException, XPathExpressionException
	{
		Assert.assertEquals( message, expectedCount, Integer.parseInt( XPATH.evaluate( "count(" + xpath + "/*)", doc ) ) );
	}

	public static void assertXPathTrue( Document doc, String message, String xpath ) throws XPathExpressionException
	{
		// boolean() of a node-set is true when it is non-empty, and evaluate returns that as the
		// string "true" or "false", hence the string comparison.
		Assert.assertEquals( message, "true", XPATH.evaluate( "boolean(" + xpath + ")", doc ) );
	}
	
	public static void assertXPathIsTextNode( Document doc, String message, String xpath ) throws XPathExpressionException
	{
		// Passes when at least one selected node has a text child; text() matches any text node,
		// whitespace-only ones included.
		Assert.assertEquals( message, "true", XPATH.evaluate( "boolean(" + xpath + "/text())", doc ) );
	}
	
	public static void assertXPathIsNotTextNode( Document doc, String message, String xpath ) throws XPathExpressionException
	{
		Assert.assertEquals( message, "false", XPATH.evaluate( "boolean(" + xpath + "/text())", doc ) );
	}

	public static void assertXPathFalse( Document doc, String message, String xpath ) throws XPathExpressionException
	{
		Assert.assertEquals( message, "false", XPATH.evaluate( "boolean(" + xpath + ")", doc ) );
	}

	public static void assertXPathValueEquals( Document doc, String message, String expectedValue, String xpath ) throws XPathExpressionException
	{
		// Compares against the string value of the first selected node, as returned by
		// getNodeValueAsString.
		Assert.assertEquals( message, expectedValue, getNodeValueAsString( doc, xpath ) );
	}
	
	/**
	 * Get the string value of an xpath.
	 * @param doc
	 * @param xpath
	 * @return String value
	 * @throws XPathExpressionException
	 */
	public static String getNodeValueAsString( Document doc, String xpath ) throws XPathExpressionException
	{
		// The default STRING result is the string value of the first node in document order, or
		// the empty string when nothing is selected.
		return XPATH.evaluate( xpath, doc );
	}

	/**
	 * Get the maximum numerical value from a node set of an xpath.
	 * @param doc
	 * @param xpath
	 * @return Maximum value
	 * @throws XPathExpressionException
	 */
	public static String getMaxNodeValueFromNodeSetAsString( Document doc, String xpath ) throws XPathExpressionException
	{
		// NODESET evaluation; an expression that yields a number or string rather than nodes makes
		// evaluate throw XPathExpressionException.
		NodeList nodes = (NodeList) XPATH.evaluate( xpath, doc, XPathConstants.NODESET );
		Long max = null;

		for( int i = 0; i < nodes.getLength(); ++i )
		{
			Node node = nodes.item( i );
			// Merges adjacent text nodes so the first child holds the whole number; text split
			// into "1" and "2" would otherwise be read as 1, not 12.
			node.normalize();

			// Nodes without children contribute nothing to the maximum.
			if( node.getFirstChild() == null )
			{
				continue;
			}

			// Values compare as numbers, not strings: texts "7", "12", "3" give 12. Non-numeric
			// text throws NumberFormatException.
			Long val = Long.valueOf( node.getFirstChild().getNodeValue() );
			if( max == null || val > max )
			{
				max = val;
			}
		}

		// null when no node had a child to read.
		return( ( max != null ) ? max.toString() : null );
	}
	
	/**
	 * Convert string to DOM document.
	 * @param xml
	 * @return Document
	 */
	public static Document stringToDOM( String xml ) throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed so prefixed steps such as kt:record can match namespaced elements.
		factory.setNamespaceAware( true );
		// do not resolve external entities or external DTDs
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		// This feature name is specific to the Apache parser; a factory that does not recognise it
		// makes setFeature throw ParserConfigurationException.
		factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse( new InputSource( new StringReader( xml ) ) );
		return document;
	}

	/**
	 * Print a dom document to the console.
	 * @param doc
	 */
	public static void printXMLDocument( Document doc ) throws TransformerConfigurationException, TransformerException
	{
		System.out.println();
		Transformer idt = TransformerFactory.newInstance().newTransformer();
		// "indent" is the JAXP output key for pretty-printing.
		idt.setOutputProperty( "indent", "yes" );
		idt.transform( new DOMSource( doc ), new StreamResult( System.out ) );
		System.out.println();
	}
	
	/* Exposed XPath Examples */
	
	public static String getRecordIdXPath( String recordId )
	{
		if( recordId == null )
		{
			throw new NullPointerException( "sRecordId must not be null." );
		}
		
		// For "A1" this yields /dx:article/kt:data/kt:record[@id='A1'].
		return( "/dx:article/kt:data/kt:record[@id='" + recordId + "']" );
	}

	public static String getRecordsetIdXPath( String recordsetId )
	{
		if( recordsetId == null )
		{
			throw new NullPointerException( "sRecordsetId must not be null." );
		}
		
		return( "/dx:article/kt:data/kt:recordset[@id='" + recordsetId + "']" );
	}

	public static String getRecordItemXPath( String itemName )
	{
		// Starts with "/" so it can be appended to a record or recordset path. upper-case() is an
		// XPath 2.0 function; upper-casing both sides matches names case-insensitively, e.g.
		// "price" gives /kt:item[upper-case(@name) = 'PRICE']. A null name fails in toUpperCase.
		return( "/kt:item[upper-case(@name) = '" + itemName.toUpperCase() + "']" );
	}

	public static String getRecordItemXPath( String recordId, String itemName )
	{
		if( itemName == null )
		{
			throw new NullPointerException( "sItemName must not be null." );
		}
		
		return( getRecordIdXPath( recordId ) + getRecordItemXPath( itemName ) );
	}
	
	/**
	 * Get an xpath that links an item value with its item name.
	 * @param recordId
	 * @param items
	 * @return XPath
	 */
	public static String getRecordXPath( String recordId, Map<String, ?> items )
	{
		if( items == null )
		{
			throw new NullPointerException( "sItemName must not be null." );
		}

		// Each entry adds an item step filtered by name and text, then "/.." climbs back to the
		// record so the next entry tests a sibling. For R with {a=1, b=2} in that order:
		// .../kt:record[@id='R']/kt:item[upper-case(@name)='A'][text()='1']/../kt:item[upper-case(@name)='B'][text()='2'],
		// which selects the last matched item. An empty map leaves only the record path.
		StringBuffer xPath = new StringBuffer( getRecordIdXPath( recordId ) );
		Iterator<?> i = items.entrySet().iterator();
				
		while( i.hasNext() )
		{
			Map.Entry<String, ?> entry = (Map.Entry<String, ?>) i.next();
			xPath.append( "/kt:item[upper-case(@name)='" );
			xPath.append( entry.getKey().toUpperCase() );
			xPath.append( "'][text()='" );
			// append(Object) writes the value's string form, so a null value becomes the text
			// "null".
			xPath.append( entry.getValue() );
			xPath.append( "']" );
			if( i.hasNext() )
			{
				xPath.append( "/.." );
			}
		}

		return xPath.toString();
	}

	/**
	 * Get an xpath that links an item value with its item name.
	 * @param recordsetId
	 * @param items
	 * @return XPath
	 */
	public static String getRecordsetXPath( String recordsetId, Map<?, ?> items )
	{
		if( items == null )
		{
			throw new NullPointerException( "sItemName must not be null." );
		}

		StringBuffer xPath = new StringBuffer( getRecordsetIdXPath( recordsetId ) );
		Iterator<?> i = items.entrySet().iterator();

		if( i.hasNext() )
		{
			// The record step is added only for a non-empty map, so an empty map returns just the
			// recordset path.
			xPath.append( "/kt:record" );
		}
		while( i.hasNext() )
		{
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) i.next();
			xPath.append( "/kt:item[upper-case(@name)='" );
			xPath.append( entry.getKey().toString().toUpperCase() );
			xPath.append( "'][text()='" );
			xPath.append( entry.getValue() );
			xPath.append( "']" );
			if( i.hasNext() )
			{
				xPath.append( "/.." );
			}
		}

		return xPath.toString();
	}

	/**
	 * Find a record from a recordset of given item name and value, and then return the item of that record.
	 * @param recordsetId
	 * @param items
	 * @param itemName
	 * @return XPath
	 */
	public static String getRecordsetXPath( String recordsetId, Map<?, ?> items, String itemName )
	{
		// "/.." climbs from the last matched item to its record before selecting itemName there.
		// With an empty map the climb starts at the recordset and lands on kt:data instead.
		return( getRecordsetXPath( recordsetId, items ) + "/.." + getRecordItemXPath( itemName ) );
	}

	public static String getRecordsetRecordItemXPath( String recordsetId, int recordNumber, String itemName )
	{
		if( itemName == null )
		{
			throw new NullPointerException( "sItemName must not be null." );
		}
		// XPath positions start at 1, so 0 and negatives are rejected; recordNumber 2 gives
		// /kt:record[2].
		if( recordNumber < 1 )
		{
			throw new IllegalArgumentException( "iRecordNumber must be >= 1." );
		}
		
		return( getRecordsetIdXPath( recordsetId ) + "/kt:record[" + String.valueOf( recordNumber ) + "]" + getRecordItemXPath( itemName ) );
	}

	public static String getRecordItemXPath( String recordId, int recordNumber, String itemName )
	{
		if( itemName == null )
		{
			throw new NullPointerException( "sItemName must not be null." );
		}
		if( recordNumber < 1 )
		{
			throw new IllegalArgumentException( "iRecordNumber must be >= 1." );
		}
		
		return( getRecordIdXPath( recordId ) + "/kt:record[" + String.valueOf( recordNumber ) + "]" + getRecordItemXPath( itemName ) );
	}
	
	public static String getRecordsetAttributeXPath( String recordsetId, String attributeName )
	{
		if( attributeName == null )
		{
			throw new NullPointerException( "sAttributeName must not be null." );
		}
		
		// For attribute "count" the path ends in /@count on the recordset element.
		return( getRecordsetIdXPath( recordsetId ) + "/@" + attributeName );
	}

	public static String getSessionIdXPath()
	{
		// Item name matching is case-insensitive through getRecordItemXPath(String).
		return( getRecordItemXPath( "com.valdalor.appserver.xmlgen.Framework", "SessionId" ) );
	}
	
	/**
	 * <kt:item name="itemName">"itemValue"</kt:item><br/>
	 * <kt:item name="itemName">"itemValue"</kt:item><br/>
	 * <kt:item name="itemName">"itemValue"</kt:item>
	 * @param recordsetId
	 * @param itemName
	 * @return XPath
	 */
	public static String getRecordsetItemsXPath( String recordsetId, String itemName )
	{
		if( itemName == null )
		{
			throw new NullPointerException( "sItemName must not be null." );
		}

		// Selects that item in every record of the recordset, a node set suited to
		// getMaxNodeValueFromNodeSetAsString.
		return( getRecordsetIdXPath( recordsetId ) + "/kt:record" + getRecordItemXPath( itemName ) );
	}
}
