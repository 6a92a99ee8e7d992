package com.valdalor.webapp.ketura.test.webapp;

import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebResponse;

import java.util.Arrays;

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

	/** The page's first form whose parameter of that name has that value (a row's own form); fails if there is none. */
	public static WebForm formWithParameter(WebResponse page, String name, String value) throws Exception
	{
		for (WebForm form : page.getForms())
		{
			if (value.equals(form.getParameterValue(name)))
				return form;
		}
		Assert.fail("No form with " + name + "=" + value + " on " + page.getURL());
		return null;
	}

	/** Submits the form with that button once, as a browser would (HttpUnit 1.7's WebForm.submit sends it twice), and gives the page it ends on. */
	public static WebResponse submit(WebForm form, String buttonName) throws Exception
	{
		return Utils.WEB_CONVERSATION.getResponse(form.getRequest(buttonName));
	}

	/** Picks the values among those the form offers for the parameter (a select's options, or checkboxes); fails if one is not offered. */
	public static void pick(WebForm form, String name, String... values)
	{
		for (String value : values)
			Assert.assertTrue(value + " should be offered as " + name, Arrays.asList(form.getOptionValues(name)).contains(value));
		form.setParameter(name, values);
	}

	/** Fails when the response is the error page or is not the page at that path under the context. */
	public static void assertAtPage(WebResponse response, String path) throws Exception
	{
		String text = response.getText();
		Assert.assertFalse("The error page was served: " + text, text.contains("<h1>Error</h1>"));
		Assert.assertEquals(Utils.WEB_APP_CONTEXT_PATH + path, response.getURL().getPath().replaceFirst(";jsessionid=.*", ""));
	}
}
