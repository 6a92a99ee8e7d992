/*
 * Answers an issue search with an XML recordset. generate writes the column schema, checks the
 * request's search text and type, then passes a SQL string from getSqlStatement and a parameter
 * array from getObjectParameters to XMLAddData, which runs the query through a sortable procedure
 * and formats rows with SearchResultsFormatter. The SQL and the array are built by separate
 * methods that must agree placeholder by placeholder: 22 fixed filter slots, then one LIKE slot
 * per word kept by parseSearchWords, then one slot per related issue. Each side re-derives the
 * word list from the request and the stop-word table, so that query can run twice per search.
 */
package com.valdalor.webapp.ketura.xmlgen.search;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generates search results for the specified search criteria.
 */
public class SearchResults implements IXMLRecordsetGenerator
{
    /**
     * Single-entry list naming the view-issues permission as the requirement for this generator.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {
            Permission.PERMISSION_VIEW_ISSUES };

    /**
     * An array of valid sort values that the user may use to specify how the generated results are to be sorted.
     */
    private static final String[] PERMITTED_SORT_BY_VALUES = new String[] {
            "tblIssues.IssueId",
            "tblIssues.Summary",
            "Score" };

    /**
     * The inner query filters and groups issues. Its 22 placeholders come in the order
     * getObjectParameters fills them: nine IFNOTNULL pairs, the project-plan Active pair, then the
     * two milestone literals. With -2 the first milestone clause passes and the second requires a
     * milestone; with -3 it is the reverse. The outer select joins each issue to its dictionary
     * rows, so an issue with no dictionary rows never appears, and Score sums WordLocation over
     * the joined rows. getSqlStatement appends the word WHERE clause and the NOT IN list right
     * after the final ON.
     */
    static private final String SQL_GET_MATCHING_ISSUES_START_PART =
            " SELECT     tblIssues.IssueId,     " +
                    " tblIssues.Summary,     " +
                    " tblIssues.IssueTypeName,    " +
                    " tblIssues.SeverityName,    " +
                    " tblIssues.StateName,    " +
                    " IsActive,    " +
                    " tblIssues.ComponentId,     " +
                    " tblIssues.ComponentName,     " +
                    " SUM(tblSearchDictionary.WordLocation) AS Score " +
                    " FROM (    " +
                    " SELECT         " +
                    " tblIssues.IssueId,        " +
                    " tblIssues.Summary,        " +
                    " tblIssueTypes.Name AS IssueTypeName,         " +
                    " tblIssueSeverityTypes.Name AS SeverityName,         " +
                    " tblIssues.IssueType,        " +
                    " tblIssues.Severity,        " +
                    " tblIssueStateTypes.Name AS StateName,         " +
                    " tblIssueStateTypes.IsActive AS IsActive,        " +
                    " tblIssues.ComponentId,        " +
                    " tblComponents.Name AS ComponentName    " +
                    " FROM tblIssues    " +
                    " INNER JOIN tblIssueStateTypes         " +
                    " ON tblIssues.State = tblIssueStateTypes.State     " +
                    " INNER JOIN tblComponents         " +
                    " ON tblIssues.ComponentId = tblComponents.ComponentId     " +
                    " INNER JOIN tblIssueTypes         " +
                    " ON tblIssues.IssueType = tblIssueTypes.IssueType     " +
                    " INNER JOIN tblIssueSeverityTypes         " +
                    " ON tblIssues.Severity = tblIssueSeverityTypes.Severity     " +
                    " LEFT JOIN tblComponentVersions         " +
                    " ON tblComponents.ComponentId = tblComponentVersions.ComponentId  " +
                    "         " +
                    " LEFT JOIN tblMilestoneIssues ON   tblIssues.IssueId =  tblMilestoneIssues.IssueId  " +
                    "         LEFT JOIN tblMilestones ON tblMilestoneIssues.MilestoneId =  tblMilestones.MilestoneId  " +
                    "         LEFT JOIN tblProjectPlans ON tblMilestones.ProjectPlanId =   tblProjectPlans.ProjectPlanId " +
                    "         WHERE" +
                    "         IFNOTNULL(?, ~tblIssues.IssueType = ?~)         " +
                    " AND IFNOTNULL(?, ~tblIssues.Severity = ?~)         " +
                    " AND IFNOTNULL(?, ~tblIssues.State = ?~)         " +
                    " AND IFNOTNULL(?, ~tblIssueStateTypes.IsActive = ?~)         " +
                    " AND IFNOTNULL(?, ~tblIssues.ComponentId = ?~)         " +
                    " AND IFNOTNULL(?, ~tblIssues.ComponentVersionId = ?~)         " +
                    " AND IFNOTNULL(?, ~tblIssues.FixedInComponentVersionId = ?~)         " +
                    " AND IFNOTNULL(?, ~tblIssues.ComponentBuild = ?~)         " +
                    " AND IFNOTNULL(?, ~tblIssues.FixedInBuild = ?~)         " +
                    /* exclude issue type -1 */
                    " AND tblIssues.IssueType <> -1 " +
                    " AND IFNOTNULL(?, ~tblProjectPlans.Active = ?~) " +
                    " AND      (? = -2 OR tblMilestones.MilestoneId IS NULL)  " +
                    " AND      (? = -3 OR tblMilestones.MilestoneId IS NOT NULL)" +
                    "      GROUP BY         " +
                    " tblIssues.IssueId,        " +
                    " tblIssues.Summary,        " +
                    " tblIssueTypes.Name,         " +
                    " tblIssueSeverityTypes.Name,        " +
                    " tblIssueStateTypes.IsActive,        " +
                    " tblIssues.IssueType,        " +
                    " tblIssues.Severity,        " +
                    " tblIssueStateTypes.Name,         " +
                    " tblIssues.ComponentId,        " +
                    " tblComponents.Name" +
                    " ) AS tblIssues" +
                    " INNER JOIN tblSearchDictionary     " +
                    " ON tblSearchDictionary.ObjectId = tblIssues.IssueId";

    /**
     * The outer GROUP BY lists every non-aggregated column of the derived table so
     * SUM(WordLocation) gives one Score per issue. It must be appended last because the word and
     * related-issue conditions are spliced in before it.
     */
    static private final String SQL_GET_MATCHING_ISSUES_END_PART =
            " GROUP BY    " +
                    " tblIssues.IssueId,    " +
                    " tblIssues.Summary,    " +
                    " tblIssues.IssueTypeName,    " +
                    " tblIssues.SeverityName,    " +
                    " tblIssues.StateName,    " +
                    " IsActive,    " +
                    " tblIssues.ComponentId,    " +
                    " tblIssues.ComponentName";

    /**
     * Sql to get search stop words
     */
    static private final String SQL_GET_SEARCH_STOP_WORDS = "SELECT Word FROM tblSearchStopWords";

    /**
     * number of fixed sql parameters
     */
    public static final int SQL_PARAMETER_SIZE = 22;

    /**
     * hash key for search text without stop words
     */
    private static final String SEARCH_TEXT_WITHOUT_STOP_WORDS = "SearchTextWithoutStopList";

    /**
     * hash key for too many words hash
     */
    public static final String TOO_MANY_WORDS = "TooManyWords";

    /**
     * hash key for words too short hash
     */
    public static final String WORDS_TOO_SHORT = "WordsTooShort";

    /**
     * hash key for words too long hash
     */
    public static final String WORDS_TOO_LONG = "WordsTooLong";

    /**
     * hash key for bad words hash
     */
    public static final String WORDS_IN_STOP_LIST = "WordsInStopList";

    /**
     * hash key for warning hash
     */
    public static final String WARNINGS = "Warnings";

    /**
     * value stored for flag keys in the map returned by parseSearchWords
     */
    public static final String TRUE = "true";


    /**
     * The maximum number of accepted search words.
     */
    protected static final int iMaxSearchTerms = 9;

    /**
     * Ignores all three arguments and returns the shared static array, so the same permission
     * applies to every search request.
     */
    public PermissionBase[] getRequiredPermissions(ServletContext context,
                                                   HttpServletRequest request,
                                                   Element referenceElement)
    {
        return m_aiRequiredPermissions;
    }

    /**
     * Schema items come first so schema-only callers still learn the columns. The record path
     * needs SearchText present and SearchType equal to simple or advanced, ignoring case;
     * otherwise it stops after the schema. iRecordsToSkip and iMaxRecordsToReturn go unchanged to
     * XMLAddData for paging.
     */
    public void generate(IDatabase db,
                         Connection cn,
                         Element resultsElement,
                         ServletContext context,
                         HttpServletRequest request,
                         HttpServletResponse response,
                         int iRecordsToSkip,
                         int iMaxRecordsToReturn,
                         boolean schemaOnly
    )
            throws SQLException, ApplicationException
    {
        Element schemaElement;
        schemaElement = XMLAddData.addSchemaElement(resultsElement);
        // Eight columns, in the order the query selects them but without IsActive. Integer columns
        // share the common integer display size.
        XMLAddData.addSchemaItem(schemaElement, "IssueId", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement, "Summary", 255);
        XMLAddData.addSchemaItem(schemaElement, "IssueTypeName", 64);
        XMLAddData.addSchemaItem(schemaElement, "SeverityName", 64);
        XMLAddData.addSchemaItem(schemaElement, "StateName", 32);
        XMLAddData.addSchemaItem(schemaElement, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement, "ComponentName", 128);
        XMLAddData.addSchemaItem(schemaElement, "Score", FieldDisplaySizes.SIZE_INTEGER);
        // Schema-only requests end here, before any request parameter or database lookup.
        if (schemaOnly)
        {
            return;
        }

        String searchText;
        Integer iIssueId;
        String searchType;
        // SearchText is capped at 100 characters and SearchType at 255. IssueId is parsed with the
        // digit grouping separator read from Admin for this database.
        searchText = ValueVerifier.parseParameterValueAsString(request, "SearchText", 100, false, false);
        searchType = ValueVerifier.parseParameterValueAsString(request, "SearchType", 255, false, false);
        iIssueId = ValueVerifier.parseParameterValueAsInteger(request, "IssueId", true, false, Admin.getDigitGroupingSeparator(db, cn));

        // A missing SearchText adds a meta item of 0 and no records. An unknown SearchType adds
        // nothing after the schema.
        if (searchText == null)
        {
            XMLAddData.addMetaItem(resultsElement, 0);
        }
        else
        {
            if (searchType == null || !(searchType.equalsIgnoreCase("simple") || searchType.equalsIgnoreCase("advanced")))
            {
                return;
            }
            else
            {
                // Starts empty so the related-issue term in getObjectParameters' array size is
                // zero when no issue id is given. Otherwise it is replaced by the map from Issue,
                // whose keys are bound as the ids to exclude.
                HashMap directRelatedIssues;
                directRelatedIssues = new HashMap();
                if (iIssueId != null)
                {
                    // get related issues.
                    directRelatedIssues = Issue.getDirectRelatedIssues(db, cn, iIssueId);
                }
                // The same request and related-issue map feed both the SQL and the parameter
                // array, which keeps their placeholder counts equal.
                String sqlStmt = getSqlStatement(db, cn, request, directRelatedIssues, iIssueId);
                if (sqlStmt == null)
                {
                    return;
                }
                else
                {
                    // Sorting is limited to the three PERMITTED_SORT_BY_VALUES columns.
                    // getObjectParameters also marks resultsElement as filtered when a type,
                    // severity, state or component filter is set. The formatter takes its locale
                    // from the request.
                    XMLAddData.addRecordsFromProcedure(resultsElement,
                            new SearchResultsFormatter(
                                    db, cn,
                                    Localization.getPreferredSupportedLocaleFromRequest(context, request)),
                            db, cn,
                            new SortableQueryProcedure(sqlStmt, request, resultsElement, PERMITTED_SORT_BY_VALUES),
                            getObjectParameters(db, cn, request, resultsElement, directRelatedIssues),
                            iRecordsToSkip, iMaxRecordsToReturn);
                }
            }
        }
    }

    /**
     * Build sql statement for search. In order to get the total number of parameterized items and what parameters are formed to create the final sql statement the number of tokens for the SearchText parameter must be counted. The rule is:
     * SQL_PARAMETER_SIZE + number of tokens for SearchText + number of related issues
     *
     * @param db             The Database.
     * @param cn             The Connection.
     * @param request        The HttpServletRequest.
     * @param directRelatedIssues A list of issues to be excluded from the search.
     * @return String - The Search SQL
     * @throws ApplicationException
     * @throws SQLException
     */
    public static String getSqlStatement(
            IDatabase db,
            Connection cn,
            HttpServletRequest request,
            HashMap<Integer, Boolean> directRelatedIssues,
            Integer iIssueId
    ) throws ApplicationException, SQLException
    {
        // Null arguments fail at once with NullPointerException rather than later inside the
        // database layer.
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }

        if (request == null)
        {
            throw new NullPointerException("request must not be null.");
        }

        String searchText;
        // This uses the parameter-or-user-property lookup that
        // getSearchTextWithoutStopWordsTokenizer also uses, so the word count here matches the one
        // getObjectParameters sizes its array with.
        searchText = ValueVerifier.parseParameterOrUserPropertyValueAsString(request, "SearchText", 100, false, false);

        // Seeded with the fixed part, so later clauses land after the ON of the dictionary join
        // and before the outer GROUP BY.
        StringBuffer sbSearchSQL = new StringBuffer(SQL_GET_MATCHING_ISSUES_START_PART);

        if (searchText.length() == 0 || searchText.equals("*"))
        {
            // Searching all or just an issue id - either way we don't need a WHERE clause for words.
        }
        else
        {
            // Add a LIKE condition for each remaining search word.
            StringTokenizer searchTextTokenizerWithoutStopList = getSearchTextWithoutStopWordsTokenizer(db, cn, request);
            // Records whether the opening "WHERE (" has been written. If every word was dropped as
            // a stop word, too short or too long, no word condition is emitted, and every
            // dictionary row of each filtered issue counts toward Score.
            boolean isFirstTime = true;

            while (searchTextTokenizerWithoutStopList.hasMoreTokens())
            {
                // The token text is discarded because only the count matters here;
                // getObjectParameters binds the words themselves. For example, accepted text "DISK
                // FULL" yields WHERE ( UPPER(...) LIKE ? OR UPPER(...) LIKE ? ).
                searchTextTokenizerWithoutStopList.nextToken();
                if (isFirstTime)
                {
                    sbSearchSQL.append(" WHERE ( UPPER(tblSearchDictionary.Word) LIKE ?");
                    isFirstTime = false;
                }
                else
                {
                    sbSearchSQL.append(" OR UPPER(tblSearchDictionary.Word) LIKE ?");
                }
            }
            // adding ")" for "(" in search SQL.
            if (isFirstTime == false)
            {
                sbSearchSQL.append(" ) ");
            }
        }

        /*Append the AND NOT statements for the issues that this issue is directly related to*/
        if (iIssueId != null)
        {
            // The exclusion placeholders come after the word placeholders, matching
            // getObjectParameters, which appends the related ids last.
            setRelatedIssueParameter(sbSearchSQL, directRelatedIssues);
        }
        sbSearchSQL.append(SQL_GET_MATCHING_ISSUES_END_PART);

        return sbSearchSQL.toString();
    }

    /**
     * Writes one ? per map entry, separated by commas. For example, three related issues give "AND
     * tblIssues.IssueId NOT IN (?,?,?)". Only the entry count is used here, so the map values and
     * iteration order do not affect the SQL text.
     */
    private static void setRelatedIssueParameter(StringBuffer sbSearchSQL, HashMap<Integer, Boolean> directRelatedIssues) throws ApplicationException, SQLException
    {
        boolean isFirstTime;
        sbSearchSQL.append(" AND tblIssues.IssueId NOT IN (");
        isFirstTime = true;
        for (Iterator iterator = directRelatedIssues.entrySet().iterator(); iterator.hasNext(); )
        {
            // The entry is discarded; getObjectParameters later walks the same map to bind its
            // keys into these slots.
            iterator.next();
            if (isFirstTime)
            {
                sbSearchSQL.append("?");
                isFirstTime = false;
            }
            else
            {
                sbSearchSQL.append(",?");
            }
        }
        if (isFirstTime)
        {
            // No related issues, so the list holds only null.
            sbSearchSQL.append("null");
        }
        sbSearchSQL.append(")");
    }

    /**
     * Return a tokenizer for the search text after stop words are removed
     *
     * @param db      The Database.
     * @param cn      The Connection.
     * @param request The HttpServletRequest.
     * @return StringTokenizer A tokenizer for the search text after stop words are removed
     * @throws NullPointerExcpetion,          ApplicationException, SQLException
     */
    public static StringTokenizer getSearchTextWithoutStopWordsTokenizer(
            IDatabase db,
            Connection cn,
            HttpServletRequest request
    ) throws ApplicationException, SQLException
    {
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }

        if (request == null)
        {
            throw new NullPointerException("results must not be null.");
        }
        String searchText, searchTextWithoutStopList;
        StringTokenizer searchTextTokenizerWithoutStopList;

        searchText = ValueVerifier.parseParameterOrUserPropertyValueAsString(request, "SearchText", 100, false, false);
        // Null or blank text yields an empty tokenizer. Its zero count means no LIKE placeholders
        // and no word parameters.
        if (searchText != null && searchText.trim().length() != 0)
        {
            // Wildcard conversion runs before parseSearchWords, so the length and stop-word checks
            // see the converted text, not the raw input.
            searchText = XMLGeneratorUtils.parseFilterValueReplacingWildcardCharactersWithSQLWildcardCharacters(searchText);
            // Parse the words out.
            HashMap results = parseSearchWords(db, cn, searchText);
            // Only the accepted-word string is used here; the warning entries of the returned map
            // are dropped.
            searchTextWithoutStopList = (String) results.get(SearchResults.SEARCH_TEXT_WITHOUT_STOP_WORDS);
            // The accepted words were tokens from getTextWords, so they contain no delimiters.
            // Splitting the space-joined string on the same set therefore returns exactly those
            // uppercased words in order.
            searchTextTokenizerWithoutStopList = new StringTokenizer(searchTextWithoutStopList, " !\"" + '\u0023' + "$()*,./:;<=>?[]\\^`{}~" + "\r\n\t" + '\u201c' + '\u201d');
        }
        else
        {
            // An empty tokenizer has hasMoreTokens false and countTokens 0, which both callers
            // rely on to add nothing.
            searchTextTokenizerWithoutStopList = new StringTokenizer("");
        }
        return searchTextTokenizerWithoutStopList;
    }

    /**
     * parse search words into hash
     *
     * @param db         The Database.
     * @param cn         The Connection.
     * @param searchText The search text
     * @return {@link HashMap}
     * @throws NullPointerExcpetion,
     *          ApplicationException,
     *          SQLException
     */
    public static HashMap<String, String> parseSearchWords(
            IDatabase db,
            Connection cn,
            String searchText
    ) throws ApplicationException, SQLException
    {
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }

        // Stop words are reloaded from the database on every call and held uppercased, so the
        // contains test below ignores case.
        Vector searchStopWords = SearchResults.getSearchStopWords(db, cn);
        Vector searchTextTokens = SearchResults.getTextWords(searchText);
        String curWord;
        HashMap<String, String> searchInfo = new HashMap<String, String>(2);

        // Counts accepted words, capped at iMaxSearchTerms.
        int iWordsAccepted = 0;
        // The upper bound is fixed at 32 characters. The lower bound comes from the
        // MinimumDictWordLength global property, which must parse as an int or Integer.parseInt
        // throws NumberFormatException.
        int iWordLengthMaximum = 32;
        int iWordLengthMinimum =
                Integer.parseInt(
                        GlobalProperty.getGlobalPropertyCached(db, cn,
                                "MinimumDictWordLength"));
        StringBuffer wordsTooShort = new StringBuffer();
        StringBuffer wordsTooLong = new StringBuffer();
        StringBuffer wordsAccepted = new StringBuffer();
        StringBuffer wordsInStopList = new StringBuffer();

        boolean tooManyWords = false;

        // Each token is checked in order: stop list, then the term cap, then length. Once nine
        // words are accepted, each later non-stop word only sets tooManyWords and is not reported
        // as short or long. Example with minimum 3 and text "a disk is full", where only IS is a
        // stop word: "is" goes to the stop list, "a" is too short, and the accepted text is "DISK
        // FULL".
        for (Iterator i = searchTextTokens.iterator(); i.hasNext(); )
        {
            curWord = (String) i.next();
            if (!searchStopWords.contains(curWord.toUpperCase()))
            {
                if (iWordsAccepted == iMaxSearchTerms)
                {
                    tooManyWords = true;
                }
                else
                {
                    // Lengths are those of the token as typed. A word of exactly the minimum
                    // length, or exactly 32 characters, is accepted.
                    if (curWord.length() < iWordLengthMinimum)
                    {
                        wordsTooShort.append(curWord + ", ");
                    }
                    else
                    {
                        if (curWord.length() > iWordLengthMaximum)
                        {
                            wordsTooLong.append(curWord + ", ");
                        }
                        else
                        {
                            /* Only add spacer token if it is not the first word being added */
                            if (wordsAccepted.length() != 0)
                            {
                                wordsAccepted.append(" ");
                            }
                            // Accepted words are stored uppercased, which is the case the
                            // UPPER(Word) LIKE comparison in the SQL compares against.
                            wordsAccepted.append(curWord.toUpperCase());
                            iWordsAccepted++;
                        }
                    }
                }
            }
            else
            {
                // Stop-list words keep their typed case in the report; only the membership test is
                // case-insensitive.
                wordsInStopList.append(curWord + ", ");
            }
        }
        if (tooManyWords)
        {
            searchInfo.put(TOO_MANY_WORDS, TRUE);
        }
        if (wordsTooShort.length() != 0)
        {
            // Each list is built with a trailing ", ", and dropping the last two characters turns
            // "ab, cd, " into "ab, cd".
            searchInfo.put(WORDS_TOO_SHORT, wordsTooShort.substring(0, wordsTooShort.length() - 2));
        }
        if (wordsTooLong.length() != 0)
        {
            searchInfo.put(WORDS_TOO_LONG, wordsTooLong.substring(0, wordsTooLong.length() - 2));
        }
        if (wordsInStopList.length() != 0)
        {
            searchInfo.put(WORDS_IN_STOP_LIST, wordsInStopList.substring(0, wordsInStopList.length() - 2));
        }
        // searchInfo.size() is checked before the accepted text is stored, so it is non-zero only
        // when a warning key is present. A stop-list hit alone is enough to set WARNINGS.
        if (wordsTooShort.length() != 0 || wordsTooLong.length() != 0 || searchInfo.size() != 0 || tooManyWords)
        {
            searchInfo.put(WARNINGS, TRUE);
        }
        // This entry is added on every call, empty if nothing was accepted, so the caller can cast
        // and tokenize it without a null check.
        searchInfo.put(SEARCH_TEXT_WITHOUT_STOP_WORDS, wordsAccepted.toString());
        return searchInfo;
    }

    /**
     * Get text words from string
     *
     * @param searchText
     * @return Vector mapped to the results
     */
    private static Vector<String> getTextWords(String searchText)
    {
        Vector<String> searchTextTokens = new Vector<String>(3);
        String curWord;
        // A list of characters to use as delimiters: space, and all punctuation. Unicode 0023 is the # character.
        StringTokenizer tokenizer = new StringTokenizer(searchText, " !\"" + '\u0023' + "$()*,./:;<=>?[]\\^`{}~" + "\r\n\t" + '\u201c' + '\u201d');
        // Tokens keep their case and may repeat. Characters such as - ' _ % & @ + | are not
        // delimiters, so "e-mail" stays one word.
        while (tokenizer.hasMoreTokens())
        {
            curWord = tokenizer.nextToken();
            searchTextTokens.add(curWord);
        }
        return searchTextTokens;
    }

    /**
     * Get search stop words
     *
     * @param db The Database.
     * @param cn The Connection.
     * @return Vector mapped to the results
     * @throws NullPointerExcpetion,          ApplicationException, SQLException
     */
    private static Vector<String> getSearchStopWords(IDatabase db, Connection cn) throws ApplicationException, SQLException
    {
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }

        Vector<String> searchStopWords = new Vector<String>(20);
        QueryProcedure proc;
        proc = new QueryProcedure(SQL_GET_SEARCH_STOP_WORDS, 0);
        // close runs in finally, so the procedure is released even if execute or row reading
        // throws.
        try
        {
            db.execute(cn, proc);

            ResultSetRowWalker rs = proc.getResultSetRowWalker(db);
            while (rs.next())
            {
                // Each word is uppercased so parseSearchWords can compare it with uppercased
                // tokens; duplicates are kept.
                searchStopWords.add(
                        ((String) rs.getObject(1)).
                                toUpperCase());
            }
        }
        finally
        {
            proc.close();
        }
        return searchStopWords;
    }

    /**
     * Builds the parameter values for the statement returned by getSqlStatement.
     *
     * @param db
     * @param cn
     * @param request
     * @param filterValues
     * @return Object[] mapped to the results
     * @throws NullPointerExcpetion,
     *          ApplicationException,
     *          SQLException
     */
    public static Object[] getObjectParameters(IDatabase db,
                                               Connection cn,
                                               HttpServletRequest request,
                                               Element filterValues,
                                               HashMap<Integer, Boolean> directRelatedIssues
    )
            throws ApplicationException, SQLException
    {
        // Re-derives the word list from the request the same way getSqlStatement does. The array
        // size is 22 fixed slots plus one per word plus one per related issue; for example, 2
        // words and 3 related issues give 27.
        StringTokenizer searchTextTokenizer = getSearchTextWithoutStopWordsTokenizer(db, cn, request);

        Object[] oParameters = new Object[SQL_PARAMETER_SIZE + searchTextTokenizer.countTokens() + directRelatedIssues.size()];
        Integer iFilterSearchType = null;
        Integer iFilterSearchState = null;
        Boolean bIsActive = null;
        Integer iFilterSearchSeverity = null;
        Integer iFilterSearchComponentId = null;
        Integer iFilterSearchComponentVersionID = null;
        Integer iFilterSearchFixedInComponentVersionID = null;
        String sComponentBuild = null;
        String sFixedInComponentBuild = null;
        Integer iFilterSearchMilestone;
        String sSearchWord;
        // iParameter walks the array in placeholder order. Each filter fills two adjacent slots,
        // one per ? in its IFNOTNULL pair.
        int iParameter = 0;

        // The type, severity and state pairs take slots 0-5, and an absent option puts null in
        // both slots of its pair.
        iFilterSearchType = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                "ktFilterSearchType", false);
        oParameters[iParameter++] = iFilterSearchType;
        oParameters[iParameter++] = iFilterSearchType;
        iFilterSearchSeverity = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                "ktFilterSearchSeverity", false);
        oParameters[iParameter++] = iFilterSearchSeverity;
        oParameters[iParameter++] = iFilterSearchSeverity;
        iFilterSearchState = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                "ktFilterSearchState", false);
        oParameters[iParameter++] = iFilterSearchState;
        oParameters[iParameter++] = iFilterSearchState;

        // The same ktFilterSearchState value also drives the IsActive pair: ACTIVE_ISSUE maps to
        // TRUE, INACTIVE_ISSUE to FALSE, and anything else to null.
        Integer sFilterSearchActiveState;
        sFilterSearchActiveState = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                "ktFilterSearchState", false);
        if ((sFilterSearchActiveState != null) && (sFilterSearchActiveState.intValue() == Constants.ACTIVE_ISSUE))
        {
            bIsActive = Boolean.TRUE;
        }
        else
        {
            if ((sFilterSearchActiveState != null) && (sFilterSearchActiveState.intValue() == Constants.INACTIVE_ISSUE))
            {
                bIsActive = Boolean.FALSE;
            }
        }

        // With no active or inactive choice, slots 6-7 are null.
        if (bIsActive == null)
        {
            oParameters[iParameter++] = null;
            oParameters[iParameter++] = null;
        }
        else
        {
            // When active or inactive was chosen, the state pair in slots 4-5 is cleared so that
            // value is not also compared with tblIssues.State, and slots 6-7 get the Boolean.
            oParameters[iParameter - 1] = null;
            oParameters[iParameter - 2] = null;
            oParameters[iParameter++] = bIsActive;
            // The array index on the left is evaluated before the right side, so iParameter - 2
            // names the slot just written. With iParameter at 7, slot 7 receives slot 6's value
            // and iParameter becomes 8.
            oParameters[iParameter++] = oParameters[iParameter - 2];
        }

        iFilterSearchComponentId = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                "ktFilterSearchComponentId", false);
        oParameters[iParameter++] = iFilterSearchComponentId;
        oParameters[iParameter++] = iFilterSearchComponentId;

        iFilterSearchComponentVersionID = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                "ktFilterSearchComponentVersionId", false);
        oParameters[iParameter++] = iFilterSearchComponentVersionID;
        // Same idiom as the IsActive pair: the value just written is copied into the next slot.
        oParameters[iParameter++] = oParameters[iParameter - 2];

        iFilterSearchFixedInComponentVersionID = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                "ktFilterSearchFixedInComponentVersionId", false);
        oParameters[iParameter++] = iFilterSearchFixedInComponentVersionID;
        oParameters[iParameter++] = oParameters[iParameter - 2];

        sComponentBuild = ValueVerifier.parseParameterOrUserPropertyValueAsString(request,
                "ktFilterSearchComponentBuild", 64, false, false);
        // A blank build string becomes null, the same value an unset option produces; the fixed-in
        // build below follows the same rule.
        oParameters[iParameter++] =
                (sComponentBuild == null || sComponentBuild.trim().length() == 0) ?
                        null : sComponentBuild;
        oParameters[iParameter++] = oParameters[iParameter - 2];

        sFixedInComponentBuild = ValueVerifier.parseParameterOrUserPropertyValueAsString(request,
                "ktFilterSearchFixedInComponentBuild", 64, false, false);
        oParameters[iParameter++] =
                (sFixedInComponentBuild == null || sFixedInComponentBuild.trim().length() == 0) ?
                        null : sFixedInComponentBuild;
        oParameters[iParameter++] = oParameters[iParameter - 2];


        // Defaults to ALL_ISSUES when missing, so the comparisons below never see null.
        iFilterSearchMilestone = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                "ktFilterSearchMilestoneId", false);

        if (iFilterSearchMilestone == null)
        {
            iFilterSearchMilestone = Integer.valueOf(Constants.ALL_ISSUES);
        }

        Boolean bFilterActiveState;

        // The project-plan Active pair fills slots 18-19: TRUE for ISSUES_IN_ACTIVE_MILESTONE,
        // FALSE for ISSUES_IN_INACTIVE_MILESTONE, and null otherwise.
        bFilterActiveState = (iFilterSearchMilestone.intValue() == Constants.ISSUES_IN_ACTIVE_MILESTONE) ? Boolean.TRUE : (iFilterSearchMilestone.intValue() == Constants.ISSUES_IN_INACTIVE_MILESTONE) ? Boolean.FALSE : null;

        oParameters[iParameter++] = bFilterActiveState;
        oParameters[iParameter++] = bFilterActiveState;

        // -2 keeps only issues assigned to a milestone, -3 only unassigned ones; any other value keeps both.
        boolean bMilestoneAssignmentFilter = iFilterSearchMilestone.intValue() == Constants.ISSUES_IN_MILESTONE || iFilterSearchMilestone.intValue() == Constants.ISSUES_NOT_IN_MILESTONE;
        // Slots 20 and 21 feed the (? = -2 ...) and (? = -3 ...) clauses. For an assignment filter
        // both slots get the chosen value. Otherwise the first gets ISSUES_IN_MILESTONE and the
        // second ISSUES_NOT_IN_MILESTONE.
        oParameters[iParameter++] = bMilestoneAssignmentFilter ? iFilterSearchMilestone : Integer.valueOf(Constants.ISSUES_IN_MILESTONE);
        oParameters[iParameter++] = bMilestoneAssignmentFilter ? iFilterSearchMilestone : Integer.valueOf(Constants.ISSUES_NOT_IN_MILESTONE);



        /*Construct the search dictionary parameters*/
        while (searchTextTokenizer.hasMoreTokens())
        {
            // Words start at slot 22 in tokenizer order, matching the LIKE placeholders written by
            // getSqlStatement. They are bound as given, so without SQL wildcard characters a LIKE
            // matches only the whole dictionary word.
            sSearchWord = searchTextTokenizer.nextToken();
            oParameters[iParameter++] = sSearchWord;
        }

        // Only these four filters mark the result as filtered; the version, build and milestone
        // filters do not.
        if (iFilterSearchComponentId != null || iFilterSearchType != null || iFilterSearchSeverity != null || iFilterSearchState != null)
        {
            XMLAddData.addFilteredMetaItem(filterValues, true);
        }

        // IssueId is parsed again here rather than passed in. The ids are appended only when it is
        // present, the same condition under which getSqlStatement wrote the NOT IN placeholders.
        if (ValueVerifier.parseParameterValueAsInteger(request, "IssueId", true, false, Admin.getDigitGroupingSeparator(db, cn)) != null)
        {
            for (Iterator iterator = directRelatedIssues.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry entry = (Map.Entry) iterator.next();
                // The map keys are the related issue ids and fill the final slots; the Boolean
                // values are unused.
                oParameters[iParameter++] = entry.getKey();
            }
        }
        return oParameters;// Return object parameters array
    }
}
