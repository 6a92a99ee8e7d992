package com.valdalor.webapp.ketura.licence.runtime;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Admin;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;

/**
 * A signed licence that records expiry, support expiry, licensed hosts and maximum active users.
 * Every field is validated when the object is constructed.
 */
public class KeturaLicenceFile extends LicenceFile {
	// --------------------------------------------------------------------------------------------------------------------
	// Constants.
	// --------------------------------------------------------------------------------------------------------------------

	// Used to work out how many days until the Ketura licence expires. If the
	// licence has less than this number of days to go, then the Ketura licence
	// is considered to have nearly expired.
	private static final int DAYS_LICENCE_EXPIRY_WARNING = 30;

	// When the Ketura support contract has less than
	// DAYS_SUPPORT_EXPIRY_WARNING days to expire, the support contract is
	// considered to have nearly expired.
	// Used by the hasSupportNearlyExpired() function.
	private static final int DAYS_SUPPORT_EXPIRY_WARNING = 30;

	// Grace period after the support contract expiry: in order for a build to
	// be supported, the build timestamp minus the number of days defined by
	// DAYS_UPGRADE_GRACE_AFTER_SUPPORT_EXPIRY must be earlier than the support
	// contract expiry date.
	private static final int DAYS_UPGRADE_GRACE_AFTER_SUPPORT_EXPIRY = 30;

	public static final String FIELD_NAME_CONTACT_EMAIL_1 = "ContactEmail1";
	public static final String FIELD_NAME_CONTACT_EMAIL_2 = "ContactEmail2";
	public static final String FIELD_NAME_LICENCE_EXPIRES = "LicenceExpires";
	public static final String FIELD_NAME_LICENCE_ID = "LicenceId";
	public static final String FIELD_NAME_LICENCE_TYPE = "LicenceType";
	public static final String FIELD_NAME_LICENSED_HOSTS = "LicensedHosts";
	public static final String FIELD_NAME_LICENSED_TO = "LicensedTo";
	public static final String FIELD_NAME_MAX_ACTIVE_USERS = "MaxActiveUsers";
	public static final String FIELD_NAME_SUPPORT_EXPIRES = "SupportExpires";

	// When the LicensedHosts licence field contains this value in any position
	// within the field, licensing checks based on licensed hosts can be ignored.
	private static final String FIELD_VALUE_ANY_LICENSED_HOST = "Any";
	// This value can be specified in either the LicenceExpires Ketura licence
	// field
	// or the SupportExpires field.
	// When the Ketura application encounters the string, Never, in either of these
	// fields, it will interpret this to mean that the licence or support never
	// expires.
	private static final String FIELD_VALUE_NEVER = "Never";

	// The Ketura licence can limit the number of active users. When the
	// MaxActiveUsers licence field contains the "Unlimited" string value, the
	// maximum number of active users is set to UNLIMITED_MAX_ACTIVE_USERS.
	private static final String FIELD_VALUE_UNLIMITED = "Unlimited";

	// The separator character between licensed server hostnames or IP addresses in
	// the Ketura licence in the LicensedHosts field. Used for tokenising the
	// string value.
	private static final String LICENSED_HOSTS_SEPARATOR_CHAR = ",";

	// Used to convert milliseconds to a number of days.
	private static final long MILLISECONDS_IN_A_DAY = 24 * 60 * 60 * 1000;

	// To represent that a licence never expires, a single Timestamp object
	// is created here. If the licence expiry date is defined as "Never", this
	// value is used to represent the expiration.
	private static final Timestamp NEVER_EXPIRES = new Timestamp(Long.MAX_VALUE);

	// This constant is the servlet context attribute name of the KeturaLicenceFile
	// object that was verified at logon.
	//
	// See the putKeturaLicenceFileObjectIntoServletContext and
	// getKeturaLicenceFileObjectFromServletContext static methods.
	private static final String SERVLET_CONTEXT_ATTRIBUTE_KETURA_LICENCE_VERIFIED_AT_LOGON = KeturaLicenceFile.class
			.getName() + "#LicenceVerifiedAtLogon";

	// This value is best thought of as 'unlimited'.
	private static final long UNLIMITED_MAX_ACTIVE_USERS = Long.MAX_VALUE;

	// --------------------------------------------------------------------------------------------------------------------
	// Member data.
	// --------------------------------------------------------------------------------------------------------------------

	private String[] m_asLicensedHosts;
	private boolean m_fValidForAnyHost;
	private long m_lMaxActiveUsers;
	private Timestamp m_tsLicenceExpires;
	private Timestamp m_tsSupportExpires;

	// --------------------------------------------------------------------------------------------------------------------
	// Constructors.
	// --------------------------------------------------------------------------------------------------------------------

	public KeturaLicenceFile(final IDatabase database, final Connection connection, final ServletContext servletContext, final File fileLicence)
			throws ApplicationException, SQLException {
		super(fileLicence);
		// Relative "+N" expiry dates in the licence are counted from the timestamp returned here.
		initializeMembers(database, connection, Admin.getTimestampOfEarliestUseOfDatabaseOrNow(database, connection),
				getBuildTimestampIfValid(servletContext));
	}

	/**
	 * The build timestamp signature is verified during construction. A mismatch makes construction
	 * throw, and no object is created.
	 */
	public KeturaLicenceFile(final IDatabase database, final Connection connection, final ServletContext servletContext, final InputStream streamLicence)
			throws ApplicationException, SQLException {
		super(streamLicence);
		initializeMembers(database, connection, Admin.getTimestampOfEarliestUseOfDatabaseOrNow(database, connection),
				getBuildTimestampIfValid(servletContext));
	}

	public KeturaLicenceFile(final IDatabase database, final Connection connection, final ServletContext servletContext, final SortedMap mapLicenceText,
			final String strSignature) throws ApplicationException, SQLException {
		super(mapLicenceText, strSignature);
		initializeMembers(database, connection, Admin.getTimestampOfEarliestUseOfDatabaseOrNow(database, connection),
				getBuildTimestampIfValid(servletContext));
	}

	public KeturaLicenceFile(final IDatabase database, final Connection connection, final ServletContext servletContext, final String strLicenceText)
			throws ApplicationException, SQLException {
		super(strLicenceText);
		initializeMembers(database, connection, Admin.getTimestampOfEarliestUseOfDatabaseOrNow(database, connection),
				getBuildTimestampIfValid(servletContext));
	}

	/**
	 * These constructors take the build timestamp as given, without checking it against a
	 * signature.
	 */
	public KeturaLicenceFile(final IDatabase database, final Connection connection, final Timestamp tsApplicationBuild, final File fileLicence)
			throws ApplicationException, SQLException {
		super(fileLicence);
		initializeMembers(database, connection, Admin.getTimestampOfEarliestUseOfDatabaseOrNow(database, connection), tsApplicationBuild);
	}

	public KeturaLicenceFile(final IDatabase database, final Connection connection, final Timestamp tsApplicationBuild, final InputStream streamLicence)
			throws ApplicationException, SQLException {
		super(streamLicence);
		initializeMembers(database, connection, Admin.getTimestampOfEarliestUseOfDatabaseOrNow(database, connection), tsApplicationBuild);
	}

	public KeturaLicenceFile(final IDatabase database, final Connection connection, final Timestamp tsApplicationBuild, final SortedMap mapLicenceText,
			final String strSignature) throws ApplicationException, SQLException {
		super(mapLicenceText, strSignature);
		initializeMembers(database, connection, Admin.getTimestampOfEarliestUseOfDatabaseOrNow(database, connection), tsApplicationBuild);
	}

	public KeturaLicenceFile(final IDatabase database, final Connection connection, final Timestamp tsApplicationBuild, final String strLicenceText)
			throws ApplicationException, SQLException {
		super(strLicenceText);
		initializeMembers(database, connection, Admin.getTimestampOfEarliestUseOfDatabaseOrNow(database, connection), tsApplicationBuild);
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Static methods.
	// --------------------------------------------------------------------------------------------------------------------

	/**
	 * This function verifies that the {@code BuildTimestamp} init parameter is
	 * consistent with the {@code Signature} init parameter for the build timestamp.
	 * 
	 * If they match, a {@code Timestamp} object is created from the build
	 * timestamp parsed as UTC.
	 * 
	 * @param servletContext an object of a Servlet context that contains build
	 *                       timestamp
	 * @return a {@code Timestamp} set to the time of the application build.
	 * @throws ApplicationException if the signature is not a digital signature
	 *                              for the build timestamp.
	 */
	private static final Timestamp getBuildTimestampIfValid(final ServletContext servletContext) throws ApplicationException {
		final String strBuildTimestamp = servletContext.getInitParameter("BuildTimestamp");
		final String strSignature = servletContext.getInitParameter("Signature");
		// The signature must be checked before the text is parsed, so that a build timestamp that
		// does not match its signature is never turned into a Timestamp.
		verifyBuildTimestampSignature(strBuildTimestamp, strSignature);

		// The signature covers only the init parameter text. The ".000" milliseconds part is
		// appended after verification.
		return new Timestamp(DateUtils.parseUTCTimestamp(strBuildTimestamp + ".000").getTimeInMillis());
	}

	// Returns null if a timestamp equals a value set to represent the
	// fact that it never expires.
	private static final Timestamp getExpiryTimestamp(final Timestamp ts) {
		// Callers receive null for "Never" rather than the Long.MAX_VALUE marker.
		if (NEVER_EXPIRES.equals(ts)) {
			return null;
		}
		return ts;
	}

	// This method searches a Servlet context for an object of the
	// KeturaLicenceFile type that was put in the Servlet context.
	public static final synchronized KeturaLicenceFile getKeturaLicenceFileObjectFromServletContext(final ServletContext servletContext) throws ApplicationException {
		final Object obj = servletContext.getAttribute(SERVLET_CONTEXT_ATTRIBUTE_KETURA_LICENCE_VERIFIED_AT_LOGON);
		// This also covers an absent attribute, where getAttribute gives null and the error is
		// thrown.
		if (!(obj instanceof KeturaLicenceFile)) {
			throw new ApplicationException(-10000,
					"Expected KeturaLicenceFile could not be found in attribute of given ServletContext object");
		}
		return (KeturaLicenceFile) obj;
	}

	public static boolean isBuildTimestampSignatureValid(final String strBuildTimestamp, final String strSignature) throws ApplicationException {
		final SortedMap map = new TreeMap();
		map.put("BuildTimestamp", strBuildTimestamp);
		// The signature is checked over a one-entry sorted map keyed "BuildTimestamp", which is
		// the same map form used for licence text.
		return VerifySignature.isSignatureValid(map, strSignature);
	}

	/**
	 * Synchronized on the class together with the getter, so a put and a get never run at the same
	 * time through these two methods.
	 */
	public static final synchronized void putKeturaLicenceFileObjectIntoServletContext(final ServletContext servletContext, final KeturaLicenceFile keturaLicenceFile) {
		servletContext.setAttribute(SERVLET_CONTEXT_ATTRIBUTE_KETURA_LICENCE_VERIFIED_AT_LOGON, keturaLicenceFile);
	}

	private static void verifyBuildTimestampSignature(final String strBuildTimestamp, final String strSignature) throws ApplicationException {
		if (!isBuildTimestampSignatureValid(strBuildTimestamp, strSignature)) {
			throw new ApplicationException(-10000, "Build timestamp does not match the signature.");
		}
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Member functions.
	// --------------------------------------------------------------------------------------------------------------------

	private final Timestamp calculateExpiryDate(final Timestamp timestampCalculationStart, final String strLicenceExpiryFieldName)
			throws ApplicationException, SQLException {
		String strExpiryDate;

		// Three forms are accepted: "Never" (in any case), "+N" days counted from
		// timestampCalculationStart, or a yyyy-MM-dd date. All other values fail in the date
		// parse.
		strExpiryDate = getLicenceField(strLicenceExpiryFieldName).trim();

		// Licence field contains text, Never.
		if (strExpiryDate.equalsIgnoreCase(FIELD_VALUE_NEVER)) {
			return NEVER_EXPIRES;
		}

		// Licence field contains entry such as "+365".
		if (strExpiryDate.startsWith("+")) {
			int        iDaysFromTimestampToEndOfLicence;
			GregorianCalendar gregorianCalendar;

			try {
				// The text after "+" is trimmed, so "+ 30" is accepted. "+-5" parses to -5 and
				// gives a date five days before the start.
				iDaysFromTimestampToEndOfLicence = Integer.parseInt(strExpiryDate.substring(1).trim());
			} catch (final NumberFormatException e) {
				throw new ApplicationException("Number format exception occurred when parsing the number of days to "
						+ "expiry for a licence expiry date of the " + strLicenceExpiryFieldName + " field.", e);
			}

			// Add onto the timestamp passed in the number of days specified in the
			// licence.
			gregorianCalendar = DateUtils.getNewApplicationGregorianCalendar(timestampCalculationStart);
			assert gregorianCalendar != null;
			// For example, "+365" gives the end of the day 365 calendar days after
			// timestampCalculationStart.
			gregorianCalendar.add(Calendar.DAY_OF_MONTH, iDaysFromTimestampToEndOfLicence);

			// Date now set to number of days in future, so adjust to end of day.
			return DateUtils.getEndOfDay(gregorianCalendar);
		}

		// Expiry date is a numeric date using the yyyy-MM-dd format.
		try {
			// Calendar.MONTH is zero-based, hence the +1 when the parsed date is rebuilt in the
			// application calendar at 23:59:59.
			final GregorianCalendar gregorianCalendarLicenceEnd = DateUtils.parseDate(strExpiryDate, "yyyy-MM-dd", Locale.UK);

			// Adjust this to the end of the given day the end of the
			// licence is set to.
			return DateUtils.getEndOfDay(DateUtils.getNewApplicationGregorianCalendar(gregorianCalendarLicenceEnd.get(Calendar.YEAR),
					gregorianCalendarLicenceEnd.get(Calendar.MONTH) + 1, gregorianCalendarLicenceEnd.get(Calendar.DAY_OF_MONTH), 23, 59, 59));
		} catch (final ApplicationException e) {
			// The field name is added so the message shows which of the two expiry fields failed
			// to parse.
			throw new ApplicationException("Could not parse a UTC expiry date in the licence for the " + strLicenceExpiryFieldName + " field.", e);
		}
	}

	/**
	 * Fields are checked in this order, and only the first missing one is reported.
	 */
	private final void checkOtherStringFieldsExist() throws ApplicationException {
		if (getLicenceType() == null) {
			throw new ApplicationException(-10000, "LicenceType field missing from licence.");
		} else if (getLicensedTo() == null) {
			throw new ApplicationException(-10000, "LicensedTo field missing from licence.");
		} else if (getPrimaryContactEmail() == null) {
			throw new ApplicationException(-10000, "ContactEamil1 field missing from licence.");
		} else if (getSecondaryContactEmail() == null) {
			throw new ApplicationException(-10000, "ContactEmail2 field missing from licence.");
		}
	}

	public final boolean doesLicenceSupportMoreThanNumberOfActiveUsers(final int iNumberOfActiveUsers) throws SQLException, ApplicationException {
		// Strictly less than the maximum. With a maximum of 10, 9 gives true and 10 gives false.
		return iNumberOfActiveUsers < getMaxActiveUsers();
	}

	public final boolean doesLicenceSupportNumberOfActiveUsers(final int iNumberOfActiveUsers) throws SQLException, ApplicationException {
		// At most the maximum. With a maximum of 10, 10 gives true and 11 gives false.
		return iNumberOfActiveUsers <= getMaxActiveUsers();
	}

	public final boolean doesSupportNeverExpire() {
		return m_tsSupportExpires.equals(KeturaLicenceFile.NEVER_EXPIRES);
	}

	private final long calculateNumberOfDaysToExpiryDate(final Timestamp expiryDate) {
		if (expiryDate.equals(NEVER_EXPIRES)) {
			// For "Never", Long.MAX_VALUE is returned directly instead of a day count, so callers
			// can compare against that value.
			return expiryDate.getTime();
		}
		// Both times are taken at end of day, and the division truncates toward zero. An expiry at
		// the end of today gives 0, and one at the end of tomorrow gives 1.
		return (expiryDate.getTime() - DateUtils.getEndOfDay(DateUtils.getNewApplicationGregorianCalendar()).getTime()) / MILLISECONDS_IN_A_DAY;
	}

	/**
	 * Calculates the number of days from now (i.e., the present time on the clock
	 * of the Ketura server) until the time the Ketura licence expires.
	 *
	 * @return the number of days until the current instance of the Ketura licence
	 *         expires, or Long.MAX_VALUE if the licence is set to never expire.
	 */
	public final long calculateNumberOfDaysToLicenceExpiry() {
		return calculateNumberOfDaysToExpiryDate(m_tsLicenceExpires);
	}

	/**
	 * Calculates the number of days from now (i.e., the present time on the clock
	 * of the Ketura Server) until the time the Ketura support contract expires.
	 *
	 * @return the number of days until the support contract expires, or
	 *         Long.MAX_VALUE if the support contract is set to never expire.
	 */
	public final long calculateNumberOfDaysToSupportExpiry() {
		return calculateNumberOfDaysToExpiryDate(m_tsSupportExpires);
	}

	public final Timestamp getLicenceExpiryTimestamp() {
		return getExpiryTimestamp(m_tsLicenceExpires);
	}

	/**
	 * Each Ketura licence has an id associated with it which identifies that
	 * licence.
	 *
	 * @return a number representing the licence.
	 *
	 * @throws ApplicationException in the unexpected event that the licence id
	 *                              cannot be parsed.
	 */
	public final long getLicenceId() throws ApplicationException {
		try {
			return Long.parseLong(getLicenceField(FIELD_NAME_LICENCE_ID).trim());
		} catch (final NumberFormatException e) {
			throw new ApplicationException("Failed to parse the licence id of a Ketura licence.", e);
		}
	}

	public final String getLicenceType() {
		return getLicenceField(FIELD_NAME_LICENCE_TYPE).trim();
	}

	public final String getLicensedHosts() {
		// Hosts are rejoined with ", ", so the spacing can differ from the licence text.
		return StringUtils.join(m_asLicensedHosts, LICENSED_HOSTS_SEPARATOR_CHAR + " ");
	}

	public final String getLicensedTo() {
		return getLicenceField(FIELD_NAME_LICENSED_TO).trim();
	}

	public final long getMaxActiveUsers() {
		return m_lMaxActiveUsers;
	}

	public final String getPrimaryContactEmail() {
		return getLicenceField(FIELD_NAME_CONTACT_EMAIL_1).trim();
	}

	public final String getSecondaryContactEmail() {
		return getLicenceField(FIELD_NAME_CONTACT_EMAIL_2).trim();
	}

	public final Timestamp getSupportExpiryTimestamp() {
		return getExpiryTimestamp(m_tsSupportExpires);
	}

	public final boolean hasLicenceExpired() {
		final Timestamp timestamp = DateUtils.getCurrentDateTimeAsTimestamp();
		// The comparison is strict, so the licence is not expired at the exact expiry instant, and
		// NEVER_EXPIRES is never passed.
		return timestamp.after(m_tsLicenceExpires);
	}

	/**
	 * Function determines whether the Ketura licence is expiring soon. This is
	 * defined as having less than DAYS_LICENCE_EXPIRY_WARNING days to expiry
	 * while not yet having expired.
	 *
	 * @return true if this Ketura licence has less than DAYS_LICENCE_EXPIRY_WARNING
	 *         days remaining. false if not.
	 */
	public final boolean hasLicenceNearlyExpired() {
		final Timestamp now = DateUtils.getCurrentDateTimeAsTimestamp();
		// True only inside the last 30 days before expiry and only while the expiry is still in
		// the future. For a licence that never expires, Long.MAX_VALUE minus 30 days is still
		// beyond any current time, so this returns false.
		return now.getTime() > (m_tsLicenceExpires.getTime() - (KeturaLicenceFile.DAYS_LICENCE_EXPIRY_WARNING * MILLISECONDS_IN_A_DAY))
				? now.before(m_tsLicenceExpires) ? true : false : false;
	}

	public final boolean hasSupportExpired() {
		final Timestamp timestamp = DateUtils.getCurrentDateTimeAsTimestamp();
		return timestamp.after(m_tsSupportExpires);
	}

	/**
	 * Function determines whether the Ketura support contract is expiring soon.
	 * This is defined as having less than DAYS_SUPPORT_EXPIRY_WARNING days to
	 * expiry while not yet having expired.
	 *
	 * @return true if this Ketura licence has less than
	 *         DAYS_SUPPORT_EXPIRY_WARNING days remaining. false if not.
	 */
	public final boolean hasSupportNearlyExpired() {
		final Timestamp now = DateUtils.getCurrentDateTimeAsTimestamp();
		// Same 30-day window as hasLicenceNearlyExpired, applied to the support expiry. It is
		// false for support that never expires.
		return now.getTime() > (m_tsSupportExpires.getTime() - (KeturaLicenceFile.DAYS_SUPPORT_EXPIRY_WARNING * MILLISECONDS_IN_A_DAY))
				? now.before(m_tsSupportExpires) ? true : false : false;
	}

	private final void initializeLicensedHostsMember() throws ApplicationException {
		String strLicensedHosts;
		StringTokenizer stringTokenizer;
		int iTokenCount;
		ArrayList arrayList;

		// Each comma-separated token is trimmed and empty tokens are dropped. For example, "host1,
		// ,Any" keeps "host1" and "Any".
		strLicensedHosts = getLicenceField(FIELD_NAME_LICENSED_HOSTS);
		stringTokenizer = new StringTokenizer(strLicensedHosts, LICENSED_HOSTS_SEPARATOR_CHAR);

		// Pre-allocate space for all tokens so the ArrayList won't have to resize.
		iTokenCount = stringTokenizer.countTokens();
		arrayList = new ArrayList(iTokenCount);

		while (stringTokenizer.hasMoreTokens()) {
			final String strHost = stringTokenizer.nextToken().trim();
			if (strHost.length() != 0) {
				arrayList.add(strHost);
			}

			// "Any" in any position sets the flag, and it also stays in the host list.
			if (strHost.equalsIgnoreCase(FIELD_VALUE_ANY_LICENSED_HOST)) {
				m_fValidForAnyHost = true;
			}
		}

		// Make sure there were valid tokens.
		if (arrayList.size() == 0) {
			// A field made only of separators or blanks, such as " , ,", leaves no hosts and is
			// rejected.
			throw new ApplicationException(-10000, "Ketura licence is incomplete. No hosts have been defined");
		}

		// Store the licensed hosts as a String array.
		m_asLicensedHosts = (String[]) arrayList.toArray(new String[arrayList.size()]);
	}

	// Read, interpret and further validate the number of active users field in the
	// Ketura licence.
	private final void initializeMaxActiveUsersMember() throws ApplicationException {
		final String strMaxActiveUsersField = getLicenceField(FIELD_NAME_MAX_ACTIVE_USERS).trim();

		// "Unlimited" matches in any case and maps to Long.MAX_VALUE. A numeric field equal to
		// Long.MAX_VALUE reads as unlimited too.
		if (FIELD_VALUE_UNLIMITED.equalsIgnoreCase(strMaxActiveUsersField)) {
			m_lMaxActiveUsers = UNLIMITED_MAX_ACTIVE_USERS;
			return;
		}

		try {
			// Values beyond the long range raise NumberFormatException and are reported below as a
			// parse failure.
			m_lMaxActiveUsers = Long.parseLong(strMaxActiveUsersField);
		} catch (final NumberFormatException e) {
			throw new ApplicationException("Cannot parse the number of max active users in " + "licence.", e);
		}

		// A licence with zero or fewer maximum active users is rejected.
		if (m_lMaxActiveUsers <= 0) {
			throw new ApplicationException(-10000,
					"Cannot create Ketura licence " + "object whose maximum active users field is set to less " + "than or equal to zero.");
		}
	}

	// timestampCalculationStart - the timestamp from which relative expiry dates
	// are calculated.
	private final void initializeMembers(final IDatabase database, final Connection connection, final Timestamp timestampCalculationStart, final Timestamp timestamp)
			throws ApplicationException, SQLException {
		// Every field is parsed and validated here, so any bad field makes the constructor throw.
		// After construction, both expiry members are non-null, and they hold NEVER_EXPIRES for
		// "Never".
		m_tsLicenceExpires = calculateExpiryDate(timestampCalculationStart, FIELD_NAME_LICENCE_EXPIRES);
		m_tsSupportExpires = calculateExpiryDate(timestampCalculationStart, FIELD_NAME_SUPPORT_EXPIRES);

		initializeLicensedHostsMember();

		// Any valid Ketura licence will have the maximum number of active users to a
		// value greater than zero.
		initializeMaxActiveUsersMember();

		checkOtherStringFieldsExist();

		// Validates that the licence id can be parsed.
		getLicenceId();
	}

	public final boolean isLicenceThatNeverExpires() {
		return m_tsLicenceExpires.equals(NEVER_EXPIRES);
	}

	public final boolean isLicensedForThisHost() throws ApplicationException {
		try {
			// Returning here when the flag is set skips the local host name and address lookup
			// entirely.
			if (m_fValidForAnyHost) {
				return true;
			}

			String strLocalHostName;

			strLocalHostName = InetAddrInfo.getHostNameForLicenceCheck().toLowerCase();
			final String strLocalHostIPAddress = InetAddrInfo.getLocalHostIPAddress();

			for (int i = 0; i < m_asLicensedHosts.length; ++i) {
				// Host names match by case-insensitive prefix. A licensed "web" matches a local
				// host "webserver01".
				if (strLocalHostName.startsWith(m_asLicensedHosts[i].toLowerCase())) {
					return true;
				}
				// IP addresses must match the whole string, ignoring case.
				if (m_asLicensedHosts[i].equalsIgnoreCase(strLocalHostIPAddress)) {
					return true;
				}
			}
		} catch (final ApplicationException e) {
			// Only ApplicationException from the lookup is wrapped, so the message names the
			// localhost check.
			throw new ApplicationException("Unable to determine the IP address of the localhost when " + "checking that the localhost is licensed.", e);
		}
		return false;
	}

	public final boolean isNumberOfActiveUsersUnlimited() {
		return m_lMaxActiveUsers == UNLIMITED_MAX_ACTIVE_USERS;
	}

	public final boolean isSupportedBuild(final Timestamp applicationBuildTimestamp) {
		// A build is supported if it was made no later than 30 days after support ended. For
		// example, with support ending at the end of day 0, a build on day 25 gives day 25 minus
		// 30 = day -5, which is earlier than the expiry, so it is supported. A build on day 31
		// gives day 1, which is not earlier, so it is not supported. When support never expires,
		// the expiry is Long.MAX_VALUE, so this check returns true for any realistic build time.
		return applicationBuildTimestamp.getTime() - (DAYS_UPGRADE_GRACE_AFTER_SUPPORT_EXPIRY * MILLISECONDS_IN_A_DAY) < m_tsSupportExpires.getTime();
	}

	/**
	 * Function determines whether the build of the given Servlet is within the
	 * support contract time frame.
	 *
	 * This function accepts a ServletContext context object - this object contains
	 * the build timestamp and signature.
	 *
	 * If the signature cannot be authenticated for the build timestamp, an
	 * application exception is thrown with an error code of -10000.
	 *
	 * @param servletContext an object containing the build timestamp of the servlet
	 *                       build
	 *
	 * @return true if the build is within the time frame for which upgrades are
	 *         still supported, false if not.
	 */
	public final boolean isSupportedBuild(final ServletContext servletContext) throws ApplicationException {
		// Throws with code -10000 when the build timestamp does not match its signature, before
		// any support check is made.
		return isSupportedBuild(getBuildTimestampIfValid(servletContext));
	}
}
