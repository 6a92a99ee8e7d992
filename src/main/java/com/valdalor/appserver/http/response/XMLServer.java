package com.valdalor.appserver.http.response;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.servlet.DefaultServletContextListener;
import com.valdalor.appserver.xml.AppServerKtDataCollection;
import com.valdalor.utility.TimeTrace;
import com.valdalor.xslt.StylesheetCache;
import com.valdalor.xslt.Transform;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.Templates;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.DocumentInfo;

/**
 * Provides the ability to serve an XML document, either as is or transformed
 * with an XSLT stylesheet.
 * 
 */

public class XMLServer
{
	private static StylesheetCache m_stylesheetCache = null;

	static
	{
		try
		{
			m_stylesheetCache = new StylesheetCache( "net.sf.saxon.TransformerFactoryImpl" );
		}
		catch( ClassNotFoundException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Serves the specified document as indented XML into the specified output
	 * stream.
	 * @param document The content of the XML response.
	 * @param os Output stream to be used to write the document.
	 */
	public static void serveXML( DocumentInfo document, OutputStream os ) throws ApplicationException
	{
		long timeStampStart = TimeTrace.getStartTime();

		try
		{
			Transform.transform( m_stylesheetCache.getNewIdentityTransfomer(), document, new StreamResult( os ), Transform.INDENT_OUTPUT, null );
		}
		catch( Exception e )
		{
			throw new ApplicationException( -1, e );
		}
		finally
		{
			// if instructed to, show debug information
			if( DefaultServletContextListener.shouldShowDebugInformation() )
			{
				TimeTrace.trace( timeStampStart, "Serve XML" );
			}
		}
	}

	/**
	 * Transforms the specified XML document using an XSLT stylesheet before
	 * streaming the result back into the specified output stream.
	 * @param traceName Name used in the debug timing trace.
	 * @param document The input XML document to transform.
	 * @param stylesheet The path of the stylesheet to transform the XML.
	 * @param staticStylesheet Indicates whether the stylesheet may be cached.
	 * @param outputStream The output stream to use to receive the transformed
	 *        result.
	 * @param indentOutput Indicates whether the output should be indented.
	 * @param data Data collection passed to the transformation.
	 */
	public static void serveTransformedXML( String traceName, DocumentInfo document, String stylesheet, boolean staticStylesheet, OutputStream outputStream, Boolean indentOutput, AppServerKtDataCollection data ) throws IOException, ApplicationException
	{
		long timeStampStart = TimeTrace.getStartTime();

		try
		{
			Templates trans = null;

			if( staticStylesheet )
			{
				trans = m_stylesheetCache.getStylesheet( new StreamSource( new File( stylesheet ).getCanonicalFile().toURI().toString() ) );
			}
			else
			{
				trans = m_stylesheetCache.getStylesheetUncached( new StreamSource( new File( stylesheet ).getCanonicalFile().toURI().toString() ) );
			}

			Transform.transform( trans, document, new StreamResult( outputStream ), indentOutput, data );
		}
		catch( Exception e )
		{
			throw new ApplicationException( -1, e );
		}
		finally
		{
			// if instructed to, show debug information
			if( DefaultServletContextListener.shouldShowDebugInformation() )
			{
				TimeTrace.trace( timeStampStart, "XSLT " + traceName );
			}
		}
	}
}
