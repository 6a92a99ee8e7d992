package com.valdalor.webapp.ketura.servlet.svg;

import java.util.Date;

// A GanttChartBar object represents a single Gantt Chart Bar. 
// Any of the dates can be null if it is a infinite or unknown.
// This implies that a typical bar has a start date but not an end date -- i.e. an endless activity.

public class GanttChartBar {

	private final Date				m_dtStartExpected;
	private final Date				m_dtEndExpected;
	private final Date				m_dtStartPlanned;
	private final Date				m_dtEndPlanned;				
	private final Date				m_dtEndDesired;
	private final boolean			m_fIsCurrent;
	private final String			m_sLabel;
	private final String			m_sAssociatedURI;
	
	
	public GanttChartBar ( Date dtStartExpected,
						   Date dtEndExpected,
						   Date dtEndDesired,
						   String sLabel,
						   String sAssociatedURI,
						   boolean fIsCurrent) {
		// Planned dates are null here, so hasPlannedDates() returns false for such bars.
		this( dtStartExpected, dtEndExpected,
			   null,null,             // planned dates not included
			   dtEndDesired,sLabel,sAssociatedURI,fIsCurrent);
	}
	

	
	public GanttChartBar ( Date dtStartExpected,
						   Date dtEndExpected,
						   Date dtStartPlanned,
						   Date dtEndPlanned,
						   Date dtEndDesired,
						   String sLabel,
						   String sAssociatedURI,
						   boolean fIsCurrent) {
		
		// Only the expected pair is ordered: equal start and end pass because after() is strict,
		// and planned dates are never compared. A non-null expected end requires a non-null
		// expected start.
		if (((dtEndExpected != null)&&(dtStartExpected.after(dtEndExpected)))) {
			throw new IllegalArgumentException("Bar start must be before bar end (" + sLabel + ")");
		}
		
		
		m_dtStartExpected		= dtStartExpected;
		m_dtEndExpected			= dtEndExpected;
		
		m_dtStartPlanned		= dtStartPlanned;
		m_dtEndPlanned			= dtEndPlanned;
		
		m_dtEndDesired			= dtEndDesired;
		
		m_sLabel				= sLabel;
		m_sAssociatedURI		= sAssociatedURI;
		m_fIsCurrent			= fIsCurrent;
	}
	
	
	/**
	 * Presence is judged by the start alone, so a bar with only an end date reports false.
	 */
	public boolean hasExpectedDates() {
		return (m_dtStartExpected!=null);
	}
	
	public boolean hasPlannedDates() {
		return (m_dtStartPlanned!=null);
	}
	
	public Date getEndExpected() {
		return m_dtEndExpected;
	}
	
	/**
	 * False means the activity is endless or its end unknown.
	 */
	public boolean getDoesEndExpected() {
		return ( m_dtEndExpected!=null);
	}
	
	public Date getStartExpected() {
		return m_dtStartExpected;
	}
	
	public Date getEndPlanned() {
		return m_dtEndPlanned;
	}
	
	public Date getEndDesired() {
		return m_dtEndDesired;
	}
	
	public boolean getDoesEndPlanned() {
		return ( m_dtEndPlanned!=null );
	}
	
	public Date getStartPlanned() {
		return m_dtStartPlanned;
	}
	
	
	public boolean isCurrent() {
		return m_fIsCurrent;
	}
	
	public String getLabel() {
		return m_sLabel;
	}
	
	public String getAssociatedURI() {
		return m_sAssociatedURI;
	}
	
}
