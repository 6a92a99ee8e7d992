/*
 * Formats search result rows: the summed Score column is replaced by a weighted Score and a
 * Location string, both decoded from packed bit fields, and every other field goes to
 * KeturaFormatterImpl unchanged.
 */
package com.valdalor.webapp.ketura.xmlgen.search;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Formats the raw search score into a score value and a location string.
 */
class SearchResultsFormatter extends KeturaFormatterImpl
{
    public SearchResultsFormatter(IDatabase db, Connection cn, Locale locale) throws SQLException, ApplicationException
    {
        super(db, cn, locale);
    }

    @Override
    public void formatItems(Element parentElement, String[] saErrorNames, Object[] oaErrorValues) throws SQLException, ApplicationException
    {
        super.formatItems(parentElement, saErrorNames, oaErrorValues);
    }

    @Override
    public void formatItem(Element parentElement, int iIndex, String fieldName, Object fieldValue) throws SQLException, ApplicationException
    {
        Number score;
        // Field names are matched ignoring case. The Score column produces two output items, Score
        // and Location, from the same raw sum.
        if (fieldName.equalsIgnoreCase("Score"))
        {
            score = Utils.getNumber(fieldValue);   // Number raw score from database
            super.formatItem(parentElement, iIndex, "Score", String.valueOf(getScore(score)));
            super.formatItem(parentElement, iIndex, "Location", getLocation(score));
        }
        else
        {
            super.formatItem(parentElement, iIndex, fieldName, fieldValue);
        }
    }

    /**
     * Decodes three packed fields and weights them 1, 5 and 10. Example: raw 77 is binary 1001101,
     * so count 5, density 1 and scatter 1, giving 5 + 5 + 10 = 20.
     */
    private Integer getScore(Object fieldValue)
    {
        int raw;
        int count, density, scatter;
        // A BigDecimal is truncated by intValue; any other type is cast to Integer.
        raw = (fieldValue instanceof BigDecimal) ? ((BigDecimal) fieldValue).intValue() : ((Integer) fieldValue).intValue();
        // The raw value packs three fields: bits 0-2, bits 3-5 and the remaining high bits.
        count = raw & 7;
        density = (raw >> 3) & 7;
        scatter = raw >> 6;
        return count + 5 * density + 10 * scatter;
    }

    /**
     * The letters C, D and S mark which of the three fields are non-zero, in that order. Raw 77
     * gives CDS, raw 8 gives D, and raw 0 gives an empty string.
     */
    private String getLocation(Object fieldValue)
    {
        int raw;
        boolean count, density, scatter;
        raw = (fieldValue instanceof BigDecimal) ? ((BigDecimal) fieldValue).intValue() : ((Integer) fieldValue).intValue();

        count = 0 != (raw & 7);
        density = 0 != ((raw >> 3) & 7);
        scatter = 0 != (raw >> 6);

        StringBuffer sbResult = new StringBuffer();
        if (count)
        {
            sbResult.append('C');
        }
        if (density)
        {
            sbResult.append('D');
        }
        if (scatter)
        {
            sbResult.append('S');
        }
        return sbResult.toString();
    }
}
