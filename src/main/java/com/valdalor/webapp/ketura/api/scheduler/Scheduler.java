package com.valdalor.webapp.ketura.api.scheduler;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.Constants;
import com.belrivex.util.JulianDay;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * <B>Project/Product:</B> Ketura<BR>
 * <B>Description:</B> A scheduler object is constructed using a ProjectInfo
 * object. It then is used to return dates from the scheduler for the project,
 * milestones, and issues.<BR>
 * <BR>
 */
public class Scheduler {
	/*
	 * INTERFACE -----------------------------------------
	 */
	public static final boolean WORK_REMAINING_EXPECTED = false; // Work remaining is derived, not specified.
	public static final boolean WORK_REMAINING_PLANNED = true; // Work remaining is user specified.

	/**
	 * The markers are fixed instants one, two and three days after the epoch (86,400,000 ms per
	 * day). They are recognised by equals, and isScheduledDate rejects all three. The product is
	 * int arithmetic, which stays in range up to 24 days (2,073,600,000 ms) and overflows at 25.
	 */
	public static final Timestamp NOT_ENOUGH_ALLOCATION_TO_SCHEDULE = new Timestamp(Constants.MILLISECONDS_PER_DAY); // returned if cannot schedule because not enough allocation planned.
	/**
	 * Also returned by getDesiredEndDateForProject when the project has no milestones.
	 */
	public static final Timestamp NOT_APPLICABLE_TO_SCHEDULE = new Timestamp(2* Constants.MILLISECONDS_PER_DAY); // returned for an entity which does not have any work remaining and no actual date.
	/**
	 * Returned when scheduling failed, a start-together milestone lies in range, and every
	 * involved user's remaining allocation covers their work.
	 */
	public static final Timestamp UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK = new Timestamp(3 * Constants.MILLISECONDS_PER_DAY);
	
	/**
	 * Passed to canScheduleSlackOccur, where null means every milestone from the last back to the
	 * second is checked.
	 */
	public static final Integer SHOULD_CHECK_ALL_MILESTONES_IN_PROJECT = null;
	
	public Scheduler(ProjectInfo projectInfo) throws ApplicationException {
		m_projectInfo = projectInfo;

		// Caches are indexed by user index and milestone index and sized once from the counts at
		// construction. A stored 0 means not yet computed. Planned and expected results are kept
		// apart. Nothing in this class clears them, so a Scheduler keeps every result it has
		// computed.
		m_adCacheUserMilestoneEndDates =
			new double[m_projectInfo.getUserInfo().getUserCount()][m_projectInfo.getMilestoneCount()];
		m_adCacheMilestoneEndDates = new double[m_projectInfo.getMilestoneCount()];
		m_adCacheUserMilestoneIssueEndDates =
			new double[m_projectInfo.getUserInfo().getUserCount()][m_projectInfo.getMilestoneCount()][];

		m_adCacheUserMilestoneEndDatesPlanned =
			new double[m_projectInfo.getUserInfo().getUserCount()][m_projectInfo.getMilestoneCount()];
		m_adCacheMilestoneEndDatesPlanned = new double[m_projectInfo.getMilestoneCount()];
		m_adCacheUserMilestoneIssueEndDatesPlanned =
			new double[m_projectInfo.getUserInfo().getUserCount()][m_projectInfo.getMilestoneCount()][];
	}

	/**
	 * Returns the desired start date for a project.
	 * 
	 */
	public Timestamp getDesiredStartDateForProject() {
		return getTimestampFromModifiedJulianDate(m_projectInfo.getStartDateTime());
	}

	/**
	 * Gets the desired start date for an issue.
	 * 
	 * Returns null if there is no desired start date (-2), which means that the user has not input one.
	 * @param iIssueId
	 * @param iMilestoneId
	 */
	public Timestamp getDesiredStartDateForIssue(Integer iIssueId, Integer iMilestoneId) {
		double dResult = m_projectInfo.getMilestoneById(iMilestoneId).getIssueById(iIssueId).getDesiredStartDateTime();
		// -2 is the stored value for a desired date the user never entered.
		if (dResult == -2.0) {
			return null;
		}
		return getTimestampFromModifiedJulianDate(dResult);
	}

	/**
	 * Returns the desired end date of the whole project.
	 * 
	 */
	public Timestamp getDesiredEndDateForProject() {
		// The project's desired end is the desired end of the milestone with the highest index.
		if (m_projectInfo.getMilestoneCount() == 0)
			return NOT_APPLICABLE_TO_SCHEDULE;
		else
			return getTimestampFromModifiedJulianDate(
				m_projectInfo.getMilestone(m_projectInfo.getMilestoneCount() - 1).getDesiredEndDateTime());

	}

	/**
	 * Returns desired end date of a milestone.
	 * 
	 * @param iMilestoneId
	 */
	public Timestamp getDesiredEndDateForMilestone(Integer iMilestoneId) {
		return getTimestampFromModifiedJulianDate(
			m_projectInfo.getMilestoneById(iMilestoneId).getDesiredEndDateTime());
	}

	/**
	 * Returns the desired end date of an issue.
	 * 
	 * Returns null if there is no desired end date (-2), 
	 * which means that the user has not input one.
	 * 
	 * @param iIssueId
	 * @param iMilestoneId
	 */
	public Timestamp getDesiredEndDateForIssue(Integer iIssueId, Integer iMilestoneId) {
		double dResult = m_projectInfo.getMilestoneById(iMilestoneId).getIssueById(iIssueId).getDesiredEndDateTime();
		if (dResult == -2.0) {
			return null;
		}
		return getTimestampFromModifiedJulianDate(dResult);
	}

	/**
	 * Gets the actual or computer-scheduled start date of a project.
	 * 
	 * @param bPlanned If bPlanned, then the start date is planned, otherwise it is expected
	 */
	public Timestamp getActualOrScheduledStartDateForProject(boolean bPlanned) throws ApplicationException {
		// Double.MAX_VALUE is the value meaning no actual start. An actual start always wins over
		// a scheduled one.
		if (m_projectInfo.getActualStartDateTime() != Double.MAX_VALUE) {
			return getTimestampFromModifiedJulianDate(m_projectInfo.getActualStartDateTime());
		} else {
			// In planned mode the project start date is returned as is, without searching
			// allocations.
			if (bPlanned) {
				// Don't calculate the date. Just use the scheduled start date, which is desired to equal the real start
				// date.
				return getTimestampFromModifiedJulianDate(m_projectInfo.getStartDateTime());
			} else {
				if (!m_projectInfo.hasAssignedWorkRemaining(bPlanned)) {
					return NOT_APPLICABLE_TO_SCHEDULE;
				} else {
					try {
						return getTimestampFromModifiedJulianDate(this.startProject(m_projectInfo, bPlanned));
					} catch (ApplicationException e) {
						// A scheduling failure is reported as slack only when a start-together
						// milestone exists and every involved user's allocation covers their
						// remaining work. Otherwise it is reported as lack of allocation.
						if (canScheduleSlackOccur(SHOULD_CHECK_ALL_MILESTONES_IN_PROJECT) && isThereEnoughAllocationToSchedule(bPlanned)) {
							return UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK;
						} else {
							return NOT_ENOUGH_ALLOCATION_TO_SCHEDULE;
						}
					}
				}
			}
		}
	}

	/**
	 * Gets the actual or computer-scheduled start date of a project for a user.
	 * 
	 * @param iUserId
	 * @param bPlanned but either way it uses allocation planned.
	 */
	public Timestamp getActualOrScheduledStartDateForProject(Integer iUserId, boolean bPlanned)
		throws ApplicationException {
		if (m_projectInfo.getActualStartDateTime(iUserId) != Double.MAX_VALUE) {
			return getTimestampFromModifiedJulianDate(m_projectInfo.getActualStartDateTime(iUserId));
		} else {
			if (bPlanned) {
				// Don't calculate the date. Just use the scheduled start date, which is desired to equal
				// the real start date.
				return getTimestampFromModifiedJulianDate(m_projectInfo.getStartDateTime());
			} else {
				if (!m_projectInfo.hasAssignedWorkRemaining(iUserId, bPlanned)) {
					return NOT_APPLICABLE_TO_SCHEDULE;
				} else {
					try {
						// The per-user search does not take bPlanned. It looks only at allocation
						// from the later of project start and today.
						return getTimestampFromModifiedJulianDate(this.startProject(m_projectInfo, iUserId));
					} catch (ApplicationException appExcept) {
						if (canScheduleSlackOccur(SHOULD_CHECK_ALL_MILESTONES_IN_PROJECT) && isThereEnoughAllocationToSchedule(
							iUserId,
							this.getProjectWorkRemaining(iUserId, bPlanned))) {
							return UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK;
						} else {
							return NOT_ENOUGH_ALLOCATION_TO_SCHEDULE;
						}
					}
				}
			}
		}
	}

	/**
	 * Gets the actual or computer-scheduled start date of a milestone.
	 * 
	 * @param iMilestoneId
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public Timestamp getActualOrScheduledStartDateForMilestone(Integer iMilestoneId, boolean bPlanned)
		throws SQLException, ApplicationException {
		if (m_projectInfo.getMilestoneById(iMilestoneId).getActualStartDateTime() != Double.MAX_VALUE) {
			return getTimestampFromModifiedJulianDate(
				m_projectInfo.getMilestoneById(iMilestoneId).getActualStartDateTime());
		} else {
			if (!m_projectInfo.getMilestoneById(iMilestoneId).hasAssignedWork(bPlanned)) {
				return NOT_APPLICABLE_TO_SCHEDULE;
			} else {
				try {
					return getTimestampFromModifiedJulianDate(
						this.startMilestone(m_projectInfo.getMilestoneById(iMilestoneId), bPlanned));
				} catch (ApplicationException appExcept) {
					if (canScheduleSlackOccur(iMilestoneId) && isThereEnoughAllocationToSchedule(bPlanned)) {
						return UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK;
					} else {
						return NOT_ENOUGH_ALLOCATION_TO_SCHEDULE;
					}
				}
			}
		}
	}

	/**
	 * Is used for drawing project plans in the tasks page.
	 * 
	 * It enables drawing allocation bars in the milestone bars in the project plan page. The milestone is passed in
	 * iMilestoneId and the user set using iAssignedToUserId; the method behaves as follows.
	 * If the specified user has no work start date is NOT_APPLICABLE_TO_SCHEDULE. If the user has work remaining for
	 * the milestone then the start date for the milestone is returned.
	 * 
	 * 
	 * @param iMilestoneId
	 * @param iAssignedToUserId
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public Timestamp getActualOrScheduledStartDateForMilestone(
		Integer iMilestoneId,
		Integer iAssignedToUserId,
		boolean bPlanned)
		throws SQLException, ApplicationException {
		if (m_projectInfo.getMilestoneById(iMilestoneId).getActualStartDateTime(iAssignedToUserId)
			!= Double.MAX_VALUE) {
			return getTimestampFromModifiedJulianDate(
				m_projectInfo.getMilestoneById(iMilestoneId).getActualStartDateTime(iAssignedToUserId));
		} else {
			if (!m_projectInfo.getMilestoneById(iMilestoneId).hasAssignedWork(iAssignedToUserId, bPlanned)) {
				return NOT_APPLICABLE_TO_SCHEDULE;
			} else {
				try {
					return getTimestampFromModifiedJulianDate(
						this.startMilestone(
							m_projectInfo.getMilestoneById(iMilestoneId),
							iAssignedToUserId,
							bPlanned));
				} catch (ApplicationException appExcept) {
					if (canScheduleSlackOccur(iMilestoneId) && isThereEnoughAllocationToSchedule(
						iAssignedToUserId,
						this.getProjectWorkRemaining(iAssignedToUserId, bPlanned))) {
						return UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK;
					} else {
						return NOT_ENOUGH_ALLOCATION_TO_SCHEDULE;
					}
				}
			}
		}
	}

	/**
	 * Gets bars' start date for project plan page.
	 * 
	 * For an issue which has an actual start date, return its actual value.
	 * 
	 * Otherwise, if the issue has assigned work, the scheduled start date is computed from the allocation; if it
	 * cannot be scheduled, a marker timestamp is returned.
	 * 
	 * @param iIssueId
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public Timestamp getActualOrScheduledStartDateForIssue(Integer iIssueId, boolean bPlanned)
		throws SQLException, ApplicationException {

		Integer iMilestoneId = getMilestoneIdOfIssue(iIssueId);
		IssueInfo issueInfo = m_projectInfo.getMilestoneById(iMilestoneId).getIssueById(iIssueId);
		if (issueInfo.getActualStartDateTime() != Double.MAX_VALUE) {
			return getTimestampFromModifiedJulianDate(issueInfo.getActualStartDateTime());
		} else {
			if (!issueInfo.hasAssignedWork(bPlanned)) {
				return NOT_APPLICABLE_TO_SCHEDULE;
			} else {
				try {
					return getTimestampFromModifiedJulianDate(this.startIssue(issueInfo, bPlanned));
				} catch (ApplicationException appExcept) {
					if (canScheduleSlackOccur(iMilestoneId) && isThereEnoughAllocationToSchedule(bPlanned)) {
						return UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK;
					} else {
						return NOT_ENOUGH_ALLOCATION_TO_SCHEDULE;
					}
				}
			}
		}
	}

	/**
	 * The loop does not stop at the first match, so if an issue id appears in several milestones
	 * the last one wins. Throws IllegalStateException if no milestone has it.
	 */
	public Integer getMilestoneIdOfIssue(Integer iIssueId) {
		Integer iMilestoneId = null;
		// Locate the associated milestone
		for (int i = 0; i < m_projectInfo.getMilestoneCount(); ++i) {
			if (m_projectInfo.getMilestone(i).getIssueById(iIssueId) != null) {
				iMilestoneId = m_projectInfo.getMilestone(i).getMilestoneId();
			}
		}
		if (iMilestoneId == null) {
			throw new IllegalStateException(
				"The issue does not belong to any of the milestones of the project plan.");
		}
		return iMilestoneId;
	}

	/**
	 * Gets the end date of a project.
	 * 
	 * If the project has assigned work remaining, the end date is scheduled from the allocation.
	 * 
	 * Otherwise the actual end date is returned if there is one, or else "NOT_APPLICABLE_TO_SCHEDULE".
	 * 
	 * Programmer's Note: Look into caching the end date for a project by simply putting the value in a variable. This
	 * would need to be flushed if any time and effort records changed, or the set of issues or milestones changed. And
	 * then a second bit of code would be needed to check if it is valid. That seemed to be more trouble than it is
	 * worth.
	 * 
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */

	public Timestamp getActualOrScheduledEndDateForProject(boolean bPlanned)
		throws SQLException, ApplicationException {
		// Unlike the start, remaining work takes precedence here: the actual end is used only when
		// no work is left. Double.MIN_VALUE is the value meaning no actual end and is compared
		// exactly.
		if (m_projectInfo.hasAssignedWorkRemaining(bPlanned)) {
			try {
				return getTimestampFromModifiedJulianDate(this.endProject(bPlanned));
			} catch (ApplicationException appExcept) {
				if (canScheduleSlackOccur(SHOULD_CHECK_ALL_MILESTONES_IN_PROJECT) && isThereEnoughAllocationToSchedule(bPlanned)) {
					return UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK;
				} else {
					return NOT_ENOUGH_ALLOCATION_TO_SCHEDULE;
				}
			}
		} else {
			if (m_projectInfo.getActualEndDateTime() != Double.MIN_VALUE) {
				return getTimestampFromModifiedJulianDate(m_projectInfo.getActualEndDateTime());
			} else {
				return NOT_APPLICABLE_TO_SCHEDULE;
			}
		}
	}

	/**
	 * Determines the end date of a project for a user.
	 * 
	 * If the specified user has no work end date is NOT_APPLICABLE_TO_SCHEDULE. If the user has work remaining for the
	 * project then the end date for the project is returned.
	 * 
	 * 
	 * @param iUserId
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public Timestamp getActualOrScheduledEndDateForProject(Integer iUserId, boolean bPlanned)
		throws SQLException, ApplicationException {
		if (m_projectInfo.hasAssignedWorkRemaining(iUserId, bPlanned)) {
			try {
				return getTimestampFromModifiedJulianDate(this.endProject(iUserId, bPlanned));
			} catch (ApplicationException appExcept) {
				if (canScheduleSlackOccur(SHOULD_CHECK_ALL_MILESTONES_IN_PROJECT) && isThereEnoughAllocationToSchedule(iUserId, this.getProjectWorkRemaining(iUserId, bPlanned))) {
					return UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK;
				} else {
					return NOT_ENOUGH_ALLOCATION_TO_SCHEDULE;
				}
			}
		} else {
			if (m_projectInfo.getActualEndDateTime(iUserId) != Double.MIN_VALUE) {
				return getTimestampFromModifiedJulianDate(m_projectInfo.getActualEndDateTime(iUserId));
			} else {
				return NOT_APPLICABLE_TO_SCHEDULE;
			}
		}
	}

	/**
	 * Gets the end date of a milestone.
	 * 
	 * If a milestone has no assigned work, then the actual value is returned if there is one. 
	 * 
	 * If there is not enough allocation and an end date cannot be assigned, a marker timestamp is returned.
	 * 
	 * @param iMilestoneId
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public Timestamp getActualOrScheduledEndDateForMilestone(Integer iMilestoneId, boolean bPlanned)
		throws SQLException, ApplicationException {
		if (m_projectInfo.getMilestoneById(iMilestoneId).hasAssignedWork(bPlanned)) {
			try {
				return getTimestampFromModifiedJulianDate(
					this.endMilestone(m_projectInfo.getMilestoneById(iMilestoneId), bPlanned));
			} catch (ApplicationException appExcept) {
				if (canScheduleSlackOccur(iMilestoneId) && isThereEnoughAllocationToSchedule(bPlanned)) {
					return UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK;
				} else {
					return NOT_ENOUGH_ALLOCATION_TO_SCHEDULE;
				}
			}
		} else {
			if (m_projectInfo.getMilestoneById(iMilestoneId).getActualEndDateTime() != Double.MIN_VALUE) {
				return getTimestampFromModifiedJulianDate(
					m_projectInfo.getMilestoneById(iMilestoneId).getActualEndDateTime());
			} else {
				return NOT_APPLICABLE_TO_SCHEDULE;
			}
		}
	}

	/**
	 * Gets the date that a user for whom there is an allocation will complete work on a milestone.
	 * 
	 * If the user has no assigned work on the milestone then the user's actual end date for the milestone is returned,
	 * or NOT_APPLICABLE_TO_SCHEDULE if there is none.
	 * 
	 * @param iMilestoneId
	 * @param iAssignedToUserId: Id of user for which end date is being predicted
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public Timestamp getActualOrScheduledEndDateForMilestone(
		Integer iMilestoneId,
		Integer iAssignedToUserId,
		boolean bPlanned)
		throws SQLException, ApplicationException {
		// Unknown user ids are rejected here, whereas the duration methods return 0 for them.
		if (!m_projectInfo.getUserInfo().doesUserExist(iAssignedToUserId)) {
			throw new IllegalArgumentException("User id does not exist.");
		}
		if (m_projectInfo.getMilestoneById(iMilestoneId).hasAssignedWork(iAssignedToUserId, bPlanned)) {
			try {
				return getTimestampFromModifiedJulianDate(
					this.endMilestone(
						m_projectInfo.getMilestoneById(iMilestoneId),
						iAssignedToUserId,
						bPlanned));
			} catch (ApplicationException appExcept) {
				if (canScheduleSlackOccur(iMilestoneId) && isThereEnoughAllocationToSchedule(
					iAssignedToUserId,
					this.getProjectWorkRemaining(iAssignedToUserId, bPlanned))) {
					return UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK;
				} else {
					return NOT_ENOUGH_ALLOCATION_TO_SCHEDULE;
				}
			}
		} else {
			if ((m_projectInfo.getMilestoneById(iMilestoneId).getActualEndDateTime(iAssignedToUserId)
				!= Double.MIN_VALUE)) {
				return getTimestampFromModifiedJulianDate(
					m_projectInfo.getMilestoneById(iMilestoneId).getActualEndDateTime(iAssignedToUserId));
			} else {
				return NOT_APPLICABLE_TO_SCHEDULE;
			}
		}
	}

	/**
	 * Gets the end date for an issue.
	 * 
	 * If the issue has assigned work but there is not enough allocation then a marker timestamp is returned.
	 * 
	 * @param iIssueId
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public Timestamp getActualOrScheduledEndDateForIssue(Integer iIssueId, boolean bPlanned)
		throws SQLException, ApplicationException {
		Integer iMilestoneId = getMilestoneIdOfIssue(iIssueId);
		IssueInfo issueInfo = m_projectInfo.getMilestoneById(iMilestoneId).getIssueById(iIssueId);

		if (issueInfo.hasAssignedWork(bPlanned)) {
			try {
				return getTimestampFromModifiedJulianDate(this.endIssue(issueInfo, bPlanned));
			} catch (ApplicationException appExcept) {
				if (canScheduleSlackOccur(iMilestoneId) && isThereEnoughAllocationToSchedule(bPlanned)) {
					return UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK;
				} else {
					return NOT_ENOUGH_ALLOCATION_TO_SCHEDULE;
				}
			}
		} else {
			if (issueInfo.getActualEndDateTime() != Double.MIN_VALUE) {
				return getTimestampFromModifiedJulianDate(issueInfo.getActualEndDateTime());
			} else {
				return NOT_APPLICABLE_TO_SCHEDULE;
			}
		}
	}

	/*
	 * Returns the fractional duration remaining until the end of the current integer day. E.g. if dDate is 432.8,
	 * returns 0.2.
	 * 
	 */
	static double fractionalDurationRemaining(double dDate) {
		return Math.ceil(dDate) - dDate;
	}

	/*
	 * Tests whether the fractional part of the date is zero, which indicates that the time for the day is midnight.
	 * 
	 */
	static boolean isIntegerDay(double dDate) {
		// Exact comparison: 432.0 is a whole day, 432.0000001 is not.
		return Math.ceil(dDate) - dDate == 0;
	}

	// Returns the given user's allocation on the given day. The day is interpreted as the start of the
	// day. Days up to and including today have no allocation.
	private double allocation(int iUserId, double dDay, Integer iInProjectPlanId) {

		if (!isIntegerDay(dDay)) {
			throw new IllegalArgumentException("dDay must be an integer.");
		}

		// Today and earlier read as no allocation, so scheduled work never falls before the next
		// UTC day.
		if (dDay <= getMidnightUTCTodayAsMJD()) {
			return 0.0;
		}

		return m_projectInfo.getUserInfo().getAllocation(
			iUserId,
			dDay,
			m_projectInfo.getUserInfo().getProjectPlanId());
	}

	/**
	 * Calculates the difference in Modified Julian Days between two dates.
	 * 
	 * Does this by comparing the dates at midnight of the two.
	 * 
	 * @param tsStartDate
	 * @param tsEndDate
	 */
	public static long dateDifferenceInModifiedJulianDays(
		Timestamp tsStartDate,
		Timestamp tsEndDate) {
		if (tsStartDate == null) {
			throw new NullPointerException("The arguement tsStartDate must not be null");
		}
		if (tsEndDate == null) {
			throw new NullPointerException("The arguement tsEndDate must not be null");
		}
		// Both dates are cut to their UTC day first. So 10:00 on day N to 09:00 on day N+3 gives
		// 3; the rounding only absorbs floating-point error.
		double dStartDateAt0 = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsStartDate);
		double dEndDateAt0 = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsEndDate);
		long lDateDifference = Math.round((dEndDateAt0 - dStartDateAt0));
		return lDateDifference;
	}

	/*
	 * Given a resource is available both from floor( dS) and for fractional duration remaining( dS), calculates the
	 * duration required to achieve the work remaining. The duration is bounded below by ceil( dS) - when the resource
	 * becomes available.
	 * 
	 * Throws an exception if the user has no allocation on or after the current day while work remains.
	 * 
	 * @param dS, first day for calculation.
	 */
	public double duration(double dS, double dWorkRemaining, Integer iUserId)
		throws SQLException, ApplicationException {
		double dD = 0.0; // duration

		// Walks forward one partial or whole day at a time until the work is used up. Example: dS
		// = 100.5, 8 units allocated on days 100 and 101, work 10. The half day 100 takes
		// round(0.5 * 8) = 4, leaving 6 with dD = 0.5. Day 101 then covers 6 / 8 = 0.75, so the
		// result is 1.25 and the end is 101.75. Work of zero or less returns 0 without reading any
		// allocation.
		while (dWorkRemaining > 0.0) {
			// Check that there is an allocation on this user and day.
			if (m_projectInfo.getUserInfo().isNoAllocationOnOrAfter(
				dS,
				iUserId,
				m_projectInfo.getUserInfo().getProjectPlanId())) {
				// This check is what ends the loop when no allocated day lies ahead. A
				// zero-allocation day otherwise only advances dS by one without reducing the work.
				throw new ApplicationException(-13000);

			}

			// The allocation is read for the day containing dS.
			double dFloorDayAllocation =
				allocation(iUserId, Math.floor(dS), m_projectInfo.getUserInfo().getProjectPlanId());
			// The capacity of a partial day is rounded to whole units. For example, 0.3 of an
			// 8-unit day counts as round(2.4) = 2, not 2.4.
			double dDiffToFrac =
				Math.round(fractionalDurationRemaining(dS) * dFloorDayAllocation); // rounding works around
																												// floating point problem
			if (dWorkRemaining <= dDiffToFrac) {
				dD = dD + dWorkRemaining / dFloorDayAllocation;
				dWorkRemaining = 0.0;
			} else if (fractionalDurationRemaining(dS) != 0.0) {
				dD = dD + fractionalDurationRemaining(dS);
				dWorkRemaining = dWorkRemaining - dDiffToFrac;
				dS = Math.ceil(dS);}
			else if (dWorkRemaining >= dFloorDayAllocation) {
				dD = dD + 1.0;
				dWorkRemaining = dWorkRemaining - dFloorDayAllocation;
				dS = dS + 1.0;
				}
			else {
				// Less than one day's allocation remains, so that allocation is above zero and the
				// last day is split in proportion.
				dD = dD + dWorkRemaining / dFloorDayAllocation;
				dWorkRemaining = 0;}
		}

		return dD;
	}

	/**
	 * This method is used to get the duration for bars when drawing milestones or for computing progress made on the
	 * project or milestones.
	 * 
	 * @param iMilestoneId
	 * @param bPlanned, work remaining and actual work
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public double getDurationOfMilestone(Integer iMilestoneId, boolean bPlanned)
		throws SQLException, ApplicationException {
		Timestamp tsStartDate = getActualOrScheduledStartDateForMilestone(iMilestoneId, bPlanned);
		Timestamp tsEndDate = getActualOrScheduledEndDateForMilestone(iMilestoneId, bPlanned);

		// Any marker timestamp at either end yields 0.
		if (isScheduledDate(tsStartDate)
			&& isScheduledDate(tsEndDate)) {
			return dateDifferenceInModifiedJulianDays(tsStartDate, tsEndDate);
		} else {
			return 0;
		}
	}

	/**
	 * This method is used to get the duration of a milestone for drawing the allocation bars in milestones of the
	 * project plan page. 
	 * 
	 * @param iMilestoneId
	 * @param iUserId, if the specified user is not known then method returns 0.
	 * @param bPlanned, work remaining and actual work
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public double getDurationOfMilestoneForUser(
		Integer iMilestoneId,
		Integer iUserId,
		boolean bPlanned)
		throws SQLException, ApplicationException {
		if (iUserId == null) {
			throw new NullPointerException("iUserId argument must not be null");
		}
		// -1 means the user is unknown to the project's user info.
		if (m_projectInfo.getUserInfo().getIndexForUserId(iUserId) == -1) {
			return 0; // if the user is not involved in the milestone then the user should not have a duration
		}
		Timestamp tsStartDate = getActualOrScheduledStartDateForMilestone(iMilestoneId, iUserId, bPlanned);
		Timestamp tsEndDate = getActualOrScheduledEndDateForMilestone(iMilestoneId, iUserId, bPlanned);

		if (isScheduledDate(tsStartDate)
			&& isScheduledDate(tsEndDate)) {
			return dateDifferenceInModifiedJulianDays(tsStartDate, tsEndDate);
		} else {
			return 0;
		}
	}

	/**
	 * Gets the duration for a project plan for a given user.
	 * 
	 * @param iUserId
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public double getDurationOfProjectPlanForUser(Integer iUserId, boolean bPlanned)
		throws SQLException, ApplicationException {
		if (iUserId == null) {
			throw new NullPointerException("iUserId argument must not be null");
		}
		if (m_projectInfo.getUserInfo().getIndexForUserId(iUserId) == -1) {
			return 0; // if the user is not involved in the project then the user should not have a duration
		}
		Timestamp tsStartDate = getActualOrScheduledStartDateForProject(iUserId, bPlanned);
		Timestamp tsEndDate = getActualOrScheduledEndDateForProject(iUserId, bPlanned);

		if (isScheduledDate(tsStartDate)
			&& isScheduledDate(tsEndDate)) {
			return dateDifferenceInModifiedJulianDays(tsStartDate, tsEndDate);
		} else {
			return 0;
		}
	}

	/**
	 * Gets the duration for a project plan. 
	 * 
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public double getDurationOfProjectPlan(boolean bPlanned)
		throws SQLException, ApplicationException {
		Timestamp tsStartDate = getActualOrScheduledStartDateForProject(bPlanned);
		Timestamp tsEndDate = getActualOrScheduledEndDateForProject(bPlanned);

		if (isScheduledDate(tsStartDate)
			&& isScheduledDate(tsEndDate)) {
			return dateDifferenceInModifiedJulianDays(tsStartDate, tsEndDate);
		} else {
			return 0;
		}
	}

	/**
	 * Gets the total duration for the project plan summing up the duration of the individual user's efforts. The
	 * durations are always computed for the expected work remaining.
	 * 
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public double getDurationOfProjectPlanForInvolvedUsers(boolean bPlanned)
		throws SQLException, ApplicationException {
		Object[] userIds = m_projectInfo.getUserInfo().getUsersInvolvedInProjectPlan();
		double dDuration = 0;
		// Per-user durations are added, so two users each busy for 5 days give 10.
		for (int i = 0; i < userIds.length; ++i) {
			dDuration = dDuration + (this.getDurationOfProjectPlanForUser((Integer) userIds[i], WORK_REMAINING_EXPECTED
			));
		}
		return dDuration;
	}

	/**
	 * Gets the date at which the work for a given user on a milestone ( an maybe some other parts of the project plan)
	 * is expected to be finished.
	 * 
	 * If it cannot finish ( lack of allocation) then THROW an exception.
	 * 
	 * @param iMilestoneId
	 * @param iAssignedToUserId
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public Timestamp getExpectedEndDateOfMilestoneForUser(
		Integer iMilestoneId,
		Integer iAssignedToUserId,
		boolean bPlanned)
		throws SQLException, ApplicationException {
		assert iMilestoneId != null;
		assert iAssignedToUserId != null;

		MilestoneInfo milestoneInfo = m_projectInfo.getMilestoneById(iMilestoneId);
		if (milestoneInfo == null) {
			throw new IllegalArgumentException("iMilestoneId does not exist");
		}
		return getTimestampFromModifiedJulianDate(
			this.endMilestone(milestoneInfo, iAssignedToUserId, bPlanned));
	}

	/**
	 * Gets the date at which work on a milestone ( an maybe some other parts of the project plan) by a specified user
	 * is expected to be started. If this date cannot be determined because there is no allocation then the exception
	 * will be thrown 
	 * 
	 * @param iMilestoneId, must exist
	 * @param iAssignedToUserId
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public Timestamp getExpectedStartDateOfMilestoneForUser(
		Integer iMilestoneId,
		Integer iAssignedToUserId,
		boolean bPlanned)
		throws SQLException, ApplicationException {
		assert iMilestoneId != null;
		assert iAssignedToUserId != null;

		MilestoneInfo milestoneInfo = m_projectInfo.getMilestoneById(iMilestoneId);
		if (milestoneInfo == null) {
			throw new IllegalArgumentException("iMilestoneId does not exist");
		}
		return getTimestampFromModifiedJulianDate(
			this.startMilestone(milestoneInfo, iAssignedToUserId, bPlanned));
	}

	/**
	 * Gets the date by which the work for a given user on the project plan is expected to be finished.
	 * 
	 * If it cannot finish ( lack of allocation) then THROW an exception.
	 * 
	 * @param iAssignedToUserId
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public Timestamp getExpectedEndDateOfProjectPlanForUser(Integer iAssignedToUserId, boolean bPlanned)
		throws SQLException, ApplicationException {
		assert iAssignedToUserId != null;

		// Requires at least one milestone. The plan's end for the user is the user's end of the
		// last milestone.
		MilestoneInfo lastMilestoneInfo =
			m_projectInfo.getMilestone(m_projectInfo.getMilestoneCount() - 1);
		return getTimestampFromModifiedJulianDate(this.endMilestone(lastMilestoneInfo, iAssignedToUserId, bPlanned));
	}

	/**
	 * Gets the date by which work on the project plan by a specified user is expected to be started. If this date
	 * cannot be determined because there is no allocation then the exception will be thrown.
	 * 
	 * @param iAssignedToUserId
	 * @param bPlanned
	 * @throws ApplicationException
	 */
	public Timestamp getExpectedStartDateOfProjectPlanForUser(Integer iAssignedToUserId, boolean bPlanned)
		throws ApplicationException {
		assert iAssignedToUserId != null;
		return getTimestampFromModifiedJulianDate(
			this.startProject(this.m_projectInfo, iAssignedToUserId));
	}

	/**
	 * Gets the expected end date of an issue
	 * 
	 * @param iIssueId
	 * @param iMilestoneId
	 * @param bPlanned
	 * @throws ApplicationException
	 */
	public Timestamp getIssueExpectedEndDate(Integer iIssueId, Integer iMilestoneId, boolean bPlanned)
		throws ApplicationException, SQLException {
		IssueInfo issueInfo = m_projectInfo.getMilestoneById(iMilestoneId).getIssueById(iIssueId);
		if (issueInfo == null) {
			throw new IllegalArgumentException("iIssueId does not exist.");
		}
		return getTimestampFromModifiedJulianDate(this.endIssue(issueInfo, bPlanned));
	}

	/**
	 * Gets the expected end date of an issue for a user
	 * 
	 * @param iIssueId
	 * @param iMilestoneId
	 * @param iUserId
	 * @param bPlanned
	 * @throws ApplicationException
	 */
	public Timestamp getIssueExpectedEndDate(
		Integer iIssueId,
		Integer iMilestoneId,
		Integer iUserId,
		boolean bPlanned)
		throws ApplicationException, SQLException {
		IssueInfo issueInfo = m_projectInfo.getMilestoneById(iMilestoneId).getIssueById(iIssueId);
		if (issueInfo == null) {
			throw new IllegalArgumentException("iIssueId does not exist.");
		}
		// The per-user issue cache assumes the user is involved in the issue.
		if (!issueInfo.isUserInvolvedInIssue(iUserId)) {
			throw new IllegalArgumentException("iUserId does not have work remaining on the issue");
		}
		return getTimestampFromModifiedJulianDate(this.endIssue(issueInfo, iUserId, bPlanned));
	}

	/**
	 * Gets the expected start date of an issue
	 * 
	 * @param iIssueId
	 * @param iMilestoneId
	 * @param iUserId
	 * @param bPlanned
	 * @throws ApplicationException
	 */
	public Timestamp getIssueExpectedStartDate(
		Integer iIssueId,
		Integer iMilestoneId,
		Integer iUserId,
		boolean bPlanned)
		throws ApplicationException, SQLException {
		IssueInfo issueInfo = m_projectInfo.getMilestoneById(iMilestoneId).getIssueById(iIssueId);
		if (issueInfo == null) {
			throw new IllegalArgumentException("iIssueId does not exist.");
		}
		if (!issueInfo.isUserInvolvedInIssue(iUserId)) {
			throw new IllegalArgumentException("iUserId does not have work remaining on the issue");
		}
		return getTimestampFromModifiedJulianDate(this.startIssue(issueInfo, iUserId, bPlanned));		
	}

	/**
	 * Gets the expected end date of a milestone.
	 * 
	 * If a milestone cannot be completed ( lack of allocation) then THROW an exception.
	 * 
	 * @param iMilestoneId
	 * @param bPlanned
	 * @throws ApplicationException
	 */
	public Timestamp getMilestoneExpectedEndDate(Integer iMilestoneId, boolean bPlanned)
		throws ApplicationException, SQLException {

		return getTimestampFromModifiedJulianDate(
			this.endMilestone(m_projectInfo.getMilestoneById(iMilestoneId), bPlanned));
	}

	/**
	 * Gets the expected start date of a milestone.
	 * 
	 * If a milestone cannot be started ( lack of allocation) then THROW an exception.
	 * 
	 * @param iMilestoneId
	 * @param bPlanned
	 * @throws ApplicationException
	 */
	public Timestamp getMilestoneExpectedStartDate(Integer iMilestoneId, boolean bPlanned)
		throws SQLException, ApplicationException {
		return getTimestampFromModifiedJulianDate(
			this.startMilestone(m_projectInfo.getMilestoneById(iMilestoneId), bPlanned));
	}

	public ProjectInfo getProjectInfo() {
		return m_projectInfo;
	}

	// A project ends when the last milestone ends; throws if there is no allocation scheduled for remaining work.
	private double endProject(boolean bPlanned)
		throws SQLException, ApplicationException {
		// Starts from the project start, so a project with no milestones ends where it starts. Any
		// milestone that cannot be scheduled throws.
		double dD = startProject(m_projectInfo, bPlanned);

		for (int i = 0; i < m_projectInfo.getMilestoneCount(); ++i) {
			// THROWS the exception if cannot end this milestone with allocation planed correctly.
			double dMilestoneEndDate = endMilestone(m_projectInfo.getMilestone(i), bPlanned);
			if (dMilestoneEndDate > dD) {
				dD = dMilestoneEndDate;
			}
		}
		return dD;
	}

	private double endProject(Integer iUserId, boolean bPlanned)
		throws SQLException, ApplicationException {
		// Same as the whole-project version, restricted to one user's work.
		double dD = startProject(m_projectInfo, iUserId);

		for (int i = 0; i < m_projectInfo.getMilestoneCount(); ++i) {
			// THROWS the exception if there is no allocation for remaining work
			// for this milestone.
			double dMilestoneEndDate = endMilestone(m_projectInfo.getMilestone(i), iUserId, bPlanned);
			if (dMilestoneEndDate > dD) {
				dD = dMilestoneEndDate;
			}
		}
		return dD;
	}

	public Timestamp getProjectPlanExpectedEndDate(boolean bPlanned)
		throws SQLException, ApplicationException {
		return getTimestampFromModifiedJulianDate(this.endProject(bPlanned));
	}

	private double durationIssue(IssueInfo issue, Integer iUserId, boolean bPlanned)
		throws SQLException, ApplicationException {
		return duration(
			startIssue(issue, iUserId, bPlanned),
			issue.getWorkRemaining(iUserId),
			iUserId);
	}

	private double durationOfMilestone(MilestoneInfo milestone, Integer iUserId, boolean bPlanned)
		throws SQLException, ApplicationException {
		return duration(
			startMilestone(milestone, iUserId, bPlanned),
			milestone.getWorkRemaining(iUserId, bPlanned),
			iUserId);
	}

	public double endMilestone(MilestoneInfo milestone, boolean bPlanned)
		throws SQLException, ApplicationException {
		// The milestone ends when the latest of its involved users finishes work on it.

		// A cached value of zero means the end date has not been computed yet.
		if (getCachedMilestoneEndDate(milestone.getMilestoneId(), bPlanned) != 0) {
			return getCachedMilestoneEndDate(milestone.getMilestoneId(), bPlanned);
		}

		// A milestone without assigned work takes no time. It ends when it starts, and that value
		// is cached like any other.
		if (!milestone.hasAssignedWork(bPlanned)) {
			setCachedMilestoneEndDate(milestone.getMilestoneId(), startMilestone(milestone, bPlanned), bPlanned);
			return getCachedMilestoneEndDate(milestone.getMilestoneId(), bPlanned);
		}

		else {
			ArrayList<Integer> usersInvolvedInMilestone = milestone.getUsersInvolvedInMilestone(bPlanned);
			// Seeding with the milestone start keeps the end from falling before it. The repeated
			// per-user call inside the loop is answered from the cache.
			double dLatestEndDate = startMilestone(milestone, bPlanned);
			for (Integer userInvolvedInMilestone : usersInvolvedInMilestone) {
				if (endMilestone(milestone, userInvolvedInMilestone, bPlanned) > dLatestEndDate) {
					dLatestEndDate = endMilestone(milestone, userInvolvedInMilestone, bPlanned);
				}
			}
			setCachedMilestoneEndDate(milestone.getMilestoneId(), dLatestEndDate, bPlanned);
			return dLatestEndDate;
		}
	}

	// Returns the expected end date of the milestone for the user.
	// The user must be involved in the milestone. Is cached.
	private double endMilestone(MilestoneInfo milestone, Integer iUserId, boolean bPlanned)
		throws SQLException, ApplicationException {
		// The end is start plus duration, worked out once per user, milestone and bPlanned.
		if (getCachedMilestoneEndDateForUser(iUserId, milestone.getMilestoneId(), bPlanned) == 0) {
			setCachedMilestoneEndDateForUser(
				iUserId,
				milestone.getMilestoneId(),
				startMilestone(milestone, iUserId, bPlanned)
					+ durationOfMilestone(milestone, iUserId, bPlanned),
				bPlanned);
		}
		return getCachedMilestoneEndDateForUser(iUserId, milestone.getMilestoneId(), bPlanned);
	}

	/**
	 * The end date on an issue
	 * 
	 * @param issue
	 * @param bPlanned
	 * @throws ApplicationException
	 * @throws SQLException
	 */

	private double endIssue(IssueInfo issue, boolean bPlanned)
		throws ApplicationException, SQLException {

		// An issue with no work left and nobody involved starts and ends with its milestone.
		if (!issue.workLeftOnIssue() && issue.getCountOfUsersInvolvedInIssue() == 0) {
			return startMilestone(issue.getMilestone(), bPlanned);
		} // else

		ArrayList<Integer> usersInvolvedInIssue = issue.getUsersInvolvedInIssue(bPlanned);
		// The issue cannot end before its milestone starts. The per-user ends are read from the
		// cache after the first call.
		double dIssueEndDate = startMilestone(issue.getMilestone(), bPlanned);

		// Get the latest end date of the set of users.
		for (Integer userInvolvedInIssue : usersInvolvedInIssue) {
			if (endIssue(issue, userInvolvedInIssue, bPlanned) > dIssueEndDate) {
				dIssueEndDate = endIssue(issue, userInvolvedInIssue, bPlanned);
			}
		}
		return dIssueEndDate;
	}

	/**
	 * Gets the end date of an issue for a user.
	 * 
	 * 
	 * @param issue
	 * @param iUserId
	 * @param bPlanned
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	private double endIssue(IssueInfo issue, Integer iUserId, boolean bPlanned)
		throws SQLException, ApplicationException {

		// Get the end date of the issue for a specified user from the cache.
		double dIssueEndDate;
		dIssueEndDate =
			getCachedIssueEndDateForMilestoneAndUser(issue.getIssueId(), iUserId, issue.getMilestone(), bPlanned);
		// Compute and cache the end date of the issue for a specified user if
		// it has not been cached yet.
		if (dIssueEndDate == 0) {
			// The duration starts from the same startIssue result, which walks back through the
			// user's earlier issues; those ends are cached after the first pass.
			double dS = startIssue(issue, iUserId, bPlanned);
			double dD = durationIssue(issue, iUserId, bPlanned);
			dIssueEndDate = dS + dD;
			setCachedIssueEndDateForMilestoneAndUser(issue.getIssueId(), iUserId, issue.getMilestone(), dIssueEndDate, bPlanned);
		}
		return dIssueEndDate;
	}

	// Gets the end-date of this user-issue combination from the cache.
	// Assumes the user exists.
	// Will return zero if the value has not yet been cached.
	private double getCachedIssueEndDateForMilestoneAndUser(Integer iIssueId, Integer iUserId, MilestoneInfo milestone, boolean bPlanned)
		throws ApplicationException {
		// The user must exist. Index -1 fails the assertion when assertions are on, and otherwise
		// the array access throws.
		int iUserIndex = m_projectInfo.getUserInfo().getIndexForUserId(iUserId);
		assert (iUserIndex != -1);
		double dResult;
		if (bPlanned) {
			// Created on first access with one slot per issue of the milestone, all 0, meaning not
			// yet computed.
			if (m_adCacheUserMilestoneIssueEndDatesPlanned[iUserIndex][milestone.getIndex()] == null) {
				m_adCacheUserMilestoneIssueEndDatesPlanned[iUserIndex][milestone.getIndex()] =
					new double[milestone.getIssueCount()];
			}
			dResult =
				m_adCacheUserMilestoneIssueEndDatesPlanned[iUserIndex][milestone.getIndex()][milestone.getIndexForIssueId(
					iIssueId)];
		} else {
			if (m_adCacheUserMilestoneIssueEndDates[iUserIndex][milestone.getIndex()] == null) {
				m_adCacheUserMilestoneIssueEndDates[iUserIndex][milestone.getIndex()] =
					new double[milestone.getIssueCount()];
			}
			dResult = m_adCacheUserMilestoneIssueEndDates[iUserIndex][milestone.getIndex()][milestone.getIndexForIssueId(iIssueId)];
		}
		return dResult;
	}

	// Returns zero if the result has not been cached.
	private double getCachedMilestoneEndDate(int iMilestoneId, boolean bPlanned)
		throws ApplicationException {
		if (bPlanned) {
			return m_adCacheMilestoneEndDatesPlanned[m_projectInfo.getMilestoneIndex(iMilestoneId)];
		} else {
			return m_adCacheMilestoneEndDates[m_projectInfo.getMilestoneIndex(iMilestoneId)];
		}
	}

	// Returns zero if the result has not yet been computed.
	private double getCachedMilestoneEndDateForUser(Integer iUserIdIndex, int iMilestoneId, boolean bPlanned)
		throws ApplicationException {
		assert (m_projectInfo.getUserInfo().getIndexForUserId(iUserIdIndex) != -1);
		if (bPlanned) {
			return m_adCacheUserMilestoneEndDatesPlanned[m_projectInfo.getUserInfo().getIndexForUserId(
				iUserIdIndex)][m_projectInfo.getMilestoneIndex(iMilestoneId)];
		} else {
			return m_adCacheUserMilestoneEndDates[m_projectInfo.getUserInfo().getIndexForUserId(
				iUserIdIndex)][m_projectInfo.getMilestoneIndex(iMilestoneId)];
		}
	}

	/**
	 * Converts a modified julian date to a timestamp at midnight UTC of that day.
	 * 
	 * @param dMJD
	 */
	public static Timestamp getTimestampFromModifiedJulianDate (double dMJD)
	{
		// Sets a local JulianDay and reads it back below.
		JulianDay julianDay = new JulianDay();
		julianDay.set (101, dMJD);
		GregorianCalendar exactUtcGc = DateUtils.getNewUTCGregorianCalendar();
		exactUtcGc.setTimeInMillis (julianDay.getMilliSeconds());
		// Only the day is kept. A fractional MJD such as 101.75 becomes midnight UTC of that day,
		// so callers compare whole days.
		exactUtcGc.set(Calendar.HOUR_OF_DAY, 0);
		exactUtcGc.set(Calendar.MINUTE, 0);
		exactUtcGc.set(Calendar.SECOND, 0);
		Timestamp tsGc = new Timestamp(exactUtcGc.getTimeInMillis());
		// setNanos(0) also clears the milliseconds, which Timestamp keeps in its nanosecond field.
		tsGc.setNanos(0);
		return tsGc;
	}

	// Assumes: iUserId exists and is involved in the issue.
	private void setCachedIssueEndDateForMilestoneAndUser(Integer iIssueId, Integer iUserId, MilestoneInfo milestone, double dEndDate, boolean bPlanned)
		throws ApplicationException {
		assert (m_projectInfo.getUserInfo().getIndexForUserId(iUserId) != -1);
		if (bPlanned) {
			m_adCacheUserMilestoneIssueEndDatesPlanned[m_projectInfo.getUserInfo().getIndexForUserId(iUserId)][milestone.getIndex()][milestone.getIndexForIssueId(
				iIssueId)] = dEndDate;
		} else {
			m_adCacheUserMilestoneIssueEndDates[m_projectInfo.getUserInfo().getIndexForUserId(iUserId)][milestone.getIndex()][milestone.getIndexForIssueId(
				iIssueId)] = dEndDate;
		}
	}

	// Throws an exception if the milestone does not exist. Does not require the user to exist.
	private void setCachedMilestoneEndDate(int iMilestoneId, double dEndDate, boolean bPlanned)
		throws ApplicationException {
		if (bPlanned) {
			m_adCacheMilestoneEndDatesPlanned[m_projectInfo.getMilestoneIndex(iMilestoneId)] = dEndDate;
		} else {
			m_adCacheMilestoneEndDates[m_projectInfo.getMilestoneIndex(iMilestoneId)] = dEndDate;
		}
	}

	// Assumes: iUserId exists.
	private void setCachedMilestoneEndDateForUser(
		Integer iUserId,
		int iMilestoneId,
		double dEndDate,
		boolean bPlanned)
		throws ApplicationException {
		assert (m_projectInfo.getUserInfo().getIndexForUserId(iUserId) != -1);

		if (bPlanned) {
			m_adCacheUserMilestoneEndDatesPlanned[m_projectInfo.getUserInfo().getIndexForUserId(iUserId)][m_projectInfo.getMilestoneIndex(iMilestoneId)] =
				dEndDate;
		} else {
			m_adCacheUserMilestoneEndDates[m_projectInfo.getUserInfo().getIndexForUserId(iUserId)][m_projectInfo.getMilestoneIndex(iMilestoneId)] =
				dEndDate;
		}
	}

	/**
	 * In sequence, a user only waits for their own end of the previous milestone. Where
	 * usersStartTogether() holds, every user waits for the whole previous milestone to end, which
	 * can leave a user idle after finishing earlier work.
	 */
	private double startMilestone(MilestoneInfo milestone, Integer iUserId, boolean bPlanned)
		throws SQLException, ApplicationException {
		// Milestones must either start together or in sequence. If they start together, then the milestone cannot start
		// before all of them are expected to be available. The user's might be available prior to this time.

		if (milestone.isFirstInProjectPlan()) {
			return startProject(milestone.getProjectInfo(), iUserId);
		} else if (!milestone.usersStartTogether()) {
			return endMilestone(milestone.getPreviousMilestone(), iUserId, bPlanned);
		} else {
			return endMilestone(milestone.getPreviousMilestone(), bPlanned);
		}
	}

	private double startMilestone(MilestoneInfo milestone, boolean bPlanned)
		throws SQLException, ApplicationException {
		// Milestones must either start together or in sequence. If they start together, then the milestone cannot start
		// before all of them are expected to be available. The user's might be available prior to this time.

		if (milestone.isFirstInProjectPlan() && !milestone.hasAssignedWork(bPlanned)) {
			// A first milestone without assigned work falls back to the earliest start over all
			// users involved in the project.
			return startProject(milestone.getProjectInfo(), bPlanned);
		}

		else if (!milestone.hasAssignedWork(bPlanned)) {
			// A later milestone without assigned work starts when the previous milestone ends.
			return endMilestone(milestone.getPreviousMilestone(), bPlanned);
		}

		else {
			ArrayList<Integer> usersInvolvedInMilestone = milestone.getUsersInvolvedInMilestone(bPlanned);
			double dEarliestStartDate = Double.MAX_VALUE;

			// The milestone starts at the earliest start over its users. A user failing for lack
			// of allocation (-13000) is skipped on the first milestone and on sequential
			// milestones, where users start independently. On a start-together milestone everyone
			// waits for the previous milestone as a whole, so any failure is rethrown.
			for (Integer userInvolvedInMilestone : usersInvolvedInMilestone) {
				// THROWS exception on certain un-allocated situations, so have toidentify exceptions thrown where
				// users are involved.
				// For milestones starting together, the distinction is perhaps lost. But that is OK.

				try {
					if (startMilestone(milestone, userInvolvedInMilestone, bPlanned) < dEarliestStartDate) {
						dEarliestStartDate = startMilestone(milestone, userInvolvedInMilestone, bPlanned);
					}
				} catch (ApplicationException appExcept) {
					// Work through the two first milestones sequentially case
					if (milestone.isFirstInProjectPlan() || !milestone.usersStartTogether()) {
						if (appExcept.getErrorCode() != -13000) {
							throw appExcept;
						}}
					// Work through the case that the milestones start together
					else {
						throw appExcept;
					}
				}
			}
			// Every involved user failed for lack of allocation.
			if (dEarliestStartDate == Double.MAX_VALUE) {
				throw new ApplicationException(-13000);}
			return dEarliestStartDate;
		}
	}

	// Assumes: the issue does not have an actual start date.
	// Returns the earliest start date of the set of developers assigned to the issue.
	// Throws an exception if there is no-one assigned to the issue or no user can be scheduled.
	private double startIssue(IssueInfo issue, boolean bPlanned)
		throws SQLException, ApplicationException {

		// Reported as -13001, the same code startProject uses when nobody is assigned, not as lack
		// of allocation.
		if (!issue.hasAssignedWork(bPlanned)) {
			throw new ApplicationException(-13001);
		}

		ArrayList<Integer> usersInvolvedInIssue = issue.getUsersInvolvedInIssue(bPlanned);
		double dIssueStartDate = Double.MAX_VALUE;
		// The issue starts when its earliest involved user can start. Users failing with -13000
		// are skipped; any other code propagates.
		for (Integer userInvolvedInIssue : usersInvolvedInIssue) {
			try {
				if (startIssue(issue, userInvolvedInIssue, bPlanned) < dIssueStartDate) {
					dIssueStartDate = startIssue(issue, userInvolvedInIssue, bPlanned);
				}
			} catch (ApplicationException appExcept) {
				// Then the user does not have an allocation to plan the work.
				if (appExcept.getErrorCode() != -13000) {
					throw appExcept;
				}}
		}

		// No involved user could be scheduled.
		if (dIssueStartDate == Double.MAX_VALUE) {
			throw new ApplicationException(-13000);
		}
		return dIssueStartDate;
	}

	// Throws exception when the array of users involved in project is empty.
	// Throws exception when the array is not empty but there is no allocation for users involved in project.
	// If can create an allocation to start the project, starts without checking subsequent allocation.
	private double startProject(ProjectInfo projectInfo, boolean bPlanned)
		throws ApplicationException {
		// For multiple people, need to pick the one with the earliest starting time.

		double dEarliestPossibleStart = Double.MAX_VALUE;
		ArrayList<Integer> usersInvolvedInProject = projectInfo.getUsersInvolvedInProject(bPlanned);

		// Nobody has ever been assigned to this project. So theoretically speaking, it cannot be started.  
		if (usersInvolvedInProject.size() == 0) {
			throw new ApplicationException(-13001);
		}
		
		// Earliest start over users. A -13000 from one user only drops that user, and any other
		// code propagates.
		for (Integer userInvolvedInProject : usersInvolvedInProject) {
			try {
				double dS = startProject(projectInfo, userInvolvedInProject);
				if (dS < dEarliestPossibleStart) {
					dEarliestPossibleStart = dS;
				}
			} catch (ApplicationException appExcept) {
				// Else: cannot assign work because there is no allocation
				if (appExcept.getErrorCode() != -13000) {
					throw appExcept;
				}

			}
		}

		// No involved user has an allocated day from the search start onward.
		if (dEarliestPossibleStart == Double.MAX_VALUE) {
			throw new ApplicationException(-13000);}
		return dEarliestPossibleStart;
	}

	/**
	 * Searches from the later of project start and today. Example: start 60000 and today 60010
	 * searches from 60010. Because allocation() treats day 60010 itself as having none, the
	 * earliest result is 60011. The project start must be a whole day or the search rejects it.
	 */
	private double startProject(ProjectInfo projectInfo, Integer iUserId)
		throws ApplicationException {

		// Start searching from the later of the project start date and today.
		return firstDayOfAllocationToProjectForUserStartingFrom(
			projectInfo,
			iUserId,
			projectInfo.getStartDateTime() > getMidnightUTCTodayAsMJD() ? projectInfo.getStartDateTime()
																: getMidnightUTCTodayAsMJD()
		);
	}

	/**
	 * Finds the first day for which the user has been allocated for the specified project plan starting from a
	 * specified day. Throws an exception if the user has no allocation on or after that day.
	 * 
	 * @param projectInfo
	 * @param iUserId
	 * @param dS
	 * @throws ApplicationException
	 */
	private double firstDayOfAllocationToProjectForUserStartingFrom(
		ProjectInfo projectInfo,
		Integer iUserId,
		double dS)
		throws ApplicationException {
		// Days are whole MJD numbers, so a start carrying a time of day is rejected.
		if (!isIntegerDay(dS)) {
			throw new IllegalArgumentException("dS must be an integer");
		}
		// This check ends the recursion once no allocation lies ahead. Each skipped day adds a
		// stack frame, so a long unallocated gap makes the recursion deep.
		if (m_projectInfo.getUserInfo().isNoAllocationOnOrAfter(
			dS,
			iUserId,
			m_projectInfo.getUserInfo().getProjectPlanId())) {
			throw new ApplicationException(-13000);
		}

		if (allocation(iUserId, dS, projectInfo.getProjectPlanId()) > 0) {
			return dS;
		} else {
			return firstDayOfAllocationToProjectForUserStartingFrom(projectInfo, iUserId, dS + 1);
		}
	}

	/**
	 * Returns the modified julian day number of today's midnight time.
	 * 
	 * Midnight defined as midnight in UTC.
	 * 
	 */
	static double getMidnightUTCTodayAsMJD() {
		// Read from the system clock on each call, so results shift at UTC midnight. Cached end
		// dates keep the value seen when they were computed.
		double mjd = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(new Timestamp(new Date().getTime()));
		return mjd;
	}

	/**
	 * Returns the modified julian day of the given timestamp's day: the timestamp is put into a UTC gregorian
	 * calendar, the time of day is set to midnight, and the julian day of that moment is returned.
	 * 
	 * 
	 * @param tsTimestamp
	 */
	public static double getMJDForTimestamp(Timestamp tsTimestamp) {
		// Same day truncation as getTimestampFromModifiedJulianDate, so a round trip yields whole
		// days.
		GregorianCalendar exactUtcGc = DateUtils.getNewUTCGregorianCalendar();
		exactUtcGc.setTimeInMillis(tsTimestamp.getTime());
		exactUtcGc.set(Calendar.HOUR_OF_DAY, 0);
		exactUtcGc.set(Calendar.MINUTE, 0);
		exactUtcGc.set(Calendar.SECOND, 0);
		exactUtcGc.set(Calendar.MILLISECOND, 0);
		Timestamp tsGc = new Timestamp(exactUtcGc.getTimeInMillis());
		tsGc.setNanos(0);
		JulianDay julianDay = new JulianDay(tsGc.getTime());
		return julianDay.getMJD();
	}

	// Assumes: iUserId is involved in this issue.
	// The first issue of a milestone starts when the milestone starts for the user; otherwise the issue starts when
	// the user's previous issue ends.
	private double startIssue(IssueInfo issue, Integer iUserId, boolean bPlanned)
		throws SQLException, ApplicationException {
		// Each user works through a milestone's issues one after another. The first issue follows
		// the user's milestone start; every other issue follows the end of the previous issue.
		if (issue.isFirstInMilestone()) {
			return startMilestone(issue.getMilestone(), iUserId, bPlanned);
		} else {
			return endIssue(issue.getPreviousIssue(), iUserId, bPlanned);}
	}

	public static boolean isScheduledDate (Timestamp scheduledDate)
	{
		// null and the three marker timestamps are not real dates.
		if (scheduledDate == null)
		{
			return false;
		}
		if (scheduledDate.equals(Scheduler.NOT_APPLICABLE_TO_SCHEDULE)
			|| scheduledDate.equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE)
			|| scheduledDate.equals(Scheduler.UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public boolean doesMilestoneHaveUnassignedTasks(Integer milestoneId)
	{
		return m_projectInfo.getMilestoneById(milestoneId).hasUnassignedWork();
	}
	
	public boolean doesIssueHaveUnassignedTasks(Integer issueId)
	{
		return m_projectInfo.getMilestoneById(getMilestoneIdOfIssue(issueId)).getIssueById(issueId).hasUnassignedWork();
	}

	public boolean doesProjectHaveUnassignedTasks()
	{
		return m_projectInfo.hasUnassignedWork();
	}
	
	public boolean isThereEnoughAllocationToSchedule(Integer developerId, double dWorkRemaining)
		throws ApplicationException {		
		// Compares total remaining work against the user's total remaining allocation in the plan,
		// not day by day.
		return dWorkRemaining <= m_projectInfo.getUserInfo().getRemainingAllocation(
			developerId,
			m_projectInfo.getProjectPlanId());
	}

	public boolean isThereEnoughAllocationToSchedule(boolean bPlanned) throws ApplicationException {	
		// With no involved users this returns true.
		for (Integer developerId : m_projectInfo.getUsersInvolvedInProject(bPlanned)) {
			if (!isThereEnoughAllocationToSchedule(
			 		developerId,
			 		getProjectWorkRemaining(developerId, bPlanned))) {
				return false;
			}			
		}
		return true;
	}
	
	public double getProjectWorkRemaining(Integer developerId, boolean bPlanned)
	{
		double dWork = 0.0;
		for (int i = 0; i < m_projectInfo.getMilestoneCount(); ++i) {
			dWork = dWork + m_projectInfo.getMilestone(i).getWorkRemaining(developerId, bPlanned);
		}
		return dWork;
	}

	/**
	 * Sum over involved users; with none it is 0.
	 */
	public double getProjectWorkRemaining(boolean bPlanned)
	{
		double dResult = 0;
		for (Integer iUserId : m_projectInfo.getUsersInvolvedInProject(bPlanned))
		{
			dResult += getProjectWorkRemaining(iUserId, bPlanned);
		}
		return dResult;
	}

	/**
	 * Returns true if the issue is on or before schedule for meeting its desired start date.
	 * @throws ApplicationException 
	 * @throws SQLException 
	 */
	public boolean isScheduledToMeetDesiredStartDate(Integer issueId, boolean bPlanned)
		throws SQLException, ApplicationException
	{
		Integer milestoneId = getMilestoneIdOfIssue(issueId);
		Timestamp desiredStartDate = getDesiredStartDateForIssue(issueId, milestoneId);
		// Order matters. An unset desired date or an inactive issue counts as met before any
		// scheduling is done. A marker result counts as not met, and an equal date counts as met.
		if (desiredStartDate == null)
		{
			return true; // Nothing input in GUI, so must be able to meet it.
		}
		if (!getProjectInfo().getMilestoneById(milestoneId).getIssueById(issueId).isActive())
		{
			return true; // an inactive issue is treated as meeting its date.
		}
		Timestamp scheduledOrActualStartDateForIssue =
			getActualOrScheduledStartDateForIssue(issueId, bPlanned);
		if (!isScheduledDate(scheduledOrActualStartDateForIssue))
		{
			return false;
		}
		if (scheduledOrActualStartDateForIssue.compareTo(desiredStartDate) <= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

    /**
     * Returns true if the issue is on or before schedule for meeting its desired end date.
     * 
     * @throws ApplicationException 
     * @throws SQLException 
     */
    public boolean isScheduledToMeetDesiredEndDate(Integer iIssueId, boolean bPlanned) throws SQLException, ApplicationException
    {
        Integer iMilestoneId = getMilestoneIdOfIssue(iIssueId);
        Timestamp desiredEndDateForIssue = getDesiredEndDateForIssue(iIssueId, iMilestoneId);
        // Same rules as the start-date check, applied to the end date.
        if (desiredEndDateForIssue == null)
        {
            return true; // Nothing input in GUI, so must be able to meet it.
        }
        if (!getProjectInfo().getMilestoneById(iMilestoneId).getIssueById(iIssueId).isActive())
        {
            return true; // an inactive issue is treated as meeting its date.
        }
        Timestamp scheduledOrActualEndDateForIssue = getActualOrScheduledEndDateForIssue(iIssueId, bPlanned);

        if (!isScheduledDate(scheduledOrActualEndDateForIssue))
        {
            return false;
        }
        if (scheduledOrActualEndDateForIssue.compareTo(desiredEndDateForIssue) <= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
	
    /**
     * Returns true if any milestone from the given one back to the second milestone is of the type whose users
     * start together, which can cause schedule slack.
     * 
     * @param iMilestoneId: If null, all milestones of the project are checked. If it is the first milestone, then
     * 							return false.
     */
	public boolean canScheduleSlackOccur(Integer iMilestoneId) throws ApplicationException
	{
		// Milestone Id values can be null or actual values.
		int startMilestone;
		// null starts from the last milestone. With no milestones that index is -1, the loop does
		// not run, and the result is false.
		if (iMilestoneId == null)
		{
			startMilestone = m_projectInfo.getMilestoneCount() - 1;
		}
		else
		{
			if (m_projectInfo.getMilestoneIndex(iMilestoneId) == 0)
			{
				return false;
			}
			else
			{
				startMilestone = m_projectInfo.getMilestoneIndex(iMilestoneId);
			}
		}
		boolean bIsSlackPossible = false;
		// Index 0 is excluded, as the first milestone has no previous one to wait for. Example: a
		// milestone at index 2 checks indices 2 and 1.
		for (int i = startMilestone; i >= 1; --i)
		{
			if (m_projectInfo.getMilestone(i).isOfTypeStartsTogether())
			{
				bIsSlackPossible = true;
			}
		}
		return bIsSlackPossible;
	}
	
	
	/*
	 * INSTANCE ATTRIBUTES -------------------------------
	 */
	private ProjectInfo m_projectInfo;
	private double[] m_adCacheMilestoneEndDates;
	private double[] m_adCacheMilestoneEndDatesPlanned;
	private double[][][] m_adCacheUserMilestoneIssueEndDates;
	private double[][][] m_adCacheUserMilestoneIssueEndDatesPlanned;
	private double[][] m_adCacheUserMilestoneEndDates;
	private double[][] m_adCacheUserMilestoneEndDatesPlanned;
}
