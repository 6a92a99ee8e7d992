/*
 * Adds to the results element seven data items describing how the SearchText parameter was taken
 * apart: the text itself, the term limit, two flags and three word lists. generate reads the
 * parameter and passes it to SearchResults.parseSearchWords, with wildcards turned into SQL ones,
 * only when it holds more than whitespace. The returned map is read only by whether a key is
 * present, or through getValue. Callers need view-issues permission, and a flush-only call adds
 * nothing.
 */
package com.valdalor.webapp.ketura.xmlgen.search;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generates the status of a search: the warnings that {@link SearchResults#parseSearchWords}
 * gives for the words of the SearchText parameter, which {@link SearchResults} searches for.
 */
public class SearchResultStatus implements IXMLRecordGenerator
{
    /**
     * One shared array, returned as is to every caller of getRequiredPermissions whatever the
     * request or element.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {
            Permission.PERMISSION_VIEW_ISSUES };

    public PermissionBase[] getRequiredPermissions(ServletContext context,
                                                   HttpServletRequest request,
                                                   Element referenceElement)
    {
        return m_aiRequiredPermissions;
    }

    public void generate(IDatabase db,
                         Connection cn,
                         Element resultsElement,
                         ServletContext context,
                         HttpServletRequest request,
                         HttpServletResponse response,
                         boolean fJustFlushIfNeeded
    )
            throws SQLException, ApplicationException
    {
        // A flush-only call returns before reading the request, so no data items are added on that
        // pass.
        if (fJustFlushIfNeeded)
        {
            return;
        }

        // Read and parsed the same way SearchResults does, so the warnings match the words it
        // searches for.
        String searchText = ValueVerifier.parseParameterOrUserPropertyValueAsString(request, "SearchText", 100, false, false);
        // Starts empty so that a missing or blank text still gives a map to read: for "  ", trim
        // gives length 0, parseSearchWords is skipped, and Warnings and TooManyWords come out
        // "false" with empty word lists.
        HashMap<String, String> searchInfo = new HashMap<String, String>();
        if (searchText != null && searchText.trim().length() != 0)
        {
            searchInfo = SearchResults.parseSearchWords(db, cn,
                    XMLGeneratorUtils.parseFilterValueReplacingWildcardCharactersWithSQLWildcardCharacters(searchText));
        }

        // A null text is written as "" so this item is always present.
        XMLAddData.addDataItem(resultsElement, "SearchText", searchText == null ? "" : searchText);
        XMLAddData.addDataItem(resultsElement, "MaxSearchTerms", String.valueOf(SearchResults.iMaxSearchTerms));
        // These flags depend only on whether parseSearchWords put the key in, never on the value
        // stored under it.
        XMLAddData.addDataItem(resultsElement, "Warnings", String.valueOf(searchInfo.containsKey(SearchResults.WARNINGS)));
        XMLAddData.addDataItem(resultsElement, "TooManyWords", String.valueOf(searchInfo.containsKey(SearchResults.TOO_MANY_WORDS)));
        XMLAddData.addDataItem(resultsElement, "WordsTooShort", getValue(searchInfo, SearchResults.WORDS_TOO_SHORT));
        XMLAddData.addDataItem(resultsElement, "WordsTooLong", getValue(searchInfo, SearchResults.WORDS_TOO_LONG));
        XMLAddData.addDataItem(resultsElement, "WordsInStopList", getValue(searchInfo, SearchResults.WORDS_IN_STOP_LIST));
    }

    /**
     * Returns the comma-separated words stored under the key, or "" when there are none.
     */
    private static String getValue(HashMap<String, String> searchInfo, String key)
    {
        String value = searchInfo.get(key);
        return value == null ? "" : value;
    }
}
