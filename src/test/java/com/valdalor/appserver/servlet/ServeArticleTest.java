/*
 * Runs the serving steps on a test article. Localization picks the page and its language,
 * XMLDocumentLoader reads it, XMLAddData fills its kt:record through the generators registered in
 * serve, and XMLServer transforms the result with KtServeAsXml into XML that the tests query with
 * XPath. Every stubbed servlet object reads and writes the one m_attributes map. Values set on the
 * request, session or context during one serve call are therefore seen by the rest of that call
 * and by a later serve in the same test.
 */
package com.valdalor.appserver.servlet;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.appserver.http.response.XMLServer;
import com.valdalor.appserver.xml.AppServerKtDataCollection;
import com.valdalor.appserver.xml.XMLDocumentLoader;
import com.valdalor.appserver.xmlgen.Framework;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.appserver.xmlgen.XMLGeneratorRegistry;
import com.valdalor.xslt.Transform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.saxon.om.DocumentInfo;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * An article read by the DOM cache, its data items filled by XMLAddData and served as XML with
 * KtServeAsXml, as UnauthenticatedArticleServlet.serveArticle joins them.
 */
public class ServeArticleTest
{
    /**
     * String.format puts the record id into kt:record. The tests pass a generator's class name
     * there, and an unregistered name makes serving throw.
     */
    private static final String ARTICLE =
        "<dx:article xmlns:dx='http://www.valdalor.com/2000/Document' xmlns:kt='http://www.valdalor.com/2000/Ketura' dx:title='TestF'>"
        + "<kt:data><kt:record id='%s'/></kt:data><dx:body/></dx:article>";

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards. newFile fails on a
     * name that already exists, so article may run only once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, Object> m_attributes = new HashMap<String, Object>();
    private final ServletContext m_sc = stub( ServletContext.class );
    private final HttpServletRequest m_request = stub( HttpServletRequest.class );

    @Test
    public void servesArticleWithFrameworkItems() throws Exception
    {
        // The record id is Framework's class name, and the XPath below finds the record by that
        // same id.
        Document document = XPathUtilities.stringToDOM( serve( article( Framework.class.getName() ) ) );
        String sRecord = XPathUtilities.getRecordIdXPath( Framework.class.getName() );
        // "/Ketura" is the context path the stub returns, and EN matches the UK locale the stub
        // reports.
        XPathUtilities.assertXPathValueEquals( document, "ContextPath", "/Ketura", sRecord + XPathUtilities.getRecordItemXPath( "ContextPath" ) );
        XPathUtilities.assertXPathValueEquals( document, "PageLanguage", "EN", sRecord + XPathUtilities.getRecordItemXPath( "PageLanguage" ) );
    }

    @Test
    public void unknownGeneratorGivesTheErrorPage() throws Exception
    {
        try
        {
            // This class is not in the registry that serve builds, so serving must throw -107
            // instead of returning output.
            serve( article( "com.valdalor.NoSuchGenerator" ) );
            Assert.fail( "an unknown generator must be refused" );
        }
        catch( ApplicationException e )
        {
            Assert.assertEquals( -107, e.getErrorCode() );
            // The caught exception is put on the stub request so that the error page served next
            // can report its code.
            RequestUtilities.setCurrentException( m_request, e );
        }
        // The error page is read from the webapp sources by a path relative to the working
        // directory, so the test must run from the project root.
        Document document = XPathUtilities.stringToDOM( serve( "src/main/webapp/Error/ErrorF.xml" ) );
        XPathUtilities.assertXPathValueEquals( document, "error record", "-107",
            XPathUtilities.getRecordIdXPath( "Error-107" ) + XPathUtilities.getRecordItemXPath( "ErrorCode" ) );
    }

    private String article( String sRecordId ) throws Exception
    {
        File fileArticle = folder.newFile( "TestF.xml" );
        Files.write( fileArticle.toPath(), String.format( ARTICLE, sRecordId ).getBytes( "UTF-8" ) );
        // An English resource file is written into the same folder as the article, holding only an
        // empty root element.
        Files.write( folder.newFile( "Resource-EN.xml" ).toPath(), "<r/>".getBytes( "UTF-8" ) );
        return fileArticle.getPath();
    }

    private String serve( String sPath ) throws Exception
    {
        // The supported-language set goes into the shared attribute map before Localization runs.
        m_attributes.put( "SetOfLanguageCodesSupportedByWebApplication", new HashSet<String>( Collections.singleton( "en" ) ) );
        // Each call builds a new registry holding only Framework and Error, so any other record id
        // is unknown to it.
        XMLGeneratorRegistry registry = new XMLGeneratorRegistry();
        registry.register( new Class<?>[] { Framework.class, com.valdalor.appserver.xmlgen.Error.class } );

        Localization.LocalizedPage page = Localization.getLocalizedXmlPage( sPath, m_request.getLocales(), m_sc );
        Localization.setLanguageOfPageResourceBeingServed( m_request, page );
        AppServerKtDataCollection data = new AppServerKtDataCollection( m_sc, m_request, new HashSet<Integer>() );
        DocumentInfo document = XMLDocumentLoader.getDocument( page.getPageName(), true, data );
        XMLAddData.addData( registry, data, null, null, m_sc, m_request, stub( HttpServletResponse.class ), 15 );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The transformed output is written to a byte buffer, which is decoded as UTF-8 on return.
        XMLServer.serveTransformedXML( "test", document, "src/main/webapp/WEB-INF/Xslt/NonLocalized/KtServeAsXml.xslt",
                                       true, out, Transform.INDENT_OUTPUT, data );
        return out.toString( "UTF-8" );
    }

    /** A servlet object of the container: attributes in one map, "/Ketura" as context path, English as locale. */
    private <T> T stub( Class<T> type )
    {
        // Every call on the proxy lands in this switch by method name; methods not listed get the
        // default.
        return type.cast( Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { type }, ( proxy, method, args ) -> {
            switch( method.getName() )
            {
                case "getAttribute": return m_attributes.get( args[ 0 ] );
                case "setAttribute": m_attributes.put( ( String )args[ 0 ], args[ 1 ] ); return null;
                // Each call makes a new session or context proxy, but all of them share
                // m_attributes.
                case "getSession": return stub( HttpSession.class );
                case "getServletContext": return stub( ServletContext.class );
                case "getLocales": return Collections.enumeration( Collections.singleton( Locale.UK ) );
                case "getParameterMap": return Collections.emptyMap();
                case "getParameterNames": return Collections.emptyEnumeration();
                case "getContextPath": return "/Ketura";
                case "getServletPath": return "/Test/TestF.xml";
                case "getRequestURL": return new StringBuffer( "http://127.0.0.1/Ketura/Test/TestF.xml" );
                case "getId": return "1";
                case "encodeURL": return args[ 0 ];
                // A proxy returning null for a primitive boolean result would throw
                // NullPointerException, so boolean methods get FALSE.
                default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        } ) );
    }
}
