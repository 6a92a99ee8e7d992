package com.valdalor.webapp.ketura.test.webapp;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.xml.sax.SAXException;

/**
 * This class tests the creation of a work entry after a work entry has been deleted.
 * 
 */
public class CreateWorkEntryAfterWorkEntryDeleteTest extends TestCase {

    /*
     * The id of the newly created user
     */
    private int          m_iUserId;

    /*
     * The id of the component that has been created for the test cases.
     */
    private int          m_iComponentId;

    /*
     * The id of the issue that has been created for the test cases.
     */
    private int          m_iIssueId;

    /*
     * The id of the task that has been created for the test cases.
     */
    private int          m_iTaskId;

    /**
     * This method creates and returns the test suite.
     */
    public static Test suite() throws MalformedURLException, TransformerConfigurationException,
        XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException {
        // log on to the test server
        if (!Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin")) {
            // A failed log-on fails the whole suite before any test is built or run.
            Assert.fail("Unable to log onto web application.");
        }
        TestSuite suite = null;
        suite = new TestSuite("CreateWorkEntryAfterWorkEntryDeleteTest Suite Tests");
        // tests to be run
        suite.addTest(new TestSuite(CreateWorkEntryAfterWorkEntryDeleteTest.class));
        return suite;

    }

    /**
     * This method sets up the test case by creating a user, a component, an issue and a task, then creating two
     * work entries for the task and deleting the second one.
     */
    @Override
    protected void setUp() throws Exception {
        // The steps run in this order because each object needs the id of the one created before
        // it: issue needs component, and task needs issue.
        super.setUp();
        // create a new user
        m_iUserId = Integer.parseInt(Utils.submitRequestToCreateANewUserAndReturnTheUserId("User_"
            + System.currentTimeMillis(), "-1"));
        // create a component
        Assert.assertTrue(m_iComponentId == 0);
        // Each test method gets a new instance, so the id fields start at 0. A zero id counts as
        // "not created", and the checks around each step confirm it was 0 before creation and
        // non-zero after.
        m_iComponentId = Utils.createUniqueComponentAndReturnItsId();
        Assert.assertTrue(m_iComponentId != 0);
        // create an issue
        Assert.assertTrue(m_iIssueId == 0);
        m_iIssueId = Utils.createIssueAndReturnItsId(m_iComponentId);
        Assert.assertTrue(m_iIssueId != 0);
        // create a task
        Assert.assertTrue(m_iTaskId == 0);
        m_iTaskId = Utils.createTaskAndReturnItsId(m_iIssueId, 1000);
        Assert.assertTrue(m_iTaskId != 0);

        // create a work entry
        Utils.createNewWorkEntryForATaskAndReturnsItsDetails(m_iTaskId, m_iUserId);
        // now, create another work entry and delete it
        Utils.deleteWorkEntry(Integer.parseInt(Utils.createNewWorkEntryForATaskAndReturnsItsDetails(m_iTaskId,
            1000).m_sWorkEntryId), 1000);
    }

    /*
     * This test case creates a new work entry
     */
    public void testWorkEntryCreationAfterWorkEntryDeleteForAnIssue() throws MalformedURLException,
        XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException {
        // add a new work entry
        WorkEntryTest.addWorkEntryAndAssertThatAdditionWasSuccessful(1000);
    }

}
