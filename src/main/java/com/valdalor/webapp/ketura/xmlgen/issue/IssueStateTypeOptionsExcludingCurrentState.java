package com.valdalor.webapp.ketura.xmlgen.issue;

/** A version of IssueStateTypeOptions that does not show the current issue state in the list. */
public class IssueStateTypeOptionsExcludingCurrentState extends IssueStateTypeOptions
{

    /** {@inheritDoc} */
    @Override
    protected boolean shouldIncludeCurrentState()
    {
        // False makes generate emit only the allowed transitions.
        return false;
    }
    
}
