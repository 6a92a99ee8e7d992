package com.valdalor.webapp.ketura.servlet.svg;

/**
 * Class used to describe each element in the legend of a chart rendered in SVG
 * format. It is used by the class {@link SVGRendererBase} and the accompanying
 * <code>SVGRenderer*.java</code> classes.
 */
public class LegendItem {
	// Private member variables
	private final String m_sLabel;
	/**
	 * All four fields are final and set only by the constructor, so an item never changes once
	 * built. The offset is in pixels from the left of the legend. Because item width is fixed and
	 * the label wraps, offsets only need to keep items apart, not fit the label text.
	 */
	private final int m_ixOffset;
	/**
	 * Holds one of the TYPE_* constants. Values 1 to 5 mark items not tied to a series. Values
	 * from 100 up describe how a bar or line series is drawn, and only these take a SERIES_*
	 * value.
	 */
	private final int m_iType;
	/**
	 * Holds one of the SERIES_* constants. The A and B tiers add 10 and 20 to the base number,
	 * e.g. SERIES_4A = 4 + 10 = 14. STYLE_CSS in SVGRendererBase names its rules with the same
	 * number, such as .barSeries14 and path.lineSeries14, and defines no rule for SERIES_NONE (0).
	 */
	private final int m_iSeries;

	// Constructors

	/**
	 * @param sLabel
	 *            Label of the element in the legend.
	 * @param ixOffset
	 *            X-offset (in pixels) of the start of the element to draw in
	 *            the legend; the width of the element is fixed. The
	 *            <code>ixOffset</code> does <em>not</em> need to be
	 *            calculated to provide enough horizontal space to draw the full
	 *            label; line-wrapping will be calculated automatically.
	 * @param iType
	 *            The type of element to draw in the legend. Legal values are:
	 *            <ul>
	 *            <li>{@link #TYPE_ACTIVE} - Render legend item associated with
	 *            "activity" for a particular day. This is the same rendering
	 *            that would be used for a line-series that would otherwise
	 *            have a solid stroke.</li>
	 *            <li>{@link #TYPE_NOT_ACTIVE} - Render legend item associated
	 *            with a day with "no activity". This is the same rendering
	 *            that would be used for a line-series that would otherwise
	 *            have a dashed stroke.</li>
	 *            <li>{@link #TYPE_NEVER_COMPLETES} - Render legend item
	 *            associated with a "never completes".</li>
	 *            <li>{@link #TYPE_PLANNED_TIME} - Render legend item associated
	 *            with a "planned time" (which might be used in a Gantt-chart).
	 *            </li>
	 *            <li>{@link #TYPE_DESIRED_END} - Render legend item associated
	 *            with a "desired end-date" (which might be used in a Gantt-
	 *            chart).</li>
	 *            <li>{@link #TYPE_BAR_STACKED} - Render legend item for a
	 *            series that would normally be rendered as a stacked-bar-chart
	 *            series.</li>
	 *            <li>{@link #TYPE_LINE} - Render legend item for a series that
	 *            would normally be rendered as a line-chart series.</li>
	 *            <li>{@link #TYPE_LINE_WITH_MARKER} - Render legend item for a
	 *            series that would normally be rendered as a line-chart series
	 *            <em>with markers</em>.</li>
	 *            <li>{@link #TYPE_LINE_ELIDE_ZEROS} - Render legend item for a
	 *            series that would normally be rendered as a line-chart series
	 *            <em>but where zeros are elided</em> (where data would otherwise
	 *            be plotted at zero on the Y-axis, <em>no</em> line is
	 *            rendered.</li>
	 *            <li>{@link #TYPE_LINE_ELIDE_ZEROS_WITH_MARKER} - Render legend
	 *            item for a series that would normally be rendered as a
	 *            line-chart series <em>but where zeros are elided</em> (where
	 *            data would otherwise be plotted at zero on the Y-axis, <em>
	 *            no</em> line is rendered) <em>with markers</em>.</li>
	 *            <li>{@link #TYPE_LINE_STACKED} - Render legend item for a
	 *            series that would normally be rendered as a line-chart series
	 *            <em>but where the series value is stacked on top of the
	 *            preceding series value</em>.</li>
	 *            <li>{@link #TYPE_LINE_STACKED_ELIDE_ZEROS} - Render legend
	 *            item for a series that would normally be rendered as a line-chart
	 *            series <em>but which is rendered stacked on top of the preceding
	 *            series (<i>except</i> where its value is zero, in which case
	 *            no line is drawn)</em>.</li>
	 *            <li>{@link #TYPE_LINE_EMULATE_BAR_STACKED} - Render legend
	 *            item for a series that would normally be rendered as a stacked-bar-chart
	 *            series <em>but which is rendered as a stacked-line-chart series</em>.</li>
	 *            </ul>
	 * @param iSeries
	 *            The series for which the legend item applies. This only needs
	 *            to be specified for types of legend item that are associated
	 *            with bar- or line-chart series. In other cases, the series
	 *            should be set to {@link #SERIES_NONE}. Valid values are:
	 *            <ul>
	 *            <li>{@link #SERIES_NONE} (= 0)</li>
	 *            <li>{@link #SERIES_1} (= 1)</li>
	 *            <li>{@link #SERIES_2} (= 2)</li>
	 *            <li>{@link #SERIES_3} (= 3)</li>
	 *            <li>{@link #SERIES_4} (= 4)</li>
	 *            <li>{@link #SERIES_5} (= 5)</li>
	 *            <li>{@link #SERIES_6} (= 6)</li>
	 *            <li>{@link #SERIES_1A} (= 11)</li>
	 *            <li>{@link #SERIES_2A} (= 12)</li>
	 *            <li>{@link #SERIES_3A} (= 13)</li>
	 *            <li>{@link #SERIES_4A} (= 14)</li>
	 *            <li>{@link #SERIES_5A} (= 15)</li>
	 *            <li>{@link #SERIES_6A} (= 16)</li>
	 *            <li>{@link #SERIES_1B} (= 21)</li>
	 *            <li>{@link #SERIES_2B} (= 22)</li>
	 *            <li>{@link #SERIES_3B} (= 23)</li>
	 *            <li>{@link #SERIES_4B} (= 24)</li>
	 *            <li>{@link #SERIES_5B} (= 25)</li>
	 *            <li>{@link #SERIES_6B} (= 26)</li>
	 *            </ul>
	 */
	public LegendItem (
		final String sLabel,
		final int ixOffset,
		final int iType,
		final int iSeries) {
		// Nothing is validated here. A null label, an unknown type or a series outside the listed
		// values is stored exactly as passed.
		m_sLabel = sLabel;
		m_ixOffset = ixOffset;
		m_iType = iType;
		m_iSeries = iSeries;
	}

	/**
	 * @param sLabel
	 *            Label of the element in the legend.
	 * @param ixOffset
	 *            X-offset (in pixels) of the start of the element to draw in
	 *            the legend; the width of the element is fixed. The
	 *            <code>ixOffset</code> does <em>not</em> need to be
	 *            calculated to provide enough horizontal space to draw the full
	 *            label; line-wrapping will be calculated automatically.
	 * @param iType
	 *            The type of element to draw in the legend. For details, see
	 *            {@link #LegendItem(String, int, int, int)}.
	 */
	public LegendItem (
		final String sLabel,
		final int ixOffset,
		final int iType) {
		// For types that do not belong to a series; the series falls back to SERIES_NONE (0).
		this(sLabel, ixOffset, iType, SERIES_NONE);
	}

	// Accessors

	/**
	 * @return The series, one of: {@link #SERIES_NONE}, {@link #SERIES_1}, ..., {@link #SERIES_6},
	 *         {@link #SERIES_1A}, ..., {@link #SERIES_6A}, {@link #SERIES_1B}, ..., {@link #SERIES_6B}
	 */
	public int getSeries() {
		return m_iSeries;
	}

	/**
	 * @return The type, one of: {@link #TYPE_ACTIVE}, {@link #TYPE_NOT_ACTIVE}, {@link #TYPE_NEVER_COMPLETES},
	 *         {@link #TYPE_PLANNED_TIME}, {@link #TYPE_DESIRED_END}, {@link #TYPE_BAR_STACKED}, {@link #TYPE_LINE},
	 *         {@link #TYPE_LINE_WITH_MARKER}, {@link #TYPE_LINE_ELIDE_ZEROS}, {@link #TYPE_LINE_ELIDE_ZEROS_WITH_MARKER},
	 *         {@link #TYPE_LINE_STACKED}, {@link #TYPE_LINE_STACKED_ELIDE_ZEROS}, {@link #TYPE_LINE_EMULATE_BAR_STACKED}
	 */
	public int getType() {
		return m_iType;
	}

	/**
	 * @return The xOffset from the left-hand side
	 */
	public int getXOffset() {
		// Pixels from the left of the legend, as given to the constructor; label wrapping does not
		// change it.
		return m_ixOffset;
	}

	/**
	 * @return The display label
	 */
	public String getLabel() {
		return m_sLabel;
	}

	// Public static constants

	/**
	 * Render legend item for "active".
	 */
	public static final int TYPE_ACTIVE								= 1;

	/**
	 * Render legend item for "not active".
	 */
	public static final int TYPE_NOT_ACTIVE							= 2;

	/**
	 * Render legend item for "never completes".
	 */
	public static final int TYPE_NEVER_COMPLETES					= 3;

	/**
	 * Render legend item for "planned time".
	 */
	public static final int TYPE_PLANNED_TIME						= 4;

	/**
	 * Render legend item for "desired end-time".
	 */
	public static final int TYPE_DESIRED_END						= 5;

	/**
	 * Render legend item for a stacked-bar-chart series.
	 */
	public static final int TYPE_BAR_STACKED						= 100;

	/**
	 * Render legend item for a line-chart series.
	 */
	public static final int TYPE_LINE								= 101;

	/**
	 * Render legend item for a line-chart series (rendered with a marker).
	 */
	public static final int TYPE_LINE_WITH_MARKER					= 102;

	/**
	 * Render legend item for a line-chart series <em>that elides zeros</em>.
	 * When this type is used, data points plotted at a value of zero will not be drawn.
	 * @see #TYPE_LINE_ELIDE_ZEROS_WITH_MARKER
	 */
	public static final int TYPE_LINE_ELIDE_ZEROS					= 103;

	/**
	 * Render legend item for a line-chart series <em>that elides zeros</em>.
	 * When this type is used, data points plotted at a value of zero will not be drawn.
	 * The series is also rendered with markers.
	 * @see #TYPE_LINE_ELIDE_ZEROS
	 */
	public static final int TYPE_LINE_ELIDE_ZEROS_WITH_MARKER		= 104;

	/**
	 * Render legend item for a <em>stacked</em> line-chart series.
	 */
	public static final int TYPE_LINE_STACKED						= 105;

	/**
	 * Render legend item for a <em>stacked</em> line-chart series <em>that elides zeros</em>.
	 * When this type is used, data points plotted at a value of zero will not be drawn.
	 * @see #TYPE_LINE_STACKED
	 */
	public static final int TYPE_LINE_STACKED_ELIDE_ZEROS			= 106;

	/**
	 * Render legend item for a stacked-bar-chart series <em>that is rendered as a stacked-line-chart series</em>.
	 */
	public static final int TYPE_LINE_EMULATE_BAR_STACKED			= 107;

	/**
	 * No series.
	 */
	public static final int SERIES_NONE								= 0;

	/**
	 * Series 1: #354EB2
	 */
	public static final int SERIES_1								= 1;
	/**
	 * Series 2: #399DBF
	 */
	public static final int SERIES_2								= 2;
	/**
	 * Series 3: #E88C46
	 */
	public static final int SERIES_3								= 3;
	/**
	 * Series 4: #54B737
	 */
	public static final int SERIES_4								= 4;
	/**
	 * Series 5: #9A36B2
	 */
	public static final int SERIES_5								= 5;
	/**
	 * Series 6: #E8BD46
	 */
	public static final int SERIES_6								= 6;

	/**
	 * Series 1A: #5A70C4 (similar to {@link #SERIES_1})
	 */
	public static final int SERIES_1A								= 11;
	/**
	 * Series 2A: #5FB2CE
	 */
	public static final int SERIES_2A								= 12;
	/**
	 * Series 3A: #EDA56E
	 */
	public static final int SERIES_3A								= 13;
	/**
	 * Series 4A: #75C85D
	 */
	public static final int SERIES_4A								= 14;
	/**
	 * Series 5A: #B05BC4
	 */
	public static final int SERIES_5A								= 15;
	/**
	 * Series 6A: #EDCC6E
	 */
	public static final int SERIES_6A								= 16;

	/**
	 * Series 1B: #8696D6 (similar to {@link #SERIES_1A})
	 */
	public static final int SERIES_1B								= 21;
	/**
	 * Series 2B: #8AC8DD
	 */
	public static final int SERIES_2B								= 22;
	/**
	 * Series 3B: #F3BF98
	 */
	public static final int SERIES_3B								= 23;
	/**
	 * Series 4B: #9AD988
	 */
	public static final int SERIES_4B								= 24;
	/**
	 * Series 5B: #C786D6
	 */
	public static final int SERIES_5B								= 25;
	/**
	 * Series 6B: #F3DB98
	 */
	public static final int SERIES_6B								= 26;
}
