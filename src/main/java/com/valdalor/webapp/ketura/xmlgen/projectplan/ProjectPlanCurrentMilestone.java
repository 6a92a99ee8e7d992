package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Adds CurrentMilestoneId and CurrentMilestoneName to the parent element for the project plan
 * whose id is read from the request and the parent.
 */
public class ProjectPlanCurrentMilestone implements IXMLRecordGenerator
{
	/**
	 * An empty array means no permission is required to run this generator.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[0];

	// Selects the current milestones of a project plan, highest milestone order first.
	private static final String SQL = "SELECT MilestoneId, Name FROM tblMilestones WHERE ProjectPlanId = ? AND IsCurrent = 1 ORDER BY MilestoneOrder Desc";

	/**
	 * @see IXMLRecordGenerator#getRequiredPermissions(ServletContext, HttpServletRequest, Element)
	 */
	public PermissionBase[] getRequiredPermissions(final ServletContext servletContext, final HttpServletRequest request, final Element parent) {
		return m_aiRequiredPermissions;
	}
 
	/**
	 * @see IXMLRecordGenerator#generate(IDatabase, Connection, Element, ServletContext, HttpServletRequest, HttpServletResponse, boolean)
	 */
	public void generate(final IDatabase db, final Connection cn, final Element parent, final ServletContext servletContext, final HttpServletRequest request, final HttpServletResponse response, final boolean bNoRecordsGenerated) throws SQLException, ApplicationException {
		
		if (!bNoRecordsGenerated) {
			
			// The id is bound as the only parameter of SQL.
			final Integer projectPlanId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, parent);
	
			// Check at least one record is returned in the recordset.
		  	final InMemoryResultSet rs = Utils.getInMemoryResultSet(db, cn, new Object[] { projectPlanId }, SQL);
		  	
		  	// With no current milestone, both items are still added with null values, so the
		  	// output always has the same item names.
		  	if (rs.getCountRows() == 0){
		  		
		  		XMLAddData.addDataItem(parent, "CurrentMilestoneId", (String)null);
		  		XMLAddData.addDataItem(parent, "CurrentMilestoneName", (String)null);
		  	}
		  	else {
		  		
		  		// Add the current milestone information from the first record, the one with the
		  		// highest milestone order.
		  		XMLAddData.addDataItem(parent, "CurrentMilestoneId", ((Integer)rs.getObject(0,"MilestoneId")).toString());
		  		// If several milestones are current, only the first row is used, which is the one
		  		// with the highest MilestoneOrder.
		  		XMLAddData.addDataItem(parent, "CurrentMilestoneName", rs.getObject(0,"Name"));
		  	}
	  	}
	  }
}
