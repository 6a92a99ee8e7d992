package com.valdalor.xml;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.Type;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads article files into documents and keeps them, by path, for later requests.  Reading an
 * article also registers its data items (the <code>kt:record</code> and <code>kt:recordset</code>
 * elements of its <code>kt:data</code>) in the page's {@link KtDataCollection}.
 */

public class DOMCache
{
    private static final String DATA_ELEMENT_LOCAL_NAME = "data";
    private static final String RECORD_ELEMENT_LOCAL_NAME = "record";
    private static final String RECORDSET_ELEMENT_LOCAL_NAME = "recordset";

    private final Map<String, CachedDocument> m_mapPathToDocument = new HashMap<String, CachedDocument>();

    private final SAXParserFactory m_saxParserFactory;

    public DOMCache()
    {
        m_saxParserFactory = SAXParserFactory.newInstance();
        m_saxParserFactory.setNamespaceAware( true );
    }

    /**
     * Get a document, read from its file only if it is not in the cache or the file has changed
     * since it was read.
     * @param sPath The path of the file.
     * @param dataCollection The collection in which the document's data items are registered.
     * @param fRegisterDataItems Whether to register the document's data items in the collection.
     * @exception CloneNotSupportedException Declared for callers; this implementation shares the
     * cached document, which is never changed, and does not throw it.
     */

    public DocumentInfo getDocument( String sPath, KtDataCollection dataCollection, boolean fRegisterDataItems )
        throws java.io.IOException,
               org.xml.sax.SAXException,
               ParserConfigurationException,
               TransformerException,
               CloneNotSupportedException
    {
        File file = new File( sPath );
        CachedDocument cachedDocument;
        synchronized( m_mapPathToDocument )
        {
            cachedDocument = m_mapPathToDocument.get( sPath );
        }    // end synchronized
        if( cachedDocument == null || cachedDocument.m_lLastModified != file.lastModified() )
        {
            cachedDocument = new CachedDocument( file.lastModified(), readDocument( file ) );
            synchronized( m_mapPathToDocument )
            {
                m_mapPathToDocument.put( sPath, cachedDocument );
            }    // end synchronized
        }    // end if
        cachedDocument.m_lLastUsed = System.currentTimeMillis();
        if( fRegisterDataItems )
        {
            registerDataItems( cachedDocument.m_document, dataCollection );
        }    // end if
        return cachedDocument.m_document;
    }

    /**
     * Read a document from its file, without using or filling the cache.
     * @param sPath The path of the file.
     * @param dataCollection The collection in which the document's data items are registered.
     * @param fRegisterDataItems Whether to register the document's data items in the collection.
     * @exception CloneNotSupportedException Declared for callers; not thrown.
     */

    public DocumentInfo getDocumentUncached( String sPath, KtDataCollection dataCollection, boolean fRegisterDataItems )
        throws java.io.IOException,
               org.xml.sax.SAXException,
               ParserConfigurationException,
               TransformerException,
               CloneNotSupportedException
    {
        DocumentInfo document = readDocument( new File( sPath ) );
        if( fRegisterDataItems )
        {
            registerDataItems( document, dataCollection );
        }    // end if
        return document;
    }

    /**
     * Drop from the cache the documents that have not been used for a time.
     * @param iMaxAgeInMilliseconds The time after its last use after which a document is dropped.
     */

    public void ageCache( int iMaxAgeInMilliseconds )
    {
        long lOldest = System.currentTimeMillis() - iMaxAgeInMilliseconds;
        synchronized( m_mapPathToDocument )
        {
            Iterator<CachedDocument> it = m_mapPathToDocument.values().iterator();
            while( it.hasNext() )
            {
                if( it.next().m_lLastUsed < lOldest )
                {
                    it.remove();
                }    // end if
            }    // end while
        }    // end synchronized
    }

    private DocumentInfo readDocument( File file )
        throws IOException,
               org.xml.sax.SAXException,
               ParserConfigurationException,
               TransformerException
    {
        if( !file.isFile() )
        {
            throw new IOException( "No such file: " + file );
        }    // end if
        XMLReader xmlReader = m_saxParserFactory.newSAXParser().getXMLReader();
        return DOMDocumentFactory.getSaxonConfiguration().buildDocument(
            new SAXSource( xmlReader, new InputSource( file.toURI().toString() ) ) );
    }

    /** Register each kt:record and kt:recordset of the document element's kt:data. */

    private static void registerDataItems( DocumentInfo document, KtDataCollection dataCollection )
    {
        AxisIterator itRoot = document.iterateAxis( Axis.CHILD, NodeKindTest.ELEMENT );
        NodeInfo elementRoot = ( NodeInfo )itRoot.next();
        if( elementRoot == null )
        {
            return;
        }    // end if
        AxisIterator itData = elementRoot.iterateAxis( Axis.CHILD, NodeKindTest.ELEMENT );
        for( NodeInfo elementData = ( NodeInfo )itData.next(); elementData != null; elementData = ( NodeInfo )itData.next() )
        {
            if( !isKeturaElement( elementData, DATA_ELEMENT_LOCAL_NAME ) )
            {
                continue;
            }    // end if
            AxisIterator itItem = elementData.iterateAxis( Axis.CHILD, NodeKindTest.ELEMENT );
            for( NodeInfo elementItem = ( NodeInfo )itItem.next(); elementItem != null; elementItem = ( NodeInfo )itItem.next() )
            {
                if( isKeturaElement( elementItem, RECORD_ELEMENT_LOCAL_NAME )
                    || isKeturaElement( elementItem, RECORDSET_ELEMENT_LOCAL_NAME ) )
                {
                    AttributesImpl attributes = new AttributesImpl();
                    AxisIterator itAttribute = elementItem.iterateAxis( Axis.ATTRIBUTE );
                    for( NodeInfo attribute = ( NodeInfo )itAttribute.next(); attribute != null; attribute = ( NodeInfo )itAttribute.next() )
                    {
                        attributes.addAttribute( attribute.getURI(), attribute.getLocalPart(),
                                                 attribute.getDisplayName(), "CDATA", attribute.getStringValue() );
                    }    // end for
                    dataCollection.receiveNotification( elementItem.getLocalPart(), elementItem.getDisplayName(),
                                                        attributes.getValue( "", "id" ), attributes );
                }    // end if
            }    // end for
        }    // end for
    }

    private static boolean isKeturaElement( NodeInfo node, String sLocalName )
    {
        return node.getNodeKind() == Type.ELEMENT
               && NamespaceContextImpl.KETURA_NAMESPACE_URI.equals( node.getURI() )
               && sLocalName.equals( node.getLocalPart() );
    }

    /** A document in the cache. */

    private static class CachedDocument
    {
        private final long m_lLastModified;
        private final DocumentInfo m_document;
        private volatile long m_lLastUsed;

        CachedDocument( long lLastModified, DocumentInfo document )
        {
            m_lLastModified = lLastModified;
            m_document = document;
        }
    }
}
