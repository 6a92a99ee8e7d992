package com.valdalor.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.saxon.Configuration;

import org.w3c.dom.Document;

/**
 * Makes the documents of the XML framework: namespace-aware DOM documents and builders, and the
 * one Saxon configuration under which every tree and stylesheet of the application is built, so
 * that a data item built here can be read by any stylesheet.
 */

public final class DOMDocumentFactory
{
    private static final DocumentBuilderFactory m_documentBuilderFactory;

    private static final Configuration m_configuration = new Configuration();

    /** One builder per thread, because a <code>DocumentBuilder</code> is not thread-safe. */
    private static final ThreadLocal<DocumentBuilder> m_threadLocalDocumentBuilder =
        new ThreadLocal<DocumentBuilder>()
        {
            protected DocumentBuilder initialValue()
            {
                try
                {
                    return m_documentBuilderFactory.newDocumentBuilder();
                }    // end try
                catch( ParserConfigurationException pce )
                {
                    throw new IllegalStateException( "No namespace-aware DOM builder can be made.", pce );
                }    // end catch
            }
        };

    static
    {
        m_documentBuilderFactory = DocumentBuilderFactory.newInstance();
        m_documentBuilderFactory.setNamespaceAware( true );
    }

    private DOMDocumentFactory()
    {
    }

    /**
     * Get the namespace-aware <code>DocumentBuilder</code> of the current thread.  It is reused
     * by every call on the same thread, so it must not be handed to another thread.
     */

    public static DocumentBuilder getThreadLocalDocumentBuilder()
    {
        DocumentBuilder documentBuilder = m_threadLocalDocumentBuilder.get();
        documentBuilder.reset();
        return documentBuilder;
    }

    /**
     * Create a new, empty, namespace-aware DOM document.
     */

    public static Document newDOMDocument()
    {
        return getThreadLocalDocumentBuilder().newDocument();
    }

    /**
     * Get the Saxon configuration that the data items, the cached articles and the stylesheets
     * share.  Saxon can only join trees built under the same configuration.
     */

    public static Configuration getSaxonConfiguration()
    {
        return m_configuration;
    }
}
