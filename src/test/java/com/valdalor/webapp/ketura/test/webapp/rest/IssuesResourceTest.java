/*
 * JUnit 3 test that creates an issue through the REST API. It sends an HTTP POST to /API/Issues
 * with a topic, summary, type, severity, description, milestone and project, and expects 201
 * Created. Before each test, setUp configures HttpUnit and puts admin credentials on the shared
 * web conversation.
 */
package com.valdalor.webapp.ketura.test.webapp.rest;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.webapp.ketura.test.webapp.Utils;
import com.meterware.httpunit.PostMethodWebRequest;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.servlet.http.HttpServletResponse;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.xml.sax.SAXException;

public class IssuesResourceTest extends TestCase {

  public static Test suite() {

    TestSuite suite = new TestSuite("Issues Resource Suite Tests");

    suite.addTest(new TestSuite(IssuesResourceTest.class));

    return suite;
  }

  protected void setUp() throws Exception {
    
    super.setUp();

    HttpUnitUtilities.setHttpUnitOptions();

    // WEB_CONVERSATION is static and shared, so these credentials also apply to requests from
    // other tests.
    Utils.WEB_CONVERSATION.setAuthorization("admin", "admin");
  }

  public void testIssuesResourcePutIssue() throws MalformedURLException, IOException, SAXException {
    
    WebRequest request = new PostMethodWebRequest(Utils.getURL("/API/Issues"));

    request.setParameter("IssueTopicName", "General");
    request.setParameter("Summary", "This is a test of the Issues Resource");
    request.setParameter("IssueType", "Problem");
    request.setParameter("IssueSeverity", "Important");
    request.setParameter("Description", "Test that a new issue can be created using the API");
    request.setParameter("MilestoneName", "M1 – First Milestone");
    request.setParameter("ProjectName", "Ongoing Administrative Activity");
    
    WebResponse response = Utils.WEB_CONVERSATION.getResource(request);
    
    // 201 Created signals that the server stored a new issue; any other status fails the test.
    Assert.assertEquals("Unexpected HTTP status code.", HttpServletResponse.SC_CREATED, response.getResponseCode());
  }
}
