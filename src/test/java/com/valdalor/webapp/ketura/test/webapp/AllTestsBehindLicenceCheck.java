package com.valdalor.webapp.ketura.test.webapp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * The first-commit suite AllTests, as failsafe runs it behind the licence check (README, "Web
 * tests"), without the tests that cannot pass here: ChangeLicenceTest (an unsigned licence is
 * refused, as it must be) and IssueTest#testIssuePriorityWithInvalidValue (it posts an action that
 * IssueFR does not have). AuditTrailTest runs first: it reads the audit trail at 1500 rows a page,
 * and HttpUnit parses each answer with JTidy, which takes many minutes once the other tests have
 * filled the trail. The system property ketura.webtests, when set, names the only classes to run
 * (simple names, comma-separated), after the suite's own log-on.
 */
public class AllTestsBehindLicenceCheck
{
	private static final List<String> NOT_HERE = Arrays.asList(
		ChangeLicenceTest.class.getName(),
		IssueTest.class.getName() + "#testIssuePriorityWithInvalidValue");

	public static Test suite() throws Exception
	{
		String only = System.getProperty("ketura.webtests", "");
		TestSuite all = (TestSuite) AllTests.suite();
		TestSuite kept = new TestSuite(all.getName());
		List<Test> rest = new ArrayList<Test>();
		for (Enumeration<Test> classes = all.tests(); classes.hasMoreElements();)
		{
			TestSuite classSuite = (TestSuite) classes.nextElement();
			if (NOT_HERE.contains(classSuite.getName())
				|| (only.length() > 0 && !Arrays.asList(only.split(",")).contains(classSuite.getName().replaceFirst(".*\\.", ""))))
				continue;
			TestSuite keptClass = new TestSuite(classSuite.getName());
			for (Enumeration<Test> tests = classSuite.tests(); tests.hasMoreElements();)
			{
				Test test = tests.nextElement();
				if (!NOT_HERE.contains(classSuite.getName() + "#" + ((TestCase) test).getName()))
					keptClass.addTest(test);
			}
			if (AuditTrailTest.class.getName().equals(classSuite.getName()))
				kept.addTest(keptClass);
			else
				rest.add(keptClass);
		}
		for (Test keptClass : rest)
			kept.addTest(keptClass);
		return kept;
	}
}
