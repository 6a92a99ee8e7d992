package com.valdalor.appserver.servlet;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DatabaseFactory;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.session.DefaultUserPropertiesSerializerImpl;
import com.valdalor.appserver.session.IUserPropertiesSerializer;
import com.valdalor.appserver.session.UserProperties;
import com.valdalor.appserver.xml.XMLDocumentLoader;
import com.valdalor.appserver.xmlgen.Cookies;
import com.valdalor.appserver.xmlgen.Framework;
import com.valdalor.appserver.xmlgen.RecentPages;
import com.valdalor.appserver.xmlgen.XMLGeneratorRegistry;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * This is the servlet context listener for the Valdalor AppServer.
 */
public class DefaultServletContextListener implements ServletContextListener {

	// The number of servlet contexts currently initialized in this JVM.
	private static Integer m_iInitializationCount = Integer.valueOf(0);

	// Guards m_iInitializationCount and the one-time setup and teardown.
	private static final Object s_initializationLock = new Object();

	public static final String	DERBY_JDBC_DRIVER_CLASS			= "org.apache.derby.jdbc.EmbeddedDriver";

	public static final String	MSJDBC_JDBC_DRIVER_CLASS		= "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	public static final String	MCKOI_JDBC_DRIVER_CLASS         = "com.mckoi.JDBCDriver";

	public static final String  IRONGRID_JDBC_DRIVER_CLASS      = "com.p6spy.engine.spy.P6SpyDriver";

	// Name of servlet init parameter referring to default XSLT file for corresponding language.
	private static final Pattern KT_DEFAULT_XSLT_FILE_INIT_PARAMETER_PATTERN = Pattern
	        .compile("KtDefaultXsltFile-([A-Z]{2})");

	/**
	 * Full teardown happens only when the last context in this JVM is destroyed; earlier calls
	 * decrement the shared count and close their own database factory. The steps run in a fixed
	 * order. Requests are refused and drained before sessions are invalidated and database
	 * connections freed, so no request still holds a session or connection while these are
	 * released.
	 */
	public void contextDestroyed(final ServletContextEvent event) {
		synchronized (s_initializationLock) {
			// Only perform the actual uninitialization when necessary.
			m_iInitializationCount = Integer.valueOf(m_iInitializationCount.intValue() - 1);
			// Each destroy must pair with an earlier initialize. A negative count would mean a
			// destroy without a matching initialize.
			assert m_iInitializationCount.intValue() >= 0;
			if (m_iInitializationCount.intValue() == 0) {
				// This is the last context being destroyed.
				XMLDocumentLoader.stopCacheAgerThread();

				try {
					// Suspend service and wait for any outstanding requests to finish processing.
					event.getServletContext().log(
					        "Suspending service and waiting for outstanding requests to complete.");
					UnauthenticatedArticleServlet.setServiceTerminating(event.getServletContext());
					UnauthenticatedArticleServlet
					        .suspendServiceAndWaitForAllRequests_IPromiseThatIHaveCheckedWithDjnThatItIsOkToCallThisMethod(event
					                .getServletContext());
				} catch (final ApplicationException ex) {
					// Failure is only logged, so teardown still goes on to release sessions,
					// connections and the database factory.
					event.getServletContext().log("Could not suspend request processing.", ex);
				}

				// Runs after requests have drained, so no request is still using the invalidated
				// sessions.
				UserProperties.invalidateAllSessionsWithBoundUserPropertiesObjects();

				try {
					// Ensure that any pooled DB connections are freed.
					event.getServletContext().log("Freeing database connections.");
					// The returned flag, whether pooling was on, is not needed at shutdown because
					// nothing is resumed.
					DefaultServletContextListener
					        .stopServingDatabaseConnectionsAndFreeAnyPooled(UnauthenticatedArticleServlet
					                .getDatabase(event.getServletContext()));
				} catch (final ApplicationException ex) {
					event.getServletContext().log("Could not stop database connection serving and pooling.", ex);
				}

				// All pooled connections should have been freed by now.
				if (UnauthenticatedArticleServlet.getDatabase(event.getServletContext()).getCountActivePooledConnections() != 0) {
					event.getServletContext().log(
					        "Database connections unexpectedly outstanding. Database not shutdown cleanly.");
					// This fails only with assertions enabled. Otherwise the log line is the only
					// signal and shutdown continues.
					assert false;
				}

				try {
					// Runs after the pooled-connection check above, which still reaches the
					// database through this context.
					DefaultServletContextListener.uninitializeDatabaseFactory(event.getServletContext());
				} catch (final SQLException ex) {
					event.getServletContext().log("Could not uninitialize database factory.", ex);
				}

				event.getServletContext().log("Valdalor AppServer uninitialized.");
			} else {
				try {
					DefaultServletContextListener.uninitializeDatabaseFactory(event.getServletContext());
				} catch (final SQLException ex) {
					event.getServletContext().log("Could not uninitialize database factory.", ex);
				}
			}
		}
	}

	/**
	 * Uses the default serializer. Another class can be supplied by calling doContextInitialized
	 * directly.
	 */
	public void contextInitialized(final ServletContextEvent event) {
		this.doContextInitialized(event, DefaultUserPropertiesSerializerImpl.class);
	}

	/**
	 * The first context in the JVM sets process-wide state once: default locale, UTC time zone,
	 * XML setup, JDBC drivers and the cache ager thread. Every context then gets its own database
	 * factory, generator registry, serializer and language set as context attributes. The count
	 * rises before the per-context steps, matching the decrement in contextDestroyed.
	 */
	public void doContextInitialized(final ServletContextEvent event, final Class<?> userPropertiesSerializerClass) {
		synchronized (s_initializationLock) {
			// Only perform the actual intialization when necessary.
			if (m_iInitializationCount.intValue() == 0) {
				// This is the first context being initialized.
				event.getServletContext().log("Initializing AppServer.");

				// Set the default "out of the box" locale.
				Locale.setDefault(Localization.DEFAULT_PREFERRED_LOCALE);

				DateUtils.setDefaultJVMTimezoneToUTC();

				initializeXMLTechnology(event);

				loadJDBCDrivers(event);

				// Needs the CacheXML init parameter; see shouldCacheXML.
				if (shouldCacheXML(event)) {
					// Start XML document loader cache clean up daemon (i.e., ager thread).
					XMLDocumentLoader.startCacheAgerThread();
				}
			}

			m_iInitializationCount = Integer.valueOf(m_iInitializationCount.intValue() + 1);

			// Initialize stuff which is per ServletContext and which is not cached globally.

			DefaultServletContextListener.this.initializeDatabaseFactory(event.getServletContext());

			DefaultServletContextListener.this.registerXMLGenerators(event);

			this.initializeUserPropertiesSerializer(event, userPropertiesSerializerClass);

			// Stores the set under the attribute name Localization reads back; both strings must
			// stay equal.
			DefaultServletContextListener.this.initializeSetOfLanguageCodesSupportedByWebApplication(event);
		}
	}

	/**
	 * Creates the database instance named "Default" and publishes the factory as a context
	 * attribute. Any failure is logged and rethrown unchecked, so it propagates out of
	 * contextInitialized.
	 */
	public static void initializeDatabaseFactory(final ServletContext context, final String sDatabaseURL,
	        final String sJDBCDriverClassName, final String sDatabaseUser, final String sDatabasePassword) {
		try {
			final DatabaseFactory dbFactory = new DatabaseFactory();
			dbFactory.createNewDatabaseInstance(sJDBCDriverClassName, "Default", sDatabaseURL, sDatabaseUser,
			        sDatabasePassword, Boolean.TRUE);
			context.setAttribute(DatabaseFactory.SERVLET_CONTEXT_DATABASE_FACTORY_ATTRIBUTE_NAME, dbFactory);
		} catch (final Exception e) {
			context.log("DefaultServletContextListener: could not initialize database abstraction.", e);
			throw new RuntimeException("DefaultServletContextListener: could not initialize database abstraction.", e);
		}
	}

	protected void initializeDatabaseFactory(final ServletContext context) {
		initializeDatabaseFactory(
		        context,
		        getDatabaseURL(context),
		        getDatabaseClassName(context),
		        getDatabaseUser(context),
		        getDatabasePassword(context)
		);
	}

	/**
	 * The attribute is cleared before closing, so the context stops handing out the factory even
	 * if close throws SQLException. Assumes initializeDatabaseFactory ran for this context;
	 * without the attribute, dbFactory is null.
	 */
	public static void uninitializeDatabaseFactory(final ServletContext context) throws SQLException {
		final DatabaseFactory dbFactory = (DatabaseFactory) context
                .getAttribute(DatabaseFactory.SERVLET_CONTEXT_DATABASE_FACTORY_ATTRIBUTE_NAME);
		context.setAttribute(DatabaseFactory.SERVLET_CONTEXT_DATABASE_FACTORY_ATTRIBUTE_NAME, null);
		dbFactory.close();
	}
    
	/**
	 * Overridable sources of the connection settings. Each returns null when its init parameter is
	 * absent.
	 */
	protected String getDatabaseURL(final ServletContext context) {
		return context.getInitParameter("DatabaseURL");
	}
    
    protected String getDatabaseClassName(final ServletContext context) {
		return context.getInitParameter("DatabaseClassName");
	}
    
    protected String getDatabaseUser(final ServletContext context) {
    	return context.getInitParameter("DatabaseUser");
    }
    
    protected String getDatabasePassword(final ServletContext context) {
    	return context.getInitParameter("DatabasePassword");
    }

	/**
	 * Unlike the database getters, a missing parameter is an error here rather than null.
	 */
	protected final String getUserPropertiesSerializerClassName(final ServletContextEvent event) {
		final String s = event.getServletContext().getInitParameter("UserPropertiesSerializerClass");
		if (s == null) {
			throw new IllegalStateException("Context parameter UserPropertiesSerializerClass must be defined.");
		}
		return s;
	}

	/*
	 * Instantiates the given IUserPropertiesSerializer implementation and stores it as a servlet context attribute.
	 */
	protected final void initializeUserPropertiesSerializer(final ServletContextEvent event,
	        final Class<?> userPropertiesSerializerClass) {
		// Checked before newInstance so the cast below cannot fail. The class also needs an
		// accessible no-argument constructor.
		if (!IUserPropertiesSerializer.class.isAssignableFrom(userPropertiesSerializerClass)) {
			throw new IllegalArgumentException("Class " + userPropertiesSerializerClass.getName()
			        + " must implement IUserPropertiesSerializer.");
		}

		IUserPropertiesSerializer sessionSerializer = null;
		try {
			sessionSerializer = (IUserPropertiesSerializer) userPropertiesSerializerClass.newInstance();
		} catch (final InstantiationException e) {
			throw new IllegalArgumentException("Class " + userPropertiesSerializerClass.getName()
			        + " could not be instantiated.");
		} catch (final IllegalAccessException e) {
			throw new IllegalArgumentException("Class " + userPropertiesSerializerClass.getName()
			        + " could not be accessed.");
		}

		event.getServletContext().setAttribute(IUserPropertiesSerializer.USER_PROPERTIES_SERIALIZER_ATTRIBUTE_NAME,
		        sessionSerializer);
	}

	/**
	 * If initializing XML technology requires more than just a classpath entry then insert it here. Examples of these would
	 * be setting system wide properties for XML parser, registering XML schemas, and so on. This method is executed only
	 * once, at the initialization of the first servlet context.
	 */
	protected void initializeXMLTechnology(final ServletContextEvent event) {

	}

	/**
	 * Each init parameter named KtDefaultXsltFile-XX, with XX two upper-case letters, marks XX as
	 * supported. The code is stored lower-case to match Locale.getLanguage(), e.g.
	 * KtDefaultXsltFile-DE adds "de". The set is empty when no parameter matches.
	 */
	protected final void initializeSetOfLanguageCodesSupportedByWebApplication(final ServletContextEvent event) {
		final HashSet<String> setOfCodes = new HashSet<String>(6);
		final Enumeration<?> initParameterNames = event.getServletContext().getInitParameterNames();
		while (initParameterNames.hasMoreElements()) {
			final String sParameterName = (String) initParameterNames.nextElement();
			final Matcher defaultXsltFileForLanguageNameMatcher = KT_DEFAULT_XSLT_FILE_INIT_PARAMETER_PATTERN
			        .matcher(sParameterName);
			if (defaultXsltFileForLanguageNameMatcher.matches()) {
				// A matching web.xml parameter names a language code, and implicitly indicates that this
				// language is supported by this web application.
				assert defaultXsltFileForLanguageNameMatcher.groupCount() == 1;
				// Locale.UK keeps the case conversion independent of the JVM default locale.
				setOfCodes.add(defaultXsltFileForLanguageNameMatcher.group(1).toLowerCase(Locale.UK));
			}
		}
		event.getServletContext().setAttribute("SetOfLanguageCodesSupportedByWebApplication", setOfCodes);
	}

	/**
	 * Class.forName registers each driver with DriverManager. A missing driver is only logged, so
	 * either one may be left off the classpath.
	 */
	protected void loadJDBCDrivers(final ServletContextEvent event) {
		try {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			event.getServletContext().log("Loaded MS SQL Server JDBC driver.");
		} catch (final ClassNotFoundException e) {
			// MS SQL Server JDBC driver not included in current distribution.
			event.getServletContext().log("MS SQL Server JDBC driver *not* loaded.");
		}
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
			event.getServletContext().log("Loaded Derby JDBC driver.");
		} catch (final ClassNotFoundException e) {
			// Derby JDBC driver not included in current distribution.
			event.getServletContext().log("Derby JDBC driver *not* loaded.");
		}
	}

	/**
	 * Failure is only logged; the registry attribute is then not set and getXMLGeneratorRegistry
	 * returns null.
	 */
	protected void registerXMLGenerators(final ServletContextEvent event) {
		try {
			// Add built-in XML generation classes to registry simply by listing their classes.
			final XMLGeneratorRegistry registry = new XMLGeneratorRegistry();

			registry.register(
			        new Class[]{
			                Cookies.class, com.valdalor.appserver.xmlgen.Error.class,
			                Framework.class, RecentPages.class});

			event.getServletContext().setAttribute(
			        XMLGeneratorRegistry.SERVLET_CONTEXT_XML_GENERATOR_REGISTRY_ATTRIBUTE_NAME, registry);
		} catch (final Exception e) {
			event.getServletContext().log("Could not register XML generation classes.", e);
		}
	}

	protected final boolean shouldCacheXML(final ServletContextEvent event) {
		// The CacheXML init parameter must be present. Only a case-insensitive "true" enables
		// caching.
		return event.getServletContext().getInitParameter("CacheXML").equalsIgnoreCase("true");
	}

	protected final XMLGeneratorRegistry getXMLGeneratorRegistry(final ServletContextEvent event) {
		return (XMLGeneratorRegistry) event.getServletContext().getAttribute(
		        XMLGeneratorRegistry.SERVLET_CONTEXT_XML_GENERATOR_REGISTRY_ATTRIBUTE_NAME);
	}

	/*
	 * Returns true if pooling was stopped, false if pooling was not enabled.
	 */
	protected static boolean stopServingDatabaseConnectionsAndFreeAnyPooled(final IDatabase db)
	        throws ApplicationException {
		// Serving stops first, so no new connections are handed out while the pool is being freed.
		try {
			db.stopServingConnections();
		} catch (final IllegalStateException e) {
			assert false; // This should never happen for default implementations.
		}
		boolean bPooling = false;
		// An IllegalStateException from stopPooling means pooling was off, giving false. An
		// ApplicationException passes through unchanged; anything else is wrapped with code -210.
		try {
			db.stopPooling();
			bPooling = true;
		} catch (final IllegalStateException e) {
			// Do nothing, pooling not enabled.
		} catch (final ApplicationException e) {
			throw e;
		} catch (final Exception e) {
			throw new ApplicationException(-210, e);
		}
		return bPooling;
	}


	/**
	 * Counterpart of stopServingDatabaseConnectionsAndFreeAnyPooled. Pass its result as
	 * bWasPoolingEnabledBeforeDisable so pooling restarts only if it was on before.
	 */
	protected static void resumeServingDatabaseConnectionsIfNecessary(final IDatabase db,
	        final boolean bWasPoolingEnabledBeforeDisable) throws ApplicationException, SQLException {
		if (db.isServingConnections()) {
			// Connection serving was never stopped, so there is nothing to resume.
			return;
		}
		// The finally block resumes serving even when startPooling fails, which is wrapped with
		// code -211. An exception thrown inside the finally block replaces that one.
		try {
			try {
				if (bWasPoolingEnabledBeforeDisable) {
					db.startPooling();
				}
			} catch (final Exception e) {
				throw new ApplicationException(-211, e);
			}
		} finally {
			db.resumeServingConnections();
			// Obtain and immediately close one connection after serving has been resumed.
			db.getConnection(null).close();
		}
	}

	/**
	 * Always false here.
	 */
	public static boolean shouldShowDebugInformation() {
		return false;
	}
}
