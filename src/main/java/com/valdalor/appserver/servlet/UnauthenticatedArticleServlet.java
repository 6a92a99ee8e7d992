package com.valdalor.appserver.servlet;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DatabaseFactory;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.Constants;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.RecordsetPager;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.SessionUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.http.response.ErrorServer;
import com.valdalor.appserver.http.response.XMLServer;
import com.valdalor.appserver.session.UserProperties;
import com.valdalor.appserver.xml.AppServerKtDataCollection;
import com.valdalor.appserver.xml.XMLDocumentLoader;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.appserver.xmlgen.XMLGeneratorRegistry;
import com.valdalor.utility.TimeTrace;
import com.valdalor.xslt.Transform;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.DocumentInfo;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Servlet which serves
 * XML articles transformed with XSLT stylesheets.
 * 
 */
public class UnauthenticatedArticleServlet extends HttpServlet {

    /** The Referer request parameter does not exist. */
    public static final String [] REFERER_INFO_DOES_NOT_EXIST = {};
    /** The index in the <code>String[]</code> for the Referer value. */  
    public static final int REFERER_INFO_ARRAY_INDEX_FOR_REFERER = 0;
    /** The index in the <code>String[]</code> for the Referer tab value. */
    public static final int REFERER_INFO_ARRAY_INDEX_FOR_TAB_NAME = 1;
    /** The request parameter name for the Referer. */
    public static final String PARAMETER_NAME_FOR_REFERRER = "Referer";
    /** The request parameter name for the Referer tab. */
    public static final String PARAMETER_NAME_FOR_REFERRER_TAB_NAME = "RefererTab";
    /** The request parameter name for the Referer object name. */
    public static final String PARAMETER_NAME_FOR_REFERRER_OBJECT_NAME = "RefererObjectName";
    /** The request parameter name for the Referer object value. */
    public static final String PARAMETER_NAME_FOR_REFERRER_OBJECT_VALUE = "RefererObjectValue";    
    /** The maximum length of the Referer request parameter. */
    private static final int MAX_REFERRER_URI_LENGTH = 1024;
    /** The maximum length of the Referer tab name request parameter. */
    private static final int MAX_REFERRER_TAB_NAME_LENGTH = 64;
    /** The maximum length of the Referer object name request parameter. */
    private static final int MAX_REFERRER_OBJECT_NAME_LENGTH = 32;
    /** The maximum length of the Referer object value request parameter. */
    private static final int MAX_REFERRER_OBJECT_VALUE_LENGTH = 32;
    
    /** Name of the attribute in the {@link ServletContext} for the service suspended flag. */
    private static final String SERVICE_SUSPENDED_FLAG = UnauthenticatedArticleServlet.class.getName() + "#ServiceSuspended";

    /** Name of the attribute in the {@link ServletContext} for the service terminating flag. */
    private static final String SERVICE_TERMINATING_FLAG = UnauthenticatedArticleServlet.class.getName() + "#ServiceTerminating";

    /** The reponse content type header for an Valdalor Ketura comparison. */
    public static final String RESPONSE_CONTENT_TYPE_HEADER_VALDALOR_KETURA_COMPARISON = "application/x-valdalor-ketura-comparison; charset=UTF-8";
    /** The reponse content type header for Atom feed data. */
    public static final String RESPONSE_CONTENT_TYPE_HEADER_ATOM = "application/atom+xml";
    /** The reponse content type header for XML. */
    public static final String RESPONSE_CONTENT_TYPE_HEADER_XML = "text/xml; charset=UTF-8";
    /** The reponse content type header for CSV. */
    public static final String RESPONSE_CONTENT_TYPE_HEADER_CSV = "text/plain; charset=UTF-8";
    /** The reponse content type header for forcing downloads to disk rather than be opened in an application. */
    public static final String RESPONSE_CONTENT_TYPE_HEADER_FORCE_DOWNLOAD = "application/force-download";
    /** The reponse content type header for SVG. */
    public static final String RESPONSE_CONTENT_TYPE_HEADER_SVG = "image/svg+xml; charset=UTF-8";
    /** The reponse content type header for PNG. */
    public static final String RESPONSE_CONTENT_TYPE_HEADER_PNG = "image/png";
    /** The reponse content type header for PDF. */
    public static final String RESPONSE_CONTENT_TYPE_HEADER_PDF = "application/pdf";
    /** The reponse content type header for HTML. */
    public static final String RESPONSE_CONTENT_TYPE_HEADER_HTML = "text/html; charset=UTF-8";
    
    /** The name of the reponse header for the content disposition. */
    public static final String RESPONSE_HEADER_CONTENT_DISPOSITION_NAME = "Content-Disposition";
    /** The expiry time to send when the page expires immediately. */
    public static final int EXPIRES_IMMEDIATELY = -1;
    /** The character encoding used to parse all request parameters. */
    public static final String REQUEST_CHARACTER_ENCODING = "UTF-8";
    /** The user person ID value when the user is unauthenticated. */
    public static final Integer UNAUTHENTICATED_USER = -1;
    /** <p>The request processing result which is used to cause
     *      Servlet request processing to cease.</p>
     *  <p>If a response has been sent to the client then the response
     *      must not be modified by Servlet request processing.
     *  </p>
     *  <p>Any database transaction will be rolled back by Servlet request
     *      processing.
     *  </p>
     */
    public static final int CEASE_REQUEST_PROCESSING = 0;
    /** The permissions set to return when the user is not logged on. */
    public static final HashSet<Integer> NO_PERMISSIONS = new HashSet<Integer>(1);
    /** <p>The request processing result which is used to cause
     *      Servlet request processing to continue when
     *      the recordset for the request will not be paged.
     *  </p>
     */
    public static final int CONTINUE_REQUEST_PROCESSING = 1;
    /** <p>The request processing result which is used to cause
     *      Servlet request processing to continue when
     *      the recordset for the request will be paged.
     *  </p>
     */
    public static final int CONTINUE_REQUEST_PROCESSING_RECORDSET_PAGED = 2;
    /**
     * Name of the user global property read as the result set size passed to addData.
     */
    private static final String RESULT_SET_SIZE = "ResultSetSize";
    /** The pathname of the XSLT stylesheet used when serving XML to the client. */
    private static final String SERVE_AS_XML_XSLT_FILE =
        "/WEB-INF/Xslt/NonLocalized/KtServeAsXml.xslt";
    /** <p>Count of HTTP requests which are being processed.</p>
     */
	private static int m_iCountRequestsBeingProcessed = 0;
    /** <p>Request parameter for changes-applied notice.</p>
     *  <p>Its value is the name of the tab selected in the redirect.
     *  </p>
     */
    public static final String REQUEST_PARAMETER_NAME_CHANGES_APPLIED = "npChangesApplied";
    /** Name of the dummy request parameter which carries the anchor
     *  appended to redirect URLs.
     */
    private static final String REQUEST_PARAMETER_NAME_DUMMY = "npDummy";
	
	/**
	 * 
     * <p>Initialize this Servlet.</p>
     * 
	 */
	@Override
	public void init() throws ServletException {
		super.init();
	}
	
	/**
	 *  
	 * <p>A template method for the processing of POST or
     *      GET HTTP requests from a client.
     * </p>
     * 
	 */
	protected void doRequest(IDatabase idatabase,
			Connection connection,
			HttpServletRequest request,
			HttpServletResponse response) 
	throws ApplicationException, IOException, SQLException, ServletException {
		
        legacyUserAgentCheck(request);

        // The servlet path is mapped to a file under the web application's real path; serveArticle
        // then localizes it.
        String sRealPath = getRealPathForRequestURI(request);
        serveArticle(idatabase, connection, request, response, sRealPath);
	}

    private void javascriptEnabledCheck(HttpServletRequest request) throws ApplicationException {

        // Only POST requests are checked, and only when the context init parameter
        // "JavascriptRequired" is exactly "true".
        if(!request.getMethod().equals("POST")) {
            return;
        }
        
        if(!applicationRequiresJavascriptToBeEnabled(request.getSession().getServletContext())) {
            return;
        }
        
        // A missing parameter is tolerated; only a value other than "true" fails.
        String jsEnabled = RequestUtilities.getUnsafeRequestParameter(request, "ktJavaScriptEnabled");
        if(jsEnabled != null && !jsEnabled.equals("true")) {
            throw new ApplicationException(-109);
        }
    }

    private final static boolean applicationRequiresJavascriptToBeEnabled(ServletContext sc) {
        
        String fRequired = sc.getInitParameter("JavascriptRequired");
        return (fRequired != null && fRequired.equals("true"));
    }
    
	/**
	 *  
	 * <p>A template method for the processing of POST or
     *      GET HTTP requests from a client.
     * </p>
     * 
	 */
	protected void doRequest(IDatabase idatabase,
			Connection connection,
			HttpServletRequest request,
			HttpServletResponse response,
			boolean useTablePaging
			) 
	throws ApplicationException, IOException, SQLException, ServletException {

        if (DefaultServletContextListener.shouldShowDebugInformation()) {
            System.out.println("DEBUG: " + getClass().getName() + ".doRequest() started at " + DateUtils.getCurrentDateTimeAsTimestamp());
        }
        
        doRequest(idatabase, connection, request, response);
		
        if (DefaultServletContextListener.shouldShowDebugInformation()) {
            System.out.println("DEBUG: " + getClass().getName() + ".doRequest() ended at " + DateUtils.getCurrentDateTimeAsTimestamp());
        }
	}

    /**
     *  
     * Bars browsers that do not work anymore unless legacy
     * user agents are permitted.
     */
    private void legacyUserAgentCheck(HttpServletRequest request) throws ApplicationException {
        
        // Navigator 4 clients are refused unless "PermitLegacyUserAgents" is exactly "true",
        // matched with case, unlike "AlwaysServeXML".
        if (!permitLegacyUserAgents(request.getSession().getServletContext())) {
            if (RequestUtilities.isNetscapeNavigator4(request)) {
                throw new ApplicationException(-103);
            }
        }
    }
    
	/**
	 *  
     * <p>Serve an article as a response to the request.</p>
     * 
     */
    protected final void serveArticle(IDatabase idatabase, Connection connection, HttpServletRequest request, HttpServletResponse response, String sRealPath)
        throws ApplicationException, IOException, SQLException {
        
        // The page file is chosen by the request's preferred locales, and the chosen language is
        // recorded on the request.
        Localization.LocalizedPage localizedPage = Localization.getLocalizedXmlPage(sRealPath, request.getLocales(), getServletContext());
        Localization.setLanguageOfPageResourceBeingServed(request, localizedPage);
        
        AppServerKtDataCollection ktDocuments =
        	new AppServerKtDataCollection(getServletContext(), request, getPermissionsForUser(idatabase, connection, request, response));

        // The page document is loaded before addData fills the data collection; both are handed to
        // the transform below.
        DocumentInfo documentInfo = XMLDocumentLoader.getDocument(localizedPage.getPageName(), shouldCacheXML(), ktDocuments);

        final String SYSTEM_PROPERTY_NAME_FOR_RESULT_SET_SIZE = RESULT_SET_SIZE;
        final String RESULT_SET_SIZE_DEFAULT = String.valueOf(Constants.DEFAULT_RESULTSET_ROWS);

        // The result set size comes from the user's global "ResultSetSize" property and defaults
        // to "15". This needs the session's user properties, which initializeSession sets. A
        // non-numeric stored value makes Integer.parseInt throw NumberFormatException, which is
        // reported as an error.
        String resultSetSize = SessionUtilities.getUserProperties(request.getSession()).getGlobalProperty(SYSTEM_PROPERTY_NAME_FOR_RESULT_SET_SIZE, RESULT_SET_SIZE_DEFAULT);
        
        addData(idatabase, connection, localizedPage.getPageName(), ktDocuments, request, response, Integer.parseInt(resultSetSize));
        
        // The XML branch uses the fixed stylesheet with indented output. The HTML branch picks a
        // stylesheet by page language and does not indent.
        if (shouldServeAsXML(request)) {
        	response.setContentType(RESPONSE_CONTENT_TYPE_HEADER_XML);
			XMLServer.serveTransformedXML(localizedPage.getPageName(), documentInfo, getServletContext().getRealPath(SERVE_AS_XML_XSLT_FILE), shouldCacheXSLT(), response.getOutputStream(), Transform.INDENT_OUTPUT, ktDocuments);
        }
        else {
            response.setContentType(RESPONSE_CONTENT_TYPE_HEADER_HTML);

        	ServletOutputStream responseOutputStream = response.getOutputStream();
            XMLServer.serveTransformedXML(localizedPage.getPageName(), documentInfo, getDefaultXSLTStylesheetFilename(localizedPage.getISO639Language()), shouldCacheXSLT(), response.getOutputStream(), Transform.DO_NOT_INDENT_OUTPUT, ktDocuments);
            response.flushBuffer();
        	responseOutputStream.flush();
            responseOutputStream.close();
        }
        
        
        ktDocuments.dumpUnaccessedItems();
    }

	/**
	 *  
     * Generates a redirection response with a tab selected in the redirect URL.
     * 
     */
    protected final void sendRedirectResponseWithSelectedTab(
        HttpServletRequest request, HttpServletResponse response, String sPathToResource, String tabName, Map requestParameterNamesAndValues) throws IOException {

        // npChangesApplied is reserved for the changes-applied variants, so callers must not
        // supply it.
        assert requestParameterNamesAndValues == null || !requestParameterNamesAndValues.containsKey(REQUEST_PARAMETER_NAME_CHANGES_APPLIED);

        sendRedirectResponseHelper(request, response, sPathToResource, tabName, requestParameterNamesAndValues);
    }

    protected final void sendRedirectResponseWithChangesAppliedNotice(
            HttpServletRequest request, HttpServletResponse response, String sPathToResource, String tabName, Map requestParameterNamesAndValues) throws IOException {


        assert requestParameterNamesAndValues == null || !requestParameterNamesAndValues.containsKey(REQUEST_PARAMETER_NAME_CHANGES_APPLIED);

        if(requestParameterNamesAndValues == null) {
            requestParameterNamesAndValues = new HashMap<String, Object>(1);
        }
        // The caller's map, when given, is changed in place. The tab name is sent both as the
        // npChangesApplied value and as the anchor.
        requestParameterNamesAndValues.put(REQUEST_PARAMETER_NAME_CHANGES_APPLIED, tabName);
        
        sendRedirectResponseHelper(request, response, sPathToResource, tabName, requestParameterNamesAndValues);
    }
    
    /**
     * Sends immediate client-side redirect to supplied URI.
     */
    public static final void sendImmediateRedirectResponse(
        HttpServletRequest request, HttpServletResponse response, String sFullPathStartingWithSlash) throws IOException {

        // The path is appended straight after the port, so it must begin with '/'. The port is
        // always written, even when it is the scheme's default.
        if(!sFullPathStartingWithSlash.startsWith("/")) {
            throw new IllegalArgumentException("sFullPathStartingWithSlash must start with a / character.");
        }
        // Full compatibility with HTTP 1.1 requires the redirect URL
        // to be absolute.
        String sRedirectURL =
            request.getScheme() + "://" +
            request.getServerName() + ":" +
            request.getServerPort() + sFullPathStartingWithSlash;
        
        // reset() discards any buffered body and headers, including the Expires and Cache-Control
        // headers set in initialize. The servlet API makes it throw IllegalStateException if the
        // response is already committed.
        response.reset();
        response.setHeader("Connection", "close");
        response.setContentLength(0);
        response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
        response.setHeader("Location", sRedirectURL);
        // flushBuffer commits the status and headers, so later writes cannot change this redirect.
        response.flushBuffer();
    }

    public static final void sendImmediateRedirectResponseWithChangesAppliedNotice(
            HttpServletRequest request, HttpServletResponse response, String sPathToResource, String tabName) throws IOException {
        
        HashMap<String, Object> requestParameterNamesAndValues = new HashMap<String, Object>(1);
        requestParameterNamesAndValues.put(REQUEST_PARAMETER_NAME_CHANGES_APPLIED, tabName);
        sendImmediateRedirectResponse(
                request, response, addParametersToReponseQuerystring(request, sPathToResource, tabName, requestParameterNamesAndValues));
    }

    /**
     *  
     * Generates a redirection response with request parameter values to be set
     * by redirection.
     * 
     */
    protected final void sendRedirectResponse(
            HttpServletRequest request, HttpServletResponse response, String sPathToResource, Map requestParameterNamesAndValues) throws IOException {
        
        assert requestParameterNamesAndValues == null || !requestParameterNamesAndValues.containsKey(REQUEST_PARAMETER_NAME_CHANGES_APPLIED);
        sendRedirectResponseHelper(request, response, sPathToResource, null, requestParameterNamesAndValues);
    }

    /**
     * Handles details of this special case of a replacement for redirect function of Servlet API.
     * @param requestParameterNamesAndValues If a value is a String then is handled by generic mechanism
     *  but if value is String[] then is assumed to only be applicable to ktSel parameters
     *  and is converted to a String by separating String array elements with a comma character.
     */
    private final void
    sendRedirectResponseHelper(
            HttpServletRequest request, HttpServletResponse response,
            String sPathToResource, String sAnchor, Map<String, Object> requestParameterNamesAndValues)
    throws IOException {

        String sRedirectURIAndParameters =
            addParametersToReponseQuerystring(request, sPathToResource, sAnchor, requestParameterNamesAndValues);
        
        // encodeRedirectURL may add the session ID to the URL when the session needs it.
        response.sendRedirect(response.encodeRedirectURL(sRedirectURIAndParameters));
    }

    /**
     * Appends the URL encoded request parameters and the anchor to the redirect URI.
     */
    private static String
    addParametersToReponseQuerystring(
        HttpServletRequest request,
        String sRedirectURI,
        String sAnchor,
        Map<String, Object> requestParameterNamesAndValues)
    throws UnsupportedEncodingException {

        // "ktTab" must not be passed as a parameter; callers pass the tab as the anchor instead.
        assert requestParameterNamesAndValues == null || !requestParameterNamesAndValues.containsKey("ktTab");

        StringBuffer stringBuffer = new StringBuffer(sRedirectURI);
        
        // In debug mode "debug=true" is put into the caller's map itself when one is passed.
        if (RequestUtilities.isDebugMode(request)) {
            if (requestParameterNamesAndValues == null) {
                requestParameterNamesAndValues = new HashMap<String, Object>(1);
            }
            requestParameterNamesAndValues.put("debug", "true");
        }

        boolean requestParametersHaveBeenAdded = false;
        // A URI that already carries a query string continues with '&' instead of starting a
        // second '?'.
        if (sRedirectURI.contains("?")) {
            requestParametersHaveBeenAdded = true;
        }

        if(requestParameterNamesAndValues != null && requestParameterNamesAndValues.size() != 0) {

            // Runs before anything is appended, so a bad name or value type fails before the URL
            // is built.
            validateRedirectRequestParameters(requestParameterNamesAndValues);

        	try {				
                // HashMap iteration order is unspecified, so the order of parameters in the
                // redirect URL is not fixed.
                Iterator<Map.Entry<String, Object>> it = requestParameterNamesAndValues.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> me = it.next();
        		
                    stringBuffer.append(requestParametersHaveBeenAdded ? '&' : '?');
        			requestParametersHaveBeenAdded = true;
        			stringBuffer.append(URLEncoder.encode(me.getKey(), "UTF-8"));
        			stringBuffer.append("=");
        	    	
                    if(me.getValue() instanceof String) {
            			stringBuffer.append(URLEncoder.encode((String)me.getValue(), "UTF-8"));
                        continue;
                    }
                    
                    // Array values are accepted only for names starting with "ktSel". The elements
                    // are joined with commas and then encoded, so {"3", "7"} becomes "3%2C7".
                    if(me.getKey().startsWith("ktSel")) {
                        // The comma character must not be used inside the strings...
         	            stringBuffer.append(URLEncoder.encode(StringUtils.join((String [])me.getValue(), ','), "UTF-8"));
                        continue;
                    }
                    
                    // validateRedirectRequestParameters accepts String[] under any name. An array
                    // under a name without the "ktSel" prefix is rejected only here.
                    throw new IllegalArgumentException("Multiple value request parameters are not supported by AppServer.");
                }
                
                assert !stringBuffer.toString().endsWith("&");
        	}
        	
        	// UTF-8 is always supported.
        	catch (final java.io.UnsupportedEncodingException e) {
        		assert false;
        	}
        }

        // The anchor is written as the dummy parameter name, then '#', then the encoded anchor.
        // Outside debug mode, "/p" with {a=1} and anchor "Tab 1" becomes "/p?a=1&npDummy#Tab+1".
        if (sAnchor != null) {
        	stringBuffer.append(requestParametersHaveBeenAdded ? '&' : '?');

            // The anchor follows the dummy request parameter name.
            stringBuffer.append(REQUEST_PARAMETER_NAME_DUMMY + "#" + URLEncoder.encode(sAnchor, "UTF-8"));
        }
        
        return stringBuffer.toString();
    }
    
    /**
     * Gives an error if bad request parameters would be added because of a
     * possible programming error.
     */
    private static void validateRedirectRequestParameters(Map<String, Object> requestParameterNamesAndValues) {

        Iterator<Map.Entry<String, Object>> it = requestParameterNamesAndValues.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, Object> me = it.next();
        
            if(!(me.getKey() instanceof String)) {
                throw new IllegalArgumentException("A non String request parameter name is not supported by AppServer.");
            }
            
            if(me.getKey().length() == 0) {
                throw new IllegalArgumentException("A parameter name cannot be an empty string.");
            }

            if((!(me.getValue() instanceof String)) && (!(me.getValue() instanceof String[]))) {
                throw new IllegalArgumentException("A non String or String[] request parameter value is not supported by AppServer.");
            }
        }
    }


    /**
	 * 
     * <p>Returns the full path of the file named by the servlet path of the request.
     *  </p>
     * 
	 */
	protected final String getRealPathForRequestURI(HttpServletRequest request) {
		return getServletContext().getRealPath(request.getServletPath());
	}
	
	/**
	 *  
     * <p>Handle an HTTP POST request from a client
     *      by transforming Ketura data with an XSLT stylesheet.
     * </P>
     * 
     */
    protected final void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        long m_startTime2 = TimeTrace.getStartTime();
        dispatchRequest(request, response);

        // Debug code for tracing
        if (DefaultServletContextListener.shouldShowDebugInformation()) {
            // dispatchRequest reports its own errors, so this trace also covers requests that
            // failed.
            TimeTrace.trace(m_startTime2, "Serve " + request.getRequestURI());
        }
    }

	/**
	 *  
     * <p>Handle an HTTP GET request from a client
     *      by transforming Ketura data with an XSLT stylesheet.
     * </P>
     * 
     */
    protected final void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        long m_startTime2 = TimeTrace.getStartTime();
        dispatchRequest(request, response);

        // Debug code for tracing
        if (DefaultServletContextListener.shouldShowDebugInformation()) {
            TimeTrace.trace(m_startTime2, "Serve " + request.getRequestURI());
        }
    }
    
	/**
	 *  
     * <p>Returns the full path of the file named for the default
     *      XSLT stylesheet.
     *  </p>
     *  <p>The filename is read from the deployment descriptor.
     *      The parameter name in the deployment descriptor is modified
     *      according to the document locale (specified by the
     *      computed ISO 639 language specification).
     *  </p>
     * 
     */
	private final String getDefaultXSLTStylesheetFilename(String sComputedISO639)
		throws UnsupportedEncodingException {

		assert sComputedISO639 != null;
		
		// The servlet init parameter overrides the context init parameter.
		String sParameterNamePrefix = "KtDefaultXsltFile-";
		// Upper-cased with Locale.UK so the name does not depend on the server's default locale;
		// "en" gives "KtDefaultXsltFile-EN".
		String sParameterName = sParameterNamePrefix + sComputedISO639.toUpperCase(Locale.UK);

		String sXSLTFilename = getServletConfig().getInitParameter(sParameterName);
		if (sXSLTFilename != null) {
			  return getServletContext().getRealPath(sXSLTFilename);
		}
		else {
			  String sDefaultXSLTFilename = getServletContext().getInitParameter(sParameterName);
			  return getServletContext().getRealPath(sDefaultXSLTFilename);
		}
	}
	
	/**
	 *  
     * <p>Returns the full path of the file named for the error XML page.
     *  </p>
     *  <p>The filename is read from the deployment descriptor.
     *  </p>
     * 
     */
	private final String getErrorPageFilename() {
		
		String sXMLFilename = getServletConfig().getInitParameter("KtErrorPageFile");
		if (sXMLFilename != null) {
			  return getServletContext().getRealPath(sXMLFilename);
		}
		else {
			  String sDefaultXMLFilename = getServletContext().getInitParameter("KtErrorPageFile");
			  return getServletContext().getRealPath(sDefaultXMLFilename);
		}
	}

	/**
     * 
     * <p>Returns the {@link XMLGeneratorRegistry} associated
     *      with the web application.
     *  </p>
     * 
     */
	protected final XMLGeneratorRegistry getXMLGeneratorRegistry() {
		
		return (XMLGeneratorRegistry) getServletContext().getAttribute(XMLGeneratorRegistry.SERVLET_CONTEXT_XML_GENERATOR_REGISTRY_ATTRIBUTE_NAME);
	}
	
	/**
	 *  
     * <p>Returns <code>true</code> when XML rather than HTML should
     *      be served to the client.
     *  </p>
     * 
     */
	private final boolean shouldServeAsXML(HttpServletRequest request) {
		
        // A servlet or context init parameter equal to "true", in any letter case, forces XML;
        // otherwise only debug mode does.
        String alwaysServeXML = getServletConfig().getInitParameter("AlwaysServeXML");
        
        if (alwaysServeXML != null
            && alwaysServeXML.equalsIgnoreCase("true")
        ) {
        	return true;
        }
        else {  
	        alwaysServeXML =
                getServletContext().getInitParameter("AlwaysServeXML");
	        
	        if (alwaysServeXML != null
	            && alwaysServeXML.equalsIgnoreCase("true")
	        ) {
	        	return true;
	        }
        }

        if (RequestUtilities.isDebugMode(request)) {
        	return true;
        }

        return false;
	}

		
	/**
	 * 
	 * <p>Returns <code>true</code> when XSLTs should be cached.</p>
	 * 
	 */
	protected final boolean shouldCacheXSLT() {
		
        // "CacheXSLT" must be set as a context init parameter; it is compared without regard to
        // letter case.
        return getServletContext().getInitParameter("CacheXSLT").equalsIgnoreCase("true");
	}

	/**
	 *  
     * <p>Returns <code>true</code> when XMLs should be cached.</p>
     * 
     */
	private final boolean shouldCacheXML() {
		
        // "CacheXML" must be set as a context init parameter; it is compared without regard to
        // letter case.
        return getServletContext().getInitParameter("CacheXML").equalsIgnoreCase("true");
	}

	/**
	 * 
     * <p>Populate the <code>doc()</code> document collection with the
     *     data required to serve the current page.</p>
     * 
	 */
	private final void addData(
			IDatabase idatabase,
			Connection connection,
			String sPageName,
			AppServerKtDataCollection ktDocuments,
			HttpServletRequest request,
			HttpServletResponse response,
            int resultSetSize) throws ApplicationException, SQLException {
 
        long m_startTime = TimeTrace.getStartTime();
        try {
			// Data generators run at serializable isolation, and setReadOnly tells the driver that
			// no writes are expected.
			connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			connection.setReadOnly(true);

            XMLAddData.addData(
            		getXMLGeneratorRegistry(),
            		ktDocuments,
                    idatabase,
                    connection,
                    getServletContext(),
                    request,
                    response,
                    resultSetSize);

    		// Reached only when XMLAddData.addData returns normally.
    		connection.setReadOnly(false);
		}
        // Debug code for tracing
        finally {
            if (DefaultServletContextListener.shouldShowDebugInformation()) {
                TimeTrace.trace(m_startTime, "AddData for " + sPageName);
            }
        }
	}
	
	/**
	 *  
	 * <p>Override this method to implement any verification for authentication needed for this kind of request.</p>
     * <p>Returning <code>null</code> causes request processing to cease.
     *  </p>
     * 
	 */
	protected Object authenticateUser(
			IDatabase idatabase,
			Connection connection,
			HttpServletRequest request,
			HttpServletResponse response) throws ApplicationException, IOException, ServletException
	{
        return UNAUTHENTICATED_USER;
	}

	/**
	 *  
     * <p>Returns the set of permissions which the specified
     *      user is granted.
     *      This method must be overridden to implement dynamic
     *      permission lookup.
     *  </p>
     * 
	 */
	protected Set<Integer> getPermissionsForUser(
	    IDatabase idatabase,
	    Connection connection,
	    HttpServletRequest request,
	    HttpServletResponse response) throws SQLException, ApplicationException {

	    return NO_PERMISSIONS;
	}

	/**
	 *  
	 * <p>Checks the authentication of the user and sets up the
     *      user properties of the session.
     * </p>
     * 
	 */
	private final int initializeSession(
		IDatabase idatabase,
		Connection connection,
		HttpServletRequest request,
		HttpServletResponse response)
	    throws ApplicationException, IOException, ServletException {

		Object personID = authenticateUser(
			idatabase,
			connection,
			request,
			response);
		// null means authenticateUser has already produced its own response, so nothing more may
		// be written.
		if (personID == null) {

			// Already dealt with
			return CEASE_REQUEST_PROCESSING;
		}

		// User properties are built only for the first request of a session; later requests reuse
		// them whatever personID is returned.
		if (!SessionUtilities.isUserPropertiesAttributeSet(request.getSession())) {
			initializeLoggedOnUserProperties(
                idatabase,
				connection,
				request,
				personID);
		}

		assert (SessionUtilities.getUserProperties(request.getSession()) != null);

		return CONTINUE_REQUEST_PROCESSING;
    }

	/**
	 *  
	 * <p>Set the {@link UserProperties} for the session.</p>
     * 
     */
	public static final void initializeLoggedOnUserProperties(
        IDatabase idatabase,
		Connection connection,
		HttpServletRequest request, Object idPersonId
        ) {

		SessionUtilities.setUserProperties(
			request.getSession(),
			new UserProperties(idatabase, connection, request.getSession(), idPersonId));
	}

	/**
	 *  
     * <p>Perform any processing required to handle the received HTTP request.</p>
     */
	private final void dispatchRequest(HttpServletRequest request, HttpServletResponse response)
		throws IOException {
		
        // The servlet API ignores the character encoding once parameters have been read, so this
        // is done first. The servlet init parameter "RequestCharacterEncoding" overrides UTF-8.
        if (getInitParameter("RequestCharacterEncoding") == null) {
            request.setCharacterEncoding(REQUEST_CHARACTER_ENCODING);
        }
        else {
            request.setCharacterEncoding(getInitParameter("RequestCharacterEncoding"));
        }
		
		IDatabase idatabase = null;
		Connection connection = null;
		boolean err = false;
		
		// Constraint: finally block must decrement count of requests being processed.
		synchronized (UnauthenticatedArticleServlet.class) {
			
			// The suspended check and the increment share the class lock with the suspend methods.
			// A suspending thread therefore either counts this request, or this request sees the
			// flag and is refused. The refusal returns before the try block, so no decrement is
			// owed for it.
			if (isServiceSuspended(getServletContext())) {
				
				reportServiceSuspendedError(request, response);
				return;
			}
			
	        incrementRequestsBeingProcessedCount();
		}

	    try {
	    	
	        // Uses the database instance named "Default" from the factory stored as a context
	        // attribute.
	        idatabase = getDatabase(getServletContext());
	        assert idatabase != null;
	    	connection = idatabase.getConnection(this);
	
	    	if(connection == null) {
	    		// Thrown inside the try, so it is reported through reportError. uninitialize then
	    		// returns at once because the connection is null.
	    		throw new ApplicationException(-204);
	    	}
	    	setTransactionIsolationLevel(idatabase, connection, Connection.TRANSACTION_SERIALIZABLE);
	
	    	int iResult =
		        initialize(idatabase, connection, request, response);
	        assert
	        	iResult == CONTINUE_REQUEST_PROCESSING
			    || iResult == CONTINUE_REQUEST_PROCESSING_RECORDSET_PAGED
	    		|| iResult == CEASE_REQUEST_PROCESSING;
	        
	        if (iResult != CEASE_REQUEST_PROCESSING) {

	        	javascriptEnabledCheck(request);
	            doRequest(idatabase, connection, request, response, iResult == CONTINUE_REQUEST_PROCESSING_RECORDSET_PAGED);
	        }
	        
	    } catch (Exception e) {
	    	
	    	// With err set, uninitialize skips the outstanding-invalidations check. The finally
	    	// block below still runs after this return.
	    	err = true;
	    	reportError(request, response, idatabase, connection, e);
	    	return;
	    } finally {
	    	
	        try {
	        	// With the nested finally, the decrement runs even if uninitialize throws. Without
	        	// it, a suspend call would wait forever for this request.
	        	uninitialize(request, response, idatabase, connection, err);
	        } finally {
	        	
	            decrementRequestsBeingProcessedCount();
	        }
	    }
	}
	
	/**
	 * <p>Set the transaction isolation level and close the connection on error.</p>
	 */
	public static final void setTransactionIsolationLevel(IDatabase idatabase, Connection connection, int desiredIsolationLevel)
		throws SQLException {
        
		try {
			connection.setTransactionIsolation(desiredIsolationLevel);
		}
		catch (SQLException e) {
			// On failure the connection is closed with reallyCloseConnection rather than
			// idatabase.close, and the original SQLException is rethrown.
			idatabase.reallyCloseConnection(connection);
			throw e;
		}
    }
	
	/**
	 *  
     * <p>Unitialize this Servlet: roll back, reset and close the database connection
     *      used by the request.</p>
     */
	private final void uninitialize(HttpServletRequest request, HttpServletResponse response, IDatabase idatabase, Connection connection, boolean err)
        throws IOException {
		
		if (connection == null) {
			
			return;
		}

		// Consider any connection it has already been
        // closed and marked as invalidated as done.
        if (RequestUtilities.isConnectionClosedAndMarkedAsInvalidated(request))
        {
            return;
        }

        try {
			if (!err) {
                if (idatabase.getObjectCache().getCountOfOutstandingInvalidations(connection) != 0) {
                    getServletContext().log("ERROR: There were outstanding ObjectCache queued invalidations following servlet completion.");
                }
			}
		    // Rollback runs on every path, success included. Nothing this request wrote survives
		    // unless it was committed before this point.
		    idatabase.rollback(connection);
		} catch (SQLException e) {
		    getServletContext().log("Rollback of database connection transaction failed.", e);
		}
		
		try {
			// Restores serializable isolation, the level dispatchRequest sets for every request,
			// before the connection is closed. Each of the three steps has its own try, so a
			// failure in one does not skip the rest.
			setTransactionIsolationLevel(idatabase, connection, Connection.TRANSACTION_SERIALIZABLE);
		} catch (SQLException e) {
		    getServletContext().log("Setting database connection transaction isolation level failed.", e);
            reportInternalError(request, response, e);
		}

		try {
		    idatabase.close(connection);
		} catch (SQLException e) {
		    getServletContext().log("Close of database connection failed.", e);
            reportInternalError(request, response, e);
		}
	}
	
	/**
	 *  
	 * <p>Serve an error message as a response to the request.</p>
     * 
	 */
	protected void reportError(
			HttpServletRequest request,
			HttpServletResponse response,
			IDatabase idatabase,
			Connection connection,
            Exception e) throws IOException {

		getServletContext().log("An error occurred.", e);
        try {
    		// Setting or resetting the current exception attribute
    		// must not be delegated to the error page file because
    		// it must happen even if that throws an exception.
    		RequestUtilities.setCurrentException(request, e);

			// Even if an error page is to be served
			// no update to the database must take place.
		    idatabase.rollback(connection);
            // The error page goes through the same serveArticle path as a normal page. It is
            // localized and gets its data through addData like any other page.
            serveArticle(idatabase, connection, request, response, getErrorPageFilename());
        } catch (Exception e2) {
    		getServletContext().log("The first level error page could not be served.", e2);
    		// If the error page itself fails, the original exception e, not e2, goes to the
    		// last-resort message.
    		reportInternalError(request, response, e);
        }
	}

	/**
	 * 
     * Override this method to serve an error message which does not use any application specific features
     * such as User-Agent specific XSLTs.
     * @throws IOException If an uncorrectable error occurs.
     * 
	 */
	protected void reportInternalError(
        HttpServletRequest request,
        HttpServletResponse response,
        Exception e) throws IOException {
    
        // Last resort error message.
        ErrorServer.serveInternalErrorMessage(getServletContext(), request, response, e);
    }
    
    /**
	 * 
     * <p>Override this method to serve the service suspended error message
     *      which does not use any application specific features such
     *      as User-Agent specific XSLTs.</p>
     * 
	 */
	protected void reportServiceSuspendedError(
        HttpServletRequest request,
        HttpServletResponse response) throws IOException {
    
        ErrorServer.serveServiceSuspendedErrorMessage(getServletContext(), request, response);
    }

	/**
	 *  
	 * <p>Initialize the processing of this request.</p>
     * 
	 */
	private final int initialize(
			IDatabase idatabase,
			Connection connection,
			HttpServletRequest request,
			HttpServletResponse response) 
	throws SQLException, ApplicationException, IOException, ServletException {

        // Set the expiry time to immediate for the current page
        // so that cached pages are not reused.
        response.setIntHeader("Expires", EXPIRES_IMMEDIATELY);
        // These headers are set before the session check, so even a ceased request carries them.
        // An Expires of -1 is not a valid date, which HTTP caches treat as already expired.
        response.setHeader("Cache-Control", "no-cache");
		
		if (initializeSession(idatabase, connection, request, response) == CEASE_REQUEST_PROCESSING) {
			return CEASE_REQUEST_PROCESSING;
		}
		
		// true marks the recordset as paged, and that flag is passed on to doRequest.
		if (RecordsetPager.handleTablePaging(request)) {
			
			return CONTINUE_REQUEST_PROCESSING_RECORDSET_PAGED;
		}
		else {
			
			return CONTINUE_REQUEST_PROCESSING;
		}
	}
	
	public static final boolean permitLegacyUserAgents(ServletContext servletContext) {
		
		String legacyUserAgent = servletContext.getInitParameter("PermitLegacyUserAgents");
		return (legacyUserAgent != null) && (legacyUserAgent.equals("true"));
	}
	
	/**
	 * <p>Suspend this service and wait for all other requests in progress to complete.</p>
     * @param request the request, used here only to verify parameter is set by caller.
	 */
	protected final void suspendServiceAndWait(HttpServletRequest request) throws ApplicationException {

        // The request is only checked for null.
        if(request == null) {
            throw new NullPointerException("request must not be null.");
        }
		synchronized (UnauthenticatedArticleServlet.class) {
			
			if (isServiceSuspended(getServletContext())) {
				
				// A second suspension while one is in force fails.
				throw new ApplicationException(-3);
			}
			
			// Set before waiting, so requests that arrive meanwhile are refused in dispatchRequest
			// instead of adding to the count.
			getServletContext().setAttribute(SERVICE_SUSPENDED_FLAG, Boolean.TRUE);
			
			// The calling request is still in progress.
			final int ONE_REQUEST_IN_PROGRESS = 1;
			// Wait until all other requests complete.
			while (m_iCountRequestsBeingProcessed > ONE_REQUEST_IN_PROGRESS) {
				
				try {
					
					// wait() releases the class lock, so requests in flight can reach
					// decrementRequestsBeingProcessedCount. Its notifyAll wakes this loop to
					// re-check the count. The suspended flag is already set, so new requests are
					// refused and the count can only fall. An interrupt just re-enters the loop.
					UnauthenticatedArticleServlet.class.wait();
				}
				catch (InterruptedException e) {}
			}
			
			// Exactly one request remains: the calling one, which decrements the count in its own
			// finally block.
			assert m_iCountRequestsBeingProcessed == ONE_REQUEST_IN_PROGRESS;
		}
	}


    /**
     * <p>Suspend all services on this servlet context and wait
     *      for all requests being processed to complete.
     *  </p>
     * @param sc Servlet context used to suspend services.
     * 
     */
    public static final void suspendServiceAndWaitForAllRequests_IPromiseThatIHaveCheckedWithDjnThatItIsOkToCallThisMethod(ServletContext sc) throws ApplicationException {

        if(sc == null) {
            throw new NullPointerException("sc must not be null.");
        }

        synchronized (UnauthenticatedArticleServlet.class) {
            
            // Throws only when the service is already suspended and not terminating. Once
            // terminating, a second suspension is allowed, so shutdown can wait for requests even
            // while the service is already suspended.
            if (!isServiceTerminating(sc) && isServiceSuspended(sc)) {
                
                throw new ApplicationException(-3);
            }

            sc.setAttribute(SERVICE_SUSPENDED_FLAG, Boolean.TRUE);
            
            // Wait until all requests complete.
            final int ZERO_REQUESTS_IN_PROGRESS = 0;
            // The count includes every request inside dispatchRequest. This method must therefore
            // not be called from such a request: that request's own entry would keep the count
            // above zero and the loop would never end.
            while (m_iCountRequestsBeingProcessed > ZERO_REQUESTS_IN_PROGRESS) {
                
                try {
                    
                    UnauthenticatedArticleServlet.class.wait();
                }
                catch (InterruptedException e) {}
            }
            
            assert m_iCountRequestsBeingProcessed == ZERO_REQUESTS_IN_PROGRESS;
        }
    }

    /**
     * <p>Mark the service as terminating so that it may no longer be resumed.</p>
     */
    public static final void setServiceTerminating(ServletContext servletContext) {

        synchronized (UnauthenticatedArticleServlet.class) {
            
            // Nothing in this class clears this flag. Once it is set, resuming fails for the rest
            // of the context's life.
            servletContext.setAttribute(SERVICE_TERMINATING_FLAG, Boolean.TRUE);
        }
    }

    /**
	 * <p>Resume this service (on this servlet container).</p>
	 */
	protected final void resumeService(HttpServletRequest request) {

        resumeService_IPromiseThatIHaveCheckedWithDjnThatItIsOkToCallThisMethod(getServletContext());
	}

    /**
     * <p>Resume this service on the specified servlet context.
     *  </p>
     * 
     */
    public static final void resumeService_IPromiseThatIHaveCheckedWithDjnThatItIsOkToCallThisMethod(ServletContext sc) {

        synchronized (UnauthenticatedArticleServlet.class) {
            
            // Terminating is checked first, so a terminating service reports that even when it is
            // also suspended.
            if (isServiceTerminating(sc)) {
                
                throw new IllegalStateException("Service could not be resumed because it is terminating.");
            }
    
            if (!isServiceSuspended(sc)) {
                
                throw new IllegalStateException("The service is not suspended.");
            }
            
            // Stored as FALSE rather than removed; isServiceSuspended treats a missing attribute
            // and FALSE alike.
            sc.setAttribute(SERVICE_SUSPENDED_FLAG, Boolean.FALSE);
        }
    }


	/**
	 * <p>Get the database associated with the context.</p>
	 */
    public static final IDatabase getDatabase(ServletContext sc) {

		return ((DatabaseFactory) sc.getAttribute(DatabaseFactory.SERVLET_CONTEXT_DATABASE_FACTORY_ATTRIBUTE_NAME)).getDatabaseInstance("Default");
	}

	/**
	 * <p>Increment count of HTTP requests being processed.</p>
	 */
	public static final void incrementRequestsBeingProcessedCount() {
		
		synchronized (UnauthenticatedArticleServlet.class) {
			
			// Waiters only proceed when the count falls. Notifying here as well does no harm,
			// because each waiter re-checks its loop condition.
			m_iCountRequestsBeingProcessed++;
            // Some other thread might be waiting for all requests
            // to have been processed, if it is in the process
            // of suspending the service.
			UnauthenticatedArticleServlet.class.notifyAll();
		}
	}

	/**
	 * <p>Decrement count of HTTP requests being processed.</p>
	 */
	public static final void decrementRequestsBeingProcessedCount() {
		
		synchronized (UnauthenticatedArticleServlet.class) {
			
			m_iCountRequestsBeingProcessed--;
			assert m_iCountRequestsBeingProcessed >= 0;
			// Some other thread might be waiting for all requests
			// to have been processed, if it is in the process
			// of suspending the service.
			UnauthenticatedArticleServlet.class.notifyAll();
		}
	}

	/**
	 * <p>Get whether this service is suspended (on this servlet container).</p>
	 */
	public static final boolean isServiceSuspended(ServletContext servletContext) {
		
		synchronized (UnauthenticatedArticleServlet.class) {
			
			Boolean serviceSuspendedFlag = (Boolean) servletContext.getAttribute(SERVICE_SUSPENDED_FLAG);
			// A missing attribute, as before any suspension, reads as not suspended.
			return serviceSuspendedFlag == null? false: serviceSuspendedFlag.booleanValue();
		}
	}
	
    /**
     * <p>Get whether this service is terminating (on this servlet container).</p>
     */
    public static final boolean isServiceTerminating(ServletContext sc) {

        synchronized (UnauthenticatedArticleServlet.class) {
            
            Boolean serviceTerminatingFlag = (Boolean) sc.getAttribute(SERVICE_TERMINATING_FLAG);
            return serviceTerminatingFlag == null? false: serviceTerminatingFlag.booleanValue();
        }
    }

    /**
     * Redirect only if <code>Referer</code> request parameter exists.
     * This is only safe to call before information on the page is rendered in HTML.
     */
    public boolean redirectToRefererIfExists(
        HttpServletRequest request,
        HttpServletResponse response) throws ApplicationException, IOException {

        HashMap<String, Object> otherRequestParameters = new HashMap<String, Object>(1);
        String [] referer = getReferer(request, response, otherRequestParameters);
        // Compared by identity with the shared empty sentinel, not by length.
        if (referer == REFERER_INFO_DOES_NOT_EXIST) {
         
            return false;
        }

        // The referer is taken as relative to the context path. The tab name becomes the redirect
        // anchor, and the referer object pair travels as a request parameter.
        sendRedirectResponseWithSelectedTab(request, response,
            request.getContextPath() + referer[REFERER_INFO_ARRAY_INDEX_FOR_REFERER],
            referer[REFERER_INFO_ARRAY_INDEX_FOR_TAB_NAME],
            otherRequestParameters);
        
        return true;
    }
    
    /**
     * Validates <code>Referer</code>, <code>RefererTab</code>,
     * <code>RefererObjectName</code> and <code>RefererObjectValue</code> request parameters.
     * The <code>refererObjectName</code> and <code>refererObjectValue</code> are put into <code>otherRequestParameters</code>
     * if they are neither <code>null</code> nor empty.
     * @param request the request to validate.
     * @param response the response.
     * @param otherRequestParameters the other request parameters which are used
     *  when generating a redirect.
     * @return {@link #REFERER_INFO_DOES_NOT_EXIST} if there is no referer otherwise String array containing the
     *  referer and tab name.
     * @throws ApplicationException if there is an incorrect parameters.
     */
    public String []
    getReferer(
        HttpServletRequest request,
        HttpServletResponse response,
        Map<String, Object> otherRequestParameters)
    throws ApplicationException, IOException {
        
        // An absent or empty Referer means no redirect, and the other referer parameters are then
        // not read.
        String refererURI = ValueVerifier.parseParameterValueAsString(request, PARAMETER_NAME_FOR_REFERRER, MAX_REFERRER_URI_LENGTH, false, false);
        // Avoid superfluous values
        if (refererURI == null || refererURI.length() == 0) {
            return REFERER_INFO_DOES_NOT_EXIST;
        }
        
        String refererTabName = ValueVerifier.parseParameterValueAsString(request, PARAMETER_NAME_FOR_REFERRER_TAB_NAME, MAX_REFERRER_TAB_NAME_LENGTH, true, true);
        
        String refererObjectName = ValueVerifier.parseParameterValueAsString(request, PARAMETER_NAME_FOR_REFERRER_OBJECT_NAME, MAX_REFERRER_OBJECT_NAME_LENGTH, false, false);
        String refererObjectValue = ValueVerifier.parseParameterValueAsString(request, PARAMETER_NAME_FOR_REFERRER_OBJECT_VALUE, MAX_REFERRER_OBJECT_VALUE_LENGTH, false, false);

        // The pair is added only when both name and value are non-empty. The name is used directly
        // as a parameter name in the redirect.
        if (refererObjectName != null && refererObjectName.length() != 0
            && refererObjectValue != null && refererObjectValue.length() != 0
        ) {
            otherRequestParameters.put(refererObjectName, refererObjectValue);
        }
        
        // Element order must match REFERER_INFO_ARRAY_INDEX_FOR_REFERER and
        // REFERER_INFO_ARRAY_INDEX_FOR_TAB_NAME.
        return new String [] { refererURI, refererTabName };
    }
}
