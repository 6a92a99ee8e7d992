/*
 * Loads the UK bundle that L10n names and checks it against L10n's key fields, its event-type map
 * and the suspended-service page texts.
 */
package com.valdalor.webapp.ketura.constants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import junit.framework.TestCase;

public class L10nResourceBundleTest extends TestCase {

	private static final Locale LOCALE = Locale.UK;

	/**
	 * Every key L10n names has an entry, of the type its getter casts to.
	 */
	public void testEveryL10nKeyHasAnEntryOfItsType() throws IllegalAccessException {
		ResourceBundle bundle = ResourceBundle.getBundle(L10n.BUNDLE_BASE_NAME, LOCALE);
		for (Field field : L10n.class.getFields()) {
			// Instance fields and BUNDLE_BASE_NAME are not keys. Every other public static field
			// is cast to a String key, and getObject throws MissingResourceException when the
			// bundle lacks it.
			if (!Modifier.isStatic(field.getModifiers()) || field.getName().equals("BUNDLE_BASE_NAME")) {
				continue;
			}
			Object value = bundle.getObject((String) field.get(null));
			// The expected type follows the field name: _OFFSET keys hold an Integer, MD_MINIMAL_
			// keys a String array, and the rest a String. EVENT_TYPES is left unchecked.
			if (field.getName().endsWith("_OFFSET")) {
				assertTrue(field.getName(), value instanceof Integer);
			} else if (field.getName().startsWith("MD_MINIMAL_")) {
				assertTrue(field.getName(), value instanceof String[]);
			} else if (!field.getName().equals("EVENT_TYPES")) {
				assertTrue(field.getName(), value instanceof String);
			}
		}
	}

	public void testEveryEventTypeHasItsFourTexts() {
		Map<Integer, String[]> map = L10n.getEventTypeInformationMap(LOCALE);
		assertEquals("Issue created", L10n.getEventTypeShortName(map, Integer.valueOf(-1000)));
		for (Map.Entry<Integer, String[]> entry : map.entrySet()) {
			// Every event type must map to exactly four texts; the key is the assertion message,
			// so a failure names it.
			assertEquals(String.valueOf(entry.getKey()), 4, entry.getValue().length);
		}
	}

	/**
	 * The suspended-service pages that refresh themselves carry the text of 1300; the failure pages,
	 * which do not refresh, do not.
	 */
	public void testOnlyRefreshingPagesCarryTheRefreshWarning() {
		String warning = L10n.getResourceString(LOCALE, L10n.SS_REFRESH_WARNING);
		String[] refreshing = { "1302", "1303", "1304", "1305", "1306", "1307", "1309" };
		for (String key : refreshing) {
			assertTrue(key, L10n.getResourceString(LOCALE, key).contains(warning));
		}
		String[] failed = { "1301", "1308", "1310" };
		for (String key : failed) {
			assertFalse(key, L10n.getResourceString(LOCALE, key).contains(warning));
		}
	}
}
