/*
 * Work journal totals variant whose two-argument permission method always returns a new array
 * holding only the permission to view and modify one's own work journal.
 */
package com.valdalor.webapp.ketura.xmlgen.workjournal;

import com.valdalor.appserver.PermissionBase;
import com.valdalor.webapp.ketura.constants.Permission;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class WorkJournalForOwnActivityTotal extends WorkJournalTotal {

	public PermissionBase[] getRequiredPermissions(
		ServletContext cx,
		HttpServletRequest request
	) {
		return new PermissionBase[] {Permission.PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL};
	}

}
