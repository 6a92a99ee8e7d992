package com.valdalor.webapp.ketura.api.scheduler;

import com.valdalor.application.ApplicationException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Scheduling data for one milestone. Per-user values sit in parallel arrays, and issue lookups go
 * through an id-to-index map built by setIssuesOfMilestone.
 */
public final class MilestoneInfo {
	//
	// Private member variables
	//
	// LinkedHashMap maintains insertion order. The caller sends us a LinkedHashMap containing pairs of values
	// (user id, start date time)
	private final LinkedHashMap<Integer, Double> m_mapUserIdToActualStartDateTime;

	// LinkedHashMap maintains insertion order. The caller sends us a LinkedHashMap containing pairs of values
	// (user id, end date time)
	private final LinkedHashMap<Integer, Double> m_mapUserIdsToActualEndDateTime;

	// When this milestone actually started
	private final double m_dActualStartDateTime;

	// When this milestone actually ended
	private final double m_dActualEndDateTime;

	// When the milestone is desired to be complete
	private final double m_dDesiredEndDateTime;

	// Map between an issue id (the key), and an index into the array of issues (the value)
	private HashMap<Integer, Integer> m_mapIssueIdToIndex;

	// The issues of this milestone, kept in an array so they can be looped through quickly
	private IssueInfo[] m_aIssueInfo = null;

	private final int[] m_aiUsersInvolvedInMilestone;

	// The following two arrays hold the work remaining on this milestone and assigned to each user.
	// The work remaining for user m_aiUsersInvolvedInMilestone[i] is found at index i of each array.
	private final long[] m_aiWorkRemainingOnMilestonePerUser;
	/**
	 * Index i of both work arrays belongs to user m_aiUsersInvolvedInMilestone[i]. The planned
	 * array is filled by position alone, so the planned map must list the same user ids in the
	 * same insertion order as the work-remaining map. If it has more non-null keys, the
	 * constructor throws ArrayIndexOutOfBoundsException.
	 */
	private final long[] m_aiWorkRemainingPlannedOnMilestonePerUser;

	private final int m_iMilestoneId;

	private final ProjectInfo m_projectInfo;

	// Describes the type of milestone: "A Milestone in which users start together" or "A Milestone in which
	// users do not start together"
	private final boolean m_fUsersStartTogether;

	/**
	 * Flag indicating if this milestone has unassigned work.
	 */
	private final boolean m_fHasUnassignedWork;

	/**
	 * Flag indicating if there is work left on this milestone that is assigned to no one.
	 */
	private final boolean m_fWorkLeftOnMilestoneNotAssignedToUsers;

	private final int m_iMilestoneIndex;

	/**
	 * Creates a new MilestoneInfo. The issues of the milestone are set afterwards with
	 * {@link #setIssuesOfMilestone(IssueInfo[])}.
	 * 
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public MilestoneInfo(Integer iMilestone, ProjectInfo projectInfo, boolean fUsersStartTogether,
			LinkedHashMap<Integer, Long> mapUserIdsAndWorkRemaining,
			LinkedHashMap<Integer, Long> mapUserIdsAndWorkRemainingBasedOnPlanningParam,
			LinkedHashMap<Integer, Double> mapUserIdsToActualStartDateTime,
			LinkedHashMap<Integer, Double> mapUserIdsToActualEndDateTime, boolean fHasUnassignedWork,
			double dActualStartDateTime, double dActualEndDateTime, double dDesiredCompletionDateTime, int iIndex)
			throws ApplicationException, SQLException {

		// The map stays null until setIssuesOfMilestone is called. Until then getIssueById,
		// getIssueCount, getIndexForIssueId and getIssueIndex throw NullPointerException, while
		// getIssueIds returns an empty array.
		m_mapIssueIdToIndex = null;

		//
		// Let's save the params in this class
		//
		m_projectInfo = projectInfo;
		m_iMilestoneId = iMilestone;
		m_mapUserIdToActualStartDateTime = mapUserIdsToActualStartDateTime;
		m_mapUserIdsToActualEndDateTime = mapUserIdsToActualEndDateTime;
		m_fUsersStartTogether = fUsersStartTogether;
		m_fHasUnassignedWork = fHasUnassignedWork;
		m_dActualStartDateTime = dActualStartDateTime;
		m_dActualEndDateTime = dActualEndDateTime;
		m_dDesiredEndDateTime = dDesiredCompletionDateTime;
		m_iMilestoneIndex = iIndex;
		// All three arrays take their length from the keys of the work-remaining map, and a null
		// key does not count toward that length.
		int iUserCount = mapUserIdsAndWorkRemaining.keySet().size()
				- (mapUserIdsAndWorkRemaining.containsKey(null) ? 1 : 0);
		m_aiUsersInvolvedInMilestone = new int[iUserCount];
		m_aiWorkRemainingOnMilestonePerUser = new long[iUserCount];
		m_aiWorkRemainingPlannedOnMilestonePerUser = new long[iUserCount];

		int j = 0;
		for (Map.Entry<Integer, Long> pair : mapUserIdsAndWorkRemaining.entrySet()) {
			// Is this key not assigned to any users? If this is the case, there is work left but it is not
			// assigned to anyone.
			if (pair.getKey() == null) {
				// A null key holds work that no user owns. Skipping it means j only advances for
				// real users, which keeps the three arrays aligned.
				continue;
			}

			// This runs only with assertions enabled. The generic type already guarantees a Long,
			// but a null value would still fail on unboxing in the next line.
			assert pair.getValue() instanceof Long;

			m_aiUsersInvolvedInMilestone[j] = pair.getKey();
			m_aiWorkRemainingOnMilestonePerUser[j] = pair.getValue();

			j++;
		}

		// If there is a null value as one of the keys, then there is possibly a work remaining value that is
		// greater than zero associated with it. If it is above zero, we should flag it.
		if (mapUserIdsAndWorkRemaining.containsKey(null)) {
			// This unboxes the value, so a null key mapped to a null value throws
			// NullPointerException. Zero or negative unowned work leaves the flag false.
			if (mapUserIdsAndWorkRemaining.get(null) > 0) {
				m_fWorkLeftOnMilestoneNotAssignedToUsers = true;
			} else {
				m_fWorkLeftOnMilestoneNotAssignedToUsers = false;
			}
		} else {
			m_fWorkLeftOnMilestoneNotAssignedToUsers = false;
		}

		// Now do the same for work remaining but based on the planning parameter
		j = 0;

		for (Map.Entry<Integer, Long> pair : mapUserIdsAndWorkRemainingBasedOnPlanningParam.entrySet()) {

			// Is this key not assigned to any users? If this is the case, there is work left but it is not
			// assigned to anyone.
			if (pair.getKey() == null) {
				continue;
			}

			assert pair.getValue() instanceof Long;

			// This assumes the planned map lists user ids in the same order as the work-remaining
			// map, as described at the array declarations.
			m_aiWorkRemainingPlannedOnMilestonePerUser[j] = pair.getValue();
			j++;
		}
	}

	/**
	 * Set the value of the array of Issue Infos that belong to the milestone and rebuild the map from issue id to
	 * index.
	 * 
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public void setIssuesOfMilestone(IssueInfo[] issueInfos) throws ApplicationException, SQLException {
		// The caller's array is kept by reference, not copied. Editing it afterwards does not
		// rebuild the id-to-index map.
		m_aIssueInfo = issueInfos;

		m_mapIssueIdToIndex = new HashMap<Integer, Integer>(issueInfos.length);

		for (int j = 0; j < m_aIssueInfo.length; j++) {
			// With duplicate issue ids the later index wins. For ids [7, 9, 7] the map is {7->2,
			// 9->1}, so getIssueCount returns 2 while getCountOfIssuesInvolvedInMilestone returns
			// 3.
			m_mapIssueIdToIndex.put(m_aIssueInfo[j].getIssueId(), j);
		}
	}

	public int getCountOfUsersInvolvedInMilestone() {
		if (m_aiUsersInvolvedInMilestone == null) {
			return 0;
		}

		return m_aiUsersInvolvedInMilestone.length;
	}

	public int getCountOfIssuesInvolvedInMilestone() {
		// Counts array slots, not distinct ids, and is 0 before the issues are set. It builds a
		// new array on every call.
		return this.getIssueIds().length;
	}

	/**
	 * Returns a list with the users involved in the milestone that have work remaining
	 * 
	 * @param fBasedOnPlanningParam
	 *            when this flag is set then the work remaining taken into account is the work remaining based on
	 *            the planning parameter.
	 */
	public ArrayList<Integer> getUsersInvolvedInMilestone(boolean fBasedOnPlanningParam) {
		ArrayList<Integer> users = new ArrayList<Integer>();

		// Users with zero or negative work are left out. The rest come back in the insertion order
		// of the work-remaining map.
		for (int j = 0; j < m_aiUsersInvolvedInMilestone.length; j++) {
			if (fBasedOnPlanningParam) {
				// Let's scan the work remaining array
				if (m_aiWorkRemainingPlannedOnMilestonePerUser[j] > 0) {
					users.add(m_aiUsersInvolvedInMilestone[j]);
				}
			} else {
				// Let's scan the work remaining array
				if (m_aiWorkRemainingOnMilestonePerUser[j] > 0) {
					users.add(m_aiUsersInvolvedInMilestone[j]);
				}
			}

		}

		return users;

	}

	/**
	 * Returns a flag indicating if the milestone has assigned work or not.
	 * 
	 * @param fBasedOnPlanningParam
	 *            when this flag is set then the work remaining taken into account is the work remaining based on
	 *            the planning parameter.
	 * @return true if the milestone has work that is assigned to at least one user, false otherwise.
	 */

	public boolean hasAssignedWork(boolean fBasedOnPlanningParam) {

		// Returns at the first user with positive work. Work under the null key is never counted
		// here; see workLeftOnMilestoneNotAssignedToUsers.
		for (int j = 0; j < m_aiUsersInvolvedInMilestone.length; j++) {

			if (fBasedOnPlanningParam) {

				// Let's scan the planning parameter based work remaining array
				if (m_aiWorkRemainingPlannedOnMilestonePerUser[j] > 0) {
					return true;
				}

			} else {
				// Scan the work remaining array
				if (m_aiWorkRemainingOnMilestonePerUser[j] > 0) {
					return true;
				}

			}

		}

		return false;

	}

	/**
	 * Returns the index of the id of the user involved in the milestone
	 * 
	 * @return the index of the user whose id is iUserId, -1 if the user is not involved in the milestone
	 */
	private int getUserIdIndex(Integer iUserId) {
		for (int j = 0; j < m_aiUsersInvolvedInMilestone.length; j++) {
			// A null iUserId throws NullPointerException on unboxing. If an id appears more than
			// once, the first index is returned.
			if (m_aiUsersInvolvedInMilestone[j] == iUserId.intValue()) {
				return j;
			}
		}

		return -1;
	}

	/**
	 * 
	 * @param iUserId
	 * @param fBasedOnPlanningParam
	 *            when this flag is set then the work remaining taken into account is the work remaining based on
	 *            the planning parameter.
	 * @return true if the user has some assigned work on this milestone, false otherwise
	 */
	public boolean hasAssignedWork(Integer iUserId, boolean fBasedOnPlanningParam) {
		int userIdIndex = getUserIdIndex(iUserId);

		// The user is not involved in the milestone
		if (userIdIndex == -1) {
			return false;
		}

		if (fBasedOnPlanningParam) {
			// Let's scan the work remaining based on the planning parameter array
			if (userIdIndex > m_aiWorkRemainingPlannedOnMilestonePerUser.length - 1) {
				return false;
			}

			// There is assigned work
			if (m_aiWorkRemainingPlannedOnMilestonePerUser[userIdIndex] > 0) {
				return true;
			}

		} else {
			// Scan the Normal work remaining array
			if (userIdIndex > m_aiWorkRemainingOnMilestonePerUser.length - 1) {
				return false;
			}

			// There is assigned work
			if (m_aiWorkRemainingOnMilestonePerUser[userIdIndex] > 0) {
				return true;
			}
		}

		return false;
	}

	public int getMilestoneId() {
		return m_iMilestoneId;
	}

	public boolean isFirstInProjectPlan() {
		// Compares by identity, so only this exact instance counts as first, not an equal copy.
		if (m_projectInfo.getMilestone(0) == this) {
			return true;
		} else {
			return false;
		}
	}

	public MilestoneInfo getPreviousMilestone() throws ApplicationException {
		int i;

		// Ruling out index 0 first guarantees that i - 1 in the loop below is never negative.
		if (m_projectInfo.getMilestone(0) == this) {
			throw new ApplicationException(-10000,
					"This is the first milestone of the project plan, therefore it is not possible to get the previous milestone.");
		}

		for (i = 0; i < m_projectInfo.getMilestonesIds().length; i++) {
			if (m_projectInfo.getMilestone(i) == this) {
				// Let's get the previous milestone
				return m_projectInfo.getMilestone(i - 1);
			}
		}

		// Reached only if this instance is not among the project's milestones.
		return null;
	}

	public ProjectInfo getProjectInfo() {
		return m_projectInfo;
	}

	/**
	 * Returns a flag indicating if all the users allocating this milestone will start at the same time or not
	 * 
	 * @return a flag indicating the type of this milestone: <br>
	 *         - True if this is a milestone composed by users that start execution of the tasks at the same time. <br>
	 *         - False if this is a normal milestone: users execute milestones one after the other
	 */
	public boolean usersStartTogether() {
		return m_fUsersStartTogether;
	}

	/**
	 * Returns the flag indicating if this milestone has unassigned work.
	 */
	protected boolean hasUnassignedWork() {
		return m_fHasUnassignedWork;
	}

	public boolean workLeftOnMilestoneNotAssignedToUsers() {
		return m_fWorkLeftOnMilestoneNotAssignedToUsers;
	}

	/**
	 * 
	 * @param userId
	 * @param fBasedOnPlanningParam
	 *            when this flag is set then the work remaining taken into account is the work remaining based on
	 *            the planning parameter.
	 * @return the work remaining of a user in this milestone
	 */
	public double getWorkRemaining(int userId, boolean fBasedOnPlanningParam) {
		// The long value is widened to double. An unknown user returns 0, the same as a user with
		// no work left.
		for (int j = 0; j < m_aiUsersInvolvedInMilestone.length; j++) {

			if (m_aiUsersInvolvedInMilestone[j] == userId) {

				if (fBasedOnPlanningParam) {
					return m_aiWorkRemainingPlannedOnMilestonePerUser[j];

				}

				return m_aiWorkRemainingOnMilestonePerUser[j];

			}

		}

		return 0;

	}

	/**
	 * Returns a reference to the issueinfo object given an issue id
	 */
	public IssueInfo getIssueById(int iIssueId) {

		Integer indexIntegerObject = m_mapIssueIdToIndex.get(iIssueId);

		// Is the id supplied not contained in the array of issues in this milestone?
		if (indexIntegerObject == null) {
			return null;
		}

		// We return the issueinfo object stored in that index
		return m_aIssueInfo[indexIntegerObject.intValue()];
	}

	public IssueInfo getIssue(int index) {
		return m_aIssueInfo[index];
	}

	public Integer[] getIssueIds() {

		// The issues of the milestone have not been set yet
		if (m_aIssueInfo == null) {
			return new Integer[0];
		}

		Integer issueIds[] = new Integer[m_aIssueInfo.length];

		for (int i = 0; i < m_aIssueInfo.length; i++) {
			issueIds[i] = (int) m_aIssueInfo[i].getIssueId();
		}

		return issueIds;
	}

	/**
	 * Returns the number of issues contained in this milestone
	 */
	public int getIssueCount() {
		assert m_mapIssueIdToIndex != null;

		return m_mapIssueIdToIndex.size();
	}

	/**
	 * Returns the index of the issue in this milestone. As you know every milestone contains an array of issues,
	 * this method returns the index given the issue id.
	 * 
	 * @see HashMap#get(Object)
	 * @param iIssueId
	 *            the id of the issue that you want to get the index of
	 * @return the index of the issue iIssueId
	 */
	public int getIndexForIssueId(Integer iIssueId) {
		assert m_mapIssueIdToIndex != null;

		// An unknown issue id makes get return null, and unboxing that throws
		// NullPointerException. getIssueIndex returns null instead.
		return (int) m_mapIssueIdToIndex.get(iIssueId);
	}

	public Integer getIssueIndex(Integer iIssueId) {
		return m_mapIssueIdToIndex.get(iIssueId);
	}

	public boolean isUserInvolved(int iUserId) {
		return ArrayUtils.contains(m_aiUsersInvolvedInMilestone, iUserId);
	}

	public double getActualStartDateTime() {
		return m_dActualStartDateTime;
	}

	public double getActualEndDateTime() {
		return m_dActualEndDateTime;
	}

	public double getDesiredEndDateTime() {
		return m_dDesiredEndDateTime;
	}

	public int getIndex() {
		return m_iMilestoneIndex;

	}

	public double getActualStartDateTime(Integer iUserId) {
		// An unknown user is reported as IllegalArgumentException rather than as a null unboxing
		// failure.
		if (m_mapUserIdToActualStartDateTime.containsKey(iUserId) == false) {
			throw new IllegalArgumentException("iUserId does not exist in this milestone.");
		}

		return m_mapUserIdToActualStartDateTime.get(iUserId);
	}

	public double getActualEndDateTime(Integer iUserId) {
		// There is no membership check here. An unknown user id makes get return null, and
		// unboxing it to double throws NullPointerException.
		return m_mapUserIdsToActualEndDateTime.get(iUserId);
	}

	public boolean isOfTypeStartsTogether() {
		return this.m_fUsersStartTogether;
	}

	/**
	 * A mutable holder for values that MilestoneInfo keeps as final fields. Getters return the
	 * live maps, so callers can fill them in place.
	 */
	protected static class InternalMilestoneData {

		//
		// Private member variables
		//
		// LinkedHashMap maintains insertion order. Pairs of values (user id, start date time)
		private LinkedHashMap<Integer, Double> m_mapUserIdsToActualStartDateTime;

		// LinkedHashMap maintains insertion order. Pairs of values (user id, end date time)
		private LinkedHashMap<Integer, Double> m_mapUserIdsToActualEndDateTime;

		// Describes the type of milestone: "A Milestone in which users start together" or "A Milestone in
		// which
		// users do not start together"
		private boolean m_fUsersBeginTogether;

		/**
		 * Flag indicating if this milestone has unassigned work.
		 */
		private boolean m_fHasUnassignedWork = false;

		// When the milestone is desired to be complete
		private double m_dDesiredCompletionDateTime;

		// When this milestone actually started
		private double m_dActualStartDateTime = Double.MAX_VALUE;

		// When this milestone actually ended
		private double m_dActualEndDateTime = Double.MIN_VALUE;

		/**
		 * Start defaults to Double.MAX_VALUE and end to Double.MIN_VALUE. Double.MIN_VALUE is the
		 * smallest positive double, not the most negative one. The capacity of 20 is only initial;
		 * the maps grow as needed.
		 */
		public InternalMilestoneData() {
			//
			// Default initialize various parameters
			//
			m_mapUserIdsToActualStartDateTime = new LinkedHashMap<Integer, Double>(20);
			m_mapUserIdsToActualEndDateTime = new LinkedHashMap<Integer, Double>(20);
		}

		public double getActualEndDateTime() {
			return m_dActualEndDateTime;
		}

		public void setActualEndDateTime(double m_dActualEndDateTime) {
			this.m_dActualEndDateTime = m_dActualEndDateTime;
		}

		public double getActualStartDateTime() {
			return m_dActualStartDateTime;
		}

		public void setActualStartDateTime(double m_dActualStartDateTime) {
			this.m_dActualStartDateTime = m_dActualStartDateTime;
		}

		public double getDesiredCompletionDateTime() {
			return m_dDesiredCompletionDateTime;
		}

		public void setDesiredCompletionDateTime(double m_dDesiredCompletionDateTime) {
			this.m_dDesiredCompletionDateTime = m_dDesiredCompletionDateTime;
		}

		public boolean hasUnassignedWork() {
			return m_fHasUnassignedWork;
		}

		public void setHasUnassignedWork(boolean m_fHasUnassignedWork) {
			this.m_fHasUnassignedWork = m_fHasUnassignedWork;
		}

		public boolean usersBeginTogether() {
			return m_fUsersBeginTogether;
		}

		public void setUsersBeginTogether(boolean m_fUsersBeginTogether) {
			this.m_fUsersBeginTogether = m_fUsersBeginTogether;
		}

		public LinkedHashMap<Integer, Double> getMapUserIdsToActualStartDateTime() {
			return m_mapUserIdsToActualStartDateTime;
		}

		public void setMapUserIdsToActualStartDateTime(
				LinkedHashMap<Integer, Double> m_mapUserIdsToActualStartDateTime) {
			// This replaces the map reference. Maps obtained earlier from the getter are no longer
			// the ones stored.
			this.m_mapUserIdsToActualStartDateTime = m_mapUserIdsToActualStartDateTime;
		}

		public LinkedHashMap<Integer, Double> getMapUserIdsToActualEndDateTime() {
			return m_mapUserIdsToActualEndDateTime;
		}

		public void setMapUserIdsToActualEndDateTime(LinkedHashMap<Integer, Double> m_mapUserIdsToActualEndDateTime) {
			this.m_mapUserIdsToActualEndDateTime = m_mapUserIdsToActualEndDateTime;
		}
	}

}
