/*
 * Adds one record of a user's weekly working values, or of the default availability template when
 * no existing user is given. The record is formatted through AvailabilityFormatter with the
 * request's preferred supported locale. The user id comes from the npFilterUserId parameter or
 * user property. An id that matches no existing user falls back to the template query. Nothing is
 * added when skipQueries is set.
 */
package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.constants.Permission;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class UserDailyWorkingHours implements IXMLRecordGenerator {

	private static final PermissionBase[] REQUIRED_PERMISSIONS = { Permission.PERMISSION_VIEW_USERS_AVAILABILITIES};

	/**
	 * Each DayNWork takes the user's own value and falls back to the linked template's value when
	 * that is null. FollowsTemplate is '1' when the user's Day1Work is null. The inner join means
	 * a user with no tblUserAvailabilities row, or one pointing at a missing template, gives no
	 * record.
	 */
	public static final String SQL_GET_USERS_NORMAL_DAILY_WORKING_SECONDS = 
		"SELECT " + 
			"    UserId, " + 
			"        COALESCE(tblUserAvailabilities.Day1Work,tblAvailabilityTemplates.Day1Work) AS Day1Work, " + 
			"        COALESCE(tblUserAvailabilities.Day2Work,tblAvailabilityTemplates.Day2Work) AS Day2Work, " + 
			"        COALESCE(tblUserAvailabilities.Day3Work,tblAvailabilityTemplates.Day3Work) AS Day3Work, " + 
			"        COALESCE(tblUserAvailabilities.Day4Work,tblAvailabilityTemplates.Day4Work) AS Day4Work, " + 
			"        COALESCE(tblUserAvailabilities.Day5Work,tblAvailabilityTemplates.Day5Work) AS Day5Work, " + 
			"        COALESCE(tblUserAvailabilities.Day6Work,tblAvailabilityTemplates.Day6Work) AS Day6Work, " + 
			"        COALESCE(tblUserAvailabilities.Day7Work,tblAvailabilityTemplates.Day7Work) AS Day7Work, " + 
			"        IF(tblUserAvailabilities.Day1Work IS NULL, '1', '0') AS FollowsTemplate " + 
			"FROM " + 
			"        tblUserAvailabilities " + 
			"            INNER JOIN tblAvailabilityTemplates on tblUserAvailabilities.AvailabilityTemplateId = tblAvailabilityTemplates.AvailabilityTemplateId " + 
			"WHERE " + 
			"    tblUserAvailabilities.UserId = ?";

	/**
	 * Reads the template with id -1, the same id UserCalendar uses when it reads template
	 * exceptions.
	 */
	public static final String SQL_AVAILABILITY_TEMPLATE = //
	"SELECT " + //
			" * " + //
			"FROM tblAvailabilityTemplates " + //
			"WHERE AvailabilityTemplateId = -1";

	public PermissionBase[] getRequiredPermissions(ServletContext application, HttpServletRequest request, Element dataParent) {

		return REQUIRED_PERMISSIONS;
	}

	public void generate(IDatabase db, Connection conn, Element dataParent, ServletContext application, HttpServletRequest request, HttpServletResponse response, boolean skipQueries) throws SQLException, ApplicationException {
		if (skipQueries)
			return;

		// Get the data out of the request parameters

		Integer iUserId = ValueVerifier.parseParameterOrUserPropertyValueAsInteger(request, "npFilterUserId", false, false, Admin.getDigitGroupingSeparator(db, conn));

		// Check to see if the user exists
		if (!com.valdalor.webapp.ketura.api.User.userExists(db, conn, iUserId)) {
			// An unknown id is treated like no id, so the template query below runs instead.
			iUserId = null;
		}

		QueryProcedure proc;
		Object[] iParams;
		if (iUserId == null) {
			proc = new QueryProcedure(SQL_AVAILABILITY_TEMPLATE, 0);
			// The template query has no placeholder, so it runs with null parameters.
			iParams = null;
		} else {
			proc = new QueryProcedure(SQL_GET_USERS_NORMAL_DAILY_WORKING_SECONDS, 0);
			iParams = new Object[] { iUserId };
		}

		XMLAddData.addRecordFromProcedure(dataParent, new AvailabilityFormatter(db, conn, Localization.getPreferredSupportedLocaleFromRequest(application, request)), db, conn, proc, iParams);

	}
}
