package com.valdalor.webapp.ketura.test.webapp;

import com.meterware.httpunit.SubmitButton;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebResponse;

import junit.framework.Assert;

/**
 * A page as a user's browser gets it (HTML, not the debug XML the other helpers read) and its own
 * forms, for the tests that run a job by submitting the page's form.
 */
public final class PageForms
{
	private PageForms() { }

	/** GETs the page (path under the context, with any query) as HTML through Utils.WEB_CONVERSATION. */
	public static WebResponse open(String pathAndQuery) throws Exception
	{
		return Utils.WEB_CONVERSATION.getResponse(Utils.getURL(pathAndQuery));
	}

	/** The page's first form that holds the submit button of that name; fails if there is none. */
	public static WebForm formWithButton(WebResponse page, String buttonName) throws Exception
	{
		for (WebForm form : page.getForms())
		{
			if (form.getSubmitButton(buttonName) != null)
				return form;
		}
		Assert.fail("No form with the button " + buttonName + " on " + page.getURL());
		return null;
	}

	/**
	 * Submits the form with that button, as a browser would, and gives the page it ends on. The
	 * request is sent once (HttpUnit's WebForm.submit(button) sends it twice: its click, then its submit).
	 */
	public static WebResponse submit(WebForm form, String buttonName) throws Exception
	{
		SubmitButton button = form.getSubmitButton(buttonName);
		return Utils.WEB_CONVERSATION.getResponse(form.getRequest(button));
	}

	/** Fails when the response is the error page or is not the page at that path under the context. */
	public static void assertAtPage(WebResponse response, String path) throws Exception
	{
		String text = response.getText();
		Assert.assertFalse("The error page was served: " + text, text.contains("<h1>Error</h1>"));
		Assert.assertEquals(Utils.WEB_APP_CONTEXT_PATH + path, response.getURL().getPath().replaceFirst(";jsessionid=.*", ""));
	}
}
