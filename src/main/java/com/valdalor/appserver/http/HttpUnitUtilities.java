package com.valdalor.appserver.http;

import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.PostMethodWebRequest;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebRequest;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class HttpUnitUtilities {
	// hidden constructor of this utility class
	private HttpUnitUtilities() {
		super();
	}

	/**
	 * Retrieves the response to the given request using the given WebConversation and returns the result XML document as a DOM Document object.
	 * 
	 * @param request
	 * @param conversation
	 * @return The result document as a DOM document.
	 * @throws MalformedURLException, IOException, SAXException, ParserConfigurationException
	 */
	public static Document getResponseAsXMLDOM(WebRequest request, WebConversation conversation) throws MalformedURLException, IOException, SAXException, ParserConfigurationException {
		return XPathUtilities.stringToDOM(conversation.getResponse(request).getText());
	}

	public static void setFormAction(WebRequest request, String formSubmitActionName) {
		request.setParameter(formSubmitActionName, "Ignored");
	}

	public static void setReferrerInfo(WebRequest request, String sReferrerUri, String sReferrerUriQueryString) {
		request.setParameter(RequestUtilities.REFFERER_URI_FORM_PARAMETER_NAME, sReferrerUri);
		request.setParameter("ReferrerQueryString", sReferrerUriQueryString);
	}

	public static WebRequest createPostRequest(String urlString) {
		PostMethodWebRequest request = new PostMethodWebRequest(urlString);
		setXMLMode(request);
		return request;
	}

	public static WebRequest createGetRequest(String urlString) {
		GetMethodWebRequest request = new GetMethodWebRequest(urlString);
		setXMLMode(request);
		return request;
	}

	public static void setHttpUnitOptions() {
		HttpUnitOptions.setDefaultContentType("text/html; charset=UTF-8");
		HttpUnitOptions.setDefaultCharacterSet("UTF-8");
		HttpUnitOptions.setPostIncludesCharset(true);
	}
	
	public static void setXMLMode(WebRequest request) {
		request.setParameter("debug", "true");
	}
}
