/*
 * Implements the app-server removal interface as a stateless pass-through: each call is forwarded
 * unchanged to User.removePrefixedPropertiesOfValue with the caller's database, connection,
 * prefixes and value, and any SQLException or ApplicationException propagates.
 */
package com.valdalor.webapp.ketura.session;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.session.IUserPropertiesRemover;
import com.valdalor.webapp.ketura.api.User;

import java.sql.Connection;
import java.sql.SQLException;

public class UserPropertiesRemover implements IUserPropertiesRemover {
	
	/**
	 * Shared instance. The private constructor stops callers from creating others, and the class
	 * holds no fields, so one instance serves everyone.
	 */
	public static final IUserPropertiesRemover USER_PROPERTIES_REMOVER = new UserPropertiesRemover();
	
	private UserPropertiesRemover() {
		
	}	

	public void removePrefixedPropertiesOfValueFromDatabase(IDatabase database, Connection connection, String[] propertyKeyPrefixes, String propertyValue) throws SQLException, ApplicationException {
		
		User.removePrefixedPropertiesOfValue(database, connection, propertyKeyPrefixes, propertyValue);
		
	}

}
