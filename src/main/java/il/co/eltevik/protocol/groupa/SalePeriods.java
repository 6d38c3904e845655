/*
 * Holds two date ranges, a sale and a holiday eve, built either from raw date strings or from a
 * SalePeriodsResponse payload. It answers whether the current clock time lies strictly inside each
 * range, and how many whole days remain until the holiday eve ends.
 */
package il.co.eltevik.protocol.groupa;

import android.text.format.DateUtils;

import java.util.Date;

public class SalePeriods
{
    public static class DateRange
    {
        public Date start;
        public Date end;

        public DateRange(String start, String end)
        {
            this.start = LupaGroupaProtocol.parseIsoDate(start);
            this.end = LupaGroupaProtocol.parseIsoDate(end);
        }

        /**
         * Parses both dates from the response range; range must not be null or this throws
         * NullPointerException.
         */
        public DateRange(SalePeriodsResponse.PeriodRange range)
        {
            start = range.getStart();
            end = range.getEnd();
        }

        public static Date getEnd(DateRange range)
        {
            return range.end;
        }

        public static Date getStart(DateRange range)
        {
            return range.start;
        }
    }

    public DateRange sale;
    public DateRange holidayEve;

    public SalePeriods(DateRange sale, DateRange holidayEve)
    {
        this.sale = sale;
        this.holidayEve = holidayEve;
    }

    public SalePeriods(SalePeriodsResponse.SalePeriodsData data)
    {
        sale = new DateRange(data.getSale());
        holidayEve =  new DateRange(data.getHolidayEve());
    }

    /**
     * sale itself must not be null. Returns false when either date is null; otherwise both bounds
     * are exclusive, so a moment equal to start or end counts as inactive.
     */
    public boolean isSaleActive()
    {
        if (DateRange.getStart(sale) != null && DateRange.getEnd(sale) != null)
        {
            long now = System.currentTimeMillis();
            return now > DateRange.getStart(sale).getTime() && now < DateRange.getEnd(sale).getTime();
        }
        return false;
    }

    public boolean isHolidayEveActive()
    {
        if (DateRange.getStart(holidayEve) != null && DateRange.getEnd(holidayEve) != null)
        {
            long now = System.currentTimeMillis();
            return now > DateRange.getStart(holidayEve).getTime() && now < DateRange.getEnd(holidayEve).getTime();
        }
        return false;
    }
    
    /**
     * Uses only the end date; integer division cuts the remaining millis to whole days. Example:
     * 36 hours left gives 1, 12 hours gives 0, and 36 hours past the end gives -1. Returns 0 when
     * end is null.
     */
    public int getDaysLeftHolidayEve()
    {
        if (DateRange.getEnd(holidayEve) != null)
        {
            long now = System.currentTimeMillis();
            return (int) ((DateRange.getEnd(holidayEve).getTime() - now) / DateUtils.DAY_IN_MILLIS);
        }
        return 0;
    }

}
