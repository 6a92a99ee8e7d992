package com.valdalor.webapp.ketura.servlet.svg;

import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.webapp.ketura.constants.L10n;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Base class for the SVG chart renderers.
 */
public abstract class SVGRendererBase {
	// Allocate space at the edge of an image.
	protected static final int CX_BORDER						= 20;
	/**
	 * Also the top margin above the title; getCyTopBorderBase adds it to the title, sub-title and
	 * legend heights.
	 */
	protected static final int CY_BORDER						= 20;

	// Allocate space for various "components" of the image
	protected static final int CY_TITLE_REGION					= 27;
	protected static final int Y_TITLE_OFFSET					= 7;
	protected static final int CY_SUBTITLE_REGION				= 20;
	protected static final int Y_SUBTITLE_OFFSET				= 0;
	/**
	 * Vertical space kept for the legend between the sub-title and the graph; part of the
	 * 107-pixel total from getCyTopBorderBase.
	 */
	protected static final int CY_LEGEND_REGION					= 40;

	/**
	 * Equals a 3-unit marker drawn in stroke-width units on the 2px line-series stroke: 3 × 2 = 6
	 * pixels.
	 */
	protected static final int MAX_LINE_STROKE_OR_MARKER_WIDTH	= 6;

	// The SVG is generated from little more than scratch, taking an instance of java.io.PrintWriter
	// to which it can be written.
	protected PrintWriter m_pw;

	/**
	 * Both titles are passed through I18nUtils.escapeForXML wherever openSvg and drawTitle write
	 * them, so they may hold raw text such as "&" or "<".
	 */
	protected String m_sTitle;
	protected String m_sSubTitle;
	protected int m_iWidth, m_iHeight;

	/**
	 * The long format serves day and week intervals, the short format month and quarter. Both are
	 * the caller's own instances, not copies.
	 */
	protected SimpleDateFormat m_sdfLong, m_sdfShort;

	/**
	 * Never empty once constructed, since the constructor rejects a zero-length array. The
	 * caller's array is kept by reference, so later changes to it show up here.
	 */
	protected LegendItem[] m_agcLegendItems;

	// Less commonly referenced constants are located right towards the end of the source-code
	// for this class.

	// Generic constant used in multiple places

	protected static final long MILLIS_PER_DAY = 86400000L;

	// These constants identify which X-axis division mode is being used.
	protected static final int X_AXIS_DIVISION_INTERVAL_TEN_YEARS			= 7;
	/**
	 * The interval codes rise with the span they cover, from ONE_DAY = 1 to TEN_YEARS = 7.
	 * getDateFormatForXAxisInterval accepts only these seven values.
	 */
	protected static final int X_AXIS_DIVISION_INTERVAL_FIVE_YEARS			= 6;
	protected static final int X_AXIS_DIVISION_INTERVAL_ONE_YEAR			= 5;
	protected static final int X_AXIS_DIVISION_INTERVAL_ONE_QUARTER		= 4;
	protected static final int X_AXIS_DIVISION_INTERVAL_ONE_MONTH			= 3;
	protected static final int X_AXIS_DIVISION_INTERVAL_ONE_WEEK			= 2;
	protected static final int X_AXIS_DIVISION_INTERVAL_ONE_DAY			= 1;

	/**
	 * Leap days are ignored in these day counts.
	 */
	protected static final int DAYS_IN_ONE_YEAR							= 365;
	protected static final int DAYS_IN_TEN_YEARS						= 10 * DAYS_IN_ONE_YEAR;
	/**
	 * 5 × 365 = 1825.
	 */
	protected static final int DAYS_IN_FIVE_YEARS						= 5 * DAYS_IN_ONE_YEAR;
	/**
	 * Integer division: 365 / 4 = 91, dropping the quarter day.
	 */
	protected static final int DAYS_IN_ONE_QUARTER						= DAYS_IN_ONE_YEAR / 4;
	protected static final int DAYS_IN_AN_AVERAGE_MONTH					= 30;
	protected static final int DAYS_IN_ONE_WEEK							= 7;

	/**
	 * Drives the date format built for intervals of a year or more.
	 */
	protected final Locale m_locale;

	/**
	 * Checks the required arguments, then stores the settings. Width and height are used unchanged
	 * as the image size in pixels.
	 */
	public SVGRendererBase (
		final PrintWriter pw,
		final String sTitle,
		final String sSubTitle,
		final LegendItem[] agcLegendItems,
		final int iWidth,
		final int iHeight,
		final Locale locale,
		final SimpleDateFormat sdfLong,
		final SimpleDateFormat sdfShort) {
		// Preconditions:
		if (pw == null)
			throw new NullPointerException("pw must not be null");
		if (sTitle == null)
			throw new NullPointerException("sTitle must not be null");
		if (sSubTitle == null)
			throw new NullPointerException("sSubTitle must not be null");
		// A null array also fails here, with NullPointerException from reading its length, before
		// any field is set.
		if (agcLegendItems.length < 1)
			throw new IllegalArgumentException("There must be at least 1 legend item.");

		m_sTitle = sTitle;
		m_sSubTitle = sSubTitle;
		m_pw = pw;
		m_iWidth = iWidth;
		m_iHeight= iHeight;
		m_agcLegendItems = agcLegendItems;

		// The locale and date formats are shared with the instantiating class, not copied.
		m_locale = locale;
		m_sdfLong = sdfLong;
		m_sdfShort = sdfShort;
	}

	/**
	 * Generate output to <code>this</code> <code>PrintWriter</code>. This is
	 * essentially just a tidy-up of <code>pw.println()</code>.
	 * @param s A string describing the element to draw. No parameters are
	 *            inserted into this string.
	 */
	protected final void write (
		final String s) {
		// Each call ends with a line separator, so every element lands on its own output line.
		m_pw.println(s);
	}

	/**
	 * Generate output to <code>this</code> <code>PrintWriter</code>, first
	 * substituting the parameter <code>p1</code> in place of the
	 * token <code>{0}</code>. This is essentially just a tidy-up of
	 * <code>pw.println()</code>.
	 * <p>
	 * For example, to generate the element:
	 * </p>
	 * <p><code>&lt;circle class='myCircle' cx='30' cy='30' r='10'/&gt;</code></p>
	 * <p><code>sPat</code> could be <code>&lt;circle class='myCircle' cx='{0}' cy='{0}' r='10'/&gt;</code>
	 * and <code>p1</code> a representation of <strong>30</strong>.</p>
	 * @param sPat A string describing the element to draw. The token
	 *            <code>{0}</code> can be used to identify the location where
	 *            <code>p1</code> should appear.
	 * @param p1 A value to insert at the location identified by the token
	 *            <code>{0}</code> (<em>without escaping for any special
	 *            characters within the placeholder</em>).
	 */
	protected final void write (
		final String sPat,
		final Object p1) {
		// Values are inserted as-is. Text that may contain markup characters must go through
		// I18nUtils.escapeForXML first, as openSvg and drawTitle do for the titles.
		m_pw.println(I18nUtils.replace(sPat, p1));
	}

	/**
	 * Similar to {@link #write(String, Object)} above, but first substituting
	 * the parameters <code>p1</code> and <code>p2</code> to replacing
	 * the placeholders <code>{0}</code> and <code>{1}</code> respectively.
	 * @param sPat A string describing the element to draw. The token
	 *            <code>{0}</code> can be used to identify the location where
	 *            <code>p1</code> should appear. The token
	 *            <code>{1}</code> can be used to identify the location where
	 *            <code>p2</code> should appear.
	 * @param p1 A value to insert at the location identified by the token
	 *            <code>{0}</code>.
	 * @param p2 A value to insert at the location identified by the token
	 *            <code>{1}</code>.
	 */
	protected final void write (
		final String sPat,
		final Object p1,
		final Object p2) {
		m_pw.println(I18nUtils.replace(sPat, p1, p2));
	}

	/**
	 * The three- to seven-argument forms follow the same rule: argument n fills {n-1}, unescaped.
	 */
	protected final void write (
		final String sPat,
		final Object p1,
		final Object p2,
		final Object p3) {
		m_pw.println(I18nUtils.replace(sPat, p1, p2, p3));
	}

	protected final void write (
		final String sPat,
		final Object p1,
		final Object p2,
		final Object p3,
		final Object p4) {
		m_pw.println(I18nUtils.replace(sPat, p1, p2, p3, p4));
	}

	protected final void write (
		final String sPat,
		final Object p1,
		final Object p2,
		final Object p3,
		final Object p4,
		final Object p5) {
		m_pw.println(I18nUtils.replace(sPat, p1, p2, p3, p4, p5));
	}

	protected final void write (
		final String sPat,
		final Object p1,
		final Object p2,
		final Object p3,
		final Object p4,
		final Object p5,
		final Object p6) {
		m_pw.println(I18nUtils.replace(sPat, p1, p2, p3, p4, p5, p6));
	}

	protected final void write (
		final String sPat,
		final Object p1,
		final Object p2,
		final Object p3,
		final Object p4,
		final Object p5,
		final Object p6,
		final Object p7) {
		m_pw.println(I18nUtils.replace(sPat, p1, p2, p3, p4, p5, p6, p7));
	}

	/**
	 * Generate an SVG <code>rect</code> element in a nominally "white" color.
	 */
	protected final void writeBackground () {
		// Inset by half a pixel so the 1px border falls on whole pixels inside the image. For a
		// 400-wide image the rect spans 0.5 to 399.5 and its stroke covers 0 to 400.
		write(
			"<rect class='background' x='0.5' y='0.5' width='{0}' height='{1}'/>",
			Integer.valueOf(m_iWidth - 1),
			Integer.valueOf(m_iHeight - 1));
	}

	protected final void openSvg () {
		// The viewBox matches width and height, so one user unit is one pixel and every coordinate
		// written later is in pixels. {0} and {1} are each used twice, so no extra arguments are
		// needed.
		write(
			"<svg xmlns='http://www.w3.org/2000/svg' " +
			"xmlns:xlink='http://www.w3.org/1999/xlink' " +
			"width='{0}' " +
			"height='{1}' " +
			"viewBox='0 0 {0} {1}' >",
			Integer.valueOf(m_iWidth),
			Integer.valueOf(m_iHeight));
		write("<title>{0}</title>", I18nUtils.escapeForXML(m_sTitle));
	}

	protected final void closeSvg () {
		write("</svg>");
	}

	/**
	 * Open a group whose contents are drawn with the drop-shadow filter.
	 */
	protected final void openShadowGroup () {
		// The 'shadow' class applies filter url(#dropShadow), which only SVG_DEFS_GRAPH defines.
		// In a document built with SVG_DEFS_GANTT the reference has no target. Every call needs a
		// matching closeShadowGroup.
		write("<g class='shadow'>");
	}

	/**
	 * @see #openShadowGroup()
	 */
	protected final void closeShadowGroup () {
		// Writes the same closing tag as closeGroup, so nested groups stay balanced only by call
		// order, not by which method closes them.
		write("</g>");
	}

	/**
	 * Common function used to draw the title and sub-title.
	 */
	protected final void drawTitle () {
		// Baselines sit at y = 27 for the title and 27 + 20 = 47 for the sub-title, both 20 pixels
		// in from the left.
		write(
			"<text class='title' x='{0}' y='{1}'>{2}</text>",
			Integer.valueOf(CX_BORDER),
			Integer.valueOf(CY_TITLE_REGION),
			I18nUtils.escapeForXML(m_sTitle));
		write(
			"<text class='subtitle' x='{0}' y='{1}'>{2}</text>",
			Integer.valueOf(CX_BORDER),
			Integer.valueOf(CY_TITLE_REGION + CY_SUBTITLE_REGION),
			I18nUtils.escapeForXML(m_sSubTitle));
	}

	/**
	 * @param ixOffset Translate in X
	 * @param iyOffset Translate in Y
	 */
	protected final void openGroupTranslatedToGraphRegion (
		final int ixOffset,
		final int iyOffset) {
		// Everything written before the matching closeGroup is positioned relative to (ixOffset,
		// iyOffset).
		write("<g transform='translate({0},{1})'>", Integer.valueOf(ixOffset), Integer.valueOf(iyOffset));
	}

	protected final void closeGroup () {
		write("</g>");
	}

	// ****************************************************************************************************************
	// Less commonly referenced constants/member variables:
	// ****************************************************************************************************************

	/**
	 * Height of the top margin: border, title, sub-title and legend regions.
	 * <p>Use this function to verify that the <code>svg</code> element contains
	 * at least enough vertical space to draw the items in the legend without overlapping the
	 * x-axis labels.</p>
	 */
	protected static final int getCyTopBorderBase () {
		// 20 + 27 + 20 + 40 + 0 = 107 pixels.
		return CY_BORDER + CY_TITLE_REGION + CY_SUBTITLE_REGION + CY_LEGEND_REGION + Y_SUBTITLE_OFFSET;
	}

	/**
	 * Font styling constant: shift applied to the text baseline.
	 */
	protected static final int TEXT_BASELINE_SHIFT = 10;

	/**
	 * Return the date format to use for the specified X-Axis Interval.
	 * <p>Three date formats are used by this method.</p>
	 * @param iNormalizedXAxisDivisionInterval One of the <code>X_AXIS_DIVISION_INTERVAL_*</code> constants.
	 * @return The appropriate <code>SimpleDateFormat</code>.
	 */
	protected final SimpleDateFormat getDateFormatForXAxisInterval (
		final int iNormalizedXAxisDivisionInterval) {
		SimpleDateFormat sdfUsed;

		// Year-level formats are built in UTC on every call rather than taken from the caller's
		// formats. Any other value, including 0, throws IllegalStateException.
		switch (iNormalizedXAxisDivisionInterval) {
			case X_AXIS_DIVISION_INTERVAL_ONE_DAY:
				sdfUsed = m_sdfLong;
				break;
			case X_AXIS_DIVISION_INTERVAL_ONE_WEEK:
				sdfUsed = m_sdfLong;
				break;
			case X_AXIS_DIVISION_INTERVAL_ONE_MONTH:
				sdfUsed = m_sdfShort;
				break;
			case X_AXIS_DIVISION_INTERVAL_ONE_QUARTER:
				sdfUsed = m_sdfShort;
				break;
			case X_AXIS_DIVISION_INTERVAL_ONE_YEAR:
			case X_AXIS_DIVISION_INTERVAL_FIVE_YEARS:
			case X_AXIS_DIVISION_INTERVAL_TEN_YEARS:
				sdfUsed = DateUtils.getUTCSimpleDateFormat(L10n.getResourceString(m_locale, "602"), m_locale);
				break;
			default:
				throw new IllegalStateException("m_iNormalizedXAxisDivisionInterval is an invalid value.");
		}

		return sdfUsed;
	}

	/**
	 * Return the width of the graph region: the image width less the left and right borders.
	 * @return The width
	 */
	protected final int getCxGraphRegionBase () {
		// Width less both side borders: a 600-wide image gives 600 − 20 − 20 = 560. Not clamped,
		// so widths under 40 give a negative result.
		return m_iWidth - CX_BORDER - CX_BORDER;
	}

	// ****************************************************************************************************************

	/**
	 * Shared CSS for the renderers. If a class uses some styles but not others,
	 * it's not a problem for classes which are not interested in certain styles to be sent the CSS
	 * definitions for those styles.
	 */
	protected static final String STYLE_CSS = new StringBuilder()
		.append("<style type='text/css'><![CDATA[\n")
		.append("rect.background {stroke-width: 1px; fill: #ffffff; stroke: #dedede; }\n")
		.append("line.xAxis {stroke-width: 1px; stroke: #dedede;}\n")
		.append("line.today {stroke-width: 2px; stroke: #E88C46;}\n") // Same as barSeries3
		.append("text.subtitle {font-family: arial, helvetica, sans-serif;  font-weight: normal; fill: #000; font-size: 11px; text-anchor: start;}\n")
		.append("text.xAxis {font-family: arial, helvetica, sans-serif; font-weight: normal; fill: #000; font-size: 11px; text-anchor: start;}\n")
		.append("text.xAxisGraph {font-family: arial, helvetica, sans-serif; font-weight: normal; fill: #000; font-size: 11px; text-anchor: start; }\n")
		.append("text.title {font-family: arial, helvetica, sans-serif; font-weight: bold; fill: #000; font-size: 13px; text-anchor: start;}\n")
		.append("rect.barCurrent, path.barCurrent {fill: #354EB2;}\n")
		.append("rect.shadowI, path.shadowI {fill: #888; fill-opacity: 0.2;}\n")
		.append("rect.shadowO, path.shadowO {fill: #888; fill-opacity: 0.125;}\n")
		.append("rect.bar, path.bar {fill: #8696D6;}\n")
		.append("rect.barPlanned, path.barPlanned {fill: #F3BF98; fill-opacity: 0.8; }\n")
		.append("rect.barNotScheduled, path.barNotScheduled {fill: #d0d0d0; fill-opacity: 0.8; }\n")
		.append("path.desiredEnd {fill: none; stroke-width: 1px; stroke: #EDA56E; stroke-opacity: 1;}\n")
		.append("g.shadow {filter: url(#dropShadow);}\n")
		.append("text.barLabel, text.barLabelBefore, text.barLabelAfter, text.legend, text.tooltip {fill: #fff; font-family: arial, helvetica, sans-serif; font-weight: normal; font-size: 11px; text-anchor: start;}\n")
		.append("text.barLabelBefore, text.barLabelAfter { fill: #000; }\n")
		.append("text.barLabelBefore { text-anchor: end; }\n")
		.append("text.legend {fill: #000;}\n")
		.append("rect.tooltip, path.tooltip {stroke: black; fill: #ffffe1; stroke-width: 1;}\n")
		.append("path.tooltipHot {fill: #f00; stroke: #f00; opacity: 0; stroke-width: 2;}\n")
		.append("text.tooltip {fill: #000;}\n")
		.append(".barSeries1 {fill: #354EB2; stroke: none;}\n")
		.append(".barSeries2 {fill: #399DBF; stroke: none;}\n")
		.append(".barSeries3 {fill: #E88C46; stroke: none;}\n")
		.append(".barSeries4 {fill: #54B737; stroke: none;}\n")
		.append(".barSeries5 {fill: #9A36B2; stroke: none;}\n")
		.append(".barSeries6 {fill: #E8BD46; stroke: none;}\n")
		.append(".barSeries11 {fill: #5A70C4; stroke: none;}\n")	// SERIES_1A :: SERIES_1
		.append(".barSeries12 {fill: #5FB2CE; stroke: none;}\n")	// SERIES_2A :: SERIES_2
		.append(".barSeries13 {fill: #EDA56E; stroke: none;}\n")	// SERIES_3A :: SERIES_3
		.append(".barSeries14 {fill: #75C85D; stroke: none;}\n")	// SERIES_4A :: SERIES_4
		.append(".barSeries15 {fill: #B05BC4; stroke: none;}\n")	// SERIES_5A :: SERIES_5
		.append(".barSeries16 {fill: #EDCC6E; stroke: none;}\n")	// SERIES_6A :: SERIES_6
		.append(".barSeries21 {fill: #8696D6; stroke: none;}\n")	// SERIES_1B
		.append(".barSeries22 {fill: #8AC8DD; stroke: none;}\n")	// SERIES_2B
		.append(".barSeries23 {fill: #F3BF98; stroke: none;}\n")	// SERIES_3B
		.append(".barSeries24 {fill: #9AD988; stroke: none;}\n")	// SERIES_4B
		.append(".barSeries25 {fill: #C786D6; stroke: none;}\n")	// SERIES_5B
		.append(".barSeries26 {fill: #F3DB98; stroke: none;}\n")	// SERIES_6B
		.append("path.lineSeries1 {stroke-width: 2px; stroke: #354EB2; fill: none; stroke-miterlimit: 1.414;}\n")
		.append("path.lineSeries2 {stroke-width: 2px; stroke: #399DBF; fill: none; stroke-miterlimit: 1.414;}\n")
		.append("path.lineSeries3 {stroke-width: 2px; stroke: #E88C46; fill: none; stroke-miterlimit: 1.414;}\n")
		.append("path.lineSeries4 {stroke-width: 2px; stroke: #54B737; fill: none; stroke-miterlimit: 1.414;}\n")
		.append("path.lineSeries5 {stroke-width: 2px; stroke: #9A36B2; fill: none; stroke-miterlimit: 1.414;}\n")
		.append("path.lineSeries6 {stroke-width: 2px; stroke: #E8BD46; fill: none; stroke-miterlimit: 1.414;}\n")
		.append("path.lineSeries11 {stroke-width: 2px; stroke: #5A70C4; fill: none; stroke-miterlimit: 1.414;}\n") // SERIES_1A :: SERIES_1
		.append("path.lineSeries12 {stroke-width: 2px; stroke: #5FB2CE; fill: none; stroke-miterlimit: 1.414;}\n") // SERIES_2A
		.append("path.lineSeries13 {stroke-width: 2px; stroke: #EDA56E; fill: none; stroke-miterlimit: 1.414;}\n") // SERIES_3A
		.append("path.lineSeries14 {stroke-width: 2px; stroke: #75C85D; fill: none; stroke-miterlimit: 1.414;}\n") // SERIES_4A
		.append("path.lineSeries15 {stroke-width: 2px; stroke: #B05BC4; fill: none; stroke-miterlimit: 1.414;}\n") // SERIES_5A
		.append("path.lineSeries16 {stroke-width: 2px; stroke: #EDCC6E; fill: none; stroke-miterlimit: 1.414;}\n") // SERIES_6A
		.append("path.lineSeries21 {stroke-width: 2px; stroke: #8696D6; fill: none; stroke-miterlimit: 1.414;}\n") // SERIES_1B
		.append("path.lineSeries22 {stroke-width: 2px; stroke: #8AC8DD; fill: none; stroke-miterlimit: 1.414;}\n") // SERIES_2B
		.append("path.lineSeries23 {stroke-width: 2px; stroke: #F3BF98; fill: none; stroke-miterlimit: 1.414;}\n") // SERIES_3B
		.append("path.lineSeries24 {stroke-width: 2px; stroke: #9AD988; fill: none; stroke-miterlimit: 1.414;}\n") // SERIES_4B
		.append("path.lineSeries25 {stroke-width: 2px; stroke: #C786D6; fill: none; stroke-miterlimit: 1.414;}\n") // SERIES_5B
		.append("path.lineSeries26 {stroke-width: 2px; stroke: #F3DB98; fill: none; stroke-miterlimit: 1.414;}\n") // SERIES_6B
		.append("marker#lineSeries1 {fill: #354EB2;}\n")
		.append("]]></style>\n")
		.toString();

	/**
	 * Define a simple SVG &quot;drop shadow&quot;.
	 */
	private static final String SVG_FILTER_DEF = new StringBuilder()
		.append("<filter id='dropShadow' filterUnits='userSpaceOnUse' x='0' y='1' width='100%' height='100%'>\n")
		.append("<feComponentTransfer in='SourceAlpha' result='alpha'>\n")
		.append("<feFuncA type='linear' slope='0.25' intercept='0'/>\n")
		.append("</feComponentTransfer>\n")
		.append("<feGaussianBlur stdDeviation='1.3' in='alpha' result='shadow'/>\n")
		.append("<feOffset dx='1' dy='1' in='shadow' result='offsetShadow'/>\n")
		.append("<feMerge>\n")
		.append("<feMergeNode in='offsetShadow'/>\n")
		.append("<feMergeNode in='SourceGraphic'/>\n")
		.append("</feMerge>\n")
		.append("</filter>\n")
		.toString();

	/**
	 * Definition for a minimal marker.
	 * <ul>
	 * <li>viewBox="0 0 8 8" with refX="4" and refY="4", so that the marker extends 4 units
	 * either side of the marker position in the centre of the image</li>
	 * <li>markerUnits="strokeWidth" to allow the marker to grow/shrink together with the stroke-width
	 * of the path referencing it</li>
	 * </ul>
	 */
	private static final String SVG_MARKER_DEF = new StringBuilder()
		.append("<marker id='lineSeries1' viewBox='0 0 8 8' refX='4' refY='4' markerUnits='strokeWidth' markerWidth='3' markerHeight='3' orient='0'>\n")
		.append("<path d='M 0 0 h 8 v 8 h -8 z' />\n")
		.append("</marker>\n")
		.toString();

	/**
	 * Holds only the marker, with no drop-shadow filter; shadow groups need SVG_DEFS_GRAPH
	 * instead.
	 */
	protected static final String SVG_DEFS_GANTT = new StringBuilder()
		.append("<defs>\n")
		.append(SVG_MARKER_DEF)
		.append("</defs>\n")
		.toString();

	/**
	 * Holds the drop-shadow filter and the marker. The marker's id 'lineSeries1' is what the
	 * STYLE_CSS rule marker#lineSeries1 styles.
	 */
	protected static final String SVG_DEFS_GRAPH = new StringBuilder()
		.append("<defs>\n")
		.append(SVG_FILTER_DEF)
		.append(SVG_MARKER_DEF)
		.append("</defs>\n")
		.toString();

	protected static final String CSS_CLASS_BAR_NORMAL				= "bar";
	protected static final String CSS_CLASS_BAR_CURRENT				= "barCurrent";
	protected static final String CSS_CLASS_SHADOW_INNER			= "shadowI";
	protected static final String CSS_CLASS_SHADOW_OUTER			= "shadowO";
	protected static final String CSS_CLASS_BAR_PLANNED				= "barPlanned";
	protected static final String CSS_CLASS_BAR_NOT_SCHEDULED		= "barNotScheduled";
	/**
	 * STYLE_CSS defines this prefix followed by each SERIES_* number, from barSeries1 to
	 * barSeries26; there is no barSeries0.
	 */
	protected static final String CSS_CLASS_BAR_SERIES				= "barSeries";
	protected static final String CSS_CLASS_LINE_SERIES				= "lineSeries";
	/**
	 * Same prefix as CSS_CLASS_BAR_SERIES. A stacked line given this class takes the .barSeriesN
	 * fill with no stroke, not the path.lineSeriesN stroke rules.
	 */
	protected static final String CSS_CLASS_LINE_STACKED_SERIES		= "barSeries";

	/**
	 * Declares UTF-8, so the PrintWriter must encode UTF-8 for the declaration to match the bytes
	 * written.
	 */
	protected static final String SVG_XML_HEADER					= "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
}
