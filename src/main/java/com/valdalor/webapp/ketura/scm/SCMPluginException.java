package com.valdalor.webapp.ketura.scm;

/**
 * <p>Exceptions declared which should be thrown by the caller for all methods
 * of the plugin.</p>
 * 
 * <p>For example all method calls which use the simplest constructor below...</p>

 *          public &lt;SCMSpecificException&gt; methodWhichShouldReturnAResult() throws SCMSpecificException {
 *            // IMPLEMENTED METHODS SHOULD *ONLY* CATCH ANY DESIRED SCMSpecificException
 *            // All other checked exceptions should be caught and thrown as the ultra simple version below
 *            catch (&lt;SCMSpecificException&gt; scmse) {
 *
 *              // ... do some handling
 *
 *              // throw the exception which caused the problem
 *              throw new SCMPluginException("Recoverable error executing the CVS report command", scmse);
 *            }
 * 
 * <p>This prevents anyone attempting to catch any unknown SCMSpecificException in any
 * of the rest of the Java code.</p>
 * 
 * <p>For more information about the general role and usage of this class in
 * the SCM system, see the <a href="package-summary.html#package_description">scm
 *    package description</a>.
 */
public class SCMPluginException extends Exception {

  /**
   * 
   * @param s The string describing the exception
   * @param t The exception which occurred
   */
  public SCMPluginException (String s, Throwable t) {
    
    //Call the constructor of Exception
    super(s, t);
  }

  /**
   * 
   * @param s The string describing the exception
   */
  public SCMPluginException (String s) {
    // This is the message-only form for failures with no underlying exception to wrap. getCause()
    // then returns null.
    super(s);
  }
}
