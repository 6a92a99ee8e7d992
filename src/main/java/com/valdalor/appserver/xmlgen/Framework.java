package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.Constants;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.SessionUtilities;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** A generator that specifies session, path, version and localization information to the client. */

public class Framework implements IXMLSAXRecordGenerator
{
    /** Get the required permissions to generate this XML document.  Returns no permission required */

    public PermissionBase[] getRequiredPermissions( ServletContext sc,
                                                    HttpServletRequest request,
                                                    KtDataItem node
                                                  )
    {
        return NO_PERMISSION_REQUIRED;
    }
    
    /**
     * Generate the framework data items.
     * @param db The db to use.  This will be ignored.
     * @param con The connection to use.  This will not be used.
     * @param node The dataItem element that triggered this document.
     * @param sc The servlet context.
     * @param request The request that causes this generator to be executed.
     */

    public void generateSAX( IDatabase db, Connection con, KtDataItem node, ContentHandler handler, ServletContext sc, 
                             HttpServletRequest request, HttpServletResponse response, boolean fJustFlushIfNeeded 
                           ) throws SAXException,
                                    ApplicationException
    {
        // In flush-only mode no data items are emitted.
        if( fJustFlushIfNeeded )
        {
            return;
        }    // end if
        // request.getSession() creates a session if none exists, so this generator always leaves
        // the request with a session.
        XMLSAXAddData.addDataItem( handler, "SessionId", request.getSession().getId() );
        XMLSAXAddData.addDataItem(
            handler, "SessionURLRewriting",
            String.valueOf( SessionUtilities.isSessionURLRewritingActive( request, response )
                          )
            );
        // The init parameter is appended as is. If it is missing, string concatenation appends the
        // text "null", e.g. "/app" + null gives "/appnull".
        XMLSAXAddData.addDataItem(
            handler, "StylePath", request.getContextPath() + sc.getInitParameter( "StylePath" ) );
        XMLSAXAddData.addDataItem( handler, "ContextPath", request.getContextPath() );
        XMLSAXAddData.addDataItem(
            handler, "LocalPagePath", RequestUtilities.getLocalPagePath( request ) );
        // Missing init parameters are passed through as null values.
        XMLSAXAddData.addDataItem( handler, "LocalHosts", sc.getInitParameter( "LocalHosts" ) );
        XMLSAXAddData.addDataItem( handler, "QueryString", request.getQueryString() );
        XMLSAXAddData.addDataItem(
            handler, "QueryStringKtSortFiltered",
            RequestUtilities.getQueryStringFiltered( request ) );
        XMLSAXAddData.addDataItem( handler, "Version", sc.getInitParameter( "ProductVersion" ) );
        XMLSAXAddData.addDataItem( handler, "Build", sc.getInitParameter( "BuildNumber" ) );
        XMLSAXAddData.addDataItem( handler, "BuildTimestamp", sc.getInitParameter( "BuildTimestamp" ) );
        XMLSAXAddData.addDataItem( handler, "ContextDisplayName", sc.getServletContextName() );
        // The show-all limit is fixed at 1500 rows and is not configurable here.
        XMLSAXAddData.addDataItem(
            handler, "MaxTableRowsForShowAllAction", String.valueOf( Constants.MAX_RESULTSET_ROWS ) );
        // The result is emitted as "yes" or "no", not "true" or "false".
        XMLSAXAddData.addDataItem( handler, "SupportsNetscapeNavigator4", 
                                   UnauthenticatedArticleServlet.permitLegacyUserAgents( request.getSession().getServletContext() ) 
                                   ? "yes"
                                   : "no"
                                 );
        // Language in which the page being served is written.
        XMLSAXAddData.addDataItem( handler, "PageLanguage", Localization.getLanguageOfPageResourceBeingServed(
             request ).toUpperCase( java.util.Locale.UK ) );
        // Language we are using to localize dynamically-generated text (e.g. strings, error messages).
        assert( Localization.DEFAULT_PREFERRED_LOCALE.getLanguage().length() != 0 );
        // This may be null. The fallback to the default locale is handled below.
        java.util.Locale preferredLocale= Localization.getPreferredSupportedLocaleFromRequest(
            sc, request );
        // The default language is used when there is no preferred locale or its language is empty.
        // Locale.UK keeps uppercasing independent of the server's default locale, e.g. "en" always
        // becomes "EN".
        XMLSAXAddData.addDataItem(
            handler, "LocalizationLanguage",
            ( preferredLocale != null ) &&
            ( preferredLocale.getLanguage().length() != 0 )
            ?    // end ?
            preferredLocale.getLanguage().toUpperCase( java.util.Locale.UK )    // end ?
            :    // end :
            Localization.DEFAULT_PREFERRED_LOCALE.getLanguage().toUpperCase( java.util.Locale.UK ) );    // end :
    }
}
