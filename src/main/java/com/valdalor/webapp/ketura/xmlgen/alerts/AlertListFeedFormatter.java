package com.valdalor.webapp.ketura.xmlgen.alerts;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.event.EventFactory;
import com.valdalor.webapp.ketura.event.IEvent;
import com.valdalor.webapp.ketura.xmlgen.admin.AuditTrailFormatter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;

/**
 * Used by {@link com.valdalor.webapp.ketura.xmlgen.alerts.AlertListFeed } to format the result set as XML with records in accordance with the
 * Atom specification.
 *
 */
public class AlertListFeedFormatter extends AuditTrailFormatter {

    /*****************************************************************************/
    /*                                                                           */
    /* ~ Constructors                                                            */
    /*                                                                           */
    /*****************************************************************************/


    /**
     * Constructor used for the formating of alert entries obtained from tblEvents.
     *
     * @param database       The IDatabase object used to access the database.
     * @param dbConnection   The DB connection to use.
     * @param context        ServletContext object.
     * @param locale         Locale to use to format the results as HTML
     * @param options        One of the AUDIT_TRAIL_FORMAT_* options which describe in which format/plain text options the
     *                       results of the events must be formatted.
     * @throws SQLException If a database error occurs.
     * @throws ApplicationException If an application error occurs.
     */
    public AlertListFeedFormatter(IDatabase database, Connection dbConnection, ServletContext context,
    		                  Locale locale, int options) throws SQLException, ApplicationException {
        // options is passed on unchanged. AlertListFeed supplies 2.
        super(database, dbConnection, context, locale, options);
    }

     /*************************************************************************/
     /*                                                                       */
     /* ~ Overrridden methods from AuditTrailFormatter                        */
     /*                                                                       */
     /*************************************************************************/


     /**
      * Append the supplied dataItems to the xml document as individual elements. The indices of the
      * dataItemValues follow the column order of {@link AlertList#SQL_ALERT_LIST}.
      * @param root Element object to which this audit trail item will be appended.
      * @param dataItemNames The names of the dataItems
      * @param dataItemValues The values of the dataItems.
      * @throws ApplicationException If an application error occurs.
      * @throws SQLException If a database error occurs.
      */
     @Override
     public void formatItems( Element root, String[] dataItemNames, Object[] dataItemValues )
           throws SQLException, ApplicationException {

         // Index 7 is UserId, the user who caused the event. When it is null, the names and email
         // stay null and the lookup is skipped.
         String userFirstName =      dataItemValues[7] != null ? (String)m_imrsFirstNameAndLastNames.getObject(dataItemValues[7], "FirstName") : null;
         String userLastName =       dataItemValues[7] != null ? (String)m_imrsFirstNameAndLastNames.getObject(dataItemValues[7], "LastName") : null;
         String userEmail =          dataItemValues[7] != null ? (String)m_imrsFirstNameAndLastNames.getObject(dataItemValues[7], "Email") : null;

         // These three items are added for every row, even when their values are null.
         XMLAddData.addDataItem(root, "FirstName", userFirstName);
         XMLAddData.addDataItem(root, "LastName",  userLastName);
         XMLAddData.addDataItem(root, "Email",     userEmail);

         // Index 10 is ForUserId, the user the alert is addressed to. A null id likewise leaves
         // these values null.
         String forUserFirstName =   dataItemValues[10] != null ? (String)m_imrsFirstNameAndLastNames.getObject(dataItemValues[10], "FirstName") : null;
         String forUserLastName =    dataItemValues[10] != null ? (String)m_imrsFirstNameAndLastNames.getObject(dataItemValues[10], "LastName") : null;
         String forUserUserName =    dataItemValues[10] != null ? (String)m_imrsFirstNameAndLastNames.getObject(dataItemValues[10], "UserName") : null;

         XMLAddData.addDataItem(root, "ForUserFirstName", forUserFirstName);
         XMLAddData.addDataItem(root, "ForUserLastName",  forUserLastName);
         XMLAddData.addDataItem(root, "ForUserUserName",     forUserUserName);

         // Create an event.
         IEvent event = EventFactory.getEvent(m_sc,
                                   (Integer)dataItemValues[0],
         		                   (Timestamp)dataItemValues[1],
         		                   (Integer)dataItemValues[2],
         		                   L10n.getEventTypeShortDescription(m_mapEventTypeInformation, (Integer)dataItemValues[2]),
                                   (Integer)dataItemValues[3],
                                   (String)dataItemValues[9],
                                   (String)dataItemValues[4],
         		                   (String)dataItemValues[5],
         		                   (String)dataItemValues[6],
         		                   (Integer)dataItemValues[7],
         		                   (String)dataItemValues[8],
         		                   userFirstName,
         		                   userLastName,
                                   (String)dataItemValues[11],
         		                   (String)dataItemValues[12],
         		                   (Integer)dataItemValues[13],
         		                   (String)dataItemValues[14],
         		                   (String)dataItemValues[15],
         			               m_locale,
         			               L10n.getEventTypeExtendedDescription(m_mapEventTypeInformation, (Integer)dataItemValues[2]));

         // The entry title is the plain-text event description built from the row and the locale.
         XMLAddData.addDataItem(root, "Title", event.getEventDescriptionAsText() );

         // The entry id is derived from EventId, e.g. EventId 42 gives an id ending in
         // "AlertId-42". It stays the same each time that event appears in the feed.
         XMLAddData.addDataItem(root, "Id", "tag:ketura.valdalor.com,2008:AlertId-" + ((Integer)dataItemValues[0]).toString());

         // The alternate link is the URL of the object the event refers to.
         XMLAddData.addDataItem(root, "LinkAlternate", event.getObjectURL());

         // The entry's update time comes from DateTimestamp, not from the time the feed is
         // generated.
         formatDateAndTimeInRFC3339Format(root, "Updated", (Timestamp)dataItemValues[1]);

         // Content is added in both branches, so every entry gets a Content item even without an
         // extended description.
         if (event.getEventDescriptionExtendedAsHTML() != null) {
              XMLAddData.addDataItem(root, "Content",  event.getEventDescriptionExtendedAsHTML());
         } else  {
             XMLAddData.addDataItem(root, "Content",  (String)null);
         }

     }

}
