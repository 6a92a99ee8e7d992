package com.valdalor.webapp.ketura.scm;

import com.valdalor.application.ApplicationException;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.licence.runtime.InetAddrInfo;

import java.util.Locale;

/**
 * This implementation of SCMPlugin uses the JavaHL libraries to extract metadata
 * from the remote Subversion system and allow future comparisons/diffs to be
 * performed.
 *
 * For more information about the general role and usage of this class in the
 * SCM system, see the <a href="package-summary.html#package_description">scm
 *    package description</a>.
 */
public class SubversionHTTPPlugin extends SubversionPluginAbstractBase {
  
  //Documentation for this member can be found in SubversionPluginAbstractBase
  public String getTypeName(Locale lActive) {
    return L10n.getResourceString(lActive, "1603");
  }
  
  //Documentation for this member can be found in SubversionPluginAbstractBase
  public final String getServerAddressSuggestion() {
    try {
      // Port 80 is the standard HTTP port. If the local host name cannot be found, the suggestion
      // falls back to "localhost".
      return InetAddrInfo.getNameOrIPAddressOfLocalHost()+":80/repository";
    } catch (ApplicationException ae) {
      return "localhost:80/repository";
    }
  }

  //Documentation for this member can be found in SubversionPluginAbstractBase
  @Override
  protected String getProtocol() {
    // This scheme builds the repository URL the plugin itself connects to.
    return "http://";
  }

  //Documentation for this member can be found in SubversionPluginAbstractBase
  @Override
  protected String getValdalorMergeProtocol() {
    return "svnhttp://";
  }
}
