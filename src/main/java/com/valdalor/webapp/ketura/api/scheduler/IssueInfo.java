/*
 * Keeps an immutable snapshot of one issue for scheduling: its milestone, its position in that
 * milestone, its actual and desired start and end times, and per-user remaining work. The
 * constructor turns a map from user id to ProjectInfo.InternalWorkRemainingData into three
 * parallel arrays. Lookups, filters and flags are then answered by scanning those arrays. The
 * nested InternalIssueData is a mutable holder with matching fields, whose map is the kind the
 * constructor takes.
 */
package com.valdalor.webapp.ketura.api.scheduler;

import com.valdalor.application.ApplicationException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public final class IssueInfo {

    private final double m_dActualStartDateTime;
    private final double m_dActualEndDateTime;
    private final double m_dDesiredStartDateTime;
    private final double m_dDesiredEndDateTime;
    private final Integer m_iIssueId;
    private final MilestoneInfo m_milestoneInfo;
    /**
     * These three arrays share indexes: position i of each describes the same user. That order
     * comes from the source map's iteration order, not from user id.
     */
    private final int[] m_aiUsersInvolvedInIssue;
    private final long[] m_aiWorkRemainingOnIssuePerUser;
    private final long[] m_aiWorkRemainingPlannedOnIssuePerUser;
    /**
     * True when at least one non-null user has remaining work (not planned work) above zero.
     */
    private final boolean m_fWorkLeftOnIssue;
    private final boolean m_fHasUnassignedWork;
    private final int m_iIssueIndex;
    private final boolean m_fActive;

    /**
     * Each non-null key must be an Integer and each value a ProjectInfo.InternalWorkRemainingData,
     * otherwise the casts below throw ClassCastException. A null map throws NullPointerException.
     * Users with zero work are still stored, so they count as involved.
     */
    public IssueInfo(Integer issueId, MilestoneInfo milestoneInfo, HashMap<Object, Object> usersInvolvedWithWorkRemainingMap, boolean fHasUnassignedWork, double dActualStartDateTime, double dActualEndDateTime, double dDesiredStartDateTime, double dDesiredEndDateTime, int iIssueIndex, boolean fActive) throws ApplicationException, SQLException {
        m_milestoneInfo = milestoneInfo;
        m_iIssueId = issueId;
        m_fHasUnassignedWork = fHasUnassignedWork;
        m_dActualStartDateTime = dActualStartDateTime;
        m_dActualEndDateTime = dActualEndDateTime;
        m_dDesiredStartDateTime = dDesiredStartDateTime;
        m_dDesiredEndDateTime = dDesiredEndDateTime;
        m_iIssueIndex = iIssueIndex;
        m_fActive = fActive;

        // All three arrays are sized from the key set, not counting a null key.
        int iUserCount = usersInvolvedWithWorkRemainingMap.keySet().size() - (usersInvolvedWithWorkRemainingMap.containsKey(null) ? 1 : 0);
        m_aiUsersInvolvedInIssue = new int[iUserCount];
        m_aiWorkRemainingOnIssuePerUser = new long[iUserCount];
        m_aiWorkRemainingPlannedOnIssuePerUser = new long[iUserCount];
        int iIndex = 0;
        boolean fTmpWorkLeftOnIssue = false;

        // Example: {5→(remaining 3, planned 0), 7→(0, 2), null→…} fills users [5,7] in map order,
        // skips the null key and sets the work-left flag from user 5.
        for (Map.Entry<Object, Object> entry : usersInvolvedWithWorkRemainingMap.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }

            m_aiUsersInvolvedInIssue[iIndex] = ((Integer) entry.getKey()).intValue();
            ProjectInfo.InternalWorkRemainingData workRemainingData = (ProjectInfo.InternalWorkRemainingData) entry.getValue();


            m_aiWorkRemainingOnIssuePerUser[iIndex] = workRemainingData.getWorkRemaining();
            m_aiWorkRemainingPlannedOnIssuePerUser[iIndex] = workRemainingData.getWorkRemainingPlanned();

            if (entry.getKey() != null && m_aiWorkRemainingOnIssuePerUser[iIndex] > 0L) {
                fTmpWorkLeftOnIssue = true;
            }

            iIndex++;
        }
        m_fWorkLeftOnIssue = fTmpWorkLeftOnIssue;
    }

    /**
     * Returns the first matching entry's long value widened to double. A user absent from the
     * issue gets 0.0, the same as one with no work left.
     */
    public double getWorkRemaining(int iUserId) throws ApplicationException {
        int iCount = 0;
        for (iCount = 0; iCount < m_aiUsersInvolvedInIssue.length; iCount++) {
            if (m_aiUsersInvolvedInIssue[iCount] == iUserId) {
                return m_aiWorkRemainingOnIssuePerUser[iCount];
            }
        }
        return 0.0;
    }

    /**
     * Same linear search as getWorkRemaining, reading the planned array instead.
     */
    public double getWorkRemainingPlanned(int iUserId) throws ApplicationException {
        int iCount = 0;
        for (iCount = 0; iCount < m_aiUsersInvolvedInIssue.length; iCount++) {
            if (m_aiUsersInvolvedInIssue[iCount] == iUserId) {
                return m_aiWorkRemainingPlannedOnIssuePerUser[iCount];
            }
        }
        return 0.0;
    }

    public Integer getIssueId() {
        return m_iIssueId;
    }

    public boolean workLeftOnIssue() {
        return m_fWorkLeftOnIssue;
    }

    public int getCountOfUsersInvolvedInIssue() {
        if (m_aiUsersInvolvedInIssue == null) {
            return 0;
        } else {
            return m_aiUsersInvolvedInIssue.length;
        }
    }

    /**
     * Returns a new list each call, with only users whose chosen kind of work is above zero. In
     * the example above, false gives [5] and true gives [7].
     */
    public ArrayList<Integer> getUsersInvolvedInIssue(boolean fPlannedOnly) {
        ArrayList<Integer> users = new ArrayList<Integer>();
        for (int i = 0; i < m_aiUsersInvolvedInIssue.length; i++) {
            if (fPlannedOnly) {
                if (m_aiWorkRemainingPlannedOnIssuePerUser[i] > 0) {
                    users.add(m_aiUsersInvolvedInIssue[i]);
                }
            } else {
               if (m_aiWorkRemainingOnIssuePerUser[i] > 0) {
                    users.add(m_aiUsersInvolvedInIssue[i]);
                }
            }
        }
        return users;
    }

    public MilestoneInfo getMilestone() {
        return m_milestoneInfo;
    }

    public boolean isUserInvolvedInIssue(int iUserId) {
        return ArrayUtils.contains(m_aiUsersInvolvedInIssue, iUserId);
    }

    /**
     * The issue index is the position of this issue within its milestone; 0 marks the first.
     */
    public boolean isFirstInMilestone() {
        return m_iIssueIndex == 0;
    }

    /**
     * Throws -10000 for the first issue instead of asking the milestone for index -1.
     */
    public IssueInfo getPreviousIssue() throws ApplicationException {
        if (m_iIssueIndex == 0) {
            throw new ApplicationException(-10000, "This is the first issue of the milestone, therefore it is not possible to get the previous issue.");
        }
        return m_milestoneInfo.getIssue(m_iIssueIndex - 1);
    }

    /**
     * iIndex refers to the shared array order, from 0 to getCountOfUsersInvolvedInIssue() - 1;
     * other values throw ArrayIndexOutOfBoundsException.
     */
    public int getUser(int iIndex) {
        return m_aiUsersInvolvedInIssue[iIndex];
    }

    protected boolean hasUnassignedWork() {
        return m_fHasUnassignedWork;
    }

    public double getActualStartDateTime() {
        return m_dActualStartDateTime;
    }

    public double getActualEndDateTime() {
        return m_dActualEndDateTime;
    }

    public double getDesiredStartDateTime() {
        return m_dDesiredStartDateTime;
    }

    public double getDesiredEndDateTime() {
        return m_dDesiredEndDateTime;
    }

    public boolean isActive() {
        return m_fActive;
    }

    /**
     * Unlike workLeftOnIssue, this is recomputed per call and can test planned work instead of
     * remaining work.
     */
    public boolean hasAssignedWork(boolean fPlannedOnly) {
        for (int i = 0; i < m_aiUsersInvolvedInIssue.length; i++) {
            if (fPlannedOnly) {
                if (m_aiWorkRemainingPlannedOnIssuePerUser[i] > 0) {
                    return true;
                }
            } else {
                if (m_aiWorkRemainingOnIssuePerUser[i] > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mutable holder whose fields match IssueInfo's constructor arguments, with must-start and
     * must-end dates in place of the desired times.
     */
    protected static class InternalIssueData {
        /**
         * Starts as an empty map with initial capacity 20 and is returned by reference, so callers
         * fill it in place. The setter replaces the reference.
         */
        private HashMap<Object, Object> m_mapUserIdsToWorkRemaining = new HashMap<Object, Object>(20);
        private Integer m_iIssueId;
        private boolean m_fHasUnassignedWork = false;
        /**
         * The start begins at Double.MAX_VALUE and the end at Double.MIN_VALUE, the smallest
         * positive double, not the most negative value.
         */
        private double m_dActualStartDateTime = Double.MAX_VALUE;
        private double m_dActualEndDateTime = Double.MIN_VALUE;
        /**
         * These default to 0.0 until set.
         */
        private double m_dMustStartByDate;
        private double m_dMustEndByDate;
        private boolean m_fActive;

        public InternalIssueData() {
        }

        public double getActualEndDateTime() {
            return m_dActualEndDateTime;
        }

        public void setActualEndDateTime(double dActualEndDateTime) {
            m_dActualEndDateTime = dActualEndDateTime;
        }

        public double getActualStartDateTime() {
            return m_dActualStartDateTime;
        }

        public void setActualStartDateTime(double dActualStartDateTime) {
            this.m_dActualStartDateTime = dActualStartDateTime;
        }

        public double getMustEndByDate() {
            return m_dMustEndByDate;
        }

        public void setMustEndByDate(double dMustEndByDate) {
            m_dMustEndByDate = dMustEndByDate;
        }

        public double getMustStartByDate() {
            return m_dMustStartByDate;
        }

        public void setMustStartByDate(double dMustStartByDate) {
            m_dMustStartByDate = dMustStartByDate;
        }

        public boolean hasUnassignedWork() {
            return m_fHasUnassignedWork;
        }

        public void setHasUnassignedWork(boolean fHasUnassignedWork) {
            m_fHasUnassignedWork = fHasUnassignedWork;
        }

        public Integer getIssueId() {
            return m_iIssueId;
        }

        public void setIssueId(Integer iIssueId) {
            m_iIssueId = iIssueId;
        }

        public HashMap<Object, Object> getMapUserIdsToWorkRemaining() {
            return m_mapUserIdsToWorkRemaining;
        }

        public void setMapUserIdsToWorkRemaining(HashMap<Object, Object> map) {
            m_mapUserIdsToWorkRemaining = map;
        }

        public boolean getActiveState() {
            return m_fActive;
        }

        public void setActiveState(boolean fActive) {
            m_fActive = fActive;
        }
    }
}
