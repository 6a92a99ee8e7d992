/*
 * Implements the serializer contract without persistence: both methods only write one line to the
 * servlet context log and never use the database, connection or properties object. A user's
 * properties are therefore never saved on unbinding, and a restore leaves the passed object as it
 * was.
 */
package com.valdalor.appserver.session;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;

/**
 * Default (do-nothing) implementations of the IUserPropertiesSerializer
 */
public final class DefaultUserPropertiesSerializerImpl
	implements IUserPropertiesSerializer
{
	public void storeUserProperties(ServletContext servletContext,
									IDatabase db,
									Connection connection,
									Object objUserId,
									UserProperties userProperties)
		throws SQLException, ApplicationException
	{
		// The check is by identity (==), so only the shared sentinel object gets the readable
		// label; any other id is logged through its own toString.
		if(objUserId == UnauthenticatedArticleServlet.UNAUTHENTICATED_USER)
			objUserId = "<unauthenticated user>";

		servletContext.log(
				"DefaultUserPropertiesSerializerImpl.storeUserProperties called for user id " +
				objUserId.toString() + "...doing nothing.");
	}

	public void restoreUserProperties(ServletContext servletContext,
									  IDatabase db,
									  Connection connection,
									  Object objUserId,
						   			  UserProperties userProperties)
		throws SQLException , ApplicationException
	{
		// Same identity check as in storeUserProperties, keeping both log lines alike.
		if(objUserId == UnauthenticatedArticleServlet.UNAUTHENTICATED_USER)
			objUserId = "<unauthenticated user>";

		servletContext.log(
				"DefaultUserPropertiesSerializerImpl.restoreUserProperties called for user id " +
				objUserId.toString() + "...doing nothing.");
	}
}
