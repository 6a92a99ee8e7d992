package com.valdalor.webapp.ketura.xmlgen.alerts;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;
import com.valdalor.webapp.ketura.xmlgen.admin.AuditTrailFormatter;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generates a list of all of the current alerts for a user.
 *
 */
public class AlertList implements IXMLRecordsetGenerator {

    /*************************************************************************/
    /*                                                                       */
    /* ~ Constants                                                           */
    /*                                                                       */
    /*************************************************************************/

    protected static final String[] PERMITTED_SORT_BY_VALUES = {"DateTimestamp"};

    /**
     * An empty array means a caller needs no permission. Rows are still limited to the logged-on
     * user by the query. This field is static and not final, so every instance shares it.
     */
    static PermissionBase[] m_aRequiredPermissions = new PermissionBase[0];

    /**
     * AlertListFeedFormatter reads each row by position: 0 EventId through 15 Info2. Reordering,
     * adding or removing a column here shifts those indices and breaks its casts. Only uncleared
     * events (Cleared = 0) addressed to the single user bound to ForUserId are listed.
     */
    protected static final String SQL_ALERT_LIST = "SELECT " +
    "    EventId, " +
    "    DateTimestamp, " +
    "    EventTypeId, " +
    "    ObjectId, " +
    "    FieldName, " +
    "    NewFieldValue, " +
    "    OldFieldValue, " +
    "    UserId, " +
    "    UserName, " +
    "    ObjectName, " +
    "    ForUserId, " +
    "    Parameter1, " +
    "    Parameter2, " +
    "    ObjectId2, " +
    "    Info1, " +
    "    Info2 " +
    "FROM tblEvents " +
    "WHERE tblEvents.ForUserId = ? " +
    "AND tblEvents.Cleared = 0 ";



    /*************************************************************************/
    /*                                                                       */
    /* ~ IXMLRecordSetGenerator methods                                      */
    /*                                                                       */
    /*************************************************************************/

    /**
     * Gets a list of alert information formatted for display in the web client.
     * <p>
     *
     * @param database      The IDatabase object used to access the database.
     * @param dbConnection  The DB connection to use to generate the xml.
     * @param xml           Root element in which the xml is created.
     * @param context       ServletContext object.
     * @param request      A valid http servlet request object.
     * @param response     A valid http servlet response object.
     * @param first         The row number that should be generated as the first record.
     * @param last          The row number that should be generated as the last record.
     * @param schemaOnly    Flag whether the generator should only process parameters without doing any actual work.
     * @throws SQLException If a database error occurs.
     * @throws ApplicationException An ApplicationException containing a fault code that can be interpreted by
     *                            the user interface and a short human readable message.
     */
    public void generate(IDatabase database, Connection dbConnection, Element xml, ServletContext context,
            HttpServletRequest request, HttpServletResponse response, int first, int last, boolean schemaOnly)
            throws SQLException, ApplicationException {

    	// A schema-only request reads and writes nothing. The parameters are not checked here either.
    	if (schemaOnly) {
    		return;
    	}

        // The formatter uses the request's preferred supported locale. Options 0 is used here; the
        // feed uses 2 instead.
        AuditTrailFormatter formattingSupport =
			new AuditTrailFormatter(database, dbConnection, context, Localization.getPreferredSupportedLocaleFromRequest(context, request), 0);

        // The user can only sort by the values in PERMITTED_SORT_BY_VALUES, which is just
        // DateTimestamp.
        SortableQueryProcedure procedure = new SortableQueryProcedure(SQL_ALERT_LIST, request, xml, PERMITTED_SORT_BY_VALUES);

        // The array binds the single placeholder in SQL_ALERT_LIST, ForUserId, to the logged-on
        // user. first and last bound which rows are emitted.
        XMLAddData.addRecordsFromProcedure(xml, formattingSupport, database, dbConnection, procedure,
                new Object[] { User.getLoggedOnUserId(request) }, first, last);

    }

    /**
     * Get a list of the permissions that a user is required to have in order
     * to generate the XML for this record.
     *
     * @param context       ServletContext object.
     * @param request      A valid http servlet request object.
     * @param xml           Root element in which the xml is created.
     * @return A list of the permissions that a user is required to have in order
     * to generate the XML for this record.
     */
    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, Element xml) {

    		return m_aRequiredPermissions;
        }
}
