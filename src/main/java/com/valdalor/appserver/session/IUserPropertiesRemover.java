/*
 * Declares a single operation for deleting user properties from the database, selected by name
 * prefixes and a value.
 */
package com.valdalor.appserver.session;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;

import java.sql.Connection;
import java.sql.SQLException;

public interface IUserPropertiesRemover
{
	/**
	 * Called under a lock on UnauthenticatedArticleServlet's class after sessions are purged;
	 * exceptions reach that caller.
	 */
	public void removePrefixedPropertiesOfValueFromDatabase(IDatabase db,
												  Connection connection,
												  String[] asPrefixArray,
												  String sValue)
		throws SQLException, ApplicationException;
}
