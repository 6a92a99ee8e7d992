/*
 * Integer codes for contact kinds: 0 for users, 1 for customers.
 */
package com.valdalor.webapp.ketura.constants;

public class ContactTypes {

	/* Contact type values */
	public static final int USERS = 0;
	public static final int CUSTOMER = 1;

}
