package com.valdalor.webapp.ketura.scm;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.licence.runtime.InetAddrInfo;

import java.util.Locale;

/**
 * This implementation of ISCMPlugin uses the JavaHL libraries to extract metadata
 * from the remote Subversion system and allow future comparisons/diffs to be
 * performed.
 *
 * For more information about the general role and usage of this class in the
 * SCM system, see the <a href="package-summary.html#package_description">scm
 *    package description</a>.
 */
 public class SubversionSSHPlugin extends SubversionPluginAbstractBase {

   @Override
   public String getValdalorMergeURL (String sUserName, String sPassword, String sServerAddress, String sPort, String sRepositoryPath) {
     
     String sResult;
     
     //Detect SSH tunnels
     if (sUserName.contains("@")) {
       // In the template, {0} is the user name, {1} the port, {2} the repository path and {3} the
       // protocol. sServerAddress and sPassword are not used.
       sResult = I18nUtils.replace(
           SUBVERSION_SSH_MERGE_URL_TEMPLATE,
           sUserName, sPort, sRepositoryPath, this.getValdalorMergeProtocol()
           );
     } else {
       // Without an '@', the URL is built the same way as for the other Subversion plugins.
       sResult = super.getValdalorMergeURL(sUserName, sPassword, sServerAddress, sPort, sRepositoryPath);
     }
     
     return sResult;
   }
  
   //A slight variant combining userName & portNo for SSH tunnels
   private static final String SUBVERSION_SSH_MERGE_URL_TEMPLATE = "{3}{0}{1}@{2}";
  
  //Documentation for this member can be found in SubversionPluginAbstractBase
  public String getTypeName(Locale lActive) {
    return L10n.getResourceString(lActive, "1602");
  }
   
  //Documentation for this member can be found in SubversionPluginAbstractBase
  public final String getServerAddressSuggestion() {
    try {
      // Port 22 is the standard SSH port. If the local host name cannot be found, the suggestion
      // falls back to "localhost".
      return InetAddrInfo.getNameOrIPAddressOfLocalHost()+":22/repository";
    } catch (ApplicationException ae) {
      return "localhost:22/repository";
    }
  }
  
  //Documentation for this member can be found in SubversionPluginAbstractBase
  @Override
  protected String getProtocol() {
    return "svn+ssh://";
  }
  
  //Documentation for this member can be found in SubversionPluginAbstractBase
  @Override
  protected String getValdalorMergeProtocol() {
    return getProtocol();
  }

}
