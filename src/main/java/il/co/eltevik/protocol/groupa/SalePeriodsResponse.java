/*
 * Typed protocol response carrying the sale and holiday_eve periods. Each period holds raw
 * time_start and time_end strings that are parsed into Date objects through
 * LupaGroupaProtocol.parseIsoDate.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import java.util.Date;

import com.google.gson.annotations.SerializedName;

public class SalePeriodsResponse extends ProtocolResponse<SalePeriodsResponse.SalePeriodsData>
{
    public static class PeriodRange
    {
        @SerializedName("time_start")
        private String start;

        @SerializedName("time_end")
        private String end;

        /**
         * Parses on every call; nothing is cached.
         */
        public Date getEnd()
        {
            return LupaGroupaProtocol.parseIsoDate(end);
        }

        public Date getStart()
        {
            return LupaGroupaProtocol.parseIsoDate(start);
        }
    }

    public static class SalePeriodsData
    {
        @SerializedName("sale")
        private PeriodRange sale;

        @SerializedName("holiday_eve")
        private PeriodRange holidayEve;

        public PeriodRange getHolidayEve() {
            return holidayEve;
        }

        public PeriodRange getSale() {
            return sale;
        }

    }
}
