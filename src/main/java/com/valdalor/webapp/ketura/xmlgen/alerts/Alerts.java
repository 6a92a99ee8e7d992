package com.valdalor.webapp.ketura.xmlgen.alerts;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Base class for the generators of Alerts.
 *
 */
abstract class Alerts implements IXMLSAXRecordGenerator {



    /*************************************************************************/
    /*                                                                       */
    /* ~ Constants                                                           */
    /*                                                                       */
    /*************************************************************************/

    private static final String RECORD_SUFFIX_PARAMETER_ONE = "_Parameter1";
    private static final String RECORD_SUFFIX_PARAMETER_TWO = "_Parameter2";
    private static final String RECORD_PREFIX_ALERT_TYPE_ID = "AlertTypeId_";
    /**
     * Rows are read by column name, so every subclass SQL must return columns named AlertTypeId,
     * Parameter1 and Parameter2. Any other selected columns are ignored.
     */
    private static final String COLUMN_NAME_ALERT_TYPE_ID   = "AlertTypeId";
    private static final String COLUMN_NAME_PARAMETER_ONE   = "Parameter1";
    private static final String COLUMN_NAME_PARAMETER_TWO   = "Parameter2";


    /*************************************************************************/
    /*                                                                       */
    /* ~ Abstract Methods                                                    */
    /*                                                                       */
    /*************************************************************************/

    /**
     * Returns a SQL statement that is to be used to obtain the list of alert types and the values for
     * the parameters required for showing these alerts.
     *
     * @return A string.
     */
    public abstract String getSqlStatement();


    /*************************************************************************/
    /*                                                                       */
    /* ~ Overriden IXMLRecordGenerator methods                               */
    /*                                                                       */
    /*************************************************************************/

    /**
     * Returns the permissions required to generate this record. No permission is required.
     *
     * @param context             the servlet context to use.
     * @param req            the servlet request object.
     * @param dataItem            the data item for which the record is generated.
     * @return NO_PERMISSION_REQUIRED.
     * @throws ApplicationException if there is a Ketura level error.
     */

    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest req, KtDataItem dataItem) throws ApplicationException  {
        // Any caller may generate this record. The subscriptions returned are still restricted to
        // the logged-on user by the SQL.
        return NO_PERMISSION_REQUIRED;
    }



	/**
     * Return list of alert types and parameters required by these alerts. Note that the SQL that gets the
     * alert types must already have the userId and objectId filtering applied.
     *
     * @param database            the database to use.
     * @param dbConnection   the connection which is being used to generate this report. It is provided to be used by implementors who themselves
     *                            need to execute SQL queries.
     * @param dataItem            the data item for which the record is generated.
     * @param xml                 the content handler into which this generator is supposed to add it's data.
     * @param context             the servlet context to use.
     * @param req            the servlet request object.
     * @param res           the servlet response object.
     * @param schemaOnly          controls whether the generator is to perform the main part of it's functionality or only
     *                            check request it's parameters.
     * @throws ApplicationException if there is a Ketura level error.
     * @throws SQLException if there a database error.
     * @throws SAXException if there an error occurs handling XML.
     */
     public void generateSAX(IDatabase database, Connection dbConnection, KtDataItem dataItem, ContentHandler xml, ServletContext context,
    		 HttpServletRequest req, HttpServletResponse res, boolean schemaOnly) throws SQLException, ApplicationException, SAXException {



		// For a schema-only request the objectId attribute is not read and no query runs.
		if (schemaOnly) {
			return;
		}

		// Get the value of the objectId that this action applies to; if it is null no objectId filtering is applied
		Integer objectId   = XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(req, dataItem);

		// The array order must match the placeholders in every getSqlStatement(): the user id
		// first, then objectId twice. objectId is passed twice because the filter clause uses it
		// in two places.
		InMemoryResultSet imrs = Utils.getInMemoryResultSet(database, dbConnection, new Object[] { User.getLoggedOnUserId(req), objectId , objectId }, getSqlStatement());


		for (int currentRow = 0;currentRow < imrs.getCountRows();currentRow++) {

			// AlertTypeId must come back as a non-null Integer. A null value throws here.
			String AlertTypeIdAsString = ((Integer)imrs.getObject(currentRow, COLUMN_NAME_ALERT_TYPE_ID)).toString();

       		  String Parameter1 =  (String)imrs.getObject(currentRow, COLUMN_NAME_PARAMETER_ONE);
       		  String Parameter2 =  (String)imrs.getObject(currentRow, COLUMN_NAME_PARAMETER_TWO);

  			   // For AlertTypeId 7 this emits "AlertTypeId_7", "AlertTypeId_7_Parameter1" and
  			   // "AlertTypeId_7_Parameter2". If two rows share a type, for example without
  			   // objectId filtering, the same names are emitted twice.
  			   XMLSAXAddData.addDataItem(xml, RECORD_PREFIX_ALERT_TYPE_ID + AlertTypeIdAsString, AlertTypeIdAsString);
  			   XMLSAXAddData.addDataItem(xml, RECORD_PREFIX_ALERT_TYPE_ID + AlertTypeIdAsString + RECORD_SUFFIX_PARAMETER_ONE, Parameter1);
  			   XMLSAXAddData.addDataItem(xml, RECORD_PREFIX_ALERT_TYPE_ID + AlertTypeIdAsString + RECORD_SUFFIX_PARAMETER_TWO, Parameter2);

		}

     }
}
