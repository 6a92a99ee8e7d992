package com.valdalor.application.db;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Database utilities.
 *
 */
public class DbUtils
{

    public static class QueryData
    {
        String m_sSql;
        Object[] m_aobjParameters;

        public QueryData(String sSql, Object[] aobjParameters)
        {
            m_sSql = sSql;
            m_aobjParameters = aobjParameters;
        }

        public String getSql()
        {
            return m_sSql;
        }

        public void setSql(String sSql)
        {
            m_sSql = sSql;
        }

        public Object[] getAobjParameters()
        {
            return m_aobjParameters;
        }

        public void setAobjParameters(Object[] aobjParameters)
        {
            m_aobjParameters = aobjParameters;
        }

    }

    /**
     * Capture group indices used with the regular expression patterns below.
     * Capture groups are numbered from left to right according to the position
     * of their opening parentheses; non-capturing groups are not counted.
     * <p>
     * If the IFNOTNULL group of
     * REG_EXP_PATTERN_IF_NOT_NULL_STATEMENTS_AND_QUOTED_TEXT_AND_SINGLE_PARAMETERS matches,
     * its sub-expression is retrieved using MATCHER_GROUP_INDEX_FOR_IFNOTNULL_SUB_EXPRESSIONS
     * and a second matcher identifies the parameters inside it. If the associated
     * parameter in aobjParameters is null, the entire IFNOTNULL statement is replaced
     * by the test 2>1; otherwise the sub-expression is kept as the new SQL.
     * </p>
     */

	final static int MATCHER_GROUP_INDEX_FOR_NON_QUOTED_PARAMETERS =
			1;

	/**
	 * These are group numbers in the combined pattern: 1 is the whole IFNOTNULL statement, 2 the
	 * text between the tildes, and 8 a bare '?'. Adding a capturing group before any of them
	 * shifts these numbers.
	 */
	final static int MATCHER_GROUP_INDEX_FOR_IFNOTNULL_SUB_EXPRESSIONS =
			2;

	/**
	 * Same number as the non-quoted index, but that index belongs to the smaller quoted-text
	 * pattern, which has only one group.
	 */
	final static int MATCHER_GROUP_INDEX_FOR_IFNOTNULL_STATEMENTS =
			1;

	final static int MATCHER_GROUP_INDEX_FOR_NORMAL_PARAMETERS =
			8;

	/**
	 * Initial capacity only; the vector grows if a statement has more parameters.
	 */
	final static int LIKELY_NUMBER_OF_PARAMETERS_IN_A_SQL_STATEMENT =
			20;

    /* There are 8 groups which we can reference by the MATCHER_GROUP index. */
    final static Pattern REG_EXP_PATTERN_IF_NOT_NULL_STATEMENTS_AND_QUOTED_TEXT_AND_SINGLE_PARAMETERS =
        Pattern.compile(
        		      "(IFNOTNULL\\(\\?, ~((('(''|[^'])*?')|([^'~]*?))*?)~\\))|"+
        		      "(?:'(''|[^'])*?')|"+
        		      "(\\?)");

    /* There is 1 group: the non-quoted '?' parameter. */
    final static Pattern REG_EXP_PATTERN_QUOTED_TEXT_AND_SINGLE_PARAMETERS =
        Pattern.compile("(?:'(?:''|[^'])*?')|(\\?)");


    /**
     * Group 1 is the single character before IF (whitespace, '(' or '|'), so IF at the very start
     * of the string is not matched. The arguments split at the first two commas and end at the
     * first ')' after them.
     */
    private static final Pattern PATTERN_MCKOI_IF_STATEMENT = Pattern.compile("([\\s|(])IF\\s*\\((.*?),\\s*(.*?),\\s*(.*?)\\)");

    /**
     * Only the all-lowercase and all-uppercase spellings match; "Double" is left as it is.
     */
    private static final Pattern PATTERN_DOUBLE_KEYWORD = Pattern.compile("double|DOUBLE");


    public static String getSQLPreparedStatementParameterPlaceholders(int number)
    {

        if (number < 0)
        {
        	throw new IllegalArgumentException("Parameter \"number\" is not permitted to be less than zero.");
        }

    	// Each placeholder after the first adds ", ?" (3 chars). For example, number = 3 gives "?,
    	// ?, ?", and 0 gives "".
    	StringBuffer sb = new StringBuffer(number * 3);

        for (int i = 0; i < number; i++) {
            if (i > 0) {
                sb.append(", ?");
            } else {
                sb.append('?');
            }
        }

        return sb.toString();
    }

    /**
     * The Mckoi database IF statements are changed to SQL Server
     * CASE statements.
     *
     * Mckoi SQL: IF(a, b, c)
     * SQL Server: CASE WHEN a THEN b ELSE c END
     *
     * @param sSQL the sSQL statement which may contain Mckoi IF statements.
     * @return the same sSQL statement but with the IF statement replaced by the
     * CASE statement.
     */
    public static String convertMckoiIfStatementsToSQLServerCaseStatements(String sSQL){


        StringBuffer sbSQL = null;

        int iLastIndex = 0;
        Matcher m = PATTERN_MCKOI_IF_STATEMENT.matcher(sSQL);
        while(m.find())
        {

            // A buffer is only allocated once a match exists; otherwise the input string is
            // returned as it is.
            if (sbSQL == null)
            {
                sbSQL = new StringBuffer(sSQL.length() + 50);
            }

            // Copies up to and including the group 1 character so that the leading space or '('
            // survives. For example, "SELECT IF(a>1, 'x', 'y') FROM t" becomes "SELECT  CASE WHEN
            // a>1 THEN 'x' ELSE 'y' END  FROM t".
            sbSQL.append(sSQL.substring(iLastIndex, m.start(1) + 1));
            sbSQL.append(" CASE WHEN ");
            sbSQL.append(m.group(2));
            sbSQL.append(" THEN ");
            sbSQL.append(m.group(3));
            sbSQL.append(" ELSE ");
            sbSQL.append(m.group(4));
            sbSQL.append(" END ");

            iLastIndex = m.end();
        }

        // A match always ends past index 0, so 0 here means nothing matched.
        if (iLastIndex == 0)
        {
            return sSQL;
        }

        if (iLastIndex < sSQL.length())
        {
            sbSQL.append(sSQL.substring(iLastIndex, sSQL.length()));
        }

        return sbSQL.toString();

    }

    /**
     * The SQL standard "double" data type is replaced with the SQL
     * Server "double precision" data type.
     *
     * @param sSQL the sSQL statement which may contain the SQL keyword "double"
     * @return the SQL with the "double" keyword changed to "double precision".
     */
    public static String convertSQLStandardDoubleKeywordToSQLServerDoublePrecisionKeyword(String sSQL){
    	if (sSQL == null || sSQL.length() == 0) {
    		throw new IllegalArgumentException("sSQL must not be null or an empty string.");
    	}
        // Because null and empty input are rejected, convertSQLToMSJDBC throws
        // IllegalArgumentException for an empty statement.
        return PATTERN_DOUBLE_KEYWORD.matcher(sSQL).replaceAll("DOUBLE PRECISION");
    }

    public static String convertSQLToMSJDBC(String sSQL) {
    	// "||" is replaced everywhere in the string, including inside quoted text, before the IF
    	// and double rewrites run.
    	return convertSQLStandardDoubleKeywordToSQLServerDoublePrecisionKeyword(convertMckoiIfStatementsToSQLServerCaseStatements(StringUtils.replace(sSQL, "||", "+")));
    }

    public static String convertSQLToDerby(String sSQL) {
    	return convertMckoiIfStatementsToSQLServerCaseStatements(sSQL);
    }


    /**
     * Preprocesses a SQL statement that may contain IFNOTNULL statements of the form
     * <BR>
     * IFNOTNULL(?, ~sub-expression~)
     * <BR>
     * If the parameter belonging to the first '?' is null, the whole IFNOTNULL statement
     * is replaced by 2>1 and the parameters inside the sub-expression are dropped.
     * Otherwise the IFNOTNULL statement is replaced by its sub-expression and the
     * parameters inside the sub-expression are kept. In both cases the parameter of
     * the first '?' is dropped. Parameters outside IFNOTNULL statements are kept,
     * and '?' characters inside quoted text are ignored.
     *
     * @param sSql the original sSql statement that contains optional IFNOTNULL parameters.
     * @param aobjParameters the parameters to pass into the IDatabase.
     * @return the rewritten sSql statement and the remaining parameters, or <code>null</code>
     * parameters if none remain.
     */

    public static QueryData preprocessQuery(String sSql, Object[] aobjParameters)
    {

        // With null parameters the SQL is returned untouched, even if it contains IFNOTNULL
        // statements.
        if (aobjParameters == null)  {
             return new QueryData(sSql, aobjParameters);
        }

        // sSql must not be null once parameters are given.
        StringBuffer sbSQL = new StringBuffer(sSql.length());

        Matcher m = REG_EXP_PATTERN_IF_NOT_NULL_STATEMENTS_AND_QUOTED_TEXT_AND_SINGLE_PARAMETERS.matcher(sSql);
        Vector vTmpParameters = new Vector(LIKELY_NUMBER_OF_PARAMETERS_IN_A_SQL_STATEMENT);
        /* Counter index into the original parameter list. */
        int iCounter = 0;
        int iLastIndex = 0;
        // Example: "a = ? AND IFNOTNULL(?, ~b = ?~)" with {1, null, 5} gives "a = ? AND 2>1" with
        // {1}. The same SQL with {1, 7, 5} gives "a = ? AND b = ?" with {1, 5}.
        while(m.find())
        {
            /* CAPTURING THE CORE NON-QUOTED '?' PARAMETERS
               if one should be found, then pass the parameter value into the vector (group #8)*/
            if (m.group(MATCHER_GROUP_INDEX_FOR_NORMAL_PARAMETERS) != null)
            {
                 /* We assume all parameters in the orginal parameter list match up with all
                 '?' parameters left to right in the user's sSql statement. */
                vTmpParameters.add(aobjParameters[iCounter]);
                 /* increment the parameter list index */
                iCounter++;

                sbSQL.append(sSql.substring(iLastIndex, m.start(MATCHER_GROUP_INDEX_FOR_NORMAL_PARAMETERS)));
                 /* sustitute back the ? in the proper place into the sql statement */
                sbSQL.append(m.group());
            }

            /* CAPTURING THE FIRST PARAMETER IN THE IFNOTNULL LOGIC
            (groups #1 and #2) */
            else if (m.group(MATCHER_GROUP_INDEX_FOR_IFNOTNULL_STATEMENTS) != null) {

                /* The sub-expression between the tildes */
                String sGroup_2 = m.group(MATCHER_GROUP_INDEX_FOR_IFNOTNULL_SUB_EXPRESSIONS) ;

                /* mini-matcher used to find the parameters and quoted text
                in the sub-expression of the matched IFNOTNULL statement */
                Matcher matcher = REG_EXP_PATTERN_QUOTED_TEXT_AND_SINGLE_PARAMETERS.matcher(sGroup_2);

                // aobjParameters must hold one value per non-quoted '?', counting those inside
                // IFNOTNULL. Too few values throw ArrayIndexOutOfBoundsException, and extra values
                // are silently ignored.
                if (aobjParameters[iCounter] == null) {
                    sbSQL.append(sSql.substring(iLastIndex, m.start(MATCHER_GROUP_INDEX_FOR_IFNOTNULL_STATEMENTS)));

                    /* When the parameter value of the first '?' is null,
                    substitute 2>1 into the SQL Statement. */
                    sbSQL.append("2>1");

                    /* skip the parameter of the first '?' */
                    iCounter++;

                    /* skip the parameters inside the sub-expression */
                    while (matcher.find()) {
                        // A '?' inside quoted text in the sub-expression consumes no parameter,
                        // the same rule as outside.
                        if (matcher.group(MATCHER_GROUP_INDEX_FOR_NON_QUOTED_PARAMETERS) != null)  {
                            iCounter++;
                        }
                    }
                }

                /* The IFNOTNULL statement is replaced by the sGroup_2 contents */
                else {

                    // The sub-expression is kept verbatim, with its '?' markers, and the tildes
                    // and IFNOTNULL wrapper are dropped.
                    sbSQL.append(sSql.substring(iLastIndex, m.start(MATCHER_GROUP_INDEX_FOR_IFNOTNULL_STATEMENTS)));
                    sbSQL.append(sGroup_2);
                    iCounter++;  /* accounts for the value of the first '?' inside the IFNOTNULL */

                    /* keep the parameters inside the sub-expression */
                    while (matcher.find()) {
                        if (matcher.group(MATCHER_GROUP_INDEX_FOR_NON_QUOTED_PARAMETERS) != null)  {
                            vTmpParameters.add(aobjParameters[iCounter]);
                            iCounter++;
                        }
                    }
                }
            }
            else {
                // Quoted text is copied verbatim, so any '?' inside it stays literal and takes no
                // parameter.
                sbSQL.append(sSql.substring(iLastIndex, m.start()));
                sbSQL.append(m.group());
            }
            iLastIndex = m.end();
        }

        if (iLastIndex < sSql.length()) {
            sbSQL.append(sSql.substring(iLastIndex, sSql.length()));
        }

        /* no parameters remain */
        if (vTmpParameters.size() == 0)
        {
            // Returns null rather than an empty array when no parameters remain, so callers must
            // handle null.
            return new QueryData(sbSQL.toString(), null);
        }
        else
        {
            /* return the parameter values that were kept */
            return new QueryData(sbSQL.toString(), vTmpParameters.toArray());
        }
    }
}
