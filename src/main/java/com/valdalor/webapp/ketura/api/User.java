package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.BatchUpdateProcedure;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryKeyedResultSet;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.application.db.UpdateProcedure;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.SessionUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.valdalor.appserver.session.UserProperties;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.db.SchedulerDateCacheUpdater;
import com.valdalor.webapp.ketura.session.UserPropertiesRemover;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 <p>Contains form names, database procedures, and other useful routines for maintaining users, permissions, and applying allocations to user availabilities.</p>

 <p>These routines are useful to both scheduler and users forms.</p>
 */
public final class User {
	/** Determines if a work cache entry exists for a user and an issue. Parameter 1 is the UserId parameter and parameter 2 is the IssueId parameter. */
	public static final String SQL_DOES_WORK_CACHE_ENTRY_EXIST = "SELECT UserId FROM tblCacheIssueWorkByUser WHERE UserId = ? AND IssueId = ?";
	
	/** Denotes that an availability refers to tblAvailabilityTemplates. */
	public static final boolean AVAILABILITY_FOR_TEMPLATE = false;

	/** Denotes that an availability refers to tblUserAvailabilities. */
	public static final boolean AVAILABILITY_FOR_USER = true;

	/** Deletes an exception for a day. This overrides daily availability. */
	public static final String SQL_DELETE_AVAILABILITY = "DELETE FROM tblUserAvailabilityExceptions WHERE UserId = ? AND Day = ?";

	/** Gets the password hash of a user that matches the user id used. */
	public static final String SQL_GET_PASSWORD_HASH_FOR_USER_ID = "SELECT PasswordHash FROM tblUsers WHERE UserId =?";

	/** Gets the availability of a user on a particular day. */
	public static final String SQL_GET_USER_AVAILABILITY = "	" +
			"SELECT " +
			"		COALESCE(tblUserAvailabilities.Day1Work,tblAvailabilityTemplates.Day1Work) AS Day1Work, " +
			"		COALESCE(tblUserAvailabilities.Day2Work,tblAvailabilityTemplates.Day2Work) AS Day2Work, " +
			"		COALESCE(tblUserAvailabilities.Day3Work,tblAvailabilityTemplates.Day3Work) AS Day3Work, " +
			"		COALESCE(tblUserAvailabilities.Day4Work,tblAvailabilityTemplates.Day4Work) AS Day4Work, " +
			"		COALESCE(tblUserAvailabilities.Day5Work,tblAvailabilityTemplates.Day5Work) AS Day5Work, " +
			"		COALESCE(tblUserAvailabilities.Day6Work,tblAvailabilityTemplates.Day6Work) AS Day6Work, " +
			"		COALESCE(tblUserAvailabilities.Day7Work,tblAvailabilityTemplates.Day7Work) AS Day7Work " +
			"FROM " +
			"		tblUserAvailabilities " +
			"			INNER JOIN tblAvailabilityTemplates on tblUserAvailabilities.AvailabilityTemplateId = tblAvailabilityTemplates.AvailabilityTemplateId " +
			"		WHERE tblUserAvailabilities.UserId = ?";

	/** Gets the availability exception for a user on a particlar day. */
	public static final String SQL_GET_USER_AVAILABILITY_EXCEPTIONAL =
			"SELECT " +
			"		WorkAvailability " +
			"	FROM " +
			"		tblUserAvailabilityExceptions " +
			"	WHERE " +
			"		UserId = ? AND " +
			"		Day = ?";

	private static final String SQL_GET_USER_DETAILS =
		"SELECT UserId, GroupId, Active, PasswordHash, WorkJournalLockDate, HourlyCost, UserName, tblContacts.FirstName,  tblContacts.LastName, tblContacts.ContactId FROM tblUsers INNER JOIN tblContacts ON tblUsers.ContactId = tblContacts.ContactId WHERE tblUsers.UserId=?";

	/** gets the hourly cost of a particular user. */
	public static final String SQL_GET_USER_HOURLY_COST = "SELECT HourlyCost FROM tblUsers WHERE UserId = ?";

	/** gets a list of all userIds. */
	public static final String SQL_GET_USERS_IDS = "SELECT UserId FROM tblUsers";

	/** Gets the availability exception of the availability template of a user on a particular day. */
	public static final String SQL_GET_USERS_TEMPLATE_AVAILABILITY_EXCEPTIONAL =
			" SELECT " +
			"	tblAvailabilityTemplateExceptions.WorkAvailability" +
			" FROM " +
			"	tblUserAvailabilities " +
			"	INNER JOIN tblAvailabilityTemplateExceptions ON tblUserAvailabilities.AvailabilityTemplateId = tblAvailabilityTemplateExceptions.AvailabilityTemplateId" +
			" WHERE " +
			"	UserId = ? " +
			"	AND Day = ?";

	/** <p>Inserts a tblUserAvailabilities record for the specified user.</p> Required before assigning availabilities to user. */
	public static final String SQL_INSERT_USER_AVAILABILITY = "INSERT INTO tblUserAvailabilities (UserId, AvailabilityTemplateId) VALUES (?,?)";

	/** sets an allocation of user to ProjectPlan. */
	public static final String SQL_SET_ALLOCATION = "INSERT INTO tblUserAllocations (UserId,Day,ProjectPlanId,Allocation) VALUES (?,?,?,?)";

	public static final String SQL_UPDATE_USER_DETAILS = "UPDATE tblUsers SET UserName = ?,  GroupId = ?, Active = ? WHERE UserId = ?";

	/** updates the password of a user when the corresponding userId is provided. */
	public static final String SQL_UPDATE_USER_PASSWORD = "UPDATE tblUsers SET PasswordHash = ? WHERE UserId = ?";

	/** Updates the hourly cost of a particular user. */
	public static final String SQL_UPDATE_USER_HOURLY_COST = "UPDATE tblUsers SET HourlyCost = ? WHERE UserId = ?";

	/** Updates the work journal lock date for a particular user. */
	public static final String SQL_UPDATE_USER_WORK_JOURNAL_LOCK_DATE = "UPDATE tblUsers SET WorkJournalLockDate = ? WHERE UserId = ?";

	/**
	User property is global - applies to all elements in the application.
	@see #setUserProperty(HttpServletRequest,String,String,boolean)
	*/
	public static final boolean USER_PROPERTY_GLOBAL = true;

	/**
	User property is local to the current <code>URI</code>.
	@see #setUserProperty(HttpServletRequest,String,String,boolean)
	*/
	public static final boolean USER_PROPERTY_LOCAL = false;

	private static final String[] DAYS_OF_WEEK = {"Sundays", "Mondays", "Tuesdays", "Wednesdays", "Thursdays", "Fridays", "Saturdays"};

	private static final String SQL_CHECK_PERMISSION =	"SELECT COUNT(*) AS hasPermission FROM tblUsers INNER JOIN tblPermissions ON tblPermissions.GroupId = tblUsers.GroupId WHERE UserId = ? AND tblPermissions.PermissionType = ?";
	private static final String SQL_CREATE_CONTACT = "INSERT INTO tblContacts "
			+ " (FirstName, "
			+ " LastName, "
			+ " JobTitle, "
			+ " Company, "
			+ " BusinessPhone, "
			+ " BusinessFax, "
			+ " Email, "
			+ " ContactTypeId,  "
			+ " Address1, "
			+ " Address2, "
			+ " City, "
			+ " State, "
			+ " PostCode, "
			+ " CountryId, "
			+ " Notes) "
			+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String SQL_CREATE_USER = "INSERT INTO tblUsers (UserName, PasswordHash, GroupId, ContactId, HourlyCost, Active, WorkJournalLockDate) VALUES (?, ?, ?, ?, ?, ?, ?)";
	private static final String SQL_DELETE_CONTACT_ID_FROM_TBL_CONTACTS = "DELETE FROM tblContacts WHERE ContactId = ?";
	private static final String SQL_DELETE_CONTACT_ID_FROM_TBL_ISSUE_CONTACTS = "DELETE FROM tblIssueContacts WHERE ContactId = ?";
	private static final String SQL_DELETE_EVENT_NOTIFICATION = "DELETE FROM tblEventNotifications WHERE NotificationId = ?";
	private static final String SQL_DELETE_USER_ALLOCATION_DAY = "DELETE FROM  tblUserAllocations  WHERE Day = ? AND UserId = ? AND ProjectPlanId = ?";
	private static final String SQL_DELETE_USER_ID_FROM_TBL_USER_ALLOCATIONS = "DELETE FROM tblUserAllocations WHERE tblUserAllocations.UserId = ?";
	private static final String SQL_DELETE_USER_ID_FROM_TBL_USER_AVAILABILITIES = "DELETE FROM tblUserAvailabilities WHERE tblUserAvailabilities.UserId = ?";
	private static final String SQL_SET_USER_ID_FOR_TASK_CREATED_BY_TO_DELETED_USER_ID = "UPDATE tblTasks SET CreatedBy = 999 WHERE CreatedBy = ?";
	private static final String SQL_SET_TASKS_USER_ID_TO_NULL = "UPDATE tblTasks SET AssignedUserId = NULL  WHERE AssignedUserId = ?";
	private static final String SQL_DELETE_USER_ID_FROM_TBL_USER_AVAILABILITY_EXCEPTIONS = "DELETE FROM tblUserAvailabilityExceptions WHERE tblUserAvailabilityExceptions.UserId = ?";
	private static final String SQL_SET_USER_ID_TO_DELETED_USER_ID_FOR_TBL_WORK_ENTRIES = "UPDATE tblWorkEntries SET UserId = 999 WHERE UserId = ?";
	private static final String SQL_SET_USER_ID_TO_DELETED_USER_ON_TBL_EVENTS = "UPDATE tblEvents SET UserId =  999 WHERE UserId = ?";
	private static final String SQL_SET_USER_NAME_TO_DELETED_USER_ON_TBL_EVENTS = "UPDATE tblEvents SET UserName =   ?  WHERE UserId = ?";
	private static final String SQL_DELETE_USER_ID_FROM_TBL_EVENT_NOTIFICATIONS = "DELETE FROM  tblEventNotifications WHERE UserId = ?";
	private static final String SQL_DELETE_USER_ID_FROM_TBL_USERS = "DELETE FROM tblUsers WHERE tblUsers.UserId = ?";
	private static final String SQL_DELETE_USER_ID_FROM_TBL_USER_PROPERTIES = "DELETE FROM tblUserProperties WHERE tblUserProperties.UserId = ?";
	private static final String SQL_DELETE_USER_ID_FROM_TBL_FAVOURITES = "DELETE FROM tblFavourites WHERE UserId = ?";
	private static final String SQL_DELETE_USER_ID_FROM_USER_SCHEDULE_DATES_CACHE = "DELETE FROM tblCacheUserScheduleDates WHERE UserId = ?";
	private static final String SQL_SET_USER_ID_TO_DELETED_USER_ON_TBL_ISSUE_ATTACHMENTS = "UPDATE tblIssueAttachments Set UserId = 999 WHERE tblIssueAttachments.UserId = ?";
	private static final String SQL_DOES_USER_EXIST = "SELECT UserId FROM tblUsers WHERE UserId=?";
	private static final String SQL_DOES_USERNAME_EXIST = "SELECT UserName FROM tblUsers WHERE UPPER(UserName) = UPPER(?)";
	private static final String SQL_GET_DEFAULT_WORKING_HOURS_FOR_ALL_USERS = "SELECT * From tblAvailabilityTemplates where AvailabilityTemplateId = -1";
	private static final String SQL_GET_PERMISSIONS_OF_A_USER = 	"SELECT tblPermissions.PermissionType FROM tblPermissions INNER JOIN tblUsers ON tblPermissions.GroupId = tblUsers.GroupId WHERE  tblUsers.UserId = ?";
	private static final String SQL_GET_USER = "Select UserId From tblUsers order by UserName";
	private static final String SQL_GET_USER_PROPERTIES = "SELECT UserId, LOWER(Location) AS LocationLowered, Property, Value FROM tblUserProperties WHERE UserId = ?";
	private static final String SQL_INSERT_USER_ALLOCATION_DAY = "INSERT INTO tblUserAllocations (UserId, Day, ProjectPlanId, Allocation) VALUES (?, ?, ?, ?)";
	private static final String SQL_SET_DAILY_WORKING_HOURS_FOR_USER_ID =
			"UPDATE tblUserAvailabilities " +
			"SET" +
			" Day1Work = ?," +
			" Day2Work = ?," +
			" Day3Work= ?," +
			" Day4Work= ?," +
			" Day5Work=?," +
			" Day6Work=?," +
			" Day7Work=? " +
			"WHERE UserId = ?";
	private static final String SQL_SET_DEFAULT_DAILY_WORKING_HOURS_FOR_ALL_USERS =
			"UPDATE tblAvailabilityTemplates " +
			"SET " +
			"Day1Work = ?," +
			" Day2Work = ?, " +
			" Day3Work= ? ," +
			" Day4Work= ?," +
			" Day5Work=?," +
			" Day6Work=?," +
			" Day7Work=? " +
			"WHERE AvailabilityTemplateId = ? ";

	/**
		Query fields:
			1) String - user name.
			2) String - password hash.
		Result fields:
			1) Integer - user id.
	*/
	public static final String SQL_AUTHENTICATE_USER = "SELECT UserId FROM tblUsers WHERE UPPER(UserName) = ? AND PasswordHash = ? AND Active = 1";

	/**
		Query fields:
			1) Integer - user id.
			2) String - password hash.
		Result fields:
			1) Integer - user id.
	*/
	private static final String SQL_AUTHENTICATE_USER_ID_AGAINST_PASSWORD_HASH = "SELECT UserId FROM tblUsers WHERE UserId = ? AND PasswordHash = ? AND Active = 1";

	/**
		<tt>UNAUTHENTICATED_USER = 2147483647</tt>

		User id that indicates that the user is unauthenticated.
	*/
	public static final int UNAUTHENTICATED_USER = Integer.MAX_VALUE;

	private static final String SQL_DELETE_USER_PROPERTIES =
		"DELETE FROM "+
			"tblUserProperties "+
		"WHERE "+
			"UserId = ?";

	private static final String SQL_INSERT_USER_PROPERTY =
		"INSERT INTO tblUserProperties " +
			"(" +
			"UserId," +
			"Location," +
			"Property," +
			"Value" +
			") VALUES (?,?,?,?)";

	/**
		<p><tt>SQL_SELECT_COUNT_ACTIVE_USERS</tt>:</p><p>
		<b>1)</b> <i>Integer</i> - user count</p>
	*/
	private static final String SQL_SELECT_COUNT_ACTIVE_USERS = "SELECT COUNT(*) AS ActiveUserCount FROM tblUsers WHERE Active = 1";

	/**
		<p><tt>SQL_DELETE_PREFIXED_USER_PROPERTIES_OF_VALUE</tt>:</p>
		
		<tt>DELETE FROM tblUserProperties WHERE Value LIKE ? AND Property LIKE ?</tt>
	*/
	private static final String SQL_DELETE_PREFIXED_USER_PROPERTIES_OF_VALUE = "DELETE FROM tblUserProperties WHERE Value LIKE ? AND Property LIKE ?";

	/**
		<tt>PASSWORD_IS_HASHED</tt>
		
		<code>java.lang.Boolean</code> object storing the value, <tt>TRUE</tt>.
		@see com.valdalor.webapp.ketura.api.User#createUser(IDatabase,Connection,Integer,String,Integer,Integer,String,String,String,String,String,String,String,String,String,String,String,Integer,String,String,String,Boolean)
	*/
	public static final Boolean PASSWORD_IS_HASHED = Boolean.TRUE;

	/**
		<tt>PASSWORD_IS_NOT_HASHED = Boolean.FALSE</tt>

		<code>java.lang.Boolean</code> object storing the value, <tt>FALSE</tt>.
		@see com.valdalor.webapp.ketura.api.User#createUser(IDatabase,Connection,Integer,String,Integer,Integer,String,String,String,String,String,String,String,String,String,String,String,Integer,String,String,String,Boolean)
	*/
	public static final Boolean PASSWORD_IS_NOT_HASHED = Boolean.FALSE;

	private static final String SQL_DELETE_USER_ID_FROM_TBL_ALERT_SUBSCRIPTIONS = "DELETE FROM tblAlertSubscriptions WHERE UserId = ?";
	private static final String SQL_DELETE_USER_ID_FROM_TBL_EVENTS_FOR_ALERTS = "DELETE FROM tblEvents WHERE ForUserId = ?";
	private static final String SQL_GET_USERNAMES = "SELECT tblUsers.UserId, tblUsers.UserName, tblContacts.FirstName, tblContacts.LastName, tblContacts.Email FROM tblUsers INNER JOIN tblContacts ON tblUsers.ContactId = tblContacts.ContactId ORDER BY tblUsers.UserId ASC";
	/** parameter 1 is the username entered and the result is their userId. */
	public static final String SQL_GET_USERID_FROM_USERNAME = "SELECT UserId FROM tblUsers WHERE UPPER(UserName) = ? ";

	private User() {
		super();
	}

	/**
		Checks if a user can be authenticated.
		
		@param db
			Database.
		@param cn
			Connection.
		@param sUser
			Username.
		@param sPassword
			Password.

		@return
			The user id if the user is authenticated, otherwise <code>UNAUTHENTICATED_USER</code>.
			
		@throws NullPointerException
			<code> db and/or cn cannot be null.</code>
		@throws NullPointerException
			<code> sUser cannot be null.</code>
		@throws IllegalArgumentException
			<code> sUser cannot be an empty string.</code>
	*/
	public static int canAuthenticate(
			final IDatabase db,
			final Connection cn,
			final String sUser,
			final String sPassword
			) throws SQLException, ApplicationException {
		InMemoryResultSet irs;

		//check parameters.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (sUser == null)throw new NullPointerException("sUser cannot be null.");
		if (sUser.length() == 0)throw new IllegalArgumentException("sUser cannot be an empty string.");

		//get result set.
		irs = Utils.getInMemoryResultSet(db, cn, new Object[] {sUser.toUpperCase(), User.getMessageHash(sPassword)}, User.SQL_AUTHENTICATE_USER);

		//attempt to authenticate user.
		if (irs.getCountRows() == 1) {
			assert irs.getObject(0, "UserId") != null;

			//user authenticated.
			return ((Integer)irs.getObject(0, "UserId")).intValue();

		} else {
			//user failed to be authenticated.
			return UNAUTHENTICATED_USER;
		}
	}

	/**
		Checks if a user can be authenticated.
		
		@param db
			Database.
		@param cn
			Connection.
		@param iUser
			User id.
		@param sPasswordHash
			Password hash.

		@return
			The user id if the user is authenticated, otherwise <code>UNAUTHENTICATED_USER</code>.
			
		@throws NullPointerException
			<code> db and/or cn cannot be null.</code>
		@throws NullPointerException
			<code> iUser cannot be null.</code>
	*/
	public static int canAuthenticate(
			final IDatabase db,
			final Connection cn,
			final Integer iUser,
			final String sPasswordHash
			) throws SQLException, ApplicationException {
		InMemoryResultSet irs;

		//check parameters.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (iUser == null)throw new NullPointerException("iUser cannot be null.");

		//get result set.
		irs = Utils.getInMemoryResultSet(db, cn, new Object[] {iUser, sPasswordHash}, User.SQL_AUTHENTICATE_USER_ID_AGAINST_PASSWORD_HASH);

		//attempt to authenticate user.
		if (irs.getCountRows() == 1) {
			assert irs.getObject(0, "UserId") != null;

			//user authenticated.
			return ((Integer)irs.getObject(0, "UserId")).intValue();

		} else {
			//user failed to be authenticated.
			return UNAUTHENTICATED_USER;
		}
	}

	/**
		Checks that all arguments being pased to <code>createUser</code> for creating a user are valid.
		
		@param sUserName
			User name.
		@param iGroupId 
			Group id.
		@param iContactTypeId
			Id of the type of contact this user will be.
		@param sFirstname
			First name.
		@param sLastname
			Last name.
		@param iCountryId
			Country id (may be null).

		@throws NullPointerException
			<code> sFirstName cannot be null.</code>
		@throws NullPointerException
			<code> sLastName cannot be null.</code>
		@throws NullPointerException
			<code> sUserName cannot be null.</code>
		@throws NullPointerException
			<code> iGroupId cannot be null.</code>
		@throws NullPointerException
			<code> iContactTypeId cannot be null.</code>
		@throws ApplicationException
			First name and last name are both empty, or the username is empty.
	*/
	public static void checkRequiredParametersForCreatingAUser(
		final String sUserName,
		final Integer iGroupId,
		final Integer iContactTypeId,
		final String sFirstname,
		final String sLastname,
		final Integer iCountryId
	) throws ApplicationException {

		//first and last name data integrity checks.
		if (sFirstname == null)throw new NullPointerException("sFirstName cannot be null");
		if (sLastname == null)throw new NullPointerException("sLastName cannot be null");
		//iCountryId can be null.

		//user information checks.
		if (sUserName == null)throw new NullPointerException("sUserName cannot be null");
		if (iGroupId == null)throw new NullPointerException("iGroupId cannot be null");

		//contact checks.
		if (iContactTypeId == null)throw new NullPointerException("iContactTypeId cannot be null");

		//first and last name and username checks.
		if ((sFirstname.length() == 0 && sLastname.length() == 0) || sUserName.length() == 0) {
			throw new ApplicationException(-11005);
		}

	}

	/**
		Checks if a user has permission to perform a particular operation.
		
		@param db
			Database.
		@param cn
			Connection.
		@param request
			The current HTTP Servlet request.
		@param iPermission
			Permission being checked for.
			
		@throws NullPointerException
			<code> db and/or cn cannot be null.</code>
		@throws NullPointerException
			<code> request cannot be null.</code>
		@throws ApplicationException
			The user does not have permission to access the requested page or object.
	*/
	public static void checkUserHasPermission(
		final IDatabase db,
		final Connection cn,
		final HttpServletRequest request,
		final int iPermission
	) throws ApplicationException, SQLException {

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (request == null)throw new NullPointerException("request cannot be null.");

		//check if the user has permission to perform the action.
		if (!hasPermission(db, cn, getLoggedOnUserId(request), iPermission)) {
			throw new ApplicationException(-106);
		}

	}

	/**
		Checks if a user has permission to update the details of a user.
		
		@param db
			Database.
		@param cn
			Connection.
		@param request
			The current HTTP Servlet request.
		@param iLoggedOnUserId
			User that is trying to complete the action.
		@param iUserId
			User that is being modified.
		@param sUserName
			The updated username.
		@param sOriginalUserName
			The original form field username on the user details page.
		@param iGroupId
			The new group for the user being edited.
			
		@throws SQLException
			a data access error occurred.
		@throws ApplicationException
			The user does not have permission to access the requested page or object.
		@throws NullPointerException
			<code> db and/or cn cannot be null.</code>
		@throws NullPointerException
			<code> sUserName cannot be null.</code>
		@throws IllegalArgumentException
			<code> sUserName cannot be an empty string.</code>
	*/
	public static void checkUserHasPermissionToUpdateUserDetails(
		final IDatabase db,
		final Connection cn,
		final HttpServletRequest request,
		final Integer iLoggedOnUserId,
		final Integer iUserId,
		final String sUserName,
		final String sOriginalUserName,
		final Integer iGroupId
	) throws SQLException, ApplicationException {

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (sUserName == null)throw new NullPointerException("sUserName cannot be null.");
		if (sUserName.length() == 0)throw new IllegalArgumentException("sUserName cannot be an empty string.");

		//check user has permission to modify user details if user name is modified.
		if (!sOriginalUserName.equals(sUserName)) {
			User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_MODIFY_USERS.getPermissionId());
		}

		//check user has permission to modify user details if group is modified of modifying that user.
		if (!getGroupId(db, cn, iUserId).equals(iGroupId)) {
			User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_MODIFY_USERS.getPermissionId());
		}

	}

	/**
		Creates a user and a new contact record for that user.
		
		@param db
			Database.
		@param cn
			Connection.
		@param iUserIdOfUserPerformingAction
			User performing the action.
		@param sUserName
			User name.
		@param iGroupId
			Group id.
		@param iContactTypeId
			Contact type id.
		@param sPassword
			Password.
		@param sFirstname
			First name.
		@param sLastname
			Last name.
		@param sEmail
			E-mail address.
		@param sJobTitle
			Job title.
		@param sCompany
			Company.
		@param sAddress1
			Address 1.
		@param sAddress2
			Address 2.
		@param sCity
			City.
		@param sState
			State or province.
		@param sPostcode
			Postcode (or Zip Code).
		@param iCountry
			Country id.
		@param sPhoneBusiness
			Business phone.
		@param sPhoneBusinessFax
			Business fax.
		@param sNotes
			Notes.
		@param bPasswordIsHashed
			If the password is hashed, then use the preset value (<code>PASSWORD_IS_HASHED</code>); If the password is not hashed, then use the preset value (<code>PASSWORD_IS_NOT_HASHED</code>).

		@return
			<code>Integer</code> representing the user id.

		@throws NullPointerException
			<code> db and/or cn cannot be null.</code>
		@throws SQLException
			a data access error occurred.
		@throws ApplicationException
			<table>
			<tr><td>The username already exists. User names must be unique.</td></tr>
			<tr><td>First name, last name, and username values are not all provided.</td></tr>
			</table>
	*/
	public static Integer createUser(
			final IDatabase db,
			final Connection cn,
			final Integer iUserIdOfUserPerformingAction,
			final String sUserName,
			final Integer iGroupId,
			final Integer iContactTypeId,
			String sPassword,
			final String sFirstname,
			final String sLastname,
			final String sEmail,
			final String sJobTitle,
			final String sCompany,
			final String sAddress1,
			final String sAddress2,
			final String sCity,
			final String sState,
			final String sPostcode,
			final Integer iCountry,
			final String sPhoneBusiness,
			final String sPhoneBusinessFax,
			String sNotes,
			final Boolean bPasswordIsHashed) throws ApplicationException, SQLException {

		Integer iUserId;
		Integer iContactId;

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		checkRequiredParametersForCreatingAUser(sUserName, iGroupId, iContactTypeId, sFirstname, sLastname, iCountry);

		//Remove suprious spaces around Notes data.
		if (sNotes != null)sNotes = sNotes.trim();

		//create contact.
		iContactId = createContactInDatabase(
				db,
				cn,
				iContactTypeId,
				sFirstname,
				sLastname,
				sEmail,
				sJobTitle,
				sCompany,
				sAddress1,
				sAddress2,
				sCity,
				sState,
				sPostcode,
				iCountry,
				sPhoneBusiness,
				sPhoneBusinessFax,
				sNotes);

		//create user.
		iUserId = createUserInDatabase(db, cn, sUserName, iGroupId, sPassword, iContactId, Constants.USER_DEFAULT_ACTIVE_FLAG, bPasswordIsHashed);

		//assign the default availability template (-1) to the user.
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			User.SQL_INSERT_USER_AVAILABILITY,
			new Object[] {iUserId, Integer.valueOf(-1)},
			true);

		//subscribe user to all the default alerts that appear on the home page.
		Alert.subscribeUserToAllHomePageAlerts(
			db,
			cn,
			iUserIdOfUserPerformingAction,
			iUserId);

		//log as event.
		Event.log(db, cn, iUserIdOfUserPerformingAction, EventType.EVENT_CONTACT_CREATED, iContactId, sFirstname + " " + sLastname, null, null, null);
		Event.log(db, cn, iUserIdOfUserPerformingAction, EventType.EVENT_USER_CREATED, iUserId, sUserName, null, null, null);

		//return id.
		return iUserId;

	}

	/**
		Deletes a notification.<br><br>
		
		@param db
			Database.
		@param cn
			Connection.
		@param iUserIdOfUserPerformingAction
			User performing this action.
		@param iEventNotificationId
			The event notification id.
			
		@throws NullPointerException
			<code> iEventNotificationId cannot not be null.</code>
		@throws NullPointerException
			<code> db and/or cn cannot be null.</code>
		@throws SQLException
			a data access error occurred.
	*/
	public static void deleteEventNotification(
			final IDatabase db,
			final Connection cn,
			final Integer iUserIdOfUserPerformingAction,
			final Integer iEventNotificationId) throws ApplicationException, SQLException {

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (iEventNotificationId == null)throw new NullPointerException("iEventNotificationId cannot not be null.");

		//Delete record from tblEventNotifications.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_DELETE_EVENT_NOTIFICATION, new Object[] {iEventNotificationId}, true);

		//log as event.
		Event.log(db, cn, iUserIdOfUserPerformingAction, EventType.EVENT_NOTIFICATION_REMOVED, iUserIdOfUserPerformingAction, User.getUserName(db, cn, iUserIdOfUserPerformingAction), null, null, iEventNotificationId.toString());

	}

	/**
		Deletes a user and contact.<br><br>
		
		@param db
			Database.
		@param cn
			Connection.
		@param iUserIdOfUserPerformingAction
			User performing this action.
		@param iUserId
			User id.
			
		@throws NullPointerException
			<code> iUserId cannot be null.</code>
		@throws NullPointerException
			<code> db and/or cn cannot be null.</code>
		@throws SQLException
			a data access error occurred.
		@throws ApplicationException
			<table>
			<tr><td>Cannot delete yourself. The action cannot be completed.</td></tr>
			<tr><td>The built in system user cannot be deleted.</td></tr>
			</table>
	*/
	public static void deleteUser(
		final IDatabase db,
		final Connection cn,
		final Integer iUserIdOfUserPerformingAction,
		final Integer iUserId
	) throws ApplicationException, SQLException {

		InMemoryResultSet irs;
		final Object[] aoParameters;
		Integer iContactId;
		String sUserName;

		//check data integrity.
		if (db == null || cn == null) throw new NullPointerException("db and/or cn cannot be null.");
		if (iUserId == null) throw new NullPointerException("iUserId cannot be null.");
		aoParameters = new Object[] {iUserId};

		//cannot delete the built-in KetuRA system user (1000).
		if (iUserId.intValue() == Constants.ADMIN_USER) {
			throw new ApplicationException(-11040);
		}

		//cannot delete yourself.
		if (iUserId.intValue() == iUserIdOfUserPerformingAction.intValue()) {
			throw new ApplicationException(-11017);
		}

		//Get the contact id whose tblContact record belongs to the user.
		irs = User.getUserInfo(db, cn, iUserId);
		iContactId = (Integer)irs.getObject(0, "ContactId");
		sUserName = (String)irs.getObject(0, "UserName");

		//Set the tblTasks CreatedBy to 999.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_SET_USER_ID_FOR_TASK_CREATED_BY_TO_DELETED_USER_ID, new Object[] {iUserId}, false);

		//Set the tblTasks AssignedUserId to null.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_SET_TASKS_USER_ID_TO_NULL, new Object[] {iUserId}, false);
		
		//Delete record from tblIssueContacts.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_DELETE_CONTACT_ID_FROM_TBL_ISSUE_CONTACTS, new Object[] {iContactId}, false);

		//Delete record from tblUserAllocations.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_DELETE_USER_ID_FROM_TBL_USER_ALLOCATIONS, aoParameters, false);

		//Delete record from tblUserAvailabilityExceptions.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_DELETE_USER_ID_FROM_TBL_USER_AVAILABILITY_EXCEPTIONS, aoParameters, false);

		//Delete record from tblUserAvailabilities.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_DELETE_USER_ID_FROM_TBL_USER_AVAILABILITIES, aoParameters, false);

		//Set UserName.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_SET_USER_NAME_TO_DELETED_USER_ON_TBL_EVENTS, new Object[] {"deleted",iUserId}, false);

		//Set UserId.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_SET_USER_ID_TO_DELETED_USER_ON_TBL_EVENTS, aoParameters, false);

		//Set to deleted user in tblWorkEntries.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_SET_USER_ID_TO_DELETED_USER_ID_FOR_TBL_WORK_ENTRIES, aoParameters, false);

		//Delete event notifications.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_DELETE_USER_ID_FROM_TBL_EVENT_NOTIFICATIONS, aoParameters, false);

		//Delete user properties.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_DELETE_USER_ID_FROM_TBL_USER_PROPERTIES, aoParameters, false);

		//Set to deleted user in tblIssueAttachments.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_SET_USER_ID_TO_DELETED_USER_ON_TBL_ISSUE_ATTACHMENTS, aoParameters, false);

		//Delete any favourites for the user.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_DELETE_USER_ID_FROM_TBL_FAVOURITES, aoParameters, false);

		//refresh caches for that user.
		Issue.refreshIssueWorkValuesCachesForUser(db, cn, iUserId);

		//remove all the tblCacheUserScheduleDates entries for that user.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_DELETE_USER_ID_FROM_USER_SCHEDULE_DATES_CACHE, aoParameters, false);

		//remove alert subscriptions for the user.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_DELETE_USER_ID_FROM_TBL_ALERT_SUBSCRIPTIONS, aoParameters, false);

		//delete all the events for the user so they are not updated with the alert subscriptions - just in case there are some new events pending for the specified user.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_DELETE_USER_ID_FROM_TBL_EVENTS_FOR_ALERTS, aoParameters, false);

		//Delete record from tblUsers.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_DELETE_USER_ID_FROM_TBL_USERS, aoParameters, true);

		//Delete record from tblContacts.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_CONTACT_ID_FROM_TBL_CONTACTS, new Object[] {iContactId}, false);
		
		//remove the filter-prefixed user properties whose value contains the user id from all user sessions and the database.
		UserProperties.removePrefixedUserPropertiesOfValueFromAllSessionsAndDatabase(
				db,
				cn,
				UserPropertiesRemover.USER_PROPERTIES_REMOVER,
				com.valdalor.appserver.Constants.FILTER_PREFIXES,
				iUserId.toString());

		//log as event.
		Event.log(db, cn, iUserIdOfUserPerformingAction, EventType.EVENT_USER_DELETED, iUserId, sUserName, null, null, null);

	}


	/**
		Gets count of active users from the database.

		@return
		Active user count.
		
		@throws NullPointerException
			<code>db and/or cn must not be null.</code>
		@throws SQLException
			A SQL error occurs.
	*/
	public static int getActiveUsersCount(
		final IDatabase db,
		final Connection cn) throws SQLException, ApplicationException {

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn must not be null.");

		return ((Number)Utils.getRecordItem(db, cn, User.SQL_SELECT_COUNT_ACTIVE_USERS, null, "ActiveUserCount")).intValue();

	}

	/**
		Gets the allocation of a project plan record for a user as a proportion of that days availability.<br><br>
		
		@param db
			Database.
		@param cn
			Connection.
		@param iUserId
			User id.
		@param tsDay
			Day the user allocation falls on.
		@param iAllocation
			Allocation.

		@return
			Allocation number as a proportion.
			
		@throws IllegalArgumentException
			<pre>iUserId must not be null and must exist.</pre>
		@throws IllegalArgumentException
			<pre>iAllocation must not be greater than the availability.</pre>
		@throws IllegalArgumentException
			<pre>tsDay must not be null.</pre>
		@throws IllegalArgumentException
			<pre>iAllocation must not be null and must be > 0.</pre>
		@throws NullPointerException
			<pre>db and/or cn must not be null.</pre>
	*/
	public static Integer getAllocationAsProportionOfDay(
			final IDatabase db,
			final Connection cn,
			final Integer iUserId,
			final Timestamp tsDay,
			final Integer iAllocation) throws ApplicationException, SQLException {
		
		//check data integrity.
		if (db == null || cn == null) throw new NullPointerException("db and/or cn must not be null.");
		if (iUserId == null || !User.userExists(db, cn, iUserId)) throw new IllegalArgumentException("iUserId must not be null and must exist.");
		if (tsDay == null) throw new IllegalArgumentException("tsDay must not be null.");
		if (iAllocation == null || iAllocation.intValue() == 0) throw new IllegalArgumentException("iAllocation must not be null and must be > 0.");
		if (iAllocation.intValue() > User.getAvailability(db, cn, iUserId, tsDay).intValue()) throw new IllegalArgumentException("iAllocation must not be greater than the availability.");

		//return the allocation as a proportion of the days availability, scaled to 1048576 (2^20).
		return (int)((iAllocation.doubleValue() / User.getAvailability(db, cn, iUserId, tsDay).doubleValue()) * 1048576.0);

	}

	/**
		Gets the availability of a user for a day from the 'User Availability Exceptions' or 'User Availabilities' database tables.<br>
		<br>
		@param db
			Database.
		@param cn
			Connection.
		@param iUserId
			User id.
		@param tsDay
			Day the user allocation falls on.

		@return
			The availability of the user on the specified day. If the availability is -ve, then the user is not allocatable on that specified day.
			
		@throws IllegalArgumentException
			<pre>iUserId must not be null and must exist.</pre>
		@throws IllegalArgumentException
			<pre>tsDay must not be null.</pre>
		@throws NullPointerException
			<pre>db and/or cn must not be null.</pre>
	*/
	public static Integer getAvailability(
			final IDatabase db,
			final Connection cn,
			final Integer iUserId,
			final Timestamp tsDay) throws ApplicationException, SQLException {

		ResultSetRowWalker rsrw;
		Procedure procedure;
		
		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn must not be null.");
		if (iUserId == null || !User.userExists(db, cn, iUserId)) {
			throw new IllegalArgumentException("iUserId must not be null and must exist.");
		}
		if (tsDay == null) throw new IllegalArgumentException("tsDay must not be null.");
		
		//firstly look to see if a 'User Availability Exception' entry exists for the specificied day and user.
		procedure = new QueryProcedure(
			SQL_GET_USER_AVAILABILITY_EXCEPTIONAL,
			0);
		
		try {
			
			//query the database.
			db.execute(cn, procedure, new Object[] {iUserId, tsDay});
			
			//get result set.
			rsrw = procedure.getResultSetRowWalker(db);
			
			if (rsrw != null && rsrw.next()) {
				return (Integer)rsrw.getObject("WorkAvailability");
			}
		
		} finally {
			procedure.close();
		}			
			
		//no availability exceptions found for the specified day. Check if template availability exceptions exist for the specified day.
		procedure = new QueryProcedure(
			SQL_GET_USERS_TEMPLATE_AVAILABILITY_EXCEPTIONAL,
			0);
		
		try {
			
			//query the database.
			db.execute(cn, procedure, new Object[] {iUserId, tsDay});
			
			//get result set.
			rsrw = procedure.getResultSetRowWalker(db);
			
			if (rsrw != null && rsrw.next()) {
				return (Integer)rsrw.getObject("WorkAvailability");
			}
		
		} finally {
			procedure.close();
		}			
		
		//failed to find an 'User Availability Exception' entry for the specified user and day. Therefore get the default availability
		//that exists in 'tblUserAvailabilities' that are based on 'tblAvailabilityTemplates' table.
		return (Integer)Utils.getRecordItem(
			db,
			cn,
			"	" +
			"SELECT " +
			"		COALESCE(tblUserAvailabilities.Day1Work,tblAvailabilityTemplates.Day1Work) AS Day1Work, " +
			"		COALESCE(tblUserAvailabilities.Day2Work,tblAvailabilityTemplates.Day2Work) AS Day2Work, " +
			"		COALESCE(tblUserAvailabilities.Day3Work,tblAvailabilityTemplates.Day3Work) AS Day3Work, " +
			"		COALESCE(tblUserAvailabilities.Day4Work,tblAvailabilityTemplates.Day4Work) AS Day4Work, " +
			"		COALESCE(tblUserAvailabilities.Day5Work,tblAvailabilityTemplates.Day5Work) AS Day5Work, " +
			"		COALESCE(tblUserAvailabilities.Day6Work,tblAvailabilityTemplates.Day6Work) AS Day6Work, " +
			"		COALESCE(tblUserAvailabilities.Day7Work,tblAvailabilityTemplates.Day7Work) AS Day7Work " +
			"FROM " +
			"		tblUserAvailabilities " +
			"			INNER JOIN tblAvailabilityTemplates on tblUserAvailabilities.AvailabilityTemplateId = tblAvailabilityTemplates.AvailabilityTemplateId " +
			"		WHERE tblUserAvailabilities.UserId = ?",
			new Object[] {iUserId},
			"Day" + User.getDayOfTheWeek(tsDay) + "Work");//return the availability time for the day specified.

	}

	/**
		Gets the day of the week for a specified time stamp.<br><br>
		<br>
		@param tsDay
			Day.

		@return
			Day of the week.
		<ul>
			<li> 1 - Sunday
			<li> 2 - Monday
			<li> 3 - Tuesday
			<li> 4 - Wednesday
			<li> 5 - Thursday
			<li> 6 - Friday
			<li> 7 - Saturday
		</ul>
		@throws NullPointerException
			<pre>tsDay cannot be null;</pre>
	*/
	public static int getDayOfTheWeek(final Timestamp tsDay) {
		final GregorianCalendar gc;
		
		//check data integrity.
		if (tsDay == null)throw new NullPointerException("tsDay cannot be null.");
		
		//create gregorian calendar.
		gc = DateUtils.getNewUTCGregorianCalendar();
				
		//set timestamp date to gregorian calendar.
		gc.setTime(tsDay);
		
		return gc.get(Calendar.DAY_OF_WEEK);
		
	}

	/**
		Gets the first user id from the list of users ordered by user name.
		
		@param db
			Database.
		@param cn
			Connection.

		@return
			The first user in the sorted user list or null.
			
		@throws SQLException
			a data access error occurred.
	*/
	public static Integer getFirstUserIdFromUserList(
			final IDatabase db,
			final Connection cn) throws SQLException, ApplicationException {

		final InMemoryResultSet irs;
		Integer iUserId = null;

		//firstly, get the list of unfiltered users sorted by name.
		final Procedure procedure = new QueryProcedure(SQL_GET_USER, 0);

		try {
			db.execute(cn, procedure);
			irs = procedure.getInMemoryResultSet(db);

			//if there's at least 1 entry, set the user id to the first user in the list.
			if (irs.getCountRows() > 0) {
				iUserId = (Integer)irs.getObject(0, "UserId");
			}
		} finally {
			procedure.close();
		}

		//return suggested user id.
		return iUserId;

	}

	/**
		Gets the id of the currently logged on user.

		@param request
			The current HTTP Servlet request.

		@return
			The logged on user's id, or null if the user is unauthenticated.
			
		@throws NullPointerException
			<pre>request cannot be null.</pre>
	*/
	public static Integer getLoggedOnUserId(final HttpServletRequest request) {

		Integer iUserId;

		//check data integrity.
		if (request == null)throw new NullPointerException("request cannot be null.");

		if (SessionUtilities.getUserProperties(request.getSession()).getUserId() == UnauthenticatedArticleServlet.UNAUTHENTICATED_USER) {
			iUserId = null;

		} else {
			iUserId = (Integer) SessionUtilities.getUserProperties(request.getSession()).getUserId();
		}

		return iUserId;

	}

	/**
		Returns a message hash.

		@param sMessage
			Message.

		@return
			Message hash.
			
		@throws ApplicationException
			<pre>error in getMessageHash()</pre>
	*/
	public static String getMessageHash(final String sMessage) throws ApplicationException {
		MessageDigest md = null;
		try {
			//get message digest instance for the MD5 digest algorithm.
			md = User.getMessageDigestInstance();
			return toHexString(md.digest(sMessage.getBytes()));
		} catch (Exception e) {
			throw new ApplicationException(-10000);
		}

	}

	/**
		Returns the length of a message hash as a hex string.

		@return
			Message hash length in hex characters.
			
		@throws ApplicationException
			<pre>error in getMessageHashLengthForHexString()</pre>
	*/
	public static int getMessageHashLengthForHexString() throws ApplicationException {
		MessageDigest md = null;
		try {
			//get message digest instance for the MD5 digest algorithm.
			md = User.getMessageDigestInstance();
			return md.getDigestLength() * 2;
		} catch (Exception e) {
			throw new ApplicationException(-10000, e);
		}

	}

	/**
		Gets the message digest instance used to get the password hash.
		
		@return
			Returns a <code>MessageDigest</code> object
			that implements an MD5 message digest,
			supplied by the "SUN" provider.
			
		@throws NoSuchAlgorithmException
			if the algorithm specified by the algorithm parameter is not available from the provider.
		@throws NoSuchProviderException
			if the specified provider is not registered in the security provider list.
	*/
	public static MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException, NoSuchProviderException {

		return MessageDigest.getInstance("MD5", "SUN");

	}

	/**
		Gets a set of permissions of a user.

		@param db
			Database.
		@param cn
			Connection.
		@param iUserId
			User id.

		@return
			A set of permissions (<i>Integer</i> values) representing the permissions the user currently has.

		@throws NullPointerException
			<pre>db and/or cn cannot be null.</pre>
		@throws NullPointerException
			<pre>iUserId cannot be null.</pre>
		@throws SQLException
			a data access error occurred.
	*/
	public static java.util.Set<Integer> getPermissions(
			final IDatabase db,
			final Connection cn,
			final Integer iUserId) throws SQLException, ApplicationException {
		QueryProcedure qp;
		final ResultSetRowWalker rswr;
		final Set<Integer> permissions;//set storing permissions for user.

		//required parameters.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (iUserId == null)throw new NullPointerException("iUserId cannot be null.");

		permissions = new HashSet<Integer>();

		qp = new QueryProcedure(
			User.SQL_GET_PERMISSIONS_OF_A_USER,
			0);

		try {
			
			//open result set for the specified user.
			db.execute(
				cn,
				qp,
				new Object[] {iUserId});

			//walk result set adding found permissions to set. 
			rswr = qp.getResultSetRowWalker(db);
			final int p = rswr.findColumn("PermissionType");
			while (rswr.next()) {
				permissions.add((Integer)rswr.getObject(p));
			}
		
		} finally {
			qp.close();
		}

		//return permissions
		return permissions;

	}

	/**
		Returns a list of the user ids in the database.

		@param db
			Database.
		@param cn
			Connection.
		
		@return
			List of user ids.
		
		@throws NullPointerException
			<pre>db and/or cn must not be null.</pre>
		@throws SQLException
			a data access error occurred.
	*/
	public static ArrayList<Integer> getUserIds(
		final IDatabase db,
		final Connection cn) throws SQLException, ApplicationException {

		//check data integrity.
		if (db == null || cn == null) throw new NullPointerException("db and/or cn must not be null.");

		final ArrayList<Integer> users_alTemp = new ArrayList<Integer>();

		Procedure procedure = new QueryProcedure(User.SQL_GET_USERS_IDS, 0);
		
		try {
			db.execute(cn, procedure);

			final InMemoryResultSet result_irs = procedure.getInMemoryResultSet(db);
			for (int i = 0; i < result_irs.getCountRows(); i++) {
				users_alTemp.add((Integer)result_irs.getObject(i, "UserId"));
			}

			return users_alTemp;
		} finally {
			procedure.close();
		}
	}

	/**
	 * A convenience method for getting a user information field value.
	 */
	public static Object getUserField(
			final IDatabase db,
			final Connection cn,
			final Integer userId,
			final String fieldName)
	throws SQLException, ApplicationException {
		return getUserInfo(db, cn, userId).getObject(0, fieldName);
	}

	public static InMemoryResultSet getUserInfo(
			final IDatabase db,
			final Connection cn,
			final Integer iUserId) throws SQLException, ApplicationException {
		//check data integrity
		if (db == null || cn == null) throw new NullPointerException("db and/or cn cannot be null.");

		return Utils.getInMemoryResultSet(db, cn, SQL_GET_USER_DETAILS, new Object[] {iUserId}, true);
	}

	/**
		Checks if a user is an active user.

		@param db
			Database.
		@param cn
			Connection.
		@param iUserId
			User id.

		@return
			<b>true</b> if the user is an active user, otherwise <b>false</b> is returned.
			
		@throws NullPointerException
			<pre>db and/or cn cannot be null.</pre>
		@throws NullPointerException
			<pre>iUserId cannot be null.</pre>
		@throws SQLException
			a data access error occurred.
	*/
	public static boolean isUserActive(
			final IDatabase db,
			final Connection cn,
			final Integer iUserId) throws SQLException, ApplicationException {

		//required parameters
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (iUserId == null)throw new NullPointerException("iUserId cannot be null.");

		return ((Boolean)getUserField(db, cn, iUserId, "Active")).booleanValue();

	}

	/**
		Gets a user property for the <b>current</b> <code>URI</code> or the global property.

		@param request
			The current HTTP Servlet request.
		@param sName
			Name of the user property being modified.
		@param sDefaultValue
			Default property value to use if the property hasn't been initialised.
		@param bGlobal
			If the property is globally set, then use the preset value (<code>USER_PROPERTY_GLOBAL</code>); If the property is locally set, then use the preset value (<code>USER_PROPERTY_LOCAL</code>).

		@return
			A user property value.
			
		@throws NullPointerException
			<pre>request cannot be null.</pre>
		@throws IllegalArgumentException
			<pre>sName cannot be an empty string.</pre>
		@throws NullPointerException
			<pre>sName cannot be null.</pre>
	*/
	public static String getUserProperty(
		final HttpServletRequest request,
		final String sName,
		final String sDefaultValue,
		final boolean bGlobal
	) {
		final UserProperties userProperties;

		//check data integrity.
		if (request == null)throw new NullPointerException("request cannot be null.");
		if (sName == null)throw new NullPointerException("sName cannot be null.");
		if (sName.length() == 0)throw new IllegalArgumentException("sName cannot be an empty string.");

		userProperties = SessionUtilities.getUserProperties(request.getSession());

		//Should we get the property globally or locally?
		if (bGlobal) {
			//global.
			return userProperties.getGlobalProperty(sName, sDefaultValue);
		} else {
			//local.
			return userProperties.getLocalProperty(RequestUtilities.getLocation(request), sName, sDefaultValue);
		}

	}

	/**
		Gets a user property for the specified <code>URI</code>.

		@param request
			The current HTTP Servlet request.
		@param sName
			Name of the user property being modified.
		@param sDefaultValue
			Default property value to use if the property hasn't been initialised.
		@param sURI
			URI.

		@return
			A user property value.
			
		@throws NullPointerException
			<pre>request cannot be null.</pre>
		@throws NullPointerException
			<pre>sName cannot be null or an empty string.</pre>
		@throws NullPointerException
			<pre>sURI cannot be null or an empty string.</pre>
	*/
	public static String getUserProperty(
		final HttpServletRequest request,
		final String sName,
		final String sDefaultValue,
		final String sURI
	) {

		//check data integrity.
		if (request == null)throw new NullPointerException("request cannot be null.");
		if (sName == null || sName.length() == 0)throw new NullPointerException("sName cannot be null or an empty string.");
		if (sURI == null || sURI.length() == 0)throw new NullPointerException("sURI cannot be null or an empty string.");

		return SessionUtilities.getUserProperties(request.getSession()).getLocalProperty(sURI, sName, sDefaultValue);

	}

	/**
		Gets a user property for the specified <code>URI</code> as date.

		@param request
			The current HTTP Servlet request.
		@param sName
			Name of the user property being modified.
		@param sDefaultValue
			Default property value to use if the property hasn't been initialised.
		@param sURI
			URI.

		@return
			A user property value.
			
		@throws NullPointerException
			<pre>request cannot be null.</pre>
		@throws NullPointerException
			<pre>sName cannot be null or an empty string.</pre>
		@throws NullPointerException
			<pre>sURI cannot be null or an empty string.</pre>
		@throws SQLException
			a data access error occurred.
	*/
	public static Date getUserPropertyAsDate(
			final HttpServletRequest request,
			final String sName,
			final Date sDefaultValue,
			final String sURI) throws SQLException, ApplicationException {

		//check data integrity.
		if (request == null)throw new NullPointerException("request cannot be null.");
		if (sName == null || sName.length() == 0)throw new NullPointerException("sName cannot be null or an empty string.");
		if (sURI == null || sURI.length() == 0)throw new NullPointerException("sURI cannot be null or an empty string.");

		return SessionUtilities.getUserProperties(request.getSession()).getLocalPropertyAsDate(sURI, sName, sDefaultValue);

	}

	/**
		Gets the users result set size property.

		@param request
			The current HTTP Servlet request.

		@return
			Result set size property.
	*/
	public static int getUserResultSetSize(final HttpServletRequest request) {
		return Integer.parseInt(getUserProperty(request, "ResultSetSize", String.valueOf(15), USER_PROPERTY_GLOBAL));
	}

	/**
		Checks if a user has a specified permission.

		@param db
			Database.
		@param cn
			Connection.
		@param objUser
			User id.
		@param iPermission
			Permission to be tested for.

		@return
			<code>true</code> if the user has the specified permission, otherwise <code>false</code> is returned.
		
		@throws NullPointerException
			<pre>db and/or cn cannot be null.</pre>
		@throws NullPointerException
			<pre>objUser cannot be null.</pre>
		@throws SQLException
			a data access error occurred.
	*/
	public static boolean hasPermission(
			final IDatabase db,
			final Connection cn,
			final Object objUser,
			final int iPermission) throws SQLException, ApplicationException {

		InMemoryResultSet irs;
		Procedure p;

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (objUser == null)throw new NullPointerException("objUser cannot be null.");

		
		p = new QueryProcedure(
				User.SQL_CHECK_PERMISSION,
				0);
		
		try {
			db.execute(
				cn,
				p,
				new Object[] {objUser, Integer.valueOf(iPermission)});
	
			irs = p.getInMemoryResultSet(db);
	
			if (irs != null && irs.getCountRows() > 0) {
				if (Utils.getNumber(irs.getObject(0, 1)).intValue() == 1) {
					return true;
				} else {
					return false;
				}
	
			} else {
				throw new ApplicationException(-10000);
			}
		
		} finally {
			p.close();
		}
	}

	/**
		Restores the specified user properties into &lt;UserProperties&gt;.
		
		@param db
			Database.
		@param cn
			Connection.
		@param objUserId
			User id of properties.
		@param up
			User properties.
			
		@throws NullPointerException objUserId cannot be null. up cannot be null.
		@throws SQLException SQL error.
	*/
	public static void restoreProperties(
			final IDatabase db,
			final Connection cn,
			final Object objUserId,
			final UserProperties up) throws SQLException, ApplicationException {

		InMemoryResultSet irs;
		Procedure p;

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (objUserId == null)throw new NullPointerException("objUserId cannot be null.");
		if (up == null)throw new NullPointerException("up cannot be null.");

		p = new QueryProcedure(
			User.SQL_GET_USER_PROPERTIES,
			0);
		
		try {
			db.execute(
				cn,
				p,
				new Object[] {(Integer)objUserId});
	
			irs = p.getInMemoryResultSet(db);
	
			for (int i=0; i<irs.getCountRows(); i++) {
				if (irs.getObject(i, "LocationLowered").equals("ktglobal_property")) {
					up.setGlobalProperty((String)irs.getObject(i, "Property"), (String)irs.getObject(i, "Value"));
				} else {
					up.setLocalProperty((String)irs.getObject(i, "LocationLowered"), (String)irs.getObject(i, "Property"), (String)irs.getObject(i, "Value"));
				}
			}
		
		} finally {
			p.close();
		}
	}

	/**
		Sets a particular allocation value for a project plan.
		
		@param db
			Database.
		@param cn
			Connection.
		@param iUserId
			User id.
		@param tsDay
			Day. Time component will be set to 00:00:00.
		@param iProjectPlanId
			Project Plan Id.
		@param iAllocation
			Allocation value.

		@throws NullPointerException
			<pre>db and/or cn must not be null.</pre>
		@throws IllegalArgumentException
			<pre>iUserId must not be null and must exist.</pre>
		@throws IllegalArgumentException
			<pre>iProjectPlanId must not be null and must exist.</pre>
		@throws IllegalArgumentException
			<pre>tsDay must not be null.</pre>
		@throws IllegalArgumentException
			<pre>iAllocation must not be null and must be > 0.</pre>
	*/
	public static void setAllocation(
			final IDatabase db,
			final Connection cn,
			final Integer iUserId,
			final Timestamp tsDay,
			final Integer iProjectPlanId,
			final Integer iAllocation) throws ApplicationException, SQLException {

		//check data integrity.
		if (db == null || cn == null) throw new NullPointerException("db and/or cn must not be null.");
		if (iUserId == null || !User.userExists(db, cn, iUserId)) throw new IllegalArgumentException("iUserId must not be null and must exist.");
		if (tsDay == null) throw new IllegalArgumentException("tsDay must not be null.");
		if (iProjectPlanId == null || !ProjectPlan.projectPlanExists(db, cn, iProjectPlanId)) throw new IllegalArgumentException("iProjectPlanId must not be null and must exist.");
		if (iAllocation == null || iAllocation.intValue() == 0) throw new IllegalArgumentException("iAllocation must not be null and must be > 0.");

		final ArrayList allocations = new ArrayList();
		final Date dateConverted = new Date(tsDay.getTime());

		setTimeValuesToZero(dateConverted);//only update the date.
		
		//convert the allocation to a proportion of the day's availability.
		allocations.add(new Allocation(dateConverted,
			getAllocationAsProportionOfDay(db, cn, iUserId, new Timestamp(dateConverted.getTime()), iAllocation),
			iProjectPlanId));

		setUserAllocations(
			db,
			cn,
			iUserId,//user id.
			allocations);
	}

	/**
		Sets the availability of a user.<br>
		Users have exceptions to daily availably set based on the number of hours they may work on a particular day.<br>
		<br>
		@param db
			Database.
		@param cn
			Connection.
		@param iUserId
			User id.
		@param tsDay
			Day. Time component will be set to 00:00:00.
		@param iAvailability
			Availability value (0..86400).
		@param iNonWork
			Non-work value as a percentage of the day (0..100).
		@param iExceptionType
			Exception type.

		@throws NullPointerException
			<pre>db and/or cn must not be null.</pre>
		@throws NullPointerException
			<pre>tsDay must not be null.</pre>
		@throws IllegalArgumentException
			<pre>iNonAvailability must not be null and must be within the range 0..100 to represent a percentage of a day.</pre>
		@throws NullPointerException
			<code>iAvailability</code> must not be <code>null</code> and cannot be less than <i>0</i> or greater than <i>24</i> hours.
		@throws NullPointerException
			<pre>iExceptionDayType must not be null.</pre>
	*/
	public static void setAvailability(
			final IDatabase db,
			final Connection cn,
			final Integer iUserId,
			final Timestamp tsDay,
			final Integer iAvailability,
			final Integer iNonWork,
			final Integer iExceptionType) throws ApplicationException, SQLException {

		Date tsDayWithTimeSetToZero;

		//check data integrity.
		if (db == null || cn == null) throw new NullPointerException("db and/or cn must not be null.");
		if (iUserId == null || !User.userExists(db, cn, iUserId)) throw new IllegalArgumentException("iUserId must not be null and must exist.");
		if (tsDay == null) throw new NullPointerException("tsDay must not be null.");
		if (iAvailability == null || iAvailability.intValue() < 0 || iAvailability.intValue() > Constants.SECONDS_IN_24_HOURS) {
			throw new NullPointerException("iAvailability must not be null and cannot be less than 0 or greater than 24 hours");
		}
		if (iNonWork == null || iNonWork.intValue() < 0 || iNonWork.intValue() > 100) {
			throw new IllegalArgumentException("iNonAvailability must not be null and must be within the range 0..100 to represent a percentage of a day.");
		}
		if (iExceptionType == null) throw new NullPointerException("iExceptionDayType must not be null.");

		//set time to zero so that only the date is used.
		tsDayWithTimeSetToZero = new Date(tsDay.getTime());
		User.setTimeValuesToZero(tsDayWithTimeSetToZero);

		//delete the existing availability for the user on the specified day.
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			SQL_DELETE_AVAILABILITY,
			new Object[] {iUserId, tsDayWithTimeSetToZero},
			false);

		//update the database.
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			"INSERT INTO tblUserAvailabilityExceptions (UserId, Day, WorkAvailability, NonWork, ExceptionalDayType) VALUES (?, ?, ?, ?, ?)",
			new Object[] {iUserId, tsDayWithTimeSetToZero, iAvailability, iNonWork, iExceptionType},
			true);

	}

	/**
		Sets the working hours for a user.<br>
		
		@param db
			Database.
		@param cn
			Connection.
		@param iLoggedOnUserId
			The logged on user id.
		@param iUserId
			User id.
		@param iDay1Work
			Number of seconds for day 1 (Sunday).
		@param iOldDay1Work
			Original form field number of seconds for day 1.
		@param iDay2Work
			Number of seconds for day 2.
		@param iOldDay2Work
			Original form field number of seconds for day 2.
		@param iDay3Work
			Number of seconds for day 3.
		@param iOldDay3Work
			Original form field number of seconds for day 3.
		@param iDay4Work
			Number of seconds for day 4.
		@param iOldDay4Work
			Original form field number of seconds for day 4.
		@param iDay5Work
			Number of seconds for day 5.
		@param iOldDay5Work
			Original form field number of seconds for day 5.
		@param iDay6Work
			Number of seconds for day 6.
		@param iOldDay6Work
			Original form field number of seconds for day 6.
		@param iDay7Work
			Number of seconds for day 7.
		@param iOldDay7Work
			Original form field number of seconds for day 7.
			
		@throws NullPointerException
			<pre>db and/or cn cannot be null.</pre>
		@throws NullPointerException
			<pre>None of the work values can be null.</pre>
		@throws SQLException
			a data access error occurred.
	*/
	public static void setDailyWorkingHoursForUserId(
			final IDatabase db,
			final Connection cn,
			final Integer iLoggedOnUserId,
			final Integer iUserId,
			final Integer iDay1Work,
			final Integer iOldDay1Work,
			final Integer iDay2Work,
			final Integer iOldDay2Work,
			final Integer iDay3Work,
			final Integer iOldDay3Work,
			final Integer iDay4Work,
			final Integer iOldDay4Work,
			final Integer iDay5Work,
			final Integer iOldDay5Work,
			final Integer iDay6Work,
			final Integer iOldDay6Work,
			final Integer iDay7Work,
			final Integer iOldDay7Work) throws SQLException, ApplicationException {

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (iDay1Work == null || iDay2Work == null || iDay3Work == null || iDay4Work == null || iDay5Work == null || iDay6Work == null || iDay7Work == null) { throw new NullPointerException("None of the work values can be null.");
		}
		//push.
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			SQL_SET_DAILY_WORKING_HOURS_FOR_USER_ID,
			new Object[] {iDay1Work, iDay2Work, iDay3Work, iDay4Work, iDay5Work, iDay6Work, iDay7Work, iUserId},
			true);

		final Integer[] changes = new Integer[] {iDay1Work, iDay2Work, iDay3Work, iDay4Work, iDay5Work, iDay6Work, iDay7Work};
		final Integer[] old_changes = new Integer[] {iOldDay1Work, iOldDay2Work, iOldDay3Work, iOldDay4Work, iOldDay5Work, iOldDay6Work, iOldDay7Work};

		for (int i = 0; i < changes.length; i++) {
			Event.logIfChanged(
					db,
					cn,
					iLoggedOnUserId,
					EventType.EVENT_USER_NORMAL_WORKING_HOURS_MODIFIED,
					iUserId,
					User.getUserName(db, cn, iUserId),
					DAYS_OF_WEEK[i],
					changes[i] == null ? null : formatWorkValue(db, cn, changes[i]),
					old_changes[i] == null ? null : formatWorkValue(db, cn, old_changes[i]));
		}
	}

	/**
		Sets all working days for a user to the default availability.<br>
		
		@param db
			Database.
		@param cn
			Connection.
		@param iLoggedOnUserId
			Id of the user performing the action.
		@param iUserId
			User id.
		@param iDay_1
			Value used to allocate to a particular day or time spent working on a project.
		@param iDay_2
			Value used to allocate to a particular day or time spent working on a project.
		@param iDay_3
			Value used to allocate to a particular day or time spent working on a project.
		@param iDay_4
			Value used to allocate to a particular day or time spent working on a project.
		@param iDay_5
			Value used to allocate to a particular day or time spent working on a project.
		@param iDay_6
			Value used to allocate to a particular day or time spent working on a project.
		@param iDay_7
			Value used to allocate to a particular day or time spent working on a project.
			
		@throws NullPointerException
			<pre>db and/or cn cannot be null.</pre>
		@throws SQLException
			a data access error occurred.
	*/
	public static void setDailyWorkingHoursForUserIdToDefault(
			final IDatabase db,
			final Connection cn,
			final Integer iLoggedOnUserId,
			final Integer iUserId,
			final Integer iDay_1,
			final Integer iDay_2,
			final Integer iDay_3,
			final Integer iDay_4,
			final Integer iDay_5,
			final Integer iDay_6,
			final Integer iDay_7) throws SQLException, ApplicationException {

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");

		//push.
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			SQL_SET_DAILY_WORKING_HOURS_FOR_USER_ID,
			new Object[] {iDay_1, iDay_2, iDay_3, iDay_4, iDay_5, iDay_6, iDay_7, iUserId},
			true);

		for (int i = 0; i < DAYS_OF_WEEK.length; i++) {
			Event.log(
				db,
				cn,
				iLoggedOnUserId,
				EventType.EVENT_USER_NORMAL_WORKING_HOURS_MODIFIED,
				iUserId,
				User.getUserName(db, cn, iUserId),
				DAYS_OF_WEEK[i],
				"the default working",
				null);
		}
	}

	/**
		Sets the time values to zero for a date object.<br>
		
		@param date
			Date to be modified.
	*/
	public static void setTimeValuesToZero(final Date date) {
		final GregorianCalendar gc;

		gc = DateUtils.getNewUTCGregorianCalendar();
		gc.setTime(date);
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		date.setTime(gc.getTimeInMillis());

	}

	/**
		Overwrites user specific allocation values for the specified days.
		
		@param db
			Database.
		@param cn
			Connection.
		@param iUserId
			User id.
		@param alTimesheetRecords
			List of allocations to be added or overwritten.
			
		@throws NullPointerException
			<pre>db and/or cn cannot be null.</pre>
		@throws NullPointerException
			<pre>iUserId cannot be null.</pre>
		@throws ApplicationException
			<pre>The referenced item does not exist.</pre>
		@throws SQLException
			a data access error occurred.
	*/
	public static void setUserAllocations(
			final IDatabase db,
			final Connection cn,
			final Integer iUserId,
			final ArrayList<Allocation> alTimesheetRecords) throws SQLException, ApplicationException {

		final ArrayList data_delete_alTemp = new ArrayList();
		final ArrayList data_insert_alTemp = new ArrayList();

		//check data integrity.
		if (db == null || cn == null) throw new NullPointerException("db and/or cn cannot be null.");
		if (iUserId == null)throw new NullPointerException("iUserId cannot be null.");

		//user id check.
		if (!User.userExists(db, cn, iUserId)) throw new ApplicationException(-11000, "The referenced item does not exist.");

		for (Allocation allocation : alTimesheetRecords) {
			data_delete_alTemp.add(
				new Object[] {
					new java.sql.Date(allocation.m_date.getTime()),
					iUserId,
					allocation.m_iProjectPlanId});
			if (allocation.m_iAllocation.intValue() != 0) {
				data_insert_alTemp.add(
					new Object[] {
						iUserId,
						new java.sql.Date(allocation.m_date.getTime()),
						allocation.m_iProjectPlanId,
						allocation.m_iAllocation});
			}
		}

		UpdateProcedure up = new UpdateProcedure(SQL_DELETE_USER_ALLOCATION_DAY, false);
		
		try {
			db.executeBatch(cn, up, (Object[][])data_delete_alTemp.toArray(new Object[data_delete_alTemp.size()][]));		
		} finally {
			up.close();
		}
		
		up = new UpdateProcedure(SQL_INSERT_USER_ALLOCATION_DAY, false);
		try {
			db.executeBatch(cn, up, (Object[][])data_insert_alTemp.toArray(new Object[data_insert_alTemp.size()][]));		
		} finally {
			up.close();
		}

	}

	/**
		Updates scheduler date caches for project plans that have had a user work allocated to them.

		@param alTimesheetRecords
			An array list of user allocations to work out which projects are affected.
	*/
	public static void updateSchedulerDateCachesForProjectsAffectedByUserAllocations(
		final ArrayList<Allocation> alTimesheetRecords
	) {
		//we don't sort out the list of project plans specifically.
		SchedulerDateCacheUpdater.addProjectToRecacheQueue(SchedulerDateCacheUpdater.ALL_PROJECTS);
	}

	/**
		Sets a local user property for each of the named request parameters that exists, using the specified <i>URI</i>.

		@param request
			The current HTTP Servlet request.
		@param sURI
			URI.
		@param asRequestParameterNames
			Request parameter names.
		
		@throws NullPointerException
			<pre>request must not be null.</pre>
		@throws NullPointerException
			<pre>sURI must not be null.</pre>
		@throws IllegalArgumentException
			<pre>sURI must not be an empty string.</pre>
		@throws NullPointerException
			<pre>asRequestParameterNames must not be null.</pre>
		@throws IllegalArgumentException
			<pre>asRequestParameterNames must not be an empty array.</pre>
	*/
	public static void setUserPropertiesForPage(
			final HttpServletRequest request,
			final String sURI,
			final String[] asRequestParameterNames) {

		//check data integrity.
		if (request == null)throw new NullPointerException("request must not be null.");
		if (sURI == null)throw new NullPointerException("sURI must not be null.");
		if (sURI.length() == 0)throw new IllegalArgumentException("sURI must not be an empty string.");
		if (asRequestParameterNames == null)throw new NullPointerException("asRequestParameterNames must not be null.");
		if (asRequestParameterNames.length == 0)throw new IllegalArgumentException("asRequestParameterNames must not be an empty array.");

		for (int i = 0; i < asRequestParameterNames.length; i++) {

			//inspect each request paraeter to see if it is found.
			if (ValueVerifier.doesParameterExist(request, asRequestParameterNames[i])) {
				setUserProperty(
					request,
					asRequestParameterNames[i],
					RequestUtilities.getUnsafeRequestParameter(request, asRequestParameterNames[i]),
					URIs.getLocation(request, sURI),//set as local property for the specified URI.
					USER_PROPERTY_LOCAL);
			}

		}

	}

	/**
		Sets a user property.

		@param request
			The current HTTP Servlet request.
		@param sName
			Name of the user property being modified.
		@param sValue
			Value of the user property being modified.
		@param bGlobal
			If the property is globally set, then use the preset value (<code>USER_PROPERTY_GLOBAL</code>); If the property is locally set, then use the preset value (<code>USER_PROPERTY_LOCAL</code>).
				        
		@throws NullPointerException
			<pre>request cannot be null.</pre>
		@throws NullPointerException
			<pre>sName cannot be null.</pre>
		@throws IllegalArgumentException
			<pre>sName cannot be an empty string.</pre>
	*/
	public static void setUserProperty(
			final HttpServletRequest request,
			final String sName,
			final String sValue,
			final boolean bGlobal) {

		final UserProperties userProperties;

		//check data integrity.
		if (request == null)throw new NullPointerException("request cannot be null.");
		if (sName == null)throw new NullPointerException("sName cannot be null.");
		if (sName.length() == 0)throw new IllegalArgumentException("sName cannot be an empty string.");

		userProperties = SessionUtilities.getUserProperties(request.getSession());

		//Should we get the property globally or locally?
		if (bGlobal) {
			//global.
			userProperties.setGlobalProperty(sName, sValue);
		} else {
			//local.
			userProperties.setLocalProperty(RequestUtilities.getLocation(request), sName, sValue);

		}

	}

	/**
		Sets a user property for the specified <code>URI</code>.

		@param request
			The current HTTP Servlet request.
		@param sName
			Name of the user property being modified.
		@param sValue
			Value of the user property being modified.
		@param sURI
			URI.
		@param bGlobal
			If the property is globally set, then use the preset value (<code>USER_PROPERTY_GLOBAL</code>); If the property is locally set, then use the preset value (<code>USER_PROPERTY_LOCAL</code>).
		
		@throws NullPointerException
			<pre>request cannot be null.</pre>
	*/
	public static void setUserProperty(
			final HttpServletRequest request,
			final String sName,
			final String sValue,
			final String sURI,
			final boolean bGlobal) {

		//check data integrity.
		if (request == null)throw new NullPointerException("request cannot be null.");
		if (bGlobal) {
			SessionUtilities.getUserProperties(request.getSession()).setGlobalProperty(sName, sValue);
		} else {
			SessionUtilities.getUserProperties(request.getSession()).setLocalProperty(sURI, sName, sValue);
		}

	}

	/**
		Sets the user property for the specified <i>URI</i> as a date.

		@param db
			Database.
		@param cn
			Connection.
		@param request
			The current HTTP Servlet request.
		@param sName
			Name of the user property being modified.
		@param tsDate
			Date/time.
		@param sURI
			URI.
			
		@throws SQLException
			a data access error occurred.
	*/
	public static void setUserPropertyAsDate(
			final IDatabase db,
			final Connection cn,
			final HttpServletRequest request,
			final String sName,
			final Date tsDate,
			final String sURI) throws SQLException, ApplicationException {

		SessionUtilities.getUserProperties(request.getSession()).setLocalPropertyAsDate(sURI, sName, tsDate);

	}

	/**
		Stores a set of specified user properties specified in <code>UserProperties.</code><br>
		
		@param db
			Database.
		@param cn
			Connection.
		@param objUserId
			User id of properties.
		@param up
			User properties
			
		@throws NullPointerException
			<pre>db and/or cn cannot be null.</pre>
		@throws NullPointerException
			<pre>objUserId cannot be null.</pre>
		@throws NullPointerException
			<pre>up cannot be null.</pre>
		@throws SQLException
			a data access error occurred.
	*/
	public static void storePropertiesWithCommit(
			final IDatabase db,
			final Connection cn,
			final Object objUserId,
			final UserProperties up) throws SQLException, ApplicationException {
		String[] asProperties;

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (objUserId == null)throw new NullPointerException("objUserId cannot be null.");
		if (up == null)throw new NullPointerException("up cannot be null.");

		//Get properties from UserProperties class.
		final Vector vProperties = new Vector();
		class UserPropertiesListener implements UserProperties.IPropertiesListener {
			public void property(String location, String property, String value) {
				vProperties.add(new String[] {location, property, value});
			}
		}
		up.enumerateAllProperties(new UserPropertiesListener());

		//Delete user properties for this user before inserting anything new.
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			SQL_DELETE_USER_PROPERTIES,
			new Object[] {objUserId},
			false);

		//Build batch update data for user properties.
		final Enumeration enumer = vProperties.elements();
		int i = 0;
		final Object[][] aoParameters = new Object[vProperties.size()][3];
		while (enumer.hasMoreElements()) {
			asProperties = (String[])enumer.nextElement();
			aoParameters[i] = new Object[] {objUserId, asProperties[0], asProperties[1], asProperties[2]};
			i++;
		}

		//Insert user properties for this user.
		Utils.executeBatchUpdateProcedureAndReturnRowCounts(
			db,
			cn,
			SQL_INSERT_USER_PROPERTY,
			aoParameters,
			false);

		db.commit(cn);

	}
	
	/**
		Removes all tblUserProperties entries whose property names start with any of the provided prefixes and whose values contain
		the provided <code>sPropertyValue</code>.
		
		@param db
			Database.
		@param cn
			Connection.
		@param asPropertyNamePrefixes
			Array of user property name prefixes.
		@param sPropertyValue
			Property value to use to determine which property entries to delete.
		
		@throws NullPointerException
			<code>asPropertyNamePrefixes cannot be null.</code>
		@throws NullPointerException
			<code>sPropertyValue cannot be null.</code>
		@throws NullPointerException
			<code>db and/or cn cannot be null.</code>
		@throws SQLException
			a data access error occurred.
	*/
	public static void removePrefixedPropertiesOfValue(final IDatabase db, final Connection cn, final String[] asPropertyNamePrefixes, final String sPropertyValue) throws SQLException, ApplicationException {
		
		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (asPropertyNamePrefixes == null)throw new NullPointerException("asPropertyNamePrefixes cannot be null.");
		if (sPropertyValue == null)throw new NullPointerException("sPropertyValue cannot be null.");
		
		final BatchUpdateProcedure bup = db.createBatchProcedure(
			cn,
			SQL_DELETE_PREFIXED_USER_PROPERTIES_OF_VALUE,
			-1);
		
		//attempt to execute the batched parameters.
		for (int i = 0; i < asPropertyNamePrefixes.length; i++) {
			if (asPropertyNamePrefixes[i] == null) {
				throw new NullPointerException("Values in asPropertyNamePrefixes array cannot be null.");
			}
			
			//add batch parameters.
			db.addBatchRow(
				bup,
				new Object[] {"%" + sPropertyValue + "%", asPropertyNamePrefixes[i] + "%"});
		}
		
		try {
			//execute batch updates.
			db.executeBatch(cn, bup);
			
		} finally {
			bup.close();
		}
		
	}

	/**
		Updates a user's cost.
		
		@param db
			Database.
		@param cn
			Connection.
		@param iUserIdOfUserPerformingAction
			User performing the action.
		@param iUserId
			User id.
		@param iCost
			User's new cost.
		@param iOldCost
			User's original cost.
			
		@throws NullPointerException
			<pre>db and/or cn cannot be null.</pre>
		@throws SQLException
			a data access error occurred.
	*/
	public static void updateCost(
		final IDatabase db,
		final Connection cn,
		final Integer iUserIdOfUserPerformingAction,
		final Integer iUserId,
		final Integer iCost,
		final Integer iOldCost
	) throws ApplicationException, SQLException {

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");

		//original form field values.
		final HashMap<String, Object> original = new HashMap<String, Object>();
		original.put("HourlyCost", iOldCost);

		//do the form field values match the database values?
		Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(
			db,
			cn,
			SQL_GET_USER_HOURLY_COST,
			new Object[] {iUserId},
			original);		

		//update the database with the new value.
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			SQL_UPDATE_USER_HOURLY_COST,
			new Object[] {iCost, iUserId},
			true);
		
		Event.logIfChanged(db, cn, iUserIdOfUserPerformingAction, EventType.EVENT_USER_HOURLY_COST_MODIFIED, iUserId, User.getUserName(db, cn, iUserId), "HourlyCost", iCost, iOldCost);

	}

	/**
		Updates the default availability template.

		@param db
			Database.
		@param cn
			Connection.
		@param iUserIdOfUserPerformingAction
			User id of the user performing the action.
 		@param iDay1Work
 			Day1Work
 		@param iOldDefaultDay1Work
 			Original form field Day1Work.
 		@param iDay2Work
 			Day2Work
 		@param iOldDefaultDay2Work
 			Original form field Day2Work
 		@param iDay3Work
 			Day3Work
 		@param iOldDefaultDay3Work
 			Original form field Day3Work.
		@param iDay4Work
 			Day4Work
 		@param iOldDefaultDay4Work
 			Original form field Day4Work
 		@param iDay5Work
 			Day5Work
 		@param iOldDefaultDay5Work
 			Original form field Day5Work.
		@param iDay6Work
 			Day6Work
 		@param iOldDefaultDay6Work
 			Original form field Day6Work
 		@param iDay7Work
 			Day7Work
 		@param iOldDefaultDay7Work
 			Original form field Day7Work.
			
		@throws NullPointerException
			<code> db and/or cn cannot be null.</code>	
	*/
	public static void updateDefaultAvailabilityTemplate(
		final IDatabase db,
		final Connection cn,
		final Integer iUserIdOfUserPerformingAction,
		final Integer iDay1Work,
		final Integer iOldDefaultDay1Work,
		final Integer iDay2Work,
		final Integer iOldDefaultDay2Work,
		final Integer iDay3Work,
		final Integer iOldDefaultDay3Work,
		final Integer iDay4Work,
		final Integer iOldDefaultDay4Work,
		final Integer iDay5Work,
		final Integer iOldDefaultDay5Work,
		final Integer iDay6Work,
		final Integer iOldDefaultDay6Work,
		final Integer iDay7Work,
		final Integer iOldDefaultDay7Work
	) throws SQLException, ApplicationException {

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");

		//original form field values.
		final HashMap<String, Object> write = new HashMap<String, Object>();
		write.put("Day1Work", iOldDefaultDay1Work);
		write.put("Day2Work", iOldDefaultDay2Work);
		write.put("Day3Work", iOldDefaultDay3Work);
		write.put("Day4Work", iOldDefaultDay4Work);
		write.put("Day5Work", iOldDefaultDay5Work);
		write.put("Day6Work", iOldDefaultDay6Work);
		write.put("Day7Work", iOldDefaultDay7Work);
		
		//do the form field values match the 'live' database values?
		Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(
			db,
			cn,
			SQL_GET_DEFAULT_WORKING_HOURS_FOR_ALL_USERS,
			null,
			write);

		//set the working hours for all users.
		//default template.
		final Integer iDefaultTemplateId = -1;
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			SQL_SET_DEFAULT_DAILY_WORKING_HOURS_FOR_ALL_USERS,
			new Object[] {iDay1Work, iDay2Work, iDay3Work, iDay4Work, iDay5Work, iDay6Work, iDay7Work, iDefaultTemplateId},
			true);

		final Integer[] changes = new Integer[] {iDay1Work, iDay2Work, iDay3Work, iDay4Work, iDay5Work, iDay6Work, iDay7Work};
		final Integer[] old_changes = new Integer[] {iOldDefaultDay1Work, iOldDefaultDay2Work, iOldDefaultDay3Work, iOldDefaultDay4Work, iOldDefaultDay5Work, iOldDefaultDay6Work, iOldDefaultDay7Work};

		for (int i = 0; i < changes.length; i++) {
			Event.logIfChanged(
					db,
					cn,
					iUserIdOfUserPerformingAction,
					EventType.EVENT_USERS_NORMAL_WORKING_HOURS_MODIFIED,
					null,
					null,
					DAYS_OF_WEEK[i],
					formatWorkValue(db, cn, changes[i]),
					formatWorkValue(db, cn, old_changes[i]));
		}
	}
	
	private static String formatWorkValue(IDatabase db, Connection cn, Integer work) throws SQLException, ApplicationException {
		final Map props = GlobalProperty.getGlobalPropertiesCached(db, cn);
		return String.valueOf(XMLGeneratorUtils.formatWorkValue(XMLGeneratorUtils.getFormatterForTimeUnit(props), props, 1, work.longValue()));
	}

	/**
		Updates a user with new information.

		@param db
			Database.
		@param cn
			Connection.
		@param request
			The current HTTP Servlet request.
		@param iUserIdOfUserPerformingAction
			Id of the user performing this action.
		@param iUserId
			User id.
		@param sUserName
			User name.
		@param sOldUserName
			Original form field user name.
		@param iGroupId
			Group id.
		@param iOldGroupId
			Original form field group id.
		@param fActiveUser
			Active user flag.
		@param fOldActiveUser
			Original form field active user flag.
			
		@throws NullPointerException
			<pre>db and/or cn cannot be null.</pre>
		@throws NullPointerException
			<pre>iUserId cannot be null.</pre>
		@throws NullPointerException
			<pre>sUserName cannot be null.</pre>
		@throws NullPointerException
			<pre>iGroupId cannot be null.</pre>
		@throws NullPointerException
			<pre>fActiveUser cannot be null.</pre>
		@throws ApplicationException
			The user name already exists. User names must be unique.
	*/
	public static void updateUserInDatabase(
		final IDatabase db,
		final Connection cn,
		final HttpServletRequest request,
		final Integer iUserIdOfUserPerformingAction,
		final Integer iUserId,
		final String sUserName,
		final String sOldUserName,
		final Integer iGroupId,
		final Integer iOldGroupId,
		final Boolean fActiveUser,
		final Boolean fOldActiveUser) throws SQLException, ApplicationException {

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (iUserId == null)throw new NullPointerException("iUserId cannot be null.");
		if (sUserName == null)throw new NullPointerException("sUserName cannot be null.");
		if (iGroupId == null)throw new NullPointerException("iGroupId cannot be null.");
		if (fActiveUser == null)throw new NullPointerException(" fActiveUser cannot be null.");

		/*
			If the specified username differs case insensitively from the original form field
			username, check that there isn't an existing record in the database whose username
			matches the specified username.
		*/
		if (!sUserName.equalsIgnoreCase(sOldUserName) && Utils.recordExists(db, cn, User.SQL_DOES_USERNAME_EXIST, new Object[] {sUserName})) throw new ApplicationException(-11006);//raise application error.

		//exclude special administration user
		if ((iUserId.intValue() == Constants.ADMIN_USER) && (iGroupId.equals(iOldGroupId) == false)) {
			throw new ApplicationException(-11042);
		}

		//exclude special administration user
		if ((iUserId.intValue() == Constants.ADMIN_USER) && (fActiveUser.equals(Constants.USER_INACTIVE_FLAG))) {
			throw new ApplicationException(-11043);
		}

		
		//original form field values.
		final HashMap<String, Object> original = new HashMap<String, Object>(3);
		original.put("UserName", sOldUserName);
		original.put("Active", fOldActiveUser);
		original.put("GroupId", iOldGroupId);

		//do the form field values match the database values?
		Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(
			db,
			cn,
			SQL_GET_USER_DETAILS,
			new Object[] {iUserId},
			original);

		//Check that the user has permission to update the details. User name and group may be updated.
		checkUserHasPermissionToUpdateUserDetails(db, cn, request, iUserIdOfUserPerformingAction, iUserId, sUserName, sOldUserName, iGroupId);

		//update the database with the new values.
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			SQL_UPDATE_USER_DETAILS,
			new Object[] {sUserName,  iGroupId, fActiveUser, iUserId},
			true);

		//log as event.
		Event.logIfChanged(db, cn, iUserIdOfUserPerformingAction, EventType.EVENT_USER_MODIFIED, iUserId, sUserName, "UserName", sUserName, sOldUserName);
		Event.logIfChanged(db, cn, iUserIdOfUserPerformingAction, EventType.EVENT_USER_MODIFIED, iUserId, sUserName, "Active", fActiveUser.toString(), fOldActiveUser.toString());
		Event.logIfChanged(db, cn, iUserIdOfUserPerformingAction, EventType.EVENT_USER_MODIFIED, iUserId, sUserName, "GroupId", iGroupId.toString(), iOldGroupId.toString());

	}

	/**
		Updates a user's password.

		@param db
			Database.
		@param cn
			Connection.
		@param iUserIdOfUserPerformingAction
			ID of the user performing this action.
		@param iUserId
			User id.
		@param sNewPasswordHash
			Updated password hash.
		@param sOriginalPasswordHash
			Original password hash.
			
		@throws NullPointerException
			<pre>db and/or cn cannot be null.</pre>
		@throws NullPointerException
			<pre>iUserId cannot be null.</pre>
		@throws SQLException
			a data access error occurred.
	*/
	public static void updateUserPasswordInDatabase(
			final IDatabase db,
			final Connection cn,
			final Integer iUserIdOfUserPerformingAction,
			final Integer iUserId,
			final String sNewPasswordHash,
			final String sOriginalPasswordHash) throws SQLException, ApplicationException {

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (iUserId == null)throw new NullPointerException("iUserId cannot be null.");

		//If the user entered a password, then update the password. Should not assume new database passwords will be stored as a hash - it is up to the caller to ensure this.
		if (!sOriginalPasswordHash.equals(sNewPasswordHash)) {
			Utils.executeUpdateProcedureAndReturnRowCount(db, cn, User.SQL_UPDATE_USER_PASSWORD, new Object[] {sNewPasswordHash, iUserId}, true);

			//log as event.
			Event.log(db, cn, iUserIdOfUserPerformingAction, EventType.EVENT_USER_PASSSWORD_MODIFIED, iUserId, User.getUserName(db, cn, iUserId), null, null, null);
		}

	}

	/**
		Checks if a user exists.

		@param db
			Database.
		@param cn 
			Connection.
		@param iUserId
			User id. If this is <b>null</b>, then <b>false</b> is returned.

		@return
			<b>true</b> if the specified user exists, otherwise <b>false</b> is returned.
			
		@throws NullPointerException
			<pre>db and/or cn cannot be null.</pre>
		@throws SQLException
			a data access error occurred.
	*/
	public static boolean userExists(
		final IDatabase db,
		final Connection cn,
		final Integer iUserId
	) throws ApplicationException, SQLException {

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");

		//return true if the iUserId is not null and DOES_USER_EXIST query returns a record.
		return iUserId != null && Utils.recordExists(db, cn, SQL_DOES_USER_EXIST, new Object[] {iUserId});

	}

	/*
		Utility routines:
	*/

	public static Integer createContactInDatabase(
			final IDatabase db,
			final Connection cn,
			final Integer iContactTypeId,
			final String sFirstname,
			final String sLastname,
			final String sEmail,
			final String sJobTitle,
			final String sCompany,
			final String sAddress1,
			final String sAddress2,
			final String sCity,
			final String sState,
			final String sPostcode,
			final Integer iCountry,
			final String sPhoneBusiness,
			final String sPhoneBusinessFax,
			final String sNotes) throws SQLException, ApplicationException {
		
		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		
		//create new contact record.
		return Utils.executeUpdateProcedureAndReturnIdentity(
			db,
			cn,
			User.SQL_CREATE_CONTACT,
			new Object[] {
				sFirstname,
				sLastname,
				sJobTitle,
				sCompany,
				sPhoneBusiness,
				sPhoneBusinessFax,
				sEmail,
				iContactTypeId,
				sAddress1,
				sAddress2,
				sCity,
				sState,
				sPostcode,
				iCountry,
				sNotes});
	}

	public static Integer createUserInDatabase(
			final IDatabase db,
			final Connection cn,
			final String sUserName,
			final Integer iGroupId,
			final String sPassword,
			final Integer iContactId,
			final Boolean fActive,
			final Boolean bPasswordIsHashed) throws ApplicationException, SQLException {
		
		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		
		//check that a user doesn't already exist with this user name.
		if (Utils.recordExists(db, cn, SQL_DOES_USERNAME_EXIST, new Object[] {sUserName})) {
			throw new ApplicationException(-11006);
		}
				
		//create new user record with the default hourly cost.
		return Utils.executeUpdateProcedureAndReturnIdentity(
			db,
			cn,
			User.SQL_CREATE_USER,
			new Object[] {
				sUserName,
				bPasswordIsHashed.booleanValue() ? sPassword : getMessageHash(sPassword),
				iGroupId,
				iContactId,
				Integer.valueOf(5000),
				fActive,
				DateUtils.getStartOfDay(DateUtils.getNewUTCGregorianCalendar(Admin.getTimestampOfEarliestUseOfDatabase(db, cn)))});
				
	}

	/**
		Gets the string representation of the bytes.
		
		@param b
			Bytes array to be converted.

		@return 
			A <code>String</code> return the hex value of a number in a <code>byte</code> array.
	*/
	private static String toHexString(final byte[] b) {
		final StringBuffer sb;
		
		final char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	    sb = new StringBuffer(b.length * 2);

	    for(int i = 0; i < b.length; i++) {
	        sb.append(hexDigit[(b[i] & 0xf0) >>> 4]);
	        sb.append(hexDigit[b[i] & 0x0f]);
	    }
	    
	    return sb.toString();
	}

	public static String getUserPasswordHash(final IDatabase db, final Connection cn, final Integer iUserId) throws SQLException, ApplicationException, NumberFormatException {
		return (String)getUserField(db, cn, iUserId, "PasswordHash");
	}

	public static Integer getGroupId(final IDatabase db, final Connection cn, final Integer iUserId) throws SQLException, ApplicationException {
		return (Integer)getUserField(db, cn, iUserId, "GroupId");
	}
	
	public static String getUserName(final IDatabase db, final Connection cn, final Integer iUserId) throws SQLException, ApplicationException {
		return (String)getUserField(db, cn, iUserId, "UserName");
	}

	/**
	 * Gets the contact id of a user; provided for convenience.
	 */
	public static Integer getContactId(final IDatabase db, final Connection cn, final Integer iUserId) throws SQLException, ApplicationException {
		return (Integer)getUserField(db, cn, iUserId, "ContactId");		
	}

	/**
		Gets the work journal lock date for a particular user.
		
		@param db
			Database.
		@param cn
			Connection.
		@param iUserId
			User id.
		
		@return
			<tt>java.sql.Timestamp</tt>.
			
		@throws NullPointerException
			<code> db and/or cn cannot be null.</code>
			
		@see #updateWorkJournalLockDate(IDatabase,Connection,Integer,Integer,Timestamp,Timestamp)
	*/
	public static Timestamp getWorkJournalLockDate(final IDatabase db, final Connection cn, final Integer iUserId) throws SQLException, ApplicationException {
		return (Timestamp)getUserField(db, cn, iUserId, "WorkJournalLockDate");
	}

	/**
		Updates the Work Journal lock date.
		
		@param db
			Database.
		@param cn
			Connection.
		@param iUserIdOfUserPerformingAction
			The id of the user performing this action.
		@param iUserId
			User id.
		@param tsLockDate
			Work journal lock date.
		@param tsOriginalLockDate		
			Original work journal lock date.
	*/
	public static void updateWorkJournalLockDate(
		final IDatabase db,
		final Connection cn,
		final Integer iUserIdOfUserPerformingAction,
		final Integer iUserId,
		final Timestamp tsLockDate,
		final Timestamp tsOriginalLockDate
	) throws ApplicationException, SQLException {
		
		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");
		if (tsLockDate == null)throw new NullPointerException("WorkJournalLockDate cannot be null.");
		if (tsLockDate.after(DateUtils.getStartOfDay(DateUtils.getNewUTCGregorianCalendar()))) {
			throw new ApplicationException(-12073);
		}
		
		//original form field values.
		final HashMap<String, Object> original = new HashMap<String, Object>(1);
		original.put("WorkJournalLockDate", tsOriginalLockDate);

		//do the form field values match the database values?
		Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(
			db,
			cn,
			SQL_GET_USER_DETAILS,
			new Object[] {iUserId},
			original);
		
		//update database.
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			User.SQL_UPDATE_USER_WORK_JOURNAL_LOCK_DATE,
			new Object[] {tsLockDate, iUserId},
			true);
		
		//log as event.
		Event.logIfChanged(
			db,
			cn,
			iUserIdOfUserPerformingAction,
			EventType.EVENT_USER_MODIFIED,
			iUserId,
			getUserName(db, cn, iUserId),
			"WorkJournalLockDate",
			tsLockDate,
			tsOriginalLockDate);
		
	}

	/**
		Gets all usernames of users stored in the database.

		@param db
			Database.
		@param cn
			Connection.

		@return
			A <code>InMemoryKeyedResultSet</code> result set containing the usernames of users stored in the database.
			
		@throws NullPointerException
			<code> db and/or cn must not be null.</code>
		@throws SQLException
			a data access error occurred.
	*/
	public static InMemoryKeyedResultSet getUserNames(
			final IDatabase db,
			final Connection cn) throws ApplicationException, SQLException {

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn must not be null.");
		
		final Procedure procedure = new QueryProcedure(SQL_GET_USERNAMES, 0);
		
		try {
			//execute procedure.
			db.execute(cn, procedure);
			
			//get in memory keyed result set.
			return new InMemoryKeyedResultSet("UserId", db, procedure.getResultSet(), 10);
					
		} finally {
			procedure.close();
		}
		
	}

	/**
		Gets a user id of the user specified by their username.

		@param db
			Database.
		@param cn
			Connection.
		@param sUserName
			Username.

		@return
			User's id or <code>null</code> if they do not exist.
			
		@throws NullPointerException
			<code> db and/or cn cannot be null.</code>
		@throws SQLException
			a data access error occurred.
	*/
	public static Integer getUserIdByUserName(
			final IDatabase db,
			final Connection cn,
			final String sUserName) throws SQLException, ApplicationException {

		//check data integrity.
		if (db == null || cn == null)throw new NullPointerException("db and/or cn cannot be null.");

		//get user id.
		return (Integer)Utils.getRecordItem(
			db,
			cn,
			SQL_GET_USERID_FROM_USERNAME,
			new Object[] {sUserName.toUpperCase()}, "UserId");

	}

	/**
		Class storing user allocation data.
	*/
	public static class Allocation {

		protected Date m_date = null;
		protected Integer m_iAllocation = null;
		protected Integer m_iProjectPlanId = null;

		public Allocation(final Date m_date, final Integer m_iAllocation, final Integer m_iProjectPlanId) {
			this.m_date = (Date)m_date.clone();
			User.setTimeValuesToZero(this.m_date);
			this.m_iAllocation = m_iAllocation;
			this.m_iProjectPlanId = m_iProjectPlanId;
		}

	}

}
