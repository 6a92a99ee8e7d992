package com.valdalor.webapp.ketura.scm;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Extends Enumeration by introducing a close() method to the interface.
 * 
 * For more information about the general role and usage of this class in the
 * SCM system, see the <a href="package-summary.html#package_description">scm
 * package description</a>.
 */
public interface ICloseableEnumeration extends Enumeration<Object> {

  /**
   * Closes the underlying data stream used by the Enumeration
   * @throws IOException If an I/O error occurs
   */
  void close() throws IOException;
}
