package com.valdalor.xslt;

import com.valdalor.xml.DOMDocumentFactory;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * Compiles XSLT stylesheets with one <code>TransformerFactory</code> and keeps the compiled
 * stylesheets, by system id, for later use.
 */

public class StylesheetCache
{
    private final TransformerFactory m_transformerFactory;

    private final Map<String, Templates> m_mapSystemIdToTemplates = new HashMap<String, Templates>();

    /**
     * Construct a <code>StylesheetCache</code>.
     * @param sTransformerFactoryClassName The class of the <code>TransformerFactory</code> to use.
     * A Saxon factory is given the configuration that the application's documents are built
     * under, so that its stylesheets can read them.
     * @exception ClassNotFoundException If the class can not be loaded or instantiated.
     */

    public StylesheetCache( String sTransformerFactoryClassName ) throws ClassNotFoundException
    {
        try
        {
            m_transformerFactory = ( TransformerFactory )Class.forName( sTransformerFactoryClassName ).getDeclaredConstructor().newInstance();
        }    // end try
        catch( ClassNotFoundException cnfe )
        {
            throw cnfe;
        }    // end catch
        catch( Exception e )
        {
            throw new ClassNotFoundException( sTransformerFactoryClassName, e );
        }    // end catch
        if( m_transformerFactory instanceof net.sf.saxon.TransformerFactoryImpl )
        {
            ( ( net.sf.saxon.TransformerFactoryImpl )m_transformerFactory ).setConfiguration(
                DOMDocumentFactory.getSaxonConfiguration() );
        }    // end if
    }

    /**
     * Get a compiled stylesheet, compiling it only the first time it is asked for.
     * @param source The stylesheet; its system id is the key of the cache.
     */

    public Templates getStylesheet( Source source ) throws TransformerConfigurationException
    {
        String sSystemId = source.getSystemId();
        synchronized( m_mapSystemIdToTemplates )
        {
            Templates templates = m_mapSystemIdToTemplates.get( sSystemId );
            if( templates == null )
            {
                templates = m_transformerFactory.newTemplates( source );
                m_mapSystemIdToTemplates.put( sSystemId, templates );
            }    // end if
            return templates;
        }    // end synchronized
    }

    /**
     * Compile a stylesheet without using or filling the cache.
     * @param source The stylesheet.
     */

    public Templates getStylesheetUncached( Source source ) throws TransformerConfigurationException
    {
        return m_transformerFactory.newTemplates( source );
    }

    /**
     * Get a new transformer that copies its source to its result unchanged.
     */

    public Transformer getNewIdentityTransfomer() throws TransformerConfigurationException
    {
        return m_transformerFactory.newTransformer();
    }
}
