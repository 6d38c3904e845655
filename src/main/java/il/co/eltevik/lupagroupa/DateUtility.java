/*
 * Month helpers built on Gregorian arithmetic. Day counts and rotation take months 1 to 12, while
 * month names take indexes 0 to 11.
 */
package il.co.eltevik.lupagroupa;

import android.content.Context;

import util.DebugLog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateUtility {
    public final String tag = "DateUtility";

    public int getDaysInMonth(int monthIndex) {
        if (monthIndex <= 0 || monthIndex > 12) {
            Loggy.error(tag, "monthIndex <= 0 || monthIndex > 12");
            return 0;
        }
        // A leap year is used so that February gives 29 days; month 2 returns 29 and month 4
        // returns 30.
        final int arbitraryLeapYear = 2008;
        return new GregorianCalendar(arbitraryLeapYear, monthIndex - 1, 1).
                getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public String getMonthName(Context context, int monthIndex) {
        if (monthIndex < 0 || monthIndex > 11) {
            Loggy.error(tag, "clickCount < 0 || clickCount > 11");
            return null;
        }
        String[] calenderMonthNameArray = context.getResources().getStringArray(AttrIds.calendarMonthNames);
        return calenderMonthNameArray[monthIndex];
    }

    public String getMonthNameAt(
            Context context, int monthStartOffset, int y) {
        if (y < 0) {
            Loggy.error(tag, "monthIndex < 0");
            return null;
        }
        if (monthStartOffset < 0) {
            Loggy.error(tag, "monthStartIndex < 0");
            return null;
        }
        // Both values are non-negative, so the modulo always lands in 0 to 11; offset 9 with y 5
        // gives 14 % 12 = 2.
        return getMonthName(
                context,
                (y + monthStartOffset) % 12);
    }

    public int rotateMonth(int monthIndex, int addX) {
        if (monthIndex <= 0 || monthIndex > 12) {
            throw new RuntimeException("month not in range 1-12 " + monthIndex);
        }
        // Adding 12 before the second modulo keeps negative shifts in range. Month 1 with addX -1
        // gives ((0 - 1) % 12 + 12) % 12 + 1 = 12.
        return ((monthIndex - 1 + addX) % 12 + 12) % 12 + 1;
    }

    public int addYears(int calendarYear, int monthIndex, int addY) {
        if (monthIndex <= 0 || monthIndex > 12) {
            DebugLog.fail("month not in range 1-12");
            return 0;
        }

        // Counts the year boundaries crossed. Month 11 with addY 3 gives (10 + 3) / 12 = 1, so the
        // year goes up by one.
        final int yearIndex = (monthIndex - 1 + addY) / 12;
        return calendarYear + yearIndex;
    }

}
