/*
 * Fixed integer ids for the administrator, user and guest groups.
 */
package com.valdalor.webapp.ketura.constants;

public class Groups
{
    public static final int GROUP_ADMINISTRATORS = -1;
    public static final int GROUP_USERS          =  0;
    public static final int GROUP_GUESTS         =  1;
}
