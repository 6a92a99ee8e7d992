/*
 * Builds an in-memory snapshot of one project plan's milestones, issues and per-user work for
 * scheduling, from a single joined query over milestones, issues, issue states and cached per-user
 * work. The constructor reads the plan's start date, then walks the query rows in milestone-order,
 * priority and issue-id order, optionally moving issues to other milestones. The walk fills
 * per-milestone and per-issue builder maps and project-wide earliest-start and latest-end dates as
 * it goes. The maps are then turned into ordered MilestoneInfo and IssueInfo arrays. The users
 * seen in the rows are finally handed to a UsersInfo.
 */
package com.valdalor.webapp.ketura.api.scheduler;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/** This class contains information about the project.
    As part of the construction of this class, the current state from the database is gathered. This
    object contains info about the entire project such as start dates and end dates.
*/
public final class ProjectInfo
    {
    /**
     * Built last in the constructor, from the user ids collected while the rows are walked.
     */
    private final UsersInfo m_userInfo;
    /**
     * One MilestoneInfo per milestone of the plan, in MilestoneOrder order; each element's
     * position equals the index passed to its MilestoneInfo constructor.
     */
    private final MilestoneInfo [] m_amilestoneInfo;
    /**
     * Bound to both placeholders of SQL_GET_PROJECT_DATA and read by getDesiredStartDateTime, so
     * it must be set before either helper runs.
     */
    private final int m_iProjectPlanId;

    // Two representations of start and end date times.
    private final double m_dStartDateTime;  // This is a Modified Julian format number.

    /**
     * Earliest actual start over all rows whose actual start is already in the past; stays at
     * NO_ACTUAL_START_DATE_TIME when no row qualifies.
     */
    private double m_dActualStartDateTime = Double.MAX_VALUE; // Also a Modified Julian format number.
    /**
     * Latest past actual end over all rows. Double.MIN_VALUE is the smallest positive double, so
     * any real date number exceeds it and replaces it; it stays equal to NO_ACTUAL_END_DATE_TIME
     * when no row qualifies.
     */
    private double m_dActualEndDateTime = Double.MIN_VALUE; // Also a Modified Julian format number.

    /**
     * These equal the initial values of the actual-date fields, so callers can compare a returned
     * date with them to see whether any actual date was found.
     */
    public static final double NO_ACTUAL_START_DATE_TIME = Double.MAX_VALUE;
    public static final double NO_ACTUAL_END_DATE_TIME = Double.MIN_VALUE;

    /**
     * Default must-start-by value for an issue whose MustStartByDate column is null.
     */
    public static final double NO_DESIRED_START_DATE_TIME = -2.0;
    public static final double NO_DESIRED_END_DATE_TIME = -2.0;

    /**
     * Set to true once any active issue has a cache row without a user and positive work
     * remaining; it is never reset.
     */
    private boolean m_fHasUnassignedWork = false;

    /**
     * Distinct user ids in the order they first appear in the rows; the contains check before each
     * add keeps duplicates out.
     */
    private final ArrayList<Integer> m_alUsers = new ArrayList<Integer>(20);

    /**
     * Per-user earliest start and latest end across the whole project, filled by
     * setDatesForProject. Rows without a user store their dates under the null key, which HashMap
     * allows.
     */
    private final HashMap<Integer, Double> m_mapUserIdToActualStartDateTime = new HashMap<Integer, Double> (20);
    private final HashMap<Integer, Double> m_mapUserIdToActualEndDateTime = new HashMap<Integer, Double> (20);

    /**
     * Initial capacity hints only; the maps and vector grow beyond them as needed.
     */
    private static final int TYPICAL_NUMBER_OF_MILESTONES_IN_AVERAGE_PROJECT = 5;
    private static final int GUESS_HOW_MANY_USERS_IN_AVERAGE_MILESTONE = 20;

    /**
     * Yields one row per milestone, issue and cached user-work record. A milestone with no issues
     * still gives one row with a null IssueId because of the LEFT JOINs. PlannedWorkRemaining is
     * planned minus done, clamped at zero (planned 10, done 12 gives 0). IsUnassignedUser is 1
     * when a work cache row exists for the issue but its UserId is null. The ORDER BY fixes the
     * order that the LinkedHashMaps below preserve.
     */
    private static final String SQL_GET_PROJECT_DATA =
        "SELECT" +
            "\t\ttblMilestones.MilestoneId," +
            "\t\ttblMilestones.DesiredCompletionDateTime AS MilestoneDesiredEndDate," +
            "\t\ttblMilestones.UsersBeginTogether," +
            "\t\ttblMilestoneIssues.IssueId," +
            "\t\ttblCacheIssueWorkByUser.UserId," +
            "\t\ttblCacheIssueWorkByUser.WorkRemaining," +
            "\t\tIF(tblCacheIssueWorkByUser.WorkPlanned - tblCacheIssueWorkByUser.WorkDone < 0, 0, tblCacheIssueWorkByUser.WorkPlanned - tblCacheIssueWorkByUser.WorkDone) AS PlannedWorkRemaining," +
            "\t\ttblIssueStateTypes.IsActive," +
            "\t\ttblCacheIssueWorkByUser.ActualStartDateTime," +
            "\t\ttblCacheIssueWorkByUser.ActualEndDateTime," +
            "\t\ttblIssues.MustStartByDate," +
            "\t\ttblIssues.MustEndByDate," +
            "\t\tIF(tblCacheIssueWorkByUser.IssueId IS NOT NULL AND tblCacheIssueWorkByUser.UserId IS NULL, 1, 0) AS IsUnassignedUser" +
            "\tFROM" +
            "\t\ttblMilestones " +
            "    LEFT JOIN tblMilestoneIssues ON" +
            "\t\t\t\ttblMilestones.ProjectPlanId = ? AND" +
            "\t\t\t\ttblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId " +
            "    LEFT JOIN tblIssues ON tblMilestoneIssues.IssueId = tblIssues.IssueId " +
            "    LEFT JOIN tblIssueStateTypes ON tblIssues.State = tblIssueStateTypes.State " +
            "    LEFT JOIN tblCacheIssueWorkByUser ON tblMilestoneIssues.IssueId = tblCacheIssueWorkByUser.IssueId" +
            "\tWHERE" +
            "\t\ttblMilestones.ProjectPlanId = ?" +
            "\tORDER BY" +
            "\t\ttblMilestones.MilestoneOrder ASC," +
            "\t\ttblMilestoneIssues.Priority ASC," +
            "\t\ttblMilestoneIssues.IssueId ASC";

    /**
     * Order matters: the plan id is stored first because both helpers read it, and getProjectData
     * fills m_alUsers before UsersInfo is built from it. mapIssueIdToMove maps issue id to target
     * milestone id and may be null when nothing is moved.
     */
    public ProjectInfo(IDatabase db,
                       Connection conn, Integer iProjectPlanId, Map<Integer, Integer> mapIssueIdToMove) throws ApplicationException, SQLException
        {
        m_iProjectPlanId = iProjectPlanId;
        m_dStartDateTime = getDesiredStartDateTime(db, conn);

        m_amilestoneInfo = getProjectData(db, conn, mapIssueIdToMove);

        // Receives the user list gathered during getProjectData; passing it any earlier would hand
        // over an empty list.
        m_userInfo = new UsersInfo(db, conn, iProjectPlanId, m_alUsers, null /*mapIssuesToMove*/);
        }

   /**
    * Runs the project query and builds the milestone array from its rows. The finally block closes
    * the query procedure whether the row processing succeeds or throws.
    */
   private MilestoneInfo [] getProjectData(IDatabase db, Connection conn, Map<Integer, Integer> mapIssuesToMove) throws SQLException, ApplicationException
       {
       final QueryProcedure q = new QueryProcedure(SQL_GET_PROJECT_DATA, 0);

       try
           {
           // The plan id is passed twice because the SQL has two placeholders, one in the first
           // join condition and one in the WHERE clause.
           db.execute(conn, q, new Object[] {m_iProjectPlanId, m_iProjectPlanId});

           // The row walker is fully consumed inside this call, before the finally block closes
           // the query.
           return getMilestoneInformationForProject(db, conn, q.getResultSetRowWalker(db), mapIssuesToMove);
           }
       finally
           {
           q.close();
           }
       }

    /**
     * Takes the StartDateTime column of the first plan-info row and converts that day, at midnight
     * UTC, to a Modified Julian date number.
     */
    private double getDesiredStartDateTime(IDatabase db, Connection conn) throws ApplicationException, SQLException
        {
        return Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(
            (Timestamp)ProjectPlan.getProjectPlanInfo(db, conn, m_iProjectPlanId).getObject(0, "StartDateTime") );
        }

    /**
     * Walks the rows once, routing each row to its milestone, or to the target milestone of a
     * moved issue. It then restores target milestone settings that moved rows overwrote, and gives
     * milestones left without rows an empty issue map. Finally it converts everything into
     * MilestoneInfo objects in MilestoneOrder order. An ApplicationException is thrown if a move
     * target is not among the plan's milestones.
     */
    private MilestoneInfo [] getMilestoneInformationForProject(IDatabase db, Connection conn, ResultSetRowWalker rows, Map<Integer, Integer> mapIssuesToMove) throws ApplicationException, SQLException
        {
        // Get column indexes

        final int indexMilestoneId = rows.getRowObjectArrayIndexFromColumn("MilestoneId");
        // Column positions are looked up once by name; the computed columns are found by their SQL
        // aliases.
        final int indexIssueId =  rows.getRowObjectArrayIndexFromColumn("IssueId");
        final int indexUserId = rows.getRowObjectArrayIndexFromColumn("UserId");
        final int indexWorkRemaining = rows.getRowObjectArrayIndexFromColumn("WorkRemaining");
        final int indexPlannedWorkRemaining = rows.getRowObjectArrayIndexFromColumn("PlannedWorkRemaining");
        final int indexUsersBeginTogether = rows.getRowObjectArrayIndexFromColumn("UsersBeginTogether");
        final int indexIfActive = rows.getRowObjectArrayIndexFromColumn("IsActive");
        final int indexActualStartDateTime = rows.getRowObjectArrayIndexFromColumn("ActualStartDateTime");
        final int indexActualEndDateTime = rows.getRowObjectArrayIndexFromColumn("ActualEndDateTime");

        final int indexMustStartByDate = rows.getRowObjectArrayIndexFromColumn("MustStartByDate");
        final int indexMustEndByDate = rows.getRowObjectArrayIndexFromColumn("MustEndByDate");

        final int indexDesiredCompletionDateTime = rows.getRowObjectArrayIndexFromColumn("MilestoneDesiredEndDate");
        final int indexIsUnassignedUser = rows.getRowObjectArrayIndexFromColumn("IsUnassignedUser");

        // Milestone id to (issue id to issue builder). Both levels keep insertion order, so the
        // query's milestone, priority and issue-id order carries into the final arrays.
        final LinkedHashMap<Integer, LinkedHashMap<Integer, IssueInfo.InternalIssueData>> mapMilestoneIdToIssueInfo = new LinkedHashMap<Integer, LinkedHashMap<Integer, IssueInfo.InternalIssueData>> (TYPICAL_NUMBER_OF_MILESTONES_IN_AVERAGE_PROJECT);
        // Despite its name, this map is keyed by milestone id. It holds builder data for each
        // milestone id a row was processed under, that is, after moves have been applied.
        final HashMap<Integer, MilestoneInfo.InternalMilestoneData> mapIssueIdToInternalMilestoneData = new HashMap<Integer, MilestoneInfo.InternalMilestoneData> (TYPICAL_NUMBER_OF_MILESTONES_IN_AVERAGE_PROJECT);
        // Keyed by the milestone id as it appears in the rows, before any move; its values hold
        // each milestone's own desired date and begin-together flag.
        final LinkedHashMap<Integer, MilestoneInfo.InternalMilestoneData> mapMilestoneIdToMilestoneInternalData = new LinkedHashMap<Integer, MilestoneInfo.InternalMilestoneData> (TYPICAL_NUMBER_OF_MILESTONES_IN_AVERAGE_PROJECT);

        // Get the data from the database.

        while(rows.next())
            {
            // The user id is recorded for every row, including rows of issues that are moved.
            Object [] row = rows.getRow();

            keepTrackOfUsersInProject(indexUserId, row);

            // Read through Number so the comparison works whatever numeric type the driver returns
            // for the IF expression.
            final boolean blnIsUnassignedUser = ((Number) row[indexIsUnassignedUser]).intValue() == 1;

            Integer iMilestoneId = (Integer) row[indexMilestoneId];

            // Only the first row of a milestone records its settings; every row of a milestone
            // carries the same milestone columns.
            if (!mapMilestoneIdToMilestoneInternalData.containsKey(iMilestoneId))
                {
                // The milestone's desired completion date becomes a day number at midnight UTC.
                final double dDesiredCompletionDateTime = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC((Timestamp) row[indexDesiredCompletionDateTime]);

                final MilestoneInfo.InternalMilestoneData imid = new MilestoneInfo.InternalMilestoneData();
                imid.setDesiredCompletionDateTime(dDesiredCompletionDateTime);
                imid.setUsersBeginTogether((Boolean) row[indexUsersBeginTogether]);
                mapMilestoneIdToMilestoneInternalData.put(iMilestoneId, imid);
                }

            // Example: issue 42 in milestone 3 with a move map of {42 to 7} is processed under
            // milestone 7. The row still carries milestone 3's desired date and begin-together
            // flag, and the block after the loop repairs that.
            Integer issueId = (Integer) row[indexIssueId];
            if (mapIssuesToMove != null && mapIssuesToMove.get(issueId) != null)
                {
                iMilestoneId = mapIssuesToMove.get(issueId);
                }

            processIssueAndMilestoneData ( mapIssueIdToInternalMilestoneData,
                mapMilestoneIdToIssueInfo,
                iMilestoneId,
                (Integer) row[indexIssueId],
                (Integer) row[indexUserId],
                row[indexWorkRemaining] == null ? null : ((Number) row[indexWorkRemaining]).longValue(),
                row[indexPlannedWorkRemaining] == null ? null : ((Number) row[indexPlannedWorkRemaining]).longValue(),
                (Boolean) row[indexUsersBeginTogether],
                (Boolean) row[indexIfActive],
                (Timestamp) row[indexActualStartDateTime],
                (Timestamp) row[indexActualEndDateTime],
                (Timestamp) row[indexMustStartByDate],
                (Timestamp) row[indexMustEndByDate],
                (Timestamp) row[indexDesiredCompletionDateTime],
                blnIsUnassignedUser);
            }

        // Moves are validated and repaired only when a move map was given.
        if (mapIssuesToMove != null)
            {

            // Every target milestone must have appeared in this plan's rows. Example: moving an
            // issue to milestone 99 when the plan has milestones 3 and 7 throws error -10000.
            for (Integer milestoneId : mapIssuesToMove.values())
                {
                if (!mapMilestoneIdToMilestoneInternalData.containsKey(milestoneId))
                    {
                    throw new ApplicationException(-10000, "A milestone to which an issue is being moved to no longer exists in the database.");
                    }
                }
            // All issues have been moved to their new milestones; copy the original milestone settings
            // into the milestone data that was built while processing the rows.

            for (Map.Entry<Integer, MilestoneInfo.InternalMilestoneData> e : mapMilestoneIdToMilestoneInternalData.entrySet())
                {
                // Processing a moved row copied the source milestone's desired date and
                // begin-together flag into the target's builder. This loop overwrites them with
                // the values recorded from the target milestone's own rows.
                Integer movedIssueMilestoneId = e.getKey();
                MilestoneInfo.InternalMilestoneData internalMilestoneData = e.getValue();

                if (mapIssueIdToInternalMilestoneData.containsKey(movedIssueMilestoneId))
                    {
                    MilestoneInfo.InternalMilestoneData newInternalMilestoneData = mapIssueIdToInternalMilestoneData.get(movedIssueMilestoneId);
                    newInternalMilestoneData.setDesiredCompletionDateTime(internalMilestoneData.getDesiredCompletionDateTime());
                    newInternalMilestoneData.setUsersBeginTogether(internalMilestoneData.usersBeginTogether());
                    }
                }
            }
        // Now get the milestone info.

        final int [] ai = new int[mapMilestoneIdToMilestoneInternalData.size()];
        // The ids are captured before the removal loop below shrinks the map, so ai lists every
        // milestone of the plan in MilestoneOrder order.
        Iterator<Integer> i = mapMilestoneIdToMilestoneInternalData.keySet().iterator();
        for (int m = 0; i.hasNext(); m++)
            {
            ai[m] = i.next();
            }

        // remove the milestones that already have issues
        for (Integer iKey : mapIssueIdToInternalMilestoneData.keySet())
            {
            // The entries left afterwards are milestones that had rows but never had a row
            // processed under their own id, which happens only when every one of their issues was
            // moved elsewhere. Milestones with no issues at all were already handled through their
            // null-issue row.
            mapMilestoneIdToMilestoneInternalData.remove(iKey);
            }

        // process the milestones that have no issues
        for (Map.Entry<Integer, MilestoneInfo.InternalMilestoneData> e : mapMilestoneIdToMilestoneInternalData.entrySet())
            {
            // The milestone's date is turned back into a Timestamp because
            // processIssueAndMilestoneData converts from a Timestamp to a day number again.
            MilestoneInfo.InternalMilestoneData m = e.getValue();

            // A call with a null issue id creates the milestone's empty issue map and builder
            // data, and adds no issue. Every id in ai then has entries in both maps.
            processIssueAndMilestoneData(
                mapIssueIdToInternalMilestoneData,
                mapMilestoneIdToIssueInfo,
                e.getKey(),
                null /*iIssueId*/,
                null /*iUserId*/,
                null /*iWorkRemaining*/,
                null /*iPlannedWorkRemaining*/,
                m.usersBeginTogether(),
                null /*blnIsActive*/,
                null /*tsActualStartDateTime*/,
                null /*tsActualEndDateTime*/,
                null /*tsMustStartByDate*/,
                null /*tsMustEndByDate*/,
                Scheduler.getTimestampFromModifiedJulianDate(m.getDesiredCompletionDateTime()) /* tsDesiredCompletionDateTime */,
                false /*blnIsUnassignedUser*/);
            }

        // fill in some missing details.

        return milestoneAndIssueInfoObjects(db, conn, mapIssueIdToInternalMilestoneData, mapMilestoneIdToIssueInfo, ai);
        }

        /**
         * Folds one query row into the builder maps for iMilestoneId, the milestone after any
         * move, and into the project-wide dates. Actual dates count only when they are already
         * past, and work from inactive issues is recorded as zero.
         */
        private void processIssueAndMilestoneData (
                HashMap<Integer, MilestoneInfo.InternalMilestoneData> mapIssueIdToInternalMilestoneData,
                LinkedHashMap<Integer, LinkedHashMap<Integer, IssueInfo.InternalIssueData>> mapMilestoneIdToIssueInfo,
                Integer iMilestoneId,
                Integer iIssueId,
                Integer iUserId,
                Long iWorkRemaining,
                Long iPlannedWorkRemaining,
                Boolean blnUserBeginTogether,
                Boolean blnIsActive,
                Timestamp tsActualStartDateTime,
                Timestamp tsActualEndDateTime,
                Timestamp tsMustStartByDate,
                Timestamp tsMustEndByDate,
                Timestamp tsDesiredCompletionDateTime,
                boolean blnIsUnassignedUser) throws SQLException
            {
            // Both init calls must run before the date setters below, which call get(iMilestoneId)
            // on the maps these calls fill.
            initalizeMilestoneToIssueMap(iMilestoneId, mapMilestoneIdToIssueInfo);

            initMilestoneIssueDataMap(iMilestoneId, iUserId, iWorkRemaining, blnUserBeginTogether, blnIsActive,
                blnIsUnassignedUser, mapIssueIdToInternalMilestoneData);

            boolean fHasUnassignedWork = false;
            // The MAX_VALUE and MIN_VALUE sentinels mean no actual date; the min and max
            // comparisons in the date setters then leave existing values alone.
            double dActualStartDateTime = Double.MAX_VALUE;
            double dActualEndDateTime = Double.MIN_VALUE;
            double dMustStartByDate = NO_DESIRED_START_DATE_TIME;
            double dMustEndByDate = -2.0;
            final double dDesiredCompletionDateTime = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsDesiredCompletionDateTime);

            // The current time in UTC; an actual start or end later than this is ignored.
            final Timestamp tsNow = new Timestamp(DateUtils.getNewUTCGregorianCalendar().getTimeInMillis());

            // Example: an actual start of yesterday becomes yesterday's day number, while an
            // actual start of tomorrow leaves the sentinel in place.
            if (tsActualStartDateTime != null && tsActualStartDateTime.before(tsNow))
                dActualStartDateTime = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsActualStartDateTime);

            if (tsActualEndDateTime != null && tsActualEndDateTime.before(tsNow))
                dActualEndDateTime = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsActualEndDateTime);

            if (tsMustStartByDate != null)
                {
                dMustStartByDate = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsMustStartByDate);
                }

            if (tsMustEndByDate != null)
                {
                dMustEndByDate = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsMustEndByDate);
                }

            // A missing active state counts as inactive.
            if (blnIsActive == null)
                {
                blnIsActive = false;
                }

            // Row-level flag for the issue builder, using the same condition that
            // initMilestoneIssueDataMap applies at milestone and project level.
            if (blnIsActive && blnIsUnassignedUser)
                {
                if (iWorkRemaining != null && iWorkRemaining.intValue() > 0)
                    {
                    fHasUnassignedWork = true;
                    }
                }

            // Milestone dates are updated before project dates, and setDatesForProject also
            // overwrites the milestone's desired completion date with this row's value.
            setDatesForMilestone(iMilestoneId, mapIssueIdToInternalMilestoneData, iUserId, dActualStartDateTime, dActualEndDateTime);
            setDatesForProject(iMilestoneId, mapIssueIdToInternalMilestoneData, iUserId, dActualStartDateTime, dActualEndDateTime, dDesiredCompletionDateTime);

            // Inactive issues carry a work value of Long 0 rather than their stored work, so
            // per-user sums count only active issues.
            addRowDataToMapOfIssueIdToInternalIssueData(iIssueId, iUserId, blnIsActive ? iWorkRemaining : Long.valueOf(0),
                    blnIsActive ? iPlannedWorkRemaining : Long.valueOf(0), mapMilestoneIdToIssueInfo.get(iMilestoneId),
        fHasUnassignedWork, dActualStartDateTime, dActualEndDateTime, dMustStartByDate, dMustEndByDate, blnIsActive);
        }

    /**
     * Produces one MilestoneInfo per id in aiMilestoneId, in that order, using its position as the
     * milestone index. Each milestone gets per-user work totals and its issues as an IssueInfo
     * array.
     */
    private MilestoneInfo [] milestoneAndIssueInfoObjects(IDatabase db, Connection conn, HashMap<Integer, MilestoneInfo.InternalMilestoneData> mapIssueIdToMilestoneInternalData, LinkedHashMap<Integer, LinkedHashMap<Integer, IssueInfo.InternalIssueData>> mapMilestoneIdToIssueInternalData, int[] aiMilestoneId) throws ApplicationException, SQLException
           {

           Vector<MilestoneInfo> vMi = new Vector<MilestoneInfo>(TYPICAL_NUMBER_OF_MILESTONES_IN_AVERAGE_PROJECT);

           for (int i = 0; i < aiMilestoneId.length; i++)
               {
               // Getting issues for this milestone from the HashMap
               Integer iMilestoneId = aiMilestoneId[i];
               // There is an entry for every id in the array, because each milestone is either
               // processed from rows or given an empty map by the null-issue pass.
               LinkedHashMap<Integer, IssueInfo.InternalIssueData> mapIssuesOfMilestone = mapMilestoneIdToIssueInternalData.get(iMilestoneId);

               // aggregating work remaining by user. (over all the issues for this milestone).
               LinkedHashMap<Integer, Long> mapUserIdToWorkRemaining = new LinkedHashMap<Integer, Long>(GUESS_HOW_MANY_USERS_IN_AVERAGE_MILESTONE);
               LinkedHashMap<Integer, Long> mapUserIdToPlannedWorkRemaining = new LinkedHashMap<Integer, Long>(GUESS_HOW_MANY_USERS_IN_AVERAGE_MILESTONE);

               // The two empty maps are filled here with per-user sums over this milestone's
               // issues.
               aggregateIssueWorkRemainingValuesForEachUserOfTheMilestone(mapIssuesOfMilestone, mapUserIdToWorkRemaining, mapUserIdToPlannedWorkRemaining);
               MilestoneInfo mi = new MilestoneInfo(iMilestoneId, this, mapIssueIdToMilestoneInternalData.get(iMilestoneId).usersBeginTogether(), mapUserIdToWorkRemaining, mapUserIdToPlannedWorkRemaining,
                   mapIssueIdToMilestoneInternalData.get(iMilestoneId).getMapUserIdsToActualStartDateTime(), mapIssueIdToMilestoneInternalData.get(iMilestoneId).getMapUserIdsToActualEndDateTime(),
                   mapIssueIdToMilestoneInternalData.get(iMilestoneId).hasUnassignedWork(), mapIssueIdToMilestoneInternalData.get(iMilestoneId).getActualStartDateTime(), mapIssueIdToMilestoneInternalData.get(iMilestoneId).getActualEndDateTime(),
                   mapIssueIdToMilestoneInternalData.get(iMilestoneId).getDesiredCompletionDateTime(), i);

               // The issue array needs the MilestoneInfo already built, so the milestone is
               // created first and the issues are attached afterwards.
               IssueInfo [] ai = getArrayOfIssueInfo(db, conn, mapIssuesOfMilestone, mi);

               // Assign array of issue references to milestone object
               mi.setIssuesOfMilestone(ai);

               vMi.add(mi);
               }

            // The Vector only collects the milestones; its contents are copied into a plain array
            // in the same order.
            return vMi.toArray(new MilestoneInfo[vMi.size()]);
           }

    /**
     * Keeps the milestone-wide earliest start and latest end, plus the earliest start and latest
     * end per user within the milestone. Sentinel inputs never win a comparison against a real
     * date. Example: rows with starts 60010 and 60005 leave 60005.
     */
    private void setDatesForMilestone(
            Integer iMilestoneId,
            HashMap<Integer, MilestoneInfo.InternalMilestoneData> mapMilestoneIdToInternalMilestoneData,
            Integer iUserId,
            double dActualStartDateTime,
            double dActualEndDateTime)
            {
            // Keeping track of the dates at the milestone level.
            if(dActualStartDateTime <  mapMilestoneIdToInternalMilestoneData.get(iMilestoneId).getActualStartDateTime())
                {
                mapMilestoneIdToInternalMilestoneData.get(iMilestoneId).setActualStartDateTime(dActualStartDateTime);
                }

            if (dActualEndDateTime > mapMilestoneIdToInternalMilestoneData.get(iMilestoneId).getActualEndDateTime())
                {
                mapMilestoneIdToInternalMilestoneData.get(iMilestoneId).setActualEndDateTime(dActualEndDateTime);
                }

            // At milestone level keeping track of the date for each users.
            if (!mapMilestoneIdToInternalMilestoneData.get(iMilestoneId).getMapUserIdsToActualStartDateTime().containsKey(iUserId))
                {
                mapMilestoneIdToInternalMilestoneData.get(iMilestoneId).getMapUserIdsToActualStartDateTime().put(iUserId, Double.valueOf(dActualStartDateTime));
                }
            else
                {
                if (dActualStartDateTime < mapMilestoneIdToInternalMilestoneData.get(iMilestoneId).getMapUserIdsToActualStartDateTime().get(iUserId))
                    {
                    mapMilestoneIdToInternalMilestoneData.get(iMilestoneId).getMapUserIdsToActualStartDateTime().put(iUserId, Double.valueOf(dActualStartDateTime));
                    }
                }

            if (!mapMilestoneIdToInternalMilestoneData.get(iMilestoneId).getMapUserIdsToActualEndDateTime().containsKey(iUserId))
                {
                mapMilestoneIdToInternalMilestoneData.get(iMilestoneId).getMapUserIdsToActualEndDateTime().put(iUserId, Double.valueOf(dActualEndDateTime));
                }
            else
                {
                if (dActualEndDateTime > mapMilestoneIdToInternalMilestoneData.get(iMilestoneId).getMapUserIdsToActualEndDateTime().get(iUserId))
                    {
                    mapMilestoneIdToInternalMilestoneData.get(iMilestoneId).getMapUserIdsToActualEndDateTime().put(iUserId, Double.valueOf(dActualEndDateTime));
                    }
                }
            }

    /**
     * Keeps the project-wide earliest start and latest end and the per-user project dates in the
     * same way as setDatesForMilestone. It also overwrites the milestone's desired completion date
     * with each row's value, which the move repair later corrects for moved rows.
     */
    private void setDatesForProject(Integer iMilestoneId, HashMap<Integer, MilestoneInfo.InternalMilestoneData> mapMilestoneIdToInternalMilestoneData, Integer iUserId, double dActualStartDateTime, double dActualEndDateTime, double dDesiredCompletionDateTime)
        {
        // Keeping track of the dates at the project level
        if(dActualStartDateTime <  m_dActualStartDateTime)
            {
            m_dActualStartDateTime = dActualStartDateTime;
            }

        if (dActualEndDateTime > m_dActualEndDateTime )
            {
            m_dActualEndDateTime = dActualEndDateTime;
            }

        // Copy cached milestone desired end date into milestone data
        mapMilestoneIdToInternalMilestoneData.get(iMilestoneId).setDesiredCompletionDateTime(dDesiredCompletionDateTime);

        // At project level keeping track of the date for the users.
        if(!m_mapUserIdToActualStartDateTime.containsKey(iUserId))
            {
            m_mapUserIdToActualStartDateTime.put(iUserId, Double.valueOf(dActualStartDateTime));
            }
        else
            {
            if (dActualStartDateTime < m_mapUserIdToActualStartDateTime.get(iUserId))
                {
                m_mapUserIdToActualStartDateTime.put(iUserId, dActualStartDateTime);
                }
            }

        if(!m_mapUserIdToActualEndDateTime.containsKey(iUserId))
            {
            m_mapUserIdToActualEndDateTime.put(iUserId, Double.valueOf(dActualEndDateTime));
            }
        else
            {
            if (dActualEndDateTime > m_mapUserIdToActualEndDateTime.get(iUserId))
                {
                m_mapUserIdToActualEndDateTime.put(iUserId, dActualEndDateTime);
                }
            }
        } //end setDatesForProject

    /**
     * Creates the builder data for a milestone on its first row. The begin-together flag is
     * overwritten by every row, so the last row processed for the milestone decides it. The
     * unassigned-work flags only ever switch from false to true.
     */
    private void initMilestoneIssueDataMap(Integer iMilestoneId, Integer iUserId, Long iWorkRemaining, Boolean blnUserBeginTogether, Boolean blnIsActive, boolean blnIsUnassignedUser, HashMap<Integer, MilestoneInfo.InternalMilestoneData> mapMilestoneIdToMilestoneInternalData)
        {
        // we store this info both at the milestone and the project level.
        if (!mapMilestoneIdToMilestoneInternalData.containsKey(iMilestoneId))
            {
            MilestoneInfo.InternalMilestoneData imid = new MilestoneInfo.InternalMilestoneData();
            mapMilestoneIdToMilestoneInternalData.put(iMilestoneId, imid);
            }

        mapMilestoneIdToMilestoneInternalData.get(iMilestoneId).setUsersBeginTogether(blnUserBeginTogether);

        if (blnIsActive != null && blnIsActive)
            {
            if (blnIsUnassignedUser)
                {
                if (iWorkRemaining != null && iWorkRemaining.intValue() > 0)
                    {
                    m_fHasUnassignedWork = true;
                    mapMilestoneIdToMilestoneInternalData.get(iMilestoneId).setHasUnassignedWork(true);
                    }
                }
            }
        }

    /**
     * Creates the milestone's empty issue map on first use so later get calls on it never return
     * null.
     */
    private void initalizeMilestoneToIssueMap(Integer iMilestoneId,
            LinkedHashMap<Integer, LinkedHashMap<Integer, IssueInfo.InternalIssueData>> mapMilestoneToMapIssueInfo)
        {
        if (!mapMilestoneToMapIssueInfo.containsKey(iMilestoneId))
            {
            mapMilestoneToMapIssueInfo.put(iMilestoneId, new LinkedHashMap<Integer, IssueInfo.InternalIssueData>(10));
            }
        }

    /**
     * Rows without a user are skipped; each user id is added once.
     */
    private void keepTrackOfUsersInProject(int indexUserId, Object[] row)
        {
        Integer iUserId = (Integer)row[indexUserId];

        if (iUserId != null)
            {
            if (!m_alUsers.contains(iUserId))
                {
                m_alUsers.add(iUserId);
                }
            }
        }
        /**
         * Makes a shallow copy that keeps the entry order; keys and values are shared with the
         * source map, not duplicated.
         */
        public static LinkedHashMap<Object, Object> getCopyOfLinkedHashMap(
            LinkedHashMap<Object, Object> lhm)
        {
        LinkedHashMap<Object, Object> newlhm = new LinkedHashMap<Object, Object>(lhm.size());

        Iterator<Map.Entry<Object, Object>> i = lhm.entrySet().iterator();

        while (i.hasNext())
            {
            Map.Entry<Object, Object> e = i.next();
            newlhm.put(e.getKey(), e.getValue());
            }

        return newlhm;
        }

    /**
     * Builds one IssueInfo per issue in the map's insertion order, which is priority order. Each
     * issue's position is passed as its index.
     */
    private IssueInfo [] getArrayOfIssueInfo(IDatabase db, Connection conn,
        LinkedHashMap<Integer, IssueInfo.InternalIssueData> mapInternalIssuesData, MilestoneInfo mf)
throws ApplicationException, SQLException
        {
        // Convert from Map of Issue information to array of Issue Info
        IssueInfo [] aii = new IssueInfo[mapInternalIssuesData.size()];

        Iterator<Map.Entry<Integer, IssueInfo.InternalIssueData>> i = mapInternalIssuesData.entrySet().iterator();

        for (int arrayIdx = 0; i.hasNext(); arrayIdx++)
            {
            Map.Entry<Integer, IssueInfo.InternalIssueData> e = i.next();
            HashMap<Object, Object> mapUserIdsToWorkRemaining = e.getValue().getMapUserIdsToWorkRemaining();

            boolean blnHasUnassignedWork = e.getValue().hasUnassignedWork();

            aii[arrayIdx] = new IssueInfo(e.getKey(), mf, mapUserIdsToWorkRemaining, blnHasUnassignedWork, e.getValue().getActualStartDateTime(), e.getValue().getActualEndDateTime(), e.getValue().getMustStartByDate(), e.getValue().getMustEndByDate(), arrayIdx, e.getValue().getActiveState());
            }

        return aii;
        }

    /**
     * Sums work remaining and planned work remaining per user across all of the milestone's
     * issues. Example: a user with 3 remaining on issue A and 5 on issue B ends with 8.
     */
    private void aggregateIssueWorkRemainingValuesForEachUserOfTheMilestone(
        HashMap<Integer, IssueInfo.InternalIssueData> mapIssueInternalData, HashMap<Integer, Long> mapUserIdToWorkRemaining, HashMap<Integer, Long> mapUserIdToPlannedWorkRemaining)
        {
        for (Iterator<IssueInfo.InternalIssueData> i = mapIssueInternalData.values().iterator(); i.hasNext(); )
            {
            IssueInfo.InternalIssueData iiid = i.next();

            for (Map.Entry<Object, Object> e : iiid.getMapUserIdsToWorkRemaining().entrySet())
                {
                Integer iUserId = (Integer) e.getKey();
                InternalWorkRemainingData uwr = (InternalWorkRemainingData) e.getValue();
                Long iWorkRemaining = uwr.getWorkRemaining();
                Long iWorkRemainingPlanned = uwr.getWorkRemainingPlanned();

                // Both output maps gain a user at the same time, so a user present in one is
                // present in the other, and the planned lookup here finds a value.
                if (mapUserIdToWorkRemaining.containsKey(iUserId))
                    {
                    Long iWorkRemainingCurrentValue = mapUserIdToWorkRemaining.get(iUserId);
                    Long iWorkRemainingPlannedCurrentValue = mapUserIdToPlannedWorkRemaining.get(iUserId);

                    mapUserIdToWorkRemaining.put(iUserId, iWorkRemainingCurrentValue + iWorkRemaining);
                    mapUserIdToPlannedWorkRemaining.put(iUserId, iWorkRemainingPlannedCurrentValue + iWorkRemainingPlanned);
                    }
                else
                    {
                    mapUserIdToWorkRemaining.put(iUserId, iWorkRemaining.longValue());
                    mapUserIdToPlannedWorkRemaining.put(iUserId, iWorkRemainingPlanned.longValue());
                    }
                }
            }
        }

    /**
     * Merges one row into the issue builder; rows without an issue id only mark a milestone with
     * no issues. A later row for the same issue and user replaces that user's work entry. The
     * must-by dates and active state are set by every row, so the last row decides them.
     */
    private void addRowDataToMapOfIssueIdToInternalIssueData(Integer iIssueId, Integer iUserId,
        Long iWorkRemaining, Long iPlannedWorkRemaining, LinkedHashMap<Integer, IssueInfo.InternalIssueData> mapIssueToInternalIssueData,
        boolean fHasUnassignedWork, double dActualStartDateTime, double dActualEndDateTime, double dMustStartByDate, double dMustEndByDate, boolean blnIsActive)
    throws SQLException
        {
        if (iIssueId == null)
            {
            // we got no milestone issues information from the database.
            // this is because we left joined to the milestone issues table.
            return;
            }

        // Default is zero; the setters store the values as passed, including null.
        InternalWorkRemainingData uwr = new InternalWorkRemainingData();
        uwr.setWorkRemaining(iWorkRemaining);
        uwr.setWorkRemainingPlanned(iPlannedWorkRemaining);

        // A later row for an issue already seen adds its user's work to the existing builder
        // instead of replacing the builder.
        if (mapIssueToInternalIssueData.containsKey(iIssueId))
            {
            // we already have data for this issue and have another row for it;
            // rows without a user add no work remaining entry.

            if (iUserId != null)
                {
                mapIssueToInternalIssueData.get(iIssueId).getMapUserIdsToWorkRemaining().put(
                    iUserId, uwr);
                }
            }
        else
            {
            // we have not yet seen this issue.
            IssueInfo.InternalIssueData iid = new IssueInfo.InternalIssueData();

            if (iUserId != null)
                {
                iid.getMapUserIdsToWorkRemaining().put(iUserId, uwr);
                }

            mapIssueToInternalIssueData.put(iIssueId, iid);
            }

        // Once set, the unassigned-work flag stays true for later rows of the same issue.
        if (fHasUnassignedWork)
            {
            mapIssueToInternalIssueData.get(iIssueId).setHasUnassignedWork(true);
            }

        // Setting actual start date time
        if (dActualStartDateTime != Double.MAX_VALUE)
            mapIssueToInternalIssueData.get(iIssueId).setActualStartDateTime(dActualStartDateTime);

        // Setting actual end date time
        if (dActualEndDateTime != Double.MIN_VALUE)
           mapIssueToInternalIssueData.get(iIssueId).setActualEndDateTime(dActualEndDateTime);

        // Setting must start by date
        mapIssueToInternalIssueData.get(iIssueId).setMustStartByDate(dMustStartByDate);

        // Setting must end by date
        mapIssueToInternalIssueData.get(iIssueId).setMustEndByDate(dMustEndByDate);

        // setting ActiveState
        mapIssueToInternalIssueData.get(iIssueId).setActiveState(blnIsActive);
        }

    /**
     * Milestone ids in the same order as the milestone array, which is MilestoneOrder order.
     */
    public int[] getMilestonesIds()
        {
        int[] anMilestoneIds = new int[m_amilestoneInfo.length];

        for (int i = 0; i < m_amilestoneInfo.length; i++)
            {
            anMilestoneIds[i] = m_amilestoneInfo[i].getMilestoneId();
            }

        return anMilestoneIds;
        }

    //returns true as soon as one milestone has assigned work.
    public boolean hasAssignedWorkRemaining(boolean activeOnly)
        {
        for (int i = 0; i < m_amilestoneInfo.length; i++)
           {
           if (m_amilestoneInfo[i].hasAssignedWork(activeOnly))
              return true;
           }

        return false;
        }

    /**
     * Same short-circuit scan as the method above, limited to one user.
     */
    public boolean hasAssignedWorkRemaining(Integer userId, boolean activeOnly)
        {
        for (int i = 0; i < m_amilestoneInfo.length; i++)
           {
           if (m_amilestoneInfo[i].hasAssignedWork(userId, activeOnly))
              return true;
           }

        return false;
        }

    public int getMilestoneCount()
        {
        if (m_amilestoneInfo == null)
           return 0;

        return m_amilestoneInfo.length;
        }

    /**
     * There is no range check; an index outside 0 to count minus 1 raises
     * ArrayIndexOutOfBoundsException.
     */
    public MilestoneInfo getMilestone(int iIndex)
        {
        return m_amilestoneInfo[iIndex];
        }

    /**
     * Linear search by id; throws error -1 instead of returning a marker when the id is absent.
     */
    public int getMilestoneIndex(int iMilestoneId) throws ApplicationException
        {
        for (int i = 0; i < getMilestoneCount(); i++)
            {
            if (m_amilestoneInfo[i].getMilestoneId() == iMilestoneId)
                return i;
            }

        throw new ApplicationException(-1, "Unable to find milestone.");
        }

    /**
     * Same search as getMilestoneIndex, but returns null when no milestone has the id.
     */
    public MilestoneInfo getMilestoneById(int iMilestoneId)
        {
        for (int i = 0; i < getMilestoneCount(); i++)
            {
            if (m_amilestoneInfo[i].getMilestoneId() == iMilestoneId)
                return m_amilestoneInfo[i];
            }

        return null;
        }

    /**
     * Union of every milestone's users, each listed once, in the order first met when scanning
     * milestones in order.
     */
    public ArrayList<Integer> getUsersInvolvedInProject(boolean activeOnly)
        {
        ArrayList<Integer> alAllUsers = new ArrayList<Integer>();

        for (int i = 0; i < m_amilestoneInfo.length; i++)
            {
            ArrayList<Integer> aliUsers = m_amilestoneInfo[i].getUsersInvolvedInMilestone(activeOnly);

            for (Integer iUserId : aliUsers)
               {
               if (!alAllUsers.contains(iUserId))
                  {
                  alAllUsers.add(iUserId);
                  }
               }
            }

        return alAllUsers;
        }

    /**
     * Earliest past start for the user across the project, or MAX_VALUE if none of the user's rows
     * had one. A user id that never appeared in the rows makes get return null, and unboxing it
     * throws NullPointerException.
     */
    public double getActualStartDateTime(Integer iUserId)
        {
        return m_mapUserIdToActualStartDateTime.get(iUserId).doubleValue();
        }


    /**
     * Latest past end for the user, or MIN_VALUE if none; the same unboxing precondition applies
     * as for the start date.
     */
    public double getActualEndDateTime(Integer iUserId)
        {
        return m_mapUserIdToActualEndDateTime.get(iUserId).doubleValue();
        }

    /**
     * The plan's desired start, as a day number at midnight UTC.
     */
    public double getStartDateTime()
        {
        return m_dStartDateTime;
        }

    public int getProjectPlanId()
        {
        return m_iProjectPlanId;
        }

    public UsersInfo getUserInfo()
        {
        return m_userInfo;
        }

    /**
     * Equals NO_ACTUAL_START_DATE_TIME when no row had a past actual start.
     */
    public double getActualStartDateTime()
        {
        return m_dActualStartDateTime;
        }

    /**
     * Equals NO_ACTUAL_END_DATE_TIME when no row had a past actual end.
     */
    public double getActualEndDateTime()
        {
        return m_dActualEndDateTime;
        }

    /**
     * One user's work remaining and planned work remaining on one issue, stored as values of an
     * issue's work map and summed per milestone.
     */
    protected static class InternalWorkRemainingData
        {
        private Long m_iWorkRemaining = Long.valueOf(0);
        private Long m_iWorkRemainingPlanned = Long.valueOf(0);

        public Long getWorkRemaining()
            {
            return m_iWorkRemaining;
            }

        public void setWorkRemaining(Long m_iWorkRemaining)
            {
            this.m_iWorkRemaining = m_iWorkRemaining;
            }

        public Long getWorkRemainingPlanned()
            {
            return m_iWorkRemainingPlanned;
            }

        public void setWorkRemainingPlanned(Long m_iWorkRemainingPlanned)
            {
            this.m_iWorkRemainingPlanned = m_iWorkRemainingPlanned;
            }
        }

    /**
     * Project-wide flag set during row processing when any active issue had positive work not
     * assigned to a user.
     */
    protected boolean hasUnassignedWork()
        {
        return m_fHasUnassignedWork;
        }
    }
