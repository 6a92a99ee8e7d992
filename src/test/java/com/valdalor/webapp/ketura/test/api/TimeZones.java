/*
 * Checks that the SAX and DOM Ketura formatters write one fixed UTC date the same way under
 * several application time zones. The public test walks five offsets from GMT-23 to GMT+23 and
 * runs the SAX helper, then the DOM helper, for each. Each helper sets the application time zone,
 * has its formatter write the date columns under a fragment element, and passes that element to
 * one shared assertion helper. A DOMResult turns the SAX output back into DOM, so the same code
 * checks both paths.
 */
package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public abstract class TimeZones extends APIBaseTestCase
{

  /**
   * Column name given to both formatters; the assertion helper looks for children named by it plus
   * the Year, Month, Day, DatePart and Timestamp suffixes.
   */
  private static final String XML_FORMATTER_TEXTS_COLUMN_NAME_FOR_DATE = "DateTest";

  /**
   * Start of day for 2006, month 1, day 1 in UTC; month 1 means January here, as the asserted
   * "2006-01-01 00:00:00.000" shows.
   */
  private static final Timestamp XML_FORMATTER_TESTS_DATE = DateUtils.getStartOfDay( DateUtils.getNewUTCGregorianCalendar( 2006, 1 , 1, 0, 0, 0 ) );

  public TimeZones( String testName )
  {
    super( testName );
  }

  /**
   * Tests that both the DOM and SAX implementations of the Ketura formatter produce the same XML string
   * representation of a date, without rolling the day, for a range of application time zones.
   * @throws SAXException
   * @throws SQLException
   * @throws ApplicationException
   * @throws ParserConfigurationException
   * @throws TransformerException
   */
  public void testXMLGeneratorFormattersWithRegardsToDatesAndTimeZones( ) throws SAXException, SQLException, ApplicationException, ParserConfigurationException, TransformerException
  {
    // An offset of 23 hours either way moves UTC midnight onto another local day; at GMT-23 it is
    // 01:00 on 31 Dec 2005, so any shift into the application zone would show up as a wrong day.
    SAXXMLGeneratorFormatterDatesAndTimeZonesTest( TimeZone.getTimeZone( "GMT-23" ) );
    DOMXMLGeneratorFormatterDatesAndTimeZonesTest( TimeZone.getTimeZone( "GMT-23" ) );
    SAXXMLGeneratorFormatterDatesAndTimeZonesTest( TimeZone.getTimeZone( "GMT-5" ) );
    DOMXMLGeneratorFormatterDatesAndTimeZonesTest( TimeZone.getTimeZone( "GMT-5" ) );
    SAXXMLGeneratorFormatterDatesAndTimeZonesTest( TimeZone.getTimeZone( "GMT+0" ) );
    DOMXMLGeneratorFormatterDatesAndTimeZonesTest( TimeZone.getTimeZone( "GMT+0" ) );
    SAXXMLGeneratorFormatterDatesAndTimeZonesTest( TimeZone.getTimeZone( "GMT+5" ) );
    DOMXMLGeneratorFormatterDatesAndTimeZonesTest( TimeZone.getTimeZone( "GMT+5" ) );
    SAXXMLGeneratorFormatterDatesAndTimeZonesTest( TimeZone.getTimeZone( "GMT+23" ) );
    DOMXMLGeneratorFormatterDatesAndTimeZonesTest( TimeZone.getTimeZone( "GMT+23" ) );
  }

  public void SAXXMLGeneratorFormatterDatesAndTimeZonesTest( TimeZone applicationTimeZone ) throws TransformerConfigurationException, SAXException, SQLException, ApplicationException
  {
    // Set before the formatter is built and used, so the date is written while this zone is the
    // application zone.
    DateUtils.setApplicationTimeZone( applicationTimeZone );
    TransformerFactory tf = TransformerFactory.newInstance();

    // The cast to SAXTransformerFactory below is only valid when the factory reports this feature.
    if ( !tf.getFeature( SAXTransformerFactory.FEATURE ) )
    {
      fail( "Need SAXTransformerFactory support" );
    }
    // need to start a new document and to do this you need a
    // TransformerHandler

    TransformerHandler th = ( (SAXTransformerFactory) tf ).newTransformerHandler();
    // The no-argument TransformerHandler is an identity transform, so it copies the SAX events
    // into this DOMResult, whose node becomes a Document.
    DOMResult result = new DOMResult();
    th.setResult( result );

    // now we can start SAX

    th.startDocument();
    // The prefix mapping and the fragment element wrap the formatter output and are closed in
    // reverse order below, which keeps the SAX events balanced.
    th.startPrefixMapping( "kt", "http://www.vendor.example/2000/Ketura" );
    th.startElement( "kt", "fragment", "kt:fragment", new AttributesImpl() );
    KeturaSAXFormatterImpl formatter = new KeturaSAXFormatterImpl( getDatabaseInstance(), m_cn, Locale.UK );
    formatter.formatDate( th, XML_FORMATTER_TEXTS_COLUMN_NAME_FOR_DATE, XML_FORMATTER_TESTS_DATE );
    th.endElement( "kt", "fragment", "kt:fragment" );
    th.endPrefixMapping( "kt" );
    th.endDocument();
    // The Document's first child is the kt:fragment element, whose children are the elements
    // formatDate emitted.
    assertDateRelatedElementsAreAsExpectedHelper( XML_FORMATTER_TEXTS_COLUMN_NAME_FOR_DATE, (Element)((Document)result.getNode()).getFirstChild() );
  }

  public void DOMXMLGeneratorFormatterDatesAndTimeZonesTest( TimeZone applicationTimeZone ) throws ApplicationException, SQLException, ParserConfigurationException, TransformerConfigurationException, TransformerException
  {
    DateUtils.setApplicationTimeZone( applicationTimeZone );
    // Setup DOM
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document document = builder.newDocument();
    // The fragment is never appended to the document; formatDate writes its children straight onto
    // this element.
    Element fragment = document.createElementNS( "kt", "fragment" );

    KeturaFormatterImpl formatter = new KeturaFormatterImpl( getDatabaseInstance(), m_cn, Locale.UK );
    formatter.formatDate( fragment, XML_FORMATTER_TEXTS_COLUMN_NAME_FOR_DATE, XML_FORMATTER_TESTS_DATE );
    assertDateRelatedElementsAreAsExpectedHelper( XML_FORMATTER_TEXTS_COLUMN_NAME_FOR_DATE, fragment );
  }

  /**
   * Reads each child's name attribute and keeps the text of the five expected columns. A later
   * child with the same name overwrites an earlier one, and a column that is missing stays empty,
   * so its assertion fails. Every child must have a name attribute, because getAttributes returns
   * null for nodes that are not elements.
   */
  private void assertDateRelatedElementsAreAsExpectedHelper( String columnName, Element fragment )
  {
    String year = "";
    String month = "";
    String day = "";
    String datePart = "";
    String timestamp = "";

    NodeList nodeList = fragment.getChildNodes();
    for ( int i = 0; i < nodeList.getLength(); i++ )
    {
      Node node = nodeList.item( i );
      NamedNodeMap attributes = node.getAttributes();
      String nodeName = attributes.getNamedItem( "name" ).getNodeValue();
      if ( nodeName.equals( columnName + "Year" ) )
      {
        year = node.getTextContent();
      }
      else if ( nodeName.equals( columnName + "Month" ) )
      {
        month = node.getTextContent();
      }
      else if ( nodeName.equals( columnName + "Day" ) )
      {
        day = node.getTextContent();
      }
      else if ( nodeName.equals( columnName + "DatePart" ) )
      {
        datePart = node.getTextContent();
      }
      else if ( nodeName.equals( columnName + "Timestamp" ) )
      {
        timestamp = node.getTextContent();
      }
    }
    // The expected values are the UTC date unchanged: month and day without padding, the timestamp
    // with milliseconds, and the Locale.UK date part written as day, short month name and year.
    assertEquals( "The string representation of the year should be correct.", "2006", year );
    assertEquals( "The string representation of the month should be correct.", "1", month );
    assertEquals( "The string representation of the day should be correct.", "1", day );
    assertEquals( "The string representation of the timestamp should be correct.", "2006-01-01 00:00:00.000", timestamp );
    assertEquals( "The string representation of the date should have the correct date.", "01-Jan-2006", datePart );
  }

}
