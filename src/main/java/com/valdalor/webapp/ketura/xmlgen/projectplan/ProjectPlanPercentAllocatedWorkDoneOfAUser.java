package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Gets the percentage of work that was done on any tasks allocated to a particular user.
 * <p>
 * The primary calculation is done in {@link ProjectPlanUserActivity}.
 * 
 */
public class ProjectPlanPercentAllocatedWorkDoneOfAUser implements IXMLSAXRecordGenerator {
	private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {
	    Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL
	};

	/* (non-Javadoc)
	 * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator#generateSAX(com.valdalor.application.db.IDatabase, java.sql.Connection, com.valdalor.xml.KtDataItem, org.xml.sax.ContentHandler, javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, boolean)
	 */
	public void generateSAX(final IDatabase oDatabase, final Connection oConnection, final KtDataItem oPlaceHolder, final ContentHandler oContentHandler, final ServletContext oServletContext, final HttpServletRequest oHttpServletRequest, final HttpServletResponse oHttpServletResponse, boolean bSchemaOnly) throws SQLException, ApplicationException, SAXException
	{
		if (bSchemaOnly) return;

		final Integer oProjectPlanUserActivityId = ValueVerifier.parseParameterOrUserPropertyValueAsOption(oHttpServletRequest, "ktFilterUserId", false);

		if (oProjectPlanUserActivityId == null) {
			// if passed a null userId, we just return nothing. (e.g. select <none selected>)
			return;
		}

		final ProjectPlanUserActivity.ProjectPlanUserActivityHelper oHelper = ProjectPlanUserActivity.ensureProjectPlanUserActivityHelperExistsInRequest(
			oDatabase,
			oConnection,
			oHttpServletRequest,
			ValueVerifier.parseParameterValueAsIntegerObjectId(oHttpServletRequest, "ProjectPlanId", true/* Required */),
			com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(oDatabase, oConnection, oHttpServletRequest, oServletContext)
		);

		final Integer oPercentAllocatedWorkDone;
		if (oHelper != null) {
			oPercentAllocatedWorkDone = oHelper.getPercentAllocatedWorkDone(oProjectPlanUserActivityId);
		} else {
			oPercentAllocatedWorkDone = null;
		}

		XMLSAXAddData.addDataItem(oContentHandler, "PercentageOfIntendedWorkDone", oPercentAllocatedWorkDone==null?null:oPercentAllocatedWorkDone.toString());

		// add the flags for over and under work based on the percentage
		ProjectPlanUserActivityFormatter.addFlagsForOverAndUnderWorkToOutput(oContentHandler, oPercentAllocatedWorkDone);

	}

	/* (non-Javadoc)
	 * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator#getRequiredPermissions(javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, com.valdalor.xml.KtDataItem)
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext context,
			HttpServletRequest request, KtDataItem source) {
		return m_aiRequiredPermissions;
	}

}
