package com.valdalor.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;

import net.sf.saxon.xpath.XPathFactoryImpl;

/**
 * The prefixes used in XPath expressions on the application's documents: <code>dx</code> for the
 * articles, <code>kt</code> for their data, <code>al</code> for licence files.
 */

public class NamespaceContextImpl implements NamespaceContext
{
    /** The namespace of the articles (<code>dx:article</code>, <code>dx:body</code>, ...). */
    private static final String DOCUMENT_NAMESPACE_URI = "http://www.valdalor.com/2000/Document";
    /** The namespace of the data (<code>kt:data</code>, <code>kt:record</code>, <code>kt:item</code>, ...). */
    public static final String KETURA_NAMESPACE_URI = "http://www.valdalor.com/2000/Ketura";
    /** The namespace of licence files. */
    private static final String LICENCE_NAMESPACE_URI = "http://www.valdalor.com/2005/Licence";

    private static final Map<String, String> m_mapPrefixToURI = new HashMap<String, String>();

    static
    {
        m_mapPrefixToURI.put( "dx", DOCUMENT_NAMESPACE_URI );
        m_mapPrefixToURI.put( "kt", KETURA_NAMESPACE_URI );
        m_mapPrefixToURI.put( "al", LICENCE_NAMESPACE_URI );
        m_mapPrefixToURI.put( XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI );
        m_mapPrefixToURI.put( XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI );
    }

    /**
     * Get a new XPath 2.0 (Saxon) evaluator with the prefixes of this class bound.  XPath 2.0
     * because the expressions use functions such as <code>upper-case</code>.
     */

    public static XPath getNewXPath()
    {
        XPath xpath = new XPathFactoryImpl().newXPath();
        xpath.setNamespaceContext( new NamespaceContextImpl() );
        return xpath;
    }

    public String getNamespaceURI( String sPrefix )
    {
        if( sPrefix == null )
        {
            throw new IllegalArgumentException( "sPrefix must not be null." );
        }    // end if
        String sURI = m_mapPrefixToURI.get( sPrefix );
        return ( sURI == null ) ? XMLConstants.NULL_NS_URI : sURI;
    }

    public String getPrefix( String sNamespaceURI )
    {
        Iterator it = getPrefixes( sNamespaceURI );
        return it.hasNext() ? ( String )it.next() : null;
    }

    public Iterator getPrefixes( String sNamespaceURI )
    {
        if( sNamespaceURI == null )
        {
            throw new IllegalArgumentException( "sNamespaceURI must not be null." );
        }    // end if
        for( Map.Entry<String, String> entry : m_mapPrefixToURI.entrySet() )
        {
            if( entry.getValue().equals( sNamespaceURI ) )
            {
                return Collections.singletonList( entry.getKey() ).iterator();
            }    // end if
        }    // end for
        return Collections.emptyList().iterator();
    }
}
