package com.belrivex.example;

import com.belrivex.util.JulianDay;
import java.util.Calendar;

/**
 * Julian Day Number (jdn) class test
 */
public final class JulianDayExample {
    
    /** Creates a new instance of JulianDayExample */
    public JulianDayExample() {
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        JulianDay jd = new JulianDay();
        System.out.println("Current jdn is " + jd.getJDN());
        jd.add(Calendar.DATE, -7);// one week ago
        // add changes jd itself, so this value is seven days earlier than the one printed above.
        System.out.println("JulianDay one week ago was " + jd.getJDN());
        jd = new JulianDay(1957, 9, 4, 19, 26);// Sputnik-1 launch
        System.out.println("Sputnik-1 was launched at JD " + jd.getJDN());
        System.out.println("Day of week was " + jd.get(Calendar.DAY_OF_WEEK));
        jd = new JulianDay();// reset to today
        // The format belongs to this new instance and must be set before getDateTimeStr reads it.
        jd.setDateFormat("yyyy-MM-dd HH:mm:ss");// set the format for dateTime strings
        System.out.println("Today is " + jd.getDateTimeStr() + " UTC");// get the date in UTC
    }
}
