/*
 * Turns each audit-trail row into XML data items. After the base formatter copies the columns, it
 * adds the names of the acting user and of the user the event was for, then builds an IEvent from
 * the row and adds its description. User names are loaded once in the constructor and looked up by
 * id for every row, and event-type texts come from a per-locale map built at the same time.
 * Columns are read by fixed position, so rows must arrive in the order of AuditTrail's select
 * list.
 */
package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryKeyedResultSet;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.event.EventFactory;
import com.valdalor.webapp.ketura.event.IEvent;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;

/**
 * This is a 'helper' class to format data on an audit trail-list
 */
public class AuditTrailFormatter extends KeturaFormatterImpl
{
	/**
	 * Passed to EventFactory for every row.
	 */
	protected final ServletContext m_sc;
	
	/**
	 * Event-type information for the formatter's locale; each row's short description is taken
	 * from it by EventTypeId.
	 */
	protected final Map<Integer, String []>	m_mapEventTypeInformation;
	
	/**
	 * Chooses the description form: PREFIXED_COMMENTS selects getEventDescriptionAsHTML, and every
	 * other value selects the plain-comments variant.
	 */
	private final int m_iCommentStyle;
	
	/**
	 * Every user name is loaded once and keyed by user id. For the acting user it supplies
	 * FirstName, LastName and Email; for the for-user it supplies FirstName, LastName and
	 * UserName.
	 */
	protected final InMemoryKeyedResultSet	m_imrsFirstNameAndLastNames;
	
	/**
	 * Positions in each row's data array, following AuditTrail's select list: for example, 7 is
	 * UserId and 10 is ForUserId.
	 */
	protected static final int			COLUMN_EVENT_ID							= 0;
	protected static final int			COLUMN_DATE_TIMESTAMP					= 1;
	protected static final int			COLUMN_EVENT_TYPE_ID					= 2;
	protected static final int			COLUMN_OBJECT_ID						= 3;
	protected static final int			COLUMN_FIELD_NAME						= 4;
	protected static final int			COLUMN_NEW_FIELD_VALUE					= 5;
	protected static final int			COLUMN_OLD_FIELD_VALUE					= 6;
	protected static final int			COLUMN_USER_ID							= 7;
	protected static final int			COLUMN_USER_NAME						= 8;
	protected static final int			COLUMN_OBJECT_NAME						= 9;
	protected static final int			COLUMN_FOR_USER_ID						= 10;
	protected static final int			COLUMN_PARAMETER_1						= 11;
	protected static final int			COLUMN_PARAMETER_2						= 12;
	protected static final int			COLUMN_OBJECT_ID_2						= 13;
	protected static final int			COLUMN_INFO_1							= 14;
	protected static final int			COLUMN_INFO_2							= 15;
	
	/**
	 * Values for the constructor's comment style; PLAIN_COMMENTS and COMMENTS_NOT_APPLICABLE are
	 * handled alike here.
	 */
	public static final int PREFIXED_COMMENTS = 0;
	public static final int PLAIN_COMMENTS = 1;
	public static final int COMMENTS_NOT_APPLICABLE = 2;

	/**
	 * Constructor of AuditTrailFormatter
	 * 
	 * @param db Handle of application database
	 * @param dbc Handle of database connection
	 * @param iCommentStyle PREFIXED_COMMENTS for prefixed comments, any other value for plain comments
	 */
	public AuditTrailFormatter( IDatabase db, Connection dbc, ServletContext sc, Locale l, int iCommentStyle ) throws SQLException, ApplicationException
	{
		super( db, dbc, l );
		m_sc = sc;
		
		m_iCommentStyle = iCommentStyle;
		
		// Built once per formatter, so the lookup of each row's short description does not reload
		// it.
		m_mapEventTypeInformation = L10n.getEventTypeInformationMap(l);
		
		// Loaded once here and reused for every row, instead of being fetched per row.
		m_imrsFirstNameAndLastNames = User.getUserNames(db, dbc);
	}

	public void formatItems( Element e, String [] asColumnNames, Object [] aoData ) throws SQLException, ApplicationException
	{
		String				firstName, lastName, email;
		String				forUserFirstName, forUserLastName, forUserUserName;

		// Base formatting runs first, so the standard column items precede the added name and
		// description items.
		super.formatItems( e, asColumnNames, aoData );

		// A null UserId skips the lookup and yields null for all three items; the ForUserId
		// lookups below behave the same way.
		firstName = (aoData[COLUMN_USER_ID] != null) ? (String)m_imrsFirstNameAndLastNames.getObject(aoData[COLUMN_USER_ID], "FirstName") : null;
		lastName = (aoData[COLUMN_USER_ID] != null) ? (String)m_imrsFirstNameAndLastNames.getObject(aoData[COLUMN_USER_ID], "LastName") : null;
		email = (aoData[COLUMN_USER_ID] != null) ? (String)m_imrsFirstNameAndLastNames.getObject(aoData[COLUMN_USER_ID], "Email") : null;

		XMLAddData.addDataItem( e, "FirstName", firstName );
		XMLAddData.addDataItem( e, "LastName", lastName );
		XMLAddData.addDataItem( e, "Email", email );

		forUserFirstName = (aoData[COLUMN_FOR_USER_ID] != null) ? (String)m_imrsFirstNameAndLastNames.getObject(aoData[COLUMN_FOR_USER_ID], "FirstName") : null;
		forUserLastName = (aoData[COLUMN_FOR_USER_ID] != null) ? (String)m_imrsFirstNameAndLastNames.getObject(aoData[COLUMN_FOR_USER_ID], "LastName") : null;
		forUserUserName = (aoData[COLUMN_FOR_USER_ID] != null) ? (String)m_imrsFirstNameAndLastNames.getObject(aoData[COLUMN_FOR_USER_ID], "UserName") : null;

		XMLAddData.addDataItem( e, "ForUserFirstName", forUserFirstName );
		XMLAddData.addDataItem( e, "ForUserLastName", forUserLastName );
		XMLAddData.addDataItem( e, "ForUserUserName", forUserUserName );

		// The acting user's first and last names looked up above go into the event; the for-user's
		// names are only added as data items.
		IEvent event = EventFactory.getEvent(
			m_sc,
			(Integer)aoData[COLUMN_EVENT_ID],
			(Timestamp)aoData[COLUMN_DATE_TIMESTAMP],
			(Integer)aoData[COLUMN_EVENT_TYPE_ID],
			L10n.getEventTypeShortDescription( m_mapEventTypeInformation, (Integer)aoData[COLUMN_EVENT_TYPE_ID] ),
			(Integer)aoData[COLUMN_OBJECT_ID],
			(String)aoData[COLUMN_OBJECT_NAME],
			(String)aoData[COLUMN_FIELD_NAME],
			(String)aoData[COLUMN_NEW_FIELD_VALUE],
			(String)aoData[COLUMN_OLD_FIELD_VALUE],
			(Integer)aoData[COLUMN_USER_ID],
			(String)aoData[COLUMN_USER_NAME],
			firstName,
			lastName,
			(String)aoData[COLUMN_PARAMETER_1],
			(String)aoData[COLUMN_PARAMETER_2],
			(Integer)aoData[COLUMN_OBJECT_ID_2],
			(String)aoData[COLUMN_INFO_1],
			(String)aoData[COLUMN_INFO_2],
			m_locale
		);
				
		
		Element elDescription = ((m_iCommentStyle == PREFIXED_COMMENTS) ? event.getEventDescriptionAsHTML() :event.getEventDescriptionAsHTMLWithPlainComments());

		// If we can't get a full-blown HTML structure for the event-
		// description, then we just format it as a simple one-dimensional
		// string
		XMLAddData.addDataItem( e, "Description", (elDescription != null) ? (Object)elDescription : event.getEventDescriptionAsText() );
	}
 
	public void formatItem( Element e, int iColumnIndex, String sColumnName, Object o ) throws SQLException, ApplicationException
	{
		// The comparison ignores case, so it matches the DateTimestamp column despite the
		// different casing and gives it date-and-time formatting. Every other column goes to the
		// base formatter.
		if( sColumnName.equalsIgnoreCase( "DateTimeStamp" ) )
			formatDateAndTime( e, sColumnName, (Timestamp)o );
		else
			super.formatItem( e, iColumnIndex, sColumnName, o );
	}

}
