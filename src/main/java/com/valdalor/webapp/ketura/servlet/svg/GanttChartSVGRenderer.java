package com.valdalor.webapp.ketura.servlet.svg;

import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.webapp.ketura.constants.L10n;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GanttChartSVGRenderer extends SVGRendererBase
{
	protected static final int MIN_CX_BAR_LABEL = 75;
	protected static final int MIN_CX_BAR_ADJACENT_LABEL = 205;

	protected static final int MIN_CX_BAR = 2;
	protected static final int MIN_CX_PER_DIVISION = 60;
	
	protected static final int CY_BAR = 13;
	protected static final int CX_RAGGED_BAR_END = 3;
	protected static final int CY_BAR_GAP = 9;
	
	protected static final int Y_OFFSET_BAR_PLANNED = -3;
	protected static final int Y_LEGEND_OFFSET = CY_BAR_GAP;
	protected static final int CX_LEGEND_BAR = CY_BAR;
	
	protected static final int CY_XAXIS_LABEL_REGION = 14;
	protected static final int CY_XAXIS_TEXT_OFFSET = 8;	// The baseline of the X axis text is this far below the top of the X axis label region
	protected static final int CY_TITLE_FONT = 13;
	
	protected static final int CX_BAR_LABEL_BORDER = 2;
	protected static final int CX_BAR_LABEL_GAP = 4;

	private static final long X_PERCENTAGE_MINIMUM_WIDTH_PAST_START_OF_NEVER_ENDING_BARS = 8;
	
	private int m_iNormalizedXAxisDivisionInterval;
	private GregorianCalendar m_gcPeriodStart;
	private GregorianCalendar m_gcPeriodEnd;
	private GanttChartBar[] m_abar;

	public GanttChartSVGRenderer(
		final PrintWriter pw,
		final String sTitle,
		final String sSubtitle,
		final LegendItem[] agcLegendItems,
		final int iWidth,
		final int iHeight,
		final GanttChartBar[] abar,
		final Locale l,
		final SimpleDateFormat sdfLong,
		final SimpleDateFormat sdfShort
	)
	{
		super(pw, sTitle, sSubtitle, agcLegendItems, iWidth, iHeight, l, sdfLong, sdfShort);
		m_gcPeriodStart = DateUtils.getNewUTCGregorianCalendar();
		m_gcPeriodEnd = DateUtils.getNewUTCGregorianCalendar();
		
		m_abar = abar;
		initializePeriod();
	}

	private final void initializePeriodStartAndEndFromBars()
	{
		// This subroutine initializes the start and end of the chart based upon the bars passed to the constructor.
		// The start and end may be further adjusted later depending on the X axis division interval chosen and any
		// bars which do not end.
		//
		boolean bFoundStart = false;
		boolean bFoundEnd = false;
		boolean bFoundLastNeverEndingBar = false;

		GregorianCalendar gcLastNeverEndingBarStart = DateUtils.getNewUTCGregorianCalendar();

		// Returns before the defaulting below, so start and end keep the values set in the
		// constructor.
		if (m_abar == null) { m_abar = new GanttChartBar[0]; return; }
		
		for (int n = 0; n < m_abar.length; n++)
		{
			if (m_abar[n] == null)
			{
				throw new NullPointerException("All bars in abar must be non null.");
			}
			// Runs once for expected dates, and a second time when the bar has planned dates.
			for (int iExpectedOrPlanned = 0; iExpectedOrPlanned <= (m_abar[n].hasPlannedDates() ? 1 : 0);
				++iExpectedOrPlanned)
			{
				Date dtStart;
				Date dtEnd;
				boolean bEnds;
				
				if (iExpectedOrPlanned == 0)
				{
					dtStart = m_abar[n].getStartExpected();
					dtEnd = m_abar[n].getEndExpected();
					bEnds = m_abar[n].getDoesEndExpected();
				}
				else
				{
					dtStart = m_abar[n].getStartPlanned();
					dtEnd = m_abar[n].getEndPlanned();
					bEnds = m_abar[n].getDoesEndPlanned();
				}
				
				if (dtStart != null && (!bFoundStart || m_gcPeriodStart.getTime().after(dtStart)))
				{
					// We have a new earliest start
					m_gcPeriodStart.setTime(dtStart);
					bFoundStart = true;
				}
				
				if (!bEnds)
				{
					// Bar never ends
					if (dtStart != null && (!bFoundLastNeverEndingBar || dtStart.after(gcLastNeverEndingBarStart.getTime())))
					{
						// We have a new latest never ending bar start
						gcLastNeverEndingBarStart.setTime(dtStart);
					}
					bFoundLastNeverEndingBar = true;
					
					// A never-ending bar's start still counts as a candidate end, so the period
					// reaches at least that far.
					if (dtStart != null && (!bFoundEnd || m_gcPeriodEnd.getTime().before(dtStart)))
					{
						// We have a new latest end
						m_gcPeriodEnd.setTime(dtStart);
						bFoundEnd = true;
					}
				}
				// When bEnds is true, dtEnd is dereferenced by before() and must be non-null.
				if (bEnds && (!bFoundEnd || m_gcPeriodEnd.getTime().before(dtEnd)))
				{
					// We have a new latest end
					m_gcPeriodEnd.setTime(dtEnd);
					bFoundEnd = true;
				}
				
				// The desired end is considered only on the expected pass, once per bar.
				if (iExpectedOrPlanned == 0 && m_abar[n].getEndDesired() != null)
				{
					// Bar has a desired end date
					if (!bFoundEnd || m_gcPeriodEnd.getTime().before(m_abar[n].getEndDesired()))
					{
						// We have a new latest end
						m_gcPeriodEnd.setTime(m_abar[n].getEndDesired());
						bFoundEnd = true;
					}
				}
			}	// for (iExpectedOrPlanned ...
		}	// for (n ...
		
		if (!bFoundStart)
		{
			// No start
			m_gcPeriodStart.add(Calendar.MONTH, -1);
		}
		// Equal start and end would make the span zero. The X coordinate mapping divides by it.
		if (!bFoundEnd || m_gcPeriodStart.getTimeInMillis() == m_gcPeriodEnd.getTimeInMillis())
		{
			// No end or chart would be zero length.  Set end to three months after start
			m_gcPeriodEnd.setTime(m_gcPeriodStart.getTime());
			m_gcPeriodEnd.add(Calendar.MONTH, 3);
		}
		if (bFoundLastNeverEndingBar)
		{
			// Ensure that last never ending bar is some minimum width past and away from starting edge
			long lcMilliSpan = m_gcPeriodEnd.getTimeInMillis() - m_gcPeriodStart.getTimeInMillis();
			
			// Position of the latest never-ending bar start as a whole percentage of the span,
			// truncated. The span is never zero here because of the check above. For example, a
			// 100-day span with that start at day 96 gives 96.
			long lcxLastNeverEndingBarStart = 100 *
				(gcLastNeverEndingBarStart.getTimeInMillis() - m_gcPeriodStart.getTimeInMillis()) / lcMilliSpan;
				
			if (lcxLastNeverEndingBarStart > 100 - X_PERCENTAGE_MINIMUM_WIDTH_PAST_START_OF_NEVER_ENDING_BARS)
			{
				// Ensure that last never ending bar is minimum width to right of start
				long lcMillisecondsNecessary = (X_PERCENTAGE_MINIMUM_WIDTH_PAST_START_OF_NEVER_ENDING_BARS -
					(100 - lcxLastNeverEndingBarStart)) * lcMilliSpan / 100;
				m_gcPeriodEnd.setTimeInMillis(m_gcPeriodEnd.getTimeInMillis() + lcMillisecondsNecessary);
			}
		}
	}
	private final void initializePeriod()
	{
		initializePeriodStartAndEndFromBars();
		// Must run before the interval is chosen, because the day count depends on the exact start
		// and end. The boundary widening must come after the interval is known.
		setPeriodStartAndEndHoursToMidnight();
		m_iNormalizedXAxisDivisionInterval = calculateNormalizedXAxisDivisionInterval();
		// Update period to correspond to normalized X axis division interval
		adjustPeriodToNormalizedXAxisDivisionInterval();
	}

	/**
	 * Returns a code for the X axis step: 1 day, 2 week, 3 month, 4 quarter, 5 year, 6 five years,
	 * 7 decade. The same codes drive adjustPeriodToNormalizedXAxisDivisionInterval and
	 * addXAxisIntervalToCalendar. For example, a 365-day period on a 600-wide region allows 10
	 * divisions, which is 36 days each, giving 4.
	 */
	protected final int calculateNormalizedXAxisDivisionInterval()
	{
		// If fewer than 1 day between divisions, show X axis by 1 day
		if (getNaturalDaysPerXAxisDivision() < 1)
		{
			return X_AXIS_DIVISION_INTERVAL_ONE_DAY;
		}
		// If fewer than 7 days between divisions, show X axis by week (each division is a week)
		else if (getNaturalDaysPerXAxisDivision() < DAYS_IN_ONE_WEEK)
		{
			return X_AXIS_DIVISION_INTERVAL_ONE_WEEK;
		}
		// If fewer than 1 month between divisions, show X axis by month
		else if (getNaturalDaysPerXAxisDivision() < DAYS_IN_AN_AVERAGE_MONTH)
		{
			return X_AXIS_DIVISION_INTERVAL_ONE_MONTH;
		}
		// If fewer than 91 days between divisions, show X axis by 3 calendar months (quarters)
		else if (getNaturalDaysPerXAxisDivision() < DAYS_IN_ONE_QUARTER)
		{
			return X_AXIS_DIVISION_INTERVAL_ONE_QUARTER;
		}
		// If fewer than 1 year between divisions, show X axis by year
		else if (getNaturalDaysPerXAxisDivision() < DAYS_IN_ONE_YEAR)
		{
			return X_AXIS_DIVISION_INTERVAL_ONE_YEAR;
		}
		// If fewer than 5 years between divisions (i.e. fewer than 1825 days), show X axis by 5 years
		else if (getNaturalDaysPerXAxisDivision() < DAYS_IN_FIVE_YEARS)
		{
			return X_AXIS_DIVISION_INTERVAL_FIVE_YEARS;
		}
		// Otherwise show X axis by 10 years
		else if (getNaturalDaysPerXAxisDivision() < 1825)
		{
			return X_AXIS_DIVISION_INTERVAL_TEN_YEARS;
		}
		else
		{
			return X_AXIS_DIVISION_INTERVAL_TEN_YEARS;
		}
	}
	private final void adjustPeriodToNormalizedXAxisDivisionInterval()
	{
		// Widen the period so that it starts and ends on X axis division boundaries
		switch (m_iNormalizedXAxisDivisionInterval)
		{
			case X_AXIS_DIVISION_INTERVAL_ONE_WEEK:
				// Week based intervals, set the days of week to Sunday and Saturday respectively
				m_gcPeriodStart.add(Calendar.DAY_OF_YEAR, 1 - m_gcPeriodStart.get(Calendar.DAY_OF_WEEK));
				m_gcPeriodEnd.add(Calendar.DAY_OF_YEAR, 7 - m_gcPeriodEnd.get(Calendar.DAY_OF_WEEK));
				break;
			case X_AXIS_DIVISION_INTERVAL_ONE_MONTH:
				// Month based intervals, set the days of month to the first and last respectively
				m_gcPeriodStart.set(Calendar.DAY_OF_MONTH, m_gcPeriodStart.getActualMinimum(Calendar.DAY_OF_MONTH));
				m_gcPeriodEnd.set(Calendar.DAY_OF_MONTH, m_gcPeriodEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
			case X_AXIS_DIVISION_INTERVAL_ONE_QUARTER:
				// Quarterly intervals, first reset to calendar quarter boundaries
				// JANUARY = 0 = 0, FEBRUARY = 1 = 1, MARCH = 2 = 2, APRIL = 3 = 0, MAY = 4 = 1, JUNE = 5 = 2, ...
				// Set start to first month of quarter and end to end of third month of quarter
				m_gcPeriodStart.set(Calendar.MONTH, m_gcPeriodStart.get(Calendar.MONTH) - m_gcPeriodStart.get(Calendar.MONTH) % 3);
				m_gcPeriodEnd.set(Calendar.DAY_OF_MONTH, 1);
				m_gcPeriodEnd.set(Calendar.MONTH, m_gcPeriodEnd.get(Calendar.MONTH) + 2 - m_gcPeriodEnd.get(Calendar.MONTH) % 3);
				m_gcPeriodStart.set(Calendar.DAY_OF_MONTH, m_gcPeriodStart.getActualMinimum(Calendar.DAY_OF_MONTH));
				m_gcPeriodEnd.set(Calendar.DAY_OF_MONTH, m_gcPeriodEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
			case X_AXIS_DIVISION_INTERVAL_ONE_YEAR:
				// Yearly intervals, set days of year to first and last days of year respectively
				m_gcPeriodStart.set(Calendar.DAY_OF_YEAR, m_gcPeriodStart.getActualMinimum(Calendar.DAY_OF_YEAR));
				m_gcPeriodEnd.set(Calendar.DAY_OF_YEAR, m_gcPeriodEnd.getActualMaximum(Calendar.DAY_OF_YEAR));
				break;
			case X_AXIS_DIVISION_INTERVAL_FIVE_YEARS:
				// Five year intervals, first reset to five-year boundaries
				// Set start to first year of 5 year period and end to last year of 5 year period
				m_gcPeriodStart.set(Calendar.YEAR, m_gcPeriodStart.get(Calendar.YEAR) - m_gcPeriodStart.get(Calendar.YEAR) % 5);
				m_gcPeriodEnd.set(Calendar.YEAR, m_gcPeriodEnd.get(Calendar.YEAR) + 4 - m_gcPeriodEnd.get(Calendar.YEAR) % 5);
				// Then set days of year to first and last days of year respectively
				m_gcPeriodStart.set(Calendar.DAY_OF_YEAR, m_gcPeriodStart.getActualMinimum(Calendar.DAY_OF_YEAR));
				m_gcPeriodEnd.set(Calendar.DAY_OF_YEAR, m_gcPeriodEnd.getActualMaximum(Calendar.DAY_OF_YEAR));
				break;
			case X_AXIS_DIVISION_INTERVAL_TEN_YEARS:
				// Decade intervals, first reset to 10 year boundaries
				// Set start to first year of decade and end to last year of decade
				m_gcPeriodStart.set(Calendar.YEAR, m_gcPeriodStart.get(Calendar.YEAR) - m_gcPeriodStart.get(Calendar.YEAR) % 10);
				m_gcPeriodEnd.set(Calendar.YEAR, m_gcPeriodEnd.get(Calendar.YEAR) + 9 - m_gcPeriodEnd.get(Calendar.YEAR) % 10);
				// Then set days of year to first and last days of year respectively
				m_gcPeriodStart.set(Calendar.DAY_OF_YEAR, m_gcPeriodStart.getActualMinimum(Calendar.DAY_OF_YEAR));
				m_gcPeriodEnd.set(Calendar.DAY_OF_YEAR, m_gcPeriodEnd.getActualMaximum(Calendar.DAY_OF_YEAR));
				break;
			default:	// daily X axis interval
				// 1 - day based intervals did not need adjustment
				break;
		}
	}

	private final void setPeriodStartAndEndHoursToMidnight()
	{
		m_gcPeriodStart.set(Calendar.HOUR_OF_DAY, 0);
		m_gcPeriodStart.set(Calendar.MINUTE, 0);
		m_gcPeriodStart.set(Calendar.SECOND, 0);
		m_gcPeriodStart.set(Calendar.MILLISECOND, 0);
		
		// End is pushed to the last millisecond of its day so the whole final day is covered.
		m_gcPeriodEnd.set(Calendar.HOUR_OF_DAY, 23);
		m_gcPeriodEnd.set(Calendar.MINUTE, 59);
		m_gcPeriodEnd.set(Calendar.SECOND, 59);
		m_gcPeriodEnd.set(Calendar.MILLISECOND, 999);
	}
	
	protected final int getNaturalDaysPerXAxisDivision()
	{
		// Integer division, so anything under one whole day per division yields 0.
		return getCountPeriodDays() / getMaximumNumberOfXAxisDivisions();
	}
	
	private final int getCountPeriodDays()
	{
		// 86400000 is milliseconds per day, and partial days are truncated.
		return (int)((m_gcPeriodEnd.getTimeInMillis() - m_gcPeriodStart.getTimeInMillis()) / MILLIS_PER_DAY);
	}
	
	private final int getMaximumNumberOfXAxisDivisions()
	{
		// For example, a 600-wide graph region allows 600 / 60 = 10 divisions.
		int iCxDivisionsMaximum = getCxGraphRegionBase() / MIN_CX_PER_DIVISION;
		
		assert iCxDivisionsMaximum > 2;	// Can assume that chart is wide enough for more than two X Axis divisions
		
		return iCxDivisionsMaximum;
	}
	
	protected final int getXCoordinateFromTimeInMillis(final long lcMillisecondsSinceEpoch)
	{
		// Linear map of the period onto 0..graph width. Multiplying in long before dividing keeps
		// sub-pixel precision. Times outside the period map outside that range.
		return (int)((getCxGraphRegionBase() * 
			(lcMillisecondsSinceEpoch - m_gcPeriodStart.getTimeInMillis())) / (
			m_gcPeriodEnd.getTimeInMillis() - m_gcPeriodStart.getTimeInMillis()));
	}
	
	protected final void addXAxisIntervalToCalendar(final Calendar cal)
	{
		switch (m_iNormalizedXAxisDivisionInterval)
		{
			case X_AXIS_DIVISION_INTERVAL_ONE_DAY:
				// Daily X axis interval
				cal.add(Calendar.DAY_OF_MONTH, 1);
				break;
			case X_AXIS_DIVISION_INTERVAL_ONE_WEEK:
				// Weekly X axis interval
				cal.add(Calendar.WEEK_OF_YEAR, 1);
				break;
			case X_AXIS_DIVISION_INTERVAL_ONE_MONTH:
				// Monthly X axis interval
				cal.add(Calendar.MONTH, 1);
				break;
			case X_AXIS_DIVISION_INTERVAL_ONE_QUARTER:
				// Quarterly X axis interval (three months)
				cal.add(Calendar.MONTH, 3);
				break;
			case X_AXIS_DIVISION_INTERVAL_ONE_YEAR:
				// Yearly X axis interval (one year)
				cal.add(Calendar.YEAR, 1);
				break;
			case X_AXIS_DIVISION_INTERVAL_FIVE_YEARS:
				// Five year X axis interval (five years)
				cal.add(Calendar.YEAR, 5);
				break;
			case X_AXIS_DIVISION_INTERVAL_TEN_YEARS:
				// Decade X axis interval (ten years)
				cal.add(Calendar.YEAR, 10);
				break;
			default:
				break;
		}	// switch (m_iNormalizedXAxisDivisionInterval ...
	}
	
	public void render()
	{
		write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		write(L10n.getResourceString(m_locale, "1100"));
		openSvg();
		write(STYLE_CSS);
		write(
			"<defs>"
			+ "\n"
			+ "<marker id='lineSeries1' viewBox='0 0 8 8' refX='4' refY='4' markerUnits='strokeWidth' markerWidth='3' markerHeight='3' orient='0'>"
			+ "\n"
			+ "<path d='M 0 0 h 8 v 8 h -8 z' />"
			+ "\n"
			+ "</marker>"
			+ "\n"
			+ "</defs>"
			+ "\n");
		writeBackground();
		drawTitle();
		drawLegend();
		openGroupTranslatedToGraphRegion(20, getCyTopBorder());
		
		drawAxes();
		
		drawBars();
		drawBarLabels();
		drawDesiredEndDates();
		drawBarTooltips();
		
		closeGroup();
		closeSvg();
	}

	protected final void drawLegend()
	{
		int xLeft = 20;
		
		// Legend x offsets accumulate, so each item is placed relative to the previous one.
		for (int n = 0; n < m_agcLegendItems.length; n++)
		{
			xLeft += m_agcLegendItems[n].getXOffset();
			
			switch (m_agcLegendItems[n].getType())
			{
				case 1:
					// Legend ids are negative so they cannot collide with bar ids, which run from
					// 0 upward. The types are: 1 current, 2 normal, 3 non-ending (ragged), 4
					// planned, 5 desired-end marker.
					drawBar(
						-1,
						null,
						xLeft,
						76,
						CX_LEGEND_BAR,
						CY_BAR,
						"barCurrent",
						true);
					break;
					
				case 2:
					drawBar(
						-3,
						null,
						xLeft,
						76,
						CX_LEGEND_BAR,
						CY_BAR,
						"bar",
						true);
					break;
					
				case 3:
					drawBar(
						-2,
						null,
						xLeft,
						76,
						CX_LEGEND_BAR,
						CY_BAR,
						"barCurrent",
						false);
					break;
					
				case 4:
					drawBar(
						-4,
						null,
						xLeft,
						76,
						CX_LEGEND_BAR,
						CY_BAR,
						"barPlanned",
						true);
					break;
					
				case 5:
					// The marker is drawn 5 on either side of its x, so this centres it near the
					// legend bar's right end.
					drawDesiredEndDate(xLeft + CX_LEGEND_BAR - 5, 73);
					break;
					
				default:
					assert false;
					break;
					
			}	// switch (getType() ...
		
		}	// for (n ...
		
		// The second pass repeats the same offsets, so each label lands just right of its symbol.
		xLeft = 20 + CX_LEGEND_BAR + CX_BAR_LABEL_GAP;
		
		final int yTextBaseline = 86;
		
		for (int n = 0; n < m_agcLegendItems.length; n++)
		{
			xLeft += m_agcLegendItems[n].getXOffset();

			write("<text class='legend' x='{0}' y='{1}' >{2}</text>",
				xLeft,
				yTextBaseline,
				I18nUtils.escapeForXML(m_agcLegendItems[n].getLabel()));
				
		}	// for (n ...
	}
	
	protected final void drawBar(
		final int iBarId,
		final GanttChartBar bar,
		final int xLeft,
		final int yTop,
		int cx,
		final int cy,
		final String sClass,
		final boolean bRectangular)
	{
		assert cx >= 0;
		// A minimum width keeps zero-length bars visible.
		if (cx < MIN_CX_BAR) cx = MIN_CX_BAR;
		if (bRectangular)
		{
			write(
				"<rect "
				+ "id='Bar{5}' "
				+ "class='{0}' "
				+ "x='{1}' "
				+ "y='{2}' "
				+ "width='{3}' "
				+ "height='{4}'"
				+ "/>",
				sClass,
				xLeft,
				yTop,
				cx,
				cy,
				(sClass.equals("barPlanned") ? "Planned" : "") + String.valueOf(iBarId));
		}
		else
		{
			// Ragged right end: four 3.25 zigzag steps span 13, which matches CY_BAR.
			write(
				"<path " +
				"id='Bar{5}' " +
				"class='{0}' " +
				"d='M {1} {2} " +
					"h {3} " +
					"l -3 3.25 l 3 3.25 l -3 3.25 l 3 3.25 " +
					"h -{3} " +
					"z" +
				"'" +
				"/>",
				sClass,
				xLeft,
				yTop,
				cx + 1,
				cy,
				(sClass.equals("barPlanned") ? "Planned" : "") + String.valueOf(iBarId));
		}
	}
	
	protected final void drawBarNotScheduled(
		final int iBarId,
		final GanttChartBar bar,
		final int xLeft,
		final int yTop,
		final int cx,
		final int cy)
	{
		// Ragged at both ends. The id uses the planned form, so it triggers the tooltip like a
		// planned bar.
		write(
			"<path " +
			"id='Bar{5}' " +
			"class='{0}' " +
			"d='M {1} {2} " +
				"h {3} " +
				"l -3 3.25 l 3 3.25 l -3 3.25 l 3 3.25 " +
				"h -{3} " +
				"l 3 -3.25 l -3 -3.25 l 3 -3.25 l -3 -3.25 " +
				"z" +
			"'" +
			"/>",
			"barNotScheduled",
			xLeft,
			yTop,
			cx + 1,
			cy,
			"Planned" + String.valueOf(iBarId));
	}
	
	protected final String getElidedText(final String sText, final int iLength)
	{
		// Labels shorter than iLength are returned as they are. Otherwise the first iLength - 3
		// characters, trimmed, are put into the resource template. With 36, a 40-character label
		// keeps 33.
		assert iLength > 3;
		if (sText.length() < iLength)
		{
			return sText;
		}
		else
		{
			return I18nUtils.replace(
				L10n.getResourceString(m_locale, "615"),
				sText.substring(0, iLength - 3).trim());
		}
	}

	protected final void drawBarLabel(
		final int iBarId,
		final GanttChartBar bar,
		int xLeft,
		int yTop,
		int cx,
		final int cy)
	{
		assert xLeft >= 0;
		assert yTop >= 0;
		assert cx > 0;
		assert cy > 0;
	
		int origXLeft = xLeft;
		final int rightWidth = Math.max(getCxGraphRegionBase() - xLeft - cx, 0);
		final int bardateRange = getXValueFromBarEndExpected(bar) - getXValueFromBarStartExpected(bar);
		String sLabel;
		int xClipTextLeft;
		String sTextClass;
		// If there is most room to the left of the bar, put the label before the bar.
		if (origXLeft > bardateRange && origXLeft > rightWidth)
		{
			sLabel = getElidedText(bar.getLabel(), 36);
			// An adjacent label needs 205 + 2 + 4 = 211 pixels. With less room, no label is drawn.
			if (origXLeft < MIN_CX_BAR_ADJACENT_LABEL + CX_BAR_LABEL_BORDER + CX_BAR_LABEL_GAP)
			{
				return;
			}
			// The clip box ends a border and gap before the bar and is MIN_CX_BAR_ADJACENT_LABEL
			// wide.
			xClipTextLeft = xLeft - CX_BAR_LABEL_BORDER - CX_BAR_LABEL_GAP;
			xLeft = xClipTextLeft - MIN_CX_BAR_ADJACENT_LABEL;
			cx = MIN_CX_BAR_ADJACENT_LABEL;
			sTextClass = "barLabelBefore";
		}
		// If the bar itself is the widest region, put the label inside the bar.
		else if (bardateRange > origXLeft && bardateRange > rightWidth)
		{
			sTextClass = "barLabel";
			xClipTextLeft = xLeft;
			sLabel = bar.getLabel();
		}
		// Otherwise put the label after the bar.
		else
		{
			sLabel = getElidedText(bar.getLabel(), 36);
			if (rightWidth < MIN_CX_BAR_ADJACENT_LABEL + CX_BAR_LABEL_BORDER + CX_BAR_LABEL_GAP)
			{
				return;
			}
			xLeft += cx + CX_BAR_LABEL_GAP;
			if (cx >= MIN_CX_BAR) xLeft += CX_BAR_LABEL_BORDER;
			xClipTextLeft = xLeft;
			sTextClass = "barLabelAfter";
			cx = MIN_CX_BAR_ADJACENT_LABEL;
		}
		
		// The id is keyed by the text baseline (yTop + 10), the same value used in the text's
		// clip-path url. Each row has its own yTop.
		write("<clipPath id='cpBar{0}'>", yTop + 10);
	
			write(
				"<path " +
				"clipPathUnits='userSpaceOnUse' " +
				"d='M {0} {1} " +
					"h {2} " +
					"v {3} " +
					"h -{2} " +
					"z" +
				"'" +
				"/>",
				xLeft,
				yTop,
				cx,
				cy);
			
		write("</clipPath>");
				
		if (bar.hasPlannedDates() || bar.hasExpectedDates())
		{
			write(
				"<text " +
				"id='BarText{3}' " +
				"class='{4}' " +
				"clip-path='url(#cpBar{1})' " +
				"x='{0}' " +
				"y='{1}' " +
				">{2}</text>",
				xClipTextLeft,
				yTop + 10,
				I18nUtils.escapeForXML(sLabel),
				iBarId,
				sTextClass);
		}
		else
		{
			// This bar is not scheduled, format the label as not scheduled
			write(
				"<text " +
				"id='BarText{3}' " +
				"class='{4}' " +
				"clip-path='url(#cpBar{1})' " +
				"x='{0}' " +
				"y='{1}' " +
				">{2}</text>",
				xClipTextLeft + 3,
				yTop + 10,
				I18nUtils.escapeForXML(I18nUtils.replace(
					L10n.getResourceString(m_locale, "614"),
					sLabel)),
				iBarId,
				sTextClass);
		}
	}	
	
	protected final void drawBarTooltip(
		final int iBarId,
		final GanttChartBar bar,
		final int xLeft,
		final int yTop,
		final int cx,
		final int cy)
	{
		// Do not draw tooltip for a missing bar
		if (bar != null)
		{
			// The group starts hidden. The set element below shows it while the pointer is over
			// the bar, planned bar, label or tooltip arrow.
			write(
				"<g " +
				"style='visibility: hidden; " +
					"opacity: 0.94;" +
				"'>", iBarId);
	
			write(
				"<set " +
				"attributeName='visibility' " +
				"attributeType='CSS' " +
				"from='hidden' " +
				"to='visible' " +
				"restart='always' " +
				"begin='" +
					"Tooltip{0}.mouseover;" +
					"BarPlanned{0}.mouseover;" +
					"Bar{0}.mouseover;" +
					"BarText{0}.mouseover" +
				"' " +
				"end='" +
					"BarPlanned{0}.mouseout;" +
					"Bar{0}.mouseout;" +
					"BarText{0}.mouseout;" +
					"Tooltip{0}.mouseout" +
				"'" +
				"/>", iBarId);
	
			// Horizontal position of the tooltip arrow vertex
			final int xArrowCenter = (int)(xLeft + cx/2.0 + 13.5);

			write("<clipPath id='cpTooltip{0}'>", iBarId);
	
				// The text clip is inset 4 from each side of the 43-high tooltip box.
				write(
					"<path " +
					"clipPathUnits='userSpaceOnUse' " +
					"d='M {0} {1} " +
						"h {2} " +
						"v {3} " +
						"h -{2} " +
						"z" +
					"'" +
					"/>",
					4,
					yTop - 48 - 2,
					getCxGraphRegionBase() - 8,
					43);
				
			write("</clipPath>");
	
			// Draw shaded tooltip box
			write(
				"<path " +
				"class='tooltip' " +
				"d='M {0}.5 {1}.5 " +
					"h {2} " +
					"v {3} " +
					"H {4}.5 " +
					"l -{5} {5} " +
					"l -{5} -{5} " +
					"H {0}.5 " +
					"z" +
				"'" +
				"/>",
				0,
				yTop - 48 - 2,
				getCxGraphRegionBase(),
				43,
				xArrowCenter,
				13);
	
			// Draw hot arrow area that shows the tooltip
			write(
				"<path " +
				"id='Tooltip{6}' " +
				"class='tooltipHot' " +
				"d='M {4}.5 {1} " +
					"l -{5} {5} " +
					"l -{5} -{5} " +
					"z" +
				"'" +
				"/>",
				0,
				yTop - CY_BAR_GAP + 2,
				getCxGraphRegionBase(),
				43,
				xArrowCenter,
				13,
				iBarId);
	
			write(
				"<text " +
				"class='tooltip' " +
				"clip-path='url(#cpTooltip{3})' " +
				"x='{0}' " +
				"y='{1}'" +
				">{2}</text>",
				4,
				yTop - 48 + 10,
				I18nUtils.escapeForXML(bar.getLabel()),
				iBarId);
				
			String sExpectedDates;
			if (bar.hasExpectedDates())
			{
				sExpectedDates = I18nUtils.replace(
					L10n.getResourceString(m_locale, "613"),
					bar.getStartExpected() == null ? L10n.getResourceString(m_locale, "612") : m_sdfLong.format(bar.getStartExpected()),
					bar.getEndExpected() == null ? L10n.getResourceString(m_locale, "612") : m_sdfLong.format(bar.getEndExpected()));
			}
			else
			{
				sExpectedDates = L10n.getResourceString(m_locale, "612");
			}
			
			write(
				"<text " +
				"class='tooltip' " +
				"x='{0}' " +
				"clip-path='url(#cpTooltip{3})' " +
				"y='{1}'" +
				">{2}</text>",
				4,
				yTop - 48 + 13 + 10,
				I18nUtils.replace(
					L10n.getResourceString(m_locale, "610"),
					sExpectedDates),
				iBarId);
	
			String sPlannedDates;
			if (bar.hasPlannedDates())
			{
				sPlannedDates = I18nUtils.replace(
					L10n.getResourceString(m_locale, "613"),
					bar.getStartPlanned() == null ? L10n.getResourceString(m_locale, "612") :  m_sdfLong.format(bar.getStartPlanned()),
					bar.getEndPlanned() == null ? L10n.getResourceString(m_locale, "612") : m_sdfLong.format(bar.getEndPlanned()));
			}
			else
			{
				sPlannedDates = L10n.getResourceString(m_locale, "612");
			}
			
			write(
				"<text " +
				"class='tooltip' " +
				"x='{0}' " +
				"clip-path='url(#cpTooltip{3})' " +
				"y='{1}'" +
				">{2}</text>",
				4,
				yTop - 48 + 26 + 10,
				I18nUtils.replace(
					L10n.getResourceString(m_locale, "611"),
					sPlannedDates),
				iBarId);
					
			write("</g>");
		}
	}
	
	protected final void drawBars()
	{
		// Draw bars from top to bottom; first draw all planned bars, then draw all current bars.
		
		// Draw not scheduled bars and planned bars
		for (int n = 0; n < m_abar.length; n++)
		{
			// A bar with neither planned nor expected dates is drawn with the fallbacks from the
			// getXValueFromBar...Planned methods.
			if (!m_abar[n].hasPlannedDates() && !m_abar[n].hasExpectedDates())
			{
				drawBarNotScheduled(
					n,
					m_abar[n],
					getXValueFromBarStartPlanned(m_abar[n]),
					CY_BAR_GAP + n * (CY_BAR + CY_BAR_GAP),
					getXValueFromBarEndPlanned(m_abar[n]) - getXValueFromBarStartPlanned(m_abar[n]),
					CY_BAR);
			}
			
			if (m_abar[n].hasPlannedDates())
			{
				// Planned bars are raised 3 and drawn first, so expected bars drawn later overlay
				// them.
				drawBar(
					n,
					m_abar[n],
					getXValueFromBarStartPlanned(m_abar[n]),
					CY_BAR_GAP + Y_OFFSET_BAR_PLANNED + n * (CY_BAR + CY_BAR_GAP),
					getXValueFromBarEndPlanned(m_abar[n]) - getXValueFromBarStartPlanned(m_abar[n]),
					CY_BAR,
					"barPlanned",
					m_abar[n].getDoesEndPlanned());
			}
		}

		// Draw current bars
		for (int n = 0; n < m_abar.length; n++)
		{
			if (m_abar[n].hasExpectedDates())
			{
				final int xLeft = getXValueFromBarStartExpected(m_abar[n]);
				final int yTop = CY_BAR_GAP + n * (CY_BAR + CY_BAR_GAP);
				final int cx = getXValueFromBarEndExpected(m_abar[n]) - getXValueFromBarStartExpected(m_abar[n]);
				// Two shadow copies, offset by 2 and 1, are drawn before the bar so the bar sits
				// on top.
				drawBar(n, m_abar[n], xLeft + 2, yTop + 2, cx, CY_BAR, "shadowO", m_abar[n].getDoesEndExpected());
				drawBar(n, m_abar[n], xLeft + 1, yTop + 1, cx, CY_BAR, "shadowI", m_abar[n].getDoesEndExpected());
				drawBar(n, m_abar[n], xLeft, yTop, cx, CY_BAR, m_abar[n].isCurrent() ? "barCurrent" : "bar", m_abar[n].getDoesEndExpected());
			}
		}

		// Draw "today" indicator
		drawToday();
	}
	
	protected final void drawBarLabels()
	{
		for (int n = 0; n < m_abar.length; n++)
		{
			drawBarLabel(
				n,
				m_abar[n],
				getXValueFromBarStartExpected(m_abar[n]) + CX_BAR_LABEL_BORDER,
				CY_BAR_GAP + n * (CY_BAR + CY_BAR_GAP),
				Math.max(getXValueFromBarEndExpected(m_abar[n]) - getXValueFromBarStartExpected(m_abar[n]) - 2 * CX_BAR_LABEL_BORDER -
					(m_abar[n].getDoesEndExpected() ? 0 : CX_RAGGED_BAR_END), 1),
				CY_BAR);
		}
	}
	
	protected final void drawBarTooltips()
	{
		for (int n = 0; n < m_abar.length; n++)
		{
			drawBarTooltip(
				n,
				m_abar[n],
				getXValueFromBarStartExpected(m_abar[n]),
				CY_BAR_GAP + n * (CY_BAR + CY_BAR_GAP),
				getXValueFromBarEndExpected(m_abar[n]) - getXValueFromBarStartExpected(m_abar[n]),
				CY_BAR);
		}
	}

	protected final void drawToday()
	{
		final GregorianCalendar gcToday = DateUtils.getNewUTCGregorianCalendar();
		
		// Strictly inside the period only. A moment exactly on the start or end is not drawn.
		if (gcToday.after(m_gcPeriodStart) && gcToday.before(m_gcPeriodEnd))
		{
			// Today is somewhere between start and end time of the X axis
			write(
				"<line " +
				"class='today' " +
				"x1='{0}' " +
				"y1='{1}' " +
				"x2='{0}' " +
				"y2='{2}' " +
				"/>",
				getXCoordinateFromTimeInMillis(gcToday.getTimeInMillis()),
				-CY_XAXIS_LABEL_REGION,
				getCyGraphRegion());
		}
	}

	protected final void drawDesiredEndDates()
	{
		for (int n = 0; n < m_abar.length; n++)
		{
			if (m_abar[n].getEndDesired() != null)
			{
				drawDesiredEndDate(
					getXValueFromBarEndDesired(m_abar[n]),
					CY_BAR_GAP + Y_OFFSET_BAR_PLANNED + n * (CY_BAR + CY_BAR_GAP));
			}
		}
	}	
	protected final void drawDesiredEndDate(final int xCenter, final int yCenter)
	{
		// A diamond 10 wide and 10 high whose bottom point is at (xCenter, yCenter + 14).
		write(
			"<path " +
			"class='desiredEnd' " +
			"d='M {0}.5 {1}.5 " +
				"l 5 -5 " +
				"l -5 -5 " +
				"l -5 5 " +
				"z" +
			"'" +
			"/>",
			xCenter,
			yCenter + 1 + 3 + 10);
	}

	protected final void drawAxes()
	{
		final GregorianCalendar gcDate = DateUtils.getNewUTCGregorianCalendar();
		gcDate.setTime(m_gcPeriodStart.getTime());
		final SimpleDateFormat sdfLocalized = getDateFormatForXAxisInterval(m_iNormalizedXAxisDivisionInterval);
		// Draw axis from start to end date.  Allow a bit of leeway due to rounding error.
		while (gcDate.getTimeInMillis() <= m_gcPeriodEnd.getTimeInMillis() + 1)
		{
			write(
				"<line " +
				"class='xAxis' " +
				"x1='{0}.5' " +
				"y1='{1}' " +
				"x2='{0}.5' " +
				"y2='{2}' " +
				"/>",
				getXCoordinateFromTimeInMillis(gcDate.getTimeInMillis()),
				-CY_XAXIS_LABEL_REGION,
				getCyGraphRegion());
	
			// The division's start must be kept before advancing, because its label is placed at
			// that x.
			final long lcDateTimeInMillis = gcDate.getTimeInMillis();
	
			addXAxisIntervalToCalendar(gcDate);
			
			// A label is written only when the whole division fits, so the final gridline has
			// none.
			if (gcDate.getTimeInMillis() <= m_gcPeriodEnd.getTimeInMillis() + 1)
			{
				write(
					"<text " +
					"class='xAxis' " +
					"x='{0}' " +
					"y='{1}'" +
					">{2}</text>",
					getXCoordinateFromTimeInMillis(lcDateTimeInMillis) + 2,
					-CY_XAXIS_LABEL_REGION + CY_XAXIS_TEXT_OFFSET,
					sdfLocalized.format(new Date(lcDateTimeInMillis)));
			}
		}
	}

	protected static final int getCyTopBorder()
	{
		// Base top border plus the X axis label region
		return getCyTopBorderBase() + CY_XAXIS_LABEL_REGION;
	}
	
	public static final int getChartFixedCy()
	{
		return getCyTopBorder() + CY_BAR_GAP + 20;
	}
	
	public static final int getChartPerBarCy()
	{
		return CY_BAR + CY_BAR_GAP;
	}

	public static final int getChartHeight(final int iBars)
	{
		// For example, 5 bars add 5 * (13 + 9) = 110 to the fixed height.
		return getChartFixedCy() + getChartPerBarCy() * iBars;
	}
	
	private final int getXValueFromBarStartExpected(final GanttChartBar bar)
	{
		// Bars without expected dates fall back to the period start, and never-ending bars run to
		// the period end.
		return getXCoordinateFromTimeInMillis(
			bar.hasExpectedDates() ?
			bar.getStartExpected().getTime() :
			m_gcPeriodStart.getTimeInMillis());
	}
	
	private final int getXValueFromBarEndExpected(final GanttChartBar bar)
	{
		return getXCoordinateFromTimeInMillis(
			bar.getDoesEndExpected() ?
			bar.getEndExpected().getTime() :
			m_gcPeriodEnd.getTimeInMillis());
	}
	
	private final int getXValueFromBarStartPlanned(final GanttChartBar bar)
	{
		return getXCoordinateFromTimeInMillis(
			bar.hasPlannedDates() ?
				bar.getStartPlanned().getTime() :
				m_gcPeriodStart.getTimeInMillis());
	}
	
	private final int getXValueFromBarEndPlanned(final GanttChartBar bar)
	{
		return getXCoordinateFromTimeInMillis(
			bar.getDoesEndPlanned() ?
			bar.getEndPlanned().getTime() :
			m_gcPeriodEnd.getTimeInMillis());
	}
	
	private final int getXValueFromBarEndDesired(final GanttChartBar bar)
	{
		if (bar.getEndDesired() == null)
		{
			throw new IllegalStateException("This bar does not have a desired end date.");
		}
		return getXCoordinateFromTimeInMillis(
			bar.getEndDesired().getTime());
	}
	
	protected final int getCyGraphRegion()
	{
		// With a height from getChartHeight, this equals CY_BAR_GAP + bars * (CY_BAR +
		// CY_BAR_GAP), exactly enough for every row.
		return m_iHeight - getCyTopBorder() - 20;
	}
}
