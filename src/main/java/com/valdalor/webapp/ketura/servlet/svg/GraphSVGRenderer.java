package com.valdalor.webapp.ketura.servlet.svg;

import com.valdalor.appserver.I18nUtils;
import com.valdalor.webapp.ketura.constants.L10n;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Renders a graph as SVG. A graph may contain several series, each drawn as
 * bars or lines, and the vertical axis is scaled to fit the data. This
 * renderer also draws a legend and a title. <BR>
 * <BR>
 * Series types: 100 bars; 101 line; 102 line with markers; 103 line without
 * zero points; 104 line without zero points, with markers; 105 line stack;
 * 106 line stack without zero points; 107 stepped line stack (emulated bars).
 */
public class GraphSVGRenderer extends SVGRendererBase {

	/** Minimum number of pixels per tick on the horizontal (x) axis. */
	protected static final int MIN_CX_PER_TICK = 50;

	/** Minimum number of pixels per tick on the vertical (y) axis. */
	protected static final int MIN_CY_PER_TICK = 25;

	/** Value of the vertical scale when there is no data to display. */
	private static final int Y_EXTENT_DEFAULT = 10;

	/** Series type: bar graph. */
	public static final int SERIES_TYPE_BAR = 0;

	/** Series type: line graph. */
	public static final int SERIES_TYPE_LINE = 1;

	/** Once the bars are narrower than this, the gaps between them are removed. */
	private static final int CX_MINIMUM_BAR_BEFORE_REMOVING_GAPS = 5;

	/** This many pixels of white space is left inside the left and right edges */
	private static final int CX_INTERNAL_GRAPH_BORDER = 5;

	/** Size of the legend bar. */
	private static final int CX_LEGEND_BAR = 12;

	/** Size of the legend bar. */
	private static final int CY_LEGEND_BAR = 12;

	/** ... so there's some space between the legend labels and the legend bars */
	private static final int CX_LEGEND_BAR_LABEL_BORDER = 2;

	/** Legend is this many pixels under the graph. */
	private static final int Y_LEGEND_OFFSET = 10;

	/** Pixels between the x axis and the x axis labels ("June 15" etc.). */
	private static final int Y_XAXIS_TEXT_OFFSET = 10;

	/**
	 * The baseline of a y axis label will be this many pixels below its
	 * nominal position.
	 */
	private static final int Y_YAXIS_TEXT_OFFSET = 4;

	/** Pixels between the graph and the labels of the vertical axis. */
	private static final int X_YAXIS_TEXT_OFFSET = 5;

	/** Height of the x axis labels. */
	private static final int CY_XAXIS_TEXT = 27;

	/** This many pixels per digit in each label on the vertical axis. */
	private static final int CX_YAXIS_TEXT_PER_DIGIT = 5;

	/**
	 * The objects to which the graph applies; the ordering is the horizontal
	 * ordering of the series.
	 */
	private final Object[] m_aobjXAxisLabels;

	/** Series to graph. */
	private final GraphSeries[] m_aseries;

	/** The maximum value on the Y axis. */
	private final double m_dYExtent;

	/** The interval between ticks on the Y axis: 1 means there is a tick every 1. */
	private final double m_dYTickInterval;

	/** Width of the part of the graph where bars etc. are drawn. */
	private final int m_iCxGraphRegion;

	/** Pixels per bar. */
	private double m_dBarWidth;

	private double m_dInterBarGapWidth;

	/**
	 * The date format for the labels on the x axis; <code>null</code> if the
	 * labels are strings rather than dates.
	 */
	private final SimpleDateFormat m_sdfDateFormat;

	public GraphSVGRenderer(PrintWriter outMarkup, String strTitle, String strSubtitle,
		Object[] aobjXAxisLabels, GraphSeries[] aseries, LegendItem[] aggLegendItems,
		int width, int height, Date dtStart, Date dtEnd, Locale locale, SimpleDateFormat sdfLong,
		SimpleDateFormat sdfShort)
	{
		super(outMarkup, strTitle, strSubtitle, aggLegendItems, width, height, locale, sdfLong,
			sdfShort);

		// A null label array fails both tests, so it is rejected here too.
		if (!(aobjXAxisLabels instanceof Date[]) && !(aobjXAxisLabels instanceof String[]))
			throw new IllegalArgumentException("aobjXAxisLabels must be of type Date[] or String[].");

		if ((dtStart != null || dtEnd != null) && !(aobjXAxisLabels instanceof Date[]))
			throw new IllegalArgumentException(
				"aobjXAxisLabels must be of type Date[] if dtStart or dtEnd are specified.");

		if (aseries == null)
			throw new NullPointerException("aseries must not be null");
		if (aseries.length < 1)
			throw new IllegalArgumentException("aseries must contain at least one series");
		m_aseries = aseries;
		m_aobjXAxisLabels = aobjXAxisLabels;

		// The order matters. The length check and all sizing read the x axis labels, so they must
		// be stored first. The tick interval reads the extent. The graph width needs both for its
		// label digit space. Bar width needs the graph width, the gap needs the bar width, and the
		// date format needs the x tick interval, which needs the graph width.
		checkSeriesEqualLengths();
		m_dYExtent = calculateYExtent();
		m_dYTickInterval = calculateYTickInterval();

		m_iCxGraphRegion = calculateCxGraphRegion();
		m_dBarWidth = calculateBarWidth();
		// This runs after the extent is computed, so a bar series turned into type 107 here was
		// still counted as a bar when the vertical scale was chosen.
		adjustSeriesTypes();
		m_dInterBarGapWidth = calculateInterBarGapWidth();

		m_sdfDateFormat = calculateDateFormat(dtStart, dtEnd);
	}

	private final void adjustSeriesTypes() {
		// If the bars are narrower than this, every bar series is drawn as a
		// stepped line stack instead.
		if (m_dBarWidth < 5.0)
			for (int i = 0; i < m_aseries.length; ++i)
				if (m_aseries[i].getType() == 100)
					m_aseries[i].setType(107);
	}

	/**
	 * Draws all of the series: bars first, then line stacks, then the other
	 * line series.
	 */
	private final void drawSeries() {
		// ... totals of each bar and stacked line so far (one element per point; this
		// series must be the same length as the x axis array)
		double[] adBarTotal = new double[getDataPointCount()];
		// Stacked lines keep running totals separate from the bars, so bars and stacked lines
		// never stack on each other; emulated bars (107) stack on the bars' totals. Non-stacked
		// lines receive this array but do not add it to their values.
		double[] adStackTotal = new double[getDataPointCount()];

		// Draw bar series in the order they appear, so that the bars of the first series
		// are drawn first...
		openShadowGroup();
		// The first series' bars are lowest in each stack.
		for (int i = 0; i < m_aseries.length; ++i)
			if (m_aseries[i].getType() == 100)
				drawBarSeries(m_aseries[i], adBarTotal);

		// ... draw all of the line stacks in "inverse" order ...
		String strStackPathElements = "";
		// Each stacked path is prepended, so the last stacked series is written first and earlier
		// ones are painted over it. Every stacked area reaches down to the graph's zero line, so
		// drawing in array order would hide the lower series. The stack totals still build up in
		// array order.
		for (int i = 0; i < m_aseries.length; ++i)
			if (isStackedLineType(m_aseries[i].getType()))
				strStackPathElements =
					getPathElementForLineSeries(m_aseries[i],
						m_aseries[i].getType() == 107 ? adBarTotal : adStackTotal) + '\n'
						+ strStackPathElements;
		// Nothing is written when no series is stacked.
		if (strStackPathElements.length() != 0)
			write(strStackPathElements);

		// ... draw all of the remaining line series in order
		for (int i = 0; i < m_aseries.length; ++i)
			if (isNonStackedLineType(m_aseries[i].getType()))
				drawLineSeries(m_aseries[i], adStackTotal);
		closeShadowGroup();
	}

	private final boolean areBarsStacked() {
		// Always true: bar values add up in adBarTotal, so bar series stack.
		return true;
	}

	private final boolean isNonStackedLineType(int series) {
		return series == 101 || series == 102 || series == 103 || series == 104;
	}

	private final boolean isStackedLineType(int series) {
		return series == 105 || series == 106 || series == 107;
	}

	private final boolean isDoNotDrawZerosLineType(int series) {
		return series == 103 || series == 104 || series == 106;
	}

	/**
	 * Draws a line series, with markers at the data points for the types that
	 * have them.
	 */
	private final void drawLineSeries(GraphSeries gsSeries, double[] adStackTotal) {
		// Nothing to draw?
		if (gsSeries.getData().length == 0) return;

		write(getPathElementForLineSeries(gsSeries, adStackTotal));
		// Only types 102 and 104 get markers.
		if (gsSeries.getType() == 104 || gsSeries.getType() == 102)
			write(getPathElementForLineSeriesMarkers(gsSeries, adStackTotal));
	}

	/**
	 * Returns the line <code>path</code> element for the series.
	 */
	private final String getPathElementForLineSeries(GraphSeries gsSeries, double[] adStackTotal) {
		String strClass =
			isStackedLineType(gsSeries.getType()) ? "barSeries" : "lineSeries";
		// Stacked lines use the barSeries class with their series number, so they look like the
		// bar series of that number.
		return I18nUtils.replace("<path class='{0}' d='{1}'/>", strClass
			+ String.valueOf(gsSeries.getSeries()), getPathFromSeries(gsSeries, adStackTotal));
	}

	private final String getPathElementForLineSeriesMarkers(GraphSeries gsSeries,
		double[] adStackTotal)
	{
		String strPathFromSeries = getPathMarkerPointsFromSeries(gsSeries, adStackTotal);
		// When every point is skipped, no element is written.
		if (strPathFromSeries.length() == 0) return "";

		// Every series uses the same marker definition; only the class differs.
		return I18nUtils
			.replace(
				"<path class='{0}' d='{1}' marker-start='url(#lineSeries1)' marker-end='url(#lineSeries1)' marker-mid='url(#lineSeries1)'/>",
				(isStackedLineType(gsSeries.getType()) ? "barSeries" : "lineSeries")
					+ String.valueOf(gsSeries.getSeries()), strPathFromSeries);
	}

	/**
	 * Returns the marker points for the given line series; zero points are
	 * left out for the types that do not draw zeros.
	 */
	private final String getPathMarkerPointsFromSeries(GraphSeries gsSeries, double[] adStackTotal)
	{
		assert gsSeries.getData().length > 0;

		// Other than the zero points, all of the markers are on the heights
		// of the data points.
		StringBuffer strbuf = new StringBuffer(8 * gsSeries.getData().length);
		for (int iDataPoint = 0; iDataPoint < gsSeries.getData().length; ++iDataPoint)
			if (gsSeries.getData()[iDataPoint] != 0.0
				|| !isDoNotDrawZerosLineType(gsSeries.getType())) {
				// Each point is its own one-point subpath, so markers land on every point and no
				// line joins them.
				strbuf.append(" M");
				appendCoordinate(gsSeries, adStackTotal, strbuf, iDataPoint);
			}

		return strbuf.toString();
	}

	private final String getPathFromSeries(GraphSeries gsSeries, double[] adStackTotal) {
		assert gsSeries.getData().length > 0;

		StringBuffer strbuf = new StringBuffer(8 * gsSeries.getData().length);
		double dPreviousValue = 0.0;
		double dThisValue = 0.0;
		int iEarliestGraphedZero = 0; // start of the current area when zeros are not graphed
		for (int iDataPoint = 0; iDataPoint < gsSeries.getData().length; ++iDataPoint) {
			dPreviousValue = dThisValue;
			dThisValue = gsSeries.getData()[iDataPoint];

			// How is this series graphed?
			switch (gsSeries.getType()) {
				case 101:
				case 102:
					strbuf.append(iDataPoint == 0 ? " M" : " L");
					appendCoordinate(gsSeries, adStackTotal, strbuf, iDataPoint);
					break;

				// Example: data 2, 0, 3, 4 gives M p0 M p1 M p2 L p3, so only the segment from 3
				// to 4 is drawn.
				case 103:
				case 104:
					// Lines to or from a zero point are not drawn: move instead
					strbuf.append(iDataPoint != 0
						&& (dThisValue != 0.0 && dPreviousValue != 0.0 || !isDoNotDrawZerosLineType(gsSeries
							.getType())) ? " L" : " M");
					appendCoordinate(gsSeries, adStackTotal, strbuf, iDataPoint);
					break;

				case 105:
					strbuf.append(iDataPoint == 0 ? " M" : " L");
					appendCoordinate(gsSeries, adStackTotal, strbuf, iDataPoint);
					// Accumulate only after appending: the coordinate already adds this value to
					// the total below, so adding it first would count it twice.
					adStackTotal[iDataPoint] += gsSeries.getData()[iDataPoint];
					break;

				// Each run of non-zero values becomes its own closed area. Example: 0, 2, 3, 0
				// moves to the top at point 1 and lines to point 2. It then goes down to the zero
				// line at point 2 and back along it to point 1 before closing. The zero line is
				// the graph's, not the top of the series below.
				case 106:
					// A non-zero value after a zero starts a new area on the base line.
					if (iDataPoint != 0 && dPreviousValue == 0.0 && dThisValue != 0.0) {
						iEarliestGraphedZero = iDataPoint;
						strbuf.append(" M");
						appendCoordinate(gsSeries, iDataPoint, 0.0, strbuf);
					}

					// A zero after a non-zero value closes the current area down to the
					// base line; otherwise continue the line.
					if (iDataPoint != 0 && dPreviousValue != 0.0 && dThisValue == 0.0) {
						strbuf.append(" L");
						// This closes at the last non-zero point; the zero point itself is left
						// out of the path.
						appendCoordinate(gsSeries, iDataPoint - 1, 0.0, strbuf);
						strbuf.append(" L");
						appendCoordinate(gsSeries, iEarliestGraphedZero, 0.0, strbuf);
						strbuf.append(" z");
					}
					else {
						strbuf
							.append((iDataPoint != 0 && dThisValue != 0.0 && dPreviousValue != 0.0 ? " L"
								: " M"));
						appendCoordinate(gsSeries, adStackTotal, strbuf, iDataPoint);
					}
					adStackTotal[iDataPoint] += gsSeries.getData()[iDataPoint];
					break;

				// Example: values 2, 3 give M(x0,2) L(x1,2) L(x1,3) L(x2,3), then down to the zero
				// line at x2 and back to x0, a stepped outline of two bars.
				case 107:
					// A non-zero value after a zero starts a new area on the base line.
					if (iDataPoint != 0 && dPreviousValue == 0.0 && dThisValue != 0.0) {
						iEarliestGraphedZero = iDataPoint;
						strbuf.append(" M");
						appendCoordinate(gsSeries, iDataPoint, 0.0, strbuf);
					}

					if (iDataPoint != 0 && dPreviousValue != 0.0 && dThisValue == 0.0) {
						strbuf.append(" L");
						// Unlike type 106, this closes at iDataPoint, because the previous bar's
						// flat top already reaches this x.
						appendCoordinate(gsSeries, iDataPoint, 0.0, strbuf);
						strbuf.append(" L");
						appendCoordinate(gsSeries, iEarliestGraphedZero, 0.0, strbuf);
						strbuf.append(" z");
					}
					else {
						strbuf
							.append((iDataPoint != 0 && dThisValue != 0.0 && dPreviousValue != 0.0 ? " L"
								: " M"));
						appendCoordinate(gsSeries, adStackTotal, strbuf, iDataPoint);

						// Add an additional line to the right to emulate the blocky nature of
						// bars.
						strbuf.append(" L");
						appendEmulatedBarTopRightCoordinate(gsSeries, adStackTotal, strbuf,
							iDataPoint);
					}
					adStackTotal[iDataPoint] += gsSeries.getData()[iDataPoint];
					break;

				default:
					assert false;
			}
		}

		// Close the area beneath, if it's a stacked type
		switch (gsSeries.getType()) {
			case 101:
			case 102:
			case 103:
			case 104:
				break;

			case 105: {
				strbuf.append(" L");
				appendCoordinate(gsSeries, gsSeries.getData().length - 1, 0.0, strbuf);
				strbuf.append(" L");
				appendCoordinate(gsSeries, 0, 0.0, strbuf);
				strbuf.append(" z");
				break;
			}

			case 106:
				// After a zero at the end, don't draw an area
				if (dThisValue != 0.0) {
					strbuf.append(" L");
					appendCoordinate(gsSeries, gsSeries.getData().length - 1, 0.0, strbuf);
					strbuf.append(" L");
					appendCoordinate(gsSeries, iEarliestGraphedZero, 0.0, strbuf);
					strbuf.append(" z");
				}
				break;
			case 107:
				if (dThisValue != 0.0) {
					strbuf.append(" L");
					// One past the last index: the right edge of the last emulated bar, which is
					// the right edge of the graph region.
					appendCoordinate(gsSeries, gsSeries.getData().length, 0.0, strbuf);
					strbuf.append(" L");
					appendCoordinate(gsSeries, iEarliestGraphedZero, 0.0, strbuf);
					strbuf.append(" z");
				}
				break;

			default:
				assert false;
		}

		return strbuf.toString();
	}

	// Appends the coordinate of the given data point, added to the running total for
	// stacked line types.
	private void appendCoordinate(GraphSeries gsSeries, double[] adStackTotal, StringBuffer strbuf,
		int iDataPoint)
	{
		double dYTotal = gsSeries.getData()[iDataPoint];
		// Non-stacked types plot the raw value.
		if (isStackedLineType(gsSeries.getType())) dYTotal += adStackTotal[iDataPoint];
		appendCoordinate(gsSeries, iDataPoint, dYTotal, strbuf);
	}

	// Appends the coordinate of the top right corner of the emulated 'bar' of the
	// given datapoint (the emulated bar's height is determined by the value of
	// that datapoint).
	private void appendEmulatedBarTopRightCoordinate(GraphSeries gsSeries, double[] adStackTotal,
		StringBuffer strbuf, int iDataPoint)
	{
		// The top right corner lies at the x position of the next datapoint.
		double dYTotal = gsSeries.getData()[iDataPoint];
		if (isStackedLineType(gsSeries.getType())) dYTotal += adStackTotal[iDataPoint];
		appendCoordinate(gsSeries, iDataPoint + 1, dYTotal, strbuf);
	}

	// dY: value to graph; iDataPoint: index of the data point
	private void appendCoordinate(GraphSeries gsSeries, int iDataPoint, double dY,
		StringBuffer strbuf)
	{
		// For every type but 107, the point sits at the centre of its bar: slot left edge plus
		// half the gap plus half the bar, where drawBar places it. Type 107 uses the slot's left
		// edge so the steps meet the bar edges.
		strbuf
			.append(getXCoordinateFromDataPointIndex(iDataPoint)
				+ (gsSeries.getType() == 107 ? 0.0 : m_dBarWidth / 2.0 + m_dInterBarGapWidth / 2.0));
		strbuf.append(" ");
		strbuf.append(getYCoordinateFromValue(dY));
	}

	private final void drawBarSeries(GraphSeries gsSeries, double[] adBarTotal) {
		for (int iDataPoint = 0; iDataPoint < gsSeries.getData().length; ++iDataPoint) {
			// Top of this bar, stacked on the bars drawn so far
			int iCyBar =
				getYCoordinateFromValue(gsSeries.getData()[iDataPoint] + adBarTotal[iDataPoint]);

			drawBar(getXCoordinateFromDataPointIndex(iDataPoint) + m_dInterBarGapWidth / 2.0,
				iCyBar, m_dBarWidth, getYCoordinateFromValue(adBarTotal[iDataPoint]) - iCyBar,
				"barSeries" + String.valueOf(gsSeries.getSeries()));

			if (areBarsStacked())
				adBarTotal[iDataPoint] += gsSeries.getData()[iDataPoint];
		}
	}

	/**
	 * Write out the svg code for a rectangle with an appropriate class given
	 * the position, width and height.
	 */
	protected final void drawBar(double xStart, int y, double width, int height,
		String strClass)
	{
		// Nothing to draw for a zero-height bar
		if (height == 0) return;

		write("<rect class='{0}' x='{1}' y='{2}' width='{3}' height='{4}'/>",
			strClass, Double.valueOf(xStart), Integer.valueOf(y), Double.valueOf(width),
			Integer.valueOf(height));
	}

	/**
	 * Returns the pixel width of each bar in the graph.
	 */
	private final double calculateBarWidth() {
		// A fifth of the graph region is left for the gaps between the bars
		double cxReservedForGaps = m_iCxGraphRegion / 5.0;

		// Example with a 500-pixel region: 20 points give (500 - 100) / 20 = 20 pixels per bar.
		// 200 points give 2, below the minimum, so the full region is used: round(8 * 500 / 200) /
		// 8 = 2.5.
		if (areBarsStacked()) {
			// Bar width to fill the rest of the graph
			double xBarWidth = (m_iCxGraphRegion - cxReservedForGaps) / getDataPointCount();

			// Is this is sufficient?
			if (xBarWidth >= CX_MINIMUM_BAR_BEFORE_REMOVING_GAPS) {
				// This uses whole pixels, and the dropped fraction goes to the gap. With 20 bars
				// of 20 pixels the gap is (500 - 400) / 20 = 5, so bar plus gap fills each
				// 25-pixel slot.
				xBarWidth = (int) xBarWidth;

				return xBarWidth;
			}
			else {
				// No gaps; accept only eighths of pixels.
				return Math.round(8.0 * m_iCxGraphRegion / getDataPointCount()) / 8.0;
			}
		}
		else {
			assert false;
			return 13.0;
		}
	}

	/**
	 * Once the bar width has been determined, this will return useful size for
	 * the gap between bars.
	 */
	private final double calculateInterBarGapWidth() {
		// Bars this narrow have no gap between them.
		if (m_dBarWidth < CX_MINIMUM_BAR_BEFORE_REMOVING_GAPS) return 0.0;

		// Accept only eighths of pixels.
		return Math.max(0, Math.round(8 * (m_iCxGraphRegion - getDataPointCount() * m_dBarWidth)
			/ getDataPointCount()) / 8.0);
	}

	private final boolean xAxisIsDate() {
		return m_sdfDateFormat != null;
	}

	private final SimpleDateFormat calculateDateFormat(Date dtStart, Date dtEnd) {
		// Are we using date formats at all?
		if (dtStart == null || dtEnd == null) return null;

		// Are the passed dates valid?
		if (dtStart.after(dtEnd))
			throw new IllegalArgumentException("dtStart must not be after dtEnd.");

		// Days between two ticks on the x axis
		long cDaysPerTick =
			((dtEnd.getTime() - dtStart.getTime()) / MILLIS_PER_DAY + 1)
				/ Math.max(1, getDataPointCount() / getXTickInterval());
		// Days per drawn tick is the inclusive day count over the number of ticks. Example: end 89
		// days after start, 90 points and a 500-pixel region give a tick every 10 points. That is
		// 9 ticks and 10 days per tick, so interval 1 is chosen.
		if (cDaysPerTick < DAYS_IN_AN_AVERAGE_MONTH)
			return getDateFormatForXAxisInterval(X_AXIS_DIVISION_INTERVAL_ONE_DAY);
		else if (cDaysPerTick < DAYS_IN_ONE_YEAR)
			return getDateFormatForXAxisInterval(X_AXIS_DIVISION_INTERVAL_ONE_MONTH);
		else
			return getDateFormatForXAxisInterval(X_AXIS_DIVISION_INTERVAL_ONE_YEAR);
	}

	/** Checks to make sure that each series has the same number of points. */
	private final void checkSeriesEqualLengths() {
		for (int i = 0; i < m_aseries.length; ++i)
			if (m_aseries[i].getData().length != getDataPointCount())
				throw new IllegalArgumentException(
					"All series in aseries must contain the same number of items");
	}

	/**
	 * Iterates over the data to determine the highest value that we will
	 * graph: this determines the range on the y axis. If all values are zero,
	 * returns Y_EXTENT_DEFAULT.
	 */
	private double calculateYExtent() {
		// Bars and stacked lines count with their per-point totals, each group taken separately.
		double dYExtent = Math.max(calculateBarExtent(), calculateStackedLineExtent());

		for (int i = 0; i < m_aseries.length; ++i)
			if (!isStackedLineType(m_aseries[i].getType()))
				for (int iPoint = 0; iPoint < getDataPointCount(); ++iPoint) {
					assert m_aseries[i].getData()[iPoint] >= 0.0;
					// Non-stacked series count with their single largest value. The extent is the
					// exact maximum, with no headroom above it.
					dYExtent = Math.max(dYExtent, m_aseries[i].getData()[iPoint]);
				}

		// All zeroes is represented by a flat line on a Y extent of 10
		return dYExtent == 0.0 ? Y_EXTENT_DEFAULT : dYExtent;
	}

	/**
	 * Returns the highest value that the bars in this graph will occupy.
	 */
	private double calculateBarExtent() {
		if (getDataPointCount() == 0) return 0.0;

		double[] adBarTotal = new double[getDataPointCount()];

		for (int i = 0; i < m_aseries.length; ++i)
			if (m_aseries[i].getType() == 100)
				for (int iPoint = 0; iPoint < adBarTotal.length; ++iPoint)
					if (areBarsStacked())
						adBarTotal[iPoint] += m_aseries[i].getData()[iPoint];
					else
						adBarTotal[iPoint] =
							Math.max(adBarTotal[iPoint], m_aseries[i].getData()[iPoint]);

		return max(adBarTotal);
	}

	private double calculateStackedLineExtent() {
		if (getDataPointCount() == 0) return 0.0;

		double[] adStackedLineTotal = new double[getDataPointCount()];
		for (int i = 0; i < m_aseries.length; ++i)
			if (isStackedLineType(m_aseries[i].getType()))
				for (int iPoint = 0; iPoint < adStackedLineTotal.length; ++iPoint)
					adStackedLineTotal[iPoint] += m_aseries[i].getData()[iPoint];
		return max(adStackedLineTotal);
	}

	/** Returns the largest element of the array. */
	private double max(double[] ad) {
		assert ad.length > 0;
		double max = ad[0];
		for (int i = 1; i < ad.length; ++i)
			max = Math.max(max, ad[i]);
		return max;
	}

	private int getDataPointCount() {
		return m_aobjXAxisLabels.length;
	}

	/**
	 * Renders the whole graph: background, title, legend, axes and series.
	 */
	public void render() {
		// Later elements paint over earlier ones, so the series end up above the grid lines.
		write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		write(L10n.getResourceString(m_locale, "1100"));
		openSvg();

		write(SVGRendererBase.STYLE_CSS);

		write(SVGRendererBase.SVG_DEFS_GRAPH);

		writeBackground();

		drawTitle();
		drawLegend();

		// Everything drawn inside is relative to this origin, 25 pixels in and the top border
		// down.
		openGroupTranslatedToGraphRegion(25,
			getCyTopBorder());

		drawXAxisLabels();

		drawYAxis();

		drawSeries();

		closeGroup();

		closeSvg();
	}

	/**
	 * Given a value, returns how far down from the top of the graph region it
	 * appears (in pixels).
	 */
	private final int getYCoordinateFromValue(double dValue) {
		assert m_dYExtent > 0;
		// Value 0 maps to 3 + height, the bottom, and the extent maps to 3. Example: height 200,
		// extent 50, value 20 gives 3 + 200 - 80 = 123.
		return 3
			+ getCyGraphRegion()
			- (int) Math.round(dValue / m_dYExtent * getCyGraphRegion());
	}

	/**
	 * Returns the x position of the given bar.
	 * @param iDataPoint The zero-based index of the data point you are interested in.
	 */
	private final double getXCoordinateFromDataPointIndex(int iDataPoint) {
		assert iDataPoint >= 0;
		// Left edge of the point's slot. Example: 500 pixels and 20 points put point 3 at 75; with
		// 200 points, at 7.5.
		double xCoordinate = (double) iDataPoint * m_iCxGraphRegion / getDataPointCount();

		// Is this going to be a line, or a rectangle?
		if (m_dBarWidth >= CX_MINIMUM_BAR_BEFORE_REMOVING_GAPS) return Math.round(xCoordinate);

		// Accept only eighths of pixels
		return Math.round(xCoordinate * 8) / 8.0;
	}

	/**
	 * The height of the graph region.
	 */
	protected final int getCyGraphRegion() {
		return m_iHeight
			- getCyTopBorder()
			- CY_XAXIS_TEXT
			- 20;
	}

	/** How many pixels from the top of the graph does the graph begin? */
	protected static final int getCyTopBorder() {
		return SVGRendererBase.getCyTopBorderBase();
	}

	/**
	 * Returns the number of non-fractional digits in the given number. If
	 * d = 0, returns 1.
	 */
	protected static final int getIntegerDigits(double d) {
		// A tiny amount is added so that exact powers of ten count one digit more.
		if (d == 0.0) return 1;
		// Examples: 50 gives 2, 1 gives 1, 0.5 gives -1, 0.05 gives -2. Values below 1 give zero
		// or negative counts.
		double dLog10 = Math.log(d + 1e-12) / Math.log(10);
		return (int) (dLog10 > 0 ? Math.ceil(dLog10) : Math.floor(dLog10));
	}

	/**
	 * Returns the decimal format for the labels on the Y axis.
	 */
	protected final DecimalFormat getDecimalFormat() {
		if (m_dYTickInterval < 0.1)
			return new DecimalFormat(L10n.getResourceString(m_locale, "1002"));
		else if (m_dYTickInterval < 1.0)
			return new DecimalFormat(L10n.getResourceString(m_locale, "1001"));
		else
			return new DecimalFormat(L10n.getResourceString(m_locale, "1000"));
	}

	/**
	 * Returns the approximate number of characters in the labels on the
	 * vertical axis.
	 */
	protected double getDigitsWidthFudge() {
		int iIntegerDigitsInExtent = getIntegerDigits(m_dYExtent);
		// Extents below 1 count as one digit.
		if (iIntegerDigitsInExtent <= 0) iIntegerDigitsInExtent = 1;

		// Keep these thresholds in step with getDecimalFormat, since this estimates the width of
		// its labels.
		if (m_dYTickInterval < 0.1)
			return iIntegerDigitsInExtent + 2.5;
		else if (m_dYTickInterval < 1.0)
			return iIntegerDigitsInExtent + 1.5;
		else
			return iIntegerDigitsInExtent;
	}

	/**
	 * Returns the interval between the ticks on the y axis: 1, 2, 2.5 or 5
	 * times a power of ten, large enough that there are no more ticks than
	 * the maximum number of divisions allows.
	 */
	protected final double calculateYTickInterval() {
		double dYExtentPerTickDesired = m_dYExtent / getMaximumNumberOfYAxisDivisions();

		int iPwr10 = getIntegerDigits(m_dYExtent);
		// The desired interval as a percentage of the power of ten
		double dHundreds = (1e2 * dYExtentPerTickDesired) / Math.pow(10, iPwr10);
		// Each band returns an interval of at least the desired one, so the divisions never exceed
		// the maximum. Example: extent 50 with 10 divisions wants 5. That is 5 percent of the
		// power 100, so the interval is 10.
		if (dHundreds >= 50.0)
			return Math.pow(10, iPwr10) * 100.0 / 100.0;
		else if (dHundreds >= 25.0)
			return Math.pow(10, iPwr10) * 50.0 / 100.0;
		else if (dHundreds >= 20.0)
			return Math.pow(10, iPwr10) * 25.0 / 100.0;
		else if (dHundreds >= 10.0)
			return Math.pow(10, iPwr10) * 20.0 / 100.0;
		else if (dHundreds >= 5.0)
			return Math.pow(10, iPwr10) * 10.0 / 100.0;
		else if (dHundreds >= 2.0)
			return Math.pow(10, iPwr10) * 5.0 / 100.0;
		else if (dHundreds >= 1.0)
			return Math.pow(10, iPwr10) * 2.0 / 100.0;
		else
			return Math.pow(10, iPwr10) * 1.0 / 100.0;
	}

	/**
	 * How many data points do we need to advance to avoid too many ticks on
	 * the X axis?
	 */
	protected final int getXTickInterval() {
		// Example: 90 points and 10 divisions give 10. Fewer points than divisions give 1,
		// labelling every point.
		return 1 + getDataPointCount() / getMaximumNumberOfXAxisDivisions();
	}

	private final int getMaximumNumberOfXAxisDivisions() {
		// A region under 150 pixels gives 2 or fewer divisions, which the assertion rejects.
		int iMaximumNumberOfCgTicksOnXAxis = m_iCxGraphRegion / MIN_CX_PER_TICK;
		assert iMaximumNumberOfCgTicksOnXAxis > 2;
		return iMaximumNumberOfCgTicksOnXAxis;
	}

	private final int getMaximumNumberOfYAxisDivisions() {
		// A region under 75 pixels high gives 2 or fewer divisions, which the assertion rejects.
		int iMaximumNumberOfCyTicksOnYAxis = getCyGraphRegion() / MIN_CY_PER_TICK;
		assert iMaximumNumberOfCyTicksOnYAxis > 2;
		return iMaximumNumberOfCyTicksOnYAxis;
	}

	/**
	 * Draws a horizontal line and a label for each tick on the y axis.
	 */
	protected final void drawYAxis() {
		DecimalFormat df = getDecimalFormat();

		// Grid lines and labels run from 0 up to the extent. A tick is drawn at the top only if
		// the extent is a multiple of the interval.
		for (double dY = 0; dY <= m_dYExtent; dY += m_dYTickInterval) {
			// The .5 offsets put one-pixel lines on pixel centres so they are not blurred across
			// two rows. {1} serves both ends, making the line horizontal.
			write("<line class='xAxis' x1='{0}.5' y1='{1}.5' x2='{2}.5' y2='{1}.5' />",
				Integer.valueOf(-CX_INTERNAL_GRAPH_BORDER),
				Integer.valueOf(getYCoordinateFromValue(dY)),
				Integer.valueOf(m_iCxGraphRegion + CX_INTERNAL_GRAPH_BORDER));

			write("<text x='{0}' y='{1}' class='xAxis'>{2}</text>",
				Integer.valueOf(m_iCxGraphRegion + CX_INTERNAL_GRAPH_BORDER
					+ X_YAXIS_TEXT_OFFSET), Integer.valueOf(getYCoordinateFromValue(dY)
					+ Y_YAXIS_TEXT_OFFSET), df.format(dY));
		}
	}

	/**
	 * Draws the labels on the x axis, leaving out repeated labels and labels
	 * that would be too close to the previous one.
	 */
	protected final void drawXAxisLabels() {
		String strPreviousLabel = "";

		// This is the number of the previous tick drawn, so we can see when it
		// is time to draw the next one.
		int iPreviousDrawnTick = 0;

		for (int iDataPoint = 0; iDataPoint < getDataPointCount(); ++iDataPoint) {
			String strLabel;
			if (xAxisIsDate())
				strLabel = m_sdfDateFormat.format(m_aobjXAxisLabels[iDataPoint]);
			else if (m_aobjXAxisLabels instanceof Date[])
				strLabel = getDateFormatForXAxisInterval(X_AXIS_DIVISION_INTERVAL_ONE_DAY).format(m_aobjXAxisLabels[iDataPoint]);
			else
				strLabel = (String) m_aobjXAxisLabels[iDataPoint];

			// A label is drawn only when it differs from the last drawn label and at least a tick
			// interval of points has passed since that one.
			if (!strLabel.equals(strPreviousLabel)
				&& (iDataPoint == 0 || iDataPoint - iPreviousDrawnTick >= getXTickInterval())) {
				strPreviousLabel = strLabel;

				// Labels start at the bar's left edge, not its centre. Returning below ends the
				// loop, so no later label is drawn either.
				double xDataPointDragged =
					Math.round(getXCoordinateFromDataPointIndex(iDataPoint) + m_dInterBarGapWidth
						/ 2.0);

				// Stop once a label would be too close to the right edge of the graph
				if (xDataPointDragged > m_iCxGraphRegion - 50) return;

				write("<g transform='translate({0},{1})'>", Integer
					.valueOf((int) xDataPointDragged), Integer
					.valueOf(getYCoordinateFromValue(0) + Y_XAXIS_TEXT_OFFSET));
				// The label is drawn rotated
				write("<text class='xAxisGraph'  transform='rotate(20)'>{0}</text>",
					I18nUtils.escapeForXML(strLabel));
				write("</g>");

				iPreviousDrawnTick = iDataPoint;
			}
		}
	}

	/**
	 * Draws the legend: a sample bar or line for each legend item, followed
	 * by the item labels.
	 */
	protected final void drawLegend() {
		// Each item's x offset is added to the previous position, so offsets are relative.
		int xCurrentSeries = 20;
		int cyLegendBarHeight = 12;

		for (int i = 0; i < m_agcLegendItems.length; ++i) {
			xCurrentSeries += m_agcLegendItems[i].getXOffset();
			switch (m_agcLegendItems[i].getType()) {
				// Stacked line types show a bar swatch, matching the barSeries class their paths
				// use.
				case 100:
				case 105:
				case 106:
				case 107:
					drawBar(xCurrentSeries, 77, CX_LEGEND_BAR, cyLegendBarHeight,
						"barSeries" + String.valueOf(m_agcLegendItems[i].getSeries()));
					break;

				case 101:
				case 103:
					write("<path class='{0}' d='M {1} {2} h {3}'/>", "lineSeries"
						+ String.valueOf(m_agcLegendItems[i].getSeries()), Integer
						.valueOf(xCurrentSeries), Integer.valueOf(77 + CY_LEGEND_BAR
						/ 2), Integer.valueOf(CX_LEGEND_BAR));
					break;

				case 102:
				case 104:
					write("<path class='{0}' d='M {1} {2} h {3}'/>", "lineSeries"
						+ String.valueOf(m_agcLegendItems[i].getSeries()), Integer
						.valueOf(xCurrentSeries), Integer.valueOf(77 + CY_LEGEND_BAR
						/ 2), Integer.valueOf(CX_LEGEND_BAR));
					write(
						"<path class='{0}' d='M {1} {2}' marker-start='url(#lineSeries1)'/>",
						"lineSeries" + String.valueOf(m_agcLegendItems[i].getSeries()), Integer
							.valueOf(xCurrentSeries + CX_LEGEND_BAR / 2), Integer
							.valueOf(77 + CY_LEGEND_BAR / 2));
					break;

				default:
					assert false;
			}
		}

		// Labels start 16 pixels right of the swatches, 4 past the 12-pixel bar. They take the
		// same offsets, so each label follows its swatch.
		xCurrentSeries = 36;
		for (int i = 0; i < m_agcLegendItems.length; ++i) {
			xCurrentSeries += m_agcLegendItems[i].getXOffset();
			write("<text class='legend' x='{0}' y='{1}' >{2}</text>", Integer
				.valueOf(xCurrentSeries), Integer.valueOf(77
				+ CY_LEGEND_BAR / 2 + 4), I18nUtils.escapeForXML(m_agcLegendItems[i]
				.getLabel()));
		}
	}

	/**
	 * Horizontal space available for the section of the graph that contains
	 * the data.
	 */
	protected final int calculateCxGraphRegion() {
		// Enough digit space for the labels of the vertical axis?
		int xDigitSpace = (int) (getDigitsWidthFudge() * CX_YAXIS_TEXT_PER_DIGIT);

		// Example: extent 50 with interval 10 needs 2 digits, or 10 pixels, so the region is the
		// base width minus 10, 10 and 5.
		return getCxGraphRegionBase() - 2 * CX_INTERNAL_GRAPH_BORDER - xDigitSpace
			- X_YAXIS_TEXT_OFFSET;
	}
}
