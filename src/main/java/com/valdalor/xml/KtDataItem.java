package com.valdalor.xml;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * One data item of a page: a <code>kt:record</code> or <code>kt:recordset</code> declared in an
 * article, and, once its generator has run, the document that holds its data.  The document's
 * root element is the item's element, with the declared attributes, holding what the generator
 * wrote.
 */

public class KtDataItem
{
    private final String m_sLocalName;
    private final String m_sQName;
    private final String m_sId;
    private final AttributesImpl m_attributes;

    private DocumentInfo m_node = null;
    private TinyBuilder m_builder = null;
    private ReceivingContentHandler m_contentHandler = null;

    /**
     * Construct a <code>KtDataItem</code> that has no data yet.
     * @param sLocalName The local name of the declaring element (<code>record</code> or <code>recordset</code>).
     * @param sQName The qualified name of the declaring element.
     * @param sId The id of the item, which is the name of its generator.
     * @param attributes The attributes of the declaring element.  They are copied.
     */

    public KtDataItem( String sLocalName, String sQName, String sId, Attributes attributes )
    {
        m_sLocalName = sLocalName;
        m_sQName = sQName;
        m_sId = sId;
        m_attributes = new AttributesImpl( attributes );
    }

    public String getId()
    {
        return m_sId;
    }

    public String getLocalName()
    {
        return m_sLocalName;
    }

    public String getQName()
    {
        return m_sQName;
    }

    /** The attributes of the declaring element (<code>id</code>, <code>for</code>, <code>paged</code>, ...). */

    public Attributes getAttributes()
    {
        return m_attributes;
    }

    /** Whether the item's data document has been set. */

    public boolean isNodePopulated()
    {
        return m_node != null;
    }

    /**
     * Get the item's data document, or null if it has not been populated.
     */

    public DocumentInfo getNode()
    {
        return m_node;
    }

    /**
     * Set the item's data document from a DOM document whose root element is the item's element.
     * The DOM is copied, so it may be discarded afterwards.
     * @exception SAXException If the DOM can not be copied.
     * @exception ParserConfigurationException Declared for callers; not thrown.
     * @exception IOException Declared for callers; not thrown.
     */

    public void setNodeFromDOM( Document document )
        throws SAXException,
               ParserConfigurationException,
               IOException
    {
        // The declared attributes were set with a prefix but no namespace declaration; declare
        // their prefixes so that the copy keeps them in their namespaces.
        Element elementRoot = document.getDocumentElement();
        NamedNodeMap attributes = elementRoot.getAttributes();
        Map<String, String> mapPrefixToURI = new HashMap<String, String>();
        for( int index = 0; index < attributes.getLength(); ++index )
        {
            Node attribute = attributes.item( index );
            if( attribute.getPrefix() != null && !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals( attribute.getNamespaceURI() ) )
            {
                mapPrefixToURI.put( attribute.getPrefix(), attribute.getNamespaceURI() );
            }    // end if
        }    // end for
        for( Map.Entry<String, String> entry : mapPrefixToURI.entrySet() )
        {
            elementRoot.setAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                                        XMLConstants.XMLNS_ATTRIBUTE + ":" + entry.getKey(), entry.getValue() );
        }    // end for
        try
        {
            m_node = DOMDocumentFactory.getSaxonConfiguration().buildDocument( new DOMSource( document ) );
        }    // end try
        catch( XPathException xpe )
        {
            throw new SAXException( xpe );
        }    // end catch
    }

    /**
     * Start building the item's data document from SAX events.  The document and the item's
     * element, with the declared attributes, are started here; the caller writes the element's
     * content to the returned handler and then calls {@link #stopBuildingXMLTree stopBuildingXMLTree}.
     */

    public ContentHandler startBuildingXMLTree() throws SAXException
    {
        m_builder = new TinyBuilder();
        m_builder.setPipelineConfiguration( DOMDocumentFactory.getSaxonConfiguration().makePipelineConfiguration() );
        m_contentHandler = new ReceivingContentHandler();
        m_contentHandler.setPipelineConfiguration( m_builder.getPipelineConfiguration() );
        m_contentHandler.setReceiver( m_builder );
        m_contentHandler.startDocument();
        m_contentHandler.startPrefixMapping( getPrefix( m_sQName ), NamespaceContextImpl.KETURA_NAMESPACE_URI );
        for( int index = 0; index < m_attributes.getLength(); ++index )
        {
            if( m_attributes.getURI( index ).length() != 0 )
            {
                m_contentHandler.startPrefixMapping( getPrefix( m_attributes.getQName( index ) ), m_attributes.getURI( index ) );
            }    // end if
        }    // end for
        m_contentHandler.startElement( NamespaceContextImpl.KETURA_NAMESPACE_URI, m_sLocalName, m_sQName, m_attributes );
        return m_contentHandler;
    }

    /**
     * Finish the data document started by {@link #startBuildingXMLTree startBuildingXMLTree}; the
     * item is populated from then on.
     */

    public void stopBuildingXMLTree() throws SAXException
    {
        if( m_contentHandler == null )
        {
            throw new IllegalStateException( "startBuildingXMLTree was not called for " + m_sId );
        }    // end if
        m_contentHandler.endElement( NamespaceContextImpl.KETURA_NAMESPACE_URI, m_sLocalName, m_sQName );
        m_contentHandler.endDocument();
        m_node = ( DocumentInfo )m_builder.getCurrentRoot();
        m_contentHandler = null;
        m_builder = null;
    }

    private static String getPrefix( String sQName )
    {
        int iColon = sQName.indexOf( ':' );
        return ( iColon < 0 ) ? "" : sQName.substring( 0, iColon );
    }
}
