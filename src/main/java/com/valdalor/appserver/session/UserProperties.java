package com.valdalor.appserver.session;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.SessionUtilities;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * A set of user properties, stored within an HttpSession object.
 * An object implementing the IUserPropertiesSerializer
 * interface is used to load these properties when instantiating this
 * object and store these properties when it is removed from the session.
 *
 * Properties are grouped by location; location names are
 * stored in lower case.
 */
public final class UserProperties implements HttpSessionBindingListener
{
	private static final String USER_PROPERTIES_DATE_FORMAT = "yyyy-MM-dd";

	/* This is the name under which UserProperties objects are stored
	   as session attributes */
	public static final String SESSION_ATTRIBUTE_NAME = UserProperties.class.getName();

	// This object is only used inside synchronized code
	private static final PropertiesCollector m_propertiesCollector = new PropertiesCollector();

	/**
	 * This is the set of properties pertaining to the user.
	 * There are no accessing methods for this object, callers must
	 * call the getLocalProperty() and setLocalProperty() methods to access it
	 * so that it stays thread-safe.
	 */
	private HashMap<String, Map<String, String>> m_mapPropertyLocations =
		new HashMap<String, Map<String, String>>();

	/**
	 * Pass this value as a location name to put a property in
	 * the 'global' properties location
	 */
	public static final String GLOBAL_PROPERTY = "ktglobal_property";

	/**
	 * A reference to the server database.
	 */
	private IDatabase m_db = null;

	/**
	 * A client user ID. This has to be a non-null object, but
	 * does not need to be a integer.
	 */
	private Object m_objUserId = null;

	/**
	 * Sessions are added to this set while they have a UserProperties
	 * object bound as a session attribute. Before iterating, the set is
	 * first copied into a local set so as to support
	 * concurrent modification of this set.
	 */
	private static HashSet<HttpSession> m_mapOfUserSessionsWithBoundUserProperties = new HashSet<HttpSession>();

	public UserProperties(IDatabase db, Connection connection, HttpSession session, Object objUserId)
	{
		if(db == null)
			throw new NullPointerException("db must not be null.");
		// A user id is any non-null object; an empty String is rejected, other empty-looking ids
		// are not.
		if(objUserId == null || objUserId instanceof String && ((String)objUserId).length() == 0)
			throw new IllegalArgumentException("sUserId must not be null or an empty string.");

		m_db = db;
		m_objUserId = objUserId;

		// Runs at the end, after m_db and m_objUserId are set, because restoration reads both and
		// fills this object.
		restoreUserProperties(connection, session);
	}

	public Object getUserId()
	{ assert m_objUserId != null; return(m_objUserId); }

	public void setGlobalProperty(String sName, String sValue)
	{
		setLocalProperty(GLOBAL_PROPERTY, sName, sValue);
	}

	public String getGlobalProperty(String sName, String sInitValue)
	{
		return(getLocalProperty(GLOBAL_PROPERTY, sName, sInitValue));
	}


	/**
	 * @param sLocation A non-null location name.
	 * @param sName A non-null property name.
	 */
	public void setLocalProperty(String sLocation, String sName, String sValue)
	{
		verifySetPropertyParameterValues(sLocation, sName, sValue);
		setOrUpdateLocalProperty(sLocation, sName, sValue);
	}

	/**
	 * @param sLocation A non-null location name.
	 * @param sName A non-null property name.
	 */
	public String getLocalProperty(String sLocation, String sName, String sInitValue)
	{
		// Locations are case-insensitive (lower-cased on set and get), but property names are
		// matched exactly.
		String sLocationLowerCase = sLocation.toLowerCase();
		synchronized(m_mapPropertyLocations)
		{
			HashMap<String, String> mapOfProperties = (HashMap<String, String>)
				m_mapPropertyLocations.get(sLocationLowerCase);
			if(mapOfProperties == null)
				return(sInitValue);

			String sValue = mapOfProperties.get(sName);

			return(sValue == null ? sInitValue : sValue);
		}
	}

	/**
	 * @param sLocation A non-null location name.
	 * @param sName A non-null property name.
	 */
	public Date getLocalPropertyAsDate(String sLocation, String sName, Date initialDateValue)
	{
		String sLocationLowerCase = sLocation.toLowerCase();
		synchronized(m_mapPropertyLocations)
		{
			// Stored values are parsed back with the same yyyy-MM-dd pattern used by
			// setLocalPropertyAsDate; time of day is lost.
			HashMap mapOfProperties = (HashMap) m_mapPropertyLocations.get(sLocationLowerCase);
			if(mapOfProperties == null)
				return(initialDateValue);

			String sValue = (String) mapOfProperties.get(sName);

			if(sValue == null)
				return(initialDateValue);

			Date dateValue;
			try
			{
				// A new SimpleDateFormat is created per call because instances are not
				// thread-safe.
				dateValue = new SimpleDateFormat(USER_PROPERTIES_DATE_FORMAT).parse(sValue);
			}
			catch(ParseException e)
			{
				// An unparseable stored value falls back to the caller's default instead of
				// throwing.
				dateValue = initialDateValue;
			}

			return(dateValue);
		}
	}

	/**
	 * This method can be used to enumerate the properties in the collection.
	 * @param sLocation The 'location' that the properties are stored in.
	 */
	public void enumeratePropertiesForLocation(IPropertiesListener listener, String sLocation)
	{
		sLocation = sLocation.toLowerCase();
		synchronized(m_mapPropertyLocations)
		{
			HashMap mapOfProperties = (HashMap) m_mapPropertyLocations.get(sLocation);
			if(mapOfProperties == null)
				return;

			for(Iterator iter = mapOfProperties.keySet().iterator() ; iter.hasNext() ;)
			{
				String sPropertyName = (String) iter.next();
				// Re-entering getLocalProperty takes the same monitor again, which Java allows on
				// the same thread.
				listener.property(sLocation, sPropertyName, getLocalProperty(sLocation, sPropertyName, null));
			}
		}
	}

	/**
	 * This method can be used to enumerate the properties in the collection.
	 */
	public void enumerateAllProperties(IPropertiesListener listener)
	{
		synchronized(m_mapPropertyLocations)
		{
			for(Iterator iterLocations = m_mapPropertyLocations.keySet().iterator() ; iterLocations.hasNext() ;)
			{
				String sLocationName = (String) iterLocations.next();
				HashMap mapOfProperties = (HashMap) m_mapPropertyLocations.get(sLocationName);
				for(Iterator iterProperties = mapOfProperties.keySet().iterator() ; iterProperties.hasNext() ;)
				{
					String sPropertyName = (String) iterProperties.next();
					listener.property(sLocationName, sPropertyName, getLocalProperty(sLocationName, sPropertyName, null));
				}
			}
		}
	}

	public void enumerateGlobalProperties(IPropertiesListener listener)
	{
		enumeratePropertiesForLocation(listener, GLOBAL_PROPERTY);
	}

	/**
	 * Provides a listing of all properties in this collection, each
	 * written as '{location, name, value}'.
	 */
	public String toString()
	{
		String sResult = null;
		synchronized(m_mapPropertyLocations)
		{
			synchronized(m_propertiesCollector)
			{
				// The collector is emptied first so output holds only this object's properties.
				m_propertiesCollector.recycle();
				enumerateAllProperties(m_propertiesCollector);
				sResult = m_propertiesCollector.toString();
			}
		}
		return(sResult);
	}

	private void restoreUserProperties(Connection connection, HttpSession session)
	{
		assert m_db != null;

		// The unauthenticated marker never has stored properties, so no serializer is consulted
		// for it.
		if(m_objUserId != UnauthenticatedArticleServlet.UNAUTHENTICATED_USER)
		{
			try
			{
				getUserPropertiesSerializer(session).restoreUserProperties(session.getServletContext(), m_db, connection, m_objUserId, this);
			}
			catch(Exception e)
			{
				session.getServletContext().log("Restoration of user properties failed.", e);
			}
		}
	}

	public void valueBound(HttpSessionBindingEvent evt)
	{
		// Only authenticated users are tracked, so only their sessions can be invalidated or
		// cleaned by the static methods below.
		if(m_objUserId == null || m_objUserId == UnauthenticatedArticleServlet.UNAUTHENTICATED_USER)
			return;

		synchronized(m_mapOfUserSessionsWithBoundUserProperties)
		{
			// Each session is expected to be bound at most once before it is unbound.
			assert( ! m_mapOfUserSessionsWithBoundUserProperties.contains(evt.getSession()));
			m_mapOfUserSessionsWithBoundUserProperties.add(evt.getSession());
		}
	}

	public void valueUnbound(HttpSessionBindingEvent evt)
	{
		assert m_db != null;
		if(m_objUserId == null || m_objUserId == UnauthenticatedArticleServlet.UNAUTHENTICATED_USER)
			return;

		try
		{
			// Takes the same lock as
			// removePrefixedUserPropertiesOfValueFromAllSessionsAndDatabase. A store therefore
			// cannot write properties back between their in-memory removal and their removal from
			// the database.
			synchronized(UnauthenticatedArticleServlet.class)
			{
				if(UnauthenticatedArticleServlet.isServiceSuspended(evt.getSession().getServletContext()))
				{
					// Don't try to store user properties to the DB
				}
				else
				{
					// The connection is opened only when storing and always closed in the finally
					// block.
					Connection connection = m_db.getConnection(this);
					try
					{
						getUserPropertiesSerializer(evt.getSession()).storeUserProperties(evt.getSession().getServletContext(), m_db, connection, m_objUserId, this);
					}
					finally
					{
						m_db.close(connection);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Storage failures are logged and do not stop the session from leaving the tracking
			// set below.
			evt.getSession().getServletContext().log("Storage of user properties failed.", e);
		}

		synchronized(m_mapOfUserSessionsWithBoundUserProperties)
		{
			boolean boolRemoved = m_mapOfUserSessionsWithBoundUserProperties.remove(evt.getSession());
			assert(boolRemoved);
		}

	}

	/**
	 * The serializer must already be stored as a context attribute under
	 * USER_PROPERTIES_SERIALIZER_ATTRIBUTE_NAME; otherwise this throws IllegalStateException.
	 */
	public		IUserPropertiesSerializer
	getUserPropertiesSerializer(HttpSession session)
	{
		IUserPropertiesSerializer userPropertiesSerializer =
				(IUserPropertiesSerializer) session.getServletContext().getAttribute(
				IUserPropertiesSerializer.USER_PROPERTIES_SERIALIZER_ATTRIBUTE_NAME);

		if(userPropertiesSerializer == null)
		{
			throw new IllegalStateException("There was no context attribute " +
				IUserPropertiesSerializer.USER_PROPERTIES_SERIALIZER_ATTRIBUTE_NAME);
		}
		return(userPropertiesSerializer);
	}


	public void setGlobalPropertyAsDate(String sName, Date dateValue) throws ApplicationException
	{
		setLocalPropertyAsDate(GLOBAL_PROPERTY, sName, dateValue);
	}


	public Date getGlobalPropertyAsDate(String sName, Date dateInitialValue)
	{
		return(getLocalPropertyAsDate(GLOBAL_PROPERTY, sName, dateInitialValue));
	}


	/**
	 * This method completely lacks support of timezones. The timezone in which
	 * the server's Java Virtual Machine is run is used.
	 */
	public void setLocalPropertyAsDate(String sLocation, String sName, Date dateValue)
		throws ApplicationException
	{
		// Only the day is kept, formatted in the JVM's default timezone; verification runs on the
		// formatted string.
		String sValue = new SimpleDateFormat(USER_PROPERTIES_DATE_FORMAT).format(dateValue);
		verifySetPropertyParameterValues(sLocation, sName, sValue);
		setOrUpdateLocalProperty(sLocation, sName, sValue);
	}


	private void setOrUpdateLocalProperty(String sLocation,
										  String sName,
										  String sValue)
	{
		sLocation = sLocation.toLowerCase();
		synchronized(m_mapPropertyLocations)
		{
			HashMap<String, String> mapOfProperties = (HashMap<String, String>)
				m_mapPropertyLocations.get(sLocation);
			if(mapOfProperties == null)
			{
				// A location's map is created on first write and is never removed, even when it
				// becomes empty.
				mapOfProperties = new HashMap<String, String>();
				m_mapPropertyLocations.put(sLocation, mapOfProperties);
			}
			mapOfProperties.put(sName, sValue);
		}
	}

	private void verifySetPropertyParameterValues(String sLocation,
												  String sName,
												  String sValue)
	{
		if(sLocation == null)
			throw new NullPointerException("sLocation cannot be null.");
		if(sLocation.length() == 0)
			throw new IllegalArgumentException("sLocation cannot be an empty string.");
		if(sName == null)
			throw new NullPointerException("sName cannot be null.");
		if(sName.length() == 0)
			throw new IllegalArgumentException("sName cannot be an empty string.");

		if(sValue == null)
			throw new NullPointerException("sValue cannot be null.");

		// Limits apply in characters: a value up to 4000, location and name up to 255 each. For
		// example, a 256-character name is rejected.
		final int MAX_VALUE_LENGTH = 4000;
		final int MAX_LOCATION_LENGTH = 255;
		final int MAX_NAME_LENGTH = 255;

		if(sValue.length() > MAX_VALUE_LENGTH)
		{
			throw(new IllegalArgumentException("sValue must not exceed " +
							String.valueOf(MAX_VALUE_LENGTH) + " characters."));
		}
		if(sLocation.length() > MAX_LOCATION_LENGTH)
		{
			throw(new IllegalArgumentException("sLocation must not exceed " +
							String.valueOf(MAX_LOCATION_LENGTH) + " characters."));
		}
		if(sName.length() > MAX_NAME_LENGTH)
		{
			throw(new IllegalArgumentException("sName must not exceed " +
							String.valueOf(MAX_NAME_LENGTH) + " characters."));
		}
	}

	public static synchronized void invalidateAllSessionsWithBoundUserPropertiesObjects()
	{
		// A null user id means every tracked session is invalidated.
		invalidateAllSessionsWithBoundUserPropertiesObjectsForUser(null);
	}

	public static void invalidateAllSessionsWithBoundUserPropertiesObjectsForUser
		(Object objUserId)
	{
		// Temporary copy to allow mutating the original without triggering
		// concurrent access errors
		HashSet setOfSessions;
		synchronized(m_mapOfUserSessionsWithBoundUserProperties)
		{
			// Invalidating a session unbinds its UserProperties, whose valueUnbound removes it
			// from the tracked set. Iterating the live set would then fail.
			setOfSessions = new HashSet(m_mapOfUserSessionsWithBoundUserProperties);
		}
		for(Iterator iterSessions = setOfSessions.iterator() ; iterSessions.hasNext() ;)
		{
			HttpSession theSession = (HttpSession) iterSessions.next();
			if(theSession == null)
				continue;
			try
			{
				UserProperties userProperties = SessionUtilities.getUserPropertiesUnchecked(theSession);
				// With a user id given, sessions without properties or belonging to other users
				// are skipped.
				if(objUserId != null && (userProperties == null || !userProperties.getUserId().equals(objUserId)))
					continue;

				theSession.invalidate();
			}
			catch(IllegalStateException ise)
			{
				System.out.println("INFO: UserProperties.invalidateAllSessionsForUser(): tried to invalidate a session that was already invalidated.");
			}
		}
	}

	/**
	 * Removes matching properties from all sessions and then from the
	 * database. This method synchronizes on the set of sessions while
	 * copying it, and on the class of UnauthenticatedArticleServlet while
	 * removing.
	 */
	public static	void
	removePrefixedUserPropertiesOfValueFromAllSessionsAndDatabase
	(
		IDatabase db,
		Connection connection,
		IUserPropertiesRemover userPropertiesRemover,
		String[] asPrefixArray,
		String sValue
	)
	throws SQLException, ApplicationException
	{
		HashSet setOfSessions;
		synchronized(m_mapOfUserSessionsWithBoundUserProperties)
		{
			setOfSessions = new HashSet(m_mapOfUserSessionsWithBoundUserProperties);
		}

		// Held across both the session cleanup and the database removal so valueUnbound cannot
		// store in between.
		synchronized(UnauthenticatedArticleServlet.class)
		{
			for(Iterator iterSessions = setOfSessions.iterator() ; iterSessions.hasNext() ;)
			{
				HttpSession theSession = (HttpSession) iterSessions.next();
				if(theSession == null)
					continue;
				try
				{
					UserProperties userProperties = SessionUtilities.getUserPropertiesUnchecked(theSession);
					if(userProperties != null)
					{
						userProperties.removePrefixedPropertiesOfValue(asPrefixArray, sValue);
					}
				}
				catch(IllegalStateException ise)
				{
					System.out.println("WARNING: expired session in UserProperties session map; possibly not a problem unless you see this message repeatedly");
				}
			}

			userPropertiesRemover.removePrefixedPropertiesOfValueFromDatabase
													(db, connection, asPrefixArray, sValue);
		}
	}


	/**
	 * A property is removed when its name starts with any prefix and its value contains sValue,
	 * both ignoring case. For example, prefix "fav" and value "x" remove name "Favorite1" with
	 * value "ABX". An empty prefix array removes nothing.
	 */
	private void removePrefixedPropertiesOfValue(String[] asPrefixArray, String sValue)
	{
		synchronized(m_mapPropertyLocations)
		{
			for(Iterator iterLocations = m_mapPropertyLocations.values().iterator() ; iterLocations.hasNext() ;)
			{
				HashMap mapOfProperties = (HashMap) iterLocations.next();
				for(Iterator iterProperties = mapOfProperties.entrySet().iterator() ; iterProperties.hasNext() ;)
				{
					Map.Entry entryProperties = (Map.Entry) iterProperties.next();
					String sPropertyName = (String) entryProperties.getKey() ;
					String sPropertyValue = (String) entryProperties.getValue();

					assert entryProperties.getKey() != null;
					assert entryProperties.getValue() != null;

					for(int ii = 0 ; ii < asPrefixArray.length ; ii++)
					{
						if(		sPropertyName.toLowerCase().startsWith(asPrefixArray[ii].toLowerCase())
							&&	sPropertyValue.toLowerCase().contains(sValue.toLowerCase()) )
						{
							// The break is needed: the iterator allows only one remove() per
							// next(), and other prefixes need not be checked.
							iterProperties.remove();
							break;
						}
					}
				}
			}
		}
	}

	public interface IPropertiesListener
	{
		public abstract void property(String sLocation, String sName, String sValue);
	}

	/**
	 * Builds the '{location, name, value}' listing used by toString().
	 */
	private static class PropertiesCollector implements UserProperties.IPropertiesListener
	{
		private StringBuffer m_sbCollector = new StringBuffer();

		PropertiesCollector()
		{
		}

		public void property(String sLocation, String sName, String sValue)
		{
			m_sbCollector.append("{" + sLocation + ", " + sName + ", " + sValue + "}");
		}

		public void recycle()
		{
			m_sbCollector.setLength(0);
		}

		public String toString()
		{
			return(m_sbCollector.toString());
		}
	}
}
