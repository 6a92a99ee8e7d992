package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.BatchUpdateProcedure;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.http.response.ErrorServer;
import com.valdalor.utility.FastStackInt;
import com.valdalor.webapp.ketura.constants.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

public class Search
{
private Search()
    {
    }

    /**
     * Named values for the bDeleteExisting argument of rebuildSearchDictionaryForIssueHelper.
     */
    public static final boolean SHOULD_DELETE_EXISTING_SEARCH_DICTIONARY_WORDS_FOR_ISSUE = true;
    public static final boolean SHOULD_NOT_DELETE_EXISTING_SEARCH_DICTIONARY_WORDS_FOR_ISSUE = false;

    private static final char WHITE_SPACE_CHARACTER = ' ';
    /**
     * Hyphens, underscores, @, &, %, +, | and straight or curly single quotes are not delimiters.
     * E-MAIL therefore stays one token, and single quotes are trimmed from the word ends later.
     */
    public static final String DICTIONARY_DELIMITERS = WHITE_SPACE_CHARACTER + "!\"#$()*,./:;<=>?[]\\^`{}~\r\n\t“”";
    public static final String SQL_INSERT_SEARCH_DICTIONARY_WORD = "INSERT INTO tblSearchDictionary (ObjectId,ObjectType,Word,WordLocation) VALUES (?,?,?,?)";
    private static final String SQL_INSERT_SEARCH_STOP_WORD = "INSERT INTO tblSearchStopWords (Word) VALUES (?)";
    private static final String SQL_CHECK_STOP_WORD_IS_UNIQUE_FOR_INSERT = "SELECT Word FROM tblSearchStopWords WHERE Word = ?";
    private static final String SQL_CHECK_STOP_WORD_IS_UNIQUE_FOR_UPDATE = "SELECT Word FROM tblSearchStopWords WHERE UPPER(Word) = UPPER(?) AND WordId <> ?";
    private static final String SQL_DELETE_SEARCH_STOP_WORD = "DELETE FROM tblSearchStopWords WHERE WordId = ?";
    private static final String SQL_GET_SEARCH_STOP_WORD_DETAILS = "SELECT Word FROM tblSearchStopWords WHERE WordId = ? ";
    private static final String SQL_UPDATE_SEARCH_STOP_WORD = "UPDATE tblSearchStopWords SET Word= ? WHERE WordId = ?";

    private static final String SQL_DELETE_ALL_EXISTING_WORDS_FROM_TABLE_SEARCH_DICTIONARY = "DELETE FROM tblSearchDictionary";
    private static final String SQL_GET_LIST_OF_ISSUE_IDS = "SELECT IssueId From tblIssues";
    private static final String SQL_GET_ISSUE_DESCRIPTION_AND_SUMMARY = "SELECT Description, Summary FROM tblIssues WHERE IssueId = ?";
    /**
     * Used with a strict greater-than test, so six issues go into each commit.
     */
    private static final int SEARCH_DICTIONARY_MAX_NUMBER_OF_ISSUES_BEFORE_COMMIT = 5;
    /**
     * Initial capacity hint for the per-text duplicate set. It does not limit how many words are
     * added.
     */
    private static final int SEARCH_DICTIONARY_LIKELY_NUMBER_OF_UNIQUE_WORDS = 250;

    /**
     * This method recreates the search dictionary for an issue from its
     * description, summary and comments.
     */
    public static void rebuildSearchDictionaryForIssue(IDatabase db, Connection cn, Integer iIssueId) throws SQLException, ApplicationException
    {
        BatchUpdateProcedure bup = db.createBatchProcedure(cn, SQL_INSERT_SEARCH_DICTIONARY_WORD, -1);
        try
        {
            // The helper deletes the issue's existing rows right away, but the new rows are only
            // queued. They are written by the executeBatch that follows.
            Search.rebuildSearchDictionaryForIssueHelper (db, cn, iIssueId, getMinimumAllowedWordLength(db, cn), bup, SHOULD_DELETE_EXISTING_SEARCH_DICTIONARY_WORDS_FOR_ISSUE);
            db.executeBatch(cn,bup);
        }
        finally
        {
            bup.close();
        }
    }

    private static void rebuildSearchDictionaryForIssueHelper (IDatabase db, Connection cn, Integer iIssueId, Integer iMinimumWordLength, BatchUpdateProcedure bup, boolean bDeleteExisting) throws SQLException, ApplicationException
    {
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iIssueId == null)
        {
            throw new NullPointerException("iIssueId must not be null.");
        }
        if (iMinimumWordLength == null)
        {
            throw new NullPointerException("iMinimumWordLength must not be null.");
        }
        // clear out all existing words for this issue
        if(bDeleteExisting)
        {
            // Matches on ObjectId alone, so rows with this ID are removed whatever their
            // ObjectType.
            Utils.executeUpdateProcedureAndReturnRowCount(db, cn, "DELETE FROM tblSearchDictionary WHERE ObjectId = ?", new Object[] { iIssueId }, false);
        }
        InMemoryResultSet rsetDescSummary = getIssueDescriptionAndSummary(db, cn, iIssueId);
        // If the issue is not found, nothing is added, not even comment words. The delete above
        // has already run.
        if (rsetDescSummary == null || rsetDescSummary.getCountRows() == 0)
        {
            return;
        }
        // Add description
        addIssueDescriptionWordsToDictionary(db, cn, iIssueId, iMinimumWordLength, rsetDescSummary, bup);
        // add summary
        addIssueSummaryWordsToDictionary(db, cn, iIssueId, iMinimumWordLength, rsetDescSummary, bup);
        // add comments
        addIssueCommentWordsToDictionary(db, cn, iIssueId, iMinimumWordLength, bup);
    }

    /**
     * This method rebuilds the search dictionary from scratch.  It commits in
     * batches of issues.
     * <p>
     * <strong> This method calls commit</strong>
     */
    public static void rebuildSearchDictionaryWithCommit(IDatabase db, Connection cn, Integer iMinimumWordLength) throws SQLException, ApplicationException
    {
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iMinimumWordLength == null)
        {
            throw new NullPointerException(" iMinimumWordLength must not be null.");
        }
        // close pending transactions
        db.rollback(cn);
        // Get Rid Of Entire SearchDictionary
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_ALL_EXISTING_WORDS_FROM_TABLE_SEARCH_DICTIONARY, null, false);
        // Get list of Issue Numbers
        FastStackInt fst = new FastStackInt(10000);
        QueryProcedure qp = new QueryProcedure(SQL_GET_LIST_OF_ISSUE_IDS, 0);
        try
        {
            db.execute(cn, qp);
            ResultSetRowWalker rrw = qp.getResultSetRowWalker(db);
            while (rrw != null)
            {
                if (!rrw.next())
                {
                    break;
                }
                // The IssueId column must come back as an Integer, or this cast throws
                // ClassCastException.
                fst.push((Integer) rrw.getObject(1));
            }
        }
        finally
        {
            qp.close();
        }
        // close pending transactions
        db.commit(cn);
        // for each item
        BatchUpdateProcedure bup = null;
        bup = db.createBatchProcedure(cn, SQL_INSERT_SEARCH_DICTIONARY_WORD, -1);
        try
        {
            int iCount = 0;
            // for each issue add words
            for (int i = 0; i < fst.size(); i++)
            {
                iCount++;
                rebuildSearchDictionaryForIssueHelper(db, cn, fst.itemAt(i), iMinimumWordLength, bup, SHOULD_NOT_DELETE_EXISTING_SEARCH_DICTIONARY_WORDS_FOR_ISSUE);
                // Save memory
                if (iCount > SEARCH_DICTIONARY_MAX_NUMBER_OF_ISSUES_BEFORE_COMMIT)
                {
                    db.executeBatch(cn, bup);
                    db.commit(cn);
                    iCount = 0;
                    // Publishes progress as the current loop index against the total number of
                    // issue IDs read.
                    ErrorServer.setServiceSuspendedMessage("com.valdalor.webapp.ketura.constants.L10nResourceBundle", "1306", new Object[] { String.valueOf(i), String.valueOf(fst.size()) });
                }
            }
            // Flushes and commits the issues left over after the last full group of six.
            if (iCount != 0)
            {
                db.executeBatch(cn, bup);
                db.commit(cn);
            }
        }
        finally
        {
            bup.close();
        }
    }

    private static void addIssueCommentWordsToDictionary(IDatabase db, Connection cn, Integer iIssueId, Integer iMinimumWordLength, BatchUpdateProcedure bup) throws SQLException, ApplicationException
    {
        createSearchDictionaryWords(db, cn, iIssueId, iMinimumWordLength, Issue.getIssueComments(db, cn, iIssueId), com.valdalor.webapp.ketura.constants.Search.SEARCH_OBJECT_TYPE_ISSUE,
                com.valdalor.webapp.ketura.constants.Search.SEARCH_WORD_LOCATION_COMMENT, bup);
    }

    private static void addIssueSummaryWordsToDictionary(IDatabase db, Connection cn, Integer iIssueId, Integer iMinimumWordLength, InMemoryResultSet rsetDescSummary, BatchUpdateProcedure bup)
            throws SQLException, ApplicationException
    {
        // Column 2 is Summary and column 1 is Description, in the order of
        // SQL_GET_ISSUE_DESCRIPTION_AND_SUMMARY. Reordering that SELECT swaps the word locations.
        createSearchDictionaryWords(db, cn, iIssueId, iMinimumWordLength, (String) rsetDescSummary.getObject(0, 2), com.valdalor.webapp.ketura.constants.Search.SEARCH_OBJECT_TYPE_ISSUE, com.valdalor.webapp.ketura.constants.Search.SEARCH_WORD_LOCATION_SUMMARY, bup);
    }

    private static void addIssueDescriptionWordsToDictionary(IDatabase db, Connection cn, Integer iIssueId, Integer iMinimumWordLength, InMemoryResultSet rsetDescSummary, BatchUpdateProcedure bup)
            throws SQLException, ApplicationException
    {
        createSearchDictionaryWords(db, cn, iIssueId, iMinimumWordLength, (String) rsetDescSummary.getObject(0, 1), com.valdalor.webapp.ketura.constants.Search.SEARCH_OBJECT_TYPE_ISSUE, com.valdalor.webapp.ketura.constants.Search.SEARCH_WORD_LOCATION_DESCRIPTION, bup);
    }

    private static InMemoryResultSet getIssueDescriptionAndSummary(IDatabase db, Connection cn, Integer iIssueId) throws SQLException, ApplicationException
    {
        QueryProcedure qp = new QueryProcedure(SQL_GET_ISSUE_DESCRIPTION_AND_SUMMARY, 0);
        InMemoryResultSet rset = null;
        try
        {
            db.execute(cn, qp, new Object[] { iIssueId });
            rset = qp.getInMemoryResultSet(db);
        }
        finally
        {
            qp.close();
        }
        return rset;
    }

    public static Integer getMinimumAllowedWordLength(IDatabase db, Connection cn) throws SQLException, ApplicationException
    {
        try
        {
            // A missing or non-numeric property makes Integer.valueOf throw NumberFormatException.
            // That is reported as ApplicationException -10000.
            return Integer.valueOf(GlobalProperty.getGlobalPropertyCached(db, cn, "MinimumDictWordLength"));
        }
        catch (NumberFormatException nfe)
        {
            throw new ApplicationException(-10000, "Unable to convert minimum word length into an integer.", nfe);
        }
    }

    /**
     * This method adds the words from a given piece of text to the search
     * dictionary.  This method remove duplicates words, filters on word length,
     * and converts to uppercase.
     *
     * @param db The database object.
     * @param cn A connection to use.
     * @param iObjectId The object's identifier.
     * @param iObjectType The object type.
     * @param sText The text that needs to be added to the dictionary.  If null
     * or empty, nothing is added.
     * @param iMinimumWordLength The minimum length that the word must be before it can be
     * added to the word dictionary.
     * @param iWordLocation The location of this word e.g. issue description, summary etc.
     * @exception SQLException There is an error returned by the database.
     * @exception ApplicationException A database-related or application exception has occurred. Note that no database
     * calls are made by this method.
     */
    public static void createSearchDictionaryWords(IDatabase db, Connection cn, Integer iObjectId, Integer iMinimumWordLength, String sText, Integer iObjectType, Integer iWordLocation, BatchUpdateProcedure bup)
            throws SQLException, ApplicationException
    {
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iObjectId == null)
        {
            throw new NullPointerException("iObjectId must not be null.");
        }

        boolean bStartsWithQuote;
        boolean bEndsWithQuote;

        String sWord;
        HashSet hs = new HashSet(SEARCH_DICTIONARY_LIKELY_NUMBER_OF_UNIQUE_WORDS);
        StringTokenizer st;

        if (sText == null || sText.length() == 0)
        {
            return;
        }

        st = new StringTokenizer(sText, DICTIONARY_DELIMITERS);
        // For each word
        while (st.hasMoreTokens())
        {
            /******************************************************************
             * Get the word
             *****************************************************************/
            sWord = st.nextToken().toUpperCase();

            /******************************************************************
             * ' or single quotation marks Starts and/or ends
             *****************************************************************/
            bStartsWithQuote = (sWord.startsWith("'") || sWord.startsWith("\u2018"));
            // Apostrophes are not delimiters, so a token such as 'QUOTED' keeps its quotes until
            // here, and DON'T keeps its inner apostrophe. A token that only ends with a quote,
            // such as DAYS', is left unchanged.
            bEndsWithQuote = (sWord.endsWith("'") || sWord.endsWith("\u2019"));
            // if a word starts and ends with a quote then take away quote chars
            if (bStartsWithQuote && bEndsWithQuote && (sWord.length() >= 2))
            {
                sWord = sWord.substring(1, sWord.length() - 1);
            }
            // if a word starts with a quote but doesn't end with a quote then take away start quote
            else if (bStartsWithQuote && !bEndsWithQuote && sWord.length() >= 1)
            {
                sWord = sWord.substring(1);
            }
            // word length to check against
            int iWordLength = sWord.length();
            /******************************************************************
             * Add the word if: At least minimum length, at most 64
             * characters, is not already added
             *****************************************************************/
            if (iWordLength >= iMinimumWordLength && iWordLength <= 64 && !hs.contains(sWord))
            {
                // This only queues the row. Nothing reaches tblSearchDictionary until the caller
                // runs executeBatch on bup.
                db.addBatchRow(bup, new Object[] { iObjectId, iObjectType, sWord, iWordLocation });
                hs.add(sWord);
            }
        }
    }

    /**
     * Creates a search stop word. Nothing is inserted if the word already exists.
     *
     * @param db The database object.
     * @param cn A connection to use.
     * @param iUserId The identifier of the user performing this operation.
     * @param sWord The stop word. The case will be preserved when inserted in the database. Must not be null
     * or empty.
     * @exception SQLException There is an error returned by the database.
     * @exception ApplicationException A database-related or application exception has occurred, or <code>sWord</code> contains a space.
     */
    public static void createSearchStopWord(IDatabase db, Connection cn, Integer iUserId, String sWord) throws ApplicationException, SQLException
    {
        if (db == null || cn == null)
        {
            throw new NullPointerException("db or cn cannot be null.");
        }
        // Whitespace-only words are rejected too. An empty word raises NullPointerException, not
        // IllegalArgumentException.
        if (sWord == null || sWord.trim().length() == 0)
        {
            throw new NullPointerException("sWord cannot be null or empty.");
        }
        // We do NOT allow spaces in stop words.
        if (sWord.trim().indexOf(' ') != -1)
        {
            throw new ApplicationException(-12035);
        }
        // Matches Word exactly, unlike the update check, which compares UPPER on both sides. An
        // existing word means a silent no-op with no event logged.
        if (!Utils.recordExists(db, cn, SQL_CHECK_STOP_WORD_IS_UNIQUE_FOR_INSERT, new Object[] { sWord }))
        {
            Utils.executeUpdateProcedureAndReturnIdentity(db, cn, SQL_INSERT_SEARCH_STOP_WORD, new Object[] { sWord });
            Event.log(db, cn, iUserId, EventType.EVENT_STOP_LIST_WORD_CREATED, null, sWord, null, null, sWord);
        }
    }

    /**
     * Deletes a stop word.
     *
     * @param db The database object.
     * @param cn A connection to use.
     * @param iUserId The identifier of the logged in user who is performing this operation.
     * @param iWordId The identifier of the stop word to delete.
     * @throws SQLException A database-related error has occurred.
     * @throws ApplicationException An application error has occurred.
     */
    public static void deleteSearchStopWord(final IDatabase db, final Connection cn, final Integer iUserId, final Integer iWordId) throws ApplicationException, SQLException
    {
        if (db == null)
        {
            throw new NullPointerException("db must not be null.");
        }
        if (cn == null)
        {
            throw new NullPointerException("cn must not be null.");
        }
        if (iWordId == null)
        {
            throw new NullPointerException("iWordId must not be null.");
        }

        // The word is read before the delete so the event log can still record its text.
        final String sWord = Search.getStopWord(db, cn, iWordId);
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_SEARCH_STOP_WORD, new Object[] { iWordId }, true);
        Event.log(db, cn, iUserId, EventType.EVENT_STOP_LIST_WORD_DELETED, iWordId, null, null, null, sWord);
    }

    /**
     * Retrieves the stop word which has a given stop word ID.
     *
     * @param db The database object.
     * @param cn A connection to use.
     * @param iWordId The identifier of the stop word to retrieve.
     * @return The stop word in its original form,
     * @throws SQLException A database-related error has occurred.
     * @throws ApplicationException An application error has occurred.
     */
    public static String getStopWord(IDatabase db, Connection cn, Integer iWordId) throws SQLException, ApplicationException
    {
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn cannot be null.");
        }
        if (iWordId == null)
        {
            throw new NullPointerException("iWordId should not be null.");
        }

        InMemoryResultSet rsetWord = Utils.getInMemoryResultSet(db, cn, SQL_GET_SEARCH_STOP_WORD_DETAILS, new Object[] { iWordId }, true);
        return (String) rsetWord.getObject(0, "Word");
    }

    /**
     * Updates a stop word.
     *
     * @param db The database object.
     * @param cn A connection to use.
     * @param iUserId The identifier of the user performing this operation.
     * @param iWordId The identifier of the stop word to update.
     * @param sWord The new word. The case will be preserved when inserted in the database. Must not be null
     * or empty. Must be unique within all stop words, although case is ignored when checking.
     * @param sWordOrig The original stop word.
     * @exception SQLException There is an error returned by the database.
     * @exception ApplicationException A database-related or application exception has occurred.
     */
    public static void updateSearchStopWord(IDatabase db, Connection cn, Integer iUserId, Integer iWordId, String sWord, String sWordOrig) throws ApplicationException, SQLException
    {
        checkParametersValidForSearchStopWordUpdate(db, cn, iWordId, sWord, sWordOrig);
        HashMap<String, String> hmOriginalFormData = new HashMap<String, String>();
        hmOriginalFormData.put("Word", sWordOrig);
        // Compares sWordOrig with the stored row. The update goes ahead only if the caller's
        // original value still matches the database.
        Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, Search.SQL_GET_SEARCH_STOP_WORD_DETAILS, new Object[] { iWordId }, hmOriginalFormData);
        updateSearchStopWordInDatabase(db, cn, iUserId, iWordId, sWord, sWordOrig);
    }

    private static void updateSearchStopWordInDatabase(IDatabase db, Connection cn, Integer iUserId, Integer iWordId, String sWord, String sWordOrig) throws ApplicationException, SQLException
    {
        // Repeats the checks, so this method enforces the same preconditions on its own.
        checkParametersValidForSearchStopWordUpdate(db, cn, iWordId, sWord, sWordOrig);
        // The row's own WordId is excluded, so changing only the case of a word, for example stop
        // to STOP, is allowed. Any other word equal ignoring case is rejected.
        if (Utils.recordExists(db, cn, SQL_CHECK_STOP_WORD_IS_UNIQUE_FOR_UPDATE, new Object[] { sWord, iWordId }))
        {
            throw new ApplicationException(-11002);
        }
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_SEARCH_STOP_WORD, new Object[] { sWord, iWordId }, true);
        // An event is written only when sWord differs from sWordOrig.
        Event.logIfChanged(db, cn, iUserId, EventType.EVENT_STOP_LIST_WORD_MODIFIED, iWordId, sWord, "Word", sWord, sWordOrig);
    }

    /**
     * Null arguments raise NullPointerException and empty strings raise IllegalArgumentException.
     * iWordId is checked last.
     */
    private static void checkParametersValidForSearchStopWordUpdate(IDatabase db, Connection cn, Integer iWordId, String sWord, String sWordOrig)
    {
        if (db == null)
        {
            throw new NullPointerException("db must not be null.");
        }
        if (cn == null)
        {
            throw new NullPointerException("cn must not be null.");
        }
        if (sWord == null)
        {
            throw new NullPointerException("sWord must not be null.");
        }
        if (sWord.length() == 0)
        {
            throw new IllegalArgumentException("sWord must not be an empty string.");
        }
        if (sWordOrig == null)
        {
            throw new NullPointerException("sWordOrig must not be null.");
        }
        if (sWordOrig.length() == 0)
        {
            throw new IllegalArgumentException("sWordOrig must not be an empty string.");
        }
        if (iWordId == null)
        {
            throw new NullPointerException("iWordId must not be null");
        }
    }
}
