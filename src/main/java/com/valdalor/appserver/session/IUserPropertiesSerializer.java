package com.valdalor.appserver.session;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;

/**
 * This interface is to be implemented by classes that will serialize
 * user properties stored in an HttpSession to persistent storage.
 */
public interface IUserPropertiesSerializer
{
	/**
	 * This is the name of the ServletContext attribute
	 * under which the IUserPropertiesSerializer object
	 * that wants to receive notifications when user
	 * properties are serialized and de-serialized is stored.
	 */
	public static final String USER_PROPERTIES_SERIALIZER_ATTRIBUTE_NAME =
			IUserPropertiesSerializer.class.getName();

	/**
	 * This is the name of the context/servlet initialization
	 * parameter that defines the name of the serializer class.
	 */
	public static final String USER_PROPERTIES_SERIALIZER_CLASS_INIT_PARAMETER =
			"UserPropertiesSerializerClass";

	/**
	 * Called when a UserProperties object is removed from an HttpSession object.
	 * @param servletContext The ServletContext object that the server
	 *	for this session is running in.
	 * @param db A database object that can be used for
	 *	accessing the server's database.
	 * @param connection A database connection object
	 *	that can be used for accessing the server's database.
	 * @param objUserId A unique identifier for the client user.
	 * @param userProperties Persistent properties, represented as key/value
	 *	pairs associated with locations.
	 */
	public void storeUserProperties(ServletContext servletContext,
									IDatabase db,
									Connection connection,
									Object objUserId,
									UserProperties userProperties)
		throws SQLException, ApplicationException;

	/**
	 * Called when a UserProperties object is created for an HttpSession.
	 * @param servletContext The ServletContext object that the server
	 *	for this session is running in.
	 * @param db A database object that can be used for
	 *	accessing the server's database.
	 * @param connection A database connection object
	 *	that can be used for accessing the server's database.
	 * @param objUserId A client user identifier.
	 * @param userProperties Persistent properties, represented as key/value
	 *	pairs associated with locations.
	 */
	public void restoreUserProperties(ServletContext servletContext,
									  IDatabase db,
									  Connection connection,
									  Object objUserId,
						   			  UserProperties userProperties)
		throws SQLException , ApplicationException ;
}
