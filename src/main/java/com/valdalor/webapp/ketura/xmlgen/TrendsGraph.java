package com.valdalor.webapp.ketura.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.svg.Graph;
import com.valdalor.webapp.ketura.servlet.svg.GraphSeries;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This class generates the data for the project plan or milestone trends graph subpages.
 * One record is output to the data feed for every day between the earliest and the latest snapshot dates. Each record
 * contains the <i>Date</i> and one value for each of the five series. The value of the <i>Style</i> parameter selects
 * whether the work column names (<i>WorkBaseline</i>, <i>WorkPlanned</i>, <i>WorkTotal</i>, <i>WorkDone</i>,
 * <i>WorkRemaining</i>) or the cost column names (<i>WorkBaselineCost</i>, <i>WorkPlannedCost</i>,
 * <i>WorkTotalCost</i>, <i>WorkDoneCost</i>, <i>WorkRemainingCost</i>) are used.
 */
public class TrendsGraph implements IXMLSAXRecordsetGenerator {
    /**
     * The column names to use for a work style graph. The columns must be in the order:
     * WorkBaseline/WorkBaselineCost, WorkPlanned/WorkPlannedCost, WorkTotal/WorkTotalCost, WorkDone/WorkDoneCost and
     * WorkRemaining/WorkRemainingCost.
     * */
    private static final String[] COLUMN_NAMES_FOR_STYLE_WORK =
        new String[] {"WorkBaseline", "WorkPlanned", "WorkTotal", "WorkDone", "WorkRemaining"};

    /**
     * The column names to use for a cost style graph. The columns must be in the order:
     * WorkBaseline/WorkBaselineCost, WorkPlanned/WorkPlannedCost, WorkTotal/WorkTotalCost, WorkDone/WorkDoneCost and
     * WorkRemaining/WorkRemainingCost.
     * */
    private static final String[] COLUMN_NAMES_FOR_STYLE_COST =
        new String[] {"WorkBaselineCost", "WorkPlannedCost", "WorkTotalCost", "WorkDoneCost", "WorkRemainingCost"};

    /* (non-Javadoc)
     * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator#generateSAX(com.valdalor.application.db.IDatabase,
     * java.sql.Connection, com.valdalor.xml.KtDataItem, org.xml.sax.ContentHandler, javax.servlet.ServletContext,
     * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int, int, boolean) */
    public void generateSAX(IDatabase iDatabase, Connection iConnection, KtDataItem iDataItem,
        ContentHandler iContentHandler, ServletContext iServletContext, HttpServletRequest iRequest,
        HttpServletResponse iResponse, int iMetaIndex, int iMetaSubIndex, boolean iSchemaOnly)
        throws SQLException, ApplicationException, SAXException {
        if (iSchemaOnly) {
            return;
        }

        /* Determine we're graphing on a project plan (type 1) or milestone (type 2).*/
        Integer sIdentifier = null;
        int sType;
        if (ValueVerifier.doesParameterExist(iRequest, "ProjectPlanId")) {
            sIdentifier = ValueVerifier.parseParameterValueAsInteger(iRequest, "ProjectPlanId", true, false,
                Admin.getDigitGroupingSeparator(iDatabase, iConnection));

            sType = 1;
        } else {
            sIdentifier = ValueVerifier.parseParameterValueAsInteger(iRequest, "MilestoneId", true, false,
                Admin.getDigitGroupingSeparator(iDatabase, iConnection));
            sType = 2;
        }

        if (sIdentifier == null) {
            throw new IllegalArgumentException("iObjectId must not be null.");
        }

        /* The style of the graph.*/
        int sStyle = ValueVerifier.parseParameterValueAsInteger(iRequest, "Style", true, true,
            Admin.getDigitGroupingSeparator(iDatabase, iConnection));

        /* The earliest/latest dates to graph. For every date between these dates, data will be added to the data
         * feed.*/
        Timestamp sEarliestDateTimestampToGraph =
            Graph.getEarliestDateOfSnapshotData(iDatabase, iConnection, sType, sIdentifier);
        Timestamp sLatestDateTimestampToGraph = Graph.getLatestDateOfSnapshotData();

        /* The data for the graph from snapshots.*/
        GraphSeries[] sSeries =
            Graph.getDataForTrendsGraph(iDatabase, iConnection, iRequest, iServletContext, sType, sStyle, sIdentifier,
                sEarliestDateTimestampToGraph, sLatestDateTimestampToGraph);

        if (sSeries[0].getData().length == 0) {
            /* If there is no data to graph, output an empty record.*/
            XMLSAXAddData.startRecordElement(iContentHandler);
            XMLSAXAddData.endRecordElement(iContentHandler);

            XMLSAXAddData.addMetaItem(iContentHandler, iMetaIndex, iMetaSubIndex, 0);
            return;
        }

        double sEarliestDateModifiedJulianDateNoTime =
            Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(sEarliestDateTimestampToGraph);
        double sLatestDateModifiedJulianDateNoTime =
            Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(sLatestDateTimestampToGraph);

        /* The number of days that will be graphed.*/
        int sNumberOfDays = (int) (sLatestDateModifiedJulianDateNoTime - sEarliestDateModifiedJulianDateNoTime) + 1;

        /* Iterate over each date, adding the data to the data feed.*/
        for (double i = sEarliestDateModifiedJulianDateNoTime; i <= sLatestDateModifiedJulianDateNoTime; i++) {
            int sArrayIndex = ((int) i) - (int) sEarliestDateModifiedJulianDateNoTime;

            /* The column names to use. The columns must be in the order:
             * WorkBaseline/WorkBaselineCost, WorkPlanned/WorkPlannedCost, WorkTotal/WorkTotalCost,
             * WorkDone/WorkDoneCost and WorkRemaining/WorkRemainingCost.*/
            String[] sColumnNames;
            if (sStyle == 1) {
                sColumnNames = COLUMN_NAMES_FOR_STYLE_WORK;
            } else {
                sColumnNames = COLUMN_NAMES_FOR_STYLE_COST;
            }

            XMLSAXAddData.startRecordElement(iContentHandler);
            XMLSAXAddData.addDataItem(iContentHandler, "Date", Admin.getSystemLongDateFormat(iDatabase, iConnection,
                Localization.getPreferredSupportedLocaleFromRequest(iServletContext, iRequest)).format(
                Scheduler.getTimestampFromModifiedJulianDate(i - 1)));
            XMLSAXAddData.addDataItem(iContentHandler, sColumnNames[0], String
                .valueOf(sSeries[0].getData()[sArrayIndex]));
            XMLSAXAddData.addDataItem(iContentHandler, sColumnNames[1], String
                .valueOf(sSeries[1].getData()[sArrayIndex]));
            XMLSAXAddData.addDataItem(iContentHandler, sColumnNames[2], String
                .valueOf(sSeries[2].getData()[sArrayIndex]));
            XMLSAXAddData.addDataItem(iContentHandler, sColumnNames[3], String
                .valueOf(sSeries[3].getData()[sArrayIndex]));
            XMLSAXAddData.addDataItem(iContentHandler, sColumnNames[4], String
                .valueOf(sSeries[4].getData()[sArrayIndex]));
            XMLSAXAddData.endRecordElement(iContentHandler);
        }

        XMLSAXAddData.addMetaItem(iContentHandler, iMetaIndex, iMetaSubIndex, sNumberOfDays);
    }

    /* (non-Javadoc)
     * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator#getRequiredPermissions(javax.servlet.ServletContext,
     * javax.servlet.http.HttpServletRequest, com.valdalor.xml.KtDataItem) */
    public PermissionBase[] getRequiredPermissions(ServletContext iServletContext, HttpServletRequest iRequest,
        KtDataItem iDataItem) {
        if (ValueVerifier.doesParameterExist(iRequest, "ProjectPlanId")) {
            return new PermissionBase[] {Permission.PERMISSION_VIEW_PROJECTS};
        } else {
            return new PermissionBase[] {Permission.PERMISSION_VIEW_MILESTONES};
        }
    }
}
