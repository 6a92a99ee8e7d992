package com.valdalor.webapp.ketura.servlet.svg;

/**
 * A single series to be graphed: its data values, its type (bar or one of
 * the line types) and its series number.
 */
public class GraphSeries {

	/** The data values, in the order of the x axis. */
	private final double[] m_adData;

	/** The type of series. */
	private int m_iType;

	/** The series number, used in the style class of the series. */
	private final int m_iSeries;

	public GraphSeries(double[] adData, int iType, int iSeries) {
		// The array is kept as given and returned by getData, so later changes by the caller show
		// in the graph.
		m_adData = adData;
		m_iType = iType;
		m_iSeries = iSeries;
	}

	public double[] getData() {
		return m_adData;
	}

	public int getType() {
		return m_iType;
	}

	/**
	 * Intended to be used by GraphSVGRenderer.adjustSeriesTypes().
	 */
	public void setType(int iType) {
		// The renderer uses this to turn narrow bar series into type 107.
		m_iType = iType;
	}

	public int getSeries() {
		return m_iSeries;
	}
}
