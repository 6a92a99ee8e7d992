package com.valdalor.appserver.xml;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.servlet.DefaultServletContextListener;
import com.valdalor.utility.TimeTrace;
import com.valdalor.xml.DOMCache;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.sf.saxon.om.DocumentInfo;

import org.xml.sax.SAXException;

/**
 * Loads XML Documents given a file name.  Maintains a cache of DOMs.
 */

public class XMLDocumentLoader
{
    /**
     * A single static cache is shared by every caller in the JVM and is also aged by the ager
     * thread.
     */
    private static DOMCache m_domCache = new DOMCache();

    /**
     * Load an XML document.
     * @param sPath The path of the file to load.
     * @param fUseCache Whether the DOM cache should be used.
     * @param documentCollection The data collection passed to the DOM cache.
     */
    
    public static DocumentInfo getDocument( String sPath,
                                            boolean fUseCache, 
                                            AppServerKtDataCollection documentCollection
                                          )
        throws ApplicationException,
               IOException
    {
        File fileSource = null;
        {
            try
            {
                // Canonicalising gives one cache key per file, so "a/../b.xml" and "b.xml" resolve
                // to the same entry.
                fileSource = new File( sPath ).getCanonicalFile();
            }    // end try
            catch( Exception e )
            {
                // A path that cannot be resolved and a file that does not exist are both reported
                // as error -100 with the path.
                throw new ApplicationException( -100, sPath, e );
            }    // end catch
            if( !fileSource.exists() )
            {
                throw new ApplicationException( -100, sPath );
            }    // end if
        }
        // Timing starts after the path checks, so the trace covers only the cache lookup or parse.
        long lStart = TimeTrace.getStartTime();
        try
        {
            try
            {
                if( fUseCache )
                {
                    return m_domCache.getDocument( fileSource.toString(), documentCollection, true );
                }    // end if
                else
                {
                    return m_domCache.getDocumentUncached( fileSource.toString(), documentCollection, true );
                }    // end else
            }    // end try
            catch( SAXException se)
            {
                // Every parse, transform, I/O and clone failure from the cache is wrapped as error
                // -1, so callers only ever see ApplicationException from this block.
                throw new ApplicationException( -1, se );
            }    // end catch
            catch( TransformerException te )
            {
                throw new ApplicationException( -1, te );
            }    // end catch
            catch( ParserConfigurationException pce )
            {
                throw new ApplicationException( -1, pce );
            }    // end catch
            catch( IOException ioe )
            {
                throw new ApplicationException( -1, ioe );
            }
            catch ( CloneNotSupportedException e )
            {
                throw new ApplicationException( -1, e );
            }
        }
        finally
        {
            // The trace is written in finally, so failed loads are timed as well, but only when
            // debug information is enabled.
            if( DefaultServletContextListener.shouldShowDebugInformation() )
            {
                TimeTrace.trace( lStart, "Load " + sPath );
            }    // end if
        }    // end finally
    }
    
    /** Start the cache ager thread. */

    public static synchronized void startCacheAgerThread()
    {
        // Only one ager may run at a time, and a second start without a stop throws. After
        // stopCacheAgerThread, the ager can be started again.
        if( m_cacheAgerThread != null )
        {
            throw new IllegalStateException( "The cache ager thread is already running." );
        }
        m_cacheAgerThread = new CacheAgerThread( m_domCache );
        m_cacheAgerThread.start();
    }

    /** Stop the cache ager thread. */

    public static synchronized void stopCacheAgerThread()
    {
        // Stopping when no ager is running does nothing.
        if( m_cacheAgerThread != null )
        {
            m_cacheAgerThread.shutdown();
            m_cacheAgerThread = null;
        }    // end if
    }

    /**
     * This thread exists to age items out of the DOM cache.
     */

    private static class CacheAgerThread extends Thread
    {
        private Boolean fKeepGoing = Boolean.TRUE;
        /**
         * The interval in milliseconds to wait between checks of the age of DOMs in the cache.
         */
        private static final int CHECKING_PERIOD_IN_MILLISECONDS = 6 * 3600 * 1000;
        /**
         * This is 12 * 3600 * 1000 = 43,200,000 ms (12 hours), twice the 6-hour checking period.
         * Both values fit in an int.
         */
        private static final int MAX_AGE = 12 * 3600 * 1000;
        private DOMCache m_domCacheRef = null;
    
        /**
         * Construct a <code>CacheAgerThread</code>.
         * @param domCache The DOM cache to age.
         */

        public CacheAgerThread( DOMCache domCache )
        {
            super( "AppServer XML DOM cache ager" );
            if( domCache == null )
            {
                throw new IllegalStateException( "Parameter domCache must not be null." );
            }    // end if
            m_domCacheRef = domCache;
        }
    
        /**
         * Stop the execution of this thread.
         */

        public void shutdown()
        {
            synchronized( fKeepGoing )
            {
                fKeepGoing = Boolean.FALSE;
            }    // end synchronized
            // The interrupt wakes the thread from its six-hour sleep, so shutdown takes effect at
            // once instead of at the next check.
            interrupt();
        }
    
        /**
         * Execute the thread.  This may not be directly invoked.
         * {@link java.lang.Thread#run Thread.run}
         */

        public void run()
        {
            // fRun is never cleared, so the loop ends only through the break below.
            boolean fRun = true;
            while( fRun )
            {
                try
                {
                    // The interrupt is swallowed, and the flag check below decides whether to
                    // exit. An interrupt that is not a shutdown just causes an early aging pass.
                    Thread.sleep( CHECKING_PERIOD_IN_MILLISECONDS );
                }    // end try
                catch( InterruptedException ie )
                {
                }    // end catch
                synchronized( fKeepGoing )
                {
                    // The flag is checked after sleeping and before aging, so no aging pass runs
                    // once shutdown has been requested.
                    if( !fKeepGoing )
                    {
                        break;
                    }    // end if
                }    // end synchronized
                m_domCacheRef.ageCache( MAX_AGE );
            }    // end while
        }
    }    // end class

    /**
     * Reads and writes of this field happen only inside the synchronized static start and stop
     * methods.
     */
    private static CacheAgerThread m_cacheAgerThread = null;
}
