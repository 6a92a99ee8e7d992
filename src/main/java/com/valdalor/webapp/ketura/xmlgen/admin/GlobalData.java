package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * This class generates information on Ketura global data.
 * Global properties are set in the database table tblGlobalProperties.  Global properties
 * are used for settings that are consistent across Ketura and not specific
 * to a particular object type or object.  Examples of global data include: days per month;
 * hours per week; default table page size; date format separator; application title; database
 * backup time; and decimal separator.
 */

public class GlobalData implements IXMLRecordGenerator
{

    /**
     * The permissions required for all method calls for this class.  In this case the permission to view
     * and modify global system properties is required.
     */
    private static final PermissionBase[] m_aiRequiredPermissions =
    {
        Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES
    };
    /**
     * Returns the permissions required for all method calls for this class.
     *
     * @param context Holds the servlet context for the method
     * @param request The object's request
     * @param element The XML element that shall hold generated nodes
     * @return  the permissions required for all method calls for this class.
     */
    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, Element element)
    {
         return m_aiRequiredPermissions;
    }

    /**
     * The following query returns Global settings and properties - it returns a select of  Global setting names and the values of those settings
     * Returns global data including days per month, hours per week, minimum dict word length, date format
     * separator, date format, default table page size etc.
     */
    private static final String SQL_GET_GLOBAL_DATA =
            "SELECT Name, Value FROM tblGlobalProperties ORDER BY Name";

    /**
     * This method generates global information on global settings used in Ketura.  Global settings
     * are stored in the database table tblGlobalProperties with a name column for the property
     * and a value column for the value for that property.
     *
     * The long and short date formats are combined into a single 'DateFormat' item, separated by "::".
     *
     * @param database      The database
     * @param connection    The connection to the database into which to add data
     * @param element       The XML element to generate with the global properties
     * @param context       ServletContext object for the method call
     * @param request       HttpServletRequest object of the method call
     * @param response      HttpServletResponse object for writing to output
     * @param schemaOnly    Tells whether to use only the schema (true) or use data->record-> as well (false)
     */
    public void generate(IDatabase database, Connection connection, Element element, ServletContext context, HttpServletRequest request, HttpServletResponse response, boolean schemaOnly) throws SQLException, ApplicationException
    {

        // The schema declares a fixed set of names, while the data items come from whatever rows
        // tblGlobalProperties holds.
        Element schemaElement = XMLAddData.addSchemaElement( element );

        // All global properties
        XMLAddData.addSchemaItem( schemaElement, "DaysPerMonth", FieldDisplaySizes.SIZE_INTEGER );
        XMLAddData.addSchemaItem( schemaElement, "HoursPerWeek", FieldDisplaySizes.SIZE_INTEGER );
        XMLAddData.addSchemaItem( schemaElement, "HoursPerDay", FieldDisplaySizes.SIZE_INTEGER );
        XMLAddData.addSchemaItem( schemaElement, "MinimumDictWordLength", FieldDisplaySizes.SIZE_INTEGER );
        XMLAddData.addSchemaItem( schemaElement, "DateFormatSeparator", 64 );
        XMLAddData.addSchemaItem( schemaElement, "TimeFormat", 100 );
        XMLAddData.addSchemaItem( schemaElement, "Currency", 3 );
        XMLAddData.addSchemaItem( schemaElement, "CurrencyPosition", 64 );
        // No row is called DateFormat; the value is built at the end from the LongDateFormat and
        // ShortDateFormat rows.
        XMLAddData.addSchemaItem( schemaElement, "DateFormat", 100 );
        XMLAddData.addSchemaItem( schemaElement, "MonthAbbreviation", 3 );
        XMLAddData.addSchemaItem( schemaElement, "WeekAbbreviation", 3 );
        XMLAddData.addSchemaItem( schemaElement, "DayAbbreviation", 3 );
        XMLAddData.addSchemaItem( schemaElement, "HourAbbreviation", 3 );
        XMLAddData.addSchemaItem( schemaElement, "MinuteAbbreviation", 3 );
        XMLAddData.addSchemaItem( schemaElement, "DecimalSeparator", 3 );
        XMLAddData.addSchemaItem( schemaElement, "DefaultTablePageSize", FieldDisplaySizes.SIZE_INTEGER );
        XMLAddData.addSchemaItem( schemaElement, "ApplicationTitle", 64 );
        XMLAddData.addSchemaItem( schemaElement, "DatabaseBackupLocation", 255 );
        XMLAddData.addSchemaItem( schemaElement, "DatabaseShouldBackup", 1 );
        XMLAddData.addSchemaItem( schemaElement, "DatabaseBackupTime", 32 );
        XMLAddData.addSchemaItem( schemaElement, "DigitGroupingSeparator", 1 );

        // Schema-only requests return before the formatter is built and before the query runs.
        if( schemaOnly )
        {
            return;
        }

        // These stay null unless the matching rows are present in the table.
        String longDateFormat = null;
        String shortDateFormat = null;

        // The formatter is taken from the cached global properties before the query, so it
        // reflects the cache rather than the rows read below.
        DecimalFormat formatter = XMLGeneratorUtils.getFormatterForNumberToTwoDecimalPlaces( GlobalProperty.getGlobalPropertiesCached( database, connection ), false );

        Procedure qp = null;

        // ORDER BY Name makes the data items appear in property-name order.
        qp = new QueryProcedure( SQL_GET_GLOBAL_DATA, 0 );

        try
        {
            database.execute( connection, qp );

            InMemoryResultSet ds = qp.getInMemoryResultSet( database );

            // The result set is used without a null check. Every row becomes a data item except
            // the two date-format rows, which are held back and combined.
            for( int i=0;i<ds.getCountRows();i++ )
            {
                // Every Name must be non-null; a null Name throws NullPointerException here.
                if (((String)ds.getObject(i, "Name")).equals("LongDateFormat"))
                {
                    // If the same name appears in more than one row, the later row wins.
                    longDateFormat =(String) ds.getObject(i, "Value");
                }
                else if (((String)ds.getObject(i, "Name")).equals("ShortDateFormat"))
                {
                    shortDateFormat = (String) ds.getObject(i, "Value");
                }
                else
                {
                    // DaysPerMonth/HoursPerWeek/HoursPerDay are formatted to two decimal places
                    if (((String)ds.getObject(i, "Name")).equals("DaysPerMonth") || ((String)ds.getObject(i, "Name")).equals("HoursPerWeek") || ((String)ds.getObject(i, "Name")).equals("HoursPerDay"))
                    {
                        // The stored value must parse as a double. A non-numeric value throws
                        // NumberFormatException, and a null value throws NullPointerException. For
                        // example, a stored "37.5" is passed through the formatter rather than
                        // emitted as text.
                        XMLAddData.addDataItem( element,  (String) ds.getObject(i, "Name"), formatter.format(Double.parseDouble((String)  ds.getObject(i, "Value"))));
                    }
                    else
                    {
                        XMLAddData.addDataItem( element,  (String) ds.getObject(i, "Name"),  (String) ds.getObject(i, "Value") );
                    }
                }
            }
        }
        finally
        {
            // Closing in the finally block releases the procedure even when a row fails to parse.
            qp.close();
        }

        // These asserts run only when assertions are enabled. Otherwise a missing row is
        // concatenated as "null", giving for example "null::dd/MM/yy".
        assert(longDateFormat != null);
        assert(shortDateFormat != null);

        // For example, "dd MMMM yyyy" and "dd/MM/yy" become "dd MMMM yyyy::dd/MM/yy". This item is
        // added after all the property items.
        XMLAddData.addDataItem( element,  "DateFormat", longDateFormat + "::" + shortDateFormat );
    }
}
