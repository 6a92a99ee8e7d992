package com.valdalor.appserver.xml;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.SessionUtilities;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.session.RecentPages;
import com.valdalor.appserver.session.UserProperties;
import com.valdalor.xml.KtDataCollection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * A <code>KtDataCollection</code> that is specific to an App Server application.
 */

public class AppServerKtDataCollection extends KtDataCollection
{
    private final HttpServletRequest m_request;
    private final ServletContext m_sc;
    private final Set<Integer> m_setGrantedPermissionIds;

    /**
     * Constructs an <code>AppServerKtDataCollection</code>.
     * @param sc The servlet context.  This may be null, but this will cause throwing of runtime
     * exceptions if the resultant document collection has invocations to filter types that require
     * a servlet context to be specified.
     * @param request The request.  This may be null, but this will cause throwing of runtime
     * exceptions if the resultant document collection has invocations to filter types that require
     * a request to be specified.
     * @param setGrantedPermissionIds A <code>Set</code> of <code>Integers</code> of permission
     * identifiers to which the user has been granted access.  This may not be null.
     */
    
    public AppServerKtDataCollection( ServletContext sc,
                                      HttpServletRequest request,
                                      Set<Integer> setGrantedPermissionIds
                                    )
    {
        super();
        // Only the permission set is checked here. A null context or request is accepted and fails
        // only later, in the methods that use them.
        if( setGrantedPermissionIds == null )
        {
            throw new NullPointerException( "setGrantedPermissionIds must not be null" );
        }
        m_sc = sc;
        m_request = request;
        m_setGrantedPermissionIds = setGrantedPermissionIds;
    }
    
    public ServletContext getServletContext()
    {
        return m_sc;
    }
    
    public HttpServletRequest getRequest()
    {
        return m_request;
    }
    
    public void addToRecentPages( String sTitle, String sResourceFullPath )
    {
        RecentPages.addToRecentPages( this, sTitle, sResourceFullPath );
    }
    
    public String getRequestParameter( String sEntity )
    {
        return RequestUtilities.getRequestParameterWithOverride( m_request, sEntity );
    }
    
    public String getUserProperty( String sEntity )
    {
        // This needs a non-null request, because getSession() is called on m_request directly.
        UserProperties userProperties = SessionUtilities.getUserProperties( m_request.getSession() );
        // A property set for the request's location takes precedence. The global property is the
        // fallback, and null is returned when neither exists.
        String sValue = userProperties.getLocalProperty(
            RequestUtilities.getLocation( m_request ), sEntity, null );
        if( sValue != null )
        {
            return sValue;
        }    // end if
        else
        {
            return userProperties.getGlobalProperty( sEntity, null );
        }    // end else
    }
    
    public String getUserPropertyAsLocalizedDateString( String sEntity, String sFormat ) throws ApplicationException
    {
        UserProperties userProperties = SessionUtilities.getUserProperties( m_request.getSession() );
        // This uses the same local-then-global lookup order as getUserProperty, but for dates. A
        // missing value yields null, not an empty string.
        Date dtValue = userProperties.getLocalPropertyAsDate(
            RequestUtilities.getLocation( m_request ), sEntity, null );
        if( dtValue == null )
        {
            dtValue = userProperties.getGlobalPropertyAsDate( sEntity, null );
        }    // end if
        // The date is formatted in the request's preferred supported locale, so a pattern such as
        // "dd MMMM yyyy" produces month names in that locale's language.
        return ( dtValue == null )
               ? null
               : new SimpleDateFormat( sFormat, Localization.getPreferredSupportedLocaleFromRequest(
                   getServletContext(), getRequest() ) ).format( dtValue );
    }
    
    public boolean hasPermission( String sPermission )
    {
        // A null name means no permission is needed, so access is granted.
        if( sPermission == null )
        {
            return true;
        }    // end if
        // An unknown name throws instead of returning false, so a misspelt permission in a
        // template shows up as an error rather than silently hiding content.
        if( !PermissionBase.isValidPermissionName( sPermission ) )
        {
            throw new IllegalArgumentException( sPermission + " is not a valid permission name" );
        }    // end if
        return hasPermissionUnchecked( PermissionBase.getPermissionIdFromName( sPermission ) );
    }
    
    /**
     * This does no name validation. It returns true only if the id is in the set given at
     * construction.
     */
    public boolean hasPermissionUnchecked( int permissionId )
    {
        return m_setGrantedPermissionIds.contains( permissionId );
    }
}
