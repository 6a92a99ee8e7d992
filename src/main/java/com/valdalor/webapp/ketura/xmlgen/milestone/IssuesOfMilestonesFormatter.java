/*
 * Formats each issue row of IssuesOfMilestones. Non-null WorkPlanned and WorkRemaining values go
 * through the inherited work formatting, and other columns go through the default formatting.
 * Every row also gains a SelectedMilestoneId item: the milestone from the issue-move map when the
 * issue has an entry there, otherwise the milestone the row already belongs to.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Formatter implementation for issues of the given milestones.
 *
 */
public class IssuesOfMilestonesFormatter extends KeturaFormatterImpl {

    /**
     * Held in lower case so formatItem can match column names regardless of case.
     */
    private static final Set<String> EFFORT_COLUMN_NAMES = new HashSet<String>(1,1);
    
    /**
     * Maps issue id to move data; only element I_MILESTONE_ID of each array is read.
     */
    private HashMap<Integer, Integer[]> m_map;
    
    private final static int I_MILESTONE_ID = 1;
    
    static {
        EFFORT_COLUMN_NAMES.add("WorkPlanned".toLowerCase());
        EFFORT_COLUMN_NAMES.add("WorkRemaining".toLowerCase());
    }

    /**
     * The map must be non-null; the assertion checks this only when assertions are enabled.
     */
    public IssuesOfMilestonesFormatter(IDatabase db_p, Connection con_p, 
            Locale locale_p, HashMap<Integer, Integer[]> map) throws SQLException,
             ApplicationException {
        super(db_p, con_p, locale_p);
        assert (map != null);
        this.m_map = map;
    }
    
    /**
     * To add new tag 'SelectedMilestoneId' element in the XML.
     * 
     * {@inheritDoc}
     */
    @Override
    public void formatItems(Element tag_p, String[] asItemNames_p,
            Object[] aobjItemValues_p) throws SQLException, ApplicationException {
        // The row's own columns are written first, so the added item lands after them.
        super.formatItems(tag_p, asItemNames_p, aobjItemValues_p);
        
        // IssueId and later MilestoneId are located by name and cast to Integer, so the row must
        // contain both columns.
        Integer iIssueId = (Integer)aobjItemValues_p[indexFromItemName( "IssueId", asItemNames_p)];
        Integer[] moved = m_map.get(iIssueId);
        
        Integer iSelectedMilestoneId = null;
        if (moved !=null)
            iSelectedMilestoneId = moved[I_MILESTONE_ID]; 
        else
            iSelectedMilestoneId = (Integer)aobjItemValues_p[
                     indexFromItemName("MilestoneId", asItemNames_p)];
            
        // The index is one more than the tag's current child count, which places the new item
        // after everything written so far.
        formatItem(tag_p, tag_p.getChildNodes().getLength() + 1,
                "SelectedMilestoneId", 
                iSelectedMilestoneId);
    }

    @Override
    public void formatItem(Element tag_p, int iColumnIndex_p,
            String sColumnName_p, Object objValue_p) throws SQLException,
            ApplicationException {
        
        // A null effort value skips work formatting and goes to the default formatter instead.
        if (EFFORT_COLUMN_NAMES.contains(sColumnName_p.toLowerCase())
                 && objValue_p != null) {
            formatWorkItem(tag_p, sColumnName_p, ((Number)objValue_p).longValue());
        }
        else {
            super.formatItem(tag_p, iColumnIndex_p, sColumnName_p, objValue_p);
        }
    }
}
