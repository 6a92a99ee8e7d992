/*
 * Shared empty permission array returned by generators needing no permission.
 */
package com.valdalor.appserver.xmlgen;

import com.valdalor.appserver.PermissionBase;

public interface IXMLGeneratorBase
{
    public static final PermissionBase[] NO_PERMISSION_REQUIRED = new PermissionBase[ 0 ];
}
