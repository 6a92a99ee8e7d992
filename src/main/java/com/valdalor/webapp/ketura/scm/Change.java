package com.valdalor.webapp.ketura.scm;

/**
 * Encapsulates the name information for a file or path which was modified as
 * part of a ChangeSet in an SCM system. This class is static regardless of the
 * SCM systems that are supported.
 * 
 * For more information about the general role and usage of this class in the
 * SCM system, see the <a href="package-summary.html#package_description">scm
 * package description</a>.
 */
public class Change {

  /**
   * Both fields are fixed at construction and are never null; the ID is stored trimmed.
   */
  private final String m_sChangeSetId, m_sDisplayPath;

  /**
   * Constructs a Change instance
   * 
   * @param sChangeSetId The SCM-specific ChangeSet ID of the ChangeSet of which
   *          this change was a part.
   * @param sDisplayPath The path or filename to be displayed for the user (this
   *          does not need or is expected to be a full path to uniquely
   *          identify the file but must be descriptive of its name, so that the
   *          ChangeSet can be analysed for inclusion in the merge)
   * @throws NullPointerException if any method parameter is null
   * @throws IllegalArgumentException if sChangeSetId is only whitespace
   */
  public Change(String sChangeSetId, String sDisplayPath) {
    
    // check the input parameters
    if (sChangeSetId == null || sDisplayPath == null) {
      // A null path is rejected, but an empty or whitespace-only display path is accepted.
      throw new NullPointerException("Parameters must not be null");      
    } else if (sChangeSetId.trim().length()==0) {
      // An ID like "   " is rejected because it would be empty after trimming.
      throw new IllegalArgumentException("sChangeSetId must comtain at least one non-whitespace character.");
    }
    
    // The ID is trimmed, so " 42 " and "42" give equal getChangeSetId() values.
    this.m_sChangeSetId = sChangeSetId.trim();
    // The path is stored exactly as given, with no trimming.
    this.m_sDisplayPath = sDisplayPath;
  }
  
  /**
   * Returns a String that uniquely identifies the changeSet (within the underlying SCM system)
   * @return A String that uniquely identifies the changeSet (within the underlying SCM system)
   */
  public String getChangeSetId() {
    return this.m_sChangeSetId;
  }
  
  /**
   * Returns a String to be used a for a string representation of this change
   * @return A String to be used a for a string representation of this change
   */
  public String getDisplayPath() {
    return this.m_sDisplayPath;
  }
}
