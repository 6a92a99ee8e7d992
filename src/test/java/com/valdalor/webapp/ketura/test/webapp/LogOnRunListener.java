package com.valdalor.webapp.ketura.test.webapp;

import junit.framework.Assert;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Does for a run of single web test classes (the failsafe run of the README's test command) what
 * AllTests.suite does before its suite: logs admin on in the shared Utils.WEB_CONVERSATION and sets
 * the rows per table page, so that test classes which do not log on themselves run as admin.
 */
public class LogOnRunListener extends RunListener
{
	@Override
	public void testRunStarted(Description description) throws Exception
	{
		if (!Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin")) //$NON-NLS-1$ //$NON-NLS-2$
			Assert.fail("Unable to log onto web application.");

		Utils.setRowsPerTablePageSizeHeight();
	}
}
