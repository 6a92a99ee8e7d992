package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * An extension of the {@link KeturaSAXFormatterImpl} which formats the effort and
 * currency columns of milestone summary data.
 *
 *
 */
public class MilestoneSummaryDataFormatter extends KeturaSAXFormatterImpl
{

    /**
     * The names of the columns which are output as currency values, or as not granted
     * when the current user is denied permission to view the column.
     */
    private static final Set<String>
        CURRENCY_COLUMN_NAMES = new HashSet<String>(6, 1.0f);

    /**
     * The names of the columns which are output as work (effort) values.
     */
    private static final Set<String> EFFORT_COLUMN_NAMES =
        new HashSet<String>(6, 1.0f);

    /**
     * Column names are matched case-sensitively against these sets, unlike the equalsIgnoreCase
     * checks in formatItem.
     */
    static
    {
        EFFORT_COLUMN_NAMES.add("WorkBaseline");
        EFFORT_COLUMN_NAMES.add("WorkPlanned");
        EFFORT_COLUMN_NAMES.add("WorkDone");
        EFFORT_COLUMN_NAMES.add("WorkRemaining");
        EFFORT_COLUMN_NAMES.add("WorkTotal");

        EFFORT_COLUMN_NAMES.add(
            "WorkTotalToWorkPlannedVariance");

        EFFORT_COLUMN_NAMES.add(
            "WorkTotalToWorkBaselineVariance");

        EFFORT_COLUMN_NAMES.add("PlannedWorkRemaining");
        EFFORT_COLUMN_NAMES.add("PlannedWorkTotal");

        EFFORT_COLUMN_NAMES.add("BaselineWorkRemaining");
        EFFORT_COLUMN_NAMES.add("BaselineWorkTotal");
        EFFORT_COLUMN_NAMES.add("WorkPlannedToWorkBaselineVariance");
        EFFORT_COLUMN_NAMES.add("BaselineWorkDone");

    }

    static
    {
        // Currency columns are checked against shouldColumnBeOutput on every value, so hidden cost
        // columns still appear, but as not granted.
        CURRENCY_COLUMN_NAMES.add("WorkBaselineCost");
        CURRENCY_COLUMN_NAMES.add("WorkPlannedCost");
        CURRENCY_COLUMN_NAMES.add("WorkDoneCost");
        CURRENCY_COLUMN_NAMES.add("WorkRemainingCost");
        CURRENCY_COLUMN_NAMES.add("WorkTotalCost");
        CURRENCY_COLUMN_NAMES.add(
            "WorkTotalCostToWorkPlannedCostVariance");
        CURRENCY_COLUMN_NAMES.add(
            "WorkTotalCostToWorkBaselineCostVariance");

        CURRENCY_COLUMN_NAMES.add("PlannedWorkRemainingCost");
        CURRENCY_COLUMN_NAMES.add("PlannedWorkTotalCost");

        CURRENCY_COLUMN_NAMES.add("BaselineWorkRemainingCost");
        CURRENCY_COLUMN_NAMES.add("BaselineWorkTotalCost");

        CURRENCY_COLUMN_NAMES.add(
            "WorkPlannedCostToWorkBaselineCostVariance");
        CURRENCY_COLUMN_NAMES.add("BaselineWorkDoneCost");

    }

    /**
     * Constructs an instance of this class.
     * @param db An instance of {@link IDatabase} used to obtain information about the database.
     *
     * @param conn An open database connection.
     *
     * @param locale The appropriate {@link Locale} to be used while formatting values.
     *
     * @param columnsNotToBeOutput An array containing the names of the columns that should not be
     * output.
     *
     * @throws SQLException If there are problems communicating with the underlying database.
     *
     * @throws ApplicationException If there are other (not SQL) problems.
     */
    public MilestoneSummaryDataFormatter(
        IDatabase db,
        Connection conn,
        Locale locale,
        String[] columnsNotToBeOutput) throws SQLException, ApplicationException
    {
        super(db, conn, locale, columnsNotToBeOutput);
    }

    /**
     * @see KeturaSAXFormatterImpl#formatItem(ContentHandler,
     *      int, String, Object).
     */
    public void formatItem(
        ContentHandler output,
        int index,
        String columnName,
        Object value) throws NumberFormatException, SAXException, SQLException, ApplicationException
    {
        // The not-applicable sentinels are matched by reference, so only those exact instances are
        // replaced by null before the base formatter sees them.
        if (value == XMLGeneratorUtils.DURATION_NOT_APPLICABLE
        || value == XMLGeneratorUtils.PERCENTAGE_NOT_APPLICABLE)
            super.formatItem(output, index, columnName, null);
        else if (columnName.equalsIgnoreCase("WorkBaseline")
        || columnName.equalsIgnoreCase("WorkPlanned")
        || columnName.equalsIgnoreCase("WorkRemaining")
        || columnName.equalsIgnoreCase("WorkDone"))
        {

            // These four columns are not null-checked here, unlike the other effort columns, and
            // are converted through Utils.getNumber.
            this.formatWorkItem(
                output,
                columnName,
                com.valdalor.webapp.ketura.api.Utils.getNumber(value).longValue());
        }
        else if (EFFORT_COLUMN_NAMES.contains(columnName)
        && value != null)
        {

            // This is reached only for non-null values; a null effort value falls through to the
            // base formatter.
            this.formatWorkItem(output, columnName, ((Number) value).longValue());
        }
        else if (CURRENCY_COLUMN_NAMES.contains(columnName)
        && value != null)
        {

            // Currency values must be Numbers, and null values fall through to the base formatter.
            assert value instanceof Number;
            // A hidden currency column produces a permission-not-granted element rather than being
            // omitted.
            if (shouldColumnBeOutput(columnName))
                formatCurrencyItem(output, columnName, (Number) value);
            else
                formatItemPermissionNotGranted(output, columnName);

        }
        else
            super.formatItem(output, index, columnName, value);
    }

    /**
     * @see KeturaSAXFormatterImpl#formatItems(ContentHandler,
     *      String[], Object[])
     */
    public void formatItems(
        ContentHandler output,
        String[] columnNames,
        Object[] values) throws SQLException, ApplicationException, SAXException
    {
        // Every batch goes through the date-aware path, so actual or scheduled date columns are
        // formatted as such.
        formatItemsIncludingActualOrScheduledDates(
            output,
            columnNames,
            values);

    }

}
