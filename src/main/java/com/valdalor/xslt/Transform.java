package com.valdalor.xslt;

import com.valdalor.xml.KtDataCollection;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

/**
 * Runs a transformation, handing the page's data collection to the stylesheet.
 */

public final class Transform
{
    /** Indent the output. */
    public static final Boolean INDENT_OUTPUT = Boolean.TRUE;
    /** Do not indent the output. */
    public static final Boolean DO_NOT_INDENT_OUTPUT = Boolean.FALSE;

    private Transform()
    {
    }

    /**
     * Transform a source with a compiled stylesheet.
     * @param templates The stylesheet.
     * @param source The document to transform.
     * @param result Where the output goes.
     * @param indentOutput {@link #INDENT_OUTPUT} or {@link #DO_NOT_INDENT_OUTPUT}.
     * @param data The page's data collection, given to the stylesheet as the parameter
     * {@link KtDataCollection#STYLESHEET_PARAMETER_NAME}; may be null.
     */

    public static void transform( Templates templates, Source source, Result result, Boolean indentOutput, KtDataCollection data )
        throws TransformerException
    {
        transform( templates.newTransformer(), source, result, indentOutput, data );
    }

    /**
     * Transform a source with a transformer, e.g. an identity transformer.
     * @param transformer The transformer.
     * @param source The document to transform.
     * @param result Where the output goes.
     * @param indentOutput {@link #INDENT_OUTPUT} or {@link #DO_NOT_INDENT_OUTPUT}.
     * @param data The page's data collection, given to the stylesheet as the parameter
     * {@link KtDataCollection#STYLESHEET_PARAMETER_NAME}; may be null.
     */

    public static void transform( Transformer transformer, Source source, Result result, Boolean indentOutput, KtDataCollection data )
        throws TransformerException
    {
        transformer.setOutputProperty( OutputKeys.INDENT, indentOutput.booleanValue() ? "yes" : "no" );
        if( data != null )
        {
            transformer.setParameter( KtDataCollection.STYLESHEET_PARAMETER_NAME, data );
        }    // end if
        transformer.transform( source, result );
    }
}
