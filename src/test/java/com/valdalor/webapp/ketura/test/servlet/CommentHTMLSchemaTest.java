/*
 * Feeds HTML snippets to Utils.validateSafeHtml with the schema file: an accepted snippet gives a
 * non-null result and writes no errors, a refused one gives null.
 */
package com.valdalor.webapp.ketura.test.servlet;

import com.valdalor.webapp.ketura.servlet.Utils;

import java.io.File;

import junit.framework.TestCase;

/**
 * Checks the comment HTML schema that AddCommentFR and ChangeIssueStateFR validate comments against.
 */
public class CommentHTMLSchemaTest extends TestCase {

	/**
	 * Relative to the working directory, so the tests must run from the project root.
	 */
	private static final File SCHEMA = new File("src/main/webapp/Issues/CommentHTMLSchema.xml");

	public void testFormattingAndWebLinksAreAccepted() throws Exception {
		StringBuffer errors = new StringBuffer();
		assertNotNull(Utils.validateSafeHtml("<p>See <b>this</b> and <a href=\"https://example.org/a?b=1\">that</a>.</p><ul><li>one</li></ul>", SCHEMA, errors));
		assertEquals("", errors.toString());
	}

	public void testScriptIsRefused() throws Exception {
		StringBuffer errors = new StringBuffer();
		// Besides the null result, the refusal must leave a message in the buffer.
		assertNull(Utils.validateSafeHtml("hello <script>alert(1)</script>", SCHEMA, errors));
		assertTrue(errors.length() > 0);
	}

	public void testScriptLinkAndOtherAttributesAreRefused() throws Exception {
		// The javascript: link and the event-handler attribute must each be refused on their own,
		// even inside tags that are otherwise allowed.
		assertNull(Utils.validateSafeHtml("<a href=\"javascript:alert(1)\">x</a>", SCHEMA, new StringBuffer()));
		assertNull(Utils.validateSafeHtml("<b onclick=\"alert(1)\">x</b>", SCHEMA, new StringBuffer()));
	}
}
