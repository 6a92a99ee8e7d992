package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.GlobalPropertyNames;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test code only (src/test/jetty/override-web.xml maps it at /Admin/SmtpServerForTestsFR.srv; the
 * program's own start never serves it): no page of the program sets the global property
 * EmailerEventListenerImplSmtpServer, so the e-mail tests set it, through the program's own API, to
 * the SMTP server they run on a free port (parameter Value, host:port).
 */
public class SmtpServerForTestsFR extends AuthenticatedArticleServlet
{
	@Override
	protected void doRequest(IDatabase database, Connection connection, HttpServletRequest request,
	                         HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		GlobalProperty.setGlobalProperty(database, connection, User.getLoggedOnUserId(request),
		                                 GlobalPropertyNames.EMAILER_EVENT_LISTENER_IMPL_SMTP_SERVER, request.getParameter("Value"));
		database.commit(connection);
		response.setContentType("text/plain");
		response.getWriter().print(GlobalProperty.getGlobalPropertyCached(database, connection,
		                                                                  GlobalPropertyNames.EMAILER_EVENT_LISTENER_IMPL_SMTP_SERVER));
	}
}
