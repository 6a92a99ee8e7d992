package com.valdalor.webapp.ketura.api.scheduler;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.api.ProjectPlan;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * <p>
 * SchedulerFactory creates the schedulers used to schedule project plans.
 * </p>
 *
 */
public class SchedulerFactory {

   /**
    * Only static factory methods are offered, so no instances are created.
    */
   private SchedulerFactory() {

   }

   /**<p>
    * Creates a scheduler for the given project plan.
    * </p>
    * 
    * @return the scheduler that can be used to interrogate the project plan.
    * @throws ApplicationException if a database error occurred.
    * @throws SQLException if a database error occurred.
    * @param iProjectPlan the id of the project plan that is desired to schedule.
    * @throws IllegalArgumentException if iProjectPlan does not exist.
    * @throws NullPointerException if db or cn is null
    */
   public static Scheduler getScheduleForProjectPlan(
                                                             IDatabase db,
                                                             Connection cn, 
                                                             Integer iProjectPlan) throws ApplicationException, SQLException {
      //
      // Make sure that we have valid parameters
      //
      if (db == null || cn == null) {
         // The null checks come first so that db and cn are never handed to the existence query
         // below.
         throw new NullPointerException("db and/or cn must not be null");
      }
      //
      // Check the project plan exists in the database
      //
      if (ProjectPlan.projectPlanExists(db, cn, iProjectPlan) == false) {
         // A plan id that is not found fails here, before any ProjectInfo is built.
         throw new IllegalArgumentException("iProjectPlan does not exist");
      }
      
      
      // A null issue-to-milestone map is what separates this overload from the one below, which
      // rejects null or empty maps.
      return new Scheduler(new ProjectInfo(db, cn, iProjectPlan, null));
   }

   /**<p>
    * Like {@link #getScheduleForProjectPlan(IDatabase, Connection, Integer)}, but uses the given
    * <code>mapIssueIdAndMilestoneId</code> to assign issues to milestones.
    * </p>
    * 
    * 
    * @param mapIssueIdAndMilestoneId this parameter is a map of (key, value) pairs where the key is the issue id and the value
    * is the milestone id that should be assigned for that issue id.
    * @throws IllegalArgumentException if iProjectPlan does not exist or mapIssueIdAndMilestoneId is null or empty.
    * @throws NullPointerException if db or cn is null
    */
   public static Scheduler getScheduleForProjectPlan(
                                                             IDatabase db,
                                                             Connection cn, 
                                                             Integer iProjectPlan,
                                                             Map<Integer, Integer> mapIssueIdAndMilestoneId) throws ApplicationException, SQLException {
      //
      // Make sure that we have valid parameters
      //
      if (db == null || cn == null) {
         throw new NullPointerException("db and/or cn must not be null");
      }
      //
      // Check the project plan exists in the database
      //
      if (ProjectPlan.projectPlanExists(db, cn, iProjectPlan) == false) {
         // The plan is checked before the map. A missing plan is therefore reported even when the
         // map is also invalid, and the database is queried before the map is checked.
         throw new IllegalArgumentException("iProjectPlan does not exist");
      }
      
      //
      // Make sure that we have valid parameters
      //
      if (mapIssueIdAndMilestoneId == null || mapIssueIdAndMilestoneId.isEmpty()) {
         // An empty map is rejected, so callers with no assignments must use the three-argument
         // overload.
         throw new IllegalArgumentException("mapIssueIdAndMilestoneId cannot be null or empty");         
      }


      // The map is passed along as is, without copying it here.
      return new Scheduler(new ProjectInfo(db, cn, iProjectPlan, mapIssueIdAndMilestoneId));
   }


}
