package com.valdalor.webapp.ketura.scm;

import java.util.Date;
import java.util.Locale;

/**
 * <p>An implementation of the ISCMPlugin interface is responsible for handling
 * issues with a particular SCM system (e.g. CVS, Accurev, Subversion, etc),
 * accepting command line input used to update the system.</p>
 * 
 * <p>The plugin uses an SCM-specific means of identifying a unique
 * revision of the repository that is in effect equivalent to a
 * "transaction-based" SCM system. Each time a change is committed
 * to the repository (for the sake of the system, each committed
 * ChangeSet), a new item is added to the SCM system (e.g., given
 * a new revision number) and all "changes" as part of a
 * ChangeSet are considered "done in the one go."</p>
 * 
 * <p>For more information about the general role and usage of this
 * class in the SCM system, see the <a
 * href="package-summary.html#package_description">scm package description</a>.</p>
 */
public interface ISCMPlugin {

  /**
   * This method returns a representation of the repository identified by
   * getTypeName(java.util.Locale lActive), sServerAddress, and sRepositoryPath,
   * for use in data tables and suchlike.
   * 
   * @param sServerAddress The server address to use to communicate with the
   *          repository.
   * @param sRepositoryPath The repository path in the opened repository. To
   *          browse the entire repository this should be /.
   * @param sUserName The username to use when opening the repository.
   * @param sPassword The password to use when opening the repository.
   * @return An instance of ISCMSystem which permits communication with the
   *         repository.
   * @throws SCMPluginException Thrown if errors are encountered attempting to
   *           connect to the repository with the given settings.
   */
  ISCMSystem getInstanceOfSCMSystem(String sServerAddress, String sRepositoryPath, String sUserName, String sPassword) throws SCMPluginException;

  /**
   * In order to allow SCM-specific option panes or web interface options, this
   * method is implemented by each SCMPlugin to return a short-hand textual
   * representation of the SCM system and plugin for display to the user.
   * 
   * @param lActive Used to retrieve a String representation corresponding to the
   *          current user's locale.
   * @return A short-hand textual representation of the SCM system and plugin for
   *         display to the user.
   */
  String getTypeName(Locale lActive);

  /**
   * This method provides the means for retrieving an ValdalorMerge URL to
   * open the repository identified by getTypeName(java.util.Locale lActive),
   * sServerAddress, and sRepositoryPath.
   * 
   * @param sUserName The username to use when opening the repository.
   * @param sPassword The password to use when opening the repository.
   * @param sServerAddress The server address to use to communicate with the
   *          repository.
   * @param sPort The port used to connect with the server
   * @param sRepositoryPath The repository path in the opened repository. To
   *          browse the entire repository this should be /.
   * @return A string ValdalorMerge URL which can be supplied to e.g., ValdalorMerge
   *         for Eclipse to allow it to browse the given repository.
   */
  String getValdalorMergeURL(String sUserName, String sPassword, String sServerAddress, String sPort, String sRepositoryPath);

  /**
   * This method is provided to each SCMPlugin to request that they return the
   * most appropriate display for the SCM-specific changeSetId.
   * 
   * @param lActive Used to retrieve the most appropriate String representation
   *          corresponding to the current user's locale.
   * @param sChangeSetId An SCM-specific ChangeSetId
   * @return A String representation of the supplied SCM-specific ChangeSetId
   * @throws NullPointerException if either lActive or sChangeSetId are null
   */
  String getSCMChangeSetIdLabel(Locale lActive, String sChangeSetId);

  /**
   * This method is provided to each SCMPlugin to request that they return a URL
   * which allows the user to browse the details of a particular changeSet within
   * the underlying SCM system. This could be useful if the underlying SCM system
   * is equipped with a web-browser or similar interface with access to this kind
   * of information.
   * 
   * @param sChangeSetId The SCM-specific identifier for the ChangeSet required
   *          in element form
   * @return A URL which directs the user to a representation of the details of
   *         this particular changeSet within the underlying SCM system (returns
   *         <code>null</code> if no such functionality exists within the SCM System
   *         or if it cannot be determined).
   * @throws SCMPluginException If the Plugin encounters an unexpected error
   * @throws NullPointerException if sChangeSetId is null
   */
  String getChangeSetURL(String sRemoteServerAddress, String sRemoteServerRepository, String sUserName, String sPassword, String sChangeSetId, String sPort) throws SCMPluginException;

  /**
   * This method is provided to each SCMPlugin to request that they return a URL
   * which allows the user to browse the details of how a particular change
   * (identified by sChangePath) was modified as part of a changeSet. This could
   * be useful if the underlying SCM system is equipped with a web-browser or
   * similar interface with access to this kind of information.
   * 
   * @param sChangePath An SCM-specific means of identifying the path that was
   *          changed in the system
   * @return A URL which directs the user to a representation of the details of
   *         this particular change within its changeSet within the underlying
   *         SCM system (returns <code>null</code> if no such functionality exists
   *         within the SCM System or if it cannot be determined).
   * @throws SCMPluginException If the Plugin encounters an unexpected error
   *           (such as determining the previous revision information for this
   *           change)
   * @throws NullPointerException if either parameter is null
   */
  String getChangeURL(String sRemoteServerAddress, String sRemoteServerRepository, String sUserName, String sPassword, String sChangePath, String sPort) throws SCMPluginException;

  /**
   * This method is provided to each SCMPlugin to request a default value for the
   * <code>name</code> attribute of this plugin.
   * 
   * @param lActive the locale of the <code>window</code> in which the
   *          <code>name</code> attribute is displayed
   * @return A default/suggested value for the 'name' attribute of this plugin.
   */
  String getNameSuggestion(Locale lActive);

  /**
   * This method is provided to each SCMPlugin to request their default guess for
   * the <code>serverAddress</code> attribute of this plugin.
   * 
   * @return A guess for the 'serverAddress' attribute of this plugin
   */
  String getServerAddressSuggestion();

  /**
   * This method is provided to each SCMPlugin to request their default guess for
   * the <code>executableLocation</code> attribute of this plugin.
   * 
   * @return A guess for the 'executableLocation' attribute of this plugin
   */
  String getExecutableLocationSuggestion();

  /**
   * This method is provided to each SCMPlugin to request that they split an
   * SCM-specific representation of an element into its parts. Implementing
   * SCMPlugins must provide the same algorithm when generating these strings.
   * 
   * @param sChangeScmPath an SCM-specific representation of an element
   * @return The elements in the URL filename
   * @throws NullPointerException if sChangeScmPath is null
   */
  String[] splitChangeScmPathString(String sChangeScmPath);

  /**
   * This method is provided to each SCMPlugin to request a String[][] of options
   * and their help text that should be displayed to the user in conjunction with
   * the server side transformation options in the Web Interface (remember, a
   * <option value="OPTION">HELP TEXT</option> pair should be returned for each
   * option category). For example:
   * 
   * <pre>
   *     String[][] as = new String[2][2];
   *     as[0][0] = &quot;SAPO_OPTION1&quot;;
   *     as[0][1] = &quot;Here's some help for option 1&quot;;
   *     as[1][0] = &quot;SAPO_OPTION2&quot;;
   *     as[1][1] = &quot;Here's some help for option 2&quot;;
   * 
   *     return as;
   * </pre>
   * 
   * @param lActiveUser Used to retrieve the most appropriate String
   *          representation corresponding to the current user's locale.
   * @return A String[][] containing any options & HelpText or null
   */
  String[][] getWebInterfaceOptions(Locale lActiveUser);

  /**
   * This method is provided to each SCMPlugin to request a String[][] of fields
   * that should be displayed to the user if the option identified by
   * <code>sOptionName</code> has been selected. for the field(s) that should be
   * displayed if sOptionName is one of the values requested from
   * getWebInterfaceOptions(). For example:
   * 
   * <pre>
   *     String[][] as = new String[3][4];
   *     as[0][0] = &quot;some_View_Name&quot;;
   *     as[0][1] = &quot;Some Label&quot;;
   *     as[0][2] = &quot;Some Help Text&quot;;
   *     as[0][3] = &quot;0&quot;;
   *     as[1][0] = &quot;some_other_View_Name&quot;;
   *     as[1][1] = &quot;Some Other Label&quot;;
   *     as[1][2] = &quot;Some Other Help Text&quot;;
   *     as[1][3] = &quot;0&quot;;
   *     as[2][0] = &quot;more_View_Name&quot;;
   *     as[2][1] = &quot;More Label&quot;;
   *     as[2][2] = &quot;More Help Text&quot;;
   *     as[2][3] = &quot;1&quot;;
   * 
   *     return as;
   * </pre>
   * 
   * @param lActiveUser Used to retrieve the most appropriate String
   *          representation corresponding to the current user's locale.
   * @param sOptionName The text that was submitted for the 'value' attribute of
   *          the option selected. If sOptionName is a value option which was NOT
   *          returned from getWebInterfaceOptions() then this function should
   *          throw a NullPointerException.
   * @return A String[][] containing any fields & labels & helptext or null
   * @throws NullPointerException if the sOptionName is not one of those values
   *           returned from getWebInterfaceOptions()
   */
  String[][] getWebInterfaceFields(String sOptionName, Locale lActiveUser);

  /**
   * This method provides each Plugin with the date last checked for the change
   * identified by sChangeScmPath and asks for the value of the last-checked
   * column for that change.
   * 
   * @param sChangeScmPath A SCMPlugin-specific value which uniquely identifies
   *          the element in the repository.
   * @param dtLastChecked The date on which the change was last checked.
   * @return The value for the last-checked column for sChangeScmPath
   * @throws NullPointerException if either argument is null.
   */
  long getValueForLastCheckedColumn(String sChangeScmPath, Date dtLastChecked);

  /**
   * This method is used to determine whether a previous version of a file exists
   * at this revision. For example, ("1", "1.1"), and ("1.12.1", "1.12.1.1"),
   * etc.
   * 
   * This method does not actually "lookup" this relationship, but rather
   * determines it (depending on the implementation) by format or whatever
   * terms.
   * 
   * If the SCM system does not support this functionality, you can return false
   * and the previous revision will be determined by a database lookup where
   * required.
   * 
   * @param sCurrentRevision A revision to determine the possible existence of a
   *          previous revision
   * @return False iff a previous version of the file cannot exist as part of the
   *         history of the supplied revision. otherwise, true should be returned
   */
  boolean doesRevisionLogicallyExist(String sCurrentRevision);

  /**
   * This method is used to determine whether a previous revision of the change
   * identified by sCurrentRevision can exist, so that a full database lookup
   * will not be required.
   * 
   * If the SCM does not support this, or you have not yet implemented it, simply
   * return true.
   * 
   * @param sCurrentRevision A revision to determine the possible existence of a
   *          previous revision
   * @return False iff a previous revision of sCurrentRevision cannot exist.
   *         otherwise, true should be returned
   */
  boolean doesPreviousRevisionLogicallyExist(String sCurrentRevision);

  /**
   * This interface represents an SCM system that is connected to via commands
   * given by an ISCMPlugin implementation.
   * 
   * For more information about the general role and usage of this class in the
   * SCM system, see the <a href="package-summary.html#package_description">scm
   * package description</a>.
   */
  interface ISCMSystem {

    /**
     * This method allows SCMSystems to return the instance of an ISCMPlugin
     * which will allow connection with the SCM system it represents. This method
     * will never return null.
     * 
     * @return An implementation of ISCMPlugin
     */
    ISCMPlugin getPlugin();

    /**
     * This method allows SCMSystems to return a class which implements
     * ICloseableEnumeration and is an iterator through all the ChangeSets since
     * the revision 'lTerminationRevision'. This Enumeration SHOULD BE CLOSED
     * when finished.
     * 
     * Note: The iterator returned from this method WILL NOT pay heed to
     * file-level filtering rules specified in the Ketura database
     * 
     * @param lTerminationRevision The terminating point for the iterator. This
     *          instance of ChangeSet should not be returned. If this parameter is
     *          null, all ChangeSets from the SCM system will be returned (for
     *          example after the user has changed the RemoteServerRepository
     *          being used)
     * @return An instance of ICloseableEnumeration over the ChangeSets
     * @throws SCMPluginException If the plugin encounters any error establishing
     *           the ChangeSets enumerator.
     */
    ICloseableEnumeration getEnumeratorForChangeSets(Long lTerminationRevision) throws SCMPluginException;

    /**
     * This method allows SCMSystems to return a class which implements
     * ICloseableEnumeration and is an iterator through all the changes in the
     * ChangeSet identified by sChangeSetId. This Enumeration SHOULD BE CLOSED
     * when finished.
     * 
     * Note: The iterator returned from this method WILL pay heed to file-level
     * filtering rules specified in the Ketura database
     * 
     * @param sChangeSetId An SCM-specific unique ID for the ChangeSet, perhaps
     *          ascertained/derived from the getEnumeratorForChangeSets method
     * @return An ICloseableEnumeration over the Changes, or null if sChangeSetId
     *         does not identify a known ChangeSet
     * @throws SCMPluginException If the SCM snapshot cannot be associated with a
     *           ChangeSet(e.g., if sChangeSetId is a revision number that we
     *           cannot retrieve from the SCM system)
     * @throws NullPointerException if sChangeSetId is null
     */
    ICloseableEnumeration getEnumeratorForChangeSetChanges(String sChangeSetId) throws SCMPluginException;

    /**
     * The <code>SCMSystem</code> implementation is responsible for communicating
     * with the SCM System via a means of its choosing. This method allows us to
     * ensure the settings are valid before allowing them to be committed or put
     * into production.
     * 
     * @param lActiveUser The Locale of the user in order to ensure a valid
     *          String is returned
     * @return The version number of the remote system or the authenticated user
     *         (provided as an extra level of confirmation in the UI)
     * @throws NullPointerException if lActiveUser is null
     */
    String testSettings(Locale lActiveUser);

    /**
     * Checks progress in either the local SCM system or the configured repository
     * to determine how many of the Changes in the SCM system have been
     * "synchronized".
     * 
     * @param lActiveUser Used to retrieve the most appropriate String
     *          representation corresponding to the current user's locale.
     * @param lSuspectRuns Only count changes which happened after the
     *          lastSuspectRevision.
     * @return an integer between 0 and 100 representing the percentage completion
     *         since the last suspect date
     * @throws NullPointerException if lActiveUser is null
     * @throws SCMPluginException If the plugin encounters an unexpected error
     */
    public int getPercentSynchronized(Locale lActiveUser, Long lSuspectRuns) throws SCMPluginException;

  }
}
