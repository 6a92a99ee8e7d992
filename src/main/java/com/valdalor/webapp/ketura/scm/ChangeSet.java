package com.valdalor.webapp.ketura.scm;

import java.util.Date;

/**
 * Encapsulates the meta-data for a ChangeSet in an SCM system.
 * 
 * For more information about the general role and usage of this class in the
 * SCM system, see the <a href="package-summary.html#package_description">scm
 * package description</a>.
 */
public class ChangeSet {

  /**
   * None of these fields is ever null. Comment and submitter may be empty.
   */
  private final String m_sChangeSetId, m_sComment, m_sSubmitter;
  private final Date m_dtSubmissionTimestamp;

  /**
   * Constructs an instance of a ChangeSet.
   * @param sChangeSetId A String that uniquely identifies the changeSet (within the underlying SCM system)
   * @param sComment A String that contains the comment associated with this ChangeSet
   * @param sSubmitter A String that represents/identifies the user who submitted the ChangeSet
   * @param dtSubmissionTimestamp The timestamp when the ChangeSet was submitted
   * @throws NullPointerException if any method parameter is null
   * @throws IllegalArgumentException if sChangeSetId is only whitespace
   */
  public ChangeSet(String sChangeSetId, String sComment, String sSubmitter, Date dtSubmissionTimestamp) {
    
    // Every argument is checked before any field is assigned, so a failed constructor leaves no
    // partial instance.
    if (sChangeSetId == null || sComment == null || sSubmitter == null || dtSubmissionTimestamp == null) {
      throw new NullPointerException("Parameters must not be null");
    } else if (sChangeSetId.trim().length()==0) {
      // Only the ID must hold non-whitespace text. The comment and submitter may be empty.
      throw new IllegalArgumentException("sChangeSetId must comtain at least one non-whitespace character.");
    }
    
    // The ID is trimmed, matching Change, so the IDs of a ChangeSet and its Changes compare equal.
    this.m_sChangeSetId = sChangeSetId.trim();
    this.m_sComment=sComment;
    this.m_sSubmitter=sSubmitter;
    // The same Date object is stored and returned by getSubmissionTimestamp(), so changing it on
    // either side changes this ChangeSet.
    this.m_dtSubmissionTimestamp=dtSubmissionTimestamp;
  }
  
  /**
   * Returns a String that uniquely identifies the changeSet (within the underlying SCM system)
   * @return A String that uniquely identifies the changeSet (within the underlying SCM system)
   */
  public String getChangeSetId() {
    return this.m_sChangeSetId;
  }

  /**
   * Returns a String that contains the comment associated with this ChangeSet
   * @return A String that contains the comment associated with this ChangeSet
   */
  public String getComment() {
    return this.m_sComment;
  }

  /**
   * Returns a String that represents/identifies the user who submitted the ChangeSet
   * @return A String that represents/identifies the user who submitted the ChangeSet
   */
  public String getSubmitter() {
    return this.m_sSubmitter;
  }

  /**
   * Returns the timestamp when the ChangeSet was submitted
   * @return The timestamp when the ChangeSet was submitted
   */
  public Date getSubmissionTimestamp() {
    return this.m_dtSubmissionTimestamp;
  }
}
