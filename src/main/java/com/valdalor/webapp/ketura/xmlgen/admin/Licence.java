/*
 * Streams the licence details as SAX data items. Schema-only requests get no output at all.
 * Otherwise the licence object is taken from the servlet context and written item by item with a
 * locale-aware formatter. The order is: identity and holder, contact emails (real values only for
 * users with the global system properties permission), expiry dates, then user-count, expiry and
 * support flags. Last come the server IP address, the hostname if it differs, and the URI for
 * other users. A failure to resolve the host details is rethrown as one ApplicationException.
 */
package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.licence.runtime.InetAddrInfo;
import com.valdalor.webapp.ketura.licence.runtime.KeturaLicenceFile;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 *
 * Generator for the licence details
 *
 */
public class Licence implements IXMLSAXRecordGenerator
{

	@Override
	public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, KtDataItem param) throws ApplicationException
  {
		// A fresh empty array on each call, so no permission is needed to read the licence; only
		// the contact emails are gated, further down.
		return new PermissionBase[0];
  }

	@Override
	public void generateSAX(IDatabase database, Connection connection, KtDataItem param, ContentHandler out, ServletContext context, HttpServletRequest request,
	    HttpServletResponse response, boolean schemaOnly) throws SQLException, ApplicationException, SAXException
  {
    // Unlike most generators, this one writes no schema, so a schema-only request produces
    // nothing.
    if(schemaOnly)
      return;

    // The licence object is looked up from the servlet context, so every request reads the same
    // shared licence.
    final KeturaLicenceFile licence =KeturaLicenceFile.getKeturaLicenceFileObjectFromServletContext(context);

    // The formatter needs the database connection and the request's preferred supported locale;
    // each item below is written with -1 as its index argument.
    final KeturaSAXFormatterImpl formatter = new KeturaSAXFormatterImpl(database, connection, Localization.getPreferredSupportedLocaleFromRequest(context, request));

    // These four items are written for every caller, whatever their permissions.
    formatter.formatItem(out, -1, "LicenceId", licence.getLicenceId());
    formatter.formatItem(out, -1, "LicenceType", licence.getLicenceType());
    formatter.formatItem(out, -1, "LicensedTo", licence.getLicensedTo());
    formatter.formatItem(out, -1, "LicensedHosts", licence.getLicensedHosts());

    // This checks the logged-on user's own permission for this one block, separately from
    // getRequiredPermissions.
    if (User.hasPermission(database, connection, User.getLoggedOnUserId(request), Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId())) {
    // only users allowed to view global system properties get the contact email addresses
    formatter.formatItem(out, -1, "ContactEmail1", licence.getPrimaryContactEmail());
    formatter.formatItem(out, -1, "ContactEmail2", licence.getSecondaryContactEmail());
    }
    else {
    // Without the permission, the two item names are still emitted through
    // formatItemPermissionNotGranted, so the element list has the same shape for every user.
    formatter.formatItemPermissionNotGranted(out, "ContactEmail1");
    formatter.formatItemPermissionNotGranted(out, "ContactEmail2");
    }



    // Both timestamps go through formatDateAndTime instead of formatItem.
    formatter.formatDateAndTime(out, "LicenceExpires", licence.getLicenceExpiryTimestamp());
    formatter.formatDateAndTime(out, "SupportExpires", licence.getSupportExpiryTimestamp());

    formatter.formatItem(out, -1, "MaxActiveUsers", licence.getMaxActiveUsers());
    formatter.formatItem(out, -1, "IsUnlimitedActiveUsersLicence", licence.isNumberOfActiveUsersUnlimited());
    // The active-user count is queried from the database and compared with the licence limit by
    // the licence object.
    formatter.formatItem(out, -1, "IsNumberOfCurrentlyActiveUsersLessThanPermittedMaximum", licence.doesLicenceSupportMoreThanNumberOfActiveUsers(User.getActiveUsersCount(database, connection)));
    formatter.formatItem(out, -1, "IsLicenceThatNeverExpires", licence.isLicenceThatNeverExpires());
    formatter.formatItem(out, -1, "IsLicenceExpired", licence.hasLicenceExpired());
    formatter.formatItem(out, -1, "IsLicenceNearlyExpired", licence.hasLicenceNearlyExpired());
    // Whether the licence is withdrawn and whether the build is supported both depend on the
    // servlet context, so these are the two checks that receive it.
    formatter.formatItem(out, -1, "IsLicenceWithdrawn", licence.isLicenceWithdrawn(context));

    formatter.formatItem(out, -1, "NumberOfDaysToLicenceExpiry", licence.calculateNumberOfDaysToLicenceExpiry());
    formatter.formatItem(out, -1, "IsSupportThatNeverExpires", licence.doesSupportNeverExpire());
    formatter.formatItem(out, -1, "IsSupportExpired", licence.hasSupportExpired());
    formatter.formatItem(out, -1, "IsSupportNearlyExpired", licence.hasSupportNearlyExpired());
    formatter.formatItem(out, -1, "NumberOfDaysToSupportExpiry", licence.calculateNumberOfDaysToSupportExpiry());
    formatter.formatItem(out, -1, "IsSupportedBuild", licence.isSupportedBuild(context));

    // The HostPort init parameter is used only to build the URI for other users.
    final String sHostPort = context.getInitParameter("HostPort");
	// All three start as null. The try below either assigns them or throws, so the comparison
	// after it never sees the initial values.
	String hostname = null; // must always successfully determine
	String serverIpAddress = null; // must always successfully determine
	String URIOnLicenceForOtherUsers = null;

    try
    {
        hostname = InetAddrInfo.getHostNameForLicenceCheck();
        serverIpAddress = InetAddrInfo.getLocalHostIPAddress();
		URIOnLicenceForOtherUsers = InetAddrInfo.getURIForUsersToAccessKetura(sHostPort);
    }
    catch ( ApplicationException e )
    {
        // The three lookups share one handler, so a failure in any of them gives the same message,
        // with the cause kept.
        throw new ApplicationException( "Unable to determine the hostname and/or IP address of the localhost.", e );
    }

    // always send back the server IP address
      formatter.formatItem(out, -1, "ServerIpAddress", serverIpAddress);

    // if different, send back the hostname
    if (!hostname.equals(serverIpAddress))
      formatter.formatItem(out, -1, "ServerHostname", hostname);

    // send back the URI for users to access Ketura
	formatter.formatItem( out, -1, "URIForOtherUsers", URIOnLicenceForOtherUsers );
  }

}
