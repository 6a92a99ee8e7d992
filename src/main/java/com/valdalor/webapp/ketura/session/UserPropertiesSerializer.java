/*
 * Bridges a session's user state and its stored form through User: storeUserProperties writes a
 * UserProperties object with a commit, and restoreUserProperties fills one from the database. Both
 * do nothing for the shared unauthenticated sentinel, so anonymous requests never reach the
 * database.
 */
package com.valdalor.webapp.ketura.session;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.valdalor.appserver.session.IUserPropertiesSerializer;
import com.valdalor.appserver.session.UserProperties;
import com.valdalor.webapp.ketura.api.User;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;

public final class UserPropertiesSerializer implements IUserPropertiesSerializer {

	public UserPropertiesSerializer() {
		
	}
	
	public void storeUserProperties(ServletContext servletContext, IDatabase database, Connection connection, Object user, UserProperties userState) throws SQLException, ApplicationException {
		
		// Ignore user if UNAUTHENTICATED
		if ( user != UnauthenticatedArticleServlet.UNAUTHENTICATED_USER ) {
			// Skipped only when user is the very UNAUTHENTICATED_USER object; this is a reference
			// comparison, not equals, so any other object is stored.
			User.storePropertiesWithCommit(database, connection, user, userState);
		}
		
	}

	public void restoreUserProperties(ServletContext servletContext, IDatabase database, Connection connection, Object user, UserProperties userState) throws SQLException, ApplicationException {
		
		// Ignore user if UNAUTHENTICATED
		if ( user != UnauthenticatedArticleServlet.UNAUTHENTICATED_USER ) {
			// userState is filled in place; for the unauthenticated sentinel it comes back exactly
			// as the caller passed it.
			User.restoreProperties(database, connection, user, userState);
		}
		
	}

}
