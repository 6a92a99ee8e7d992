package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * The KetuRA formatter for formatting user activity of work entries grouped by
 * component.
 */
class UserActivityByComponentFormatter extends KeturaSAXFormatterImpl
{
    /**
     * Written straight after each WorkDone item, carrying the name of the display unit the value
     * was converted to.
     */
    private static final String ITEMNAME_WORK_DONE_UNITS = "WorkDoneUnits";

    /**
     * Not a query column. It is computed and appended once after each record's own items.
     */
    private static final String ITEMNAME_WORK_DONE_COST = "WorkDoneCost";

    private static final String ITEMNAME_WORK_DONE = "WorkDone";

    /**
     * Matched ignoring case against the query's HourlyCost column.
     */
    private static final String ITEMNAME_HOURLY_COST = "HourlyCost";

    /**
     * @param database
     *            The database used to query data.
     * @param connection
     *            The current connection.
     * @param locale
     *            The currently selected locale.
     * @param aCurrentColumnsNotToBeOutput
     *            The currently columns to be omitted in the generated XML
     *            transformation.
     * @throws SQLException
     *             Thrown if there is a problem reading element configuration
     *             data from the database (used by the base class).
     * @throws ApplicationException
     * @see KeturaSAXFormatterImpl
     */
    public UserActivityByComponentFormatter(
            IDatabase database,
            Connection connection,
            Locale locale,
            String[] aCurrentColumnsNotToBeOutput) throws SQLException,
            ApplicationException
    {
        super(database, connection, locale, aCurrentColumnsNotToBeOutput);
    }

    /**
     * This will output all the columns in the <code>itemNames</code> and
     * <code>itemValues</code> except the hourly cost, and in the end a new item
     * for the work done cost will output.
     * 
     * @param contentHandler
     *            SAX content handler
     * @param itemNames
     *            Array of item names in the current record
     * @param itemValues
     *            Array of item values in the current record
     * 
     * @see KeturaSAXFormatterImpl#formatItems
     */
    @Override
    public void formatItems(
            ContentHandler contentHandler,
            String[] itemNames,
            Object[] itemValues) throws SQLException,
            ApplicationException,
            SAXException
    {
        if (itemNames.length != itemValues.length)
        {
            throw new IllegalArgumentException(
                    "There must be the same number "
                            + "of elements in asItemNames and "
                            + "aobjItemValues.");
        }

        // Either value stays null if its column is absent from the record, and the cost
        // calculation then treats it as 0.
        Number workDone = null;
        Integer hourlyCost = null;
        for (int i = 0; i < itemNames.length; i++)
        {
            if (itemNames[i].equalsIgnoreCase(ITEMNAME_HOURLY_COST))
            {
                // The rate is never written item by item; it is only used to derive the cost. Any
                // value that is not an Integer fails this cast.
                hourlyCost = (Integer) itemValues[i];
            }
            else
            {
                if (itemNames[i].equalsIgnoreCase(ITEMNAME_WORK_DONE))
                {
                    workDone = Utils.getNumber(itemValues[i]);
                }
                // formatItem receives a 1-based index.
                formatItem(contentHandler, i + 1, itemNames[i], itemValues[i]);
            }
        }

        // Missing work or rate counts as zero, so a record without an hourly cost produces a cost
        // of 0.
        final double workDoneCost = XMLGeneratorUtils
                .calculateCurrencyRoundedCost(
                        (workDone == null) ? 0l : workDone.longValue(),
                        (hourlyCost == null) ? 0l : hourlyCost.intValue(),
                        shouldCurrencyValuesBeOutputToTwoDecimalPlaces());

        // HourlyCost is hidden exactly when the user lacks cost permission, so this check also
        // serves as the permission test for the derived cost.
        if (shouldColumnBeOutput(ITEMNAME_HOURLY_COST))
        {
            formatCurrencyItem(
                    contentHandler,
                    ITEMNAME_WORK_DONE_COST,
                    workDoneCost);
        }
        else
        {
            formatItemPermissionNotGranted(
                    contentHandler,
                    ITEMNAME_WORK_DONE_COST);
        }
    }

    /**
     * This will output the value for <code>ITEMNAME_WORK_DONE</code> based on
     * the current work effort display units selected, followed by the units.
     * 
     * @param contentHandler
     *            SAX content handler
     * @param itemName
     *            Item name
     * @param itemValue
     *            Item value
     * @throws NumberFormatException
     *             Thrown if there is an error formatting the value to the work
     *             effort display unit.
     * @throws SAXException
     *             Thrown if there is an error in outputting XML data
     * @throws SQLException
     *             Used by base method.
     * @throws ApplicationException
     *             Used by base method.
     * 
     * @see KeturaSAXFormatterImpl#formatItem
     */
    @Override
    public void formatItem(
            ContentHandler contentHandler,
            int asItemNameIndex,
            String itemName,
            Object itemValue) throws NumberFormatException,
            SAXException,
            SQLException,
            ApplicationException
    {
        // The value is converted to Long through its string form. A value that does not print as a
        // whole number, such as a decimal, raises NumberFormatException.
        if (itemName.equalsIgnoreCase(ITEMNAME_WORK_DONE))
        {
            XMLSAXAddData.addDataItem(contentHandler, itemName, XMLGeneratorUtils
                    .formatWorkValue(
                            m_dfTimeUnit,
                            m_mapOfSystemProperties,
                            m_iWorkEffortDisplayUnits,
                            Long.valueOf(Utils.getNumber(itemValue).toString())));

            // The units go in a separate item after the value, so the value itself stays numeric.
            XMLSAXAddData.addDataItem(
                    contentHandler,
                    ITEMNAME_WORK_DONE_UNITS,
                    m_sWorkEffortDisplayUnits);
        }
        else if (itemName.equalsIgnoreCase(ITEMNAME_WORK_DONE_COST))
        {
            // Follows the same rule as formatItems: the cost is shown only when HourlyCost may be
            // shown.
            if (shouldColumnBeOutput(itemName))
            {
                XMLSAXAddData.addDataItem(
                        contentHandler,
                        itemName,
                        (itemValue == null) ? null : itemValue.toString());
            }
            else
            {
                XMLSAXAddData.addDataItem(
                        contentHandler,
                        itemName,
                        "NO_PERMISSION");
            }
        }
        else
        {
            XMLSAXAddData.addDataItem(contentHandler, itemName,
                    (itemValue == null) ? null : itemValue.toString());
        }
    }
}
