package com.valdalor.webapp.ketura.test.constants;

/**
 * Some constants for the sort of values that can be in the state field of the issues table.
 *
 */
public class IssueStateTypes {
	/**
	 * These match the integers stored in the issues state column. OPEN is -1, so 0 means DEFERRED,
	 * not an unset state.
	 */
	public static final Integer OPEN                  = -1;
	public static final Integer DEFERRED              = 0;
	public static final Integer IN_PROGRESS           = 1;
	public static final Integer DUPLICATE             = 2;
	public static final Integer NOT_REPRODUCIBLE      = 3;
	public static final Integer REJECTED              = 4;
	public static final Integer RESOLVED              = 5;
	public static final Integer PENDING_RESOLUTION    = 6;
	public static final Integer REOPEN                = 7;
}
